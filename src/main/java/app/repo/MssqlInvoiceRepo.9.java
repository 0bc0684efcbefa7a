package app.repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.log.AppLogger;
import main.SyncMode;

public class MssqlInvoiceRepo implements Repository {

    private final String host2;
    private final String password;
    private Connection connection;
    private final Map cache = new HashMap<>();
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public int countIn(Set set) {
        ensureConnection();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM ksef_sync_job WHERE status='READY'");
        sql.append(" AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())");
        sql.append(" AND (locked_until IS NULL OR locked_until <= GETDATE())");
        sql.append(" AND cycle_id IS NULL");
        // A null set means no filter; an empty set means nothing can match, so it returns 0
        // without querying. The IN list gets one placeholder per element, e.g. three keys give "IN
        // (?,?,?)".
        if (set != null && !set.isEmpty()) {
            // Keys must be formatted as nip + "/" + subject_type to match this concatenation.
            sql.append(" AND (nip + '/' + subject_type) IN (");
            for (int i = 0; i < set.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(")");
        } else if (set != null) {
            return 0;
        }
        try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
            int idx = 1;
            if (set != null && !set.isEmpty()) {
                for (String idq : (Set<String>) set) {
                    stmt.setString(idx++, idq);
                }
            }
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countEligibleJobs", e);
        }
        return 0;
    }

    @Override
    public long nextId(SyncMode type) {
        // Opens a cycle with zero counts and returns its generated id, or -1 on failure.
        String sql = "INSERT INTO ksef_sync_cycle (type, status, planned_job_count, done_job_count, started_at) OUTPUT INSERTED.id VALUES (?, 'OPEN', 0, 0, GETDATE())";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, type.name());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] createCycle", e);
        }
        return -1;
    }

    @Override
    public int countFiltered(long cycleId, SyncMode mode, Set cycleId2) {
        // Same null/empty rule as countIn: empty filter assigns nothing, null assigns every
        // eligible job.
        if (cycleId2 != null && cycleId2.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder();
        // Claims all eligible unassigned jobs for the cycle in one statement; cycle_id IS NULL
        // keeps a job out of two cycles at once.
        sql.append("UPDATE ksef_sync_job SET cycle_id=?, updated_at=GETDATE()");
        sql.append(" WHERE status='READY'");
        sql.append(" AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())");
        sql.append(" AND (locked_until IS NULL OR locked_until <= GETDATE())");
        sql.append(" AND cycle_id IS NULL");
        if (cycleId2 != null) {
            sql.append(" AND (nip + '/' + subject_type) IN (");
            for (int i = 0; i < cycleId2.size(); i++) sql.append(i == 0 ? "?" : ",?");
            sql.append(")");
        }
        try {
            int updated;
            try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
                int idx = 1;
                stmt.setLong(idx++, cycleId);
                if (cycleId2 != null) {
                    for (String idq : (Set<String>) cycleId2) {
                        stmt.setString(idx++, idq);
                    }
                }
                updated = stmt.executeUpdate();
            }
            // planned_job_count is set only when at least one job was claimed, and the cycle then
            // moves to RUNNING; with zero jobs it stays OPEN with a planned count of 0.
            if (updated > 0) {
                try (PreparedStatement upd = connection.prepareStatement("UPDATE ksef_sync_cycle SET planned_job_count=?, status='RUNNING' WHERE id=?")) {
                    upd.setInt(1, updated);
                    upd.setLong(2, cycleId);
                    upd.executeUpdate();
                }
            }
            AppLogger.debug("[MssqlRepo] assignJobsToCycle " + cycleId + " type=" + mode + " count=" + updated);
            return updated;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] assignJobsToCycle", e);
        }
        return 0;
    }

    @Override
    public List loadPage(long cycleId, int page) {
        // page is appended directly as the TOP row limit. LIVE jobs come first, then the ones
        // eligible earliest.
        String sql = "SELECT TOP " + page + " * FROM ksef_sync_job"
            + " WHERE cycle_id=? AND status='READY'"
            + " AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())"
            + " AND (locked_until IS NULL OR locked_until <= GETDATE())"
            + " ORDER BY CASE WHEN mode='LIVE' THEN 0 ELSE 1 END, next_eligible_at ASC";
        List jobs = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, cycleId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) jobs.add(readJob(rs));
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getCycleReadyJobs", e);
        }
        return jobs;
    }

    @Override
    public void deleteById(long cycleId) {
        // Each call adds one done job; existsId compares this against planned_job_count.
        String sql = "UPDATE ksef_sync_cycle SET done_job_count = done_job_count + 1 WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, cycleId);
            stmt.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] incrementCycleDoneCount", e);
        }
    }

    @Override
    public boolean existsId(long cycleId) {
        String sql = "SELECT planned_job_count, done_job_count FROM ksef_sync_cycle WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, cycleId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int done = rs.getInt("done_job_count");
                    int planned = rs.getInt("planned_job_count");
                    // A cycle counts as finished once done reaches planned, so a cycle with
                    // planned 0 is finished immediately. A missing row or an error yields false.
                    return done >= planned;
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] isCycleFinished", e);
        }
        return false;
    }

    @Override
    public void setTimestamp(long cycleId, Date pollStart) {
        ensureConnection();
        // Only moves next_eligible_at forward: jobs already due later than pollStart keep their
        // time, e.g. a job due at 10:05 stays if pollStart is 10:00.
        String sql = "UPDATE ksef_sync_job SET next_eligible_at=?, updated_at=GETDATE()"
            + " WHERE cycle_id=? AND (next_eligible_at IS NULL OR next_eligible_at < ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setTimestamp(1, new java.sql.Timestamp(pollStart.getTime()));
            stmt.setLong(2, cycleId);
            stmt.setTimestamp(3, new java.sql.Timestamp(pollStart.getTime()));
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                AppLogger.info("[MssqlRepo] alignCycleJobsNextEligible cycle=" + cycleId + " aligned=" + updated);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] alignCycleJobsNextEligible", e);
        }
    }

    @Override
    public void resetId(long cycleId) {
        // The cycle is marked DONE before its jobs are released; cycle_id goes back to NULL so the
        // jobs can be claimed by a later cycle. The two updates are separate statements, so a
        // failure between them leaves the cycle DONE with jobs still attached.
        try {
            try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE ksef_sync_cycle SET status='DONE', finished_at=GETDATE() WHERE id=?")) {
                stmt.setLong(1, cycleId);
                stmt.executeUpdate();
            }
            try (PreparedStatement rel = connection.prepareStatement(
                "UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id=?")) {
                rel.setLong(1, cycleId);
                rel.executeUpdate();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] closeCycle", e);
        }
    }

    @Override
    public boolean hasPair(String ownerId, String ownerName) {
        ensureConnection();
        // Takes or renews the single KSEF_SYNC lease row for 45 seconds. The WHERE admits the
        // current owner or an expired/empty lease, so a second worker gets false while another
        // owner's lease is live. Returns false when no row named KSEF_SYNC exists, since nothing
        // is updated.
        try (PreparedStatement stmt = connection.prepareStatement(
            "UPDATE ksef_worker_lock SET\n"
          + "  owner_id    = ?,\n"
          + "  owner_name  = ?,\n"
          + "  heartbeat_at = GETDATE(),\n"
          + "  lease_until  = DATEADD(second, 45, GETDATE()),\n"
          + "  lock_epoch   = CASE WHEN owner_id = ? THEN lock_epoch ELSE lock_epoch + 1 END\n"
          + "WHERE lock_name = ?\n"
          + "  AND (owner_id = ? OR lease_until IS NULL OR lease_until < GETDATE())")) {
            stmt.setString(1, ownerId);
            stmt.setString(2, ownerName);
            stmt.setString(3, ownerId);
            stmt.setString(4, "KSEF_SYNC");
            stmt.setString(5, ownerId);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] acquireWorkerLock", e);
            return false;
        }
    }

    @Override
    public boolean isActive(String ownerId) {
        ensureConnection();
        // Heartbeat only extends the lease of the current owner; false means the lock was lost, or
        // the row is missing, and the caller must stop working under it.
        try (PreparedStatement stmt = connection.prepareStatement(
            "UPDATE ksef_worker_lock SET\n"
          + "  heartbeat_at = GETDATE(),\n"
          + "  lease_until  = DATEADD(second, 45, GETDATE())\n"
          + "WHERE lock_name = ? AND owner_id = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            stmt.setString(2, ownerId);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] heartbeatWorkerLock", e);
            return false;
        }
    }

    @Override
    public InvoiceRecord getMetadata() {
        ensureConnection();
        try (PreparedStatement stmt = connection.prepareStatement(
            "SELECT owner_id, owner_name, heartbeat_at, lease_until, lock_epoch"
          + " FROM ksef_worker_lock WHERE lock_name = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // Returns null when there is no lock row or the read fails.
                    return new InvoiceRecord(
                        rs.getString("owner_id"),
                        rs.getString("owner_name"),
                        parseDate(rs.getString("heartbeat_at")),
                        parseDate(rs.getString("lease_until")),
                        rs.getLong("lock_epoch")
                    );
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getWorkerLockInfo", e);
        }
        return null;
    }

    @Override
    public void markDeleted(String ownerId) {
        ensureConnection();
        // Release clears the owner and ends the lease now, so the next hasPair call from any owner
        // succeeds at once; it does nothing if ownerId no longer holds the lock.
        try (PreparedStatement stmt = connection.prepareStatement(
            "UPDATE ksef_worker_lock SET\n"
          + "  owner_id = NULL, owner_name = NULL,\n"
          + "  lease_until = GETDATE()\n"
          + "WHERE lock_name = ? AND owner_id = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            stmt.setString(2, ownerId);
            if (stmt.executeUpdate() > 0) AppLogger.info("[MssqlRepo] Worker lock released by " + ownerId);
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] releaseWorkerLock", e);
        }
    }
}
