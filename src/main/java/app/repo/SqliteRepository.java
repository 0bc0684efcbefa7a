package app.repo;

import app.db.migration.SchemaMigrator;
import app.log.AppLogger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one open JDBC connection plus dictionary maps for its whole lifetime; the connection is
 * not created here but in connect, so a fresh instance has conn == null.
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
    private Connection conn;
    /**
     * Appended verbatim to the "jdbc:sqlite:" URL, so a relative path resolves against the process
     * working directory.
     */
    private final String dbPath;
    /**
     * Raw Map types, so keys and values come back as Object and callers must cast; the references
     * are final but start empty, and their contents can change after construction.
     */
    private final Map dict = new HashMap<>();
    private final Map dictRev = new HashMap<>();
    private final Map rachunkiDict = new HashMap<>();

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
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        // foreign_keys is a per-connection setting that SQLite leaves off by default, so the
        // REFERENCES and ON DELETE CASCADE clauses below are enforced only because it is set here.
        // WAL lets readers continue while one writer commits, and synchronous=NORMAL is the usual
        // pairing with WAL.
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA foreign_keys=ON");
            st.execute("PRAGMA synchronous=NORMAL");
        }
        // Runs on every connect: the views are rebuilt later from current definitions, and
        // ksef_xml is dropped unconditionally, so any rows left in that table are discarded each
        // time.
        try (Statement st = conn.createStatement()) {
            st.execute("DROP VIEW IF EXISTS view_invoices");
            st.execute("DROP VIEW IF EXISTS view_ksef_invoices");
            st.execute("DROP TABLE IF EXISTS ksef_xml");
        }
        // Every statement uses IF NOT EXISTS, so repeating connect is harmless but never alters an
        // existing table; column changes to old databases have to come from SchemaMigrator.
        try (Statement st = conn.createStatement()) {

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
        try (Statement st = conn.createStatement()) {
            // Seeds the single KSEF_SYNC lock row with epoch 0 and no owner. On later connects the
            // primary-key conflict is ignored, so an existing row keeps its owner, lease and epoch
            // rather than being reset. It must follow the CREATE TABLE above.
            st.execute("INSERT OR IGNORE INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)");
        }

        // ========== BOOTSTRAP SŁOWNIKÓW APLIKACYJNYCH ==========
        bootstrapDicts();

        // Built after bootstrapDicts, because the view's subqueries read app_dictionaries and its
        // joins read the definition tables created above.
        try (Statement st = conn.createStatement()) {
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
        SchemaMigrator.migrate(conn, false);

        // Reached only when every earlier step succeeded; on any exception the method exits before
        // this log line, with conn already assigned.
        AppLogger.info("[SqliteRepo] Połączono: " + dbPath);
    }

}
