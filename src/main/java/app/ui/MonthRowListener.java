/*
 * Mouse listener for a MonthRow: hover toggles the row's hovered flag and repaints it, and a click
 * calls FilterPanel.selectMonth with the summary's month key, which is null for the "All" row.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.invoices.InvoiceSummary;

class MonthRowListener extends MouseAdapter {
    final FilterPanel owner;
    final InvoiceSummary s;
    final MonthRow row;

    MonthRowListener(MonthRow row, FilterPanel outer, InvoiceSummary s) {
        this.row = row; this.owner = outer; this.s = s;
    }

    @Override public void mouseEntered(MouseEvent e) { row.hovered = true; row.repaint(); }
    @Override public void mouseExited(MouseEvent e) { row.hovered = false; row.repaint(); }
    @Override public void mouseClicked(MouseEvent e) { row.owner.selectMonth(s.month); }
}
