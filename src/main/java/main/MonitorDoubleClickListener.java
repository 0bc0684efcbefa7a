/*
 * Toggles the monitor's side panel on double clicks.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// Toggle side panel przez podwójny klik.
class MonitorDoubleClickListener extends MouseAdapter
{
    final KsefMonitor monitor;

    MonitorDoubleClickListener(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    /**
     * A triple click reports counts 2 and 3 in turn, so it toggles twice.
     */
    public void mouseClicked(MouseEvent e) { if (e.getClickCount() >= 2) monitor.toggleSidePanel(); }
}
