/*
 * Handles mouse events for one company card. When the pointer enters an unselected card, its inner
 * panel switches to the hover colour, and it switches back to the normal row colour when the
 * pointer leaves. Any click passes the row's company to the list panel's onSelect callback, if one
 * is set.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import app.invoices.KsefConfig;

/** Mouse handler wiersza firmy — hover i klik na panelu. */
class RowHoverListener extends MouseAdapter {
    final boolean selected;
    final JPanel panel;
    final KsefConfig c;
    final CompanyListPanel listPanel;
    RowHoverListener(CompanyListPanel listPanel, boolean selected, JPanel panel, KsefConfig c) {
        this.listPanel = listPanel;
        this.selected = selected;
        this.panel = panel;
        this.c = c;
    }
    @Override public void mouseEntered(MouseEvent e) {
        // Selected cards are skipped, because restoring ROW_BG on exit would overwrite their
        // selected fill.
        if (!selected) {
            panel.setBackground(CompanyListPanel.BG_HOVER);
            panel.repaint();
        }
    }
    @Override public void mouseExited(MouseEvent e) {
        if (!selected) {
            panel.setBackground(CompanyListPanel.ROW_BG);
            panel.repaint();
        }
    }
    @Override public void mouseClicked(MouseEvent e) {
        if (listPanel.onSelect != null) listPanel.onSelect.accept(c);
    }
}
