package app.repo;

import app.auth.Choice;
import app.auth.Company;
import app.auth.UserGrant;
import app.db.migration.SchemaMigrator;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import app.log.AppLogger;
import app.log.GzipCodec;
import main.AppConfig;
import main.JobKind;
import main.JobStatus;
import main.SyncJob;
import main.SyncMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds one open JDBC connection plus dictionary maps for its whole lifetime; the connection is
 * not created here but in connect, so a fresh instance has connection == null.
 */
public class SqliteRepository implements Repository {

    /**
     * Same shape as the strftime('%Y-%m-%d %H:%M:%S','now') defaults used by ksef_sync_job, for
     * example 2000-01-02 03:04:05, so text formatted with it compares and sorts like those column
     * values.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Assigned once per connect call and shared by every statement below; it stays null until
     * connect reaches the getConnection step.
     */
    private Connection connection;
    /**
     * Appended verbatim to the "jdbc:sqlite:" URL, so a relative path resolves against the process
     * working directory.
     */
    private final String dbPath;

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
     * Performs no I/O and does not check that the path exists or is writable; failures only
     * surface in connect.
     */
    public SqliteRepository(String dbPath) {
        this.dbPath = dbPath;
    }

    @Override
    public void connect() throws ClassNotFoundException, SQLException {
        // Loads the sqlite-jdbc driver class explicitly and throws ClassNotFoundException when
        // that library is missing from the classpath.
        Class.forName("org.sqlite.JDBC");
        // SQLite creates the database file if it does not exist, so a wrong path yields a new
        // empty database rather than an error.
        connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        // foreign_keys is a per-connection setting that SQLite leaves off by default, so the
        // REFERENCES and ON DELETE CASCADE clauses below are enforced only because it is set here.
        // WAL lets readers continue while one writer commits, and synchronous=NORMAL is the usual
        // pairing with WAL.
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA foreign_keys=ON");
            st.execute("PRAGMA synchronous=NORMAL");
        }
        // Runs on every connect: the views are rebuilt later from current definitions, and
        // ksef_xml is dropped unconditionally, so any rows left in that table are discarded each
        // time.
        try (Statement st = connection.createStatement()) {
            st.execute("DROP VIEW IF EXISTS view_invoices");
            st.execute("DROP VIEW IF EXISTS view_ksef_invoices");
            st.execute("DROP TABLE IF EXISTS ksef_xml");
        }
        // Every statement uses IF NOT EXISTS, so repeating connect is harmless but never alters an
        // existing table; column changes to old databases have to come from SchemaMigrator.
        try (Statement st = connection.createStatement()) {

            /* ===== SŁOWNIKI ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_schema ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(10) NOT NULL UNIQUE,"
                + "  descr     VARCHAR(100),"
                + "  supported INTEGER NOT NULL DEFAULT 0)");

            // Unlike the other definition tables, code here carries no UNIQUE constraint, so two
            // direction rows may share a code.
            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_kierunki ("
                + "  id           SMALLINT PRIMARY KEY,"
                + "  code         VARCHAR(20) NOT NULL,"
                + "  label        VARCHAR(50),"
                + "  subject_type VARCHAR(40))");

            // Definition tables use explicit SMALLINT ids without autoincrement, so whoever
            // inserts rows chooses the ids. Because ksef_invoices defaults waluta_id to 1 and
            // rodzaj_id to 0, inserting an invoice that omits them fails under foreign_keys=ON
            // unless rows with those ids exist.
            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_waluty ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(3) NOT NULL UNIQUE,"
                + "  schema_id SMALLINT REFERENCES ksef_def_schema(id))");

            // Same layout as the currency table: a unique code plus an optional link to the schema
            // that defines it; a NULL schema_id is allowed and is not checked against
            // ksef_def_schema.
            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_rodzaje_faktur ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(20) NOT NULL UNIQUE,"
                + "  label_pl  VARCHAR(100),"
                + "  schema_id SMALLINT REFERENCES ksef_def_schema(id))");

            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_formy_platnosci ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(10) NOT NULL UNIQUE,"
                + "  label_pl  VARCHAR(100),"
                + "  schema_id SMALLINT REFERENCES ksef_def_schema(id))");

            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_typy_korekt ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(10) NOT NULL UNIQUE,"
                + "  label_pl  VARCHAR(200),"
                + "  schema_id SMALLINT REFERENCES ksef_def_schema(id))");

            st.execute("CREATE TABLE IF NOT EXISTS ksef_def_role_pu ("
                + "  id        SMALLINT PRIMARY KEY,"
                + "  code      VARCHAR(10) NOT NULL UNIQUE,"
                + "  label_pl  VARCHAR(100),"
                + "  schema_id SMALLINT REFERENCES ksef_def_schema(id))");

            /* ===== GŁÓWNA TABELA FAKTUR — unikalny ksef_nr ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_invoices (\n"
                + "            id           INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "            ksef_nr      VARCHAR(80)  NOT NULL UNIQUE,\n"
                + "            nr_faktury   VARCHAR(120),\n"
                + "            data_wyst    DATE,\n"
                + "            data_ksef    DATETIME,\n"
                + "            wystawca     VARCHAR(300),\n"
                + "            wystawca_nip VARCHAR(20),\n"
                + "            nabywca      VARCHAR(300),\n"
                + "            nabywca_nip  VARCHAR(20),\n"
                + "            kwota_netto  REAL         DEFAULT 0,\n"
                + "            kwota_vat    REAL         DEFAULT 0,\n"
                + "            kwota_brutto REAL         DEFAULT 0,\n"
                + "            waluta_id    SMALLINT     DEFAULT 1,\n"
                + "            rodzaj_id    SMALLINT     DEFAULT 0,\n"
                + "            fa_schema_id SMALLINT,\n"
                + "            miesiac      VARCHAR(7),\n"
                + "            czy_korekta  INTEGER      DEFAULT 0,\n"
                + "            ma_zalacznik INTEGER      DEFAULT 0,\n"
                + "            created_at   DATETIME,\n"
                + "            updated_at   DATETIME,\n"
                + "            FOREIGN KEY (waluta_id) REFERENCES ksef_def_waluty(id),\n"
                + "            FOREIGN KEY (rodzaj_id) REFERENCES ksef_def_rodzaje_faktur(id),\n"
                + "            FOREIGN KEY (fa_schema_id) REFERENCES ksef_def_schema(id)\n"
                + "        )");

            /* ===== KONTEKST FIRMY PER FAKTURA (per NIP+kierunek) ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_invoice_contexts (\n"
                + "  id               INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  invoice_id       INTEGER NOT NULL,\n"
                + "  firma_nip        VARCHAR(20) NOT NULL,\n"
                + "  kierunek         SMALLINT NOT NULL,\n"
                + "  rozliczenie      INTEGER DEFAULT 0,\n"
                + "  przypisano       INTEGER DEFAULT 0,\n"
                + "  kategoria        INTEGER DEFAULT 0,\n"
                + "  notatka          TEXT    DEFAULT '' CHECK(length(notatka) <= 4000),\n"
                + "  termin_platnosci DATE,\n"
                + "  nr_rachunku      VARCHAR(100),\n"
                + "  forma_platnosci  VARCHAR(20),\n"
                + "  opis_platnosci   VARCHAR(255),\n"
                + "  data_zaplaty     VARCHAR(10),\n"
                + "  created_at       DATETIME,\n"
                + "  updated_at       DATETIME,\n"
                + "  UNIQUE(invoice_id, firma_nip, kierunek),\n"
                + "  FOREIGN KEY (invoice_id) REFERENCES ksef_invoices(id) ON DELETE CASCADE,\n"
                + "  FOREIGN KEY (kierunek)   REFERENCES ksef_def_kierunki(id)\n"
                + ")");

            /* ===== XML faktur — osobna tabela ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_invoice_xml (\n"
                + "  invoice_id   INTEGER PRIMARY KEY,\n"
                + "  xml_content  BLOB    NOT NULL,\n"
                + "  saved_at     DATETIME,\n"
                + "  FOREIGN KEY (invoice_id) REFERENCES ksef_invoices(id) ON DELETE CASCADE\n"
                + ")");

            /* ===== STAN POBIERANIA — per firma ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_fetch_state (\n"
                + "  nip           VARCHAR(10) PRIMARY KEY,\n"
                + "  last_fetch    DATETIME,\n"
                + "  last_ksef_nr  VARCHAR(60),\n"
                + "  hwm_subject1  DATETIME,\n"
                + "  hwm_subject2  DATETIME,\n"
                + "  hwm_subject3  DATETIME,\n"
                + "  hwm_authorized DATETIME\n"
                + ")");

            /* ===== BLOKADY POBIERANIA per NIP ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_fetch_lock ("
                    + "  nip          TEXT PRIMARY KEY,"
                    + "  locked_by    TEXT NOT NULL,"
                    + "  locked_at    TEXT NOT NULL,"
                    + "  heartbeat_at TEXT NOT NULL"
                    + ")");

            /* ===== SŁOWNIKI DLA APLIKACJI (opisowe etykiety idx) ===== */
            st.execute("CREATE TABLE IF NOT EXISTS app_dictionaries (" +
                    "  dict_type  VARCHAR(30) NOT NULL," +
                    "  idx        INTEGER NOT NULL," +
                    "  value      TEXT NOT NULL," +
                    "  PRIMARY KEY (dict_type, idx)" +
                    ")");

            /* ===== ZNACZNIKI ZMIAN ===== */
            st.execute("CREATE TABLE IF NOT EXISTS app_change_watermark ("
                    + "  scope          VARCHAR(50) PRIMARY KEY,"
                    + "  last_change_at VARCHAR(40) NOT NULL"
                    + ")");

            /* ===== KONFIGURACJA APLIKACJI (klucz-wartość) ===== */
            st.execute("CREATE TABLE IF NOT EXISTS app_settings (" +
                    "  setting_key   VARCHAR(100) PRIMARY KEY," +
                    "  setting_value TEXT NOT NULL" +
                    ")");

            /* ===== FIRMY Z TOKENAMI I USTAWIENIAMI SYNCHRONIZACJI ===== */
            st.execute("CREATE TABLE IF NOT EXISTS app_companies ("
                + "  id               INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  nip              VARCHAR(20) NOT NULL UNIQUE,"
                + "  name             VARCHAR(200),"
                + "  token            VARCHAR(500),"
                + "  fetch_from       VARCHAR(30),"
                + "  fetch_subject1   INTEGER NOT NULL DEFAULT 1,"
                + "  fetch_subject2   INTEGER NOT NULL DEFAULT 1,"
                + "  fetch_subject3   INTEGER NOT NULL DEFAULT 1,"
                + "  fetch_authorized INTEGER NOT NULL DEFAULT 1,"
                + "  sort_order       INTEGER NOT NULL DEFAULT 0"
                + ")");

            /* ===== AUTORYZACJA I UŻYTKOWNICY ===== */
            st.execute("CREATE TABLE IF NOT EXISTS auth_users ("
                + "  id           INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  username     VARCHAR(100) NOT NULL,"
                + "  password_md5 VARCHAR(32)  NOT NULL,"
                + "  full_name    VARCHAR(200),"
                + "  is_active    INTEGER DEFAULT 1,"
                + "  created_at   DATETIME,"
                + "  UNIQUE(username)"
                + ")");

            // Group names are unique, so an insert of an existing name fails instead of creating a
            // second group.
            st.execute("CREATE TABLE IF NOT EXISTS auth_groups ("
                + "  id        INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  name      VARCHAR(100) NOT NULL,"
                + "  is_system INTEGER DEFAULT 0,"
                + "  created_at DATETIME,"
                + "  UNIQUE(name)"
                + ")");

            // The composite primary key stops a user joining the same group twice, and the
            // cascades remove memberships when either the user or the group is deleted.
            st.execute("CREATE TABLE IF NOT EXISTS auth_user_groups ("
                + "  user_id  INTEGER NOT NULL,"
                + "  group_id INTEGER NOT NULL,"
                + "  PRIMARY KEY (user_id, group_id),"
                + "  FOREIGN KEY (user_id)  REFERENCES auth_users(id)  ON DELETE CASCADE,"
                + "  FOREIGN KEY (group_id) REFERENCES auth_groups(id) ON DELETE CASCADE"
                + ")");

            // company_id may be NULL. SQLite treats NULLs as distinct inside UNIQUE, so several
            // rows with the same group_id, the same permission and a NULL company_id are all
            // accepted; deleting a company cascades only to rows that reference it.
            st.execute("CREATE TABLE IF NOT EXISTS auth_group_permissions ("
                + "  id          INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  group_id    INTEGER NOT NULL,"
                + "  company_id  INTEGER,"
                + "  permission  VARCHAR(100) NOT NULL,"
                + "  UNIQUE(group_id, company_id, permission),"
                + "  FOREIGN KEY (group_id)   REFERENCES auth_groups(id)   ON DELETE CASCADE,"
                + "  FOREIGN KEY (company_id) REFERENCES app_companies(id) ON DELETE CASCADE"
                + ")");

            /* ===== INDEKSY ===== */
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_firma_nip ON ksef_invoice_contexts(firma_nip)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_inv_id ON ksef_invoice_contexts(invoice_id)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_ksef_nr ON ksef_invoices(ksef_nr)");
            // Supports range filters and ordering by issue date; the surrounding single-column
            // indexes likewise serve lookups by issuer or buyer name, NIP and invoice number.
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_data_wyst ON ksef_invoices(data_wyst)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_wystawca ON ksef_invoices(wystawca)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nabywca ON ksef_invoices(nabywca)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nabywca_nip ON ksef_invoices(nabywca_nip)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nr_faktury ON ksef_invoices(nr_faktury)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_kierunek ON ksef_invoice_contexts(kierunek)");
            // Composite index on firma_nip then kierunek, so it also serves queries filtering by
            // firma_nip alone, but not queries filtering by kierunek alone.
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_miesiac ON ksef_invoice_contexts(firma_nip, kierunek)");

            /* ===== WORKER LOCK ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_worker_lock (\n"
                + "  lock_name   VARCHAR(50)  PRIMARY KEY,\n"
                + "  owner_id    VARCHAR(200),\n"
                + "  owner_name  VARCHAR(200),\n"
                + "  heartbeat_at VARCHAR(30),\n"
                + "  lease_until  VARCHAR(30),\n"
                + "  lock_epoch   INTEGER NOT NULL DEFAULT 0\n"
                + ")");

            /* ===== SYNC JOB ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_sync_job (\n"
                + "  id              INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  nip             VARCHAR(10)  NOT NULL,\n"
                + "  subject_type    VARCHAR(30)  NOT NULL,\n"
                + "  mode            VARCHAR(10)  NOT NULL DEFAULT 'BACKFILL',\n"
                + "  status          VARCHAR(20)  NOT NULL DEFAULT 'READY',\n"
                + "  next_from       DATETIME,\n"
                + "  chunk_to        DATETIME,\n"
                + "  operation_ref   VARCHAR(200),\n"
                + "  next_poll_at    DATETIME,\n"
                + "  next_eligible_at DATETIME,\n"
                + "  retry_count     INTEGER NOT NULL DEFAULT 0,\n"
                + "  locked_until    DATETIME,\n"
                + "  last_error      TEXT,\n"
                + "  chunk_days      INTEGER NOT NULL DEFAULT 80,\n"
                + "  created_at      DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%S','now')),\n"
                + "  updated_at      DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%d %H:%M:%S','now')),\n"
                + "  cycle_id        INTEGER,\n"
                + "  UNIQUE(nip, subject_type)\n"
                + ")");

            /* ===== SYNC CYCLE (cykl synchronizacji) ===== */
            st.execute("CREATE TABLE IF NOT EXISTS ksef_sync_cycle (\n"
                + "  id                INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "  type              VARCHAR(10)  NOT NULL DEFAULT 'LIVE',\n"
                + "  status            VARCHAR(20)  NOT NULL DEFAULT 'OPEN',\n"
                + "  planned_job_count INTEGER NOT NULL DEFAULT 0,\n"
                + "  done_job_count    INTEGER NOT NULL DEFAULT 0,\n"
                + "  started_at        DATETIME NOT NULL,\n"
                + "  finished_at       DATETIME\n"
                + ")");
        }

        // Wiersz lock bootstrap
        try (Statement st = connection.createStatement()) {
            // Seeds the single KSEF_SYNC lock row with epoch 0 and no owner. On later connects the
            // primary-key conflict is ignored, so an existing row keeps its owner, lease and epoch
            // rather than being reset. It must follow the CREATE TABLE above.
            st.execute("INSERT OR IGNORE INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)");
        }

        // ========== BOOTSTRAP SŁOWNIKÓW APLIKACYJNYCH ==========
        bootstrapDicts();

        // Built after bootstrapDicts, because the view's subqueries read app_dictionaries and its
        // joins read the definition tables created above.
        try (Statement st = connection.createStatement()) {
            // Dropped again immediately before creation so the plain CREATE VIEW, which has no IF
            // NOT EXISTS, cannot fail on a view that already exists.
            st.execute("DROP VIEW IF EXISTS view_ksef_invoices");
            // Produces one row per invoice context, not per invoice: id is the context id, so an
            // invoice linked to two NIPs or directions appears twice. The INNER JOIN drops
            // contexts whose invoice is missing, while the LEFT JOINs keep rows with an unknown
            // currency, kind or direction and return NULL codes. Each _text subquery is NULL when
            // the index has no dictionary entry. The WHERE clause keeps invoices with a NULL
            // fa_schema_id, but hides one with fa_schema_id 3 when schema row 3 has supported = 0.
            st.execute("CREATE VIEW view_ksef_invoices AS\n"
                + "SELECT c.id              AS id,\n"
                + "       c.firma_nip       AS nip,\n"
                + "       i.ksef_nr         AS ksef_nr,\n"
                + "       i.nr_faktury      AS nr_faktury,\n"
                + "       i.data_wyst       AS data_wyst,\n"
                + "       i.data_ksef       AS data_ksef,\n"
                + "       c.termin_platnosci AS termin_platnosci,\n"
                + "       c.nr_rachunku     AS nr_rachunku,\n"
                + "       i.wystawca        AS wystawca,\n"
                + "       i.wystawca_nip    AS wystawca_nip,\n"
                + "       i.nabywca         AS nabywca,\n"
                + "       i.nabywca_nip     AS nabywca_nip,\n"
                + "       i.kwota_netto     AS kwota_netto,\n"
                + "       i.kwota_vat       AS kwota_vat,\n"
                + "       i.kwota_brutto    AS kwota_brutto,\n"
                + "       w.code            AS waluta,\n"
                + "       c.kierunek        AS kierunek,\n"
                + "       k.subject_type    AS subject_type,\n"
                + "       r.code            AS rodzaj,\n"
                + "       i.miesiac         AS miesiac,\n"
                + "       i.czy_korekta     AS czy_korekta,\n"
                + "       i.ma_zalacznik    AS ma_zalacznik,\n"
                + "       c.rozliczenie     AS rozliczenie,\n"
                + "       c.przypisano      AS przypisano,\n"
                + "       c.kategoria       AS kategoria,\n"
                + "       c.notatka         AS notatka,\n"
                + "       c.forma_platnosci AS forma_platnosci,\n"
                + "       c.opis_platnosci  AS opis_platnosci,\n"
                + "       c.data_zaplaty    AS data_zaplaty,\n"
                + "       c.invoice_id      AS invoice_id,\n"
                + "       c.created_at      AS created_at,\n"
                + "       c.updated_at      AS updated_at,\n"
                + "       (SELECT value FROM app_dictionaries WHERE dict_type='rozliczenie' AND idx=c.rozliczenie) AS rozliczenie_text,\n"
                + "       (SELECT value FROM app_dictionaries WHERE dict_type='przypisano'  AND idx=c.przypisano)  AS przypisano_text,\n"
                + "       (SELECT value FROM app_dictionaries WHERE dict_type='kategoria'   AND idx=c.kategoria)   AS kategoria_text\n"
                + "FROM ksef_invoice_contexts c\n"
                + "INNER JOIN ksef_invoices i ON i.id = c.invoice_id\n"
                + "LEFT  JOIN ksef_def_waluty w  ON w.id = i.waluta_id\n"
                + "LEFT  JOIN ksef_def_rodzaje_faktur r ON r.id = i.rodzaj_id\n"
                + "LEFT  JOIN ksef_def_kierunki k ON k.id = c.kierunek\n"
                + "WHERE (i.fa_schema_id IS NULL\n"
                + "    OR i.fa_schema_id IN (SELECT id FROM ksef_def_schema WHERE supported = 1))");
        }

        // Runs after the dictionaries are seeded and the view is rebuilt, and before migrations,
        // so it sees the dictionary rows present at that point in the sequence.
        refreshDictCaches();

        // ========== MIGRACJE SCHEMATU ==========
        SchemaMigrator.migrate(connection, false);

        // Reached only when every earlier step succeeded; on any exception the method exits before
        // this log line, with connection already assigned.
        AppLogger.info("[SqliteRepo] Połączono: " + dbPath);
    }

    // ======================================================================
    /*
     * Backs the Repository interface with a SQLite connection. It seeds fixed dictionary rows and a
     * default administrator account, keeps three code-to-id maps that mirror the ksef_def_waluty,
     * ksef_def_rodzaje_faktur and ksef_def_schema tables, and turns codes into ids, inserting any
     * missing code as a new row. It also reads dictionary labels, FA schemas and company settings into
     * ordered collections. Every database error is logged through AppLogger and replaced by a fallback
     * value, such as a default id or an empty or partly filled collection, so callers never see an
     * exception.
     */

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
                cache.put(rs.getString("code"), rs.getShort("id"));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] refreshDictCaches waluty: " + e.getMessage());
        }

        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT id, code FROM ksef_def_rodzaje_faktur")) {
            while (rs.next()) {
                altCache.put(rs.getString("code"), rs.getShort("id"));
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] refreshDictCaches rodzaje: " + e.getMessage());
        }


        try (var st = connection.createStatement();
             var rs = st.executeQuery("SELECT id, code FROM ksef_def_schema")) {
            while (rs.next()) {
                cache2.put(rs.getString("code"), rs.getShort("id"));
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
                // label_pl is left NULL, so loadKsefDict leaves out codes created here.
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
    public short getOrCreateFaSchemaId(String code) {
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
    public Map<String, String> loadKsefDict(String tableName) {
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
    public Map<String, KindFlags> loadFaSchemas() {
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
    public List<KsefConfig> loadCompanies() {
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

    // ======================================================================
    /*
     * Stores companies and reads KSeF invoices and their aggregates through one SQLite connection held
     * by the object. Company methods write app_companies directly, while every invoice read goes to
     * view_ksef_invoices. Filtered reads run buildFilterClause to get a WHERE fragment plus a matching
     * ordered parameter list, then buildOrderClause, then bindParameters. Nearly every method catches
     * its own exceptions, logs them, and returns 0, an empty collection or whatever rows were already
     * read, so callers never see an SQLException.
     */

    /**
     * Returns the generated row id, or 0 when the insert fails or no key comes back, so 0 means
     * nothing was added.
     */
    @Override
    public int insertCompany(KsefConfig cfg, int sortOrder) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO app_companies (nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order) VALUES (?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, cfg.nip);
            ps.setString(2, cfg.displayName);
            ps.setString(3, cfg.token);
            ps.setString(4, cfg.fetchFrom);
            // The four sync flags are stored as 1 or 0 integers in the fetch_subject1..3 and
            // fetch_authorized columns, in that order.
            ps.setInt(5, cfg.syncIssued ? 1 : 0);
            ps.setInt(6, cfg.syncReceived ? 1 : 0);
            ps.setInt(7, cfg.syncThird ? 1 : 0);
            ps.setInt(8, cfg.syncAuthorized ? 1 : 0);
            ps.setInt(9, sortOrder);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] insertCompany: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Overwrites every column of the row whose id equals cfg.id; if no row has that id, nothing
     * changes and nothing is reported.
     */
    @Override
    public void updateCompany(KsefConfig cfg, int sortOrder) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE app_companies SET nip=?, name=?, token=?, fetch_from=?, fetch_subject1=?, fetch_subject2=?, fetch_subject3=?, fetch_authorized=?, sort_order=? WHERE id=?")) {
            ps.setString(1, cfg.nip);
            ps.setString(2, cfg.displayName);
            ps.setString(3, cfg.token);
            ps.setString(4, cfg.fetchFrom);
            ps.setInt(5, cfg.syncIssued ? 1 : 0);
            ps.setInt(6, cfg.syncReceived ? 1 : 0);
            ps.setInt(7, cfg.syncThird ? 1 : 0);
            ps.setInt(8, cfg.syncAuthorized ? 1 : 0);
            ps.setInt(9, sortOrder);
            ps.setInt(10, cfg.id);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] updateCompany: " + e.getMessage());
        }
    }

    @Override
    public void deleteCompany(int id) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM app_companies WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] deleteCompany: " + e.getMessage());
        }
    }

    /**
     * Safe to call when the connection is null or already closed; the info line is logged in every
     * case that doesn't throw.
     */
    @Override
    public void disconnect() {
        try {
            if (connection != null && !connection.isClosed()) {
                try (Statement st = connection.createStatement()) {
                    // TRUNCATE writes the WAL contents back into the main database file and
                    // empties the WAL. A failure here is only logged, so the close below still
                    // runs.
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                } catch (Exception e) {
                    AppLogger.warn("[SqliteRepo] wal_checkpoint przy close: " + e.getMessage());
                }
                connection.close();
            }
            AppLogger.info("[SqliteRepo] Połączenie zamknięte.");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] Błąd zamknięcia", e);
        }
    }

    // --- Queries ---

    @Override
    public List loadInvoices(String nip) {
        // The company NIP goes through digitsOnly before binding; results are newest first by
        // data_wyst.
        return queryInvoices(
                "SELECT * FROM view_ksef_invoices WHERE nip = ? ORDER BY data_wyst DESC",
                digitsOnly(nip), null, null);
    }

    @Override
    public List loadInvoicesByPeriod(String nip, String from, String to) {
        // from and to are passed to queryInvoices together with SQL whose two date placeholders
        // are the lower and upper bounds on data_wyst.
        return queryInvoices(
                "SELECT * FROM view_ksef_invoices WHERE nip = ? AND data_wyst >= ? AND data_wyst <= ? ORDER BY data_wyst DESC",
                digitsOnly(nip), from, to);
    }

    /**
     * A limit of -1 turns paging off, so every matching row is returned.
     */
    @Override
    public List loadInvoicesByFilter(ImportFilter f) {
        return loadInvoicesPage(f, -1, 0);
    }

    /**
     * limit <= 0 means no LIMIT/OFFSET clause is added and offset is ignored.
     */
    @Override
    public List loadInvoicesPage(ImportFilter f, int limit, int offset) {
        // An empty (non-null) set would yield "IN ()", so the query is skipped and an empty result
        // returned; null sets mean no restriction.
        if (f.allowedNips != null && f.allowedNips.isEmpty()) return new ArrayList<>();
        if (f.allowedLevels != null && f.allowedLevels.isEmpty()) return new ArrayList<>();

        List params = new ArrayList<>();
        String where = buildFilterClause(f, params);
        String order = buildOrderClause(f);

        String sql = "SELECT * FROM view_ksef_invoices WHERE " + where + " " + order;
        if (limit > 0) sql += " LIMIT ? OFFSET ?";

        List invoices = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Filter values take placeholders 1..n in the order buildFilterClause added them.
            bindParameters(ps, params, 1);
            if (limit > 0) {
                // The paging values follow the filter values. For example, 2 allowed NIPs, 2
                // allowed levels, month, a fixed direction and a search text give 2+2+1+1+12 = 18
                // parameters, so LIMIT binds at 19 and OFFSET at 20.
                ps.setInt(params.size() + 1, limit);
                ps.setInt(params.size() + 2, offset);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InvoiceQuery inv = readInvoiceRecord(rs);
                    // Each record also gets the row's nip, because a filter can span several
                    // companies.
                    inv.firmNip = rs.getString("nip");
                    invoices.add(inv);
                }
            }
        } catch (Exception e) {
            // An exception part way through the loop still returns the rows collected so far.
            AppLogger.logError("[SqliteRepo] getInvoices(filter)", e);
        }
        return invoices;
    }

    /**
     * Uses the same WHERE clause as loadInvoicesPage, so the count matches the total number of
     * rows those pages can return.
     */
    @Override
    public int countInvoices(ImportFilter f) {
        if (f.allowedNips != null && f.allowedNips.isEmpty()) return 0;
        if (f.allowedLevels != null && f.allowedLevels.isEmpty()) return 0;

        List params = new ArrayList<>();
        String where = buildFilterClause(f, params);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM view_ksef_invoices WHERE " + where)) {
            bindParameters(ps, params, 1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] countInvoices(filter)", e);
        }
        return 0;
    }

    /**
     * Appends to params in exactly the order the placeholders appear, which bindParameters relies
     * on. Starting from "1=1" lets every condition be added with a plain " AND".
     */
    private String buildFilterClause(ImportFilter f, List params) {
        StringBuilder sb = new StringBuilder("1=1");
        if (f.companyNip != null) {
            sb.append(" AND nip=?");
            // When companyNip is set, its digitsOnly value is compared with nip and allowedNips is
            // ignored.
            params.add(digitsOnly(f.companyNip));
        } else if (f.allowedNips != null) {
            sb.append(" AND nip IN (");
            boolean first = true;
            // One placeholder per element. The unchecked cast means a set holding anything but
            // String fails here with a ClassCastException, which the caller's catch logs.
            for (String id : (Set<String>) f.allowedNips) {
                if (!first) sb.append(",");
                sb.append("?");
                params.add(digitsOnly(id));
                first = false;
            }
            sb.append(")");
        }
        // Dozwolone kierunki faktur.
        if (f.allowedLevels != null) {
            // Integer elements are bound with setInt by bindParameters.
            sb.append(" AND kierunek IN (");
            boolean first = true;
            for (Integer id : f.allowedLevels) {
                if (!first) sb.append(",");
                sb.append("?");
                params.add(id);
                first = false;
            }
            sb.append(")");
        }
        // month is matched exactly against miesiac, not as a range.
        if (f.month != null) {
            sb.append(" AND miesiac=?");
            params.add(f.month);
        }
        // Filtr kierunku: -2 = oba kierunki (0 i 1), >= 0 = konkretny kierunek.
        if (f.direction == -2) {
            // The 0 and 1 are written straight into the SQL, so no parameter is added in this
            // branch. Values below -2, and -1, add no direction condition.
            sb.append(" AND kierunek IN (").append(0)
                    .append(",").append(1).append(")");
        } else if (f.direction >= 0) {
            sb.append(" AND kierunek=?");
            params.add(f.direction);
        }
        // Wyszukiwanie tekstowe (LIKE) po kolumnach tekstowych i kwotach.
        if (f.searchText != null && !f.searchText.trim().isEmpty()) {
            // The original text, not the trimmed one, is lowercased and wrapped in %, so
            // surrounding spaces stay in the pattern. A % or _ typed by the user still works as a
            // LIKE wildcard.
            String pat = "%" + f.searchText.toLowerCase() + "%";
            sb.append(" AND (LOWER(ksef_nr) LIKE ?"
                    + " OR LOWER(nr_faktury) LIKE ?"
                    + " OR LOWER(wystawca) LIKE ?"
                    + " OR LOWER(wystawca_nip) LIKE ?"
                    + " OR LOWER(nabywca) LIKE ?"
                    + " OR LOWER(nabywca_nip) LIKE ?"
                    + " OR LOWER(termin_platnosci) LIKE ?"
                    + " OR LOWER(data_wyst) LIKE ?"
                    + " OR LOWER(notatka) LIKE ?"
                    + " OR LOWER(CAST(kwota_netto AS TEXT)) LIKE ?"
                    + " OR LOWER(CAST(kwota_brutto AS TEXT)) LIKE ?"
                    + " OR LOWER(CAST(kwota_vat AS TEXT)) LIKE ?"
                    + ")");
            // The same pattern is bound twelve times, once for each LIKE in the OR group above.
            for (int i = 0; i < 12; i++) params.add(pat);
        }
        return sb.toString();
    }

    private String buildOrderClause(ImportFilter f) {
        // A negative sortColumn keeps the default newest-first order and ignores sortAscending.
        if (f.sortColumn < 0) return "ORDER BY data_wyst DESC";
        // sortAscending picks ascending. For example, sortColumn 9 with sortAscending true gives
        // "ORDER BY kwota_netto ASC".
        return "ORDER BY " + columnName(f.sortColumn) + (f.sortAscending ? " ASC" : " DESC");
    }

    /**
     * Integer values use setInt and every other value is cast to String, so params may hold only
     * Integer or String. A null is passed on as a null string.
     */
    private void bindParameters(PreparedStatement ps, List params, int startIndex) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object val = params.get(i);
            if (val instanceof Integer) ps.setInt(startIndex + i, (Integer) val);
            else ps.setString(startIndex + i, (String) val);
        }
    }

    /**
     * Maps an order-by index to SQL. Column names come only from this fixed table, never from the
     * caller's input. Indexes 0, 4 and anything outside 1..19 fall back to data_wyst.
     */
    private static String columnName(int col) {
        switch (col) {
            case 1: return "nip";
            case 2: return "ksef_nr";
            case 3: return "nr_faktury";
            case 4: return "data_wyst";
            case 5: return "wystawca";
            case 6: return "wystawca_nip";
            case 7: return "nabywca";
            case 8: return "nabywca_nip";
            case 9: return "kwota_netto";
            case 10: return "kwota_vat";
            case 11: return "kwota_brutto";
            case 12: return "termin_platnosci";
            case 13: return "rozliczenie_text";
            case 14: return "przypisano_text";
            case 15: return "kategoria_text";
            case 16: return "notatka";
            case 17: return "kierunek";
            // Kontrahent: druga strona faktury względem NIP firmy.
            case 18: return "CASE WHEN nip=wystawca_nip THEN nabywca WHEN nip=nabywca_nip THEN wystawca WHEN kierunek=1 THEN nabywca ELSE wystawca END";
            // If nip matches neither party's NIP, kierunek 1 picks the buyer and any other value
            // picks the issuer. Case 19 makes the same choice for the NIP instead of the name.
            case 19: return "CASE WHEN nip=wystawca_nip THEN nabywca_nip WHEN nip=nabywca_nip THEN wystawca_nip WHEN kierunek=1 THEN nabywca_nip ELSE wystawca_nip END";
            default: return "data_wyst";
        }
    }

    // --- Aggregation queries ---

    @Override
    public Map getFirmSums() {
        // Maps nip to eight doubles: count, net, VAT and gross sums, then issued count and gross
        // (kierunek=1), then received count and gross (kierunek<>1). Rows whose kierunek is NULL
        // count toward neither side.
        Map result = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT nip, COUNT(*) AS cnt, COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat, COALESCE(SUM(kwota_brutto),0) AS brutto, SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued, COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued, SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received, COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received FROM view_ksef_invoices GROUP BY nip");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The counts are read as doubles so that all eight values fit in one array.
                result.put(rs.getString("nip"), new double[]{rs.getDouble("cnt"), rs.getDouble("netto"), rs.getDouble("vat"), rs.getDouble("brutto"), rs.getDouble("cnt_issued"), rs.getDouble("brutto_issued"), rs.getDouble("cnt_received"), rs.getDouble("brutto_received")});
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getFirmSums", e);
        }
        return result;
    }

    @Override
    public Map getFirmMonthStats() {
        // Maps each nip to a list of InvoiceSummary, one per miesiac. Because rows arrive sorted
        // by nip and then miesiac descending, each list runs from the newest month to the oldest,
        // and the map keeps nip order.
        Map result = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT nip, miesiac, COUNT(*) AS cnt, COALESCE(SUM(kwota_brutto),0) AS brutto, COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat, SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued, COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued, SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received, COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received FROM view_ksef_invoices GROUP BY nip, miesiac ORDER BY nip, miesiac DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String nip = rs.getString("nip");
                InvoiceSummary fms = new InvoiceSummary();
                // The miesiac value fills both invoiceNumber and currency.
                fms.month = rs.getString("miesiac");
                fms.monthLabel = fms.month;
                fms.invoiceCount = rs.getInt("cnt");
                fms.netTotal = rs.getDouble("netto");
                fms.vatTotal = rs.getDouble("vat");
                fms.grossTotal = rs.getDouble("brutto");
                fms.issuedCount = rs.getInt("cnt_issued");
                fms.issuedGross = rs.getDouble("brutto_issued");
                fms.receivedCount = rs.getInt("cnt_received");
                fms.receivedGross = rs.getDouble("brutto_received");
                ((List) result.computeIfAbsent(nip, (Function<String, List>) k -> new ArrayList<>())).add(fms);
            }
        } catch (Exception e) {
            // On failure the map holds every group read before the error.
            AppLogger.logError("[SqliteRepo] getFirmMonthStats", e);
        }
        return result;
    }

    // ======================================================================
    /*
     * Stores and reads invoice data in SQLite through one JDBC connection, spread over ksef_invoices
     * (one row per ksef_nr), ksef_invoice_contexts (one row per invoice, company NIP and kierunek) and
     * ksef_invoice_xml (gzip-compressed XML linked by invoice id), with counts and number lists read
     * from view_ksef_invoices. saveAll is the write path: in one transaction it upserts each invoice
     * row, reads back its id and upserts the matching context row. The user-edited context fields
     * (rozliczenie, przypisano, kategoria, notatka) are only initialised there. They are later changed
     * by updateUserFieldsForCompany, clampDictIndices and remapDictIndices. Every method catches its own exceptions, logs them
     * and returns an empty, zero or null result instead of throwing.
     */

    @Override public int countByCompany(String nip) {
        // The NIP goes through digitsOnly before binding, as in every company-filtered method here
        // except queryInvoices. The result is 0 both when nothing matches and when the query
        // fails, so callers cannot tell the two apart.
        String sql = "SELECT COUNT(*) FROM view_ksef_invoices WHERE nip=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] countInvoices", e); }
        return 0;
    }

    @Override public int countMissingXml(String nip) {
        // Counts the company's invoices that have no XML row yet. The correlated NOT EXISTS goes
        // through ksef_invoices by ksef_nr because ksef_invoice_xml is linked only by invoice id.
        String sql =
                "SELECT COUNT(*) FROM view_ksef_invoices v WHERE v.nip=? " +
                        "AND NOT EXISTS (" +
                        "SELECT 1 FROM ksef_invoice_xml x " +
                        "INNER JOIN ksef_invoices i ON i.id=x.invoice_id " +
                        "WHERE i.ksef_nr=v.ksef_nr" +
                        ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] countMissingXml", e); }
        return 0;
    }

    @Override public Set<String> getKsefNrs(String nip) {
        // Being a set, repeated ksef_nr values from the view collapse to one. On a query error,
        // the values read before it are still returned.
        Set<String> result = new HashSet<>();
        String sql = "SELECT ksef_nr FROM view_ksef_invoices WHERE nip=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(rs.getString(1));
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] getKsefNrs", e); }
        return result;
    }

    @Override public void clampDictIndices(int rozliczeniaLen, int przypisanoLen, int kategoriaLen) {
        // Indeksy spoza zakresu slownikow sa zerowane.
        String sql =
                "UPDATE ksef_invoice_contexts SET "
                        + "rozliczenie = CASE WHEN rozliczenie >= ? THEN 0 ELSE rozliczenie END, "
                        + "przypisano  = CASE WHEN przypisano  >= ? THEN 0 ELSE przypisano  END, "
                        + "kategoria   = CASE WHEN kategoria   >= ? THEN 0 ELSE kategoria   END "
                        + "WHERE rozliczenie >= ? OR przypisano >= ? OR kategoria >= ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Each length is bound twice, once as the CASE threshold and once in the WHERE filter,
            // which matches the six placeholders in order. Example: with rozliczeniaLen 3, a row
            // holding rozliczenie 5 becomes 0, while its przypisano 1 stays as long as
            // przypisanoLen is above 1. Rows with all three indices in range are excluded by the
            // WHERE.
            ps.setInt(1, rozliczeniaLen);
            ps.setInt(2, przypisanoLen);
            ps.setInt(3, kategoriaLen);
            ps.setInt(4, rozliczeniaLen);
            ps.setInt(5, przypisanoLen);
            ps.setInt(6, kategoriaLen);
            ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] clampDictIndices", e); }
    }

    @Override public void remapDictIndices(int[] rozliczeniaRemap, int[] przypisanoRemap, int[] kategoriaRemap) {
        String sql = buildInvoiceContextUpdate(rozliczeniaRemap, przypisanoRemap, kategoriaRemap);
        // No parameters are bound, so a plain Statement runs the SQL as built. A null result means
        // there is nothing to remap, and the method returns without touching the database.
        if (sql == null) return;
        try (Statement s = connection.createStatement()) {
            int cnt = s.executeUpdate(sql);
            // Only a non-zero row count is logged.
            if (cnt > 0) AppLogger.info("[SqliteRepo] remapDictIndices zaktualizowano " + cnt + " wierszy");
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] remapDictIndices", e); }
    }

    /**
     * Runs caller-supplied SQL whose first placeholder is the company NIP. When odDate is
     * non-null, the second and third placeholders are the date range, so the SQL must carry one or
     * three placeholders to match. The nip is bound as given, without digitsOnly.
     */
    private List<InvoiceQuery> queryInvoices(
            String sql, String nip, String odDate, String doDate) {

        List<InvoiceQuery> list = new ArrayList<>();

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, nip);
            if (odDate != null) {
                ps.setString(2, odDate);
                ps.setString(3, doDate);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InvoiceQuery inv = readInvoiceRecord(rs);
                    // Records read without K get the requested nip filled in, so every returned
                    // item carries a company value.
                    if (inv.firmNip == null) inv.firmNip = nip;
                    list.add(inv);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getInvoices " + nip, e);
        }
        return list;
    }

    @Override public void saveInvoice(InvoiceQuery inv, String nip) {
        // Delegates to saveAll, so a single record goes through the same transaction, id lookup
        // and context upsert.
        saveAll(Collections.singletonList(inv), nip);
    }

    // synchronized, like every method here that turns auto-commit off: the scheduler's parallel jobs
    // share this one connection, and one job's commit must not end another job's transaction.
    @Override public synchronized void saveAll(List<InvoiceQuery> invoices, String nip) {
        // Null or empty input returns before any statement is prepared or auto-commit is changed.
        if (invoices == null || invoices.isEmpty()) return;
        String from = digitsOnly(nip);   // NIP firmy zachowywany do bindu na ksef_invoice_contexts.firma_nip.
        // One timestamp covers the whole batch, so every row written in this call shares it. On
        // conflict, neither upsert touches created_at, so existing rows keep their first value.
        String now = currentTimestamp();

        // Notatka: pusty string w user fields, bo saveAll tu nie dostaje user info.
        String upsertInvoiceSql =
                "INSERT INTO ksef_invoices ("
                        + "ksef_nr, nr_faktury, data_wyst, data_ksef, "
                        + "wystawca, wystawca_nip, "
                        + " nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, "
                        + "waluta_id, "
                        + " rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, "
                        + "created_at, updated_at) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        + "ON CONFLICT(ksef_nr) DO UPDATE SET "
                        + "  nr_faktury=excluded.nr_faktury, data_wyst=excluded.data_wyst, "
                        + "  data_ksef=excluded.data_ksef, wystawca=excluded.wystawca, "
                        + "  wystawca_nip=excluded.wystawca_nip, nabywca=excluded.nabywca, "
                        + "  nabywca_nip=excluded.nabywca_nip, kwota_netto=excluded.kwota_netto, "
                        + "  kwota_vat=excluded.kwota_vat, kwota_brutto=excluded.kwota_brutto, "
                        + "  waluta_id=excluded.waluta_id, rodzaj_id=excluded.rodzaj_id, "
                        + "  fa_schema_id=excluded.fa_schema_id, miesiac=excluded.miesiac, "
                        + "  czy_korekta=excluded.czy_korekta, ma_zalacznik=excluded.ma_zalacznik, "
                        + "  updated_at=excluded.updated_at";

        // On a conflict over (invoice_id, firma_nip, kierunek), only the payment metadata and
        // updated_at are replaced. The zeros and empty notatka bound below therefore reach only
        // context rows inserted for the first time.
        String upsertContextSql =
                "INSERT INTO ksef_invoice_contexts ("
                        + "invoice_id, firma_nip, kierunek, "
                        + "rozliczenie, przypisano, "
                        + " kategoria, notatka, "
                        + "termin_platnosci, nr_rachunku, "
                        + " forma_platnosci, "
                        + "opis_platnosci, data_zaplaty, "
                        + "created_at, updated_at) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        + "ON CONFLICT(invoice_id, firma_nip, kierunek) DO UPDATE SET "
                        // NIE nadpisuj user fields - tylko metadane:
                        + "  termin_platnosci=excluded.termin_platnosci, "
                        + "  nr_rachunku=excluded.nr_rachunku, "
                        + "  forma_platnosci=excluded.forma_platnosci, "
                        + "  opis_platnosci=excluded.opis_platnosci, "
                        + "  data_zaplaty=excluded.data_zaplaty, "
                        + "  updated_at=excluded.updated_at";

        try {
            try {
                // Auto-commit is off so the whole batch commits or rolls back together. An
                // exception for any one record rolls back every record in the list.
                connection.setAutoCommit(false);
                try (PreparedStatement psInv = connection.prepareStatement(upsertInvoiceSql);
                        PreparedStatement psCtx = connection.prepareStatement(upsertContextSql)) {

                    // id faktury odczytywany po upsert.
                    String findIdSql = "SELECT id FROM ksef_invoices WHERE ksef_nr = ?";
                    // psFind is prepared once and reused for each record. The id is read back by
                    // ksef_nr, so it is the same whether the upsert inserted or updated the row.
                    try (PreparedStatement psFind = connection.prepareStatement(findIdSql)) {
                        for (InvoiceQuery inv : invoices) {
                            // The currency and type ids are resolved inside the open transaction,
                            // before the binding starts.
                            short walutaId  = getOrCreateWalutaId2(inv.currency);
                            short rodzajId  = getOrCreateRodzajId2(inv.documentKind);
                            short schemaId  = getOrCreateFaSchemaId(inv.formCode);

                            int pi = 1;
                            psInv.setString(pi++, inv.ksefNumber);                       // ksef_nr
                            psInv.setString(pi++, inv.invoiceNumber);                       // nr_faktury
                            psInv.setString(pi++, inv.issueDate);                       // data_wyst
                            psInv.setString(pi++, inv.ksefDate);                       // data_ksef
                            psInv.setString(pi++, inv.issuerName);                       // wystawca
                            psInv.setString(pi++, digitsOnly(inv.issuerNip));           // wystawca_nip
                            psInv.setString(pi++, inv.recipientName);                       // nabywca
                            psInv.setString(pi++, digitsOnly(inv.recipientNip));           // nabywca_nip
                            psInv.setDouble(pi++, inv.netAmount);                       // kwota_netto
                            psInv.setDouble(pi++, inv.vatAmount);                       // kwota_vat
                            psInv.setDouble(pi++, inv.grossAmount);                       // kwota_brutto
                            psInv.setShort(pi++, walutaId);
                            psInv.setShort(pi++, rodzajId);
                            // A schema id of 0 or less is stored as NULL, not as a number. For
                            // example, getOrCreateFaSchemaId giving 0 binds SMALLINT NULL for fa_schema_id.
                            if (schemaId > 0) psInv.setShort(pi++, schemaId);
                            else              psInv.setNull(pi++, java.sql.Types.SMALLINT);
                            psInv.setString(pi++, inv.month);                       // miesiac
                            psInv.setInt(pi++, inv.isCorrection ? 1 : 0);                  // czy_korekta
                            psInv.setInt(pi++, inv.hasAttachments ? 1 : 0);                  // ma_zalacznik
                            psInv.setString(pi++, now);                         // created_at
                            psInv.setString(pi++, now);                         // updated_at
                            psInv.executeUpdate();

                            psFind.setString(1, inv.ksefNumber);
                            long invoiceId;
                            try (ResultSet rs = psFind.executeQuery()) {
                                if (!rs.next()) {
                                    // Nie powinno sie zdarzyc po upsert.
                                    AppLogger.warn("[SqliteRepo] Brak invoice_id po UPSERT dla " + inv.ksefNumber);
                                    // If the id cannot be found, only this record's context row is
                                    // skipped, with a warning. The batch goes on and still
                                    // commits.
                                    continue;
                                }
                                invoiceId = rs.getLong(1);
                            }

                            int j = 1;
                            psCtx.setLong(j++, invoiceId);
                            psCtx.setString(j++, from);                         // firma_nip
                            psCtx.setInt(j++, inv.roleCode);                           // kierunek
                            // rozliczenie/przypisano/kategoria -> domyslny 0
                            // (user-edited flagi, saveAll je tylko inicjalizuje).
                            psCtx.setInt(j++, 0);
                            psCtx.setInt(j++, 0);
                            psCtx.setInt(j++, 0);
                            psCtx.setString(j++, "");                           // notatka
                            psCtx.setString(j++, inv.dueDate);                        // termin_platnosci
                            psCtx.setString(j++, inv.bankAccount);                        // nr_rachunku
                            psCtx.setString(j++, inv.paymentForm);                        // forma_platnosci
                            psCtx.setString(j++, inv.paymentDescription);                        // opis_platnosci
                            psCtx.setString(j++, inv.paymentDate);                        // data_zaplaty
                            psCtx.setString(j++, now);                          // created_at
                            psCtx.setString(j++, now);                          // updated_at
                            psCtx.executeUpdate();
                        }
                    }
                }
                connection.commit();
                // bumpWatermark is reached only after a successful commit, with the key
                // SchemaSql.invoiceScopeKey builds from the normalised NIP.
                bumpWatermark(SchemaSql.invoiceScopeKey(from));
            } catch (Exception ex) {
                AppLogger.logError("[SqliteRepo] saveInvoices " + from, ex);
                // A failed rollback is swallowed, so the logged error stays the original one.
                try { connection.rollback(); } catch (Exception ignored) {}
                // Dictionary rows inserted in this transaction are gone, so the maps are reloaded.
                refreshDictCaches();
            }
        } finally {
            // Auto-commit is restored in finally on every path, including when
            // setAutoCommit(false) itself fails.
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes nothing and only logs a warning, because context rows are keyed by firma_nip and no
     * NIP arrives here. To store these values, callers must use updateUserFieldsForCompany.
     */
    @Override public void saveInvoiceMeta(String ksefNr, int rozliczeniaIndex,
            int przypisanoIndex, String notatka) {
        // Schema 3-table: bez nipu nie da sie zlokalizowac (firma_id, invoice_id) w contexts.
        AppLogger.warn("[SqliteRepo] updateUserFields BEZ nipu — pomin (3-table model wymaga firma_nip). ksef_nr=" + ksefNr);
    }

    @Override public void saveInvoiceStatus(String ksefNr, int rozliczeniaIndex,
            int przypisanoIndex, int kategoriaIndex, String notatka) {
        // Like saveInvoiceMeta, this stores nothing, kategoria included.
        AppLogger.warn("[SqliteRepo] updateUserFields(full) BEZ nipu — pomin. ksef_nr=" + ksefNr);
    }

    @Override public void updateUserFieldsForCompany(String ksefNr, String nip,
            int rozliczeniaIndex, int przypisanoIndex, int kategoriaIndex, String notatka) {
        // 3-table: UPDATE w ksef_invoice_contexts (per invoice_id+firma_nip)
        // z sub-query do ksef_invoices.id po ksef_nr.
        String sql =
                "UPDATE ksef_invoice_contexts SET "
                        + "rozliczenie=?, przypisano=?, kategoria=?, notatka=?, updated_at=? "
                        + "WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?) "
                        + "  AND firma_nip = ?";
        // The WHERE filters on invoice and company but not on kierunek, so every direction's
        // context for that company gets the same values. An unknown ksef_nr makes the sub-query
        // NULL, and then no row matches; this is not reported.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rozliczeniaIndex);
            ps.setInt(2, przypisanoIndex);
            ps.setInt(3, kategoriaIndex);
            // A null note is stored as an empty string, the same value saveAll starts with.
            ps.setString(4, notatka != null ? notatka : "");
            ps.setString(5, currentTimestamp());
            ps.setString(6, ksefNr);
            ps.setString(7, digitsOnly(nip));
            ps.executeUpdate();
            // bumpWatermark runs whenever the UPDATE completes without error, even when it changed no
            // rows.
            bumpWatermark("user_fields");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] updateUserFieldsForCompany " + ksefNr + " nip=" + nip, e);
        }
    }

    @Override public int countNew(List<InvoiceQuery> invoices, String nip) {
        if (invoices == null || invoices.isEmpty()) return 0;
        // Only reads. It returns how many of the given records have no context row for this
        // company yet; for example, three records of which one already has a context give 2.
        String from = digitsOnly(nip);

        // Liczy faktury, ktore nie maja jeszcze kontekstu dla tej firmy.
        int deleted = 0;
        String sql = "SELECT 1 FROM ksef_invoice_contexts c "
                + "INNER JOIN ksef_invoices i ON i.id = c.invoice_id "
                + "WHERE i.ksef_nr = ? AND c.firma_nip = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (InvoiceQuery rec : invoices) {
                // Records without a ksefNumber are skipped and not counted.
                if (rec.ksefNumber == null) continue;
                ps.setString(1, rec.ksefNumber);
                ps.setString(2, from);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) deleted++;
                }
            }
        } catch (Exception ex) { AppLogger.logError("[SqliteRepo] countNew", ex); }
        // On an error, the count reached so far is returned.
        return deleted;
    }

    @Override public String getXml(String ksefNr) {
        String sql = "SELECT x.xml_content FROM ksef_invoice_xml x "
                + "INNER JOIN ksef_invoices i ON i.id = x.invoice_id "
                + "WHERE i.ksef_nr = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ksefNr);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the decompressed XML of the first matching row. It returns null when the
                // invoice has no XML row or when reading or decompression throws.
                if (rs.next()) {
                    // BLOB gzip -> rs.getBytes + GzipCodec.decompress.
                    return GzipCodec.decompress(rs.getBytes(1));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] getXml " + ksefNr, ex);
        }
        return null;
    }

    // ======================================================================
    /*
     * Stores invoice XML and per-company fetch state in an SQLite database through one shared JDBC
     * connection. XML rows are keyed by an invoice id that is looked up from ksef_invoices. Per-nip
     * dates are stored as text in the fixed DATE_PATTERN pattern. Nip arguments pass through digitsOnly
     * before they are used as keys. Every public method catches its own exceptions, logs them through
     * AppLogger and returns a neutral value (nothing, false, 0 or null), so callers cannot tell a
     * failure from an empty result.
     */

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
    public boolean hasXml(String ksefNr) {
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
    public int countXml(String nip) {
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
    public Date getLastFetch(String nip) {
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
                        return new SimpleDateFormat(DATE_PATTERN).parse(text);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getLastFetch " + digits, e);
        }
        return null;
    }

    @Override
    public void setLastFetch(String nip, Date time) {
        String digits = digitsOnly(nip);
        // last_fetch is written with last_ksef_nr always null; like setDateFor, this
        // statement keeps the hwm_* columns that were already in the row.
        String sql = "INSERT INTO ksef_fetch_state (nip, last_fetch, last_ksef_nr)\n"
                + "        VALUES (?, ?, ?)\n"
                + "        ON CONFLICT(nip) DO UPDATE SET last_fetch = excluded.last_fetch, "
                + "last_ksef_nr = excluded.last_ksef_nr";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digits);
            ps.setString(2, new SimpleDateFormat(DATE_PATTERN).format(time));
            ps.setString(3, null);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setLastFetch " + digits, e);
        }
    }

    /** Usuwa stan fetchowy firmy. */
    @Override
    public void clearFetchState(String nip) {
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
                    if (text != null) return new SimpleDateFormat(DATE_PATTERN).parse(text);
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
                ps.setString(1, new SimpleDateFormat(DATE_PATTERN).format(point));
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
    public synchronized int deleteInvoicesUpTo(String nip, Date earliest) {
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

    // ======================================================================
    /*
     * Stores and reads per-company fetch locks and records in SQLite, plus ordered dictionary lists,
     * key/value settings and per-scope change watermarks, all through the single shared connection
     * `connection`. Company identifiers are reduced to their digits before any query, so formatted and bare
     * forms reach the same rows. Multi-statement writes switch off auto-commit, commit or roll back as
     * one unit, and always switch auto-commit back on. Every dictionary or settings write that
     * succeeds then calls `bumpWatermark`, which stamps the current time on a watermark scope that
     * `getChangeWatermarks` returns. Errors are logged and turned into neutral results (0, false, null or an empty
     * collection) rather than thrown.
     */

    @Override
    public synchronized int deleteAllForCompany(String firmaNip) {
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
            connection.setAutoCommit(false);
            try {
                String sql = "DELETE FROM ksef_invoice_contexts WHERE firma_nip=?";
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, nipDigits);
                    usunieto = ps.executeUpdate();
                    AppLogger.info("[SqliteRepository] deleteAll: contexts nip=" + nipDigits + " usunieto " + usunieto);
                }

                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM ksef_sync_job WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                try (PreparedStatement ps = connection.prepareStatement(
                        "DELETE FROM ksef_fetch_lock WHERE nip=?")) {
                    ps.setString(1, nipDigits);
                    ps.executeUpdate();
                }

                connection.commit();
            } catch (Exception e) {
                // Any failure undoes every delete made so far; rethrowing sends control to the
                // outer catch, which logs it and returns 0.
                connection.rollback();
                throw e;
            } finally {
                // Runs on success and failure alike, so later single statements on the shared
                // connection commit on their own again.
                connection.setAutoCommit(true);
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
    public boolean acquireFetchLock(String nip, String owner, int staleAfterSeconds) {
        // Takes the per-NIP fetch lock: a lock left by this host is taken over, a missing one is
        // inserted, and one whose heartbeat is older than staleAfterSeconds is taken over.
        String nipDigits = digitsOnly(nip);
        if (nipDigits.isEmpty() || owner == null) {
            return false;
        }
        String now = currentTimestamp();
        String staleBefore = new SimpleDateFormat(DATE_PATTERN)
                .format(new Date(System.currentTimeMillis() - staleAfterSeconds * 1000L));
        int sep = owner.indexOf(':');
        String host = sep > 0 ? owner.substring(0, sep) : owner;
        try (PreparedStatement re = connection.prepareStatement(SchemaSql.REACQUIRE_FETCH_LOCK);
             PreparedStatement ins = connection.prepareStatement(SchemaSql.INSERT_FETCH_LOCK);
             PreparedStatement stale = connection.prepareStatement(SchemaSql.TAKE_OVER_STALE_FETCH_LOCK)) {
            re.setString(1, owner);
            re.setString(2, now);
            re.setString(3, now);
            re.setString(4, nipDigits);
            re.setString(5, host + ":%");
            if (re.executeUpdate() > 0) return true;
            ins.setString(1, nipDigits);
            ins.setString(2, owner);
            ins.setString(3, now);
            ins.setString(4, now);
            if (ins.executeUpdate() > 0) return true;
            stale.setString(1, owner);
            stale.setString(2, now);
            stale.setString(3, now);
            stale.setString(4, nipDigits);
            stale.setString(5, staleBefore);
            if (stale.executeUpdate() > 0) return true;
            InvoiceRef lock = getFetchLock(nipDigits);
            AppLogger.info("[SqliteRepo] acquireFetchLock nip=" + nipDigits + " zajety przez "
                    + (lock != null ? lock.owner : "?"));
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] acquireFetchLock " + nipDigits, e);
        }
        return false;
    }

    @Override
    public boolean heartbeatFetchLock(String nip, String lockOwner) {
        String nipDigits = digitsOnly(nip);
        if (nipDigits.isEmpty() || lockOwner == null) {
            return false;
        }
        // Refreshes the heartbeat only on the row held by this owner, so a caller cannot extend
        // another owner's lock.
        try (PreparedStatement ps = connection.prepareStatement(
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
        try (PreparedStatement ps = connection.prepareStatement(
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
        try (PreparedStatement ps = connection.prepareStatement(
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

    private static Date parseUtcDate(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(raw);
        } catch (Exception e) {
            return null;
        }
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
    public List<String> getDictionary(String type) {
        List<String> items = new ArrayList<>();
        // Rows come back in the `idx` order written by saveDictionary, so the list keeps its saved
        // order; on error the rows read so far (possibly none) are returned.
        try (PreparedStatement ps = connection.prepareStatement(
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
    public synchronized void saveDictionary(String type, List<String> items) {
        if (type == null || items == null) {
            return;
        }
        try {
            // The whole list is replaced in one transaction, so readers never see the old rows
            // deleted without the new ones inserted.
            connection.setAutoCommit(false);
            try (PreparedStatement del = connection.prepareStatement(
                    "DELETE FROM app_dictionaries WHERE dict_type = ?")) {
                del.setString(1, type);
                del.executeUpdate();
            }
            try (PreparedStatement ins = connection.prepareStatement(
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
            connection.commit();
            // The watermark for this list's scope is bumped only after the commit succeeds; a
            // failed save rolls back and leaves it unchanged.
            bumpWatermark(SchemaSql.dictionaryScopeKey(type));
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] saveDictionary " + type, e);
            // Errors from rollback and from restoring auto-commit are swallowed so the original
            // failure stays the logged one.
            try { connection.rollback(); } catch (Exception ignored) {}
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    @Override
    public boolean isDictionaryEmpty(String type) {
        try (PreparedStatement ps = connection.prepareStatement(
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
        c.ksefNumber = rs.getString("ksef_nr");
        c.invoiceNumber = rs.getString("nr_faktury");
        c.issueDate = rs.getString("data_wyst");
        c.ksefDate = rs.getString("data_ksef");
        c.dueDate = rs.getString("termin_platnosci");
        c.bankAccount = rs.getString("nr_rachunku");
        c.issuerName = rs.getString("wystawca");
        c.issuerNip = rs.getString("wystawca_nip");
        c.recipientName = rs.getString("nabywca");
        c.recipientNip = rs.getString("nabywca_nip");
        c.netAmount = rs.getDouble("kwota_netto");
        c.vatAmount = rs.getDouble("kwota_vat");
        c.grossAmount = rs.getDouble("kwota_brutto");
        c.currency = rs.getString("waluta");
        c.roleCode = rs.getInt("kierunek");
        c.documentKind = rs.getString("rodzaj");
        c.month = rs.getString("miesiac");
        c.isCorrection = rs.getInt("czy_korekta") == 1;
        c.hasAttachments = rs.getInt("ma_zalacznik") == 1;
        c.statusIndex = rs.getInt("rozliczenie");
        c.assigneeIndex = rs.getInt("przypisano");
        c.categoryIndex = getIntOrZero(rs, "kategoria");
        c.note = rs.getString("notatka");
        c.paymentForm = rs.getString("forma_platnosci");
        c.paymentDescription = rs.getString("opis_platnosci");
        c.paymentDate = rs.getString("data_zaplaty");
        return c;
    }

    private static String currentTimestamp() {
        // Uses the default time zone, matching the zone parseDate assumes when reading values
        // back.
        return new java.text.SimpleDateFormat(DATE_PATTERN).format(new Date());
    }

    @Override
    public Map<String, String> getChangeWatermarks() {
        Map<String, String> items = new HashMap<>();
        // Returns every scope with its last change time; a failed query gives a map that is empty
        // or holds only the rows read so far.
        try (PreparedStatement ps = connection.prepareStatement(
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
    public void bumpWatermark(String scope) {
        // A null or empty scope is ignored, so no watermark row is created under an empty key.
        if (scope == null || scope.isEmpty()) {
            return;
        }
        String now = currentTimestamp();
        // Upsert: the first call for a scope inserts it and later calls only move its time forward
        // to now.
        try (PreparedStatement ps = connection.prepareStatement(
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
    public Map<String, String> getAllAppSettings() {
        Map<String, String> items = new HashMap<>();
        // Loads all settings into a fresh map; a failure gives an empty or partly filled map, not
        // an exception.
        try (PreparedStatement ps = connection.prepareStatement(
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
    public void setAppSetting(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        // Upserts the setting under this key; null values are stored as "".
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO app_settings (setting_key, setting_value) VALUES (?, ?) ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value")) {
            ps.setString(1, key);
            ps.setString(2, value != null ? value : "");
            ps.executeUpdate();
            // Bumps the shared "app_settings" watermark only after the upsert succeeded; any
            // failure skips the bump.
            bumpWatermark("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setAppSetting " + key, e);
        }
    }

    @Override
    public synchronized void setAppSettings(Map<String, String> values) {
        // Null or empty input returns before any transaction is opened and bumps no watermark.
        if (values == null || values.isEmpty()) {
            return;
        }
        try {
            connection.setAutoCommit(false);
            // All entries are upserted in one batch and one transaction, so either every entry is
            // saved or none is.
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO app_settings (setting_key, setting_value) VALUES (?, ?) ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value")) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ps.setString(1, entry.getKey());
                    ps.setString(2, entry.getValue() != null ? entry.getValue() : "");
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
            // One watermark bump covers the whole batch, made only after the commit.
            bumpWatermark("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] setAppSettings batch", e);
            try { connection.rollback(); } catch (Exception ignored) {}
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ======================================================================
    // SQLite repository. The members below handle the sync job queue: loading ready jobs, saving and
    // updating job records, and recovering jobs left in a stuck state.
    /*
     * Stores sync jobs in the SQLite table ksef_sync_job, one row per (nip, subject_type) pair, and
     * moves them through their statuses. touch seeds rows and upsertJob upserts them; updateJobStatus and
     * updateJobCheckpoint update a single row; getReadyJobs and countEligibleJobs select rows that are READY with no
     * eligibility or lock time still in the future. recoverStuckJobs and resetOrphanedCycleIds reset rows left in an interrupted
     * state. Every method shares one connection, catches its own exceptions and logs them, so callers
     * get an empty list, null, 0 or no change instead of an exception. Dates are stored as text in
     * DATE_PATTERN.
     */
    // =========================================================================
    // KSeF Sync Queue
    // =========================================================================
    @Override
    public List<SyncJob> getReadyJobs(int maxRows) {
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
        // The pair (nip, subject_type) is unique (upsertJob's ON CONFLICT depends on it), so at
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
    public synchronized void upsertJob(SyncJob job) {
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
                ps.setString( 1, digitsOnly(job.nip));
                ps.setString( 2, job.subjectType);
                // A null kind or status is stored as BACKFILL or READY, so the row always has a
                // mode and a status.
                ps.setString( 3, job.kind != null ? job.kind.name() : JobKind.BACKFILL.name());
                ps.setString( 4, job.status != null ? job.status.name() : JobStatus.READY.name());
                ps.setString( 5, formatDate(job.nextFrom));
                // chunkTo goes to chunk_to and nextPollAt to next_poll_at; readJob reads them
                // back the same way, so the two methods must change together.
                ps.setString( 6, formatDate(job.chunkTo));
                ps.setString( 7, job.operationRef);
                ps.setString( 8, formatDate(job.nextPollAt));
                ps.setString( 9, formatDate(job.nextEligibleAt));
                ps.setInt   (10, job.retryCount);
                ps.setString(11, formatDate(job.lockedUntil));
                ps.setString(12, job.lastError);
                ps.setInt   (13, job.chunkDays);
                // created_at is taken from createdAt when set, else from now. On conflict it is
                // not overwritten.
                ps.setString(14, job.createdAt != null ? formatDate(job.createdAt) : now);
                ps.setString(15, now);
                ps.executeUpdate();
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] upsertJob " + job.nip + "/" + job.subjectType, e);
        }
    }

    @Override
    public void archive(String ownerKey) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM ksef_sync_job WHERE nip=?")) {
            ps.setString(1, digitsOnly(ownerKey));
            int n = ps.executeUpdate();
            if (n > 0)
                AppLogger.info("[SqliteRepo] deleteJobsForNip: usunięto " + n + " job(ów) dla " + ownerKey);
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] deleteJobsForNip: " + e.getMessage());
        }
    }

    @Override
    public void updateJobStatus(String ownerKey, String subjectNamespace,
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
    public void updateJobCheckpoint(String ownerKey, String subjectNamespace,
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
        job.nip       = rs.getString("nip");
        job.subjectType      = rs.getString("subject_type");
        // If mode or status fails to parse, the field stays null and the rest of the row is still
        // read.
        try { job.kind   = JobKind.parse(rs.getString("mode")); }   catch (Exception ignored) {}
        try { job.status = JobStatus.parse(rs.getString("status")); } catch (Exception ignored) {}
        job.nextFrom      = parseDate(rs.getString("next_from"));
        job.chunkTo     = parseDate(rs.getString("chunk_to"));
        job.operationRef        = rs.getString("operation_ref");
        job.nextPollAt    = parseDate(rs.getString("next_poll_at"));
        job.nextEligibleAt     = parseDate(rs.getString("next_eligible_at"));
        job.retryCount      = rs.getInt("retry_count");
        job.lockedUntil   = parseDate(rs.getString("locked_until"));
        job.lastError         = rs.getString("last_error");
        job.chunkDays      = rs.getInt("chunk_days");
        job.createdAt     = parseDate(rs.getString("created_at"));
        job.updatedAt    = parseDate(rs.getString("updated_at"));
        try {
            // getLong returns 0 for SQL NULL, so wasNull tells a stored 0 from NULL and leaves
            // cycleId null for NULL. Any exception here leaves cycleId unset.
            long v = rs.getLong("cycle_id");
            job.cycleId = rs.wasNull() ? null : v;
        } catch (Exception ignored) {}
        return job;
    }

    private String formatDate(Date date) {
        if (date == null) return null;
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Null
        // dates become SQL NULL.
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    @Override
    public int recoverStuckJobs() {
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
    public void resetOrphanedCycleIds() {
        // Once cleared, rows can be counted by countEligibleJobs again, because countEligibleJobs only accepts rows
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
    public int countEligibleJobs(Set allowed) {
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

    // ======================================================================
    /*
     * Keeps the sync job queue, its sync cycles and a single named worker lock in SQLite tables, and
     * builds a batch remapping UPDATE for invoice context columns. A cycle row is inserted as OPEN.
     * Matching unclaimed READY jobs are then stamped with its id, and the cycle becomes RUNNING with
     * the number claimed. Jobs are read back in pages, and each finished job bumps the done count
     * until done reaches planned. Closing the cycle sets it DONE and detaches its jobs. Every method
     * logs and swallows its exceptions and returns a neutral value instead.
     */

    @Override
    public long createCycle(SyncMode mode) {
        // The new cycle starts with both counters at zero. assignJobsToCycle later sets
        // planned_job_count, and incrementCycleDoneCount raises done_job_count.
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
    public int assignJobsToCycle(long cycleId, SyncMode mode, Set keys) {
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
    public List getCycleReadyJobs(long cycleId, int limit) {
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
    public void incrementCycleDoneCount(long cycleId) {
        try (PreparedStatement pstmt = connection
                .prepareStatement("UPDATE ksef_sync_cycle SET done_job_count = done_job_count + 1 WHERE id=?")) {
            pstmt.setLong(1, cycleId);
            pstmt.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] incrementCycleDoneCount", ex);
        }
    }

    @Override
    public boolean isCycleFinished(long cycleId) {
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
    public void alignCycleJobsNextEligible(long cycleId, Date dbMinTs) {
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
    public void closeCycle(long cycleId) {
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
    public boolean heartbeatWorkerLock(String ownerId) {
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
    public InvoiceRecord getWorkerLockInfo() {
        String sql = "SELECT owner_id, owner_name, heartbeat_at, lease_until, lock_epoch FROM ksef_worker_lock WHERE lock_name = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, "KSEF_SYNC");
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Null is returned both when the lock row is absent and on error.
                    // heartbeat_at and lease_until are written by SQLite's strftime('now'), i.e. in UTC.
                    return new InvoiceRecord(
                            rs.getString("owner_id"),
                            rs.getString("owner_name"),
                            parseUtcDate(rs.getString("heartbeat_at")),
                            parseUtcDate(rs.getString("lease_until")),
                            rs.getLong("lock_epoch"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] getWorkerLockInfo", ex);
        }
        return null;
    }

    @Override
    public void releaseWorkerLock(String ownerId) {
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

    // -----------------------------------------------------------------------
    // Repository interface methods
    // -----------------------------------------------------------------------

    /**
     * Looks up a user by username + MD5 password combination.
     * Only active users (is_active = 1) are returned by this lookup.
     *
     * @param username    the login name
     * @param passwordMd5 the MD5 hash of the password
     * @return the matching active {@link Company}, or {@code null} if no match
     */
    @Override
    public Company findUserByCredentials(String username, String passwordMd5) {
        String sql = "SELECT id, username, password_md5, full_name, is_active "
                   + "FROM auth_users "
                   + "WHERE username = ? AND password_md5 = ? AND is_active = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, username);
            ps.setString(2, passwordMd5);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return readUser(rs);
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] findUserByCredentials: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns all users (active and inactive) ordered by username.
     */
    @Override
    public List getAllUsers() {
        List result = new ArrayList();
        String sql = "SELECT id, username, password_md5, full_name, is_active "
                   + "FROM auth_users ORDER BY username";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                result.add(readUser(rs));
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getAllUsers: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns all groups ordered by name.
     */
    @Override
    public List getAllGroups() {
        List result = new ArrayList();
        String sql = "SELECT id, name, is_system FROM auth_groups ORDER BY name";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                result.add(readGroup(rs));
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getAllGroups: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns all groups a specific user belongs to
     * (joined via auth_user_groups).
     */
    @Override
    public List getGroupsForUser(int rowId) {
        List result = new ArrayList();
        String sql = "SELECT g.id, g.name, g.is_system "
                   + "FROM auth_groups g "
                   + "INNER JOIN auth_user_groups ug ON ug.group_id = g.id "
                   + "WHERE ug.user_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readGroup(rs));
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getGroupsForUser: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Inserts a new user row.
     *
     * @return the generated primary key, or 0 on failure
     */
    @Override
    public int insertUser(String name, String passwordMd5, String fullName) {
        String sql = "INSERT INTO auth_users "
                   + "(username, password_md5, full_name, is_active, created_at) "
                   + "VALUES (?, ?, ?, 1, datetime('now'))";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, passwordMd5);
            ps.setString(3, fullName);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] insertUser: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Updates password_md5, full_name, and is_active for an existing user.
     */
    @Override
    public void updateUser(int rowId, String passwordMd5, String fullName, boolean enabled) {
        String sql = "UPDATE auth_users "
                   + "SET password_md5=?, full_name=?, is_active=? "
                   + "WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, passwordMd5);
            ps.setString(2, fullName);
            ps.setInt(3, enabled ? 1 : 0);
            ps.setInt(4, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] updateUser: " + ex.getMessage());
        }
    }

    /**
     * Deletes a user row by primary key.
     */
    @Override
    public void deleteUser(int rowId) {
        String sql = "DELETE FROM auth_users WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] deleteUser: " + ex.getMessage());
        }
    }

    /**
     * Inserts a non-system group.
     *
     * @return the generated primary key, or 0 on failure
     */
    @Override
    public int insertGroup(String label) {
        String sql = "INSERT INTO auth_groups (name, is_system, created_at) "
                   + "VALUES (?, 0, datetime('now'))";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, label);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] insertGroup: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Renames a group. System groups are protected:
     * the WHERE clause filters on is_system = 0.
     */
    @Override
    public void updateGroupName(int rowId, String label) {
        String sql = "UPDATE auth_groups SET name=? WHERE id=? AND is_system=0";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, label);
            ps.setInt(2, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] updateGroupName: " + ex.getMessage());
        }
    }

    /**
     * Deletes a non-system group. System groups are protected.
     */
    @Override
    public void deleteGroup(int rowId) {
        String sql = "DELETE FROM auth_groups WHERE id=? AND is_system=0";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] deleteGroup: " + ex.getMessage());
        }
    }

    /**
     * Atomically replaces the group membership list for one user.
     * Deletes existing entries and inserts the new ones in one transaction.
     */
    @Override
    public synchronized void setUserGroups(int userRowId, List groupRowIds) {
        try {
            connection.setAutoCommit(false);

            // Delete existing
            String delSql = "DELETE FROM auth_user_groups WHERE user_id=?";
            try (PreparedStatement ps = connection.prepareStatement(delSql)) {
                ps.setInt(1, userRowId);
                ps.executeUpdate();
            }

            // Insert new
            String insSql = "INSERT OR IGNORE INTO auth_user_groups (user_id, group_id) VALUES (?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(insSql)) {
                Iterator it = groupRowIds.iterator();
                while (it.hasNext()) {
                    int gid = ((Integer) it.next()).intValue();
                    ps.setInt(1, userRowId);
                    ps.setInt(2, gid);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] setUserGroups: " + ex.getMessage());
            try { connection.rollback(); } catch (Exception ignored) { }
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) { }
        }
    }

    /**
     * Returns all permissions for a group.
     */
    @Override
    public List getPermissionsForGroup(int groupRowId) {
        List result = new ArrayList();
        String sql = "SELECT group_id, company_id, permission "
                   + "FROM auth_group_permissions WHERE group_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, groupRowId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UserGrant p = new UserGrant();
                    p.groupId  = rs.getInt("group_id");
                    p.companyId   = rs.getInt("company_id");
                    p.permission = rs.getString("permission");
                    result.add(p);
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getPermissionsForGroup: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Atomically replaces all permissions for a group.
     */
    @Override
    public synchronized void setPermissionsForGroup(int groupRowId, List permissions) {
        try {
            connection.setAutoCommit(false);

            // Delete existing
            String delSql = "DELETE FROM auth_group_permissions WHERE group_id=?";
            try (PreparedStatement ps = connection.prepareStatement(delSql)) {
                ps.setInt(1, groupRowId);
                ps.executeUpdate();
            }

            // Insert new
            String insSql = "INSERT OR IGNORE INTO auth_group_permissions "
                          + "(group_id, company_id, permission) VALUES (?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(insSql)) {
                Iterator it = permissions.iterator();
                while (it.hasNext()) {
                    UserGrant p = (UserGrant) it.next();
                    ps.setInt(1, groupRowId);
                    if (p.companyId <= 0) {
                        ps.setNull(2, Types.INTEGER);
                    } else {
                        ps.setInt(2, p.companyId);
                    }
                    ps.setString(3, p.permission);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] setPermissionsForGroup: " + ex.getMessage());
            try { connection.rollback(); } catch (Exception ignored) { }
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) { }
        }
    }

    // -----------------------------------------------------------------------
    // Row readers
    // -----------------------------------------------------------------------

    private Company readUser(ResultSet rs) throws SQLException {
        Company u = new Company();
        u.rowId     = rs.getInt("id");
        u.name    = rs.getString("username");
        u.passwordMd5 = rs.getString("password_md5");
        u.fullName    = rs.getString("full_name");
        u.enabled = rs.getInt("is_active") == 1;
        return u;
    }

    private Choice readGroup(ResultSet rs) throws SQLException {
        Choice g = new Choice();
        g.index   = rs.getInt("id");
        g.label  = rs.getString("name");
        g.isSystem = rs.getInt("is_system") == 1;
        return g;
    }
}
