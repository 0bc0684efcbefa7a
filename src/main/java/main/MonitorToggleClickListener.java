/*
 * Toggles the monitor's side panel on any click.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MonitorToggleClickListener extends MouseAdapter
{
    final KsefMonitor monitor;

    MonitorToggleClickListener(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void mouseClicked(MouseEvent e) { monitor.toggleSidePanel(); }
}
