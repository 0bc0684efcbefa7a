/*
 * Highlights a panel while the mouse is over it, switching between two colours of a fixed Theme.
 * The theme is captured at construction, so a later theme change is not picked up by this
 * listener.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import app.log.Theme;

// Podświetlenie tła panelu przy najechaniu myszą; mouseExited wraca do bazy.
class HoverBackgroundListener extends MouseAdapter
{
    /**
     * Supplies both the hover colour and the restored colour.
     */
    final Theme t;

    final JPanel panel;
    final KsefMonitor monitor;

    HoverBackgroundListener(KsefMonitor monitor, JPanel panel, Theme t)
    {
        super();
        this.monitor = monitor;
        this.panel = panel;
        this.t = t;
    }

    public void mouseEntered(MouseEvent e) { panel.setBackground(t.headerBackground()); }
    /**
     * Restores the toolbar background, not whatever colour the panel had before.
     */
    public void mouseExited(MouseEvent e) { panel.setBackground(t.toolbarBackground()); }
}
