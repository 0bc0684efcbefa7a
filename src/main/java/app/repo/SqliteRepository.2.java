/*
 * Backs the Repository interface with a SQLite connection. It seeds fixed dictionary rows and a
 * default administrator account, keeps three code-to-id maps that mirror the ksef_def_waluty,
 * ksef_def_rodzaje_faktur and ksef_def_schema tables, and turns codes into ids, inserting any
 * missing code as a new row. It also reads dictionary labels, FA schemas and company settings into
 * ordered collections. Every database error is logged through AppLogger and replaced by a fallback
 * value, such as a default id or an empty or partly filled collection, so callers never see an
 * exception.
 */
package app.repo;

import app.invoices.KsefConfig;
import app.log.AppLogger;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dictionary caches
 * The repository keeps in-memory caches for dictionary rows (currencies, invoice types,
 * FA schemas). Caches are refreshed via refreshDictCaches() and extended when a missing
 * code is created on demand.
 */
public class SqliteRepository implements Repository {

    /**
     * The one connection every method uses; each method opens and closes its own statements on it
     * with try-with-resources.
     */
    private Connection connection;

    // -----------------------------------------------------------------------
    // Dictionary caches
    // -----------------------------------------------------------------------

    private final Map<String, Short> cache = new HashMap<>();   // waluty
    /**
     * Keyed by the code column with the row id as value, like the other two maps.
     */
    private final Map<String, Short> altCache = new HashMap<>();   // rodzaje
    private final Map<String, Short> cache2 = new HashMap<>();   // schematy FA
    /**
     * Rebuilds all three maps from their tables, then calls DictionaryCache.refresh last so it
     * runs only after the maps are reloaded.
     */
    private void refreshDictCaches() {

        // All maps are cleared first, so a table whose query fails stays empty rather than keeping
        // stale entries.
        cache.clear();
        altCache.clear();
        cache2.clear();

        // Each table has its own try block, so a failure on one table does not stop the other two
        // from loading.
        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT id, code FROM ksef_def_waluty")) {
            while (rs.next()) {
                cache.put(rs.getString("code"), (short) rs.getShort("id"));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] refreshDictCaches waluty: " + e.getMessage());
        }

        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT id, code FROM ksef_def_rodzaje_faktur")) {
            while (rs.next()) {
                altCache.put(rs.getString("code"), (short) rs.getShort("id"));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] refreshDictCaches rodzaje: " + e.getMessage());
        }


        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT id, code FROM ksef_def_schema")) {
            while (rs.next()) {
                cache2.put(rs.getString("code"), (short) rs.getShort("id"));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] refreshDictCaches ksef_def_schema: " + e.getMessage());
        }

        // Receives this repository once the three maps hold the reloaded rows.
        DictionaryCache.refresh(this);
    }

    // -----------------------------------------------------------------------
    // Bootstrap default data
    // -----------------------------------------------------------------------

    private void bootstrapDicts() {
        // Each row is id, code, description and supported flag, pasted as text into the INSERT
        // below.
        String[][] faSchemas = {
                {"1", "FA(2)", "Faktura FA(2)", "1"},
                {"2", "FA(3)", "Faktura FA(3)", "1"},
        };
        // A fourth value of "NULL" is written as an unquoted SQL NULL, not as the string 'NULL'.
        String[][] roleAuthCodes = {
                {"-1", "UNKNOWN", "Nieznany", "NULL"},
                {"0", "SPRZEDAZ", "Sprzedaż", "Subject1"},
                {"1", "ZAKUP", "Zakup", "Subject2"},
                {"2", "PODMIOT3", "Podmiot 3", "Subject3"},
                {"3", "UPOWAZNIENY", "Upoważniony", "SubjectAuthorized"},
        };
        String[][] walutyCodes = {
                {"1", "PLN"}, {"2", "EUR"}, {"3", "USD"}, {"4", "GBP"}, {"5", "CHF"}, {"6", "CZK"}
        };
        // Id 0 has an empty code, matching the 0 that getOrCreateRodzajId2 returns for an empty
        // code.
        String[][] rodzajeFakturCodes = {
                {"0", "", "Nieznany"}, {"1", "VAT", "Faktura VAT"}, {"2", "KOR", "Korekta"},
                {"3", "ZAL", "Zaliczkowa"}, {"4", "ROZ", "Rozliczeniowa"},
                {"5", "UPR", "Uproszczona"}, {"6", "KOR_ZAL", "Korekta zaliczkowej"},
                {"7", "KOR_ROZ", "Korekta rozliczeniowej"}
        };
        String[][] formyPlatnosciCodes = {
                {"1", "1", "Gotówka"}, {"2", "2", "Karta"}, {"3", "3", "Bon"}, {"4", "4", "Czek"},
                {"5", "5", "Kredyt"}, {"6", "6", "Przelew"}, {"7", "7", "Mobilna"}, {"8", "INNA", "Inna"}
        };
        String[][] typyKorektCodes = {
                {"1", "1", "Korekta zbiorcza"},
                {"2", "2", "Korekta do faktury"},
                {"3", "3", "Korekta do podmiotu"},
        };
        String[][] roleFinansowaUprawnieniaCodes = {
                {"1", "1", "Faktorant"},
                {"2", "2", "Cesjonariusz"},
                {"3", "3", "Inny podmiot"},
        };
        // INSERT OR IGNORE skips rows that clash with an existing key, so this can run on every
        // start without duplicating or overwriting rows. An exception stops the remaining inserts
        // in this block.
        try (var st = connection.createStatement()) {
            for (var r : faSchemas)
                st.execute("INSERT OR IGNORE INTO ksef_def_schema (id,code,descr,supported) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "'," + r[3] + ")");
            for (var r : roleAuthCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_kierunki (id,code,label,subject_type) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "'," + (r[3].equals("NULL") ? "NULL" : "'" + r[3] + "'") + ")");
            for (var r : walutyCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_waluty (id,code) VALUES(" + r[0] + ",'" + r[1] + "')");
            for (var r : rodzajeFakturCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id,code,label_pl) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "')");
            for (var r : formyPlatnosciCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_formy_platnosci (id,code,label_pl) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "')");
            for (var r : typyKorektCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_typy_korekt (id,code,label_pl) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "')");
            for (var r : roleFinansowaUprawnieniaCodes)
                st.execute("INSERT OR IGNORE INTO ksef_def_role_pu (id,code,label_pl) VALUES(" + r[0] + ",'" + r[1] + "','" + r[2] + "')");
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] bootstrapDicts: " + e.getMessage());
        }
        // Default administrator group and account
        try (var st = connection.createStatement()) {
            st.execute("INSERT OR IGNORE INTO auth_groups (name, is_system, created_at) "
                    + "VALUES ('Administratorzy', 1, strftime('%Y-%m-%d %H:%M:%S','now'))");
            st.execute("INSERT OR IGNORE INTO auth_users "
                    + "(username, password_md5, full_name, is_active, created_at) VALUES "
                    + "('admin', '21232f297a57a5a743894a0e4a801fc3', 'Administrator', 1, strftime('%Y-%m-%d %H:%M:%S','now'))");
            // Links user and group through a join on their names instead of fixed ids, so it works
            // whatever ids the two inserts above produced or found.
            st.execute("INSERT OR IGNORE INTO auth_user_groups (user_id, group_id) "
                    + "SELECT u.id, g.id FROM auth_users u, auth_groups g "
                    + "WHERE u.username='admin' AND g.name='Administratorzy'");
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] bootstrapAuth: " + e.getMessage());
        }
    }

    // -----------------------------------------------------------------------
    // Lazy getOrCreate helpers
    // -----------------------------------------------------------------------

    private short getOrCreateWalutaId2(String code) {
        // 1 is the id seeded for PLN in bootstrapDicts, so an empty or null code maps to it
        // without touching the database.
        if (code == null || code.isEmpty()) return 1;
        var cached = cache.get(code);
        if (cached != null) return cached;
        try (var ps = connection.prepareStatement(
                "INSERT INTO ksef_def_waluty (id, code) VALUES (?, ?)")) {
            try (var st2 = connection.createStatement();
                 var rs = st2.executeQuery("SELECT COALESCE(MAX(id),0) FROM ksef_def_waluty")) {
                // The new id is the current maximum plus one; with ids 1 to 6 present, a new code
                // gets 7, and an empty table gives COALESCE 0 and id 1. The short cast wraps, so a
                // maximum of 32767 would give -32768.
                short newId = (short) ((rs.next() ? rs.getInt(1) : 0) + 1);
                ps.setShort(1, newId);
                ps.setString(2, code);
                ps.executeUpdate();
                // The map is updated only after the insert has succeeded.
                cache.put(code, newId);
                return newId;
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] getOrCreateWalutaId(" + code + "): " + e.getMessage());
        }
        // Reached on any failure; the code is not cached, so the next call tries the insert again.
        return 1;
    }

    /**
     * Same pattern as getOrCreateWalutaId2 for invoice kinds, with 0 as the fallback id.
     */
    private short getOrCreateRodzajId2(String code) {
        if (code == null || code.isEmpty()) return 0;
        var cached = altCache.get(code);
        if (cached != null) return cached;
        try (var ps = connection.prepareStatement(
                "INSERT INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (?, ?, ?)")) {
            try (var st2 = connection.createStatement();
                 var rs = st2.executeQuery("SELECT COALESCE(MAX(id),0) FROM ksef_def_rodzaje_faktur")) {
                short newId = (short) ((rs.next() ? rs.getInt(1) : 0) + 1);
                ps.setShort(1, newId);
                ps.setString(2, code);
                // label_pl is left NULL, so loadRange leaves out codes created here.
                ps.setNull(3, java.sql.Types.VARCHAR);
                ps.executeUpdate();
                altCache.put(code, newId);
                return newId;
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] getOrCreateRodzajId(" + code + "): " + e.getMessage());
        }
        // 0 is the id of the seeded kind with the empty code.
        return 0;
    }

    /**
     * @param code Schema code, e.g. {@code "FA(2)"} or {@code "FA(3)"}.
     * @return id of the schema in {@code ksef_def_schema}, or 0 when the code is empty or on error.
     */
    @Override
    public short readShort(String code) {
        if (code == null || code.isEmpty()) return 0;
        Short cached = cache2.get(code);
        if (cached != null) return cached;
        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT COALESCE(MAX(id),0) FROM ksef_def_schema")) {
            // The maximum is read before the insert is prepared; with FA(2)=1 and FA(3)=2 present,
            // an unknown code such as FA(4) would get id 3.
            short newId = (short) ((rs.next() ? rs.getInt(1) : 0) + 1);
            try (var ps = connection.prepareStatement(
                    "INSERT INTO ksef_def_schema (id, code, descr) VALUES (?, ?, ?)")) {
                ps.setShort(1, newId);
                ps.setString(2, code);
                // Only id, code and descr are set here; supported keeps whatever the table gives
                // it.
                ps.setNull(3, java.sql.Types.VARCHAR);
                ps.executeUpdate();
            }
            // The new id is cached only after the insert returned without an exception.
            cache2.put(code, newId);
            return newId;
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] getOrCreateFaSchemaId(" + code + "): " + e.getMessage());
        }
        return 0;
    }
    /**
     * Loads a KSeF dictionary table into a {@code code → label} map.
     *
     * @param tableName Table name.
     * @return LinkedHashMap with code → label; empty map on error.
     */
    @Override
    public Map<String, String> loadRange(String tableName) {
        Map<String, String> result = new LinkedHashMap<>();
        // Rows come out in id order, and the LinkedHashMap keeps that order for callers.
        String sql    = String.format("SELECT code, label_pl FROM %s ORDER BY id", tableName);
        try (var st = connection.createStatement();
             var rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String code  = rs.getString("code");
                String label = rs.getString("label_pl");
                // Rows with a null code or label are skipped; a code that repeats overwrites the
                // earlier label but keeps the earlier position.
                if (code != null && label != null) result.put(code, label);
            }

        } catch (Exception e) {
            // An error partway through returns the entries read so far, not an empty map.
            AppLogger.warn("[SqliteRepo] loadKsefDict(" + tableName + "): " + e.getMessage());
        }
        return result;
    }
    /**
     * Loads all FA schemas from {@code ksef_def_schema} with their id and {@code supported} flag.
     * Entries are ordered by {@code id}.
     *
     * @return LinkedHashMap keyed by schema code; empty map on error.
     */
    @Override
    public Map<String, KindFlags> loadAll() {
        Map<String, KindFlags> result = new LinkedHashMap<>();
        try (var st = connection.createStatement();
             var rs = st.executeQuery(
                     "SELECT id, code, supported FROM ksef_def_schema ORDER BY id")) {
            while (rs.next()) {
                short id = rs.getShort("id");
                String code = rs.getString("code");
                // Any nonzero value counts as supported; a NULL column reads as 0 through getInt
                // and so counts as unsupported.
                boolean supported = rs.getInt("supported") != 0;
                if (code != null) result.put(code, new KindFlags(id, supported));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] loadFaSchemas: " + e.getMessage());
        }
        return result;
    }


    @Override
    public List<KsefConfig> listAll() {
        // Companies are ordered by sort_order, with id breaking ties between equal sort_order
        // values.
        String sql =
                "SELECT id, nip, name, token, fetch_from, "
                        + "fetch_subject1, fetch_subject2, "
                        + "fetch_subject3, fetch_authorized, sort_order "
                        + "FROM app_companies ORDER BY sort_order, id";
        List<KsefConfig> result = new ArrayList<>();
        try (var st = connection.createStatement();
             var rs = st.executeQuery(sql)) {
            while (rs.next()) {
                KsefConfig cfg = new KsefConfig();
                cfg.id = rs.getInt("id");
                cfg.nip = rs.getString("nip");
                cfg.displayName = rs.getString("name");
                cfg.token = rs.getString("token");
                cfg.fetchFrom = rs.getString("fetch_from");
                // Each fetch flag is true for any nonzero value; NULL reads as 0 and so gives
                // false.
                cfg.syncIssued = rs.getInt("fetch_subject1") != 0;
                cfg.syncReceived = rs.getInt("fetch_subject2") != 0;
                cfg.syncThird = rs.getInt("fetch_subject3") != 0;
                cfg.syncAuthorized = rs.getInt("fetch_authorized") != 0;
                result.add(cfg);
            }
        } catch (Exception e) {
            // On an error the list holds every company read before the failure.
            AppLogger.warn("[SqliteRepo] loadCompanies: " + e.getMessage());
        }
        return result;
    }

}
