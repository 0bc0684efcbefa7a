package main;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * JPanel z `isValidateRoot() = true` — `revalidate()` komponentów wewnątrz
 * zatrzymuje się na tym panelu zamiast iść wyżej w hierarchii.
 */
@SuppressWarnings("serial")
class MonitorPanel extends JPanel
{
    final KsefMonitor monitor;

    MonitorPanel(KsefMonitor monitor, LayoutManager layout)
    {
        super(layout);
        this.monitor = monitor;
    }

    /**
     * Returning true stops revalidate() at this panel, so changes inside re-layout only this
     * subtree and not the whole window.
     */
    @Override public boolean isValidateRoot() { return true; }
}
