/*
 * On a click in the table header, toggles sorting of the invoice model on the clicked column, then
 * repaints the header so the sort arrow drawn by SortHeaderCellRenderer updates.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

// ── Table column sort ──────────────────────────────────────────────────────

class HeaderClickListener extends MouseAdapter {
    final JTable table;
    final KsefMonitor monitor;

    HeaderClickListener(KsefMonitor monitor, JTable table) {
        this.monitor = monitor;
        this.table = table;
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        int col = table.columnAtPoint(evt.getPoint());
        // columnAtPoint returns -1 when the click is outside every column, and such clicks are
        // ignored.
        if (col < 0) return;
        // Sorting goes by model index, so it still targets the right column after the view columns
        // are reordered.
        int modelCol = table.convertColumnIndexToModel(col);
        monitor.invoiceModel.toggleSort(modelCol);
        table.getTableHeader().repaint();
    }
}
