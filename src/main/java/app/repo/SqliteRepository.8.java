/*
 * Keeps the sync job queue, its sync cycles and a single named worker lock in SQLite tables, and
 * builds a batch remapping UPDATE for invoice context columns. A cycle row is inserted as OPEN.
 * Matching unclaimed READY jobs are then stamped with its id, and the cycle becomes RUNNING with
 * the number claimed. Jobs are read back in pages, and each finished job bumps the done count
 * until done reaches planned. Closing the cycle sets it DONE and detaches its jobs. Every method
 * logs and swallows its exceptions and returns a neutral value instead.
 */
package app.repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.AppLogger;
import main.SyncMode;

public class SqliteRepository implements AppSettings {
    
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private Connection connection;
    private final Map cache2 = new HashMap<>();

    @Override
    public long nextId(SyncMode mode) {
        // The new cycle starts with both counters at zero. countFiltered later sets
        // planned_job_count, and deleteById raises done_job_count.
        String sql = "INSERT INTO ksef_sync_cycle (type, status, planned_job_count, done_job_count, started_at) VALUES (?, 'OPEN', 0, 0, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql,
                Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, mode.name());
            pstmt.setString(2, currentTimestamp());
            pstmt.executeUpdate();
            try (ResultSet keys = pstmt.getGeneratedKeys()) {
                if (keys.next())
                    return keys.getLong(1);
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] createCycle", ex);
        }
        // Reached when the insert fails or the driver returns no generated key; callers get -1
        // rather than an exception.
        return -1L;
    }

    @Override
    public int countFiltered(long cycleId, SyncMode mode, Set keys) {
        // A null set means no key filter, but an empty set claims nothing and skips the database
        // entirely, since an empty IN list could not be bound.
        if (keys != null && keys.isEmpty())
            return 0;

        StringBuilder sql = new StringBuilder();
        // Only jobs that are READY, due, not locked and not already in a cycle are claimed, so a
        // job is never stamped into two open cycles at once.
        sql.append("UPDATE ksef_sync_job SET cycle_id=?, updated_at=?")
                .append(" WHERE status='READY'")
                .append(" AND (next_eligible_at IS NULL OR next_eligible_at <= ?)")
                .append(" AND (locked_until IS NULL OR locked_until <= ?)")
                .append(" AND cycle_id IS NULL");

        if (keys != null) {
            // Keys are matched as nip and subject_type joined by a slash, so callers must pass
            // strings of the form nip/subject_type.
            sql.append(" AND (nip || '/' || subject_type) IN (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(")");
        }

        try {
            String now = currentTimestamp();
            int assigned;
            try (PreparedStatement pstmt = connection.prepareStatement(sql.toString())) {
                // Bind order must follow the placeholders: cycle id, updated_at, the two time
                // cutoffs, then one slot per key in iteration order.
                int idx = 1;
                pstmt.setLong(idx++, cycleId);
                pstmt.setString(idx++, now);
                pstmt.setString(idx++, now);
                pstmt.setString(idx++, now);
                if (keys != null) {
                    for (Iterator<String> it = keys.iterator(); it.hasNext();) {
                        pstmt.setString(idx++, it.next());
                    }
                }
                assigned = pstmt.executeUpdate();
            }
            // When nothing was claimed, the cycle stays OPEN with a planned count of zero.
            if (assigned > 0) {
                try (PreparedStatement pstmt2 = connection.prepareStatement(
                        "UPDATE ksef_sync_cycle SET planned_job_count=?, status='RUNNING' WHERE id=?")) {
                    pstmt2.setInt(1, assigned);
                    pstmt2.setLong(2, cycleId);
                    pstmt2.executeUpdate();
                }
            }
            AppLogger.debug("[SqliteRepo] assignJobsToCycle " + cycleId + " type=" + mode + " count=" + assigned);
            return assigned;
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] assignJobsToCycle", ex);
        }
        return 0;
    }

    @Override
    public List loadPage(long cycleId, int limit) {
        // LIVE jobs sort ahead of all others, then earliest next_eligible_at first. The limit is
        // placed directly into the SQL text rather than bound.
        String sql = "SELECT * FROM ksef_sync_job WHERE cycle_id=? AND status='READY'"
                + " AND (next_eligible_at IS NULL OR next_eligible_at <= ?)"
                + " AND (locked_until IS NULL OR locked_until <= ?)"
                + " ORDER BY CASE WHEN mode='LIVE' THEN 0 ELSE 1 END, next_eligible_at ASC"
                + " LIMIT " + limit;
        List result = new ArrayList();
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            String now = currentTimestamp();
            pstmt.setLong(1, cycleId);
            pstmt.setString(2, now);
            pstmt.setString(3, now);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next())
                    result.add(readJob(rs));
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] getCycleReadyJobs", ex);
        }
        // On a query error, any rows already read are returned, so an empty list does not prove
        // the cycle has no ready jobs.
        return result;
    }

    @Override
    public void deleteById(long cycleId) {
        try (PreparedStatement pstmt = connection
                .prepareStatement("UPDATE ksef_sync_cycle SET done_job_count = done_job_count + 1 WHERE id=?")) {
            pstmt.setLong(1, cycleId);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] incrementCycleDoneCount", ex);
        }
    }

    @Override
    public boolean existsId(long cycleId) {
        try (PreparedStatement pstmt = connection
                .prepareStatement("SELECT planned_job_count, done_job_count FROM ksef_sync_cycle WHERE id=?")) {
            pstmt.setLong(1, cycleId);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    int planned = rs.getInt("planned_job_count");
                    int done = rs.getInt("done_job_count");
                    // A cycle counts as finished once done reaches planned. For example, planned 5
                    // and done 5 gives true, and a cycle with zero planned jobs is finished at
                    // once. A missing row or an error returns false.
                    return done >= planned;
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] isCycleFinished", ex);
        }
        return false;
    }

    @Override
    public void setTimestamp(long cycleId, Date dbMinTs) {
        String ts = formatDate(dbMinTs);
        // Moves next_eligible_at forward to dbMinTs for every job in the cycle whose value is
        // empty or earlier, and never moves a later value back. Both sides are compared as text,
        // so they must share one timestamp layout.
        String sql = "UPDATE ksef_sync_job SET next_eligible_at=?, updated_at=? WHERE cycle_id=? AND (next_eligible_at IS NULL OR next_eligible_at < ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            String now = currentTimestamp();
            pstmt.setString(1, ts);
            pstmt.setString(2, now);
            pstmt.setLong(3, cycleId);
            pstmt.setString(4, ts);
            int aligned = pstmt.executeUpdate();
            if (aligned > 0) {
                AppLogger.info("[SqliteRepo] alignCycleJobsNextEligible cycle=" + cycleId + " aligned=" + aligned);
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] alignCycleJobsNextEligible", ex);
        }
    }

    @Override
    public void resetId(long cycleId) {
        try {
            try (PreparedStatement pstmt = connection
                    .prepareStatement("UPDATE ksef_sync_cycle SET status='DONE', finished_at=? WHERE id=?")) {
                pstmt.setString(1, currentTimestamp());
                pstmt.setLong(2, cycleId);
                pstmt.executeUpdate();
            }
            try (PreparedStatement pstmt2 = connection
                    .prepareStatement("UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id=?")) {
                pstmt2.setLong(1, cycleId);
                pstmt2.executeUpdate();
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] closeCycle", ex);
        }
    }

    // Takes the lock if this owner already holds it or the lease has expired; a new owner bumps the epoch.
    @Override
    public boolean hasPair(String ownerId, String ownerName) {
        // In the CASE, owner_id still holds the old row value. So owner A renewing keeps epoch 3,
        // while owner B taking A's expired lease raises it to 4. If no row named KSEF_SYNC exists,
        // nothing matches and the method returns false.
        String sql = "UPDATE ksef_worker_lock SET\n" +
                "  owner_id    = ?,\n" +
                "  owner_name  = ?,\n" +
                "  heartbeat_at = strftime('%Y-%m-%d %H:%M:%S','now'),\n" +
                "  lease_until  = strftime('%Y-%m-%d %H:%M:%S', datetime('now', '+45 seconds')),\n" +
                "  lock_epoch   = CASE WHEN owner_id = ? THEN lock_epoch ELSE lock_epoch + 1 END\n" +
                "WHERE lock_name = ?\n" +
                "  AND (owner_id = ? OR lease_until IS NULL OR       lease_until < strftime('%Y-%m-%d %H:%M:%S','now'))";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, ownerId);
            pstmt.setString(2, ownerName);
            pstmt.setString(3, ownerId);
            pstmt.setString(4, "KSEF_SYNC");
            pstmt.setString(5, ownerId);
            // True only when the row was actually updated, meaning the caller now holds the lock
            // with a lease of 45 seconds from the database clock.
            return pstmt.executeUpdate() > 0;
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] acquireWorkerLock", ex);
        }
        return false;
    }

    @Override
    public boolean isActive(String ownerId) {
        // Only the current owner's row matches, so a false result tells the caller another owner
        // took over after its lease lapsed.
        String sql = "UPDATE ksef_worker_lock SET\n" +
                "  heartbeat_at = strftime('%Y-%m-%d %H:%M:%S','now'),\n" +
                "  lease_until  = strftime('%Y-%m-%d %H:%M:%S', datetime('now', '+45 seconds'))\n" +
                "WHERE lock_name = ? AND owner_id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, "KSEF_SYNC");
            pstmt.setString(2, ownerId);
            return pstmt.executeUpdate() > 0;
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] heartbeatWorkerLock", ex);
        }
        return false;
    }

    @Override
    public WorkerLockInfo getMetadata() {
        String sql = "SELECT owner_id, owner_name, heartbeat_at, lease_until, lock_epoch FROM ksef_worker_lock WHERE lock_name = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, "KSEF_SYNC");
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Null is returned both when the lock row is absent and on error.
                    return new WorkerLockInfo(
                            rs.getString("owner_id"),
                            rs.getString("owner_name"),
                            parseDate(rs.getString("heartbeat_at")),
                            parseDate(rs.getString("lease_until")),
                            rs.getLong("lock_epoch"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] getWorkerLockInfo", ex);
        }
        return null;
    }

    @Override
    public void markDeleted(String ownerId) {
        // Clearing the owner and setting the lease to now lets another worker take it. Because
        // acquisition needs lease_until strictly before now, that can only happen from the next
        // second. lock_epoch is untouched here, so the next owner's acquisition bumps it.
        String sql = "UPDATE ksef_worker_lock SET\n" +
                "  owner_id = NULL, owner_name = NULL,\n" +
                "  lease_until = strftime('%Y-%m-%d %H:%M:%S','now')\n" +
                "WHERE lock_name = ? AND owner_id = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, "KSEF_SYNC");
            pstmt.setString(2, ownerId);
            if (pstmt.executeUpdate() > 0) {
                AppLogger.info("[SqliteRepo] Worker lock released by " + ownerId);
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] releaseWorkerLock", ex);
        }
    }

    // Each array maps an old index to its new value; returns null when no column changes.
    static String buildInvoiceContextUpdate(int[] madeTransfer, int[] assignedUserId, int[] madeTransferCategory) {
        List sets = new ArrayList();
        List where = new ArrayList();
        String e1 = buildCaseExpression("rozliczenie", madeTransfer);
        if (e1 != null) {
            sets.add("rozliczenie = " + e1);
            where.add(buildInClause("rozliczenie", madeTransfer));
        }
        String e2 = buildCaseExpression("przypisano", assignedUserId);
        if (e2 != null) {
            sets.add("przypisano = " + e2);
            where.add(buildInClause("przypisano", assignedUserId));
        }
        String e3 = buildCaseExpression("kategoria", madeTransferCategory);
        if (e3 != null) {
            sets.add("kategoria = " + e3);
            where.add(buildInClause("kategoria", madeTransferCategory));
        }
        // Null arrays, or arrays that map every index to itself, add nothing. With all three
        // unchanged there is no statement to run.
        if (sets.isEmpty()) {
            return null;
        }
        // Columns are joined with OR, so a row matching any changed index is updated; each CASE
        // keeps unmatched values through its ELSE branch.
        return "UPDATE ksef_invoice_contexts SET " + String.join(", ", sets)
                + " WHERE " + String.join(" OR ", where);
    }

    private static String buildCaseExpression(String column, int[] newValues) {
        if (newValues == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("CASE ");
        boolean found = false;
        for (int i = 0; i < newValues.length; i++) {
            // Negative targets clamp to 0. For example, {0,2,-1} yields "CASE WHEN col=1 THEN 2
            // WHEN col=2 THEN 0 ELSE col END". Index 0 already maps to itself and is skipped.
            // Every WHEN reads the old value, so a swap like {1,0} works in one statement.
            int target = newValues[i] < 0 ? 0 : newValues[i];
            if (target != i) {
                sb.append("WHEN ").append(column).append('=').append(i).append(" THEN ").append(target).append(' ');
                found = true;
            }
        }
        if (!found) {
            return null;
        }
        sb.append("ELSE ").append(column).append(" END");
        return sb.toString();
    }

    private static String buildInClause(String column, int[] newValues) {
        StringBuilder sb = new StringBuilder(column).append(" IN (");
        boolean first = true;
        for (int i = 0; i < newValues.length; i++) {
            // The clamp and the skip must match buildCaseExpression exactly so the IN list names
            // the same indexes, for example (1,2) for {0,2,-1}. It is only called when that
            // expression was non-null, so the list is never empty.
            int target = newValues[i] < 0 ? 0 : newValues[i];
            if (target != i) {
                if (!first) {
                    sb.append(',');
                }
                sb.append(i);
                first = false;
            }
        }
        return sb.append(')').toString();
    }
}
