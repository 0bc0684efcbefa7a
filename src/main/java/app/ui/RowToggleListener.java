/*
 * Toggles a company's expanded state when its chevron is pressed, and consumes both press and
 * click events on the chevron.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.invoices.KsefConfig;

/** Klik na ▶ chevron rozwija/zwija pod-pozycje firmy. */
class RowToggleListener extends MouseAdapter {
    final KsefConfig c;
    final CompanyListPanel listPanel;
    RowToggleListener(CompanyListPanel listPanel, KsefConfig c) {
        this.listPanel = listPanel;
        this.c = c;
    }
    @Override public void mousePressed(MouseEvent e) {
        e.consume();
        // toggleExpanded rebuilds the whole list, so the chevron this listener sits on is replaced
        // after every press.
        listPanel.toggleExpanded(c.nip);
    }
    @Override public void mouseClicked(MouseEvent e) {
        e.consume();
    }
}
