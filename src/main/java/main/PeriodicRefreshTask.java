package main;

import java.util.TimerTask;

// Cykliczny tick schedulera monitora.
class PeriodicRefreshTask extends TimerTask
{
    final KsefMonitor monitor;

    PeriodicRefreshTask(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void run()
    {
        // scheduler may still be null before start-up or after shutdown; the tick is skipped until
        // it is set.
        if (monitor.scheduler != null)
        {
            monitor.scheduler.tick();
            // Light status indicator refresh after each tick.
            monitor.updateStatusIndicator();
        }
    }
}
