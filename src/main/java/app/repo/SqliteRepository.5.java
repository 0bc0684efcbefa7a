/*
 * Stores invoice XML and per-company fetch state in an SQLite database through one shared JDBC
 * connection. XML rows are keyed by an invoice id that is looked up from ksef_invoices. Per-nip
 * dates are stored as text in the fixed DATE_FORMAT pattern. Nip arguments pass through digitsOnly
 * before they are used as keys. Every public method catches its own exceptions, logs them through
 * AppLogger and returns a neutral value (nothing, false, 0 or null), so callers cannot tell a
 * failure from an empty result.
 */
package app.repo;

import app.log.AppLogger;
import app.log.GzipCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SqliteRepository implements Repository {
    /**
     * One pattern is used both to write and to parse every stored date, so text written by setDate
     * and setDateFor reads back in lastModified and findDate.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String dbPath;
    private Connection connection;
    private final Map cache2 = new HashMap<>();

    @Override
    public void saveXml(String ksefNr, String extra, String xml) {
        // The XML is linked to an existing invoice row; without one, nothing is written and only a
        // warning is logged.
        String sql = "SELECT id FROM ksef_invoices WHERE ksef_nr = ?";
        try (PreparedStatement select = connection.prepareStatement(sql)) {
            select.setString(1, ksefNr);
            try (ResultSet rs = select.executeQuery()) {
                if (!rs.next()) {
                    AppLogger.warn("[SqliteRepo] saveXml — brak invoice dla ksef_nr=" + ksefNr);
                    return;
                }
                long invoiceId = rs.getLong(1);

                // INSERT OR REPLACE lets a second save for the same invoice overwrite the earlier
                // XML, if invoice_id is the table's conflict key.
                String upsert = "INSERT OR REPLACE INTO ksef_invoice_xml (invoice_id, xml_content, saved_at)"
                        + " VALUES (?, ?, ?)";
                try (PreparedStatement insert = connection.prepareStatement(upsert)) {
                    insert.setLong(1, invoiceId);
                    // The XML goes in as gzip bytes from GzipCodec, so readers of xml_content must
                    // decompress it.
                    insert.setBytes(2, GzipCodec.compress(xml));
                    insert.setString(3, currentTimestamp());
                    insert.executeUpdate();
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] saveXml " + ksefNr, e);
        }
    }

    @Override
    public boolean existsRow(String ksefNr) {
        // Returns true only when the invoice exists and also has a stored XML row; an invoice with
        // no XML gives false, as does any error.
        String sql = "SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id"
                + " WHERE i.ksef_nr = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ksefNr);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] hasXml " + ksefNr, e);
            return false;
        }
    }

    @Override
    public int countRows(String nip) {
        String digits = digitsOnly(nip);
        // DISTINCT is needed because one invoice can have several context rows; only invoices that
        // have stored XML are counted.
        String sql = "SELECT COUNT(DISTINCT i.id) FROM ksef_invoice_xml x"
                + " INNER JOIN ksef_invoices i ON i.id = x.invoice_id"
                + " INNER JOIN ksef_invoice_contexts c ON c.invoice_id = i.id"
                + " WHERE c.firma_nip = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] countXml " + digits, e);
        }
        return 0;
    }

    // ─── ksef_fetch_state (stan fetchowy) ───

    @Override
    public Date lastModified(String nip) {
        String digits = digitsOnly(nip);
        String sql = "SELECT last_fetch FROM ksef_fetch_state WHERE nip = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String text = rs.getString(1);
                    // A row whose last_fetch is NULL gives the same null as a missing row or a
                    // parse failure.
                    if (text != null) {
                        return new SimpleDateFormat(DATE_FORMAT).parse(text);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getLastFetch " + digits, e);
        }
        return null;
    }

    @Override
    public void setDate(String nip, Date time) {
        String digits = digitsOnly(nip);
        // The row is written whole with last_ksef_nr always null; unlike setDateFor, this
        // statement does not keep the hwm_* columns that were already in the row.
        String sql = "INSERT OR REPLACE INTO ksef_fetch_state (nip, last_fetch, last_ksef_nr)\n"
                + "        VALUES (?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            ps.setString(2, new SimpleDateFormat(DATE_FORMAT).format(time));
            ps.setString(3, null);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setLastFetch " + digits, e);
        }
    }

    /** Usuwa stan fetchowy firmy. */
    @Override
    public void removeRow(String nip) {
        String digits = digitsOnly(nip);
        // An empty normalised nip returns early, so no DELETE runs against an empty key.
        if (digits.isEmpty()) {
            return;
        }
        String sql = "DELETE FROM ksef_fetch_state WHERE nip=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            int deleted = ps.executeUpdate();
            AppLogger.info("[SqliteRepo] clearFetchState nip=" + digits
                    + " usunieto " + deleted);
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] clearFetchState " + digits, e);
        }
    }

    // ─── ksef_fetch_state per-strategia (hwm_*) ───

    /** Kolumna hwm_* dla strategii; null dla nieznanej → no-op. */
    private static String hwmColumn(String specialization) {
        // The returned name is pasted straight into SQL text, which only works because it always
        // comes from this fixed set. For example, "Subject2" gives hwm_subject2, and any other
        // string gives null.
        if ("Subject1".equals(specialization)) return "hwm_subject1";
        if ("Subject2".equals(specialization)) return "hwm_subject2";
        if ("Subject3".equals(specialization)) return "hwm_subject3";
        if ("SubjectAuthorized".equals(specialization)) return "hwm_authorized";
        return null;
    }

    @Override
    public Date findDate(String nip, String specialization) {
        String col = hwmColumn(specialization);
        if (col == null) return null;
        String digits = digitsOnly(nip);
        // Only the column chosen by hwmColumn is read. An unknown specialization returns null
        // before any query runs, the same result as a missing row.
        String sql = "SELECT " + col + " FROM ksef_fetch_state WHERE nip = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String text = rs.getString(1);
                    if (text != null) return new SimpleDateFormat(DATE_FORMAT).parse(text);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getHwmPoint " + digits + " " + specialization, e);
        }
        return null;
    }

    @Override
    public void setDateFor(String nip, String specialization, Date point) {
        String col = hwmColumn(specialization);
        // A null point or an unknown specialization does nothing, so an existing stored value is
        // never cleared from here.
        if (col == null || point == null) return;
        String digits = digitsOnly(nip);
        try {
            // wiersz istnieje? INSERT OR IGNORE (nie kasuje istniejących hwm_), potem UPDATE jednej kolumny
            try (PreparedStatement ins = connection.prepareStatement(
                    "INSERT OR IGNORE INTO ksef_fetch_state (nip) VALUES (?)")) {
                ins.setString(1, digits);
                ins.executeUpdate();
            }
            // This runs after the INSERT OR IGNORE. That insert has made sure a row for the nip
            // exists, so this UPDATE always has a row to change. The other hwm_* columns and
            // last_fetch are left as they were.
            String upd = "UPDATE ksef_fetch_state SET " + col + " = ? WHERE nip = ?";
            try (PreparedStatement ps = connection.prepareStatement(upd)) {
                ps.setString(1, new SimpleDateFormat(DATE_FORMAT).format(point));
                ps.setString(2, digits);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setHwmPoint " + digits + " " + specialization, e);
        }
    }

    @Override
    public String getVersion() {
        return "SQLite";
    }

    @Override
    public String getPath() {
        // With no path, only the engine name is shown. Otherwise only the file name is kept:
        // "C:\data\app.db" finds its last separator at the last backslash and gives "SQLite:
        // app.db".
        if (dbPath == null || dbPath.isEmpty()) {
            return "SQLite";
        }
        // Both separator styles are checked, so Windows paths and Unix paths are both cut
        // correctly.
        int sep = Math.max(dbPath.lastIndexOf('/'), dbPath.lastIndexOf('\\'));
        String name = sep >= 0 ? dbPath.substring(sep + 1) : dbPath;
        return "SQLite: " + name;
    }

    @Override
    public boolean isOpen() {
        try {
            // A connection that was never opened counts as not open, and so does one that throws
            // while being checked.
            return connection != null && !connection.isClosed();
        } catch (Exception e) {
            return false;
        }
    }

    // ─── Cleanup: usuwanie faktur starszych niż próg ───

    @Override
    public int countSince(String nip, Date earliest) {
        // A null nip or date, or a nip with no digits, returns 0 before any database work.
        if (nip == null || earliest == null) return 0;
        String digits = digitsOnly(nip);
        if (digits.isEmpty()) return 0;
        // Porównanie leksykograficzne data_ksef z końcem podanego dnia.
        String upTo = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999").format(earliest);

        // 1. Usuń powiązania kontekstowe dla faktur do podanej daty
        String deleteCtx = "DELETE FROM ksef_invoice_contexts WHERE firma_nip=?"
                + " AND invoice_id IN (SELECT id FROM ksef_invoices WHERE data_ksef<=?)";
        // 2. Usuń stan fetch
        String deleteState = "DELETE FROM ksef_fetch_state WHERE nip=?";
        int deleted;
        try {
            // The two deletes run in one transaction, so either the context rows and the fetch
            // state are removed together or neither is.
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement ps = connection.prepareStatement(deleteCtx)) {
                    ps.setString(1, digits);
                    ps.setString(2, upTo);
                    // The returned count covers only the removed context rows for this nip. Rows
                    // in ksef_invoices and ksef_invoice_xml themselves are not deleted here.
                    deleted = ps.executeUpdate();
                }
                try (PreparedStatement ps2 = connection.prepareStatement(deleteState)) {
                    ps2.setString(1, digits);
                    ps2.executeUpdate();
                }
                connection.commit();
            } catch (Exception ex) {
                // The exception is thrown again after the rollback so that the outer catch logs it
                // and returns 0.
                connection.rollback();
                throw ex;
            } finally {
                // Autocommit is switched back on whether the work succeeds or fails, so the other
                // methods keep their per-statement commits.
                connection.setAutoCommit(true);
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepository] deleteInvoicesUpTo nip=" + digits
                    + " upTo=" + upTo, e);
            return 0;
        }
        AppLogger.info("[SqliteRepository] Skasowano " + deleted + " kontekstow dla " + nip
                + " (data_ksef <= " + upTo + ")");
        return deleted;
    }
}
