/*
 * Fetches one firm's invoices from KSeF on a background thread and streams per-invoice progress to
 * the console. It keeps the shared monitor state in step: new-invoice sets, the pending-fetch
 * counter, the session label and the countdown. A database fetch lock per NIP, refreshed every 30
 * s by a LockHeartbeatTask, stops other instances from fetching the same firm at once. fetchFirm
 * runs in doInBackground and publish feeds process() on the EDT. done() always stops the heartbeat
 * and releases the lock. It then schedules a backoff retry after a rate limit, or reports success
 * or error, and the last finishing worker restarts the countdown.
 */
package main;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import app.invoices.FirmSyncState;
import app.invoices.InvoiceQuery;
import app.solsatra.RateLimitException;
import app.log.AppLogger;
import app.log.ThemeHolder;
import app.repo.InvoiceRef;
import app.repo.Repository;
import app.repo.RepositoryFactory;

// SwingWorker pobierający faktury dla jednej firmy z KSeF.
// Lockowanie via DB: jeden klient per NIP, heartbeat odświeża lock.
class FirmFetchWorker extends SwingWorker<Integer, String>
{
    final KsefMonitor monitor;

    /**
     * Firm whose config, API client, retry counters and lock state this worker reads and updates.
     */
    final FirmSyncState firm;
    /**
     * Label shown in the "fetching" log line.
     */
    final String fetchTag;
    /**
     * Lower date bound for the sync; null sends a null dateFrom to syncWithHwm.
     */
    final Date since;

    /**
     * Created only after the lock is acquired, so it stays null when fetchFirm exits earlier.
     */
    private Timer lockHeartbeat;

    FirmFetchWorker(KsefMonitor monitor, FirmSyncState firm, String tag, Date since)
    {
        super();
        this.monitor = monitor;
        this.firm = firm;
        this.fetchTag = tag;
        this.since = since;
    }

    /**
     * Order matters: check state, take the lock, start the heartbeat, authenticate if needed,
     * stream the sync, count new invoices, then store the last sync date. The returned count is
     * read back in done() via get().
     */
    protected Integer fetchFirm()
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // Guard: FirmState.company może być null jeśli FirmState został utworzony bez config
        if (firm.config == null) throw new IllegalStateException("FirmState.company == null");
        if (firm.apiClient == null) throw new IllegalStateException("FirmState.api == null (NIP=" + firm.config.nip + ")");

        Repository repo = RepositoryFactory.getInstance();
        // Thrown exceptions surface in done() through get() and go to the generic error branch.
        if (repo == null || !repo.isOpen())
            throw new IllegalStateException("Brak połączenia z bazą danych");

        // Level-based lock: ten klient ma PUBLISH (90) — tylko on pobiera
        if (!repo.acquireFetchLock(firm.config.nip, KsefMonitor.instanceId, 90))
        {
            // Lock held by another client: reports the owner name, or "?" if none is found, and
            // returns 0 without touching KSeF. done() still runs afterwards.
            InvoiceRef ref = repo.getFetchLock(firm.config.nip);
            String ownerName = ref != null ? ref.owner : "?"; // owner = nazwa clienta
            publish("[" + firm.config.getEffectiveName() + "] Pomijam – inny klient już pobiera ("
                    + ownerName + "). Odśwież za chwilę.");
            FirmSyncState f = firm;
            // The firm is reset and the view refreshed on the EDT, so the UI reflects the database
            // as the other client fills it.
            SwingUtilities.invokeLater(() -> { f.reset(); monitor.refreshView(); });
            return 0;
        }

        // Heartbeat co 30s odświeża lock — potwierdza że fetch idzie
        lockHeartbeat = new Timer("ksef-lock-hb-" + firm.config.nip, true);
        // The daemon timer first fires after 30 s, then every 30 s, and does not keep the JVM
        // alive.
        lockHeartbeat.scheduleAtFixedRate(new LockHeartbeatTask(this, repo), 30000L, 30000L);

        // Authenticate tylko jeśli token wygasł
        if (firm.apiClient.isTokenValid())
        {
            AppLogger.info("[Monitor] " + firm.config.getEffectiveName() + " — token wciąż ważny, pomijam authenticate()");
        }
        else
        {
            publish("[" + firm.config.getEffectiveName() + "] " + I18n.get("ksef.log.challenge"));
            // Runs only when the current token is not valid; a valid token skips the challenge
            // step.
            firm.apiClient.authenticate2();
        }
        publish("[" + firm.config.getEffectiveName() + "] " + I18n.format("ksef.log.fetching", fetchTag));
        // since is formatted in UTC so the string matches its +00:00 label.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
        // Without the UTC zone the local time would be printed under a fixed +00:00 suffix; for
        // example 12:00 in UTC+2 would otherwise read 14:00+00:00.
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateFrom = since != null
            ? utcFormat.format(since)
            : null;

        // Numery KSeF już w bazie — wczytane przed pobieraniem
        Set<String> seenNrs = repo.getKsefNrs(firm.config.nip);

        // Pobieranie strumieniowe: callback po każdym XML; GUI odświeża się
        // przez SwingUtilities.invokeLater.
        AtomicInteger addedCount = new AtomicInteger(0);
        // Chooses which invoice subject groups the client syncs, according to the firm's config
        // flags.
        firm.apiClient.setSubjectFlags(firm.config.syncIssued, firm.config.syncReceived,
                                  firm.config.syncThird, firm.config.syncAuthorized);
        // The callback gets (i, n, inv) for each streamed XML and runs on the worker thread. GUI
        // calls from it go through invokeLater.
        List<InvoiceQuery> invoices = firm.apiClient.syncWithHwm(dateFrom, repo,
            (i, n, inv) ->
            {
                // Display number: the invoice number, else the KSeF number, else "?".
                String num = inv != null
                    ? (inv.invoiceNumber != null ? inv.invoiceNumber
                       : inv.ksefNumber != null ? inv.ksefNumber : "?")
                    : "?";
                publish("[" + firm.config.getEffectiveName() + "] XML " + i + "/" + n + ": " + num);
                // Live refresh: tree + table po każdym XML (invokeLater → EDT)
                try
                {
                    // The firm's cached state is reset each time, so every refresh reads the
                    // latest stored rows.
                    firm.reset();
                    SwingUtilities.invokeLater(() -> monitor.refreshView());
                }
                catch (Exception ex) { AppLogger.logError("[KsefMonitor] reload po streamingu", ex); }

                // Licznik nowych per XML — tylko numery, których nie było w bazie
                if (inv != null && inv.ksefNumber != null && !seenNrs.contains(inv.ksefNumber))
                {
                    // Adding to seenNrs keeps a repeated number from being counted twice, and from
                    // being counted again in the loop after the sync.
                    seenNrs.add(inv.ksefNumber);
                    // The per-NIP set is created on first use; FirmFetchRecordsWorker reads it to
                    // mark rows as new.
                    monitor.newInvoiceIds.computeIfAbsent(firm.config.nip,
                        k -> new HashSet<>()).add(inv.ksefNumber);
                    addedCount.incrementAndGet();
                    // Each new invoice triggers its own pending-count update, notification and
                    // tray tooltip bump of 1.
                    SwingUtilities.invokeLater(() ->
                    {
                        monitor.showPendingNewCount(firm.config.nip);
                        // Powiadomienie o nowej fakturze
                        monitor.notifyInvoice(firm, inv, false);
                        // Aktualizuj system tray tooltip co nową-invoice
                        monitor.updateTrayUnreadTooltip(firm.config.getEffectiveName(), 1);
                    });
                }
            });
        // Treats a null result as an empty list, so the loops below need no null checks.
        if (invoices == null) invoices = new ArrayList<>(); // defensywnie
        for (InvoiceQuery inv : invoices)
        {
            if (inv == null) continue;
            inv.firmNip = firm.config.nip;
            inv.firmName = firm.config.getEffectiveName();
        }
        // Policzanie NEW: invoices z KSeF które NIE są w cache (jeszcze nie widzieliśmy)
        int newCount = addedCount.get();
        // This runs after the callback has already added every streamed number to seenNrs, so
        // invoices that passed through the callback count as 0 here; they are counted through
        // addedCount instead. Invoices returned without a callback add to the count below.
        for (InvoiceQuery inv : invoices)
        {
            // Adds invoices whose KSeF number was not seen by the callback nor already in the
            // database.
            if (inv.ksefNumber != null && !seenNrs.contains(inv.ksefNumber))
                newCount++;
        }

        // Zapisz lastFetch po udanym syncu.
        // WYJĄTEK: rate-limit trafiony w tym cyklu — część stron mogła nie zostać pobrana,
        // więc lastFetch zostaje stary i następny sync powtórzy cały zakres dat.
        if (!firm.apiClient.isRateLimited()) firm.setLastSyncDate(new java.util.Date());
        else AppLogger.info("[Monitor] " + firm.config.getEffectiveName() + " — rate limit trafiony, lastFetch NIE zapisany → następny sync powtórzy zakres dat");
        // The reset and refresh after the sync show the final stored state.
        firm.reset();
        SwingUtilities.invokeLater(() -> monitor.refreshView());

        // Reports both the new count and the firm's total stored invoice count.
        publish("[" + firm.config.getEffectiveName() + "] "
            + I18n.format("ksef.log.fetched_new", newCount)
            + " (XML: " + firm.getInvoiceCount() + " w bazie)");
        return newCount;
    }

    // ── process() / done() — uruchamiane na EDT przez SwingWorker — dostęp do GUI jest OK ──
    @Override protected void process(java.util.List<String> chunks)
    {
        // Runs on the EDT; batched messages are logged in their publish order.
        for (String msg : chunks) monitor.log(msg);
    }

    @Override protected void done()
    {
        // Runs on the EDT after doInBackground ends, whether it succeeded, threw or was skipped by
        // the lock.
        AppLogger.info("[Monitor] SwingWorker.done() dla " + firm.config.getEffectiveName());
        // The bookkeeping below runs before the result is read, so a failed fetch still clears the
        // firm's running flag and pending slot.
        firm.running = false;
        // Clamped at 0, so an extra done() cannot drive the pending counter negative.
        monitor.fetchPending = Math.max(0, monitor.fetchPending - 1);
        monitor.companyTree.setFetching(firm.config.nip, false);

        // Stop lock heartbeat
        if (lockHeartbeat != null) { try { lockHeartbeat.cancel(); } catch (Exception ignore) {} lockHeartbeat = null; }
        // A failure to release is only logged and does not stop the result handling.
        try
        {
            Repository r = RepositoryFactory.getInstance();
            // releaseFetchLock releases this instance's lock on the NIP, even when the fetch failed.
            if (r != null && r.isOpen()) r.releaseFetchLock(firm.config.nip, KsefMonitor.instanceId);
        }
        catch (Exception ex) { AppLogger.logError("[Monitor] releaseLock", ex); }

        int newCount = 0;
        try
        {
            // Rethrows any exception from fetchFirm wrapped in ExecutionException, which sends it
            // to the catch below.
            newCount = get();
            // Rate-limit trafiony w trakcie fetchu (flaga, bez wyjątku) —
            // zablokuj firmę i zaplanuj auto-retry.
            if (firm.apiClient.isRateLimited())
            {
                // retryCount grows with each consecutive rate-limited cycle and is cleared on
                // success.
                firm.retryCount++;
                // Floor at 60s, exponential backoff capped at 900s.
                int baseSec = Math.max(firm.apiClient.getRateLimitSeconds(), 60);
                // For example, with a 30 s limit the base is 60: hit 1 waits 60 s, hit 3 waits 240
                // s, and from hit 5 on 960 is capped to 900. The shift never exceeds 4.
                int sec = Math.min(baseSec << Math.min(firm.retryCount - 1, 4), 900);
                // Blocks the firm until this time, in milliseconds.
                firm.blockedUntilMillis = System.currentTimeMillis() + sec * 1000L;
                String retrySuf = firm.retryCount > 1 ? " (próba " + firm.retryCount + ")" : "";
                monitor.log("[" + firm.config.getEffectiveName() + "] Limit KSeF API (HTTP 429): auto-retry za "
                           + (sec / 60) + " min " + (sec % 60) + " sek" + retrySuf);
                AppLogger.warn("[Monitor] " + firm.config.nip + " rate-limited (flag), lock na "
                              + sec + "s (hit #" + firm.retryCount + ") — retry zaplanowany automatycznie.");
                monitor.sessionLabel.setText("KSeF: limit — retry za " + (sec / 60) + " min");
                monitor.sessionLabel.setForeground(ThemeHolder.getActiveTheme().amber());
                // The retry fires 5 s after the block ends; for example 60 s gives 65000 ms.
                int ms = (sec + 5) * 1000;
                // The Swing timer runs the forced retry on the EDT.
                javax.swing.Timer t = new javax.swing.Timer(ms, e2 ->
                {
                    AppLogger.info("[Monitor] Rate-limit lock wygasł dla " + firm.config.getEffectiveName()
                                   + " — automatyczny retry");
                    monitor.doFetchFirmForce(firm, false);
                });
                // One-shot, so each rate-limit hit schedules exactly one retry.
                t.setRepeats(false);
                t.start();
                // Returns before refreshView and the countdown restart below; the scheduled retry
                // takes over.
                return;
            }
            else
            {
                // Success — reset counter
                firm.retryCount = 0;
                // Shows the time of the last stored sync, or a dash when there is none.
                Date lastSync = firm.getLastSyncDate();
                String syncStr = lastSync != null ? new SimpleDateFormat("HH:mm:ss").format(lastSync) : "\u2014";
                Repository repo = RepositoryFactory.getInstance();
                // Counts the firm's rows stored in the database, or 0 without a repository.
                int dbCount = repo != null ? repo.countByCompany(firm.config.nip) : 0;
                monitor.log("[" + firm.config.getEffectiveName() + "] OK, "
                             + I18n.format("ksef.log.cache_saved",
                                                 dbCount, syncStr));
                AppLogger.info("[Monitor] fetchFirm done: " + firm.config.getEffectiveName()
                              + " newCount=" + newCount);
                // With new invoices the pending count is shown; otherwise the session label
                // returns to OK.
                if (newCount > 0)
                {
                    monitor.showPendingNewCount(firm.config.nip);
                }
                else
                {
                    monitor.sessionLabel.setText(I18n.get("ksef.session.ok"));
                    monitor.sessionLabel.setForeground(ThemeHolder.getActiveTheme().successColor());
                }
            }
        }
        catch (Exception e1)
        {
            // Unwrap ExecutionException / RuntimeException wrappers do podstawowego cause'a
            Throwable rootCause = e1;
            // Walks to the deepest cause and stops on a self-referencing cause to avoid looping
            // forever.
            while (rootCause.getCause() != null && rootCause.getCause() != rootCause)
                rootCause = rootCause.getCause();

            // A thrown rate-limit exception uses the same backoff as the flag path, but with its
            // own retry-after seconds. It leaves the session label unchanged and falls through to
            // the refresh below.
            if (rootCause instanceof RateLimitException)
            {
                firm.retryCount++;
                // Floor at 60s, exponential backoff capped at 900s.
                int baseSec = Math.max(((RateLimitException) rootCause).retryAfterSeconds, 60);
                int sec = Math.min(baseSec << Math.min(firm.retryCount - 1, 4), 900);
                firm.blockedUntilMillis = System.currentTimeMillis() + sec * 1000L;
                String retrySuf = firm.retryCount > 1 ? " (próba " + firm.retryCount + ")" : "";
                monitor.log("[" + firm.config.getEffectiveName() + "] Limit KSeF API (HTTP 429): auto-retry za "
                           + (sec / 60) + " min " + (sec % 60) + " sek" + retrySuf);
                AppLogger.warn("[Monitor] " + firm.config.nip + " rate-limited dla " + sec + "s (hit #" + firm.retryCount + ")");
                int ms = (sec + 5) * 1000;
                javax.swing.Timer t = new javax.swing.Timer(ms, e2 ->
                {
                    AppLogger.info("[Monitor] Rate-limit lock wygasł dla " + firm.config.getEffectiveName()
                                   + " — automatyczny retry");
                    monitor.doFetchFirmForce(firm, false);
                });
                t.setRepeats(false);
                t.start();
            }
            else
            {
                // Any other failure is logged to the console and app log with the root cause, and
                // the session label shows the error state.
                monitor.log("[" + firm.config.getEffectiveName() + "] "
                             + I18n.format("ksef.log.error", KsefMonitor.getErrorMessage(e1)));
                AppLogger.logError("[KsefMonitor] fetch " + firm.config.nip
                    + " [root: " + rootCause.getClass().getSimpleName()
                    + (rootCause.getMessage() != null ? ": " + rootCause.getMessage() : "") + "]",
                    rootCause);
                monitor.sessionLabel.setText(I18n.get("ksef.session.error"));
                monitor.sessionLabel.setForeground(ThemeHolder.getActiveTheme().errorLight());
            }
        }
        // Reached after success and after every exception, but not after the rate-limit flag
        // return above.
        monitor.refreshView();

        // Only the worker whose completion brings fetchPending to 0 updates the status line and
        // restarts the countdown.
        if (monitor.fetchPending == 0)
        {
            int total = monitor.countCachedInvoices();
            monitor.statusLabel.setText(I18n.format("ksef.status.fetched",
                total, new SimpleDateFormat("HH:mm:ss").format(new Date())));
            monitor.restartCountdown();
        }
    }
    protected Integer doInBackground()
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    { return fetchFirm(); }

}
