/*
 * Table header that shows, for the column under the mouse, the tooltip
 * KsefMonitor.tooltipForColumn gives for its model index; a null result means no tooltip.
 */
package main;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

class TooltipHeader extends JTableHeader {
    final SelectionHighlightTable header;
    TooltipHeader(SelectionHighlightTable tbl, TableColumnModel cm) { super(cm); this.header = tbl; }
    @Override
    public String getToolTipText(MouseEvent e) {
        int col = columnAtPoint(e.getPoint());
        // Outside every column, columnAtPoint gives -1, and no tooltip is shown.
        if (col < 0) return null;
        // Converted through the table so the tooltip follows the model column after reordering.
        int modelCol = header.convertColumnIndexToModel(col);
        return KsefMonitor.tooltipForColumn(modelCol);
    }
}
