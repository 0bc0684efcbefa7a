package app.repo;

import app.log.AppLogger;
import app.invoices.ImportFilter;
import app.invoices.KsefConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MssqlInvoiceRepo implements Repository {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ── Connection params ─────────────────────────────────────────────────
    private final String  host;
    private final String  host2;
    private final String  database;
    private final String  user;
    private final String  password;
    private final int     port;
    private final boolean encrypt;

    private Connection connection;

    // ── Dictionary caches ─────────────────────────────────────────────────
    private final Map<String, Short> currencyIds    = new HashMap<>();
    private final Map<String, Short> invoiceTypeIds = new HashMap<>();
    /**
     * Cache code→id dla ksef_def_schema (getOrCreateFaSchemaId).
     */
    private final Map<String, Short> cache = new HashMap<>();

    // ================================================================
    //  Tabela app_companies
    // ================================================================

    @Override
    public List<KsefConfig> listAll() {
        List<KsefConfig> config_list = new ArrayList<>();
        String sql = "SELECT id, nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order"
                   + " FROM app_companies ORDER BY sort_order, id";
        try (Statement read_table = connection.createStatement();
             ResultSet  result_set = read_table.executeQuery(sql)) {
            while (result_set.next()) {
                KsefConfig config = new KsefConfig();
                // The id column is read into timeoutSeconds, and updateCompany uses that same
                // field as the WHERE id key, so both must stay in step.
                config.timeoutSeconds = result_set.getInt    ("id");
                config.nip             = result_set.getString ("nip");
                config.displayName     = result_set.getString ("name");
                config.token           = result_set.getString ("token");
                config.fetchFrom     = result_set.getString ("fetch_from");
                // The fetch_* columns store flags as integers. Any non-zero value reads as true,
                // and writes store exactly 1 or 0.
                config.syncIssued     = result_set.getInt    ("fetch_subject1")   != 0;
                config.syncReceived     = result_set.getInt    ("fetch_subject2")   != 0;
                config.syncThird     = result_set.getInt    ("fetch_subject3")   != 0;
                config.syncAuthorized     = result_set.getInt    ("fetch_authorized") != 0;
                config_list.add(config);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] loadCompanies: " + ex.getMessage());
        }
        return config_list;
    }

    @Override
    public int insertCompany(KsefConfig config, int sortOrder) {
        String sql = "INSERT INTO app_companies (nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order)"
                   + " VALUES (?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, config.nip);
            ps.setString(2, config.displayName);
            ps.setString(3, config.token);
            ps.setString(4, config.fetchFrom);
            ps.setInt   (5, config.syncIssued     ? 1 : 0);
            ps.setInt   (6, config.syncReceived     ? 1 : 0);
            ps.setInt   (7, config.syncThird     ? 1 : 0);
            ps.setInt   (8, config.syncAuthorized     ? 1 : 0);
            ps.setInt   (9, sortOrder);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The generated id of the new row is returned. Zero is returned if the insert
                // failed or produced no key.
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] insertCompany: " + ex.getMessage());
        }
        return 0;
    }

    @Override
    public void updateCompany(KsefConfig config, int sortOrder) {
        String sql = "UPDATE app_companies SET nip=?, name=?, token=?, fetch_from=?, fetch_subject1=?, fetch_subject2=?, fetch_subject3=?, fetch_authorized=?, sort_order=?"
                   + " WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, config.nip);
            ps.setString(2, config.displayName);
            ps.setString(3, config.token);
            ps.setString(4, config.fetchFrom);
            ps.setInt   (5, config.syncIssued     ? 1 : 0);
            ps.setInt   (6, config.syncReceived     ? 1 : 0);
            ps.setInt   (7, config.syncThird     ? 1 : 0);
            ps.setInt   (8, config.syncAuthorized     ? 1 : 0);
            ps.setInt   (9, sortOrder);
            // The WHERE key comes from timeoutSeconds, which holds the row id loaded by listAll. A
            // config not loaded that way matches no row.
            ps.setInt   (10, config.timeoutSeconds);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] updateCompany: " + ex.getMessage());
        }
    }

    @Override
    public void removeById(int id) {
        String sql = "DELETE FROM app_companies WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] deleteCompany: " + ex.getMessage());
        }
    }

    // ================================================================
    //  ksef_def_schema
    // ================================================================

    @Override
    public Map<String, CategoryDictionary> loadAll() {
        Map<String, CategoryDictionary> result = new LinkedHashMap<>();
        String sql = "SELECT id, code, supported FROM ksef_def_schema ORDER BY id";
        try (Statement read_table = connection.createStatement();
             ResultSet result_set = read_table.executeQuery(sql)) {
            while (result_set.next()) {
                short   schemaId  = result_set.getShort  ("id");
                String  code      = result_set.getString ("code");
                boolean supported = result_set.getBoolean("supported");
                // Rows with a null code are dropped, since the code is the map key.
                if (code != null)
                    result.put(code, new CategoryDictionary(schemaId, supported));
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] loadFaSchemas: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the ksef_def_schema id for a code, creating the row if it is absent. Results are
     * cached per code for the life of this object, and cache hits skip the database entirely.
     */
    @Override
    public short readShort(String code) {
        if (code == null || code.isEmpty()) return 0;

        Short cached = cache.get(code);
        if (cached != null) return cached;

        // 1. Szukaj istniejącego wiersza
        try {
            PreparedStatement read_row = connection.prepareStatement("SELECT id FROM ksef_def_schema WHERE code = ?");
            try {
                read_row.setString(1, code);
                ResultSet result_schema = read_row.executeQuery();
                try {
                    if (result_schema.next()) {
                        short id = result_schema.getShort(1);
                        cache.put(code, id);
                        return id;
                    }
                } finally {
                    if (result_schema != null) result_schema.close();
                }
            } finally {
                if (read_row != null) read_row.close();
            }
        } catch (Exception ignored) {}

        // 2. Wstaw nowy wiersz z id = MAX+1
        try {
            Statement max = connection.createStatement();
            try {
                ResultSet rs = max.executeQuery("SELECT COALESCE(MAX(id),0) FROM ksef_def_schema");
                try {
                    // The next id is MAX(id)+1 cast to short, so past 32767 it wraps to a negative
                    // value. Two writers reading the same MAX at once will try to insert the same
                    // id.
                    short nextId = (short)((rs.next() ? rs.getInt(1) : 0) + 1);
                    PreparedStatement ins = connection.prepareStatement(
                        "INSERT INTO ksef_def_schema (id, code, descr) VALUES (?, ?, ?)");
                    try {
                        ins.setShort(1, nextId);
                        ins.setString(2, code);
                        ins.setNull (3, java.sql.Types.VARCHAR);
                        ins.executeUpdate();
                        cache.put(code, nextId);
                        return nextId;
                    } finally {
                        if (ins != null) ins.close();
                    }
                } finally {
                    if (rs != null) rs.close();
                }
            } finally {
                if (max != null) max.close();
            }
        } catch (Exception ex) {
            // 3. INSERT nieudany — ponowne wyszukanie wiersza
            try {
                PreparedStatement re_read = connection.prepareStatement("SELECT id FROM ksef_def_schema WHERE code = ?");
                try {
                    re_read.setString(1, code);
                    ResultSet rs3 = re_read.executeQuery();
                    try {
                        if (rs3.next()) {
                            short id = rs3.getShort(1);
                            cache.put(code, id);
                            return id;
                        }
                    } finally {
                        if (rs3 != null) rs3.close();
                    }
                } finally {
                    if (re_read != null) re_read.close();
                }
            } catch (Exception ignored) {}
            AppLogger.warn("[MssqlRepo] getOrCreateFaSchemaId(" + code + "): " + ex.getMessage());
        }
        // Zero means "no id". It is returned for a null or empty code and when the lookup, the
        // insert and the re-read all fail, so callers must treat 0 as unresolved.
        return 0;
    }

    @Override
    public Map<String, String> loadRange(String table) {
        Map<String, String> map = new LinkedHashMap<>();
        // The table name is formatted straight into the SQL text, because it cannot be bound as a
        // parameter. Only fixed table names may be passed here.
        String sql = String.format("SELECT code, label_pl FROM %s ORDER BY id", table);
        try (Statement rd = connection.createStatement();
             ResultSet rs = rd.executeQuery(sql)) {
            while (rs.next()) {
                String code  = rs.getString("code");
                String label = rs.getString("label_pl");
                // Rows with a null code or a null label are skipped. Iteration order follows id
                // because the map is a LinkedHashMap.
                if (code != null && label != null) map.put(code, label);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] loadKsefDict(" + table + "): " + ex.getMessage());
        }
        return map;
    }

    // ================================================================
    //  JDBC URL builders
    // ================================================================

    private String buildDatabaseUrl() {
        return buildServerUrl()
            + ";databaseName=" + database
            + ";encrypt="  + encrypt
            + ";trustServerCertificate=false"
            + ";loginTimeout=10";
    }

    private String buildMasterUrl() {
        return buildServerUrl()
            + ";databaseName=master"
            + ";encrypt="  + encrypt
            + ";trustServerCertificate=false"
            + ";loginTimeout=10";
    }

    private String buildServerUrl() {
        StringBuilder sb = new StringBuilder("jdbc:sqlserver://")
            .append(host);
        // A non-empty host2 is sent as a named instance and the port is then left out of the URL.
        // Otherwise host:port is used.
        if (host2 != null && !host2.isEmpty())
            sb.append(";instanceName=").append(host2);
        else
            sb.append(":").append(port);
        return sb.toString();
    }

    /* ── Reconnect after laptop hibernate / network drop ── */

    private synchronized void ensureConnection() {
        // 1. Return early if the current connection is still valid
        try {
            // isValid(2) gives the server up to 2 seconds to answer. A check that throws is
            // treated like a dead connection and falls through to a reconnect.
            if (connection != null
                    && !connection.isClosed()
                    && connection.isValid(2)) {
                return;
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] connection check failed: " + ex.getMessage());
        }

        AppLogger.warn("[MssqlRepo] Connection lost (hibernate/network) — reconnecting...");
        // The old handle is closed before it is replaced, and close errors are ignored because the
        // connection is presumed broken.
        try { if (connection != null) connection.close(); } catch (Exception ignored) {}

        try {
            Properties props = new Properties();
            props.setProperty("user",                  user);
            props.setProperty("password",              password);
            props.setProperty("encrypt",               String.valueOf(encrypt));
            props.setProperty("trustServerCertificate","false");
            props.setProperty("loginTimeout",          "10");

            // The database URL also carries encrypt, trustServerCertificate and loginTimeout, and
            // the same values are repeated in props.
            connection = DriverManager.getConnection(buildDatabaseUrl(), props);
            connection.setAutoCommit(true);
            AppLogger.info("[MssqlRepo] Reconnected to " + database);

            // Przeładuj cache słownikowe, jeśli któryś jest pusty
            if (currencyIds.isEmpty() || invoiceTypeIds.isEmpty() || cache.isEmpty()) {
                refreshDictCaches();
            }

        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] Reconnect FAILED — kolejna proba przy nastepnym wywolaniu", ex);
            // NIE rzucamy dalej.
        }
    }

    @Override
    public void disconnect() {
        try {
            if (connection != null && !connection.isClosed())
                connection.close();
            AppLogger.info("[MssqlRepo] Połączenie zamknięte.");
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] Błąd zamknięcia", ex);
        }
    }

    // ================================================================
    //  FETCH — faktury
    // ================================================================

    @Override
    public List loadInvoices(String nip) {
        String sql = "SELECT * FROM view_ksef_invoices WHERE nip = ? ORDER BY data_wyst DESC";
        // The NIP is normalized before binding, so callers may pass it in any formatting that
        // normalizeNip accepts.
        return queryInvoices(sql, normalizeNip(nip), null, null);
    }

    @Override
    public List loadInvoicesByPeriod(String nip, String d1, String d2) {
        // Both date bounds are inclusive and are compared as given against data_wyst.
        String sql = "SELECT * FROM view_ksef_invoices WHERE nip = ? AND data_wyst >= ? AND data_wyst <= ? ORDER BY data_wyst DESC";
        return queryInvoices(sql, normalizeNip(nip), d1, d2);
    }

    @Override
    public List loadInvoicesByFilter(ImportFilter filter) {
        // A page size of -1 with offset 0 is passed to loadInvoicesPage to ask for every matching
        // row.
        return loadInvoicesPage(filter, -1, 0);
    }
}
