/*
 * Toggles the monitor's console panel on every mouse click, whatever the click count or button.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ConsoleToggleClickListener extends MouseAdapter
{
    final KsefMonitor monitor;

    ConsoleToggleClickListener(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void mouseClicked(MouseEvent e) { monitor.toggleConsole(); }
}
