/*
 * On each resize, stretches the split pane and the click shield over the whole layered pane and
 * docks the invoice overlay to its right edge.
 */
package main;

import app.ui.InvoiceDetailPanel;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLayeredPane;
import javax.swing.JSplitPane;

class ResizeListener extends ComponentAdapter
{
    @Override
    public void componentResized(ComponentEvent e)
    {
        int w = pane.getWidth();
        int h = pane.getHeight();
        splitPane.setBounds(0, 0, w, h);
        monitor.clickShield.setBounds(0, 0, w, h);
        int ow = InvoiceDetailPanel.preferredWidth();
        // The overlay width is capped at the pane width: a 900-pixel preferred width in a
        // 700-pixel pane gives x 0 and width 700.
        if (ow > w) ow = w;
        monitor.invoiceOverlay.setBounds(w - ow, 0, ow, h);
        splitPane.revalidate();
    }

    ResizeListener(KsefMonitor monitor, JLayeredPane pane, JSplitPane splitPane)
    {
        this.monitor = monitor;
        this.pane   = pane;
        this.splitPane = splitPane;
    }

    final JLayeredPane pane;
    final JSplitPane splitPane;
    final KsefMonitor monitor;
}
