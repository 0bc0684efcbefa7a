/*
 * Sends window closing to the monitor's exitApp, and clears the new-item badge when the window is
 * restored from being minimized.
 */
package main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MainWindowListener extends WindowAdapter
{
    @Override
    public void windowClosing(WindowEvent e)
    {
        monitor.exitApp();
    }

    @Override
    public void windowDeiconified(WindowEvent e)
    {
        monitor.clearNewBadge();
    }

    MainWindowListener(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    final KsefMonitor monitor;
}
