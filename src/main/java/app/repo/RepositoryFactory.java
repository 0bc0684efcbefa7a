/*
 * Builds the shared Repository from config properties: db.mode picks MSSQL, otherwise SQLite, and
 * create connects it, stores it for getInstance, then seeds workflow statuses, categories and
 * payment statuses, migrates and reloads AppSettings, and migrates company data from properties.
 * getInstance returns null until a create call has connected.
 */
package app.repo;

import app.log.AppLogger;
import java.io.File;
import java.sql.SQLException;
import java.util.Properties;
import main.AppSettings;
import main.Categories;
import main.CompanyManager;
import main.PaymentStatuses;
import main.WorkflowStatuses;

/**
 * Fabryka tworząca odpowiednią implementację {@link Repository}
 * na podstawie config.properties:
 *
 * <pre>
 * db.mode = sqlite   |   mssql
 * </pre>
 *
 * Backend jest zawsze połączony ({@link Repository#connect()}).
 */
public class RepositoryFactory {

    /**
     * Null until create connects a backend; a failure in connect leaves the previous value in
     * place.
     */
    private static Repository instance;

    /**
     * Tworzy backend na podstawie properties i od razu wywołuje {@link Repository#connect()}.
     *
     * @param p  config.properties
     * @return skonfigurowany i otwarty backend
     */
    public static Repository create(Properties p) throws ClassNotFoundException, SQLException {
        // Missing db.mode defaults to sqlite; trimming and lowercasing make " MSSQL " select
        // MSSQL, and any unrecognised value such as "postgres" falls to SQLite.
        String mode = p.getProperty("db.mode", "sqlite").trim().toLowerCase();

        Repository r;
        if ("mssql".equals(mode)) {
            r = createMssql(p);
        } else {
            r = createSqlite(p);
        }

        r.connect();
        // Set only after connect returns, and before the bootstrap steps below run.
        instance = r;
        AppLogger.info("[RepositoryFactory] Tryb bazy: " + r.getVersion());

        // ── Domyślne statusy workflow ──
        WorkflowStatuses.bootstrapDefaults(r);

        // ── Domyślne kategorie ──
        Categories.bootstrapDefaults(r);

        // ── Domyślne statusy płatności ──
        PaymentStatuses.bootstrapDefaults(r);

        // ── AppSettings ────────
        AppSettings.getInstance().migrateFromPropertiesIfEmpty();
        AppSettings.getInstance().reloadFromRepo();

        // ── Migracja danych firm z properties ────────
        CompanyManager.migrateFromProperties(r, p);

        return r;
    }

    public static Repository getInstance() { return instance; }

    // ── Konstruktory backendów ────────────────────────────────────────────

    private static SqliteRepository createSqlite(Properties p) {
        // Without db.sqlite.path the file defaults to ksef.db in the user directory, the same
        // fallback DatabaseBackup uses when locating the file to copy.
        String path = p.getProperty("db.sqlite.path",
                new File(main.AppConfig.getUserDir(), "ksef.db").getAbsolutePath()).trim();
        AppLogger.info("[RepositoryFactory] SQLite: " + path);
        return new SqliteRepository(path);
    }

    private static MssqlInvoiceRepo createMssql(Properties p) {
        String host     = p.getProperty("db.mssql.host",     "localhost").trim();
        String instance = p.getProperty("db.mssql.instance", "").trim();
        String db       = p.getProperty("db.mssql.database", "KSEF_MONITOR").trim();
        String user     = p.getProperty("db.mssql.user",     "").trim();
        String pass     = p.getProperty("db.mssql.pass",     "").trim();
        // A missing or unparsable port falls back to 0; e.g. "14x3" gives 0, " 1433 " gives 1433.
        int    port     = parsePort(p.getProperty("db.mssql.port", "0"), 0);
        // Only the text "true", in any case, turns encryption on.
        boolean enc     = "true".equalsIgnoreCase(
                              p.getProperty("db.mssql.encrypt", "false").trim());

        // An empty user or password after trimming aborts create before connect with
        // IllegalStateException.
        if (user.isEmpty() || pass.isEmpty()) {
            throw new IllegalStateException(
                "Brak db.mssql.user lub db.mssql.pass w config.properties");
        }

        AppLogger.info("[RepositoryFactory] MSSQL: " + host + (instance.isEmpty() ? "" : "\\" + instance) + ":" + port + " / " + db);
        return new MssqlInvoiceRepo(host, instance, db, user, pass, port, enc);
    }

    // ── Utilities ─────────────────────────────────────────────────────────

    private static int parsePort(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private RepositoryFactory() {}
}
