package main;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import app.solsatra.ExportResult;
import app.solsatra.RateLimitException;
import app.log.AppLogger;
import app.repo.InvoiceRecord;
import app.repo.Repository;
import license.TrialManager;
import app.invoices.FirmSyncState;
import app.invoices.KsefConfig;

/**
 * Silnik pobierania faktur z KSeF.
 *
 * <p>Instancja trzymająca worker lock (lub działająca w trybie standalone)
 * uruchamia cykle LIVE i wykonuje joby w puli wątków.</p>
 *
 * <p>Limity: max 20 jobów łącznie, max 10 firm jednocześnie.</p>
 */
public class FetchScheduler
{
    /**
     * MAX_JOBS sizes the worker pool and caps inFlight; tick never submits more jobs than this, so
     * a pool thread is always free for each submitted job.
     */
    private static final int    MAX_JOBS          = 20;
    private static final long   HEARTBEAT_INTERVAL_MS = 10_000; // co 10 s keepalive
    private final Repository store;

    /** Klucz in-flight: {@code "firm/subject"} — unikalny per job. */
    private static String jobKey(String firm, String subject) { return firm + "/" + subject; }
    /**
     * A job from a firm not already in inFlight is skipped once this many distinct firms are
     * active.
     */
    private static final int    MAX_FIRMS         = 10;
    /**
     * LIVE delay between cycles and between jobs of Subject1/Subject2; a random 0..JITTER_SEC
     * seconds is added on top.
     */
    private static final int    LIVE_DELAY_SEC    = 30  * 60; // 1800 s (30 min)
    private static final int    PERSONAL_LIVE_SEC = 2 * 3600; // 7200 s (2h) dla Subject3/Authorized
    private static final int    JITTER_SEC        = 10;

    private final Map  firms;
    /**
     * inFlight also serves as the monitor guarding currentCycleId and completedJobs; keys are
     * "firm/subject" from jobKey.
     */
    private final Set<String> inFlight  = new LinkedHashSet<>();
    private final ExecutorService workers;
    /** Blokada per firma na czas uwierzytelniania klienta KSeF. */
    private final java.util.concurrent.ConcurrentHashMap<String, Object> firmLocks = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Random random = new java.util.Random(); // jitter

    // ── Cykl LIVE ────────────────────────────────────────────────────────────
    /** ID aktualnie aktywnego cyklu LIVE, -1 = brak. */
    private long currentCycleId = -1L;
    /** Opisy jobów ukończonych w bieżącym cyklu LIVE. */
    private final List<String> completedJobs = new ArrayList<>();

    // ── Rozproszony lock ─────────────────────────────────────────────────────
    private final String ownerId;       // "hostname:uuid8" — unikalny per instancja
    private final String hostName;      // sam hostname
    private volatile boolean holdsWorkerLock = false;
    private long lastLicenseWarningMs = 0;

    private final java.util.concurrent.ScheduledExecutorService heartbeatScheduler;
    private FetchListener listener;

    public FetchScheduler(Repository repo, Map firmMap)
    {
        this.store = repo;
        this.firms    = firmMap;
        this.workers  = Executors.newFixedThreadPool(MAX_JOBS, r ->
        {
            Thread t = new Thread(r, "FetchScheduler-worker");
            t.setDaemon(true);
            return t;
        });
        String h = "unknown";
        try { h = InetAddress.getLocalHost().getHostName(); } catch (Exception ignored) {}
        this.hostName = h;
        // Owner id is the hostname plus the first 8 hex chars of a random UUID, so two instances
        // on one host still get different ids.
        this.ownerId = h + ":" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        this.heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r ->
        {
            Thread t = new Thread(r, "FetchScheduler-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // First heartbeat runs after one full interval, not at construction.
        heartbeatScheduler.scheduleAtFixedRate(this::heartbeat,
                HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  API publiczne
    // ═══════════════════════════════════════════════════════════════════════

    /** Wywoływane cyklicznie. Przejmuje worker lock, inicjuje cykl LIVE i uruchamia joby. */
    public void tick()
    {
        // ── Walidacja licencji — nie startuj nowych cykli KSeF po wygaśnięciu trialu ──
        if (TrialManager.isTrialExpired())
        {
            long now = System.currentTimeMillis();
            // Rate-limits the trial warning to at most once per hour (3,600,000 ms); tick keeps
            // returning early every call.
            if (now - lastLicenseWarningMs > 60 * 60 * 1000)
            {
                lastLicenseWarningMs = now;
                AppLogger.warn("[FetchScheduler] Okres próbny zakończony, brak licencji — pobieranie z KSeF wyłączone.");
            }
            return;
        }

        // ── Standalone: auto-acquire worker lock + odblokuj wszystkie joby ─────────────────────────────────────────────────────────────
        if (AppConfig.standalone)
        {
            // In standalone mode the lock flag is only local, so this block runs once, on the
            // first tick after start.
            final boolean isFirstStandaloneTick = !holdsWorkerLock;
            if (isFirstStandaloneTick)
            {
                holdsWorkerLock = true; // standalone: lock tylko lokalny
                int n = store.recoverStuckJobs();
                if (n > 0) AppLogger.info("[FetchScheduler] recoverStuckJobs: " + n + " jobów → READY");
                store.resetOrphanedCycleIds();
                // Drops any half-tracked cycle so the next section starts a fresh one after
                // recovery.
                synchronized (inFlight) { currentCycleId = -1L; completedJobs.clear(); }
                for (String name : ((Set<String>) firms.keySet()))
                    accelerateFirm(name);
                AppLogger.info("[FetchScheduler] STANDALONE — worker aktywny, odblokowano joby dla " + firms.size() + " firm");
                if (listener != null) SwingUtilities.invokeLater(() -> listener.onWorkerReady(hostName));
            }
        }
        else
        {
            boolean wasHolding = holdsWorkerLock;
            // The lock must be re-confirmed on every tick; losing it stops dispatch before any job
            // is started.
            if (!store.hasPair(ownerId, hostName))
            {
                // Inna instancja trzyma lock
                if (wasHolding) AppLogger.info("[FetchScheduler] Utracono worker lock — inna instancja przejęła");
                holdsWorkerLock = false;
                return;
            }
            if (!wasHolding)
            {
                AppLogger.info("[FetchScheduler] Przejął worker lock (ownerId=" + ownerId + ")");
                int n = store.recoverStuckJobs();
                if (n > 0) AppLogger.info("[FetchScheduler] recoverStuckJobs: " + n + " jobów → READY");
                store.resetOrphanedCycleIds();
                synchronized (inFlight) { currentCycleId = -1L; completedJobs.clear(); }
                for (String name : ((Set<String>) firms.keySet()))
                    accelerateFirm(name);
                AppLogger.info("[FetchScheduler] Odblokowano joby dla " + firms.size() + " firm — pobieranie natychmiastowe");
                if (listener != null) SwingUtilities.invokeLater(() -> listener.onWorkerReady(hostName));
            }
            // Set after the takeover block so accelerateFirm and recovery run only on the
            // false-to-true transition.
            holdsWorkerLock = true;
        }

        // ── Inicjuj nowy cykl LIVE jeśli żaden nie jest aktywny ────────────────
        long cycleId;
        synchronized (inFlight) { cycleId = currentCycleId; }
        // A negative id means no active cycle; a new one is opened only when the store has jobs
        // for enabled subjects.
        if (cycleId < 0L)
        {
            // Klucze "firma/subject" tylko dla włączonych subjectów
            java.util.Set<String> enabledKeys = new java.util.HashSet<>();
            for (java.util.Map.Entry e : ((Set<java.util.Map.Entry>) firms.entrySet()))
            {
                String firm = (String) e.getKey();
                KsefConfig cfg = ((FirmSyncState) e.getValue()).config;
                for (String subj : new String[]{"Subject1", "Subject2", "Subject3", "SubjectAuthorized"})
                    if (isSubjectEnabled(cfg, subj))
                        enabledKeys.add(firm + "/" + subj);
            }
            // Sprawdź czy są w ogóle joby dla włączonych subjectów
            if (store.countEligibleJobs(enabledKeys) == 0) return;
            cycleId = store.createCycle(SyncMode.LIVE);
            // A negative id from createCycle means no cycle could be started this tick.
            if (cycleId < 0) return;
            int total = store.assignJobsToCycle(cycleId, SyncMode.LIVE, enabledKeys);
            // An empty cycle is released immediately so the id is not left active with no jobs to
            // finish it.
            if (total == 0) { store.closeCycle(cycleId); return; }
            synchronized (inFlight)
            {
                currentCycleId = cycleId;
                completedJobs.clear();
            }
            AppLogger.debug("[FetchScheduler] Nowy cykl LIVE #" + cycleId
                    + " — " + total + " jobów");
            if (listener != null)
                SwingUtilities.invokeLater(() -> listener.onCycleStarted());
        }

        // ── Sprawdź wolne sloty i licznik firm ───────────────────────────────
        int firmLim;
        java.util.Set<String> busyFirms;
        synchronized (inFlight)
        {
            if (inFlight.size() >= MAX_JOBS) return;
            // firmLim is the number of free slots, not a firm count; the page loaded below is four
            // times that, capped at 40.
            firmLim    = MAX_JOBS - inFlight.size();
            // busyFirms is a snapshot copy; it is extended locally as jobs are added in the loop
            // below.
            busyFirms  = new java.util.HashSet<>(activeFirms());
        }

        // ── Pobierz kolejkę jobów ────────────────────────────────────────────
        List<SyncJob> queue = store.getCycleReadyJobs(cycleId, Math.min(firmLim * 4, 40));
        if (queue.isEmpty()) return;

        // ── Odpal joby ───────────────────────────────────────────────────────
        for (SyncJob job : queue)
        {
            synchronized (inFlight)
            {
                // Each job re-checks the limits under the lock because workers finishing
                // concurrently change inFlight.
                if (inFlight.size() >= MAX_JOBS) return;
                String key = jobKey(job.nip, job.subjectType);
                if (inFlight.contains(key)) continue;
                // A firm that already has a running job may add more; a new firm is admitted only
                // below MAX_FIRMS.
                if (!busyFirms.contains(job.nip) && activeFirms().size() >= MAX_FIRMS)
                    continue;
                FirmSyncState fs = ((Map<String,FirmSyncState>) firms).get(job.nip);
                if (fs == null)
                {
                    AppLogger.info("[FetchScheduler] tick: firma " + job.nip + " usunięta — usuwam osierocone joby");
                    // A job whose firm is gone from the map has its firm's jobs archived instead
                    // of being run.
                    store.archive(job.nip);
                    continue;
                }
                if (!isSubjectEnabled(fs.config, job.subjectType)) continue;
                // The key is reserved before submit so the next tick cannot start the same
                // firm/subject twice.
                inFlight.add(key);
                busyFirms.add(job.nip);
            }
            // Submitted outside the lock; runJob always removes the key in its finally block.
            workers.submit(() -> runJob(job));
        }
    }

    /** Kończy cykl LIVE i planuje następny. */
    private void finishCycle(long cycleId)
    {
        // Next cycle time = now + 1800 s + 0..10 s jitter, e.g. 1805 s from now.
        Date nextTs = new Date(System.currentTimeMillis()
                + LIVE_DELAY_SEC * 1000L + (long) random.nextInt(JITTER_SEC + 1) * 1000L);
        store.alignCycleJobsNextEligible(cycleId, nextTs);
        store.closeCycle(cycleId);
        // Zapamiętaj completedJobs przed czyszczeniem
        java.util.ArrayList<String> done;
        synchronized (inFlight)
        {
            currentCycleId = -1L;
            // Copied under the lock so the listener gets a stable list after completedJobs is
            // cleared.
            done = new java.util.ArrayList<>(completedJobs);
            completedJobs.clear();
        }
        AppLogger.info("[FetchScheduler] Cykl LIVE #" + cycleId + " zakończony → następny o " + nextTs);
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onCycleFinished(done));
    }

    /** Przyspiesz wszystkie joby firmy — ustaw nextEligibleAt = now. */
    public void accelerateFirm(String encodedName)
    {
        if (encodedName == null) return;
        FirmSyncState st = ((Map<String,FirmSyncState>) firms).get(encodedName);
        Date now = new Date();
        for (String scope : new String[]{"Subject1", "Subject2", "Subject3", "SubjectAuthorized"})
        {
            // With no firm state (null) every scope is accelerated; otherwise only enabled scopes.
            if (st != null && !isSubjectEnabled(st.config, scope)) continue;
            SyncJob job = store.findEntry(encodedName, scope);
            if (job == null) continue;
            // Pomiń firmy/scope z aktywnym jobem w tej instancji
            synchronized (inFlight) { if (inFlight.contains(jobKey(encodedName, scope))) continue; }
            // Ustaw nextEligibleAt na now i wyczyść lockedUntil (blokada rate-limit) → job startuje od razu
            job.nextEligibleAt   = now;
            job.lockedUntil = null;
            // Jeśli nextFrom < fixedDate, ustaw na fixedDate i wyczyść chunkTo.
            if (job.nextFrom != null && job.nextFrom.before(AppConfig.fixedDate))
            {
                AppLogger.info("[FetchScheduler] accelerateJobs " + encodedName + "/" + scope
                        + " clamp nextFrom " + job.nextFrom + " → " + AppConfig.fixedDate);
                job.nextFrom = AppConfig.fixedDate;
                job.chunkTo = null;
            }
            // Resetuj status tylko jeśli nie jest już READY
            if (job.status != JobStatus.READY) { job.status = JobStatus.READY; job.operationRef = null; job.lastError = null; }
            store.upsertJob(job);
            AppLogger.info("[FetchScheduler] accelerateJobs " + encodedName + "/" + scope);
        }
    }

    /**
     * Ustaw {@code fallbackFrom} dla firmy.
     */
    public void initFirm(String encodedName, Date fallbackFrom)
    {
        store.touch(encodedName, fallbackFrom);
        AppLogger.info("[FetchScheduler] initFirm " + encodedName + " fallbackFrom=" + fallbackFrom);
    }

    public void shutdown()
    {
        // In standalone mode there is no shared lock to release.
        if (holdsWorkerLock && !AppConfig.standalone)
        {
            try { store.releaseWorkerLock(ownerId); }
            catch (Exception e) { AppLogger.logError("[Scheduler] releaseWorkerLock on shutdown", e); }
            holdsWorkerLock = false;
        }
        heartbeatScheduler.shutdownNow();
        workers.shutdownNow();
        // Waits at most 2 s; interrupted workers may still be running when shutdown returns.
        try { workers.awaitTermination(2, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Czy ta instancja aktualnie trzyma worker lock (= jest Workerem). */
    public boolean isWorkerLockHeld() { return holdsWorkerLock; }
    public String getOwnerId()  { return ownerId; }

    /** Zwraca hostname tej instancji. */
    public String getHostName() { return hostName; }

    /** Informacje o bieżącym worker locku; null przy błędzie. */
    public InvoiceRecord getWorkerLockInfo()
    {
        try
        {
            // isOtherInstance() porównuje właściciela locka z ownerId tej instancji.
            InvoiceRecord r = store.getWorkerLockInfo();
            return r == null ? null : new InvoiceRecord(r.ownerId, r.ownerName, r.heartbeatAt, r.leaseUntil, r.lockEpoch, ownerId);
        }
        catch (Exception e) { AppLogger.warn("[FetchScheduler] getWorkerLockInfo error: " + e.getMessage()); return null; }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Wewnętrzne
    // ═══════════════════════════════════════════════════════════════════════

    /** Uruchamiany w worker thread dla każdego joba. */
    private void runJob(SyncJob job)
    {
        String key = jobKey(job.nip, job.subjectType);
        try
        {
            AppLogger.info("[FetchScheduler] START " + job);
            executeJob(job);
        }
        catch (Exception e)
        {
            AppLogger.logError("[FetchScheduler] UNEXPECTED ERROR " + key, e);
            handleJobError(job, e);
        }
        finally
        {
            synchronized (inFlight)
            {
                // The key is removed even when the job failed, so the firm/subject can be
                // scheduled again.
                inFlight.remove(key);
                // Pamiętaj wykonany job — nazwa wyświetlana firmy, a gdy firmy brak, jej klucz
                FirmSyncState fs = ((Map<String, FirmSyncState>) firms).get(job.nip);
                // Falls back to the raw firm key when the firm was removed while the job ran.
                String displayName = fs != null && fs.config != null ? fs.config.getEffectiveName() : job.nip;
                completedJobs.add(displayName + " (" + job.subjectType + ")");
            }
            // Po jobie: zaktualizuj cykl w store i zakończ go, gdy store to zgłosi
            if (job.cycleId != null && job.cycleId > 0)
            {
                store.incrementCycleDoneCount(job.cycleId);
                if (store.isCycleFinished(job.cycleId)) finishCycle(job.cycleId);
            }
        }
    }

    /** Wykonuje jednego exporta jako autentykowany użytkownik. */
    private void executeJob(SyncJob job)
    {
        FirmSyncState st = ((Map<String,FirmSyncState>) firms).get(job.nip);
        if (st == null)
        {
            // Firma usunięta, ale job pozostał w bazie — archiwizuj
            AppLogger.info("[FetchScheduler] executeJob: firma " + job.nip + " usunięta — usuwam osierocone joby");
            store.archive(job.nip);
            return;
        }
        // Guard: subject wyłączony w konfiguracji firmy — pomiń z komunikatem z kontekstem firmy
        if (!isSubjectEnabled(st.config, job.subjectType))
        {
            AppLogger.info("[FetchScheduler] SKIP " + job.nip + "/" + job.subjectType
                    + " — wyłączony w konfiguracji firmy");
            return;
        }
        // One lock object per firm, so concurrent jobs of the same firm do not authenticate the
        // shared client at the same time.
        Object lock = firmLocks.computeIfAbsent(job.nip, k -> new Object());

        // ── Phase 1: upewnij się że sesja jest aktywna ────────────────────────
        try
        {
            synchronized (lock)
            {
                if (!st.apiClient.isAuthenticated())
                {
                    AppLogger.debug("[FetchScheduler] authenticate " + job.nip);
                    st.apiClient.authenticate();
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.logError("[FetchScheduler] authenticate FAILED " + job.nip, e);
            handleJobError(job, e);
            return;
        }

        // Ustaw chunkTo (okno BACKFILL)
        prepareChunkTo(job);

        // ── Phase 2a: oznacz start eksportu ──────────────────────────────────
        store.updateJobStatus(job.nip, job.subjectType, JobStatus.EXPORT_STARTED, null, null, null);

        // ── Phase 2b: fetchSubjectExport ──────────────────────────────────────
        ExportResult result;
        try
        {
            result = st.apiClient.fetchSubjectExport(job, store, null);
        }
        catch (RateLimitException rle)
        {
            AppLogger.warn("[FetchScheduler] 429 " + job.nip + "/" + job.subjectType
                    + " retryAfter=" + rle.retryAfterSeconds + "s retryCount=" + job.retryCount);
            handleRateLimit(job, rle.retryAfterSeconds);
            return;
        }
        catch (Exception e)
        {
            // An error counts as an auth error on "HTTP 401" in the message, or an
            // IllegalStateException mentioning "authenticate"; only these get a single retry.
            boolean authErr = (e.getMessage() != null && e.getMessage().contains("HTTP 401"))
                           || ((e instanceof IllegalStateException) && e.getMessage() != null && e.getMessage().contains("authenticate"));
            if (authErr)
            {
                // Błąd autoryzacji: re-auth + jeden retry
                AppLogger.warn("[FetchScheduler] auth-error " + job.nip + "/" + job.subjectType
                        + " — re-auth i retry (" + e.getMessage() + ")");
                try
                {
                    // Re-auth and retry run under the firm lock so no other job of this firm uses
                    // the client mid-reauth.
                    synchronized (lock) { st.apiClient.reauthenticate(); result = st.apiClient.fetchSubjectExport(job, store, null); }
                }
                catch (RateLimitException rle)
                {
                    AppLogger.warn("[FetchScheduler] 429 (po retry) " + job.nip + "/" + job.subjectType
                            + " retryAfter=" + rle.retryAfterSeconds + "s");
                    handleRateLimit(job, rle.retryAfterSeconds);
                    return;
                }
                catch (Exception e2)
                {
                    // re-auth i retry nie pomogły
                    AppLogger.logError("[FetchScheduler] re-auth/retry FAILED " + job.nip + "/" + job.subjectType, e2);
                    handleJobError(job, e2);
                    return;
                }
            }
            else
            {
                AppLogger.logError("[FetchScheduler] fetchSubjectExport FAILED " + job.nip + "/" + job.subjectType, e);
                handleJobError(job, e);
                return;
            }
        }

        // ── Oblicz nowy nextFrom ───────────────────────────────────────────────
        Date newNextFrom = SyncJob.resolveFrom(
                result.truncated, result.highWaterMark, job.chunkTo, result.cursor);
        if (newNextFrom == null)
        {
            // computeNextFrom zwrócił null (brak HWM w odpowiedzi KSeF).
            // Zachowaj stare nextFrom zamiast zapisywać NULL do bazy.
            AppLogger.warn("[FetchScheduler] computeNextFrom=null dla " + job.nip + "/" + job.subjectType
                    + " (brak HWM w odpowiedzi KSeF) — zachowuję nextFrom=" + job.nextFrom);
            // A null result keeps the previous nextFrom rather than storing null.
            newNextFrom = job.nextFrom;
        }

        // ── Tryb joba: przejście na LIVE po nadrobieniu historii ───────────────
        JobKind    newKind   = job.kind;
        if (SyncJob.needsBootstrap(result.truncated, job.chunkTo))
        {
            newKind = JobKind.LIVE;
            if (job.kind != JobKind.LIVE)
                AppLogger.info("[FetchScheduler] " + job.nip + "/" + job.subjectType
                        + " → tryb LIVE (nadrobiona historia)");
        }
        // LIVE waits 7200 s for Subject3/SubjectAuthorized and 1800 s for others; BACKFILL waits
        // 30 s, plus 0..10 s jitter in all cases.
        int    delaySec  = newKind == JobKind.LIVE
                ? (isLiveSubject(job.subjectType) ? PERSONAL_LIVE_SEC : LIVE_DELAY_SEC)
                : 30; // backfill: 30 s delay po każdym chunku
        int    jitter    = random.nextInt(JITTER_SEC + 1);
        Date   nextEligible = new Date(System.currentTimeMillis() + delaySec * 1000L + jitter * 1000L);

        // ── Zapisz wynik joba ─────────────────────────────────────────────────
        int finalLimit = job.chunkDays;
        store.updateJobCheckpoint(job.nip, job.subjectType, newNextFrom, newKind, nextEligible, finalLimit);
        // Data ostatniej synchronizacji firmy (pasek stanu), jak po udanym syncu w FirmFetchWorker.
        store.setLastFetch(job.nip, new Date());

        AppLogger.info("[FetchScheduler] DONE " + job.nip + "/" + job.subjectType
                + " invoices=" + result.invoices.size()
                + " truncated=" + result.truncated
                + " mode=" + newKind
                + " newNextFrom=" + newNextFrom
                + " nextEligible=" + nextEligible);

        // ── Powiadom UI o pobranych fakturach ─────────────────────────────────
        notifyInvoicesFetched(job.nip, result.invoices.size());
    }

    /**
     * Przed startem chunku ustaw chunkTo:
     * <ul>
     *   <li>chunkTo już ustawiony → bez zmian</li>
     *   <li>LIVE → bez ograniczenia</li>
     *   <li>BACKFILL → chunkTo = nextFrom + chunkDays dni;
     *     gdy chunkTo >= now: chunkTo = null (historia nadrobiona)</li>
     * </ul>
     */
    private void prepareChunkTo(SyncJob job)
    {
        // chunkTo: a stored value is kept as it is.
        if (job.chunkTo != null)
        {
            // chunkTo ustawiony z DB — zachowaj aktualną wartość bez zmian.
            AppLogger.warn("[FetchScheduler] prepareChunkTo " + job.nip + "/" + job.subjectType
                    + " chunkTo już ustawiony z DB: " + job.chunkTo
                    + " nextFrom=" + job.nextFrom + " — zachowuję");
            return;
        }
        if (job.kind == JobKind.LIVE) return; // LIVE = no limit

        // BACKFILL: chunkTo = nextFrom + chunkDays dni
        if (job.nextFrom == null) return;

        Date now     = new Date();
        // Window length in days, e.g. chunkDays 30 gives 2,592,000,000 ms.
        long windowMs = (long) job.chunkDays * 86_400_000L; // chunkDays dni w ms
        Date chunkTo = new Date(job.nextFrom.getTime() + windowMs);

        // A window reaching now or later means history is caught up, so the end bound is dropped.
        if (!chunkTo.before(now))
        {
            // Nadrobiono historię — bez ograniczenia chunkTo
            job.chunkTo  = null;
            AppLogger.info("[FetchScheduler] prepareChunkTo " + job.nip + "/" + job.subjectType
                    + " BACKFILL→LIVE (candidate=" + chunkTo + " >= now) nextFrom=" + job.nextFrom);
        }
        else
        {
            job.chunkTo = chunkTo;
            AppLogger.info("[FetchScheduler] prepareChunkTo " + job.nip + "/" + job.subjectType
                    + " BACKFILL nextFrom=" + job.nextFrom + " chunkTo=" + job.chunkTo);
        }
    }

    /** Po 429 — backoff: max(retryAfter, 60) s × 2^min(retryCount-1, 4), max 900 s. */
    private void handleRateLimit(SyncJob job, int retryAfterSec)
    {
        job.retryCount++;
        int base     = Math.max(retryAfterSec, 60);
        int factor   = 1 << Math.min(job.retryCount - 1, 4);
        int delaySec = Math.min(base * factor, 900);
        Date limitRel = new Date(System.currentTimeMillis() + delaySec * 1000L);
        // Zapisz status=READY + komunikat o limicie
        store.updateJobStatus(job.nip, job.subjectType, JobStatus.READY,
                null, null, "429 Too Many Requests — retry za " + delaySec + "s");
        SyncJob fresh = store.findEntry(job.nip, job.subjectType);
        if (fresh != null)
        {
            fresh.lockedUntil = limitRel;
            fresh.retryCount    = job.retryCount;
            // zaczekaj co najmniej do lockedUntil
            fresh.nextEligibleAt    = limitRel;
            store.upsertJob(fresh);
        }
        AppLogger.warn("[FetchScheduler] handleRateLimit " + job.nip + "/" + job.subjectType
                + " lockedUntil=" + limitRel + " retryCount=" + job.retryCount);
    }

    /**
     * Błąd joba — retry z back-off: 60s × 2^min(retryCount-1,4), max 15min.
     */
    private void handleJobError(SyncJob job, Exception e)
    {
        job.retryCount++;
        // E.g. retryCount 1 gives 60 s, 3 gives 240 s, 5 and later 960 capped to 900 s.
        int retryDelaySec = Math.min(60 << Math.min(job.retryCount - 1, 4), 900);
        Date retryAt = new Date(System.currentTimeMillis() + retryDelaySec * 1000L);
        // Zapisz szczegóły błędu ze status=ERROR
        String emsg = e.getMessage();
        if (emsg == null) emsg = e.getClass().getSimpleName();
        // The stored message is cut to 500 characters.
        if (emsg.length() > 500) emsg = emsg.substring(0, 500);
        store.updateJobStatus(job.nip, job.subjectType, JobStatus.ERROR, null, null, emsg);
        SyncJob fresh = store.findEntry(job.nip, job.subjectType);
        if (fresh != null)
        {
            fresh.retryCount = job.retryCount;
            fresh.nextEligibleAt = retryAt;
            // ERROR is recorded with the message, then the reloaded entry is set back to READY,
            // gated only by nextEligibleAt.
            fresh.status = JobStatus.READY; // job wraca do kolejki po retryAt
            store.upsertJob(fresh);
        }
        AppLogger.warn("[FetchScheduler] handleJobError " + job.nip + "/" + job.subjectType
                + " err=" + emsg + " retryCount=" + job.retryCount + " nextEligible=" + retryAt);
        final String shownMsg = emsg;
        if (listener != null) SwingUtilities.invokeLater(() -> listener.onJobError(job.nip, shownMsg));
    }

    /**
     * Co 10 s odświeża worker lock; gdy inna instancja go przejęła, zeruje flagę.
     */
    private void heartbeat()
    {
        // Only clears the flag; reacquiring happens in tick, which also checks hasPair itself.
        if (!holdsWorkerLock) return;
        if (AppConfig.standalone) return;
        try
        {
            if (!store.heartbeatWorkerLock(ownerId))
            {
                AppLogger.warn("[FetchScheduler] Heartbeat: lock utracony (inna instancja przejęła)");
                holdsWorkerLock = false;
            }
        }
        catch (Exception e) { AppLogger.warn("[FetchScheduler] Heartbeat error: " + e.getMessage()); }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Pomocnicze
    // ═══════════════════════════════════════════════════════════════════════

    /** True dla Subject3 i SubjectAuthorized — w trybie LIVE odpytywane co 2 h. */
    private static boolean isLiveSubject(String scope)
    {
        return "Subject3".equals(scope) || "SubjectAuthorized".equals(scope);
    }

    private static boolean isSubjectEnabled(KsefConfig cfg, String subjectType)
    {
        // A firm with no config has every subject enabled; unknown subject names are also enabled.
        if (cfg == null) return true;
        return switch (subjectType)
        {
            case "Subject1"             -> cfg.syncIssued;
            case "Subject2"             -> cfg.syncReceived;
            case "Subject3"             -> cfg.syncThird;
            case "SubjectAuthorized" -> cfg.syncAuthorized;
            default -> true;
        };
    }

    /** Zbiór firm z aktywnymi jobami (klucze inFlight mają format "firm/scope"). */
    private Set activeFirms()
    {
        Set firms = new HashSet();
        for (String key : (Set<String>) inFlight)
        {
            int sep = key.indexOf('/');
            // Keys without '/' or starting with it contribute no firm.
            if (sep > 0) firms.add(key.substring(0, sep));
        }
        return firms;
    }

    /** Wysyła powiadomienie o pobranych fakturach na EDT. */
    private void notifyInvoicesFetched(String encodedName, int count)
    {
        // Zero or negative counts send no notification.
        if (count <= 0) return;
        if (listener != null)
            SwingUtilities.invokeLater(() -> listener.onInvoicesFetched(encodedName, count));
    }

    public void setListener(FetchListener listener) { this.listener = listener; }
}
