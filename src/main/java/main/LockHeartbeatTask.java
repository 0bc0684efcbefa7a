/*
 * Timer task that renews this instance's database fetch lock on a firm's NIP. FirmFetchWorker
 * schedules it every 30 s during a fetch and cancels it in done().
 */
package main;

import java.util.TimerTask;

import app.log.AppLogger;
import app.repo.Repository;

class LockHeartbeatTask extends TimerTask
{
    final FirmFetchWorker worker;
    final Repository repository;

    LockHeartbeatTask(FirmFetchWorker worker, Repository repository)
    {
        super();
        this.worker = worker;
        this.repository = repository;
    }

    public void run()
    {
        // Catching here keeps one failed renewal from ending the Timer thread, which stops all
        // later heartbeats.
        try { repository.heartbeatFetchLock(worker.firm.config.nip, KsefMonitor.instanceId); }
        catch (Exception ex) { AppLogger.logError("[Monitor] heartbeat", ex); }
    }
}
