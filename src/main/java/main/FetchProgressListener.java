/*
 * Turns fetch-pipeline events into monitor updates: console log lines, the session label text and
 * colour, the status indicator, and the refresh countdown. Per-firm events find the firm by NIP in
 * companyStates. Unknown NIPs are still logged and still update the indicator. A finished cycle
 * starts the countdown, and a started cycle shows the fetching state.
 */
package main;

import java.util.List;

import app.invoices.FirmSyncState;
import app.log.ThemeHolder;

// FetchListener → log i wskaźniki statusu monitora.
class FetchProgressListener implements FetchListener
{
    final KsefMonitor monitor;

    FetchProgressListener(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    public void onInvoicesFetched(String nip, int newInvoices) {
        // An unknown NIP skips the reset, the refresh and the log line, but the status indicator
        // below is still updated.
        FirmSyncState fs = monitor.companyStates.get(nip);
        if (fs != null)
        {
            fs.reset();
            monitor.scheduleRefresh();
            monitor.sessionLabel.setText(I18n.get("ksef.session.ok"));
            monitor.sessionLabel.setForeground(ThemeHolder.getActiveTheme().successColor());
            // Zero new invoices produce no log line, though the session label is still set to OK.
            if (newInvoices > 0)
                monitor.log(I18n.format("ksef.log.fetched", newInvoices)
                    + " (" + fs.config.getEffectiveName() + ")");
        }
        monitor.updateStatusIndicator();
    }
    /** Błąd joba (np. logowania): log konsoli i etykieta sesji, jak w FirmFetchWorker. */
    public void onJobError(String nip, String message) {
        FirmSyncState fs = monitor.companyStates.get(nip);
        // Falls back to the raw NIP when the firm is not in companyStates, so the error is still
        // attributed.
        String name = fs != null ? fs.config.getEffectiveName() : nip;
        monitor.log("[" + name + "] " + I18n.format("ksef.log.error", message));
        monitor.sessionLabel.setText(I18n.get("ksef.session.error"));
        monitor.sessionLabel.setForeground(ThemeHolder.getActiveTheme().errorLight());
    }
    public void onWorkerReady(String workerEndpoint) {
        monitor.log(I18n.format("ksef.log.worker_acquired", workerEndpoint));
        monitor.updateStatusIndicator();
    }
    public void onCycleStarted() {
        monitor.showFetching();
    }
    public void onCycleFinished(List<String> nips) {
        // A null or empty list gives an empty string, which drops the bracketed suffix; for
        // example ["111", "222"] logs "... [111, 222]".
        String nameStr = nips != null && !nips.isEmpty() ? String.join(", ", nips) : "";
        if (nameStr.isEmpty())
            monitor.log(I18n.format("ksef.log.fetch_batch_complete", 30));
        else
            monitor.log(I18n.format("ksef.log.fetch_batch_complete", 30)
                + " [" + nameStr + "]");
        // The countdown is restarted even when no NIPs were reported.
        monitor.startCountdown();
    }
}
