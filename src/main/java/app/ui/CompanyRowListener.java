/*
 * Mouse listener for a CompanyRow: entering or leaving toggles the row's hovered flag and repaints
 * it, and a click passes the row's company to FilterPanel.onCompanyClicked.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CompanyRowListener extends MouseAdapter {
    final FilterPanel owner;
    final CompanyRow row;

    CompanyRowListener(CompanyRow row, FilterPanel outer) { this.row = row; this.owner = outer; }

    @Override public void mouseEntered(MouseEvent e) { row.hovered = true; row.repaint(); }
    @Override public void mouseExited(MouseEvent e) { row.hovered = false; row.repaint(); }
    @Override public void mouseClicked(MouseEvent e) { row.owner.onCompanyClicked(row.company); }
}
