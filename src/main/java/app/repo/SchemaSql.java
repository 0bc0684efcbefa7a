/*
 * Collects, as string constants, the SQL the repositories run on SQLite or SQL Server. DDL and
 * upserts come in pairs: the SQLite form uses IF NOT EXISTS, ON CONFLICT, OR IGNORE/REPLACE and
 * strftime, and the SQL Server form uses sysobjects or sys.indexes guards, MERGE WITH (HOLDLOCK)
 * and GETDATE. Invoices sit in ksef_invoices, with rows per firma_nip and kierunek in
 * ksef_invoice_contexts, and view_ksef_invoices joins them to the ksef_def_* tables and
 * app_dictionaries for reading. On SQL Server a referenced table must exist before any table whose
 * foreign key points at it. The view is dropped and recreated after its tables.
 */
package app.repo;

/**
 * SQL statements used by repositories — grouped by entity.
 */
public class SchemaSql {

    // ── Schema versioning ─────────────────────────────────────────────

    /** Current schema version. Increment when adding a migration of DDL kind. */
    public static final int SCHEMA_VERSION = 4;

    /**
     * Holds the stored schema version. SELECT_VERSION reads it and INSERT_VERSION writes the first
     * row. UPDATE_VERSION has no WHERE clause, so it sets every row it finds, which keeps a single
     * row in step.
     */
    public static final String CREATE_VERSION_TABLE =
        "CREATE TABLE IF NOT EXISTS app_schema_version (version INTEGER NOT NULL)";

    /**
     * SQL Server has no CREATE TABLE IF NOT EXISTS, so the create is guarded by a lookup in
     * sysobjects, where xtype 'U' selects user tables. Every _MSSQL table below uses the same
     * guard, so each can be rerun without an error.
     */
    public static final String CREATE_VERSION_TABLE_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_schema_version' AND xtype='U') "
            + "CREATE TABLE app_schema_version (version INT NOT NULL)";

    /**
     * Returns no row on a database that was never stamped. That case needs INSERT_VERSION rather
     * than UPDATE_VERSION, because an UPDATE on an empty table changes nothing.
     */
    public static final String SELECT_VERSION =
        "SELECT version FROM app_schema_version";

    /**
     * One parameter, the version number to store; for example, SCHEMA_VERSION gives 4.
     */
    public static final String INSERT_VERSION =
        "INSERT INTO app_schema_version (version) VALUES (?)";

    /**
     * One parameter. On an empty table it affects 0 rows, so it cannot stand in for
     * INSERT_VERSION; the affected-row count shows which case applied.
     */
    public static final String UPDATE_VERSION =
        "UPDATE app_schema_version SET version = ?";

    // ── Table creation ────────────────────────────────────────────────

    public static final String CREATE_INVOICES =
        "CREATE TABLE IF NOT EXISTS ksef_invoices (\n"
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
            + "        )";

    public static final String CREATE_INVOICE_CONTEXTS =
        "CREATE TABLE IF NOT EXISTS ksef_invoice_contexts (\n"
            + "  id               INTEGER PRIMARY KEY AUTOINCREMENT,\n"
            + "  invoice_id       INTEGER NOT NULL,\n"
            + "  firma_nip        VARCHAR(20) NOT NULL,\n"
            + "  kierunek         SMALLINT NOT NULL,\n"
            + "  rozliczenie      INTEGER DEFAULT 0,\n"
            + "  przypisano       INTEGER DEFAULT 0,\n"
            + "  kategoria        INTEGER DEFAULT 0,\n"
            + "  notatka          TEXT    DEFAULT ''"
            + " CHECK(length(notatka) <= 4000),\n"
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
            + ")";

    /**
     * invoice_id is both the primary key and the foreign key, so an invoice has at most one stored
     * XML document. REPLACE_INVOICE_XML relies on that key to overwrite an earlier one.
     */
    public static final String CREATE_INVOICE_XML =
        "CREATE TABLE IF NOT EXISTS ksef_invoice_xml (\n"
            + "  invoice_id   INTEGER PRIMARY KEY,\n"
            + "  xml_content  BLOB    NOT NULL,\n"
            + "  saved_at     DATETIME,\n"
            + "  FOREIGN KEY (invoice_id) REFERENCES ksef_invoices(id) ON DELETE CASCADE\n"
            + ")";

    /**
     * One row per nip, keyed by the primary key that REPLACE_FETCH_STATE and MERGE_FETCH_STATE
     * match on. It holds the time and number of the last fetch and four hwm_* timestamps.
     */
    public static final String CREATE_FETCH_STATE =
        "CREATE TABLE IF NOT EXISTS ksef_fetch_state (\n"
            + "  nip           VARCHAR(10) PRIMARY KEY,\n"
            + "  last_fetch    DATETIME,\n"
            + "  last_ksef_nr  VARCHAR(60),\n"
            + "  hwm_subject1  DATETIME,\n"
            + "  hwm_subject2  DATETIME,\n"
            + "  hwm_subject3  DATETIME,\n"
            + "  hwm_authorized DATETIME\n"
            + ")";

    // ── Indexes (SQLite: IF NOT EXISTS) ──────────────────────────────

    public static final String CREATE_INDEX_CTX_FIRMA_NIP =
        "CREATE INDEX IF NOT EXISTS idx_ctx_firma_nip ON ksef_invoice_contexts(firma_nip)";

    /**
     * Indexes the column that joins contexts to invoices. The views join on it, and
     * UPDATE_CONTEXT_PAYMENT and UPDATE_CONTEXT_PAYMENT_WITH_CATEGORY filter on it.
     */
    public static final String CREATE_INDEX_CTX_INVOICE_ID =
        "CREATE INDEX IF NOT EXISTS idx_ctx_inv_id ON ksef_invoice_contexts(invoice_id)";

    /**
     * Serves the lookups by ksef_nr in SELECT_INVOICE_ID, in the XML queries and in the subqueries
     * of the context updates.
     */
    public static final String CREATE_INDEX_INVOICES_KSEF_NR =
        "CREATE INDEX IF NOT EXISTS idx_inv_ksef_nr ON ksef_invoices(ksef_nr)";

    /**
     * Serves the inclusive date ranges and ORDER BY data_wyst DESC of the view queries by nip.
     */
    public static final String CREATE_INDEX_INVOICES_DATA_WYST =
        "CREATE INDEX IF NOT EXISTS idx_inv_data_wyst ON ksef_invoices(data_wyst)";

    /**
     * Index on wystawca. Its SQL Server counterpart, CREATE_INDEX_INVOICES_WYSTAWCA_IF_MISSING,
     * uses the same index name, so both databases end up with matching indexes.
     */
    public static final String CREATE_INDEX_INVOICES_WYSTAWCA =
        "CREATE INDEX IF NOT EXISTS idx_inv_wystawca ON ksef_invoices(wystawca)";

    /**
     * Index on nabywca. It shares its name with CREATE_INDEX_INVOICES_NABYWCA_IF_MISSING.
     */
    public static final String CREATE_INDEX_INVOICES_NABYWCA =
        "CREATE INDEX IF NOT EXISTS idx_inv_nabywca ON ksef_invoices(nabywca)";

    /**
     * Index on wystawca_nip, named like its SQL Server counterpart.
     */
    public static final String CREATE_INDEX_INVOICES_WYSTAWCA_NIP =
        "CREATE INDEX IF NOT EXISTS idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)";

    /**
     * Index on nabywca_nip, named like its SQL Server counterpart.
     */
    public static final String CREATE_INDEX_INVOICES_NABYWCA_NIP =
        "CREATE INDEX IF NOT EXISTS idx_inv_nabywca_nip ON ksef_invoices(nabywca_nip)";

    /**
     * Index on nr_faktury, named like its SQL Server counterpart.
     */
    public static final String CREATE_INDEX_INVOICES_NR_FAKTURY =
        "CREATE INDEX IF NOT EXISTS idx_inv_nr_faktury ON ksef_invoices(nr_faktury)";

    /**
     * Index on kierunek, the column that the view joins to ksef_def_kierunki and that
     * SUMMARY_COLUMNS splits rows by.
     */
    public static final String CREATE_INDEX_CTX_KIERUNEK =
        "CREATE INDEX IF NOT EXISTS idx_ctx_kierunek ON ksef_invoice_contexts(kierunek)";

    /**
     * A composite index on (firma_nip, kierunek) under the name idx_ctx_miesiac. firma_nip is its
     * leading column, so it also serves filters on firma_nip alone.
     */
    public static final String CREATE_INDEX_CTX_MIESIAC =
        "CREATE INDEX IF NOT EXISTS idx_ctx_miesiac ON ksef_invoice_contexts(firma_nip, kierunek)";

    // ── Index (SQL Server: IF NOT EXISTS via sys.indexes — idempotent) ─

    public static final String CREATE_INDEX_INVOICES_WYSTAWCA_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "CREATE INDEX idx_inv_wystawca ON ksef_invoices(wystawca)";

    /**
     * The lookup checks both the index name and its table through OBJECT_ID, so an index of the
     * same name on another table does not block creation here.
     */
    public static final String CREATE_INDEX_INVOICES_NABYWCA_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "CREATE INDEX idx_inv_nabywca ON ksef_invoices(nabywca)";

    /**
     * Same guard pattern. The name must match the SQLite index name, idx_inv_wystawca_nip.
     */
    public static final String CREATE_INDEX_INVOICES_WYSTAWCA_NIP_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "CREATE INDEX idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)";

    /**
     * Same guard pattern, for nabywca_nip.
     */
    public static final String CREATE_INDEX_INVOICES_NABYWCA_NIP_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "CREATE INDEX idx_inv_nabywca_nip ON ksef_invoices(nabywca_nip)";

    /**
     * Same guard pattern, for nr_faktury.
     */
    public static final String CREATE_INDEX_INVOICES_NR_FAKTURY_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nr_faktury' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "CREATE INDEX idx_inv_nr_faktury ON ksef_invoices(nr_faktury)";

    /**
     * Same guard pattern, checked against ksef_invoice_contexts rather than ksef_invoices.
     */
    public static final String CREATE_INDEX_CTX_KIERUNEK_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_kierunek' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
            + "CREATE INDEX idx_ctx_kierunek ON ksef_invoice_contexts(kierunek)";

    /**
     * Same guard and column pair as CREATE_INDEX_CTX_MIESIAC: (firma_nip, kierunek) under the name
     * idx_ctx_miesiac.
     */
    public static final String CREATE_INDEX_CTX_MIESIAC_IF_MISSING =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_miesiac' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
            + "CREATE INDEX idx_ctx_miesiac ON ksef_invoice_contexts(firma_nip, kierunek)";

    // ── Invoices ──────────────────────────────────────────────────────

    public static final String UPSERT_INVOICE =
        "INSERT INTO ksef_invoices (ksef_nr, nr_faktury, data_wyst, data_ksef, "
            + "wystawca, wystawca_nip, "
            + " nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, waluta_id, "
            + " rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, created_at, updated_at) "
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

    /**
     * Takes 14 parameters in column order. When the same (invoice_id, firma_nip, kierunek) comes
     * again, only the five payment columns and updated_at are overwritten. rozliczenie,
     * przypisano, kategoria, notatka and created_at keep their stored values, so storing an
     * invoice again does not undo what UPDATE_CONTEXT_PAYMENT wrote.
     */
    public static final String UPSERT_INVOICE_CONTEXT =
        "INSERT INTO ksef_invoice_contexts (invoice_id, firma_nip, kierunek, rozliczenie, przypisano, "
            + " kategoria, notatka, termin_platnosci, nr_rachunku, "
            + " forma_platnosci, opis_platnosci, data_zaplaty, created_at, updated_at) "
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
            + "ON CONFLICT(invoice_id, firma_nip, kierunek) DO UPDATE SET "
            + "  termin_platnosci=excluded.termin_platnosci, "
            + "  nr_rachunku=excluded.nr_rachunku, "
            + "  forma_platnosci=excluded.forma_platnosci, "
            + "  opis_platnosci=excluded.opis_platnosci, "
            + "  data_zaplaty=excluded.data_zaplaty, "
            + "  updated_at=excluded.updated_at";

    /**
     * Neither UPSERT_INVOICE nor MERGE_INVOICE returns the row key, so this fetches the id for a
     * ksef_nr before the context and XML statements use it. ksef_nr is UNIQUE, so at most one row
     * comes back.
     */
    public static final String SELECT_INVOICE_ID =
        "SELECT id FROM ksef_invoices WHERE ksef_nr = ?";

    /**
     * INSERT OR REPLACE deletes any row with the same invoice_id and inserts the new one, so the
     * latest XML and saved_at win. Parameters: invoice_id, the XML bytes, saved_at.
     */
    public static final String REPLACE_INVOICE_XML =
        "INSERT OR REPLACE INTO ksef_invoice_xml (invoice_id, xml_content, saved_at) VALUES (?, ?, ?)";

    /**
     * Parameters: nip, last_fetch, last_ksef_nr. OR REPLACE works on the nip primary key: a
     * matching row is deleted and a new one is built from the values listed here.
     */
    public static final String REPLACE_FETCH_STATE =
        "INSERT OR REPLACE INTO ksef_fetch_state (nip, last_fetch, last_ksef_nr)\n"
            + "        VALUES (?, ?, ?)";

    // ── Combined DDL (MSSQL dialect) ──────────────────────────────────

    public static final String CREATE_INVOICES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoices' AND xtype='U')\n"
            + "        CREATE TABLE ksef_invoices (\n"
            + "            id           BIGINT       IDENTITY(1,1) PRIMARY KEY,\n"
            + "            ksef_nr      VARCHAR(80)  NOT NULL,\n"
            + "            nr_faktury   VARCHAR(120),\n"
            + "            data_wyst    DATE,\n"
            + "            data_ksef    DATETIME2(0),\n"
            + "            wystawca     VARCHAR(300),\n"
            + "            wystawca_nip VARCHAR(20),\n"
            + "            nabywca      VARCHAR(300),\n"
            + "            nabywca_nip  VARCHAR(20),\n"
            + "            kwota_netto  FLOAT        DEFAULT 0,\n"
            + "            kwota_vat    FLOAT        DEFAULT 0,\n"
            + "            kwota_brutto FLOAT        DEFAULT 0,\n"
            + "            waluta_id    SMALLINT     DEFAULT 1,\n"
            + "            rodzaj_id    SMALLINT     DEFAULT 0,\n"
            + "            fa_schema_id SMALLINT,\n"
            + "            miesiac      VARCHAR(7),\n"
            + "            czy_korekta  INT          DEFAULT 0,\n"
            + "            ma_zalacznik INT          DEFAULT 0,\n"
            + "            created_at   DATETIME2(0),\n"
            + "            updated_at   DATETIME2(0),\n"
            + "            CONSTRAINT UQ_ksef_invoices_ksef_nr UNIQUE(ksef_nr),\n"
            + "            CONSTRAINT FK_ksef_invoices_waluta FOREIGN KEY (waluta_id)\n"
            + "                REFERENCES ksef_def_waluty(id),\n"
            + "            CONSTRAINT FK_ksef_invoices_rodzaj FOREIGN KEY (rodzaj_id)\n"
            + "                REFERENCES ksef_def_rodzaje_faktur(id),\n"
            + "            CONSTRAINT FK_ksef_invoices_schema FOREIGN KEY (fa_schema_id)\n"
            + "                REFERENCES ksef_def_schema(id)\n"
            + "        )";

    /**
     * The SQL Server counterpart of CREATE_INVOICE_CONTEXTS. It uses BIGINT IDENTITY ids, named
     * constraints and NVARCHAR(4000) in place of the CHECK on notatka. ksef_invoices and
     * ksef_def_kierunki must exist first. DROP_FOREIGN_KEYS_MSSQL removes
     * FK_ksef_invoice_contexts_kier by name, so the two names must stay the same.
     */
    public static final String CREATE_INVOICE_CONTEXTS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoice_contexts' AND xtype='U')\n"
            + "CREATE TABLE ksef_invoice_contexts (\n"
            + "  id               BIGINT IDENTITY(1,1) PRIMARY KEY,\n"
            + "  invoice_id       BIGINT NOT NULL,\n"
            + "  firma_nip        VARCHAR(20) NOT NULL,\n"
            + "  kierunek         SMALLINT NOT NULL,\n"
            + "  rozliczenie      INT DEFAULT 0,\n"
            + "  przypisano       INT DEFAULT 0,\n"
            + "  kategoria        INT DEFAULT 0,\n"
            + "  notatka          NVARCHAR(4000) DEFAULT '',\n"
            + "  termin_platnosci DATE,\n"
            + "  nr_rachunku      VARCHAR(100),\n"
            + "  forma_platnosci  VARCHAR(20),\n"
            + "  opis_platnosci   NVARCHAR(255),\n"
            + "  data_zaplaty     VARCHAR(10),\n"
            + "  created_at       DATETIME2(0),\n"
            + "  updated_at       DATETIME2(0),\n"
            + "  CONSTRAINT UQ_ksef_invoice_contexts UNIQUE(invoice_id, firma_nip, kierunek),\n"
            + "  CONSTRAINT FK_ksef_invoice_contexts_invoice FOREIGN KEY (invoice_id)\n"
            + "    REFERENCES ksef_invoices(id) ON DELETE CASCADE,\n"
            + "  CONSTRAINT FK_ksef_invoice_contexts_kier FOREIGN KEY (kierunek)\n"
            + "    REFERENCES ksef_def_kierunki(id)\n"
            + ")";

    /**
     * VARBINARY(MAX) holds the XML bytes that SQLite keeps in a BLOB. As there, invoice_id is both
     * the primary key and a cascading foreign key.
     */
    public static final String CREATE_INVOICE_XML_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoice_xml' AND xtype='U')\n"
            + "CREATE TABLE ksef_invoice_xml (\n"
            + "  invoice_id   BIGINT PRIMARY KEY,\n"
            + "  xml_content  VARBINARY(MAX) NOT NULL,\n"
            + "  saved_at     DATETIME2(0),\n"
            + "  CONSTRAINT FK_ksef_invoice_xml_invoice FOREIGN KEY (invoice_id)\n"
            + "    REFERENCES ksef_invoices(id) ON DELETE CASCADE\n"
            + ")";

    /**
     * Same columns as CREATE_FETCH_STATE. last_fetch is DATETIME2(0), whole seconds, while the
     * hwm_* columns use DATETIME2 at its default precision.
     */
    public static final String CREATE_FETCH_STATE_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_fetch_state' AND xtype='U')\n"
            + "CREATE TABLE ksef_fetch_state (\n"
            + "  nip            VARCHAR(10)  NOT NULL PRIMARY KEY,\n"
            + "  last_fetch     DATETIME2(0),\n"
            + "  last_ksef_nr   VARCHAR(60),\n"
            + "  hwm_subject1   DATETIME2,\n"
            + "  hwm_subject2   DATETIME2,\n"
            + "  hwm_subject3   DATETIME2,\n"
            + "  hwm_authorized DATETIME2\n"
            + ")";

    // ── Indexes (SQL Server: IF NOT EXISTS...sys.indexes) ────────────

    public static final String CREATE_INDEX_CTX_FIRMA_NIP_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_firma_nip' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
            + "        CREATE INDEX idx_ctx_firma_nip ON ksef_invoice_contexts(firma_nip)";

    /**
     * Index on the context-to-invoice join column, with the same name as the SQLite
     * idx_ctx_inv_id.
     */
    public static final String CREATE_INDEX_CTX_INVOICE_ID_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_inv_id' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
            + "        CREATE INDEX idx_ctx_inv_id ON ksef_invoice_contexts(invoice_id)";

    /**
     * Index on data_wyst for the date-range and ordered view queries, named as in SQLite.
     */
    public static final String CREATE_INDEX_INVOICES_DATA_WYST_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_data_wyst' AND object_id=OBJECT_ID('ksef_invoices'))\n"
            + "        CREATE INDEX idx_inv_data_wyst ON ksef_invoices(data_wyst)";

    // ── Upsert (SQL Server: MERGE WITH HOLDLOCK) ──

    public static final String MERGE_INVOICE =
        "MERGE ksef_invoices WITH (HOLDLOCK) AS target\nUSING (SELECT ? AS ksef_nr) AS src ON target.ksef_nr = src.ksef_nr\n"
            + "WHEN MATCHED THEN UPDATE SET\n  nr_faktury=?, data_wyst=?, data_ksef=?, wystawca=?, wystawca_nip=?,\n"
            + "  nabywca=?, nabywca_nip=?, kwota_netto=?, kwota_vat=?, kwota_brutto=?,\n"
            + "  waluta_id=?, rodzaj_id=?, fa_schema_id=?, miesiac=?, czy_korekta=?, ma_zalacznik=?, updated_at=?\n"
            + "WHEN NOT MATCHED THEN INSERT\n"
            + "  (ksef_nr, nr_faktury, data_wyst, data_ksef, wystawca, wystawca_nip,\n"
            + "   nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, waluta_id,\n"
            + "   rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, created_at, updated_at)\n"
            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Takes 19 parameters in order: the three key values, six UPDATE values (termin_platnosci to
     * updated_at), then ten INSERT values (the key again, then the seven columns from
     * termin_platnosci to updated_at). The INSERT writes the literals 0, 0, 0 and '' for
     * rozliczenie, przypisano, kategoria and notatka, and the UPDATE never touches them. HOLDLOCK
     * keeps the key range locked from the match to the write, so two sessions cannot both take the
     * NOT MATCHED branch.
     */
    public static final String MERGE_INVOICE_CONTEXT =
        "MERGE ksef_invoice_contexts WITH (HOLDLOCK) AS target\n"
            + "USING (SELECT ? AS invoice_id, ? AS firma_nip, ? AS kierunek) AS src\n"
            + "ON target.invoice_id=src.invoice_id AND target.firma_nip=src.firma_nip AND target.kierunek=src.kierunek\n"
            + "WHEN MATCHED THEN UPDATE SET\n"
            + "  termin_platnosci=?, nr_rachunku=?,\n"
            + "  forma_platnosci=?, opis_platnosci=?, data_zaplaty=?, updated_at=?\n"
            + "WHEN NOT MATCHED THEN INSERT\n"
            + "  (invoice_id, firma_nip, kierunek, rozliczenie, przypisano,\n"
            + "   kategoria, notatka, termin_platnosci, nr_rachunku,\n"
            + "   forma_platnosci, opis_platnosci, data_zaplaty, created_at, updated_at)\n"
            + "VALUES (?,?,?,0,0,0,'',?,?,?,?,?,?,?);";

    /**
     * Reusable helper: generates an insert-if-missing MERGE statement for any table+key.
     * Usage for ad-hoc upserts:
     *   buildMergeStatement("my_table", "id", "1",
     *       new String[]{"id","val","updated"}, new String[]{"?","?","?"})
     *
     * @param table      target table name
     * @param keyColumn  primary key column name
     * @param keyValue   SQL expression for the key (e.g. "?")
     * @param insertCols column names for the INSERT branch
     * @param insertVals SQL expressions for the INSERT values (aligned with insertCols)
     */
    public static String buildMergeStatement(String table, String keyColumn, String keyValue,
                                              String[] insertCols, String[] insertVals) {
        // Each argument is appended verbatim, with no quoting or escaping, so every identifier and
        // expression passed in must already be valid SQL text.
        StringBuilder sb = new StringBuilder();
        // Only a WHEN NOT MATCHED branch is emitted, so an existing row with the key is left
        // untouched: the statement inserts when the key is missing and never updates. For example,
        // ("t1", "id", "?") gives: MERGE t1 WITH (HOLDLOCK) AS t USING (SELECT ? AS id) AS s ON
        // t.id=s.id WHEN NOT MATCHED THEN INSERT (
        sb.append("MERGE ").append(table).append(" WITH (HOLDLOCK) AS t")
          .append(" USING (SELECT ").append(keyValue).append(" AS ").append(keyColumn)
          .append(") AS s")
          .append(" ON t.").append(keyColumn).append("=s.").append(keyColumn)
          .append(" WHEN NOT MATCHED THEN INSERT (");
        // String.join throws NullPointerException on a null array. An empty array yields "()",
        // which the database rejects.
        sb.append(String.join(",", insertCols)).append(") VALUES (");
        // insertVals pairs with insertCols by position, and the lengths are not compared, so a
        // mismatch shows up only as a database error. Continuing the example with {"id","val"} and
        // {"?","?"} ends the text with "INSERT (id,val) VALUES (?,?);". That statement has three
        // placeholders, so the key value is bound twice.
        sb.append(String.join(",", insertVals)).append(");");
        // SQL Server requires a MERGE statement to end with a semicolon, which is why the text
        // ends with one.
        return sb.toString();
    }

    /**
     * Six parameters: invoice_id, then xml_content and saved_at for the update, then all three
     * again for the insert. MERGE_INVOICE follows the same pattern with 37 parameters: the key, 17
     * update values, and 19 insert values starting with the key. Each branch binds its own copies.
     */
    public static final String MERGE_INVOICE_XML =
        "MERGE ksef_invoice_xml WITH (HOLDLOCK) AS target\n"
            + "USING (SELECT ? AS invoice_id) AS src ON target.invoice_id=src.invoice_id\n"
            + "WHEN MATCHED THEN UPDATE SET xml_content=?, saved_at=?\n"
            + "WHEN NOT MATCHED THEN INSERT (invoice_id, xml_content, saved_at)\n"
            + "VALUES (?,?,?);";

    /**
     * Six parameters: nip, last_fetch and last_ksef_nr for the match and update, then the same
     * three for the insert. The UPDATE branch leaves the hwm_* columns as they are.
     */
    public static final String MERGE_FETCH_STATE =
        "MERGE ksef_fetch_state WITH (HOLDLOCK) AS target\n"
            + "        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n"
            + "        WHEN MATCHED THEN UPDATE SET last_fetch = ?, last_ksef_nr = ?\n"
            + "        WHEN NOT MATCHED THEN INSERT (nip, last_fetch, last_ksef_nr)\n"
            + "        VALUES (?, ?, ?);";

    // ── Invoice XML ───────────────────────────────────────────────────

    public static final String SELECT_INVOICE_XML =
        "SELECT x.xml_content FROM ksef_invoice_xml x "
            + "INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?";

    /**
     * Returns a single 1 when XML is stored for the ksef_nr and no row otherwise, without reading
     * the BLOB itself.
     */
    public static final String SELECT_INVOICE_XML_EXISTS =
        "SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?";

    /**
     * DISTINCT is needed because one invoice can have several contexts for the same firma_nip, one
     * per kierunek. For example, an invoice with contexts (X, 0) and (X, 1) joins twice for firma
     * X but counts once.
     */
    public static final String COUNT_INVOICES_WITH_XML_BY_FIRMA =
        "SELECT COUNT(DISTINCT i.id) FROM ksef_invoice_xml x "
            + "INNER JOIN ksef_invoices i ON i.id = x.invoice_id "
            + "INNER JOIN ksef_invoice_contexts c ON c.invoice_id = i.id "
            + "WHERE c.firma_nip = ?";

    // ── Fetch state ───────────────────────────────────────────────────

    public static final String SELECT_LAST_FETCH =
        "SELECT last_fetch FROM ksef_fetch_state WHERE nip = ?";

    // ── Invoice queries ───────────────────────────────────────────────

    /** Updates rozliczenie, przypisano and notatka of an invoice context (without category). */
    public static final String UPDATE_CONTEXT_PAYMENT =
        "UPDATE ksef_invoice_contexts SET rozliczenie=?, przypisano=?, notatka=?, updated_at=? "
            + "WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?) "
            + "  AND firma_nip = ?";

    /** Same + category. */
    public static final String UPDATE_CONTEXT_PAYMENT_WITH_CATEGORY =
        "UPDATE ksef_invoice_contexts SET rozliczenie=?, przypisano=?, kategoria=?, notatka=?, updated_at=? "
            + "WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?) "
            + "  AND firma_nip = ?";

    // ── ksef_fetch_lock (distributed sync lock) ───────────────────────

    public static final String CREATE_FETCH_LOCK_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_fetch_lock' AND xtype='U')\n"
            + "        CREATE TABLE ksef_fetch_lock (\n"
            + "            nip          VARCHAR(10)   PRIMARY KEY,\n"
            + "            locked_by    VARCHAR(100)  NOT NULL,\n"
            + "            locked_at    VARCHAR(30)   NOT NULL,\n"
            + "            heartbeat_at VARCHAR(30)   NOT NULL\n"
            + "        )";

    /**
     * The timestamps are TEXT, so the heartbeat test in TAKE_OVER_STALE_FETCH_LOCK is a string
     * comparison. It orders correctly only while every value is written in the same fixed-width,
     * most-significant-first format.
     */
    public static final String CREATE_FETCH_LOCK =
        "CREATE TABLE IF NOT EXISTS ksef_fetch_lock ("
            + "  nip          TEXT PRIMARY KEY,"
            + "  locked_by    TEXT NOT NULL,"
            + "  locked_at    TEXT NOT NULL,"
            + "  heartbeat_at TEXT NOT NULL"
            + ")";

    /** SQL Server: takes the lock if it is missing or its heartbeat is older than the given time. */
    public static final String MERGE_ACQUIRE_FETCH_LOCK =
        "MERGE ksef_fetch_lock WITH (HOLDLOCK) AS target\n"
            + "        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n"
            + "        WHEN MATCHED AND target.heartbeat_at < ? THEN\n"
            + "            UPDATE SET locked_by = ?, locked_at = ?, heartbeat_at = ?\n"
            + "        WHEN NOT MATCHED THEN INSERT (nip, locked_by, locked_at, heartbeat_at)\n"
            + "            VALUES (?, ?, ?, ?);";

    /**
     * Parameters: locked_by, locked_at, heartbeat_at, nip, then a LIKE pattern. A pattern such as
     * 'host-1%' reclaims a row whose locked_by starts with that prefix. Without % or _ it matches
     * exactly, except that SQLite's LIKE ignores ASCII case.
     */
    public static final String REACQUIRE_FETCH_LOCK =
        "UPDATE ksef_fetch_lock SET locked_by=?, locked_at=?, heartbeat_at=? WHERE nip=? AND locked_by LIKE ?";

    /**
     * OR IGNORE makes this change 0 rows when the nip already has a lock row, so the affected-row
     * count shows whether this call created the lock or must try a takeover.
     */
    public static final String INSERT_FETCH_LOCK =
        "INSERT OR IGNORE INTO ksef_fetch_lock (nip, locked_by, locked_at, heartbeat_at) VALUES (?, ?, ?, ?)";

    /**
     * Parameters: new owner, locked_at, heartbeat_at, nip, cutoff. It changes the row only when
     * the stored heartbeat sorts before the cutoff, so a holder that stopped beating before that
     * point loses the lock. Otherwise it changes 0 rows.
     */
    public static final String TAKE_OVER_STALE_FETCH_LOCK =
        "UPDATE ksef_fetch_lock SET locked_by=?, locked_at=?, heartbeat_at=? WHERE nip=? AND heartbeat_at < ?";

    /**
     * Updates only while locked_by still names the caller. A holder whose row was taken over gets
     * 0 rows and can detect the loss from that count.
     */
    public static final String HEARTBEAT_FETCH_LOCK =
        "UPDATE ksef_fetch_lock SET heartbeat_at=? WHERE nip=? AND locked_by=?";

    /**
     * Deletes only a row the caller still owns, so releasing a lock that another owner took over
     * changes nothing.
     */
    public static final String RELEASE_FETCH_LOCK =
        "DELETE FROM ksef_fetch_lock WHERE nip=? AND locked_by=?";

    /**
     * No row means no lock exists for the nip. A row shows the current holder and how recent its
     * heartbeat is.
     */
    public static final String SELECT_FETCH_LOCK =
        "SELECT locked_by, locked_at, heartbeat_at FROM ksef_fetch_lock WHERE nip=?";

    // ── Invoice view queries ──────────────────────────────────────────

    public static final String SELECT_VIEW_INVOICES_BY_NIP =
        "SELECT * FROM view_ksef_invoices WHERE nip = ? ORDER BY data_wyst DESC";

    /**
     * Both date bounds are inclusive, and rows come newest first by data_wyst.
     */
    public static final String SELECT_VIEW_INVOICES_BY_NIP_AND_DATE =
        "SELECT * FROM view_ksef_invoices WHERE nip = ? AND data_wyst >= ? AND data_wyst <= ? ORDER BY data_wyst DESC";

    /**
     * A shared list of aggregates. Rows with kierunek 1 feed the *_issued columns and every other
     * kierunek feeds the *_received columns. kierunek is NOT NULL in the contexts table, so cnt
     * equals cnt_issued plus cnt_received. COALESCE turns a sum over only NULL amounts into 0. For
     * example, rows (1, brutto 100), (0, 50) and (-1, 20) give cnt 3, cnt_issued 1, brutto_issued
     * 100, cnt_received 2 and brutto_received 70.
     */
    private static final String SUMMARY_COLUMNS =
        "nip, COUNT(*) AS cnt, COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat,"
            + " COALESCE(SUM(kwota_brutto),0) AS brutto,"
            + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
            + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
            + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
            + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received";

    /**
     * One row per nip across the whole view. A nip with no rows in the view produces no row at
     * all, not a row of zeros.
     */
    public static final String SELECT_SUMMARY_BY_NIP =
        "SELECT " + SUMMARY_COLUMNS + " FROM view_ksef_invoices GROUP BY nip";

    /**
     * The same splits as SUMMARY_COLUMNS, grouped per nip and miesiac as well, with brutto listed
     * before netto. miesiac sorts descending as text within each nip.
     */
    public static final String SELECT_MONTHLY_SUMMARY =
        "SELECT nip, miesiac, COUNT(*) AS cnt, COALESCE(SUM(kwota_brutto),0) AS brutto,"
            + " COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat,"
            + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
            + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
            + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
            + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received"
            + " FROM view_ksef_invoices GROUP BY nip, miesiac ORDER BY nip, miesiac DESC";

    /**
     * Counts view rows, which are contexts, not invoices, so an invoice with two contexts for the
     * nip counts twice.
     */
    public static final String COUNT_VIEW_INVOICES_BY_NIP =
        "SELECT COUNT(*) FROM view_ksef_invoices WHERE nip=?";

    /**
     * Counts view rows for the nip whose ksef_nr has no stored XML. The subquery goes through
     * ksef_invoices because ksef_invoice_xml is keyed by invoice id, not by ksef_nr.
     */
    public static final String COUNT_INVOICES_WITHOUT_XML_BY_NIP =
        "SELECT COUNT(*) FROM view_ksef_invoices v WHERE v.nip=? AND NOT EXISTS ("
            + "SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id=x.invoice_id"
            + " WHERE i.ksef_nr=v.ksef_nr)";

    /**
     * Returns one ksef_nr per view row, so the same number repeats when an invoice has several
     * contexts for the nip.
     */
    public static final String SELECT_KSEF_NUMBERS_BY_NIP =
        "SELECT ksef_nr FROM view_ksef_invoices WHERE nip=?";

    // ── Dictionary types ──────────────────────────────────────────────

    public static final String DICT_SETTLEMENT = "rozliczenie";
    /**
     * DICT_SETTLEMENT, DICT_ASSIGNED and DICT_CATEGORY equal the dict_type literals written into
     * both invoice views. Renaming one without changing the views leaves the matching *_text
     * column NULL.
     */
    public static final String DICT_ASSIGNED = "przypisano";
    /**
     * Matches the 'kategoria' literal in the views' kategoria_text lookup.
     */
    public static final String DICT_CATEGORY = "kategoria";
    /**
     * Neither invoice view looks up this dict_type.
     */
    public static final String DICT_PAYMENT = "payment";

    /** Max length of a dict_type value (VARCHAR(30)). */
    public static final int DICT_TYPE_MAX_LENGTH = 30;

    /** Max length of a dictionary value (NVARCHAR(200) / TEXT). */
    public static final int DICT_VALUE_MAX_LENGTH = 200;

    /**
     * The dict_type width is built from DICT_TYPE_MAX_LENGTH (30). value is TEXT, so SQLite does
     * not apply DICT_VALUE_MAX_LENGTH here. The (dict_type, idx) key lets each index appear once
     * per type, which keeps each view lookup to at most one value.
     */
    public static final String CREATE_DICTIONARIES =
        "CREATE TABLE IF NOT EXISTS app_dictionaries ("
            + "  dict_type  VARCHAR(" + DICT_TYPE_MAX_LENGTH + ") NOT NULL,"
            + "  idx        INTEGER NOT NULL,"
            + "  value      TEXT NOT NULL,"
            + "  PRIMARY KEY (dict_type, idx)"
            + ")";

    /**
     * value is NVARCHAR(DICT_VALUE_MAX_LENGTH) here, so SQL Server rejects longer values that
     * SQLite would accept; truncate can cut them to the limit first. Both lengths are compile-time
     * constants, so the whole string is one too.
     */
    public static final String CREATE_DICTIONARIES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_dictionaries' AND xtype='U') "
            + "CREATE TABLE app_dictionaries ("
            + "  dict_type  VARCHAR(" + DICT_TYPE_MAX_LENGTH + ") NOT NULL,"
            + "  idx        INT NOT NULL,"
            + "  value      NVARCHAR(" + DICT_VALUE_MAX_LENGTH + ") NOT NULL,"
            + "  CONSTRAINT PK_app_dictionaries PRIMARY KEY (dict_type, idx)"
            + ")";

    // ── ksef_def_* reference tables ───────────────────────────────────

    public static final String CREATE_DEF_DIRECTIONS =
        "CREATE TABLE IF NOT EXISTS ksef_def_kierunki ("
            + "  id           SMALLINT PRIMARY KEY,"
            + "  code         VARCHAR(20) NOT NULL,"
            + "  label        VARCHAR(50),"
            + "  subject_type VARCHAR(40)"
            + ")";
    /**
     * The guard lists two names, so the create is skipped if either ksef_def_kierunki or
     * ksef_kierunki already exists. Each ksef_def_* SQL Server table below uses the same two-name
     * guard.
     */
    public static final String CREATE_DEF_DIRECTIONS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_kierunki','ksef_kierunki') AND xtype='U') "
            + "CREATE TABLE ksef_def_kierunki ("
            + "  id           SMALLINT NOT NULL,"
            + "  code         VARCHAR(20) NOT NULL,"
            + "  label        VARCHAR(50),"
            + "  subject_type VARCHAR(40),"
            + "  CONSTRAINT PK_ksef_def_kierunki PRIMARY KEY (id)"
            + ")";
    /**
     * A result of 0 marks an empty table that INSERT_DEF_DIRECTION can fill.
     */
    public static final String COUNT_DEF_DIRECTIONS = "SELECT COUNT(*) FROM ksef_def_kierunki";
    /**
     * Four parameters: id, code, label, subject_type. A repeated id violates the primary key,
     * unlike the OR IGNORE inserts of SEED_DEFAULT_DATA.
     */
    public static final String INSERT_DEF_DIRECTION =
        "INSERT INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (?, ?, ?, ?)";

    /**
     * supported defaults to 0. Both views show an invoice only when its fa_schema_id is NULL or
     * points to a row with supported = 1.
     */
    public static final String CREATE_DEF_SCHEMA =
        "CREATE TABLE IF NOT EXISTS ksef_def_schema ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(10) NOT NULL UNIQUE,"
            + "  descr     VARCHAR(100),"
            + "  supported INTEGER NOT NULL DEFAULT 0"
            + ")";
    /**
     * supported is a BIT here, and the views' supported = 1 test works on it just as on the SQLite
     * INTEGER.
     */
    public static final String CREATE_DEF_SCHEMA_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_schema','ksef_schema') AND xtype='U') "
            + "CREATE TABLE ksef_def_schema ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(10) NOT NULL,"
            + "  descr     VARCHAR(100),"
            + "  supported BIT NOT NULL DEFAULT 0,"
            + "  CONSTRAINT PK_ksef_def_schema PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_schema_code UNIQUE (code)"
            + ")";
    /**
     * A result of 0 marks an empty schema table.
     */
    public static final String COUNT_DEF_SCHEMA = "SELECT COUNT(*) FROM ksef_def_schema";
    /**
     * Leaves out supported, so rows added this way get 0, and their invoices stay out of the views
     * until supported is set to 1.
     */
    public static final String INSERT_DEF_SCHEMA =
        "INSERT INTO ksef_def_schema (id, code, descr) VALUES (?, ?, ?)";
    /**
     * Returns id and code pairs, from which a schema code can be mapped to its fa_schema_id.
     */
    public static final String SELECT_DEF_SCHEMA = "SELECT id, code FROM ksef_def_schema";

    /**
     * ksef_invoices.waluta_id refers to this table. Its default of 1 matches the id that
     * SEED_DEFAULT_DATA gives to 'PLN'.
     */
    public static final String CREATE_DEF_CURRENCIES =
        "CREATE TABLE IF NOT EXISTS ksef_def_waluty ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(3) NOT NULL UNIQUE,"
            + "  schema_id SMALLINT REFERENCES ksef_def_schema(id)"
            + ")";

    /**
     * The schema_id reference is the named constraint FK_ksef_def_waluty_schema, so
     * ksef_def_schema must exist before this table is created.
     */
    public static final String CREATE_DEF_CURRENCIES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_waluty','ksef_waluty') AND xtype='U') "
            + "CREATE TABLE ksef_def_waluty ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(3) NOT NULL,"
            + "  schema_id SMALLINT NULL,"
            + "  CONSTRAINT PK_ksef_def_waluty PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_waluty_code UNIQUE (code),"
            + "  CONSTRAINT FK_ksef_def_waluty_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * A result of 0 marks an empty currency table.
     */
    public static final String COUNT_DEF_CURRENCIES = "SELECT COUNT(*) FROM ksef_def_waluty";
    /**
     * Two parameters, id and code. schema_id stays NULL.
     */
    public static final String INSERT_DEF_CURRENCY =
        "INSERT INTO ksef_def_waluty (id, code) VALUES (?, ?)";
    /**
     * Returns id and code pairs, from which a currency code can be mapped to its waluta_id.
     */
    public static final String SELECT_DEF_CURRENCIES = "SELECT id, code FROM ksef_def_waluty";

    /**
     * ksef_invoices.rodzaj_id refers to this table. Its default of 0 matches the seeded row with
     * id 0 and an empty code.
     */
    public static final String CREATE_DEF_INVOICE_TYPES =
        "CREATE TABLE IF NOT EXISTS ksef_def_rodzaje_faktur ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(20) NOT NULL UNIQUE,"
            + "  label_pl  VARCHAR(100),"
            + "  schema_id SMALLINT REFERENCES ksef_def_schema(id)"
            + ")";

    /**
     * The schema_id reference is a named constraint, so ksef_def_schema must be created first.
     */
    public static final String CREATE_DEF_INVOICE_TYPES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_rodzaje_faktur','ksef_rodzaje_faktur') AND xtype='U') "
            + "CREATE TABLE ksef_def_rodzaje_faktur ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(20) NOT NULL,"
            + "  label_pl  NVARCHAR(100) NULL,"
            + "  schema_id SMALLINT NULL,"
            + "  CONSTRAINT PK_ksef_def_rodzaje_faktur PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_rodzaje_faktur_code UNIQUE (code),"
            + "  CONSTRAINT FK_ksef_def_rodzaje_faktur_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
            + ")";

    /**
     * SQL Server: drops the foreign keys of ksef_invoices and ksef_invoice_contexts
     * that reference the ksef_def_* tables, if they exist.
     */
    public static final String[] DROP_FOREIGN_KEYS_MSSQL = {
            "IF EXISTS (SELECT 1 FROM sys.foreign_keys WHERE name='FK_ksef_invoices_rodzaj') "
                    + "      ALTER TABLE ksef_invoices "
                    + "      DROP CONSTRAINT FK_ksef_invoices_rodzaj",
            "IF EXISTS (SELECT 1 FROM sys.foreign_keys WHERE name='FK_ksef_invoices_waluta') "
                    + "      ALTER TABLE ksef_invoices "
                    + "      DROP CONSTRAINT FK_ksef_invoices_waluta",
            "IF EXISTS (SELECT 1 FROM sys.foreign_keys WHERE name='FK_ksef_invoices_schema') "
                    + "      ALTER TABLE ksef_invoices "
                    + "      DROP CONSTRAINT FK_ksef_invoices_schema",
            "IF EXISTS (SELECT 1 FROM sys.foreign_keys WHERE name='FK_ksef_invoice_contexts_kier') "
                    + "ALTER TABLE ksef_invoice_contexts "
                    + "DROP CONSTRAINT FK_ksef_invoice_contexts_kier"};

    /**
     * A result of 0 marks an empty table.
     */
    public static final String COUNT_DEF_INVOICE_TYPES =
        "SELECT COUNT(*) FROM ksef_def_rodzaje_faktur";
    /**
     * Three parameters: id, code, label_pl. code must be unique in the table.
     */
    public static final String INSERT_DEF_INVOICE_TYPE =
        "INSERT INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (?, ?, ?)";
    /**
     * Returns id and code pairs, from which a code can be mapped to its rodzaj_id.
     */
    public static final String SELECT_DEF_INVOICE_TYPES =
        "SELECT id, code FROM ksef_def_rodzaje_faktur";

    /**
     * code is limited to 10 characters and is unique. The seed stores the codes '1' to '7' and
     * 'INNA' as text.
     */
    public static final String CREATE_DEF_PAYMENT_FORMS =
        "CREATE TABLE IF NOT EXISTS ksef_def_formy_platnosci ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(10) NOT NULL UNIQUE,"
            + "  label_pl  VARCHAR(100),"
            + "  schema_id SMALLINT REFERENCES ksef_def_schema(id)"
            + ")";

    /**
     * The same two-name guard and named schema_id constraint as the other ksef_def_* tables.
     */
    public static final String CREATE_DEF_PAYMENT_FORMS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_formy_platnosci','ksef_formy_platnosci') AND xtype='U') "
            + "CREATE TABLE ksef_def_formy_platnosci ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(10) NOT NULL,"
            + "  label_pl  NVARCHAR(100) NULL,"
            + "  schema_id SMALLINT NULL,"
            + "  CONSTRAINT PK_ksef_def_formy_platnosci PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_formy_platnosci_code UNIQUE (code),"
            + "  CONSTRAINT FK_ksef_def_formy_platnosci_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * A result of 0 marks an empty table.
     */
    public static final String COUNT_DEF_PAYMENT_FORMS =
        "SELECT COUNT(*) FROM ksef_def_formy_platnosci";
    /**
     * Three parameters: id, code, label_pl.
     */
    public static final String INSERT_DEF_PAYMENT_FORM =
        "INSERT INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (?, ?, ?)";
    /**
     * Returns code and label_pl pairs in id order, which for the seeded rows is also code order.
     */
    public static final String SELECT_DEF_PAYMENT_FORMS =
        "SELECT code, label_pl FROM ksef_def_formy_platnosci ORDER BY id";

    /**
     * label_pl allows 200 characters here, twice the width in the other ksef_def_* tables.
     */
    public static final String CREATE_DEF_CORRECTION_TYPES =
        "CREATE TABLE IF NOT EXISTS ksef_def_typy_korekt ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(10) NOT NULL UNIQUE,"
            + "  label_pl  VARCHAR(200),"
            + "  schema_id SMALLINT REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * NVARCHAR(200) matches the SQLite label width.
     */
    public static final String CREATE_DEF_CORRECTION_TYPES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_typy_korekt','ksef_typy_korekt') AND xtype='U') "
            + "CREATE TABLE ksef_def_typy_korekt ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(10) NOT NULL,"
            + "  label_pl  NVARCHAR(200) NULL,"
            + "  schema_id SMALLINT NULL,"
            + "  CONSTRAINT PK_ksef_def_typy_korekt PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_typy_korekt_code UNIQUE (code),"
            + "  CONSTRAINT FK_ksef_def_typy_korekt_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * A result of 0 marks an empty table.
     */
    public static final String COUNT_DEF_CORRECTION_TYPES =
        "SELECT COUNT(*) FROM ksef_def_typy_korekt";
    /**
     * Three parameters: id, code, label_pl.
     */
    public static final String INSERT_DEF_CORRECTION_TYPE =
        "INSERT INTO ksef_def_typy_korekt (id, code, label_pl) VALUES (?, ?, ?)";
    /**
     * Returns code and label_pl pairs in id order.
     */
    public static final String SELECT_DEF_CORRECTION_TYPES =
        "SELECT code, label_pl FROM ksef_def_typy_korekt ORDER BY id";

    /**
     * The same layout as ksef_def_formy_platnosci, with a 10-character unique code.
     */
    public static final String CREATE_DEF_PU_ROLES =
        "CREATE TABLE IF NOT EXISTS ksef_def_role_pu ("
            + "  id        SMALLINT PRIMARY KEY,"
            + "  code      VARCHAR(10) NOT NULL UNIQUE,"
            + "  label_pl  VARCHAR(100),"
            + "  schema_id SMALLINT REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * The same two-name guard and named schema_id constraint as the other ksef_def_* tables.
     */
    public static final String CREATE_DEF_PU_ROLES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_role_pu','ksef_role_pu') AND xtype='U') "
            + "CREATE TABLE ksef_def_role_pu ("
            + "  id        SMALLINT NOT NULL,"
            + "  code      VARCHAR(10) NOT NULL,"
            + "  label_pl  NVARCHAR(100) NULL,"
            + "  schema_id SMALLINT NULL,"
            + "  CONSTRAINT PK_ksef_def_role_pu PRIMARY KEY (id),"
            + "  CONSTRAINT UQ_ksef_def_role_pu_code UNIQUE (code),"
            + "  CONSTRAINT FK_ksef_def_role_pu_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
            + ")";
    /**
     * A result of 0 marks an empty table.
     */
    public static final String COUNT_DEF_PU_ROLES = "SELECT COUNT(*) FROM ksef_def_role_pu";
    /**
     * Three parameters: id, code, label_pl.
     */
    public static final String INSERT_DEF_PU_ROLE =
        "INSERT INTO ksef_def_role_pu (id, code, label_pl) VALUES (?, ?, ?)";
    /**
     * Returns code and label_pl pairs in id order.
     */
    public static final String SELECT_DEF_PU_ROLES =
        "SELECT code, label_pl FROM ksef_def_role_pu ORDER BY id";

    /** Default reference data (idempotent via OR IGNORE). */
    public static final String SEED_DEFAULT_DATA =
        "INSERT OR IGNORE INTO ksef_def_schema (id, code, descr, supported) VALUES (1,'FA(2)','Faktura FA(2)',1);"
            + "INSERT OR IGNORE INTO ksef_def_schema (id, code, descr, supported) VALUES (2,'FA(3)','Faktura FA(3)',1);"
            + "INSERT OR IGNORE INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (-1,'UNKNOWN','Nieznany',NULL);"
            + "INSERT OR IGNORE INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (0,'SPRZEDAZ','Sprzedaż','Subject1');"
            + "INSERT OR IGNORE INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (1,'ZAKUP','Zakup','Subject2');"
            + "INSERT OR IGNORE INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (2,'PODMIOT3','Podmiot 3','Subject3');"
            + "INSERT OR IGNORE INTO ksef_def_kierunki (id, code, label, subject_type) VALUES (3,'UPOWAZNIENY','Upoważniony','SubjectAuthorized');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (1,'PLN');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (2,'EUR');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (3,'USD');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (4,'GBP');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (5,'CHF');"
            + "INSERT OR IGNORE INTO ksef_def_waluty (id, code) VALUES (6,'CZK');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (0,'','Nieznany');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (1,'VAT','Faktura VAT');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (2,'KOR','Korekta');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (3,'ZAL','Zaliczkowa');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (4,'ROZ','Rozliczeniowa');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (5,'UPR','Uproszczona');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (6,'KOR_ZAL','Korekta zaliczkowej');"
            + "INSERT OR IGNORE INTO ksef_def_rodzaje_faktur (id, code, label_pl) VALUES (7,'KOR_ROZ','Korekta rozliczeniowej');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (1,'1','Gotówka');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (2,'2','Karta');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (3,'3','Bon');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (4,'4','Czek');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (5,'5','Kredyt');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (6,'6','Przelew');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (7,'7','Mobilna');"
            + "INSERT OR IGNORE INTO ksef_def_formy_platnosci (id, code, label_pl) VALUES (8,'INNA','Inna');"
            + "INSERT OR IGNORE INTO ksef_def_typy_korekt (id, code, label_pl) VALUES (1,'1','Korekta zbiorcza');"
            + "INSERT OR IGNORE INTO ksef_def_typy_korekt (id, code, label_pl) VALUES (2,'2','Korekta do faktury');"
            + "INSERT OR IGNORE INTO ksef_def_typy_korekt (id, code, label_pl) VALUES (3,'3','Korekta do podmiotu');"
            + "INSERT OR IGNORE INTO ksef_def_role_pu (id, code, label_pl) VALUES (1,'1','Faktorant');"
            + "INSERT OR IGNORE INTO ksef_def_role_pu (id, code, label_pl) VALUES (2,'2','Cesjonariusz');"
            + "INSERT OR IGNORE INTO ksef_def_role_pu (id, code, label_pl) VALUES (3,'3','Inny podmiot');";

    /**
     * A String.format template in which %s becomes a table name, because a table name cannot be a
     * bind parameter. Only tables that have code, label_pl and id fit. For example,
     * String.format(SELECT_DEF_LABELS_FORMAT, "ksef_def_role_pu") is the same text as
     * SELECT_DEF_PU_ROLES. The name goes in verbatim.
     */
    public static final String SELECT_DEF_LABELS_FORMAT =
        "SELECT code, label_pl FROM %s ORDER BY id";

    // ── app_dictionaries ──────────────────────────────────────────────

    public static final String SELECT_DICTIONARY_VALUES =
        "SELECT idx, value FROM app_dictionaries WHERE dict_type = ? ORDER BY idx";
    /**
     * Counts the entries of one dict_type; 0 means the type has no entries.
     */
    public static final String COUNT_DICTIONARY_VALUES =
        "SELECT COUNT(*) FROM app_dictionaries WHERE dict_type = ?";
    /**
     * Removes every entry of a type. Followed by INSERT_DICTIONARY_VALUE, it lets a whole list be
     * rewritten; inside one transaction, readers never see the type half written.
     */
    public static final String DELETE_DICTIONARY =
        "DELETE FROM app_dictionaries WHERE dict_type = ?";
    /**
     * Three parameters: dict_type, idx, value. A repeated (dict_type, idx) violates the primary
     * key, so indexes must be unique within a type.
     */
    public static final String INSERT_DICTIONARY_VALUE =
        "INSERT INTO app_dictionaries (dict_type, idx, value) VALUES (?, ?, ?)";

    // ── app_settings ──────────────────────────────────────────────────

    public static final String CREATE_SETTINGS =
        "CREATE TABLE IF NOT EXISTS app_settings ("
            + "  setting_key   VARCHAR(100) PRIMARY KEY,"
            + "  setting_value TEXT NOT NULL"
            + ")";

    /**
     * NVARCHAR(MAX) takes the place of TEXT for the value. The key is limited to 100 characters on
     * both databases.
     */
    public static final String CREATE_SETTINGS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_settings' AND xtype='U') "
            + "CREATE TABLE app_settings ("
            + "  setting_key   VARCHAR(100) NOT NULL,"
            + "  setting_value NVARCHAR(MAX) NOT NULL,"
            + "  CONSTRAINT PK_app_settings PRIMARY KEY (setting_key)"
            + ")";

    /**
     * Reads every setting at once, one row per key.
     */
    public static final String SELECT_ALL_SETTINGS =
        "SELECT setting_key, setting_value FROM app_settings";
    /**
     * No row means the key was never set.
     */
    public static final String SELECT_SETTING =
        "SELECT setting_value FROM app_settings WHERE setting_key = ?";
    /**
     * Two parameters, key and value. A second call with the same key overwrites the value instead
     * of failing on the primary key.
     */
    public static final String UPSERT_SETTING =
        "INSERT INTO app_settings (setting_key, setting_value) VALUES (?, ?)"
            + " ON CONFLICT(setting_key) DO UPDATE SET setting_value = excluded.setting_value";
    /**
     * Four parameters: key, then the value for the update, then key and value again for the
     * insert. For example, ('theme', 'dark') binds as 'theme', 'dark', 'theme', 'dark'.
     */
    public static final String MERGE_SETTING =
        "MERGE app_settings WITH (HOLDLOCK) AS target"
            + " USING (SELECT ? AS setting_key) AS src ON target.setting_key = src.setting_key"
            + " WHEN MATCHED THEN UPDATE SET setting_value = ?"
            + " WHEN NOT MATCHED THEN INSERT (setting_key, setting_value) VALUES (?, ?);";

    // ── app_change_watermark ──────────────────────────────────────────
    // Last change timestamp per scope.

    public static final String CREATE_WATERMARK =
        "CREATE TABLE IF NOT EXISTS app_change_watermark ("
            + "  scope          VARCHAR(50) PRIMARY KEY,"
            + "  last_change_at VARCHAR(40) NOT NULL"
            + ")";

    /**
     * The same columns as CREATE_WATERMARK. last_change_at is text on both databases, so the
     * stored form depends only on what callers write.
     */
    public static final String CREATE_WATERMARK_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_change_watermark' AND xtype='U') "
            + "CREATE TABLE app_change_watermark ("
            + "  scope          VARCHAR(50) NOT NULL,"
            + "  last_change_at VARCHAR(40) NOT NULL,"
            + "  CONSTRAINT PK_app_change_watermark PRIMARY KEY (scope)"
            + ")";

    /**
     * Two parameters: a scope key such as the result of invoiceScopeKey, and last_change_at as
     * text. An existing scope is overwritten.
     */
    public static final String UPSERT_WATERMARK =
        "INSERT INTO app_change_watermark (scope, last_change_at) VALUES (?, ?)"
            + " ON CONFLICT(scope) DO UPDATE SET last_change_at = excluded.last_change_at";
    /**
     * Four parameters: scope, value, then scope and value again for the insert.
     */
    public static final String MERGE_WATERMARK =
        "MERGE app_change_watermark WITH (HOLDLOCK) AS target"
            + " USING (SELECT ? AS scope) AS src ON target.scope = src.scope"
            + " WHEN MATCHED THEN UPDATE SET last_change_at = ?"
            + " WHEN NOT MATCHED THEN INSERT (scope, last_change_at) VALUES (?, ?);";
    /**
     * Returns every scope and its last change in one read, so values read earlier can be compared
     * against it to see which scopes changed.
     */
    public static final String SELECT_WATERMARKS =
        "SELECT scope, last_change_at FROM app_change_watermark";

    // ── ksef_worker_lock ──────────────────────────────────────────────

    public static final String WORKER_LOCK_NAME = "KSEF_SYNC";

    /** Lease length in seconds used by the worker lock statements. */
    public static final int WORKER_LOCK_LEASE_SECONDS = 45;

    /** SQLite: takes the lock if this owner holds it or the lease has expired; bumps the epoch on owner change. */
    public static final String ACQUIRE_WORKER_LOCK =
        "UPDATE ksef_worker_lock SET\n"
            + "  owner_id    = ?,\n"
            + "  owner_name  = ?,\n"
            + "  heartbeat_at = strftime('%Y-%m-%d %H:%M:%S','now'),\n"
            + "  lease_until  = strftime('%Y-%m-%d %H:%M:%S', datetime('now', '+45 seconds')),\n"
            + "  lock_epoch   = CASE WHEN owner_id = ? THEN lock_epoch ELSE lock_epoch + 1 END\n"
            + "WHERE lock_name = ?\n"
            + "  AND (owner_id = ? OR lease_until IS NULL OR "
            + "      lease_until < strftime('%Y-%m-%d %H:%M:%S','now'))";

    /**
     * Pushes the lease to 45 seconds from now only while owner_id still matches, so 0 changed rows
     * means another owner took the lock after the lease ran out. The literal 45 in this SQL and
     * WORKER_LOCK_LEASE_SECONDS are separate values; changing one does not change the other.
     */
    public static final String RENEW_WORKER_LOCK =
        "UPDATE ksef_worker_lock SET\n"
            + "  heartbeat_at = strftime('%Y-%m-%d %H:%M:%S','now'),\n"
            + "  lease_until  = strftime('%Y-%m-%d %H:%M:%S', datetime('now', '+45 seconds'))\n"
            + "WHERE lock_name = ? AND owner_id = ?";

    /**
     * lock_epoch rises by one each time ownership passes to a different owner_id. Comparing a
     * saved epoch with the current one reveals a takeover even when the same owner later wins the
     * lock back.
     */
    public static final String SELECT_WORKER_LOCK =
        "SELECT owner_id, owner_name, heartbeat_at, lease_until, lock_epoch FROM ksef_worker_lock WHERE lock_name = ?";

    /**
     * Five parameters, as in ACQUIRE_WORKER_LOCK: owner_id, owner_name, owner_id for the epoch
     * CASE, lock_name, owner_id for the WHERE. The row changes when the caller already owns it,
     * when no lease was ever set, or when the lease has expired; one changed row means the caller
     * holds the lock. Example: epoch 3 held by A; the lease expires and B acquires, giving 4; A
     * acquires later, giving 5. The seeded row must exist, because an UPDATE creates none.
     */
    public static final String ACQUIRE_WORKER_LOCK_MSSQL =
        "UPDATE ksef_worker_lock SET\n"
            + "  owner_id    = ?,\n"
            + "  owner_name  = ?,\n"
            + "  heartbeat_at = GETDATE(),\n"
            + "  lease_until  = DATEADD(second, 45, GETDATE()),\n"
            + "  lock_epoch   = CASE WHEN owner_id = ? THEN lock_epoch ELSE lock_epoch + 1 END\n"
            + "WHERE lock_name = ?\n"
            + "  AND (owner_id = ? OR lease_until IS NULL OR lease_until < GETDATE())";

    /**
     * GETDATE() returns the server's local time, while the SQLite statements use UTC through
     * strftime 'now'. Each dialect compares only against its own clock.
     */
    public static final String RENEW_WORKER_LOCK_MSSQL =
        "UPDATE ksef_worker_lock SET\n"
            + "  heartbeat_at = GETDATE(),\n"
            + "  lease_until  = DATEADD(second, 45, GETDATE())\n"
            + "WHERE lock_name = ? AND owner_id = ?";

    /**
     * Clears the owner and sets lease_until to now, so the lease counts as ended for later
     * acquirers. lock_epoch is kept, and because owner_id is now NULL the next acquirer's CASE
     * takes the ELSE branch and raises the epoch. Only the current owner can release.
     */
    public static final String RELEASE_WORKER_LOCK =
        "UPDATE ksef_worker_lock SET\n"
            + "  owner_id = NULL, owner_name = NULL,\n"
            + "  lease_until = strftime('%Y-%m-%d %H:%M:%S','now')\n"
            + "WHERE lock_name = ? AND owner_id = ?";

    /**
     * The SQL Server form of RELEASE_WORKER_LOCK, with GETDATE() as the release time.
     */
    public static final String RELEASE_WORKER_LOCK_MSSQL =
        "UPDATE ksef_worker_lock SET\n"
            + "  owner_id = NULL, owner_name = NULL,\n"
            + "  lease_until = GETDATE()\n"
            + "WHERE lock_name = ? AND owner_id = ?";

    /**
     * heartbeat_at and lease_until are text in the 'YYYY-MM-DD HH:MM:SS' form that the strftime
     * calls write. That form sorts correctly as a string, which the lease_until < now test relies
     * on. A NULL lease_until marks a lock that has never been taken.
     */
    public static final String CREATE_WORKER_LOCK =
        "CREATE TABLE IF NOT EXISTS ksef_worker_lock (\n"
            + "  lock_name   VARCHAR(50)  PRIMARY KEY,\n"
            + "  owner_id    VARCHAR(200),\n"
            + "  owner_name  VARCHAR(200),\n"
            + "  heartbeat_at VARCHAR(30),\n"
            + "  lease_until  VARCHAR(30),\n"
            + "  lock_epoch   INTEGER NOT NULL DEFAULT 0\n"
            + ")";

    /**
     * The DATETIME2 columns compare directly with GETDATE(), with no text format to maintain.
     */
    public static final String CREATE_WORKER_LOCK_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_worker_lock' AND xtype='U')\n"
            + "CREATE TABLE ksef_worker_lock (\n"
            + "  lock_name    VARCHAR(50)   NOT NULL CONSTRAINT PK_ksef_worker_lock PRIMARY KEY,\n"
            + "  owner_id     VARCHAR(200)  NULL,\n"
            + "  owner_name   VARCHAR(200)  NULL,\n"
            + "  heartbeat_at DATETIME2     NULL,\n"
            + "  lease_until  DATETIME2     NULL,\n"
            + "  lock_epoch   INT           NOT NULL DEFAULT 0\n"
            + ")";

    /**
     * Creates the single row that the acquire, renew and release statements update. Its literal
     * name equals WORKER_LOCK_NAME but is written out rather than built from the constant.
     */
    public static final String SEED_WORKER_LOCK =
        "INSERT OR IGNORE INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)";

    /**
     * The IF NOT EXISTS guard stands in for SQLite's OR IGNORE. The literal name equals
     * WORKER_LOCK_NAME.
     */
    public static final String SEED_WORKER_LOCK_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM ksef_worker_lock WHERE lock_name='KSEF_SYNC')\n"
            + "  INSERT INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)";

    // ── Sync jobs and cycles ──────────────────────────────────────────

    public static final String CREATE_SYNC_JOB =
        "CREATE TABLE IF NOT EXISTS ksef_sync_job (\n"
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
            + ")";

    /**
     * One job per (nip, subject_type), enforced by uq_sync_job. A new job starts in mode
     * 'BACKFILL' and status 'READY', with chunk_days 80 and retry_count 0, and created_at and
     * updated_at default to the current time.
     */
    public static final String CREATE_SYNC_JOB_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_sync_job' AND xtype='U')\n"
            + "CREATE TABLE ksef_sync_job (\n"
            + "  id               INT           NOT NULL IDENTITY(1,1) PRIMARY KEY,\n"
            + "  nip              VARCHAR(10)   NOT NULL,\n"
            + "  subject_type     VARCHAR(30)   NOT NULL,\n"
            + "  mode             VARCHAR(10)   NOT NULL DEFAULT 'BACKFILL',\n"
            + "  status           VARCHAR(20)   NOT NULL DEFAULT 'READY',\n"
            + "  next_from        DATETIME2     NULL,\n"
            + "  chunk_to         DATETIME2     NULL,\n"
            + "  operation_ref    VARCHAR(200)  NULL,\n"
            + "  next_poll_at     DATETIME2     NULL,\n"
            + "  next_eligible_at DATETIME2     NULL,\n"
            + "  retry_count      INT           NOT NULL DEFAULT 0,\n"
            + "  locked_until     DATETIME2     NULL,\n"
            + "  last_error       NVARCHAR(MAX) NULL,\n"
            + "  chunk_days       INT           NOT NULL DEFAULT 80,\n"
            + "  created_at       DATETIME2     NOT NULL DEFAULT GETDATE(),\n"
            + "  updated_at       DATETIME2     NOT NULL DEFAULT GETDATE(),\n"
            + "  cycle_id         INT           NULL,\n"
            + "  CONSTRAINT uq_sync_job UNIQUE (nip, subject_type)\n"
            + ")";

    /**
     * started_at has no default, so each insert must supply it. Both job counts start at 0, type
     * at 'LIVE' and status at 'OPEN'.
     */
    public static final String CREATE_SYNC_CYCLE =
        "CREATE TABLE IF NOT EXISTS ksef_sync_cycle (\n"
            + "  id                INTEGER PRIMARY KEY AUTOINCREMENT,\n"
            + "  type              VARCHAR(10)  NOT NULL DEFAULT 'LIVE',\n"
            + "  status            VARCHAR(20)  NOT NULL DEFAULT 'OPEN',\n"
            + "  planned_job_count INTEGER NOT NULL DEFAULT 0,\n"
            + "  done_job_count    INTEGER NOT NULL DEFAULT 0,\n"
            + "  started_at        DATETIME NOT NULL,\n"
            + "  finished_at       DATETIME\n"
            + ")";

    /**
     * The SQL Server counterpart of CREATE_SYNC_CYCLE, with an INT IDENTITY id and DATETIME2
     * times.
     */
    public static final String CREATE_SYNC_CYCLE_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_sync_cycle' AND xtype='U')\n"
            + "CREATE TABLE ksef_sync_cycle (\n"
            + "  id                INT       NOT NULL IDENTITY(1,1) PRIMARY KEY,\n"
            + "  type              VARCHAR(10)  NOT NULL DEFAULT 'LIVE',\n"
            + "  status            VARCHAR(20)  NOT NULL DEFAULT 'OPEN',\n"
            + "  planned_job_count INT          NOT NULL DEFAULT 0,\n"
            + "  done_job_count    INT          NOT NULL DEFAULT 0,\n"
            + "  started_at        DATETIME2    NOT NULL,\n"
            + "  finished_at       DATETIME2    NULL\n"
            + ")";

    // ── Default administrator account ─────────────────────────────────

    public static final String SEED_ADMIN_GROUP =
        "INSERT OR IGNORE INTO auth_groups (name, is_system, created_at)"
            + " VALUES ('Administratorzy', 1, strftime('%Y-%m-%d %H:%M:%S','now'))";

    /**
     * Adds user 'admin' with a fixed password_md5 value. OR IGNORE relies on UNIQUE(username), so
     * an existing admin row, and its password, stays as it is.
     */
    public static final String SEED_ADMIN_USER =
        "INSERT OR IGNORE INTO auth_users (username, password_md5, full_name, is_active, created_at)"
            + " VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', 'Administrator', 1, strftime('%Y-%m-%d %H:%M:%S','now'))";

    /**
     * Links admin to Administratorzy through a cross join of the two single-row lookups. If either
     * row is missing it inserts nothing, so it must run after SEED_ADMIN_GROUP and
     * SEED_ADMIN_USER. OR IGNORE skips a link that the composite primary key already holds.
     */
    public static final String SEED_ADMIN_MEMBERSHIP =
        "INSERT OR IGNORE INTO auth_user_groups (user_id, group_id)"
            + " SELECT u.id, g.id FROM auth_users u, auth_groups g"
            + " WHERE u.username='admin' AND g.name='Administratorzy'";

    /**
     * IF NOT EXISTS plays the part of OR IGNORE, which SQL Server lacks. The group is created with
     * is_system 1, which protects it from UPDATE_GROUP_NAME and DELETE_GROUP.
     */
    public static final String SEED_ADMIN_GROUP_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM auth_groups WHERE name='Administratorzy')"
            + " INSERT INTO auth_groups (name, is_system, created_at) VALUES ('Administratorzy', 1, GETDATE())";

    /**
     * The guard checks by username only, so an existing admin keeps its stored values.
     */
    public static final String SEED_ADMIN_USER_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM auth_users WHERE username='admin')"
            + " INSERT INTO auth_users (username, password_md5, full_name, is_active, created_at)"
            + " VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', 'Administrator', 1, GETDATE())";

    /**
     * The guard joins through both tables, so the link is inserted only when no
     * admin-to-Administratorzy membership exists. As in SQLite, it must run after the group and
     * user seeds.
     */
    public static final String SEED_ADMIN_MEMBERSHIP_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM auth_user_groups aug "
            + " JOIN auth_users u ON u.id=aug.user_id JOIN auth_groups g ON g.id=aug.group_id "
            + " WHERE u.username='admin' AND g.name='Administratorzy')"
            + " INSERT INTO auth_user_groups (user_id, group_id)"
            + " SELECT u.id, g.id FROM auth_users u, auth_groups g"
            + " WHERE u.username='admin' AND g.name='Administratorzy'";

    // ── Column length limits ──────────────────────────────────────────

    public static final int MAX_NIP_LENGTH = 10;
    /**
     * Each of these limits can be passed to truncate as maxLength. For example, truncate(value,
     * MAX_KSEF_NR_LENGTH) keeps at most 80 characters, the width of ksef_nr.
     */
    public static final int MAX_KSEF_NR_LENGTH = 80;
    /**
     * 200, the width that the SQL Server migrations give nr_faktury.
     */
    public static final int MAX_INVOICE_NUMBER_LENGTH = 200;
    /**
     * 40, the width used for text data_wyst columns in the SQL Server migrations.
     */
    public static final int MAX_ISSUE_DATE_LENGTH = 40;
    /**
     * 40, the width used for text data_ksef columns in the migrations.
     */
    public static final int MAX_KSEF_DATE_LENGTH = 40;
    /**
     * 100, the width termin_platnosci gets in the added-column definitions.
     */
    public static final int MAX_PAYMENT_DUE_LENGTH = 100;
    /**
     * 50, the width nr_rachunku gets in the added-column definitions.
     */
    public static final int MAX_ACCOUNT_NUMBER_LENGTH = 50;
    /**
     * 300, the width of wystawca and nabywca.
     */
    public static final int MAX_PARTY_NAME_LENGTH = 300;
    /**
     * 3, the width of the currency code column.
     */
    public static final int MAX_CURRENCY_LENGTH = 3;
    /**
     * 10, the width of data_zaplaty.
     */
    public static final int MAX_PAYMENT_DATE_LENGTH = 10;
    /**
     * 20, the width of wystawca_nip and nabywca_nip.
     */
    public static final int MAX_PARTY_NIP_LENGTH = 20;
    /**
     * 7, the width of miesiac.
     */
    public static final int MAX_MONTH_LENGTH = 7;
    /**
     * 40, the width used for text created_at and updated_at columns in the migrations.
     */
    public static final int MAX_TIMESTAMP_LENGTH = 40;

    /**
     * Watermark scope key for the invoice list of the given scope.
     */
    public static String invoiceScopeKey(String scope) {
        // A null scope gives the bare prefix, so invoiceScopeKey(null) and invoiceScopeKey("")
        // both return "invoices:", and "ABC" gives "invoices:ABC". The prefix keeps invoice scopes
        // apart from dictionary scopes in app_change_watermark.
        return "invoices:" + (scope != null ? scope : "");
    }

    /**
     * Same scheme as invoiceScopeKey with the "dict:" prefix: null gives "dict:", and "ABC" gives
     * "dict:ABC".
     */
    public static String dictionaryScopeKey(String scope) {
        return "dict:" + (scope != null ? scope : "");
    }

    /**
     * The private constructor prevents instances; every member is static.
     */
    private SchemaSql() {
    }

    /**
     * Returns null for null, the value itself when it fits, or else its first maxLength chars. For
     * example, ("abcdef", 4) gives "abcd" and ("abc", 4) gives "abc".
     */
    public static String truncate(String value, int maxLength) {
        // Null passes through unchanged, so an optional column stays NULL rather than becoming an
        // empty string.
        if (value == null) {
            return null;
        }
        // Lengths count UTF-16 chars. A maxLength of 0 turns any value into "". A negative
        // maxLength makes substring throw StringIndexOutOfBoundsException for every non-null
        // value.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * MSSQL schema migration — IF COL_LENGTH / COL_LENGTH('X','Y') IS NULL guards.
     * The statements are idempotent: safe to run repeatedly.
     */
    public static final String[] SCHEMA_MIGRATIONS_MSSQL = {
        // ── Existing tables — column length migrations ────
        // ksef_invoices
        "IF COL_LENGTH('ksef_invoices','ksef_nr') < 80 ALTER TABLE ksef_invoices ALTER COLUMN ksef_nr VARCHAR(80)",
        "IF COL_LENGTH('ksef_invoices','nr_faktury') < 200 ALTER TABLE ksef_invoices ALTER COLUMN nr_faktury VARCHAR(200)",
        "IF COL_LENGTH('ksef_invoices','data_wyst') < 40 AND EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='ksef_invoices' AND COLUMN_NAME='data_wyst' AND DATA_TYPE IN ('varchar','nvarchar','char','nchar')) ALTER TABLE ksef_invoices ALTER COLUMN data_wyst VARCHAR(40)",
        "IF COL_LENGTH('ksef_invoices','data_ksef') < 40 AND EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='ksef_invoices' AND COLUMN_NAME='data_ksef' AND DATA_TYPE IN ('varchar','nvarchar','char','nchar')) ALTER TABLE ksef_invoices ALTER COLUMN data_ksef VARCHAR(40)",
        "IF COL_LENGTH('ksef_invoices','created_at') < 40 AND EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='ksef_invoices' AND COLUMN_NAME='created_at' AND DATA_TYPE IN ('varchar','nvarchar','char','nchar')) ALTER TABLE ksef_invoices ALTER COLUMN created_at VARCHAR(40)",
        "IF COL_LENGTH('ksef_invoices','updated_at') < 40 AND EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='ksef_invoices' AND COLUMN_NAME='updated_at' AND DATA_TYPE IN ('varchar','nvarchar','char','nchar')) ALTER TABLE ksef_invoices ALTER COLUMN updated_at VARCHAR(40)",
        // ksef_xml — if a PK exists, drop it, migrate, re-add
        "IF COL_LENGTH('ksef_xml','ksef_nr') < 80 "
            + "BEGIN "
            + "  DECLARE @pkName SYSNAME; "
            + "  SELECT @pkName = name FROM sys.key_constraints "
            + "    WHERE parent_object_id = OBJECT_ID('ksef_xml') AND type = 'PK'; "
            + "  IF @pkName IS NOT NULL "
            + "    EXEC('ALTER TABLE ksef_xml DROP CONSTRAINT ' + @pkName); "
            + "  ALTER TABLE ksef_xml ALTER COLUMN ksef_nr VARCHAR(80) NOT NULL; "
            + "  ALTER TABLE ksef_xml ADD CONSTRAINT PK_ksef_xml PRIMARY KEY (ksef_nr); "
            + "END",
        "IF COL_LENGTH('ksef_xml','saved_at') < 40 ALTER TABLE ksef_xml ALTER COLUMN saved_at VARCHAR(40)",
        // ksef_fetch_state
        "IF COL_LENGTH('ksef_fetch_state','last_fetch') < 40 ALTER TABLE ksef_fetch_state ALTER COLUMN last_fetch VARCHAR(40)",
        "IF COL_LENGTH('ksef_fetch_state','last_ksef_nr') < 80 ALTER TABLE ksef_fetch_state ALTER COLUMN last_ksef_nr VARCHAR(80)",
        // ── New ksef_invoices columns ────
        "IF COL_LENGTH('ksef_invoices','kategoria') IS NULL ALTER TABLE ksef_invoices ADD kategoria INT DEFAULT 0",
        "IF COL_LENGTH('ksef_invoices','termin_platnosci') IS NULL ALTER TABLE ksef_invoices ADD termin_platnosci VARCHAR(100)",
        "IF COL_LENGTH('ksef_invoices','nr_rachunku') IS NULL ALTER TABLE ksef_invoices ADD nr_rachunku VARCHAR(50)",
        // ── ksef_invoices.kierunek — string → SMALLINT (legacy migration) ─
        // Maps 'issued' to 1 and 'received' to 0, sets every other value outside
        // ('-1','0','1') to -1, then changes the column type.
        // Only runs if the column is currently a string type.
        "IF EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_NAME='ksef_invoices' AND COLUMN_NAME='kierunek' "
            + "AND DATA_TYPE IN ('varchar','nvarchar','char','nchar')) "
            + "BEGIN "
            + "  UPDATE ksef_invoices SET kierunek = '1'  WHERE kierunek = 'issued'; "
            + "  UPDATE ksef_invoices SET kierunek = '0'  WHERE kierunek = 'received'; "
            + "  UPDATE ksef_invoices SET kierunek = '-1' "
            + "WHERE kierunek IS NULL OR kierunek = '' OR kierunek NOT IN ('-1','0','1'); "
            + "  ALTER TABLE ksef_invoices ALTER COLUMN kierunek SMALLINT; "
            + "END",
    };

    /**
     * SQLite: [column name, column definition] pairs of added columns.
     */
    public static final String[][] ADDED_COLUMN_DEFINITIONS = {
        {"kategoria", "INTEGER DEFAULT 0"},
        {"termin_platnosci", "VARCHAR(100)"},
        {"nr_rachunku", "VARCHAR(50)"},};

    /**
     * One row per nip, enforced by UNIQUE. The four fetch_* flags default to 1 and sort_order to
     * 0. Deleting a company cascades to the auth_group_permissions rows that point at its id.
     */
    public static final String CREATE_COMPANIES =
        "CREATE TABLE IF NOT EXISTS app_companies ("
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
            + ")";

    /**
     * TINYINT replaces INTEGER for the flags. The unnamed UNIQUE on nip gets a name generated by
     * the server.
     */
    public static final String CREATE_COMPANIES_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_companies' AND xtype='U') "
            + "CREATE TABLE app_companies ("
            + "  id               INT IDENTITY(1,1) PRIMARY KEY,"
            + "  nip              VARCHAR(20) NOT NULL UNIQUE,"
            + "  name             VARCHAR(200),"
            + "  token            VARCHAR(500),"
            + "  fetch_from       VARCHAR(30),"
            + "  fetch_subject1   TINYINT NOT NULL DEFAULT 1,"
            + "  fetch_subject2   TINYINT NOT NULL DEFAULT 1,"
            + "  fetch_subject3   TINYINT NOT NULL DEFAULT 1,"
            + "  fetch_authorized TINYINT NOT NULL DEFAULT 1,"
            + "  sort_order       INT NOT NULL DEFAULT 0"
            + ")";

    /**
     * Lists id and then the nine columns in the order that INSERT_COMPANY and UPDATE_COMPANY bind
     * them. Companies with equal sort_order fall back to id order.
     */
    public static final String SELECT_COMPANIES =
        "SELECT id, nip, name, token, fetch_from, fetch_subject1, fetch_subject2,"
            + " fetch_subject3, fetch_authorized, sort_order FROM app_companies ORDER BY sort_order, id";

    /**
     * Nine parameters in the listed order; the id is generated.
     */
    public static final String INSERT_COMPANY =
        "INSERT INTO app_companies (nip, name, token, fetch_from,"
            + " fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order)"
            + " VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * Ten parameters: the nine columns of INSERT_COMPANY, then id. Setting a nip that another
     * company holds fails on the UNIQUE constraint.
     */
    public static final String UPDATE_COMPANY =
        "UPDATE app_companies SET nip=?, name=?, token=?, fetch_from=?,"
            + " fetch_subject1=?, fetch_subject2=?, fetch_subject3=?, fetch_authorized=?, sort_order=?"
            + " WHERE id=?";

    /**
     * Deletes by the generated id. Where foreign keys are enforced, the company's permission rows
     * go with it.
     */
    public static final String DELETE_COMPANY_BY_ID =
        "DELETE FROM app_companies WHERE id=?";

    /**
     * Deletes by the unique nip, so at most one row is removed.
     */
    public static final String DELETE_COMPANY_BY_NIP =
        "DELETE FROM app_companies WHERE nip=?";

    // ── Out-of-range reset ────────────────────────────────────────────

    /**
     * Resets rozliczenie, przypisano and kategoria to 0 where the value is at or
     * above the given limit.
     * Parameters: the limit, six times.
     */
    public static final String RESET_OVERFLOW_COUNTERS =
        "UPDATE ksef_invoice_contexts SET "
            + "rozliczenie = CASE WHEN rozliczenie >= ? THEN 0 ELSE rozliczenie END, "
            + "przypisano  = CASE WHEN przypisano  >= ? THEN 0 ELSE przypisano  END, "
            + "kategoria   = CASE WHEN kategoria   >= ? THEN 0 ELSE kategoria   END "
            + "WHERE rozliczenie >= ? OR przypisano >= ? OR kategoria >= ?";

    // ── Invoice view ──────────────────────────────────────────────────

    public static final String DROP_INVOICE_VIEW =
            "DROP VIEW IF EXISTS view_ksef_invoices";

    /**
     * Gives one row per context joined to its invoice, so an invoice with contexts for two nips
     * appears twice and one with no context does not appear; id is the context id. LEFT JOINs keep
     * rows whose currency, type or kierunek has no definition, with NULL codes. Each correlated
     * subquery yields NULL when its index has no dictionary entry. There is no IF NOT EXISTS, so
     * DROP_INVOICE_VIEW must run first.
     */
    public static final String CREATE_INVOICE_VIEW =
        "CREATE VIEW view_ksef_invoices AS\n"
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
            + "    OR i.fa_schema_id IN (SELECT id FROM ksef_def_schema WHERE supported = 1))";

    // ── Invoice view (MSSQL, with dictionary JOINs) ──────────────────

    public static final String DROP_INVOICE_VIEW_MSSQL =
            "IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_ksef_invoices') DROP VIEW view_ksef_invoices";

    /**
     * Has the same columns as the SQLite view, but uses LEFT JOINs to app_dictionaries instead of
     * subqueries. The (dict_type, idx) primary key lets each join match at most once, so rows are
     * not multiplied. Run DROP_INVOICE_VIEW_MSSQL first; SQL Server also requires CREATE VIEW to
     * be the only statement in its batch.
     */
    public static final String CREATE_INVOICE_VIEW_MSSQL =
        "CREATE VIEW view_ksef_invoices AS\n"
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
            + "       droz.value        AS rozliczenie_text,\n"
            + "       dprz.value        AS przypisano_text,\n"
            + "       dkat.value        AS kategoria_text\n"
            + "FROM ksef_invoice_contexts c\n"
            + "INNER JOIN ksef_invoices i ON i.id = c.invoice_id\n"
            + "LEFT JOIN ksef_def_waluty w           ON w.id = i.waluta_id\n"
            + "LEFT JOIN ksef_def_rodzaje_faktur r   ON r.id = i.rodzaj_id\n"
            + "LEFT JOIN ksef_def_kierunki k         ON k.id = c.kierunek\n"
            + "LEFT JOIN app_dictionaries droz ON droz.dict_type='rozliczenie' AND droz.idx=c.rozliczenie\n"
            + "LEFT JOIN app_dictionaries dprz ON dprz.dict_type='przypisano'  AND dprz.idx=c.przypisano\n"
            + "LEFT JOIN app_dictionaries dkat ON dkat.dict_type='kategoria'   AND dkat.idx=c.kategoria\n"
            + "WHERE (i.fa_schema_id IS NULL\n"
            + "    OR i.fa_schema_id IN (SELECT id FROM ksef_def_schema WHERE supported = 1))";

    // ── Auth: tabele ──────────────────────────────────────────────────

    public static final String CREATE_USERS =
        "CREATE TABLE IF NOT EXISTS auth_users ("
            + "  id           INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "  username     VARCHAR(100) NOT NULL,"
            + "  password_md5 VARCHAR(32)  NOT NULL,"
            + "  full_name    VARCHAR(200),"
            + "  is_active    INTEGER DEFAULT 1,"
            + "  created_at   DATETIME,"
            + "  UNIQUE(username)"
            + ")";

    /**
     * The same columns as the SQLite auth_users, with DATETIME2(0) for created_at and a named
     * unique constraint on username.
     */
    public static final String CREATE_USERS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_users' AND xtype='U') "
            + "CREATE TABLE auth_users ("
            + "  id           INT IDENTITY(1,1) PRIMARY KEY,"
            + "  username     VARCHAR(100) NOT NULL,"
            + "  password_md5 VARCHAR(32)  NOT NULL,"
            + "  full_name    VARCHAR(200),"
            + "  is_active    INT DEFAULT 1,"
            + "  created_at   DATETIME2(0),"
            + "  CONSTRAINT UQ_auth_users_username UNIQUE(username)"
            + ")";

    /**
     * UNIQUE(name) is what lets SEED_ADMIN_GROUP's OR IGNORE skip an existing Administratorzy
     * group.
     */
    public static final String CREATE_GROUPS =
        "CREATE TABLE IF NOT EXISTS auth_groups ("
            + "  id        INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "  name      VARCHAR(100) NOT NULL,"
            + "  is_system INTEGER DEFAULT 0,"
            + "  created_at DATETIME,"
            + "  UNIQUE(name)"
            + ")";

    /**
     * The SQL Server counterpart of CREATE_GROUPS, with a named unique constraint on name.
     */
    public static final String CREATE_GROUPS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_groups' AND xtype='U') "
            + "CREATE TABLE auth_groups ("
            + "  id        INT IDENTITY(1,1) PRIMARY KEY,"
            + "  name      VARCHAR(100) NOT NULL,"
            + "  is_system INT DEFAULT 0,"
            + "  created_at DATETIME2(0),"
            + "  CONSTRAINT UQ_auth_groups_name UNIQUE(name)"
            + ")";

    /**
     * A link table with a composite key. Both foreign keys cascade, so deleting a user or a group
     * removes its links where SQLite enforces foreign keys.
     */
    public static final String CREATE_USER_GROUPS =
        "CREATE TABLE IF NOT EXISTS auth_user_groups ("
            + "  user_id  INTEGER NOT NULL,"
            + "  group_id INTEGER NOT NULL,"
            + "  PRIMARY KEY (user_id, group_id),"
            + "  FOREIGN KEY (user_id)  REFERENCES auth_users(id)  ON DELETE CASCADE,"
            + "  FOREIGN KEY (group_id) REFERENCES auth_groups(id) ON DELETE CASCADE"
            + ")";

    /**
     * Named constraints, with cascading deletes on both foreign keys as in SQLite.
     */
    public static final String CREATE_USER_GROUPS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_user_groups' AND xtype='U') "
            + "CREATE TABLE auth_user_groups ("
            + "  user_id  INT NOT NULL,"
            + "  group_id INT NOT NULL,"
            + "  CONSTRAINT PK_auth_user_groups PRIMARY KEY (user_id, group_id),"
            + "  CONSTRAINT FK_aug_user  FOREIGN KEY (user_id)  REFERENCES auth_users(id)  ON DELETE CASCADE,"
            + "  CONSTRAINT FK_aug_group FOREIGN KEY (group_id) REFERENCES auth_groups(id) ON DELETE CASCADE"
            + ")";

    /**
     * company_id may be NULL. Deleting the group or the company removes the permission rows by
     * cascade.
     */
    public static final String CREATE_GROUP_PERMISSIONS =
        "CREATE TABLE IF NOT EXISTS auth_group_permissions ("
            + "  id          INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "  group_id    INTEGER NOT NULL,"
            + "  company_id  INTEGER,"
            + "  permission  VARCHAR(100) NOT NULL,"
            + "  UNIQUE(group_id, company_id, permission),"
            + "  FOREIGN KEY (group_id)   REFERENCES auth_groups(id)   ON DELETE CASCADE,"
            + "  FOREIGN KEY (company_id) REFERENCES app_companies(id) ON DELETE CASCADE"
            + ")";

    /**
     * On SQL Server a UNIQUE constraint treats NULLs as equal, so at most one row per group and
     * permission can have a NULL company_id.
     */
    public static final String CREATE_GROUP_PERMISSIONS_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_group_permissions' AND xtype='U') "
            + "CREATE TABLE auth_group_permissions ("
            + "  id          INT IDENTITY(1,1) PRIMARY KEY,"
            + "  group_id    INT          NOT NULL,"
            + "  company_id  INT,"
            + "  permission  VARCHAR(100) NOT NULL,"
            + "  CONSTRAINT UQ_agp UNIQUE(group_id, company_id, permission),"
            + "  CONSTRAINT FK_agp_group   FOREIGN KEY (group_id)   REFERENCES auth_groups(id)   ON DELETE CASCADE,"
            + "  CONSTRAINT FK_agp_company FOREIGN KEY (company_id) REFERENCES app_companies(id) ON DELETE CASCADE"
            + ")";

    // ── Auth: użytkownicy ─────────────────────────────────────────────

    public static final String SELECT_USER_BY_CREDENTIALS =
        "SELECT id, username, password_md5, full_name, is_active"
            + " FROM auth_users WHERE username = ? AND password_md5 = ? AND is_active = 1";

    /**
     * Returns every user, inactive ones included, with password_md5, ordered by username.
     */
    public static final String SELECT_ALL_USERS =
        "SELECT id, username, password_md5, full_name, is_active FROM auth_users ORDER BY username";

    /**
     * Returns every group with its is_system flag, ordered by name.
     */
    public static final String SELECT_ALL_GROUPS =
        "SELECT id, name, is_system FROM auth_groups ORDER BY name";

    /**
     * Returns the groups of one user through the link table; a user with no links gets no rows.
     */
    public static final String SELECT_GROUPS_FOR_USER =
        "SELECT g.id, g.name, g.is_system FROM auth_groups g"
            + " INNER JOIN auth_user_groups ug ON ug.group_id = g.id"
            + " WHERE ug.user_id = ?";

    /**
     * Returns the permissions of one group; rows not tied to a company come back with a NULL
     * company_id.
     */
    public static final String SELECT_GROUP_PERMISSIONS =
        "SELECT group_id, company_id, permission FROM auth_group_permissions WHERE group_id = ?";

    // ── Auth: mutacje ─────────────────────────────────────────────────

    public static final String INSERT_USER =
        "INSERT INTO auth_users (username, password_md5, full_name, is_active, created_at)"
            + " VALUES (?, ?, ?, 1, datetime('now'))";

    /**
     * Three parameters: username, password_md5, full_name. is_active 1 and the creation time are
     * set in the SQL. A duplicate username fails on the unique constraint.
     */
    public static final String INSERT_USER_MSSQL =
        "INSERT INTO auth_users (username, password_md5, full_name, is_active, created_at)"
            + " VALUES (?, ?, ?, 1, GETDATE())";

    /**
     * Four parameters: password_md5, full_name, is_active, id. The username cannot change through
     * this statement.
     */
    public static final String UPDATE_USER =
        "UPDATE auth_users SET password_md5=?, full_name=?, is_active=? WHERE id=?";

    /**
     * Where foreign keys are enforced, the user's group links go with it by cascade.
     */
    public static final String DELETE_USER =
        "DELETE FROM auth_users WHERE id=?";

    /**
     * One parameter, the name. is_system is fixed at 0, so groups created here can still be
     * renamed and deleted.
     */
    public static final String INSERT_GROUP =
        "INSERT INTO auth_groups (name, is_system, created_at)"
            + " VALUES (?, 0, datetime('now'))";

    /**
     * The SQL Server form of INSERT_GROUP, with GETDATE() in place of datetime('now').
     */
    public static final String INSERT_GROUP_MSSQL =
        "INSERT INTO auth_groups (name, is_system, created_at)"
            + " VALUES (?, 0, GETDATE())";

    /**
     * is_system=0 in the WHERE leaves system groups such as the seeded Administratorzy unchanged.
     * 0 changed rows means either no such id or a system group.
     */
    public static final String UPDATE_GROUP_NAME =
        "UPDATE auth_groups SET name=? WHERE id=? AND is_system=0";

    /**
     * Like UPDATE_GROUP_NAME, it refuses system groups, and 0 changed rows covers both refusal and
     * a missing id. Deleting a group cascades to its user links and permissions.
     */
    public static final String DELETE_GROUP =
        "DELETE FROM auth_groups WHERE id=? AND is_system=0";

    /**
     * OR IGNORE makes a repeated link a no-op through the (user_id, group_id) key.
     */
    public static final String LINK_USER_TO_GROUP =
        "INSERT OR IGNORE INTO auth_user_groups (user_id, group_id) VALUES (?, ?)";

    /**
     * Four parameters: user_id and group_id for the check, then the same two again for the insert.
     */
    public static final String LINK_USER_TO_GROUP_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM auth_user_groups WHERE user_id=? AND group_id=?)"
            + " INSERT INTO auth_user_groups (user_id, group_id) VALUES (?, ?)";

    /**
     * Removes all of a user's group links, so a new set can then be added with LINK_USER_TO_GROUP.
     */
    public static final String DELETE_USER_GROUPS =
        "DELETE FROM auth_user_groups WHERE user_id=?";

    /**
     * Three parameters: group_id, company_id (which may be NULL) and permission. OR IGNORE skips a
     * row that the unique constraint already holds.
     */
    public static final String INSERT_GROUP_PERMISSION =
        "INSERT OR IGNORE INTO auth_group_permissions (group_id, company_id, permission)"
            + " VALUES (?, ?, ?)";

    /**
     * Removes all of a group's permissions, so a full set can be written anew with
     * INSERT_GROUP_PERMISSION.
     */
    public static final String DELETE_GROUP_PERMISSIONS =
        "DELETE FROM auth_group_permissions WHERE group_id=?";

    // MSSQL: IF NOT EXISTS guard; company_id may be NULL and is matched via IS NULL
    public static final String INSERT_GROUP_PERMISSION_MSSQL =
        "IF NOT EXISTS (SELECT 1 FROM auth_group_permissions"
            + "   WHERE group_id=? AND"
            + "   (company_id=? OR (company_id IS NULL AND ? IS NULL))"
            + "   AND permission=?)"
            + " INSERT INTO auth_group_permissions (group_id, company_id, permission)"
            + " VALUES (?, ?, ?)";
}
