package app.repo;

import app.log.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Backend repozytorium faktur oparte o Microsoft SQL Server.
 *
 * Bledy bazy nie sa wyrzucane: metody zapisuja blad w AppLogger
 * i zwracaja neutralne wartosci (0 dla liczb, null dla dat).
 */
public class MssqlInvoiceRepo implements Repository {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String host;
    private final String host2;
    private final String database;
    private final int port;

    private Connection connection = null;

    private final Map cache = new HashMap<>();

    @Override
    public int countRows(String nip) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        // Counts distinct invoices that have XML and a context row for this company; the joins can
        // repeat an invoice, hence DISTINCT.
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(DISTINCT i.id) FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id INNER JOIN ksef_invoice_contexts c ON c.invoice_id = i.id WHERE c.firma_nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) return rows.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] countXml "+normalized, ex);
        }
        // 0 is returned both when the query fails and when it yields no row.
        return 0;
    }

    /**
     * Czas ostatniego pobrania (ksef_fetch_state.last_fetch) dla NIP,
     * albo null gdy brak wiersza lub wartosci.
     */
    @Override
    public Date lastModified(String nip) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        try (PreparedStatement statement = connection.prepareStatement("SELECT last_fetch FROM ksef_fetch_state WHERE nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    String last = rows.getString(1);
                    // The text must match DATE_FORMAT exactly; a parse failure is caught below,
                    // logged, and returns null, the same as a missing row.
                    if (last != null) return new SimpleDateFormat(DATE_FORMAT).parse(last);
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getLastFetch "+normalized, ex);
        }
        return null;
    }

    /**
     * UPSERT ksef_fetch_state.last_fetch dla NIP; last_ksef_nr jest
     * ustawiany na NULL.
     */
    @Override
    public void setDate(String nip, Date date) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        // HOLDLOCK keeps the match check and the insert under one lock, so two writers for a new
        // NIP cannot both take the INSERT branch. The NIP and stamp are bound twice because the
        // MATCHED and NOT MATCHED branches use separate parameters.
        try (PreparedStatement statement = connection.prepareStatement("MERGE ksef_fetch_state WITH (HOLDLOCK) AS target\n        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n        WHEN MATCHED THEN UPDATE SET last_fetch = ?, last_ksef_nr = ?\n        WHEN NOT MATCHED THEN INSERT (nip, last_fetch, last_ksef_nr)\n        VALUES (?, ?, ?);")) {
            // A null date makes format throw; the outer catch logs the error and nothing is
            // written.
            String stamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            statement.setString(1, normalized);
            statement.setString(2, stamp);
            // last_ksef_nr is cleared on every write, whether the row is updated or inserted.
            statement.setString(3, null);
            statement.setString(4, normalized);
            statement.setString(5, stamp);
            statement.setString(6, null);
            statement.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setLastFetch "+normalized, ex);
        }
    }

    @Override
    public void removeRow(String nip) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        // An empty NIP after normalization would target a row with an empty key, so nothing is
        // deleted.
        if (normalized.isEmpty()) return;
        // Usuwa wiersz fetch_state dla NIP.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM ksef_fetch_state WHERE nip=?")) {
            statement.setString(1, normalized);
            int removed = statement.executeUpdate();
            AppLogger.info("[MssqlRepo] clearFetchState nip="+normalized+" usunieto "+removed);
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] clearFetchState "+normalized, ex);
        }
    }

    // ==== Watermark per-subject ====

    @Override
    public Date findDate(String nip, String role) {
        String column = hwmColumnFor(role);
        if (column == null) return null;
        ensureConnection();
        String normalized = normalizeNip(nip);
        // The column name is concatenated, not bound; it only ever comes from hwmColumnFor, which
        // returns one of four fixed names or null, and null exits earlier.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM ksef_fetch_state WHERE nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    // A NULL column and a missing row both end in null.
                    Timestamp value = rows.getTimestamp(1);
                    if (value != null) return new Date(value.getTime());
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getHwmPoint "+normalized+" "+role, ex);
        }
        return null;
    }

    @Override
    public void setDateFor(String nip, String role, Date point) {
        String column = hwmColumnFor(role);
        // An unknown role or a null point makes this a no-op, with no log entry.
        if (column == null || point == null) return;
        ensureConnection();
        String normalized = normalizeNip(nip);
        // 1) Utworz wiersz dla NIP, jesli go brak.
        try (PreparedStatement statement = connection.prepareStatement("IF NOT EXISTS (SELECT 1 FROM ksef_fetch_state WHERE nip=?) INSERT INTO ksef_fetch_state (nip) VALUES (?)")) {
            statement.setString(1, normalized);
            statement.setString(2, normalized);
            statement.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setHwmPoint "+normalized+" "+role, ex);
            return;
        }
        // 2) Ustaw kolumne watermarku.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE ksef_fetch_state SET " + column + " = ? WHERE nip = ?")) {
            // The watermark is written as text in DATE_FORMAT but read back in findDate with
            // getTimestamp, so both sides rely on the server converting between the two.
            statement.setString(1, new SimpleDateFormat(DATE_FORMAT).format(point));
            statement.setString(2, normalized);
            statement.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setHwmPoint "+normalized+" "+role, ex);
        }
    }

    /** Kolumna watermarku dla roli podmiotu; null dla nieznanej roli. */
    private static String hwmColumnFor(String role) {
        if ("Subject1".equals(role)) return "hwm_subject1";
        if ("Subject2".equals(role)) return "hwm_subject2";
        if ("Subject3".equals(role)) return "hwm_subject3";
        if ("SubjectAuthorized".equals(role)) return "hwm_authorized";
        return null;
    }

    @Override
    public String getVersion() { return "MSSQL"; }

    @Override
    public String getPath() {
        // Format "<typ>: <target>".
        StringBuilder sb = new StringBuilder("MSSQL: ");
        sb.append(host != null && !host.isEmpty() ? host : "?");
        // A second host part is appended after a backslash, e.g. "MSSQL: db1\SQLEXPRESS /
        // faktury".
        if (host2 != null && !host2.isEmpty()) sb.append("\\").append(host2);
        if (database != null && !database.isEmpty()) sb.append(" / ").append(database);
        return sb.toString();
    }

    @Override
    public boolean isOpen() {
        try {
            // Any error while checking the state counts as closed.
            return connection != null && !connection.isClosed();
        } catch (Exception ex) {
            return false;
        }
    }

    // ==== Cleanup ====

    /** Kasuje powiazania (contexts) faktur z data_ksef <= upTo dla firmy
     *  oraz jej wiersz ksef_fetch_state.
     *  data_ksef porownywane tekstowo - zgodnie z sortem alfanumerycznym.
     *  Zwraca liczbe SKASOWANYCH powiazan. */
    @Override
    public int countSince(String nip, Date date) {
        ensureConnection();
        if (nip == null || date == null) return 0;
        String normalized = normalizeNip(nip);
        if (normalized.isEmpty()) return 0;
        // Cutoff is the last millisecond of the given day as text, e.g. a date of 2024-03-05 at
        // any hour gives "2024-03-05T23:59:59.999". The literal T and time mean the cutoff covers
        // that whole day under the text comparison of data_ksef.
        String upTo = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999").format(date);
        // Cutoff liczony raz w Java -> SQL bez dynamic format, parametryzowane.
        int total = 0;
        try {
            // Both DELETEs share one transaction; setAutoCommit(true) in finally returns the
            // shared connection to its normal mode even after a rollback.
            connection.setAutoCommit(false);
            try {
                // 1) Kasuj powiazania
                try (PreparedStatement stCtx = connection.prepareStatement(
                    "DELETE FROM ksef_invoice_contexts WHERE firma_nip=? AND invoice_id IN "
                    + "(SELECT id FROM ksef_invoices WHERE data_ksef<=?)")) {
                    stCtx.setString(1, normalized);
                    stCtx.setString(2, upTo);
                    total = stCtx.executeUpdate();
                }
                // 2) Kasuj fetch_state firmy
                try (PreparedStatement stState = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                    stState.setString(1, normalized);
                    stState.executeUpdate();
                }
                // 3) Commit obu DELETEow razem
                connection.commit();
            } catch (Exception ex) {
                // Rollback then rethrow, so the outer catch logs and returns 0 and no context rows
                // stay deleted without the matching fetch_state delete.
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepository] deleteInvoicesUpTo nip="+normalized+" upTo="+upTo, ex);
            return 0;
        }
        // The raw nip argument is logged here, not the normalized one.
        AppLogger.info("[MssqlRepository] Skasowano "+total+" kontekstow dla "+nip+" (data_ksef <= "+upTo+")");
        return total;
    }

    /** Kasuje WSZYSTKIE dane firmy nip (powiazania, fetch_state, sync_job, fetch_lock).
     *  Zwraca liczbe SKASOWANYCH powiazan. W sumie 1 commit dla atomowosci. */
    @Override
    public int countLabeled(String nip) {
        ensureConnection();
        if (nip == null || nip.isEmpty()) return 0;
        // Only digits are kept here, e.g. "123-456-78-90" becomes "1234567890". Other methods use
        // normalizeNip instead.
        String normalized = nip.replaceAll("[^0-9]", "");
        if (normalized.isEmpty()) return 0;
        int removed = 0;
        try {
            // All four DELETEs are committed together or rolled back together, and autocommit is
            // restored in finally whatever the outcome.
            connection.setAutoCommit(false);
            try {
                // 1) Wszystkie powiazania (ksef_invoice_contexts) tej firmy
                try (PreparedStatement delCtx = connection.prepareStatement(
                    "DELETE FROM ksef_invoice_contexts WHERE firma_nip=?")) {
                      delCtx.setString(1, normalized);
                      // Only the context row count is returned; rows deleted from the other three
                      // tables are not counted.
                      removed = delCtx.executeUpdate();
                      AppLogger.info("[MssqlRepository] deleteAll: contexts nip="+normalized+" usunieto "+removed);
                }
                // 2) fetch_state
                try (PreparedStatement delWatermark = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                      delWatermark.setString(1, normalized);
                      delWatermark.executeUpdate();
                }
                // 3) ksef_sync_job
                try (PreparedStatement delJob = connection.prepareStatement(
                    "DELETE FROM ksef_sync_job WHERE nip=?")) {
                      delJob.setString(1, normalized);
                      delJob.executeUpdate();
                }
                // 4) ksef_fetch_lock
                try (PreparedStatement delFetchLock = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_lock WHERE nip=?")) {
                      delFetchLock.setString(1, normalized);
                      delFetchLock.executeUpdate();
                }
                connection.commit();
            } catch (Exception ex) {
                connection.rollback();
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepository] deleteAllForCompany nip="+normalized, ex);
            return 0;
        }
        AppLogger.info("[MssqlRepository] Skasowano wszystkie dane firmy "+normalized+" ("+removed+" faktur)");
        return removed;
    }
}
