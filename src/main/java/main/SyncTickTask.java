package main;

import java.util.TimerTask;

import app.log.AppLogger;

// Timer task calling checkForChanges(). Wrapped in a Throwable-catch so a single
// failure doesn't kill the Timer thread.
class SyncTickTask extends TimerTask
{
    final KsefMonitor monitor;

    SyncTickTask(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void run()
    {
        try
        {
            // A Throwable is caught because any exception escaping run() cancels the
            // java.util.Timer and every task on it.
            monitor.checkForChanges();
        }
        catch (Throwable ex)
        {
            // Never let a single tick fail kill the Timer thread.
            AppLogger.warn("[Monitor] syncTick: " + ex.getMessage());
        }
    }
}
