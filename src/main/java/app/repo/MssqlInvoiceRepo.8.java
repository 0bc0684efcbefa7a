package app.repo;

import app.log.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import main.AppConfig;
import main.JobKind;
import main.JobStatus;
import main.SyncJob;

// ── MssqlInvoiceRepo ──────────────────────────────────────────────────────
//
// Repository implementation for Microsoft SQL Server, using plain JDBC.
// Upserts are done with MERGE ... WITH (HOLDLOCK).
//
// ──────────────────────────────────────────────────────────────────────────
public class MssqlInvoiceRepo implements Repository {
    /**
     * Dates are stored as text in this fixed format. Because fields run from largest to smallest
     * and are zero-padded, comparing the strings gives chronological order: "2024-01-09 23:00:00"
     * < "2024-01-10 00:00:00". Queries that compare or sort by date columns depend on this.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String host, user;
    private final int port;
    private Connection conn;

    private final Map<String, Long> invoiceTypeIds = new HashMap<>();
    private final Map<String, Object> cache = new HashMap<>();

    // ── App settings ──────────────────────────────────────────────────────────

    @Override
    public void saveMap(Map<String, String> map) {
        ensureConnection();
        // A null or empty map changes nothing, so no transaction is opened.
        if (map == null || map.isEmpty()) return;
        try {
            // Autocommit is turned off so the whole batch commits or rolls back together. The
            // finally block turns it back on because the connection is shared by the other
            // methods.
            conn.setAutoCommit(false);
            String sql = "MERGE app_settings WITH (HOLDLOCK) AS target "
                    + "USING (SELECT ? AS setting_key) AS src "
                    + "ON target.setting_key = src.setting_key "
                    + "WHEN MATCHED THEN UPDATE SET setting_value = ? "
                    + "WHEN NOT MATCHED THEN INSERT (setting_key, setting_value) VALUES (?, ?);";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    // A null value is stored as an empty string, so a key is never left without a
                    // value. The key is bound twice because the MERGE source and the INSERT each
                    // need it.
                    String value = entry.getValue() != null ? entry.getValue() : "";
                    ps.setString(1, entry.getKey());
                    ps.setString(2, value);
                    ps.setString(3, entry.getKey());
                    ps.setString(4, value);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            conn.commit();
            deleteRow("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] setAppSettings batch", e);
            try { conn.rollback(); } catch (Exception ignored) {}
        } finally {
            try { conn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private static String nowText() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private String formatDate(Date date) {
        // A null date is bound as SQL NULL.
        if (date == null) return null;
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    // ── getReadyJobs ──────────────────────────────────────────────────────────

    @Override
    public List<SyncJob> loadByIndex(int limit) {
        ensureConnection();
        List<SyncJob> jobs = new ArrayList<>();
        String now = nowText();
        // A job is ready only when both its eligibility time and its lock time are null or not
        // after now. In SQL Server, ASC ordering puts NULL next_eligible_at rows first.
        String sql = "SELECT TOP " + limit + " * FROM ksef_sync_job "
                + "WHERE status='READY' "
                + "AND (next_eligible_at IS NULL OR next_eligible_at <= ?) "
                + "AND (locked_until IS NULL OR locked_until <= ?) "
                + "ORDER BY next_eligible_at ASC";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The same timestamp is bound to both comparisons, so one query sees a single "now".
            ps.setString(1, now);
            ps.setString(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    jobs.add(readJob(rs));
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getReadyJobs", e);
        }
        return jobs;
    }

    // ── getJob ────────────────────────────────────────────────────────────────

    @Override
    public SyncJob findEntry(String nip, String scope) {
        ensureConnection();
        String sql = "SELECT * FROM ksef_sync_job WHERE nip=? AND subject_type=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, normalizeNip(nip));
            ps.setString(2, scope);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is read. A null result means no row was found or an
                // error was logged.
                if (rs.next()) return readJob(rs);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getJob " + nip + "/" + scope, e);
        }
        return null;
    }

    // ── upsertJob ─────────────────────────────────────────────────────────────

    @Override
    public void saveEntry(SyncJob job) {
        ensureConnection();
        if (job == null) return;
        // The statement takes 29 parameters: 1-2 for the USING source, 3-14 for UPDATE SET and
        // 15-29 for INSERT. The UPDATE and INSERT lists repeat the same values, so adding a column
        // means adding it in both places and renumbering everything after it.
        String sql = "MERGE ksef_sync_job WITH (HOLDLOCK) AS target\n"
                + "USING (SELECT ? AS nip, ? AS subject_type) AS src\n"
                + "  ON target.nip=src.nip AND target.subject_type=src.subject_type\n"
                + "WHEN MATCHED THEN UPDATE SET\n"
                + "  mode=?, status=?, next_from=?, chunk_to=?, operation_ref=?,\n"
                + "  next_poll_at=?, next_eligible_at=?, retry_count=?,\n"
                + "  locked_until=?, last_error=?, chunk_days=?, updated_at=?\n"
                + "WHEN NOT MATCHED THEN INSERT\n"
                + "  (nip, subject_type, mode, status, next_from, chunk_to, operation_ref,\n"
                + "   next_poll_at, next_eligible_at, retry_count, locked_until, last_error,\n"
                + "   chunk_days, created_at, updated_at)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            String now = nowText();
            // The nip is normalized before binding, so the MERGE matches rows stored by touch and
            // findEntry in the same normalized form.
            String nip = normalizeNip(job.name);
            // Null kind and status fall back to BACKFILL and READY, so a new row is never inserted
            // without a mode or status.
            String mode = job.kind != null ? job.kind.name() : JobKind.BACKFILL.name();
            String status = job.status != null ? job.status.name() : JobStatus.READY.name();
            // created_at is only written on INSERT, so an existing row keeps its original creation
            // time. A job without startedAt is stamped with the current time.
            String createdAt = job.startedAt != null ? formatDate(job.startedAt) : now;
            // USING params (1-2)
            ps.setString(1, nip); ps.setString(2, job.scope);
            // UPDATE SET params (3-14)
            ps.setString(3, mode); ps.setString(4, status);
            ps.setString(5, formatDate(job.nextFrom)); ps.setString(6, formatDate(job.lastRunAt));
            ps.setString(7, job.cursor); ps.setString(8, formatDate(job.lastRunAt2));
            ps.setString(9, formatDate(job.notBefore)); ps.setInt(10, job.attempts);
            ps.setString(11, formatDate(job.pausedUntil)); ps.setString(12, job.error);
            ps.setInt(13, job.pageSize); ps.setString(14, now);
            // INSERT params (15-29)
            ps.setString(15, nip); ps.setString(16, job.scope);
            ps.setString(17, mode); ps.setString(18, status);
            ps.setString(19, formatDate(job.nextFrom)); ps.setString(20, formatDate(job.lastRunAt));
            ps.setString(21, job.cursor); ps.setString(22, formatDate(job.lastRunAt2));
            ps.setString(23, formatDate(job.notBefore)); ps.setInt(24, job.attempts);
            ps.setString(25, formatDate(job.pausedUntil)); ps.setString(26, job.error);
            ps.setInt(27, job.pageSize); ps.setString(28, createdAt);
            ps.setString(29, now);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] upsertJob " + job.name + "/" + job.scope, e);
        }
    }

    // ── deleteJobsForNip ──────────────────────────────────────────────────────

    @Override
    public void archive(String nip) {
        ensureConnection();
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM ksef_sync_job WHERE nip=?")) {
            ps.setString(1, nip);
            // Nothing is logged when no rows match.
            int n = ps.executeUpdate();
            if (n > 0) AppLogger.info("[MssqlRepo] deleteJobsForNip: usunięto " + n + " job(ów) dla " + nip);
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] deleteJobsForNip: " + e.getMessage());
        }
    }

    // ── updateJobStatus ───────────────────────────────────────────────────────

    @Override
    public void saveSession(String nip, String scope, JobStatus status, String opRef, Date nextPoll, String error) {
        ensureConnection();
        String sql = "UPDATE ksef_sync_job SET status=?, operation_ref=?, next_poll_at=?, last_error=?, updated_at=? "
                + "WHERE nip=? AND subject_type=?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // status must not be null, because its name is read directly.
            ps.setString(1, status.name()); ps.setString(2, opRef);
            ps.setString(3, formatDate(nextPoll)); ps.setString(4, error);
            ps.setString(5, nowText()); ps.setString(6, normalizeNip(nip));
            ps.setString(7, scope);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] updateJobStatus " + nip + "/" + scope, e);
        }
    }

    // ── updateJobCheckpoint ───────────────────────────────────────────────────

    @Override
    public void saveRecordEvent(String nip, String scope, Date nextFrom, JobKind mode, Date notBefore, int pageSize) {
        ensureConnection();
        // A checkpoint returns the job to READY and clears chunk_to, operation_ref, last_error and
        // retry_count, so the next run starts fresh from next_from.
        String sql = "UPDATE ksef_sync_job SET status='READY', next_from=?, mode=?, "
                + "chunk_to=NULL, next_eligible_at=?, chunk_days=?, operation_ref=NULL, "
                + "last_error=NULL, retry_count=0, updated_at=? WHERE nip=? AND subject_type=?";
        // A null mode is written as BACKFILL, as in saveEntry.
        String modeStr = mode != null ? mode.name() : JobKind.BACKFILL.name();
        String nepNorm = normalizeNip(nip);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, formatDate(nextFrom)); ps.setString(2, modeStr);
            ps.setString(3, formatDate(notBefore)); ps.setInt(4, pageSize);
            ps.setString(5, nowText()); ps.setString(6, nepNorm);
            ps.setString(7, scope);
            int n = ps.executeUpdate();
            AppLogger.debug("[MssqlRepo] updateJobCheckpoint " + nepNorm + "/" + scope + " mode=" + modeStr + " rows=" + n);
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] updateJobCheckpoint " + nip + "/" + scope, e);
        }
    }

    // ── initJobsForFirm ───────────────────────────────────────────────────

    @Override
    public void touch(String nip, Date from) {
        // from must not be null. Any date earlier than AppConfig.fixedDate is raised to it before
        // any job is created.
        if (from.before(AppConfig.fixedDate)) from = AppConfig.fixedDate;
        ensureConnection();
        // Each firm gets one job per subject type listed here.
        String[] scopes = {"Subject1", "Subject2", "Subject3", "SubjectAuthorized"};
        // Inserts a job per subject type only where none exists yet
        String sql = "IF NOT EXISTS (SELECT 1 FROM ksef_sync_job WHERE nip=? AND subject_type=?)\n"
                + "INSERT INTO ksef_sync_job (nip, subject_type, mode, status, next_from, retry_count, chunk_days, created_at, updated_at) "
                + "VALUES (?,?,?,?,?,0,80,?,?)";
        String now     = nowText();
        String fromStr = formatDate(from);
        // The try surrounds the loop, so an error on one scope stops the scopes after it.
        try {
            for (String scope : scopes) {
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, normalizeNip(nip)); ps.setString(2, scope);
                    ps.setString(3, normalizeNip(nip)); ps.setString(4, scope);
                    ps.setString(5, JobKind.BACKFILL.name()); ps.setString(6, JobStatus.READY.name());
                    ps.setString(7, fromStr); ps.setString(8, now); ps.setString(9, now);
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] initJobsForFirm " + nip, e);
        }
    }

    // ── readJob (ResultSet → SyncJob) ─────────────────────────────────────────

    private SyncJob readJob(ResultSet rs) throws SQLException {
        SyncJob j = new SyncJob();
        j.jobId      = rs.getLong("id");
        j.name     = rs.getString("nip");
        j.scope     = rs.getString("subject_type");
        // A mode or status that cannot be parsed leaves the field null instead of failing the
        // whole row.
        try { j.kind = JobKind.parse(rs.getString("mode")); } catch (Exception ignored) {}
        try { j.status = JobStatus.parse(rs.getString("status")); } catch (Exception ignored) {}
        j.nextFrom   = parseDate(rs.getString("next_from"));
        j.lastRunAt     = parseDate(rs.getString("chunk_to"));
        j.cursor     = rs.getString("operation_ref");
        j.lastRunAt2  = parseDate(rs.getString("next_poll_at"));
        j.notBefore  = parseDate(rs.getString("next_eligible_at"));
        j.attempts    = rs.getInt("retry_count");
        j.pausedUntil    = parseDate(rs.getString("locked_until"));
        j.error   = rs.getString("last_error");
        j.pageSize  = rs.getInt("chunk_days");
        j.startedAt  = parseDate(rs.getString("created_at"));
        j.finishedAt = parseDate(rs.getString("updated_at"));
        // A SQL NULL cycle_id becomes null, not 0. Any error reading the column leaves maxItems
        // unset.
        try { long v = rs.getLong("cycle_id"); j.maxItems = rs.wasNull() ? null : v; } catch (Exception ignored) {}
        return j;
    }

    // ── recoverStuckJobs ──────────────────────────────────────────────────────

    @Override
    public int count() {
        ensureConnection();
        int total = 0;
        String now = nowText();
        // EXPORT_STARTED without an operation reference → reset to READY
        String sql1 = "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, "
                + "last_error='recovered after worker takeover', updated_at=? "
                + "WHERE status='EXPORT_STARTED' AND (operation_ref IS NULL OR operation_ref='')";
        try (PreparedStatement ps = conn.prepareStatement(sql1)) {
            ps.setString(1, now); total += ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[MssqlRepo] recoverStuckJobs(1)", e); }

        // Jobs left in a mid-processing status → reset to READY
        String sql2 = "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, "
                + "last_error='recovered after worker takeover', updated_at=? "
                + "WHERE status IN ('POLLING','DOWNLOADING','SAVING')";
        try (PreparedStatement ps = conn.prepareStatement(sql2)) {
            ps.setString(1, now); total += ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[MssqlRepo] recoverStuckJobs(2)", e); }

        if (total > 0) AppLogger.info("[MssqlRepo] recoverStuckJobs: reset " + total + " jobs to READY");
        return total;
    }

    // ── resetOrphanedCycleIds ─────────────────────────────────────────────────

    @Override
    public void vacuum() {
        ensureConnection();
        // Clears cycle_id on every job that still has one
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id IS NOT NULL")) {
            int n = ps.executeUpdate();
            if (n > 0) AppLogger.info("[MssqlRepo] resetOrphanedCycleIds: " + n + " jobs");
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] resetOrphanedCycleIds", e);
        }
    }
}
