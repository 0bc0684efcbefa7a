/*
 * Stores and reads per-company fetch locks and records in SQLite, plus ordered dictionary lists,
 * key/value settings and per-scope change watermarks, all through the single shared connection
 * `conn`. Company identifiers are reduced to their digits before any query, so formatted and bare
 * forms reach the same rows. Multi-statement writes switch off auto-commit, commit or roll back as
 * one unit, and always switch auto-commit back on. Every dictionary or settings write that
 * succeeds then calls `deleteRow`, which stamps the current time on a watermark scope that
 * `loadMap` returns. Errors are logged and turned into neutral results (0, false, null or an empty
 * collection) rather than thrown.
 */
package app.repo;

import app.log.AppLogger;

import app.invoices.InvoiceQuery;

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

public class SqliteRepository implements Repository {

    /**
     * Fixed-width, zero-padded pattern used both to write and to parse timestamps, so stored
     * values sort as text in time order.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Connection conn;

    private final Map zalacznikiCache = new HashMap<>();
    private final Map settingsCache = new HashMap<>();
    private final Map firmaIdCache = new HashMap<>();

    @Override
    public int deleteAllForCompany(String firmaNip) {
        // Non-digits are stripped, e.g. "123-456-32-18" becomes "1234563218"; null or a value
        // without digits deletes nothing and returns 0.
        String nipDigits = firmaNip == null ? "" : firmaNip.replaceAll("[^0-9]", "");
        if (nipDigits.isEmpty()) {
            return 0;
        }

        // Only the number of context rows removed is reported; the counts from the three later
        // deletes are discarded.
        int usunieto;
        try {
            // All four deletes run in one transaction, so a company is never left with only part
            // of its rows removed.
            conn.setAutoCommit(false);
            try {
                String sql = "DELETE FROM ksef_invoice_contexts WHERE firma_nip=?";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, nipDigits);
                    usunieto = ps.executeUpdate();
                    AppLogger.info("[SqliteRepository] deleteAll: contexts nip=" + nipDigits + " usunieto " + usunieto);
                }

                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM ksef_sync_job WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM ksef_fetch_lock WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                conn.commit();
            } catch (Exception e) {
                // Any failure undoes every delete made so far; rethrowing sends control to the
                // outer catch, which logs it and returns 0.
                conn.rollback();
                throw e;
            } finally {
                // Runs on success and failure alike, so later single statements on the shared
                // connection commit on their own again.
                conn.setAutoCommit(true);
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepository] deleteAllForCompany nip=" + nipDigits, e);
            return 0;
        }
        // Reached only after a commit, so `usunieto` is always set here.
        AppLogger.info("[SqliteRepository] Skasowano " + usunieto + " kontekstow firmy " + nipDigits);
        return usunieto;
    }

    @Override
    public boolean hasLevel(String ksefNumber, String firmaNip, int kierunek) {
        return true;
    }

    @Override
    public boolean heartbeatFetchLock(String nip, String lockOwner) {
        String nipDigits = digitsOnly(nip);
        if (nipDigits.isEmpty() || lockOwner == null) {
            return false;
        }
        // Refreshes the heartbeat only on the row held by this owner, so a caller cannot extend
        // another owner's lock.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE ksef_fetch_lock SET heartbeat_at=? WHERE nip=? AND locked_by=?")) {
            ps.setString(1, currentTimestamp());
            ps.setString(2, nipDigits);
            ps.setString(3, lockOwner);
            // False when no row matched, meaning the lock was removed or is held by someone else;
            // the caller then no longer holds it.
            return ps.executeUpdate() > 0;
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] heartbeatFetchLock " + nipDigits, e);
            return false;
        }
    }

    @Override
    public void releaseFetchLock(String nip, String lockOwner) {
        String nipDigits = digitsOnly(nip);
        if (nipDigits.isEmpty() || lockOwner == null) {
            return;
        }
        // The owner condition means a release by a non-holder removes nothing and only logs n=0.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM ksef_fetch_lock WHERE nip=? AND locked_by=?")) {
            ps.setString(1, nipDigits);
            ps.setString(2, lockOwner);
            int n = ps.executeUpdate();
            AppLogger.info("[SqliteRepo] releaseFetchLock nip=" + nipDigits
                    + " owner=" + lockOwner + " n=" + n);
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] releaseFetchLock " + nipDigits, e);
        }
    }

    @Override
    public InvoiceRef getFetchLock(String nip) {
        String nipDigits = digitsOnly(nip);
        if (nipDigits.isEmpty()) {
            return null;
        }
        // Returns the single lock row for the company, or null when there is none, the identifier
        // has no digits, or the query fails.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT locked_by, locked_at, heartbeat_at FROM ksef_fetch_lock WHERE nip=?")) {
            ps.setString(1, nipDigits);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String lockedBy = rs.getString(1);
                    // Timestamps that are missing or do not match DATE_PATTERN come back as null
                    // rather than failing the whole read.
                    Date lockedAt = parseDate(rs.getString(2));
                    Date heartbeatAt = parseDate(rs.getString(3));
                    return new InvoiceRef(lockedBy, lockedAt, heartbeatAt);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getFetchLock " + nipDigits, e);
        }
        return null;
    }

    private Date parseDate(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // A new formatter per call because SimpleDateFormat keeps mutable state and is not
            // thread-safe; parsing uses the default time zone.
            return new SimpleDateFormat(DATE_PATTERN).parse(raw);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<String> listRows(String type) {
        List<String> items = new ArrayList<>();
        // Rows come back in the `idx` order written by saveList, so the list keeps its saved
        // order; on error the rows read so far (possibly none) are returned.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT idx, value FROM app_dictionaries WHERE dict_type = ? ORDER BY idx")) {
            ps.setString(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(rs.getString("value"));
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getDictionary " + type, e);
        }
        return items;
    }

    @Override
    public void saveList(String type, List<String> items) {
        if (type == null || items == null) {
            return;
        }
        try {
            // The whole list is replaced in one transaction, so readers never see the old rows
            // deleted without the new ones inserted.
            conn.setAutoCommit(false);
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM app_dictionaries WHERE dict_type = ?")) {
                del.setString(1, type);
                del.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT INTO app_dictionaries (dict_type, idx, value) VALUES (?, ?, ?)")) {
                // Position i becomes `idx`, e.g. ["a", null] is stored as (0, "a") and (1, "");
                // values over 200 characters are cut to their first 200.
                for (int i = 0; i < items.size(); i++) {
                    String value = items.get(i);
                    if (value == null) {
                        value = "";
                    }
                    if (value.length() > 200) {
                        value = value.substring(0, 200);
                    }
                    ins.setString(1, type);
                    ins.setInt(2, i);
                    ins.setString(3, value);
                    ins.addBatch();
                }
                // Inserts are sent in one batch inside the same transaction as the delete.
                ins.executeBatch();
            }
            conn.commit();
            // The watermark for this list's scope is bumped only after the commit succeeds; a
            // failed save rolls back and leaves it unchanged.
            deleteRow(SchemaSql.dictionaryScopeKey(type));
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] saveDictionary " + type, e);
            // Errors from rollback and from restoring auto-commit are swallowed so the original
            // failure stays the logged one.
            try { conn.rollback(); } catch (Exception ignored) {}
        } finally {
            try { conn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean isEnabled(String type) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM app_dictionaries WHERE dict_type = ?")) {
            ps.setString(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                // True when the type has no rows; a failed query also yields true, so an error
                // reads the same as an empty list.
                return !rs.next() || rs.getInt(1) == 0;
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] isDictionaryEmpty " + type, e);
            return true;
        }
    }

    private static String digitsOnly(String nip) {
        // Same digit normalisation as deleteAllForCompany, so all lock methods match rows written
        // under either form.
        return nip == null ? "" : nip.replaceAll("[^0-9]", "");
    }

    private static int getIntOrZero(ResultSet rs, String col) {
        try {
            return rs.getInt(col);
        } catch (SQLException e) {
            return 0;
        }
    }

    private InvoiceQuery readInvoiceRecord(ResultSet rs) throws SQLException {
        InvoiceQuery c = new InvoiceQuery();
        c.ksefNr = rs.getString("ksef_nr");
        c.nrFaktury = rs.getString("nr_faktury");
        c.dataWyst = rs.getString("data_wyst");
        c.dataKsef = rs.getString("data_ksef");
        c.terminPlatnosci = rs.getString("termin_platnosci");
        c.nrRachunku = rs.getString("nr_rachunku");
        c.wystawca = rs.getString("wystawca");
        c.wystawcaNip = rs.getString("wystawca_nip");
        c.nabywca = rs.getString("nabywca");
        c.nabywcaNip = rs.getString("nabywca_nip");
        c.kwotaNetto = rs.getDouble("kwota_netto");
        c.kwotaVat = rs.getDouble("kwota_vat");
        c.kwotaBrutto = rs.getDouble("kwota_brutto");
        c.waluta = rs.getString("waluta");
        c.kierunek = rs.getInt("kierunek");
        c.rodzaj = rs.getString("rodzaj");
        c.miesiac = rs.getString("miesiac");
        c.czyKorekta = rs.getInt("czy_korekta") == 1;
        c.maZalacznik = rs.getInt("ma_zalacznik") == 1;
        c.rozliczenie = rs.getInt("rozliczenie");
        c.przypisano = rs.getInt("przypisano");
        c.kategoria = getIntOrZero(rs, "kategoria");
        c.notatka = rs.getString("notatka");
        c.formaPlatnosci = rs.getString("forma_platnosci");
        c.opisPlatnosci = rs.getString("opis_platnosci");
        c.dataZaplaty = rs.getString("data_zaplaty");
        return c;
    }

    private static String currentTimestamp() {
        // Uses the default time zone, matching the zone parseDate assumes when reading values
        // back.
        return new java.text.SimpleDateFormat(DATE_PATTERN).format(new Date());
    }

    @Override
    public Map<String, String> loadMap() {
        Map<String, String> items = new HashMap<>();
        // Returns every scope with its last change time; a failed query gives a map that is empty
        // or holds only the rows read so far.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT scope, last_change_at FROM app_change_watermark");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                items.put(rs.getString("scope"), rs.getString("last_change_at"));
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getChangeWatermarks", e);
        }
        return items;
    }

    @Override
    public void deleteRow(String scope) {
        // A null or empty scope is ignored, so no watermark row is created under an empty key.
        if (scope == null || scope.isEmpty()) {
            return;
        }
        String now = currentTimestamp();
        // Upsert: the first call for a scope inserts it and later calls only move its time forward
        // to now.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO app_change_watermark (scope, last_change_at) VALUES (?, ?) ON CONFLICT(scope) DO UPDATE SET last_change_at = excluded.last_change_at")) {
            ps.setString(1, scope);
            ps.setString(2, now);
            ps.executeUpdate();
        } catch (Exception e) {
            // A failed bump is only warned about, so the data write that triggered it still
            // stands.
            AppLogger.warn("[SqliteRepo] bumpWatermark " + scope + ": " + e.getMessage());
        }
    }

    @Override
    public Map<String, String> loadIndex() {
        Map<String, String> items = new HashMap<>();
        // Loads all settings into a fresh map; a failure gives an empty or partly filled map, not
        // an exception.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT setting_key, setting_value FROM app_settings");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                items.put(rs.getString("setting_key"), rs.getString("setting_value"));
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getAllAppSettings", e);
        }
        return items;
    }

    @Override
    public void unlink(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        // Upserts the setting under this key; null values are stored as "".
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO app_settings (setting_key, setting_value) VALUES (?, ?) ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value")) {
            ps.setString(1, key);
            ps.setString(2, value != null ? value : "");
            ps.executeUpdate();
            // Bumps the shared "app_settings" watermark only after the upsert succeeded; any
            // failure skips the bump.
            deleteRow("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setAppSetting " + key, e);
        }
    }

    @Override
    public void saveMap(Map<String, String> values) {
        // Null or empty input returns before any transaction is opened and bumps no watermark.
        if (values == null || values.isEmpty()) {
            return;
        }
        try {
            conn.setAutoCommit(false);
            // All entries are upserted in one batch and one transaction, so either every entry is
            // saved or none is.
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO app_settings (setting_key, setting_value) VALUES (?, ?) ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value")) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ps.setString(1, entry.getKey());
                    ps.setString(2, entry.getValue() != null ? entry.getValue() : "");
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            conn.commit();
            // One watermark bump covers the whole batch, made only after the commit.
            deleteRow("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setAppSettings batch", e);
            try { conn.rollback(); } catch (Exception ignored) {}
        } finally {
            try { conn.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

}
