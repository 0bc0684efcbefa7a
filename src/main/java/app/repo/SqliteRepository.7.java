/*
 * Stores sync jobs in the SQLite table ksef_sync_job, one row per (nip, subject_type) pair, and
 * moves them through their statuses. touch seeds rows and saveEntry upserts them; saveSession and
 * saveRecordEvent update a single row; loadByIndex and countIn select rows that are READY with no
 * eligibility or lock time still in the future. count and vacuum reset rows left in an interrupted
 * state. Every method shares one connection, catches its own exceptions and logs them, so callers
 * get an empty list, null, 0 or no change instead of an exception. Dates are stored as text in
 * DATE_FORMAT.
 */
package app.repo;

import app.log.AppLogger;
import main.AppConfig;
import main.JobKind;
import main.JobStatus;
import main.SyncJob;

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

// SQLite repository. The members below handle the sync job queue: loading ready jobs, saving and
// updating job records, and recovering jobs left in a stuck state.
public class SqliteRepository implements Repository {

    /**
     * Zero-padded with the largest unit first, so text comparison of two stored values gives the
     * same order as time, which the <= and ORDER BY clauses rely on.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Every query method prepares its statements here; it must be open before any of them is
     * called, otherwise each call logs the failure and returns its default.
     */
    private Connection connection;

    private final Map entries = new HashMap<>();

    // =========================================================================
    // KSeF Sync Queue
    // =========================================================================
    @Override
    public List<SyncJob> loadByIndex(int maxRows) {
        // If the query fails partway, the rows already read are still returned.
        List<SyncJob> result = new ArrayList<>();
        String now = currentTimestamp();
        // The same value, now, is bound to both time checks, so a row is ready when both
        // next_eligible_at and locked_until are null or not later than it. SQLite sorts NULL first
        // in ASC order, so rows with no next_eligible_at come before dated ones.
        String sql =
            "SELECT * FROM ksef_sync_job " +
            "WHERE status='READY' " +
            "AND (next_eligible_at IS NULL OR next_eligible_at <= ?) " +
            "AND (locked_until IS NULL OR locked_until <= ?) " +
            "ORDER BY next_eligible_at ASC LIMIT ?";
        try {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, now);
                ps.setString(2, now);
                ps.setInt(3, maxRows);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(readJob(rs));
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getReadyJobs", e);
        }
        return result;
    }

    @Override
    public SyncJob findEntry(String ownerKey, String subjectNamespace) {
        // The pair (nip, subject_type) is unique (saveEntry's ON CONFLICT depends on it), so at
        // most one row matches. Null means either no row or a logged error.
        String sql = "SELECT * FROM ksef_sync_job WHERE nip=? AND subject_type=?";
        try {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, digitsOnly(ownerKey));
                ps.setString(2, subjectNamespace);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return readJob(rs);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getJob " + ownerKey + "/" + subjectNamespace, e);
        }
        return null;
    }

    @Override
    public void saveEntry(SyncJob job) {
        if (job == null) return;
        // Upsert on (nip, subject_type): a new pair inserts a row, and an existing pair overwrites
        // every column except created_at, which keeps its first value. The placeholder order must
        // match the setter indexes below.
        String sql =
            "INSERT INTO ksef_sync_job " +
            "(nip, subject_type, mode, status, next_from, chunk_to, operation_ref, " +
            " next_poll_at, next_eligible_at, retry_count, locked_until, last_error, " +
            " chunk_days, created_at, updated_at) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) " +
            "ON CONFLICT(nip, subject_type) DO UPDATE SET " +
            " mode=excluded.mode, status=excluded.status, " +
            " next_from=excluded.next_from, chunk_to=excluded.chunk_to, " +
            " operation_ref=excluded.operation_ref, next_poll_at=excluded.next_poll_at, " +
            " next_eligible_at=excluded.next_eligible_at, retry_count=excluded.retry_count, " +
            " locked_until=excluded.locked_until, last_error=excluded.last_error, " +
            " chunk_days=excluded.chunk_days, updated_at=excluded.updated_at";
        try {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                String now = currentTimestamp();
                ps.setString( 1, digitsOnly(job.name));
                ps.setString( 2, job.scope);
                // A null kind or status is stored as BACKFILL or READY, so the row always has a
                // mode and a status.
                ps.setString( 3, job.kind != null ? job.kind.name() : JobKind.BACKFILL.name());
                ps.setString( 4, job.status != null ? job.status.name() : JobStatus.READY.name());
                ps.setString( 5, formatDate(job.nextFrom));
                // lastRunAt goes to chunk_to and lastRunAt2 to next_poll_at; readJob reads them
                // back the same way, so the two methods must change together.
                ps.setString( 6, formatDate(job.lastRunAt));
                ps.setString( 7, job.cursor);
                ps.setString( 8, formatDate(job.lastRunAt2));
                ps.setString( 9, formatDate(job.notBefore));
                ps.setInt   (10, job.attempts);
                ps.setString(11, formatDate(job.pausedUntil));
                ps.setString(12, job.error);
                ps.setInt   (13, job.pageSize);
                // created_at is taken from startedAt when set, else from now. On conflict it is
                // not overwritten.
                ps.setString(14, job.startedAt != null ? formatDate(job.startedAt) : now);
                ps.setString(15, now);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] upsertJob " + job.name + "/" + job.scope, e);
        }
    }

    @Override
    public void archive(String ownerKey) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM ksef_sync_job WHERE nip=?")) {
            // The key is bound as given, without passing through digitsOnly.
            ps.setString(1, ownerKey);
            int n = ps.executeUpdate();
            if (n > 0)
                AppLogger.info("[SqliteRepo] deleteJobsForNip: usunięto " + n + " job(ów) dla " + ownerKey);
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] deleteJobsForNip: " + e.getMessage());
        }
    }

    @Override
    public void saveSession(String ownerKey, String subjectNamespace,
                            JobStatus status, String cursor,
                            Date nextPollAt, String error) {
        // Plain UPDATE: if the pair has no row, nothing is written and nothing is logged. A null
        // status throws inside the try and ends up as a logged error.
        String sql =
            "UPDATE ksef_sync_job SET " +
            "status=?, operation_ref=?, next_poll_at=?, last_error=?, updated_at=? " +
            "WHERE nip=? AND subject_type=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, status.name());
            ps.setString(2, cursor);
            ps.setString(3, formatDate(nextPollAt));
            ps.setString(4, error);
            ps.setString(5, currentTimestamp());
            ps.setString(6, digitsOnly(ownerKey));
            ps.setString(7, subjectNamespace);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] updateJobStatus " + ownerKey + "/" + subjectNamespace, e);
        }
    }

    @Override
    public void saveRecordEvent(String ownerKey, String subjectNamespace,
                                Date nextFrom, JobKind mode,
                                Date notBefore, int pageSize) {
        // Do WLASCIWEGO wiersza
        String sql =
            "UPDATE ksef_sync_job SET " +
            "status='READY', next_from=?, mode=?, chunk_to=NULL, " +
            "next_eligible_at=?, chunk_days=?, operation_ref=NULL, last_error=NULL, retry_count=0, " +
            "updated_at=? " +
            "WHERE nip=? AND subject_type=?";
        final String modeName = mode != null ? mode.name() : JobKind.BACKFILL.name();
        final String nipDigits = digitsOnly(ownerKey);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, formatDate(nextFrom));
            ps.setString(2, modeName);
            ps.setString(3, formatDate(notBefore));
            ps.setInt   (4, pageSize);
            ps.setString(5, currentTimestamp());
            ps.setString(6, nipDigits);
            ps.setString(7, subjectNamespace);
            // The row count is logged, so rows=0 shows that the pair had no row.
            int affected = ps.executeUpdate();
            AppLogger.debug("[SqliteRepo] updateJobCheckpoint " + nipDigits + "/" + subjectNamespace
                    + " mode=" + modeName + " rows=" + affected);
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] updateJobCheckpoint " + ownerKey + "/" + subjectNamespace, e);
        }
    }

    @Override
    public void touch(String ownerKey, Date fromDate) {
        // fromDate must not be null, because it is read before the try. Dates earlier than
        // AppConfig.fixedDate are raised to it; for example a date one year before fixedDate is
        // stored as fixedDate.
        if (fromDate.before(AppConfig.fixedDate)) fromDate = AppConfig.fixedDate;

        // One row per scope, so a new owner gets four READY BACKFILL rows with retry_count 0 and
        // chunk_days 80.
        final String[] scopes = {"Subject1", "Subject2", "Subject3", "SubjectAuthorized"};

        // Wiersze już istniejące zostają bez zmian
        String sql =
            "INSERT OR IGNORE INTO ksef_sync_job (nip, subject_type, mode, status, next_from," +
            " retry_count, chunk_days, created_at, updated_at)" +
            " VALUES (?,?,?,?,?,0,80,?,?)";

        String now    = currentTimestamp();
        final String  fromStr = formatDate(fromDate);

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (String scope : scopes) {
                ps.setString(1, digitsOnly(ownerKey));
                ps.setString(2, scope);
                ps.setString(3, JobKind.BACKFILL.name());
                ps.setString(4, JobStatus.READY.name());
                ps.setString(5, fromStr);
                ps.setString(6, now);
                ps.setString(7, now);
                ps.addBatch();
            }
            // All four inserts go out in one batch. With OR IGNORE, a pair that already exists is
            // skipped and the others are still added.
            ps.executeBatch();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] initJobsForFirm " + ownerKey, e);
        }
    }

    private SyncJob readJob(ResultSet rs) throws SQLException {
        SyncJob job = new SyncJob();
        job.jobId      = rs.getLong("id");
        job.name       = rs.getString("nip");
        job.scope      = rs.getString("subject_type");
        // If mode or status fails to parse, the field stays null and the rest of the row is still
        // read.
        try { job.kind   = JobKind.parse(rs.getString("mode")); }   catch (Exception ignored) {}
        try { job.status = JobStatus.parse(rs.getString("status")); } catch (Exception ignored) {}
        job.nextFrom      = parseDate(rs.getString("next_from"));
        job.lastRunAt     = parseDate(rs.getString("chunk_to"));
        job.cursor        = rs.getString("operation_ref");
        job.lastRunAt2    = parseDate(rs.getString("next_poll_at"));
        job.notBefore     = parseDate(rs.getString("next_eligible_at"));
        job.attempts      = rs.getInt("retry_count");
        job.pausedUntil   = parseDate(rs.getString("locked_until"));
        job.error         = rs.getString("last_error");
        job.pageSize      = rs.getInt("chunk_days");
        job.startedAt     = parseDate(rs.getString("created_at"));
        job.finishedAt    = parseDate(rs.getString("updated_at"));
        try {
            // getLong returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL and leaves
            // maxItems null for NULL. Any exception here leaves maxItems unset.
            long v = rs.getLong("cycle_id");
            job.maxItems = rs.wasNull() ? null : v;
        } catch (Exception ignored) {}
        return job;
    }

    private String formatDate(Date date) {
        if (date == null) return null;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Null
        // dates become SQL NULL.
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    @Override
    public int count() {
        // Sum of the rows reset by both updates, for example 2 + 3 gives 5.
        int total = 0;
        String now = currentTimestamp();

        // 1. job'y EXPORT_STARTED bez referencji operacji wracają do READY
        String sql1 =
            "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, " +
            "last_error='recovered after worker takeover', updated_at=? " +
            "WHERE status='EXPORT_STARTED' AND (operation_ref IS NULL OR operation_ref='')";
        // Only EXPORT_STARTED rows with no operation reference are reset. Those that have one keep
        // their status and reference.
        try (PreparedStatement ps = connection.prepareStatement(sql1)) {
            ps.setString(1, now);
            total += ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] recoverStuckJobs(1)", e);
        }

        // 2. job'y POLLING/DOWNLOADING/SAVING wracają do READY
        String sql2 =
            "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, " +
            "last_error='recovered after worker takeover', updated_at=? " +
            "WHERE status IN ('POLLING','DOWNLOADING','SAVING')";
        // Runs even if step 1 failed, since each step catches its own exception. Its count is
        // still added to total.
        try (PreparedStatement ps = connection.prepareStatement(sql2)) {
            ps.setString(1, now);
            total += ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] recoverStuckJobs(2)", e);
        }

        if (total > 0)
            AppLogger.info("[SqliteRepo] recoverStuckJobs: reset " + total + " jobs to READY");
        return total;
    }

    // -------------------------------------------------------------------------
    // resetOrphanedCycleIds
    //
    // Czyści cycle_id ze wszystkich wierszy ksef_sync_job.
    // -------------------------------------------------------------------------
    @Override
    public void vacuum() {
        // Once cleared, rows can be counted by countIn again, because countIn only accepts rows
        // where cycle_id IS NULL.
        String sql = "UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id IS NOT NULL";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int n = ps.executeUpdate();
            if (n > 0) AppLogger.info("[SqliteRepo] resetOrphanedCycleIds: " + n + " jobs");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] resetOrphanedCycleIds", e);
        }
    }

    @Override
    public int countIn(Set allowed) {
        StringBuilder sql = new StringBuilder()
            .append("SELECT COUNT(*) FROM ksef_sync_job WHERE status='READY'")
            .append(" AND (next_eligible_at IS NULL OR next_eligible_at <= ?)")
            .append(" AND (locked_until IS NULL OR locked_until <= ?)")
            .append(" AND cycle_id IS NULL");
        // allowed holds "nip/subject_type" keys. A null set applies no filter, and an empty set
        // returns 0 without running a query. For a set of two keys the clause becomes IN (?,?),
        // and the keys are bound at indexes 3 and 4 after the two timestamps.
        if (allowed != null && !allowed.isEmpty()) {
            sql.append(" AND (nip || '/' || subject_type) IN (");
            for (int i = 0; i < allowed.size(); i++) sql.append(i == 0 ? "?" : ",?");
            sql.append(")");
        } else if (allowed != null) {
            return 0;
        }
        try {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                String now = currentTimestamp();
                int idx = 1;
                ps.setString(idx++, now);
                ps.setString(idx++, now);
                if (allowed != null && !allowed.isEmpty()) {
                    // Every element is cast to String, so a set holding anything else throws. That
                    // exception is caught and logged, and the method returns 0.
                    for (String key : (Set<String>) allowed) ps.setString(idx++, key);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] countEligibleJobs", e);
        }
        return 0;
    }
}
