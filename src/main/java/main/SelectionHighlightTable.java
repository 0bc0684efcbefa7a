/*
 * Table whose header shows per-column tooltips through TooltipHeader. Rows are painted with the
 * selection background when model column 0 holds Boolean.TRUE, and with alternating AppConfig
 * colours otherwise.
 */
package main;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import app.invoices.InvoiceTableModel;

// ── Column header tooltips ────────────────────────────────────────────────

class SelectionHighlightTable extends JTable {
    final KsefMonitor monitor;

    SelectionHighlightTable(KsefMonitor monitor, TableModel m) { super(m); this.monitor = monitor; }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new TooltipHeader(this, getColumnModel());
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // Highlighting applies only when the model is an InvoiceTableModel. A null or non-Boolean
        // column 0 counts as unchecked. The table's own selection is not consulted, so a selected
        // but unchecked row still shows its stripe: even view rows use backgroundSecondary, odd
        // rows backgroundTertiary.
        c.setBackground(getModel() instanceof InvoiceTableModel
                && Boolean.TRUE.equals(getModel().getValueAt(convertRowIndexToModel(row), 0))
                ? getSelectionBackground()
                : (row % 2 == 0 ? AppConfig.backgroundSecondary : AppConfig.backgroundTertiary));
        return c;
    }
}
