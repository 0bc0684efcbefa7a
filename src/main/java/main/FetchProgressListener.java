package main;

import java.util.List;

import app.invoices.FirmSyncState;

// FetchListener → log i wskaźniki statusu monitora.
class FetchProgressListener implements FetchListener
{
    final KsefMonitor monitor;

    FetchProgressListener(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    /**
     * Unknown NIPs only refresh the status indicator. Known firms have their cached state reset
     * and a refresh scheduled.
     */
    public void onInvoicesFetched(String nip, int newInvoices) {
        FirmSyncState fs = monitor.companyStates.get(nip);
        if (fs != null)
        {
            fs.reset();
            monitor.scheduleRefresh();
            if (newInvoices > 0)
                monitor.log(I18n.format("ksef.log.fetched", newInvoices)
                    + " (" + fs.config.getEffectiveName() + ")");
        }
        monitor.updateStatusIndicator();
    }
    public void onWorkerReady(String workerEndpoint) {
        monitor.log(I18n.format("ksef.log.worker_acquired", workerEndpoint));
        monitor.updateStatusIndicator();
    }
    public void onCycleStarted() {
        monitor.showFetching();
    }
    public void onCycleFinished(List<String> nips) {
        // A null or empty NIP list logs the message without a bracketed suffix.
        String nameStr = nips != null && !nips.isEmpty() ? String.join(", ", nips) : "";
        if (nameStr.isEmpty())
            monitor.log(I18n.format("ksef.log.fetch_batch_complete", 30));
        else
            monitor.log(I18n.format("ksef.log.fetch_batch_complete", 30)
                + " [" + nameStr + "]");
        monitor.startCountdown();
    }
}
