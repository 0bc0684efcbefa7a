package main;

import java.util.TimerTask;

import app.log.AppLogger;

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
            // As in SyncTickTask: an exception escaping run() would cancel the Timer for good.
            try
            {
                monitor.scheduler.tick();
                // Light status indicator refresh after each tick.
                monitor.updateStatusIndicator();
            }
            catch (Throwable ex)
            {
                AppLogger.warn("[Monitor] schedulerTick: " + ex.getMessage());
            }
        }
    }
}
