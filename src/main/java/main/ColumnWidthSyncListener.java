/*
 * Copies column widths from one table's live column model into a second column model each time
 * column margins change, so the second model's columns follow the user's resizing. Only margin
 * changes trigger a copy; every other column model event is ignored.
 */
package main;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableColumnModel;

class ColumnWidthSyncListener implements TableColumnModelListener {
        final JTable table;
        final DefaultTableColumnModel columnModel;
        final KsefMonitor monitor;

        ColumnWidthSyncListener(KsefMonitor monitor, JTable table, DefaultTableColumnModel columnModel) {
            this.monitor = monitor;
            this.table = table;
            this.columnModel = columnModel;
        }

        @Override
        public void columnMarginChanged(ChangeEvent e) {
            // The loop stops at the smaller of the two column counts, so nothing is out of range:
            // with 18 table columns and 12 model columns, only indexes 0 to 11 are copied. Columns
            // are paired by view position, not by model index.
            for (int i = 0; i < table.getColumnCount() && i < columnModel.getColumnCount(); i++) {
                int w = table.getColumnModel().getColumn(i).getWidth();
                columnModel.getColumn(i).setPreferredWidth(w);
            }
        }
        /**
         * Adding, removing or moving columns copies nothing, so widths line up again only at the
         * next margin change.
         */
        @Override public void columnAdded(TableColumnModelEvent e) {}
        @Override public void columnRemoved(TableColumnModelEvent e) {}
        @Override public void columnMoved(TableColumnModelEvent e) {}
        @Override public void columnSelectionChanged(ListSelectionEvent e) {}
    }
