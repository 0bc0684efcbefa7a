/*
 * Persists invoices, their per-company work state and their XML bodies in SQL Server through one
 * JDBC connection, and also holds the tables behind company setup, fetch watermarks, fetch locks,
 * the sync job queue, the worker lease and users with groups. connect() must run first: it creates
 * the database and all tables if they are missing, seeds the fixed dictionaries, rebuilds the
 * view, fills the code-to-id caches and runs SchemaMigrator. Invoice data is split three ways: one
 * ksef_invoices row per KSeF number, one context row per (invoice, firm NIP, direction) carrying
 * payment data and the user's status fields, and one compressed XML row per invoice. Reads go
 * through view_ksef_invoices, which joins these tables, while writes use MERGE ... WITH (HOLDLOCK)
 * upserts. Most methods first call ensureConnection, which replaces the shared connection after a
 * drop, and multi-statement writes switch auto-commit off, commit or roll back, then switch it
 * back on.
 */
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

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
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
import java.util.Properties;
import java.util.Set;

import main.AppConfig;
import main.JobKind;
import main.JobStatus;
import main.SyncJob;
import main.SyncMode;

// ── MssqlInvoiceRepo ──────────────────────────────────────────────────────
//
// Repository implementation for Microsoft SQL Server, using plain JDBC.
// Upserts are done with MERGE ... WITH (HOLDLOCK).
//
// ──────────────────────────────────────────────────────────────────────────
/**
 * Backend repozytorium faktur oparte o Microsoft SQL Server.
 *
 * Bledy bazy nie sa wyrzucane: metody zapisuja blad w AppLogger
 * i zwracaja neutralne wartosci (0 dla liczb, null dla dat).
 *
 * Repozytorium faktur na SQL Server (JDBC), model 3 tabel:
 *  - ksef_invoices: 1 wiersz na numer KSeF (dane faktury).
 *  - ksef_invoice_xml: 1 wiersz na fakture, tresc XML (invoice_id).
 *  - ksef_invoice_contexts: 1 wiersz na (invoice, firma_nip, kierunek).
 *    Stan pracy: rozliczenie/przypisano/kategoria/notatka + platnosc.
 */
public class MssqlInvoiceRepo implements Repository {

    /**
     * Dates are stored as text in this fixed format. Because fields run from largest to smallest
     * and are zero-padded, comparing the strings gives chronological order: "2024-01-09 23:00:00"
     * < "2024-01-10 00:00:00". Queries that compare or sort by date columns depend on this.
     * Timestamps are stored and compared as text in this format. The fixed-width, zero-padded
     * fields keep string order equal to time order, which the '<' heartbeat test in the MERGE
     * needs.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ── Connection params ─────────────────────────────────────────────────
    private final String host;
    /**
     * Optional SQL Server instance name. When it is non-empty, buildServerUrl adds it as
     * instanceName and leaves out the port, and getPath shows it after a backslash.
     */
    private final String host2;
    /**
     * Target database name. connect creates it if needed, and it is written raw into the JDBC URL
     * and the log lines.
     */
    private final String database;
    private final String user;
    private final String password;
    /**
     * Used in the JDBC URL only when host2 is empty; with a named instance the driver finds the
     * port itself.
     */
    private final int    port;
    /**
     * Sent twice, as a connection property and inside the URL, for the master and the target
     * connection alike.
     */
    private final boolean encrypt;

    /**
     * The single connection shared by every method. ensureConnection may swap it for a new one,
     * and the transactional methods turn its auto-commit off and on, so all statements of one call
     * run on the same session.
     */
    private Connection            connection;

    // ── Dictionary caches ─────────────────────────────────────────────────
    private final Map<String, Short> currencyIds    = new HashMap<>();
    /**
     * Code-to-id map for ksef_def_rodzaje_faktur. refreshDictCaches fills it and
     * getOrCreateInvoiceTypeId adds to it, so a code is looked up in the database only on a miss.
     */
    private final Map<String, Short> invoiceTypeIds = new HashMap<>();
    /**
     * Cache code→id dla ksef_def_schema (getOrCreateFaSchemaId).
     */
    private final Map<String, Short> cache          = new HashMap<>();

    /**
     * Only stores the parameters; nothing touches the network until connect() is called.
     */
    public MssqlInvoiceRepo(String host, String host2, String database,
                             String user, String password, int port, boolean encrypt) {
        this.host     = host;
        this.host2    = host2;
        this.database = database;
        this.user     = user;
        this.password = password;
        this.port     = port;
        this.encrypt  = encrypt;
    }

    @Override
    public void connect() throws ClassNotFoundException, SQLException {
        // Loads the SQL Server JDBC driver class and throws ClassNotFoundException if the driver
        // jar is not on the classpath.
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

        // ── Sprawdź czy baza istnieje, jeśli nie – utwórz ───────────
        // Łączymy do master żeby sprawdzić/utworzyć bazę
        Properties props = new Properties();
        // The same Properties serve both the master connection and the target connection opened
        // later, so credentials and encryption match.
        props.setProperty("user",     user);
        props.setProperty("password", password);
        props.setProperty("encrypt",  String.valueOf(encrypt));
        // The driver waits at most 10 seconds for a login before it fails.
        props.setProperty("loginTimeout", "10");

        // The logged URL holds host, port, database and flags; the credentials travel only in
        // props, so they do not show up here.
        AppLogger.info("[MssqlRepo] \u0141\u0105czenie do master: " + buildMasterUrl());

        // The database may not exist yet, so a first session goes to master, where sys.databases
        // can be queried and CREATE DATABASE run. This session is closed at the end of the block.
        try (Connection mc = DriverManager.getConnection(buildMasterUrl(), props);
             Statement ms = mc.createStatement()) {
            boolean exists;
            try (PreparedStatement ps = mc.prepareStatement(
                    "SELECT COUNT(*) FROM sys.databases WHERE name = ?")) {
                // String.valueOf turns a null database name into the text "null", so the query and
                // the CREATE below use that word instead of failing.
                ps.setString(1, String.valueOf(database));
                ResultSet rs = ps.executeQuery();
                // COUNT(*) always yields exactly one row, so next() is called without checking its
                // result.
                rs.next();
                exists = rs.getInt(1) > 0;
                rs.close();
            }
            // Only a missing database is created; an existing one is left as it is, collation
            // included.
            if (!exists) {
                // The new database gets a case-insensitive, accent-sensitive UTF-8 collation with
                // supplementary characters, so plain VARCHAR columns can hold any Unicode text and
                // text comparisons ignore case.
                AppLogger.info("[MssqlRepo] Baza " + database + " nie istnieje \u2013 tworz\u0119...");
                // Nazwa w nawiasach kwadratowych: ']' musi być podwojony
                ms.execute("CREATE DATABASE [" + String.valueOf(database).replace("]", "]]") + "] "
                    + "COLLATE Latin1_General_100_CI_AS_SC_UTF8");
                // Reached only after CREATE DATABASE succeeded; a failure there throws
                // SQLException out of connect.
                AppLogger.info("[MssqlRepo] Baza " + database + " utworzona.");
            } else {
                // The database already exists, so only the tables below are checked.
                AppLogger.info("[MssqlRepo] Baza " + database + " istnieje.");
            }
        }

        // ── Połącz do bazy docelowej ────────────────────────────────
        AppLogger.info("[MssqlRepo] \u0141\u0105czenie do " + database + ": " + buildDatabaseUrl());
        // The working connection, which every other method uses afterwards.
        connection = DriverManager.getConnection(buildDatabaseUrl(), props);

        // Auto-commit is the default state. Methods that need a transaction switch it off and
        // restore it in a finally block.
        connection.setAutoCommit(true);

        // ── Cleanup starych widoków / tabel ──
        // UWAGA: dane ksef_invoices/ksef_invoice_contexts NIE są ruszane.
        try (Statement s = connection.createStatement()) {
            // These view and table drops are guarded by IF EXISTS, so they cost nothing when the
            // objects are absent. view_ksef_invoices is built again further down.
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_invoices') DROP VIEW view_invoices");
            // Dropping the view here also frees the name for the CREATE VIEW that follows the
            // table setup.
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_ksef_invoices') DROP VIEW view_ksef_invoices");
            // A table named ksef_xml is removed if present; XML bodies are kept in
            // ksef_invoice_xml, keyed by invoice id.
            s.execute("IF EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_xml' AND xtype='U') DROP TABLE ksef_xml");
        }

        // Each CREATE TABLE is guarded by IF NOT EXISTS, so connect can run every time without
        // harm and never changes a table that already exists; column changes belong to
        // SchemaMigrator. Several guards also accept an alternative name, such as ksef_schema, and
        // then skip creation. Order matters because of foreign keys: the dictionary tables come
        // first, then ksef_invoices, which refers to them, then contexts and XML, which refer to
        // ksef_invoices with ON DELETE CASCADE.
        try (Statement s = connection.createStatement()) {
            // ── ksef_def_schema ───────────────────────────────────────
            // Definicje/słowniki schem FA. Rodzic dla pozostałych tabel słownikowych.
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_schema','ksef_schema') AND xtype='U')"
                + " CREATE TABLE ksef_def_schema ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(10) NOT NULL,"
                + "  descr     VARCHAR(100),"
                + "  supported BIT NOT NULL DEFAULT 0,"
                + "  CONSTRAINT PK_ksef_def_schema PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_schema_code UNIQUE (code)"
                + ")");

            // ── ksef_def_kierunki ─────────────────────────────────────
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_kierunki','ksef_kierunki') AND xtype='U') CREATE TABLE ksef_def_kierunki ("
                + "  id           SMALLINT NOT NULL,"
                + "  code         VARCHAR(20) NOT NULL,"
                + "  label        VARCHAR(50),"
                + "  subject_type VARCHAR(40),"
                + "  CONSTRAINT PK_ksef_def_kierunki PRIMARY KEY (id)"
                + ")");

            // ── ksef_def_waluty ───────────────────────────────────────────
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_waluty','ksef_waluty') AND xtype='U') CREATE TABLE ksef_def_waluty ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(3) NOT NULL,"
                + "  schema_id SMALLINT NULL,"
                + "  CONSTRAINT PK_ksef_def_waluty PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_waluty_code UNIQUE (code),"
                + "  CONSTRAINT FK_ksef_def_waluty_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
                + ")");

            // ── ksef_def_rodzaje_faktur ────────────────────────────────
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_rodzaje_faktur','ksef_rodzaje_faktur') AND xtype='U')"
                + " CREATE TABLE ksef_def_rodzaje_faktur ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(20) NOT NULL,"
                + "  label_pl  NVARCHAR(100) NULL,"
                + "  schema_id SMALLINT NULL,"
                + "  CONSTRAINT PK_ksef_def_rodzaje_faktur PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_rodzaje_faktur_code UNIQUE (code),"
                + "  CONSTRAINT FK_ksef_def_rodzaje_faktur_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
                + ")");

            // ── ksef_def_formy_platnosci ───────────────────────────────
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_formy_platnosci','ksef_formy_platnosci') AND xtype='U')"
                + " CREATE TABLE ksef_def_formy_platnosci ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(10) NOT NULL,"
                + "  label_pl  NVARCHAR(100) NULL,"
                + "  schema_id SMALLINT NULL,"
                + "  CONSTRAINT PK_ksef_def_formy_platnosci PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_formy_platnosci_code UNIQUE (code),"
                + "  CONSTRAINT FK_ksef_def_formy_platnosci_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
                + ")");

            // Correction-type dictionary with the same id/code/label_pl/schema_id shape as the
            // other ksef_def_* tables, so loadKsefDict can read it.
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_typy_korekt','ksef_typy_korekt') AND xtype='U')"
                + " CREATE TABLE ksef_def_typy_korekt ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(10) NOT NULL,"
                + "  label_pl  NVARCHAR(200) NULL,"
                + "  schema_id SMALLINT NULL,"
                + "  CONSTRAINT PK_ksef_def_typy_korekt PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_typy_korekt_code UNIQUE (code),"
                + "  CONSTRAINT FK_ksef_def_typy_korekt_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
                + ")");

            // Same dictionary shape for the roles of other parties, seeded with three fixed rows
            // in bootstrap.
            s.execute(
                "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name IN ('ksef_def_role_pu','ksef_role_pu') AND xtype='U')"
                + " CREATE TABLE ksef_def_role_pu ("
                + "  id        SMALLINT NOT NULL,"
                + "  code      VARCHAR(10) NOT NULL,"
                + "  label_pl  NVARCHAR(100) NULL,"
                + "  schema_id SMALLINT NULL,"
                + "  CONSTRAINT PK_ksef_def_role_pu PRIMARY KEY (id),"
                + "  CONSTRAINT UQ_ksef_def_role_pu_code UNIQUE (code),"
                + "  CONSTRAINT FK_ksef_def_role_pu_schema FOREIGN KEY (schema_id) REFERENCES ksef_def_schema(id)"
                + ")");

            // ── ksef_invoices ───────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoices' AND xtype='U')\n"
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
        + "        )");

            // ── ksef_invoice_contexts ───────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoice_contexts' AND xtype='U')\n"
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
        + ")");

            // ── ksef_invoice_xml ────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_invoice_xml' AND xtype='U')\n"
        + "CREATE TABLE ksef_invoice_xml (\n"
        + "  invoice_id   BIGINT PRIMARY KEY,\n"
        + "  xml_content  VARBINARY(MAX) NOT NULL,\n"
        + "  saved_at     DATETIME2(0),\n"
        + "  CONSTRAINT FK_ksef_invoice_xml_invoice FOREIGN KEY (invoice_id)\n"
        + "    REFERENCES ksef_invoices(id) ON DELETE CASCADE\n"
        + ")");

            // ── ksef_fetch_state ───────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_fetch_state' AND xtype='U')\n"
        + "CREATE TABLE ksef_fetch_state (\n"
        + "  nip            VARCHAR(10)  NOT NULL PRIMARY KEY,\n"
        + "  last_fetch     DATETIME2(0),\n"
        + "  last_ksef_nr   VARCHAR(60),\n"
        + "  hwm_subject1   DATETIME2,\n"
        + "  hwm_subject2   DATETIME2,\n"
        + "  hwm_subject3   DATETIME2,\n"
        + "  hwm_authorized DATETIME2\n"
        + ")");

            // ── ksef_fetch_lock ─────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_fetch_lock' AND xtype='U')\n"
        + "        CREATE TABLE ksef_fetch_lock (\n"
        + "            nip          VARCHAR(10)   PRIMARY KEY,\n"
        + "            locked_by    VARCHAR(100)  NOT NULL,\n"
        + "            locked_at    VARCHAR(30)   NOT NULL,\n"
        + "            heartbeat_at VARCHAR(30)   NOT NULL\n"
        + "        )");

            // ── app_dictionaries ────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_dictionaries' AND xtype='U')"
        + " CREATE TABLE app_dictionaries ("
        + "  dict_type  VARCHAR(30) NOT NULL,"
        + "  idx        INT NOT NULL,"
        + "  value      NVARCHAR(200) NOT NULL,"
        + "  CONSTRAINT PK_app_dictionaries PRIMARY KEY (dict_type, idx)"
        + ")");

            // ── app_change_watermark ────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_change_watermark' AND xtype='U')"
        + " CREATE TABLE app_change_watermark ("
        + "  scope          VARCHAR(50) NOT NULL,"
        + "  last_change_at VARCHAR(40) NOT NULL,"
        + "  CONSTRAINT PK_app_change_watermark PRIMARY KEY (scope)"
        + ")");

            // ── app_settings ────────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_settings' AND xtype='U')"
        + " CREATE TABLE app_settings ("
        + "  setting_key   VARCHAR(100) NOT NULL,"
        + "  setting_value NVARCHAR(MAX) NOT NULL,"
        + "  CONSTRAINT PK_app_settings PRIMARY KEY (setting_key)"
        + ")");
            // ── app_companies ────────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_companies' AND xtype='U')"
        + " CREATE TABLE app_companies ("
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
        + ")");

            // ── auth_users ───────────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_users' AND xtype='U')"
        + " CREATE TABLE auth_users ("
        + "  id           INT IDENTITY(1,1) PRIMARY KEY,"
        + "  username     VARCHAR(100) NOT NULL,"
        + "  password_md5 VARCHAR(32)  NOT NULL,"
        + "  full_name    VARCHAR(200),"
        + "  is_active    INT DEFAULT 1,"
        + "  created_at   DATETIME2(0),"
        + "  CONSTRAINT UQ_auth_users_username UNIQUE(username)"
        + ")");
            // ── auth_groups ──────────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_groups' AND xtype='U')"
        + " CREATE TABLE auth_groups ("
        + "  id        INT IDENTITY(1,1) PRIMARY KEY,"
        + "  name      VARCHAR(100) NOT NULL,"
        + "  is_system INT DEFAULT 0,"
        + "  created_at DATETIME2(0),"
        + "  CONSTRAINT UQ_auth_groups_name UNIQUE(name)"
        + ")");
            // ── auth_user_groups ─────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_user_groups' AND xtype='U')"
        + " CREATE TABLE auth_user_groups ("
        + "  user_id  INT NOT NULL,"
        + "  group_id INT NOT NULL,"
        + "  CONSTRAINT PK_auth_user_groups PRIMARY KEY (user_id, group_id),"
        + "  CONSTRAINT FK_aug_user  FOREIGN KEY (user_id)  REFERENCES auth_users(id)  ON DELETE CASCADE,"
        + "  CONSTRAINT FK_aug_group FOREIGN KEY (group_id) REFERENCES auth_groups(id) ON DELETE CASCADE"
        + ")");

            // ── auth_group_permissions ───────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='auth_group_permissions' AND xtype='U')"
        + " CREATE TABLE auth_group_permissions ("
        + "  id          INT IDENTITY(1,1) PRIMARY KEY,"
        + "  group_id    INT          NOT NULL,"
        + "  company_id  INT,"
        + "  permission  VARCHAR(100) NOT NULL,"
        + "  CONSTRAINT UQ_agp UNIQUE(group_id, company_id, permission),"
        + "  CONSTRAINT FK_agp_group   FOREIGN KEY (group_id)   REFERENCES auth_groups(id)   ON DELETE CASCADE,"
        + "  CONSTRAINT FK_agp_company FOREIGN KEY (company_id) REFERENCES app_companies(id) ON DELETE CASCADE"
        + ")");

            // ── Indeksy ──────────────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_firma_nip' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "        CREATE INDEX idx_ctx_firma_nip ON ksef_invoice_contexts(firma_nip)");
            // invoice_id is the join key from contexts to ksef_invoices, used by the view,
            // countNew and countXml.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_inv_id' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "        CREATE INDEX idx_ctx_inv_id ON ksef_invoice_contexts(invoice_id)");
            // data_wyst is the default sort of the invoice list and the range column in
            // loadInvoicesByPeriod.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_data_wyst' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "        CREATE INDEX idx_inv_data_wyst ON ksef_invoices(data_wyst)");
            // Covers sort column 5 of sortColumnName.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_wystawca ON ksef_invoices(wystawca)");
            // Covers sort column 7 of sortColumnName.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nabywca ON ksef_invoices(nabywca)");
            // Covers sort and search on the seller NIP.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)");
            // Covers sort and search on the buyer NIP.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nabywca_nip ON ksef_invoices(nabywca_nip)");
            // Covers sort column 3 and lookups by invoice number.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nr_faktury' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nr_faktury ON ksef_invoices(nr_faktury)");
            // Covers the direction filters that buildWhereClause adds.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_kierunek' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "CREATE INDEX idx_ctx_kierunek ON ksef_invoice_contexts(kierunek)");
            // Despite its name, this index is on (firma_nip, kierunek), the pair that a company
            // filter plus a direction filter tests together.
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_miesiac' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "CREATE INDEX idx_ctx_miesiac ON ksef_invoice_contexts(firma_nip, kierunek)");

            // ── ksef_worker_lock (lease/heartbeat) ──────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_worker_lock' AND xtype='U')\n"
        + "CREATE TABLE ksef_worker_lock (\n"
        + "  lock_name    VARCHAR(50)   NOT NULL CONSTRAINT PK_ksef_worker_lock PRIMARY KEY,\n"
        + "  owner_id     VARCHAR(200)  NULL,\n"
        + "  owner_name   VARCHAR(200)  NULL,\n"
        + "  heartbeat_at DATETIME2     NULL,\n"
        + "  lease_until  DATETIME2     NULL,\n"
        + "  lock_epoch   INT           NOT NULL DEFAULT 0\n"
        + ")");

            // ── ksef_sync_job ───────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_sync_job' AND xtype='U')\n"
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
        + ")");

            // ── ksef_sync_cycle ─────────────────────────────────────────
            s.execute("IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_sync_cycle' AND xtype='U')\n"
        + "CREATE TABLE ksef_sync_cycle (\n"
        + "  id                INT       NOT NULL IDENTITY(1,1) PRIMARY KEY,\n"
        + "  type              VARCHAR(10)  NOT NULL DEFAULT 'LIVE',\n"
        + "  status            VARCHAR(20)  NOT NULL DEFAULT 'OPEN',\n"
        + "  planned_job_count INT          NOT NULL DEFAULT 0,\n"
        + "  done_job_count    INT          NOT NULL DEFAULT 0,\n"
        + "  started_at        DATETIME2    NOT NULL,\n"
        + "  finished_at       DATETIME2    NULL\n"
        + ")");
        }

        // Wiersz-sentinela KSEF_SYNC w ksef_worker_lock
        try (Statement s = connection.createStatement()) {
            // The worker lease is taken only by UPDATE in hasPair, never by INSERT, so this row
            // must exist. Inserting it once with epoch 0 gives hasPair a row to match.
            s.execute("IF NOT EXISTS (SELECT 1 FROM ksef_worker_lock WHERE lock_name='KSEF_SYNC')\n"
        + "  INSERT INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)");
        }

        // Seeds run after all tables exist, because the seeds insert into them, and before
        // refreshDictCaches reads them.
        bootstrap();

        // ── Widok ksef_invoices + kontekstów ────────────────────────────────
        try (Statement s = connection.createStatement()) {
            // The view is dropped and created again on every connect, so its definition always
            // matches the column list that readInvoice reads.
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_ksef_invoices') DROP VIEW view_ksef_invoices");
            // Each row is one context (id is the context id and nip its firm NIP) joined to its
            // invoice, so an invoice known to two firms appears twice. Currency, kind, subject
            // type and the three user labels come from LEFT JOINs and are NULL when no entry
            // exists. The WHERE clause keeps invoices with no schema or with a schema marked
            // supported = 1; others stay in the tables but disappear from every read and count
            // built on the view.
            s.execute(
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
                + "    OR i.fa_schema_id IN (SELECT id FROM ksef_def_schema WHERE supported = 1))");
        }

        // Runs after bootstrap, so the caches hold at least the seeded currencies, kinds and
        // schemas.
        refreshDictCaches();

        // Runs after the base tables and the view exist, so migrations work on a complete schema.
        SchemaMigrator.migrate(connection, true);

        // Reached only if every step above succeeded; any SQLException earlier leaves connect and
        // this success line is not logged.
        AppLogger.info("[MssqlRepo] Po\u0142\u0105czono: " + host + " / " + database + " jako " + user);
    }

    /**
     * Every seed is a MERGE that only inserts when no row with that id exists, so labels edited in
     * the database are never overwritten. The fixed ids carry meaning elsewhere: currency 1 (PLN)
     * matches the column default and the fallback of getOrCreateCurrencyId, kind 0 with an empty
     * code matches the default rodzaj_id and the fallback of getOrCreateInvoiceTypeId, and
     * directions 0 to 3 carry the subject types Subject1, Subject2, Subject3 and SubjectAuthorized
     * that hwmColumnFor and touch use.
     */
    private void bootstrap() {
        // ── Słowniki ──────────────────────────────────────────────────────────
        String[] dictSeeds = {
                // ksef_def_schema
                "MERGE ksef_def_schema WITH(HOLDLOCK) AS t USING (SELECT 1 AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,descr,supported) VALUES(1,'FA(2)','Faktura FA(2)',1);",
                "MERGE ksef_def_schema WITH(HOLDLOCK) AS t USING (SELECT 2 AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,descr,supported) VALUES(2,'FA(3)','Faktura FA(3)',1);",

                // ksef_def_kierunki — direction
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(-1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(-1,'UNKNOWN','Nieznany',NULL);",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(0 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(0,'SPRZEDAZ','Sprzedaz','Subject1');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(1,'ZAKUP','Zakup','Subject2');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(2,'PODMIOT3','Podmiot 3','Subject3');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(3,'UPOWAZNIENY','Upowaznieny','SubjectAuthorized');",

                // ksef_def_waluty
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(1,'PLN');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(2,'EUR');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(3,'USD');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(4,'GBP');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(5,'CHF');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(6,'CZK');",

                // ksef_def_rodzaje_faktur
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(0 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(0,'','Nieznany');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'VAT','Faktura VAT');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'KOR','Korekta');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'ZAL','Zaliczkowa');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(4,'ROZ','Rozliczeniowa');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(5,'UPR','Uproszczona');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(6,'KOR_ZAL','Korekta zaliczkowej');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(7 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(7,'KOR_ROZ','Korekta rozliczeniowej');",

                // ksef_def_formy_platnosci
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Gotowka');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Karta');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Bon');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(4,'4','Czek');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(5,'5','Kredyt');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(6,'6','Przelew');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(7 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(7,'7','Mobilna');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(8 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(8,'INNA','Inna');",

                // ksef_def_typy_korekt
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Korekta zbiorcza');",
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Korekta do faktury');",
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Korekta do podmiotu');",

                // ksef_def_role_pu
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Faktorant');",
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Cesjonariusz');",
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Inny podmiot');",
        };
        // All seeds share one Statement and run in order. The first failure ends the loop, so
        // later seeds are skipped until the next connect.
        try (Statement st = connection.createStatement()) {
            for (String sql : dictSeeds)
                st.execute(sql);
        } catch (Exception e) {
            // A seeding error is logged as a warning only; connect goes on and builds the view.
            AppLogger.warn("[MssqlRepo] bootstrapDicts: " + e.getMessage());
        }

        // ── Użytkownik domyślny ───────────────────────────────────────────────
        try (Statement st = connection.createStatement()) {
            // Group, user and membership are added in three guarded steps, so each is created at
            // most once and a partly seeded state is completed on the next connect.
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_groups WHERE name='Administratorzy') " +
                            "INSERT INTO auth_groups (name, is_system, created_at) VALUES ('Administratorzy', 1, GETDATE())");
            // The default user is stored with a fixed password_md5 literal and is active. If a
            // user named admin already exists, that row is left unchanged.
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_users WHERE username='admin') " +
                            "INSERT INTO auth_users (username, password_md5, full_name, is_active, created_at) " +
                            "VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', 'Administrator', 1, GETDATE())");
            // The membership is inserted from a cross join narrowed to the one admin user and the
            // one admin group, so exactly one pair is linked, and only if both rows exist.
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_user_groups aug " +
                            " JOIN auth_users u ON u.id=aug.user_id JOIN auth_groups g ON g.id=aug.group_id " +
                            " WHERE u.username='admin' AND g.name='Administratorzy') " +
                            "INSERT INTO auth_user_groups (user_id, group_id) " +
                            "SELECT u.id, g.id FROM auth_users u, auth_groups g " +
                            "WHERE u.username='admin' AND g.name='Administratorzy'");
        } catch (Exception e) {
            // A failure here is logged and connect continues; the seeds already applied stay in
            // place because auto-commit is on.
            AppLogger.warn("[MssqlRepo] bootstrapAuth: " + e.getMessage());
        }
    }

    /**
     * Each map is cleared first, so codes deleted from the database do not linger. Every table is
     * read in its own try, so one failing table leaves the other maps filled.
     */
    private void refreshDictCaches() {
        currencyIds.clear();
        invoiceTypeIds.clear();
        cache.clear();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_waluty")) {
            // code is UNIQUE in these tables, so each code appears once and put never overwrites
            // an entry.
            while (rs.next())
                currencyIds.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches waluty: " + e.getMessage());
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_rodzaje_faktur")) {
            while (rs.next())
                invoiceTypeIds.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches rodzaje: " + e.getMessage());
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_schema")) {
            while (rs.next())
                cache.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches ksef_def_schema: " + e.getMessage());
        }
        // After the local maps, the shared DictionaryCache is refreshed with this repository as
        // its source.
        DictionaryCache.refresh(this);
    }

    // ================================================================
    //  Tabela app_companies
    // ================================================================

    @Override
    public List<KsefConfig> loadCompanies() {
        // On any error the method returns what was read so far, which may be an empty list.
        List<KsefConfig> config_list = new ArrayList<>();
        // Sorting by sort_order and then id keeps the order stable when two companies share a
        // sort_order.
        String sql = "SELECT id, nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order"
                   + " FROM app_companies ORDER BY sort_order, id";
        try (Statement read_table = connection.createStatement();
             ResultSet  result_set = read_table.executeQuery(sql)) {
            while (result_set.next()) {
                // One KsefConfig per row; fields not read here keep whatever KsefConfig sets by
                // default.
                KsefConfig config = new KsefConfig();
                // The id column is read into config.id, and updateCompany uses that same
                // field as the WHERE id key, so both must stay in step.
                config.id = result_set.getInt    ("id");
                config.nip             = result_set.getString ("nip");
                config.displayName     = result_set.getString ("name");
                config.token           = result_set.getString ("token");
                config.fetchFrom     = result_set.getString ("fetch_from");
                // The TINYINT flags are read as integers, and any non-zero value counts as
                // enabled.
                config.syncIssued     = result_set.getInt    ("fetch_subject1")   != 0;
                config.syncReceived     = result_set.getInt    ("fetch_subject2")   != 0;
                config.syncThird     = result_set.getInt    ("fetch_subject3")   != 0;
                config.syncAuthorized     = result_set.getInt    ("fetch_authorized") != 0;
                // Rows are added in query order, which is the display order that sort_order
                // defines.
                config_list.add(config);
            }
        } catch (Exception ex) {
            // Failures are only logged, so callers cannot tell an empty table from a failed read.
            AppLogger.warn("[MssqlRepo] loadCompanies: " + ex.getMessage());
        }
        // Always returns a list, never null.
        return config_list;
    }

    /**
     * Returns the new identity id, or 0 when the insert fails, for example because nip is UNIQUE
     * and already present, or when no key comes back.
     */
    @Override
    public int insertCompany(KsefConfig config, int sortOrder) {
        // sort_order comes as its own argument rather than from config, so the caller decides the
        // position.
        String sql = "INSERT INTO app_companies (nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order)"
                   + " VALUES (?,?,?,?,?,?,?,?,?)";
        // RETURN_GENERATED_KEYS makes the driver return the IDENTITY value of the inserted row.
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, config.nip);
            ps.setString(2, config.displayName);
            ps.setString(3, config.token);
            ps.setString(4, config.fetchFrom);
            // The four subject flags are stored as 1 or 0 in the TINYINT columns.
            ps.setInt   (5, config.syncIssued     ? 1 : 0);
            ps.setInt   (6, config.syncReceived     ? 1 : 0);
            ps.setInt   (7, config.syncThird     ? 1 : 0);
            ps.setInt   (8, config.syncAuthorized     ? 1 : 0);
            ps.setInt   (9, sortOrder);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first generated key is read, since a single row is inserted.
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] insertCompany: " + ex.getMessage());
        }
        // 0 is never a valid IDENTITY(1,1) id, so it marks failure unambiguously.
        return 0;
    }

    @Override
    public void updateCompany(KsefConfig config, int sortOrder) {
        // Every column is overwritten, so a null field in config is written as NULL, token
        // included.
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
            // The WHERE key is config.id, the row id loaded by loadCompanies. A
            // config not loaded that way matches no row.
            ps.setInt   (10, config.id);
            // The affected-row count is not checked, so an update that matches no row passes
            // silently.
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] updateCompany: " + ex.getMessage());
        }
    }

    @Override
    public void deleteCompany(int id) {
        // Deleting a company also removes its auth_group_permissions rows through ON DELETE
        // CASCADE. Invoice, context, fetch and job rows are keyed by NIP, not by this id, and stay
        // in place.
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
    public Map<String, KindFlags> loadFaSchemas() {
        // LinkedHashMap keeps the ORDER BY id order for callers that list the schemas.
        Map<String, KindFlags> result = new LinkedHashMap<>();
        // Reads every schema, supported or not, unlike the view, which hides invoices of
        // unsupported schemas.
        String sql = "SELECT id, code, supported FROM ksef_def_schema ORDER BY id";
        try (Statement read_table = connection.createStatement();
             ResultSet result_set = read_table.executeQuery(sql)) {
            while (result_set.next()) {
                short   schemaId  = result_set.getShort  ("id");
                String  code      = result_set.getString ("code");
                // This is the flag that view_ksef_invoices tests to decide whether invoices of
                // this schema are shown.
                boolean supported = result_set.getBoolean("supported");
                // code is NOT NULL in the table, so this check only guards against odd driver
                // results.
                if (code != null)
                    result.put(code, new KindFlags(schemaId, supported));
            }
        } catch (Exception ex) {
            // On error the map holds the rows read so far.
            AppLogger.warn("[MssqlRepo] loadFaSchemas: " + ex.getMessage());
        }
        return result;
    }

    @Override
    public short getOrCreateFaSchemaId(String code) {
        // An empty or null code yields 0, which saveAll binds as NULL fa_schema_id, so the invoice
        // has no schema and the view still shows it.
        if (code == null || code.isEmpty()) return 0;

        // The cache is filled by refreshDictCaches and by the branches below, so most calls end
        // here without a query.
        Short cached = cache.get(code);
        if (cached != null) return cached;

        // 1. Szukaj istniejącego wiersza
        try {
            // Step 1: a plain lookup. Any exception is swallowed and control falls through to the
            // insert attempt.
            PreparedStatement read_row = connection.prepareStatement("SELECT id FROM ksef_def_schema WHERE code = ?");
            try {
                read_row.setString(1, code);
                ResultSet result_schema = read_row.executeQuery();
                try {
                    if (result_schema.next()) {
                        short id = result_schema.getShort(1);
                        // A row found in the database is cached, so the next call for this code
                        // hits the map.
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
            // Step 2: the new id is MAX(id)+1. With the seeded ids 1 and 2 the first new code gets
            // 3. The cast to short keeps only 16 bits, so a MAX of 32767 would become -32768.
            Statement max = connection.createStatement();
            try {
                ResultSet rs = max.executeQuery("SELECT COALESCE(MAX(id),0) FROM ksef_def_schema");
                try {
                    // COALESCE makes an empty table return 0, so the first id is 1.
                    short nextId = (short)((rs.next() ? rs.getInt(1) : 0) + 1);
                    PreparedStatement ins = connection.prepareStatement(
                        "INSERT INTO ksef_def_schema (id, code, descr) VALUES (?, ?, ?)");
                    try {
                        ins.setShort(1, nextId);
                        ins.setString(2, code);
                        ins.setNull (3, java.sql.Types.VARCHAR);
                        ins.executeUpdate();
                        // The cache is written before the surrounding transaction commits. saveAll
                        // calls refreshDictCaches after a rollback so that no rolled-back id stays
                        // cached.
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
                // Step 3: the insert failed, for example because another connection created the
                // same code (UNIQUE) or took the same id (primary key). Reading the row again
                // picks up the other writer's id for this code.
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
            // Logged only when the re-read did not find a row.
            AppLogger.warn("[MssqlRepo] getOrCreateFaSchemaId(" + code + "): " + ex.getMessage());
        }
        // 0 means no schema id is available; saveAll then stores NULL.
        return 0;
    }

    /** Id waluty z ksef_def_waluty (tworzy wiersz, gdy brak); 1 (PLN) dla pustego kodu i przy błędzie. */
    private short getOrCreateCurrencyId(String code) {
        // Empty codes and lookups that fail end up as 1, the seeded PLN row.
        return getOrCreateDictId("ksef_def_waluty", currencyIds, code, (short) 1);
    }

    /** Id rodzaju faktury z ksef_def_rodzaje_faktur (tworzy wiersz, gdy brak); 0 dla pustego kodu i przy błędzie. */
    private short getOrCreateInvoiceTypeId(String code) {
        // Empty codes and failures end up as 0, the seeded row with an empty code and the label
        // Nieznany.
        return getOrCreateDictId("ksef_def_rodzaje_faktur", invoiceTypeIds, code, (short) 0);
    }

    /**
     * Wzorzec getOrCreateFaSchemaId dla słowników walut i rodzajów: cache, wyszukanie po code, INSERT z
     * id = MAX+1, a gdy INSERT się nie uda (inny zapis zajął kod) ponowne wyszukanie.
     * Nazwa tabeli trafia wprost do SQL - przekazywać tylko stałe nazwy jak wyżej.
     */
    private short getOrCreateDictId(String table, Map<String, Short> ids, String code, short fallback) {
        // An empty or null code returns the fallback without touching the cache or the database.
        if (code == null || code.isEmpty()) return fallback;

        // A cache hit returns the id directly; the map is the one the caller passed, so each
        // dictionary has its own cache.
        Short cached = ids.get(code);
        if (cached != null) return cached;

        // The same SELECT serves the first lookup and the re-read after a failed insert.
        String select = "SELECT id FROM " + table + " WHERE code = ?";
        // 1. Szukaj istniejącego wiersza
        try (PreparedStatement ps = connection.prepareStatement(select)) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) { short id = rs.getShort(1); ids.put(code, id); return id; }
            }
        } catch (Exception ignored) {}

        // 2. Wstaw nowy wiersz z id = MAX+1
        try (Statement max = connection.createStatement();
             ResultSet rs = max.executeQuery("SELECT COALESCE(MAX(id),0) FROM " + table);
             PreparedStatement ins = connection.prepareStatement("INSERT INTO " + table + " (id, code) VALUES (?, ?)")) {
            // New ids are MAX+1. With the six seeded currencies, a new code such as SEK gets 7.
            // ksef_def_waluty.code is VARCHAR(3), so a longer code fails the insert, the re-read
            // finds nothing and the fallback 1 is returned.
            short nextId = (short) ((rs.next() ? rs.getInt(1) : 0) + 1);
            ins.setShort(1, nextId);
            ins.setString(2, code);
            // Inside saveAll this insert belongs to the open transaction and disappears on
            // rollback, together with its cache entry once refreshDictCaches runs.
            ins.executeUpdate();
            // The id is cached as soon as the insert succeeds.
            ids.put(code, nextId);
            return nextId;
        } catch (Exception ex) {
            // 3. INSERT nieudany — ponowne wyszukanie wiersza
            try (PreparedStatement ps = connection.prepareStatement(select)) {
                ps.setString(1, code);
                try (ResultSet rs = ps.executeQuery()) {
                    // The id found on re-read is cached like any other hit.
                    if (rs.next()) { short id = rs.getShort(1); ids.put(code, id); return id; }
                }
            } catch (Exception ignored) {}
            // Logged only when both the insert and the re-read failed to give an id.
            AppLogger.warn("[MssqlRepo] getOrCreate " + table + "(" + code + "): " + ex.getMessage());
        }
        // The fallback is returned both for an empty code and when every step failed.
        return fallback;
    }

    @Override
    public Map<String, String> loadKsefDict(String table) {
        Map<String, String> map = new LinkedHashMap<>();
        // ORDER BY id together with the LinkedHashMap keeps the dictionary in id order.
        String sql = String.format("SELECT code, label_pl FROM %s ORDER BY id", table);
        try (Statement rd = connection.createStatement();
             ResultSet rs = rd.executeQuery(sql)) {
            while (rs.next()) {
                String code  = rs.getString("code");
                String label = rs.getString("label_pl");
                // Rows with a NULL label are skipped. The kind row with id 0 has the empty code ''
                // and label Nieznany, so it is included under the empty-string key.
                if (code != null && label != null) map.put(code, label);
            }
        } catch (Exception ex) {
            // On error the map holds whatever was read before the failure.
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

    /**
     * The same as buildDatabaseUrl except that it targets master; connect needs it because the
     * target database may not exist yet.
     */
    private String buildMasterUrl() {
        return buildServerUrl()
            + ";databaseName=master"
            + ";encrypt="  + encrypt
            + ";trustServerCertificate=false"
            + ";loginTimeout=10";
    }

    /**
     * The server part of the URL, shared by both builders.
     */
    private String buildServerUrl() {
        StringBuilder sb = new StringBuilder("jdbc:sqlserver://")
            .append(host);
        if (host2 != null && !host2.isEmpty())
            sb.append(";instanceName=").append(host2);
        else
            sb.append(":").append(port);
        // Returned without a trailing separator; the callers append ;key=value pairs.
        return sb.toString();
    }

    /* ── Reconnect after laptop hibernate / network drop ── */

    private synchronized void ensureConnection() {
        // 1. Return early if the current connection is still valid
        try {
            // isValid(2) sends a test round trip with a two-second timeout, so a socket that died
            // during sleep or a network drop is detected, not only a connection closed by this
            // code.
            if (connection != null
                    && !connection.isClosed()
                    && connection.isValid(2)) {
                // A live connection needs nothing more; this early return is the path on almost
                // every call.
                return;
            }
        } catch (Exception ex) {
            // A failing check counts as a lost connection and leads to a reconnect.
            AppLogger.warn("[MssqlRepo] connection check failed: " + ex.getMessage());
        }

        // Every path that gets here tries to reconnect, whatever the reason the check failed.
        AppLogger.warn("[MssqlRepo] Connection lost (hibernate/network) — reconnecting...");
        // The old connection is closed quietly; errors are expected when the session is already
        // gone.
        try { if (connection != null) connection.close(); } catch (Exception ignored) {}

        try {
            // The same properties as in connect, plus an explicit trustServerCertificate=false.
            Properties props = new Properties();
            props.setProperty("user",                  user);
            props.setProperty("password",              password);
            props.setProperty("encrypt",               String.valueOf(encrypt));
            props.setProperty("trustServerCertificate","false");
            props.setProperty("loginTimeout",          "10");

            // Connects straight to the target database; unlike connect, it does not create the
            // database, tables or view again.
            connection = DriverManager.getConnection(buildDatabaseUrl(), props);
            // Auto-commit is set back on. A transaction that was open on the lost connection is
            // gone with it.
            connection.setAutoCommit(true);
            AppLogger.info("[MssqlRepo] Reconnected to " + database);

            // Przeładuj cache słownikowe, jeśli któryś jest pusty
            if (currencyIds.isEmpty() || invoiceTypeIds.isEmpty() || cache.isEmpty()) {
                // This also calls DictionaryCache.refresh, so the shared cache is rebuilt as well.
                refreshDictCaches();
            }

        } catch (Exception ex) {
            // The failure is logged and swallowed. The connection field then holds the closed
            // connection or null, the caller's next statement throws, and the caller's catch logs
            // it and returns its neutral value. The next call tries again.
            AppLogger.logError("[MssqlRepo] Reconnect FAILED — kolejna proba przy nastepnym wywolaniu", ex);
            // NIE rzucamy dalej.
        }
    }

    @Override
    public void disconnect() {
        // After disconnect the field still references the closed connection, so isOpen returns
        // false, while a later ensureConnection would open a new one.
        try {
            // A null or already closed connection is left alone, so calling this twice does no
            // harm.
            if (connection != null && !connection.isClosed())
                connection.close();
            // Logged even when there was nothing to close.
            AppLogger.info("[MssqlRepo] Połączenie zamknięte.");
        } catch (Exception ex) {
            // Errors on close are only logged, never thrown.
            AppLogger.logError("[MssqlRepo] Błąd zamknięcia", ex);
        }
    }

    // ================================================================
    //  FETCH — faktury
    // ================================================================

    @Override
    public List loadInvoices(String nip) {
        // Newest issue date first; each row is one context of this firm, so an invoice with two
        // directions for the same NIP appears twice.
        String sql = "SELECT * FROM view_ksef_invoices WHERE nip = ? ORDER BY data_wyst DESC";
        // Passing null as the third argument tells queryInvoices to bind only the NIP.
        return queryInvoices(sql, normalizeNip(nip), null, null);
    }

    @Override
    public List loadInvoicesByPeriod(String nip, String d1, String d2) {
        // Both bounds are inclusive and are passed as text for SQL Server to convert to DATE, e.g.
        // "2024-03-01" and "2024-03-31" cover all of March.
        String sql = "SELECT * FROM view_ksef_invoices WHERE nip = ? AND data_wyst >= ? AND data_wyst <= ? ORDER BY data_wyst DESC";
        // d1 non-null makes queryInvoices bind both bounds, so d2 must then be given as well.
        return queryInvoices(sql, normalizeNip(nip), d1, d2);
    }

    @Override
    public List loadInvoicesByFilter(ImportFilter filter) {
        // A limit of -1 disables paging in loadInvoicesPage, so every matching row is returned.
        return loadInvoicesPage(filter, -1, 0);
    }

    @Override
    public List loadInvoicesPage(ImportFilter filter, int limit, int offset) {
        // Reconnects first if needed; the filter checks below need no database.
        ensureConnection();
        // null means no restriction, but an empty set means no company is allowed, so the answer
        // is empty without a query; an empty IN () list would also not be valid SQL.
        if (filter.allowedNips != null && filter.allowedNips.isEmpty()) return new ArrayList(0);
        // The same rule holds for direction levels: an empty set returns an empty result.
        if (filter.allowedLevels != null && filter.allowedLevels.isEmpty()) return new ArrayList(0);

        // Collects the bind values in placeholder order while buildWhereClause writes the SQL.
        List list = new ArrayList();
        // The WHERE text and the bind list are built together, so they always agree in count and
        // order.
        String s = this.buildWhereClause(filter, list);
        // An ORDER BY is always present, which SQL Server requires before OFFSET ... FETCH.
        String s1 = this.buildOrderClause(filter);

        String s2;
        // Paging only when limit is positive. Page 3 with 50 rows per page means offset 100 and
        // limit 50.
        if (limit > 0) {
            // OFFSET skips the first rows of the sorted result and FETCH NEXT returns at most
            // limit rows.
            s2 = "SELECT * FROM view_ksef_invoices WHERE " + s + " " + s1 + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        } else {
            s2 = "SELECT * FROM view_ksef_invoices WHERE " + s + " " + s1;
        }

        // The result list; it is empty if the query fails.
        List list1 = new ArrayList();
        try {
            PreparedStatement statement = this.connection.prepareStatement(s2);
            try {
                // Filter values fill placeholders 1 to list.size().
                this.bindParameters(statement, list, 1);
                if (limit > 0) {
                    // paging parameters follow the filter parameters
                    statement.setInt(list.size() + 1, offset);
                    statement.setInt(list.size() + 2, limit);
                }
                // Rows come back in the order set by buildOrderClause.
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        // readInvoice maps the view's columns; firmNip is set separately because
                        // readInvoice does not read it.
                        InvoiceQuery invoice = this.readInvoice(set);
                        // The view's nip is the context's firma_nip, the firm that sees this row,
                        // not the seller or the buyer.
                        invoice.firmNip = set.getString("nip");
                        list1.add(invoice);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // Errors are logged and the rows read so far are returned.
            AppLogger.logError("[MssqlRepo] getInvoices(filter)", e);
        }
        // Never null.
        return list1;
    }

    @Override
    public int countInvoices(ImportFilter filter) {
        // Uses the same guards and WHERE clause as loadInvoicesPage, so the total matches the rows
        // that paging walks through.
        ensureConnection();
        // An empty allowed set counts as zero matches, matching the empty page.
        if (filter.allowedNips != null && filter.allowedNips.isEmpty()) return 0;
        if (filter.allowedLevels != null && filter.allowedLevels.isEmpty()) return 0;

        ArrayList list = new ArrayList();
        // No ORDER BY here, since a count needs none.
        String s = this.buildWhereClause(filter, list);

        try {
            // Counts view rows, so invoices of unsupported schemas are excluded just as they are
            // in the list.
            PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM view_ksef_invoices WHERE " + s);
            try {
                this.bindParameters(statement, list, 1);
                ResultSet set = statement.executeQuery();
                try {
                    // COUNT(*) always returns one row; a failure before it leads to 0.
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countInvoices(filter)", e);
        }
        // 0 is also the result after an error, so it does not prove there are no rows.
        return 0;
    }

    /**
     * Appends SQL to the WHERE text and adds the matching bind values to list in the same order.
     * Only '?' placeholders and fixed literals go into the SQL; every user value goes through
     * list.
     */
    private String buildWhereClause(ImportFilter filter, List list) {
        // "1=1" lets each condition start with " AND", and a filter with nothing set matches all
        // rows.
        StringBuilder builder = new StringBuilder("1=1");

        // A single company takes precedence, so allowedNips is ignored when companyNip is set.
        if (filter.companyNip != null) {
            builder.append(" AND nip=?");
            // NIPs are reduced to digits so they match the normalized firma_nip stored by saveAll.
            list.add(normalizeNip(filter.companyNip));
        } else if (filter.allowedNips != null) {
            // Builds one placeholder per allowed NIP; the empty set was turned away by the callers
            // before getting here.
            builder.append(" AND nip IN (");
            // i is 1 only before the first element, so the comma goes between placeholders:
            // {"111","222"} gives "nip IN (?,?)".
            int i = 1;
            for (String s : (Set<String>) filter.allowedNips) {
                if (i == 0) builder.append(",");
                builder.append("?");
                // The values go to list in the set's iteration order, the same order in which the
                // placeholders were written.
                list.add(normalizeNip(s));
                i = 0;
            }
            builder.append(")");
        }

        // Restricts directions to the allowed levels, in addition to the direction filter below.
        if (filter.allowedLevels != null) {
            builder.append(" AND kierunek IN (");
            int i = 1;
            for (Integer integer : filter.allowedLevels) {
                if (i == 0) builder.append(",");
                builder.append("?");
                // Stored as Integer, so bindParameters binds it with setInt.
                list.add(integer);
                i = 0;
            }
            builder.append(")");
        }

        // miesiac is compared as text, e.g. "2024-03".
        if (filter.month != null) {
            builder.append(" AND miesiac=?");
            // This is the invoice's month column, not the context's.
            list.add(filter.month);
        }

        // -2 selects both directions 0 and 1
        if (filter.direction == -2) {
            builder.append(" AND kierunek IN (").append(0).append(",").append(1).append(")");
        } else if (filter.direction >= 0) {
            builder.append(" AND kierunek=?");
            // Autoboxed to Integer and bound with setInt.
            list.add(filter.direction);
        }

        // Blank search text adds nothing.
        if (filter.searchText != null && !filter.searchText.trim().isEmpty()) {
            // The text is lowercased and wrapped in % for a contains match; any % or _ the user
            // types keeps its LIKE wildcard meaning.
            String s = "%" + filter.searchText.toLowerCase() + "%";
            // Twelve columns are compared in lowercase: identifiers, names, NIPs, the due and
            // issue dates, the note and the three amounts cast to text.
            builder.append(" AND (LOWER(ksef_nr) LIKE ? OR LOWER(nr_faktury) LIKE ? OR LOWER(wystawca) LIKE ?"
                    + " OR LOWER(wystawca_nip) LIKE ? OR LOWER(nabywca) LIKE ?"
                    + " OR LOWER(nabywca_nip) LIKE ? OR LOWER(termin_platnosci) LIKE ?"
                    + " OR LOWER(data_wyst) LIKE ? OR LOWER(notatka) LIKE ?"
                    + " OR LOWER(CAST(kwota_netto AS VARCHAR(50))) LIKE ?"
                    + " OR LOWER(CAST(kwota_brutto AS VARCHAR(50))) LIKE ?"
                    + " OR LOWER(CAST(kwota_vat AS VARCHAR(50))) LIKE ?)");
            // The same pattern is added once per placeholder, twelve in all, matching the LIKE
            // count above.
            for (int i = 0; i < 12; i++) list.add(s);
        }

        // Callers put this after "WHERE".
        return builder.toString();
    }

    private String buildOrderClause(ImportFilter filter) {
        // A negative sortColumn means no choice was made, so the newest issue date comes first.
        if (filter.sortColumn < 0) return "ORDER BY data_wyst DESC";
        // The column text comes only from sortColumnName's fixed cases, so no caller text enters
        // the ORDER BY.
        return "ORDER BY " + sortColumnName(filter.sortColumn) + (filter.sortAscending ? " ASC" : " DESC");
    }

    /**
     * i is the number of the first placeholder to fill. Integers are bound with setInt and every
     * other value is cast to String, so any other type in list would throw ClassCastException.
     */
    private void bindParameters(PreparedStatement statement, List list, int i) throws SQLException {
        // Placeholder i + i1 matches list position i1.
        for (int i1 = 0; i1 < list.size(); i1++) {
            Object o = list.get(i1);
            if (o instanceof Integer) {
                statement.setInt(i + i1, (Integer) o);
            } else {
                // A null element passes the cast and binds as SQL NULL.
                statement.setString(i + i1, (String) o);
            }
        }
    }

    /**
     * Maps a list column index to a view column or expression; indexes not listed, 0 included,
     * fall back to the issue date.
     */
    private static String sortColumnName(int i) {
        switch (i) {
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
            // Columns 13 to 15 sort by the dictionary labels from the view, not by the stored
            // indexes.
            case 13: return "rozliczenie_text";
            case 14: return "przypisano_text";
            case 15: return "kategoria_text";
            case 16: return "notatka";
            case 17: return "kierunek";
            // Sorts by the counterparty name: when the firm is the seller the buyer's name is
            // used, when it is the buyer the seller's name; if its NIP matches neither, direction
            // 1 picks the buyer and anything else the seller.
            case 18: return "CASE WHEN nip=wystawca_nip THEN nabywca WHEN nip=nabywca_nip THEN wystawca WHEN kierunek=1 THEN nabywca ELSE wystawca END";
            // The same rule as case 18, applied to the NIPs.
            case 19: return "CASE WHEN nip=wystawca_nip THEN nabywca_nip WHEN nip=nabywca_nip THEN wystawca_nip WHEN kierunek=1 THEN nabywca_nip ELSE wystawca_nip END";
            // Unknown indexes sort by issue date; buildOrderClause adds the direction.
            default: return "data_wyst";
        }
    }

    @Override
    public Map getFirmSums() {
        // Returns, per firm NIP, an array of eight doubles in this order: count, net, VAT, gross,
        // count with kierunek 1, gross with kierunek 1, count with any other kierunek, gross with
        // any other kierunek.
        ensureConnection();
        Map map = new LinkedHashMap();
        try {
            // Reads the view, so these sums leave out invoices of unsupported schemas.
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT nip, COUNT(*) AS cnt,"
                    + " COALESCE(SUM(kwota_netto),0) AS netto,"
                    + " COALESCE(SUM(kwota_vat),0) AS vat,"
                    + " COALESCE(SUM(kwota_brutto),0) AS brutto,"
                    + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
                    + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
                    + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
                    + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received"
                    + " FROM view_ksef_invoices GROUP BY nip");
            try {
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        // Counts are stored as doubles so that all eight values fit in one array.
                        map.put(set.getString("nip"), new double[]{
                            set.getDouble("cnt"), set.getDouble("netto"), set.getDouble("vat"), set.getDouble("brutto"),
                            set.getDouble("cnt_issued"), set.getDouble("brutto_issued"),
                            set.getDouble("cnt_received"), set.getDouble("brutto_received")
                        });
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // On error the map holds the firms read so far.
            AppLogger.logError("[MssqlRepo] getFirmSums", e);
        }
        // LinkedHashMap keeps the order in which the rows arrived; the query sets no order.
        return map;
    }

    @Override
    public Map getFirmMonthStats() {
        // Gives per-firm monthly summaries, with the same sums per month as getFirmSums.
        ensureConnection();
        Map map = new LinkedHashMap();
        try {
            // Ordered by NIP and then month descending, so each firm's list starts with its newest
            // month.
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT nip, miesiac, COUNT(*) AS cnt,"
                    + " COALESCE(SUM(kwota_brutto),0) AS brutto,"
                    + " COALESCE(SUM(kwota_netto),0) AS netto,"
                    + " COALESCE(SUM(kwota_vat),0) AS vat,"
                    + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
                    + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
                    + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
                    + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received"
                    + " FROM view_ksef_invoices GROUP BY nip, miesiac ORDER BY nip, miesiac DESC");
            try {
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        // The firm NIP is the map key; each value is a list of that firm's months.
                        String s = set.getString("nip");
                        InvoiceSummary summary = new InvoiceSummary();
                        // miesiac comes from the invoice row, so a NULL month forms its own group
                        // with a null label.
                        summary.month = set.getString("miesiac");
                        // The label is the raw month text; no formatting is done here.
                        summary.monthLabel = summary.month;
                        summary.invoiceCount = set.getInt("cnt");
                        summary.netTotal = set.getDouble("netto");
                        summary.vatTotal = set.getDouble("vat");
                        summary.grossTotal = set.getDouble("brutto");
                        summary.issuedCount = set.getInt("cnt_issued");
                        summary.issuedGross = set.getDouble("brutto_issued");
                        summary.receivedCount = set.getInt("cnt_received");
                        // Rows with kierunek other than 1 are counted as received, including
                        // directions 2, 3 and -1.
                        summary.receivedGross = set.getDouble("brutto_received");
                        ((List) map.computeIfAbsent(s, s2 -> new ArrayList())).add(summary);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // On error the map holds the months read so far.
            AppLogger.logError("[MssqlRepo] getFirmMonthStats", e);
        }
        return map;
    }

    @Override
    public int countByCompany(String nip) {
        // Counts the view rows for one firm, so unsupported schemas are left out and each
        // direction counts separately.
        ensureConnection();
        try {
            // The NIP is normalized to digits to match the stored firma_nip.
            PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM view_ksef_invoices WHERE nip=?");
            try {
                statement.setString(1, normalizeNip(nip));
                ResultSet set = statement.executeQuery();
                try {
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // The log tag differs from the method name; 0 is returned on error.
            AppLogger.logError("[MssqlRepo] countInvoices", e);
        }
        return 0;
    }

    @Override
    public int countMissingXml(String nip) {
        // Counts this firm's view rows whose invoice has no saved XML.
        ensureConnection();
        try {
            // The XML row belongs to the invoice, not the firm, so XML saved through any firm
            // counts for all of them.
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT COUNT(*) FROM view_ksef_invoices v WHERE v.nip=? AND NOT EXISTS"
                    + " (SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id=x.invoice_id WHERE i.ksef_nr=v.ksef_nr)");
            try {
                statement.setString(1, normalizeNip(nip));
                ResultSet set = statement.executeQuery();
                try {
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // 0 on error, which callers cannot tell apart from having nothing missing.
            AppLogger.logError("[MssqlRepo] countMissingXml", e);
        }
        return 0;
    }

    @Override
    public Set getKsefNrs(String nip) {
        // A set, so a number that appears under two directions for the same firm is listed once.
        ensureConnection();
        Set set = new HashSet();
        try {
            // Only numbers visible in the view, so invoices of unsupported schemas are not in the
            // set.
            PreparedStatement statement = this.connection.prepareStatement("SELECT ksef_nr FROM view_ksef_invoices WHERE nip=?");
            try {
                statement.setString(1, normalizeNip(nip));
                ResultSet set1 = statement.executeQuery();
                try {
                    while (set1.next()) set.add(set1.getString(1));
                } finally {
                    if (set1 != null) set1.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getKsefNrs", e);
        }
        // Returns an empty set on error.
        return set;
    }

    @Override
    public void clampDictIndices(int statusCount, int assigneeCount, int categoryCount) {
        // Run after a dictionary has shrunk: any stored index at or beyond the new size is reset
        // to 0.
        ensureConnection();
        try {
            // Example with statusCount 3: rozliczenie 5 becomes 0, while 2 stays 2. Each column is
            // clamped against its own count.
            PreparedStatement statement = this.connection.prepareStatement(
                    "UPDATE ksef_invoice_contexts SET"
                    + " rozliczenie = CASE WHEN rozliczenie >= ? THEN 0 ELSE rozliczenie END,"
                    + " przypisano  = CASE WHEN przypisano  >= ? THEN 0 ELSE przypisano  END,"
                    + " kategoria   = CASE WHEN kategoria   >= ? THEN 0 ELSE kategoria   END"
                    + " WHERE rozliczenie >= ? OR przypisano >= ? OR kategoria >= ?");
            try {
                // Parameters 1 to 3 feed the CASE expressions and 4 to 6 the WHERE, so each count
                // is bound twice.
                statement.setInt(1, statusCount);
                statement.setInt(2, assigneeCount);
                statement.setInt(3, categoryCount);
                statement.setInt(4, statusCount);
                statement.setInt(5, assigneeCount);
                statement.setInt(6, categoryCount);
                // No change watermark is bumped, unlike updateUserFieldsForCompany.
                statement.executeUpdate();
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] clampDictIndices", e);
        }
    }

    @Override
    public void remapDictIndices(int[] settlementMap, int[] assignmentMap, int[] categoryMap) {
        // The three arrays map old indexes to new ones for each dictionary.
        ensureConnection();
        // The UPDATE text comes from SqliteRepository's static builder, so both backends run the
        // same statement; null means there is nothing to remap.
        String s = SqliteRepository.buildInvoiceContextUpdate(settlementMap, assignmentMap, categoryMap);
        if (s == null) return;

        try {
            Statement statement = this.connection.createStatement();
            try {
                // Runs as a plain Statement, since the builder returns finished SQL.
                int i = statement.executeUpdate(s);
                // Logged only when rows changed.
                if (i > 0) AppLogger.info("[MssqlRepo] remapDictIndices zaktualizowano " + i + " wierszy");
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] remapDictIndices", e);
        }
    }

    /**
     * s is the SQL, s1 the normalized NIP for placeholder 1, and s2 and s3 optional date bounds
     * for placeholders 2 and 3.
     */
    private List queryInvoices(String s, String s1, String s2, String s3) {
        ensureConnection();
        List list = new ArrayList();
        try {
            PreparedStatement statement = this.connection.prepareStatement(s);
            try {
                statement.setString(1, s1);
                // Both bounds are bound only when s2 is non-null; a null s3 with a non-null s2
                // binds NULL, and a comparison with NULL matches no row.
                if (s2 != null) {
                    statement.setString(2, s2);
                    statement.setString(3, s3);
                }
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        InvoiceQuery invoice = this.readInvoice(set);
                        // readInvoice does not set firmNip, so it takes the NIP the query filtered
                        // on whenever it is still null.
                        if (invoice.firmNip == null) invoice.firmNip = s1;
                        list.add(invoice);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            // Errors leave the list with the rows read before the failure.
            AppLogger.logError("[MssqlRepo] getInvoices " + s1, e);
        }
        return list;
    }

    @Override
    public synchronized void saveInvoice(InvoiceQuery invoice, String nip) {
        // A single invoice goes through the same transaction, dictionary and watermark logic as a
        // batch.
        saveAll(Collections.singletonList(invoice), nip);
    }

        @Override
        public synchronized void saveAll(List rows, String companyNip)
        {
            // Nothing to write, so no transaction is opened and no watermark is bumped.
            if (rows == null || rows.isEmpty())
            {
                return;
            }

            ensureConnection();

            // Every context row in this batch is keyed by this one normalized company NIP.
            String nip = normalizeNip(companyNip);
            // One timestamp for the whole batch, so every row saved together gets the same
            // created_at or updated_at.
            String now = nowText();

            try
            {
                // The whole batch is one transaction: all invoices and contexts commit together,
                // or a single failure rolls back all of them.
                connection.setAutoCommit(false);

                // Invoice upsert keyed on ksef_nr. HOLDLOCK keeps the key range locked between
                // match and insert, so two sessions saving the same new number do not both take
                // the insert branch. Parameter 1 is the key, 2 to 18 feed the UPDATE and 19 to 37
                // the INSERT, so the same values are bound twice.
                PreparedStatement upsertInvoice = connection.prepareStatement("MERGE ksef_invoices WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS ksef_nr) AS src ON target.ksef_nr = src.ksef_nr\n" +
                     "WHEN MATCHED THEN UPDATE SET\n" +
                     "  nr_faktury=?, data_wyst=?, data_ksef=?, wystawca=?, wystawca_nip=?,\n" +
                     "  nabywca=?, nabywca_nip=?, kwota_netto=?, kwota_vat=?, kwota_brutto=?,\n" +
                     "  waluta_id=?, rodzaj_id=?, fa_schema_id=?, miesiac=?, czy_korekta=?, ma_zalacznik=?, updated_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT\n" +
                     "  (ksef_nr, nr_faktury, data_wyst, data_ksef, wystawca, wystawca_nip,\n" +
                     "   nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, waluta_id,\n" +
                     "   rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, created_at, updated_at)\n" +
                     "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

                // The context upsert is keyed on (invoice_id, firma_nip, kierunek). Its update
                // branch changes only the payment fields and updated_at, never rozliczenie,
                // przypisano, kategoria or notatka, so the user's work survives a re-import; a new
                // context starts with 0, 0, 0 and an empty note.
                try
                {
                    // MERGE key: (invoice_id, firma_nip, kierunek).
                    PreparedStatement upsertContext = connection.prepareStatement("MERGE ksef_invoice_contexts WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS invoice_id, ? AS firma_nip, ? AS kierunek) AS src\n" +
                     "ON target.invoice_id=src.invoice_id AND target.firma_nip=src.firma_nip AND target.kierunek=src.kierunek\n" +
                     "WHEN MATCHED THEN UPDATE SET\n" +
                     "  termin_platnosci=?, nr_rachunku=?,\n" +
                     "  forma_platnosci=?, opis_platnosci=?, data_zaplaty=?, updated_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT\n" +
                     "  (invoice_id, firma_nip, kierunek, rozliczenie, przypisano,\n" +
                     "   kategoria, notatka, termin_platnosci, nr_rachunku,\n" +
                     "   forma_platnosci, opis_platnosci, data_zaplaty, created_at, updated_at)\n" +
                     "VALUES (?,?,?,0,0,0,'',?,?,?,?,?,?,?);");

                    // MERGE does not return the invoice id, so it is read back by ksef_nr after
                    // each upsert.
                    try
                    {
                        // Id faktury po ksef_nr - do MERGE kontekstu.
                        PreparedStatement selectId = connection.prepareStatement("SELECT id FROM ksef_invoices WHERE ksef_nr = ?");

                        try
                        {
                            // Rows are handled one by one on the same three prepared statements.
                            Iterator iterator = rows.iterator();
                            while (iterator.hasNext())
                            {
                                // Each element must be an InvoiceQuery, or the cast throws and the
                                // batch rolls back.
                                InvoiceQuery row = (InvoiceQuery)iterator.next();
                                // Seller and buyer NIPs are reduced to digits before storage, e.g.
                                // "PL 123-456-78-90" becomes "1234567890".
                                String sellerNip = normalizeNip(row.issuerNip);
                                String buyerNip = normalizeNip(row.recipientNip);
                                // Cut to 80 characters, the width of ksef_nr, so an over-long
                                // number does not abort the batch.
                                String ksefNr  = SchemaSql.truncate(row.ksefNumber, 80);

                                // These lookups can insert dictionary rows inside this
                                // transaction; a rollback removes them and the catch block reloads
                                // the caches.
                                short waluta_id  = getOrCreateCurrencyId(row.currency);
                                short rodzaj_id = getOrCreateInvoiceTypeId(row.documentKind);
                                // 0 means no schema and is stored as NULL below.
                                short fa_schema_id = getOrCreateFaSchemaId(row.formCode);

                                // 1) UPSERT ksef_invoices
                                upsertInvoice.setString(1, ksefNr);
                                // Truncation widths follow the column sizes: 120 for the number
                                // and 300 for the names.
                                upsertInvoice.setString(2, SchemaSql.truncate(row.invoiceNumber, 120));
                                // The dates travel as text for SQL Server to convert to DATE and
                                // DATETIME2; a text that cannot be converted fails the whole
                                // batch.
                                upsertInvoice.setString(3, SchemaSql.truncate(row.issueDate, 40));
                                upsertInvoice.setString(4, SchemaSql.truncate(row.ksefDate, 40));
                                upsertInvoice.setString(5, SchemaSql.truncate(row.issuerName, 300));
                                upsertInvoice.setString(6, sellerNip);
                                upsertInvoice.setString(7, SchemaSql.truncate(row.recipientName, 300));
                                upsertInvoice.setString(8, buyerNip);
                                // Amounts are stored as FLOAT.
                                upsertInvoice.setDouble(9, row.netAmount);
                                upsertInvoice.setDouble(10, row.vatAmount);
                                upsertInvoice.setDouble(11, row.grossAmount);
                                // Ids from the dictionary lookups, or their fallbacks 1 and 0,
                                // which point at the seeded rows, so the foreign keys hold.
                                upsertInvoice.setShort(12, waluta_id);
                                upsertInvoice.setShort(13, rodzaj_id);
                                // No schema row has id 0, so 0 is bound as NULL to keep the
                                // foreign key valid; a NULL schema also keeps the invoice visible
                                // in the view.
                                if (fa_schema_id > 0) { upsertInvoice.setShort(14, fa_schema_id); } else { upsertInvoice.setNull(14, java.sql.Types.SMALLINT); }
                                // Stored without truncation into VARCHAR(7); a longer value makes
                                // the statement fail.
                                upsertInvoice.setString(15, row.month);
                                // Boolean flags are stored as 1 or 0 in INT columns; readInvoice
                                // treats only 1 as true.
                                upsertInvoice.setInt(16, row.isCorrection ? 1 : 0);
                                upsertInvoice.setInt(17, row.hasAttachments ? 1 : 0);
                                // updated_at for the update branch; created_at is untouched when
                                // the row exists.
                                upsertInvoice.setString(18, now);
                                // INSERT branch
                                upsertInvoice.setString(19, ksefNr);
                                upsertInvoice.setString(20, SchemaSql.truncate(row.invoiceNumber, 120));
                                upsertInvoice.setString(21, SchemaSql.truncate(row.issueDate, 40));
                                upsertInvoice.setString(22, SchemaSql.truncate(row.ksefDate, 40));
                                upsertInvoice.setString(23, SchemaSql.truncate(row.issuerName, 300));
                                upsertInvoice.setString(24, sellerNip);
                                upsertInvoice.setString(25, SchemaSql.truncate(row.recipientName, 300));
                                upsertInvoice.setString(26, buyerNip);
                                upsertInvoice.setDouble(27, row.netAmount);
                                upsertInvoice.setDouble(28, row.vatAmount);
                                upsertInvoice.setDouble(29, row.grossAmount);
                                upsertInvoice.setShort(30, waluta_id);
                                upsertInvoice.setShort(31, rodzaj_id);
                                if (fa_schema_id > 0) { upsertInvoice.setShort(32, fa_schema_id); } else { upsertInvoice.setNull(32, java.sql.Types.SMALLINT); }
                                upsertInvoice.setString(33, row.month);
                                upsertInvoice.setInt(34, row.isCorrection ? 1 : 0);
                                upsertInvoice.setInt(35, row.hasAttachments ? 1 : 0);
                                // created_at and updated_at are equal for a newly inserted
                                // invoice.
                                upsertInvoice.setString(36, now);
                                upsertInvoice.setString(37, now);
                                // One round trip per row; the batch is not sent as a JDBC batch.
                                upsertInvoice.executeUpdate();

                                // 2) Pobierz invoice id (dla context MERGE)
                                selectId.setString(1, ksefNr);
                                // Runs on the same connection and transaction, so the
                                // just-inserted row is visible.
                                ResultSet idRs = selectId.executeQuery();
                                try
                                {
                                    // Without an id the context cannot be written. The row is
                                    // skipped with a warning, and the finally still closes the
                                    // result set.
                                    if (!idRs.next())
                                    {
                                        AppLogger.warn("[MssqlRepo] Brak invoice_id po UPSERT dla " + ksefNr);
                                        continue;
                                    }
                                    // The IDENTITY id that links contexts and XML to this invoice.
                                    long invoiceId = idRs.getLong(1);

                                    // 3) UPSERT ksef_invoice_contexts (work state per firma_nip)
                                    upsertContext.setLong(1, invoiceId);
                                    // The context key uses the NIP normalized from companyNip, not
                                    // the seller or buyer NIP, so every row in the batch is
                                    // attached to the same firm.
                                    upsertContext.setString(2, nip);
                                    // kierunek has a foreign key to ksef_def_kierunki, so a
                                    // roleCode other than -1 to 3 fails the statement and rolls
                                    // back the whole batch.
                                    upsertContext.setInt(3, row.roleCode); // kierunek
                                    // Due date text, converted by SQL Server to DATE.
                                    upsertContext.setString(4, row.dueDate); // termin_platnosci
                                    upsertContext.setString(5, row.bankAccount); // nr_rachunku
                                    upsertContext.setString(6, row.paymentForm); // forma_platnosci
                                    upsertContext.setString(7, row.paymentDescription); // opis_platnosci
                                    // data_zaplaty is VARCHAR(10) and is stored as given.
                                    upsertContext.setString(8, row.paymentDate); // data_zaplaty
                                    // The timestamp for the update branch; created_at is set only
                                    // by the insert.
                                    upsertContext.setString(9, now);
                                    // INSERT branch
                                    upsertContext.setLong(10, invoiceId);
                                    upsertContext.setString(11, nip);
                                    upsertContext.setInt(12, row.roleCode);
                                    upsertContext.setString(13, row.dueDate);
                                    upsertContext.setString(14, row.bankAccount);
                                    upsertContext.setString(15, row.paymentForm);
                                    upsertContext.setString(16, row.paymentDescription);
                                    upsertContext.setString(17, row.paymentDate);
                                    // created_at and updated_at share the batch timestamp.
                                    upsertContext.setString(18, now);
                                    upsertContext.setString(19, now);
                                    // Matched contexts get new payment data; new ones get default
                                    // work state.
                                    upsertContext.executeUpdate();
                                }
                                finally
                                {
                                    // Closed for every row, including rows skipped by continue.
                                    idRs.close();
                                }
                            }
                        }
                        finally
                        {
                            // The statements are closed in reverse order of creation by the nested
                            // finally blocks.
                            selectId.close();
                        }
                    }
                    finally
                    {
                        upsertContext.close();
                    }
                }
                finally
                {
                    upsertInvoice.close();
                }

                // Only now do all rows and any new dictionary entries become visible to other
                // sessions.
                connection.commit();

                // The watermark is written after the commit while auto-commit is still off; it
                // becomes durable when the finally turns auto-commit back on, because under JDBC
                // switching auto-commit on commits the open transaction.
                bumpWatermark(SchemaSql.invoiceScopeKey(nip));
            }
            catch (Exception err)
            {
                // The error is logged and not rethrown, so callers cannot tell that the batch was
                // lost.
                AppLogger.logError("[MssqlRepo] saveInvoices " + nip, err);
                try
                {
                    // Undoes every invoice, context and dictionary insert of this batch; rollback
                    // errors are ignored.
                    connection.rollback();
                }
                catch (Exception rollbackErr)
                {
                }
                // Dictionary rows inserted in this transaction are gone, so the maps are reloaded.
                refreshDictCaches();
            }
            finally
            {
                try
                {
                    // Always restored, so later calls run in auto-commit mode again.
                    connection.setAutoCommit(true);
                }
                catch (Exception setErr)
                {
                }
            }
        }

        /**
         * updateUserFields bez NIP-u - bez firma_nip nie da sie wskazac kontekstu,
         * wiec nic nie zapisuje, tylko loguje ostrzezenie.
         */
    @Override
    public void saveInvoiceMeta(String ksefInvoiceNumber, int statusIndex, int assigneeIndex, String note)
    {
        // This does nothing except log a warning. Without firma_nip no context row can be chosen,
        // so callers that need the value saved must use updateUserFieldsForCompany.
        AppLogger.warn("[MssqlRepo] updateUserFields BEZ nipu — pomin (3-table model wymaga firma_nip). ksef_nr=" + ksefInvoiceNumber);
    }

    /** updateUserFields (full) bez NIP-u - NO-OP z ostrzezeniem. */
    @Override
    public void saveInvoiceStatus(String ksefInvoiceNumber, int statusIndex, int assigneeIndex, int categoryIndex, String note)
    {
        // Every argument except the KSeF number is dropped; nothing is written.
        AppLogger.warn("[MssqlRepo] updateUserFields(full) BEZ nipu — pomin. ksef_nr=" + ksefInvoiceNumber);
    }

    /**
     * updateUserFields dla konkretnej firmy (NIP).
     * Target tabela: ksef_invoice_contexts WHERE (invoice_id, firma_nip).
     * Jesli kontekst nie istnieje, UPDATE nic nie zmienia.
     */
    @Override
    public void updateUserFieldsForCompany(String ksefInvoiceNumber, String nip, int statusIndex, int assigneeIndex, int categoryIndex, String note)
    {
        // Writes the user's status fields for one invoice as seen by one firm.
        ensureConnection();

        try
        {
            // The WHERE has no kierunek, so every direction's context of this invoice for this
            // firm gets the same values. An unknown ksef_nr makes the subquery NULL and no row
            // changes.
            PreparedStatement pstmt = connection.prepareStatement("UPDATE ksef_invoice_contexts SET rozliczenie=?, przypisano=?, kategoria=?, notatka=?, updated_at=? WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?)   AND firma_nip = ?");

            try
            {
                pstmt.setInt(1, statusIndex);
                pstmt.setInt(2, assigneeIndex);
                pstmt.setInt(3, categoryIndex);
                // A null note is stored as '' to match the column default.
                pstmt.setString(4, (note != null) ? note : "");
                pstmt.setString(5, nowText());
                pstmt.setString(6, ksefInvoiceNumber);
                // The NIP is normalized to digits, matching the stored firma_nip.
                pstmt.setString(7, normalizeNip(nip));
                // The number of updated rows is not checked, so an invoice this firm has no
                // context for is silently skipped.
                pstmt.executeUpdate();

                // The user_fields watermark moves even when no row changed.
                bumpWatermark("user_fields");
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            // Errors are logged only.
            AppLogger.logError("[MssqlRepo] updateUserFieldsForCompany " + ksefInvoiceNumber + " nip=" + nip, err);
        }
    }

    /**
     * Liczy, ile z podanych ksef_nr nie ma jeszcze kontekstu w bazie DLA TEGO nipu.
     * Faktury znane tylko innym firmom licza sie jako nowe; pozycje bez ksef_nr sa pomijane.
     */
    @Override
    public int countNew(List items, String nip)
    {
        // No items means nothing new.
        if (items == null || items.isEmpty())
        {
            return 0;
        }

        ensureConnection();
        // The NIP is normalized once for all items.
        String filterNip = normalizeNip(nip);
        int newCount = 0;

        try
        {
            // A context must exist for this invoice and this firm; an invoice known only to
            // another firm still counts as new here.
            PreparedStatement countStmt = connection.prepareStatement("SELECT 1 FROM ksef_invoice_contexts c INNER JOIN ksef_invoices i ON i.id = c.invoice_id WHERE i.ksef_nr = ? AND c.firma_nip = ?");

            try
            {
                // One query per item; each result set is closed before the next.
                Iterator iterator = items.iterator();
                while (iterator.hasNext())
                {
                    InvoiceQuery row = (InvoiceQuery)iterator.next();
                    // Items without a KSeF number are neither new nor known and are skipped.
                    if (row.ksefNumber == null)
                    {
                        continue;
                    }

                    countStmt.setString(1, row.ksefNumber);
                    countStmt.setString(2, filterNip);

                    ResultSet rs = countStmt.executeQuery();
                    try
                    {
                        // No row for this firm counts as new.
                        if (!rs.next())
                        {
                            // Brak rekordu = nowa faktura do pobrania
                            newCount++;
                        }
                    }
                    finally
                    {
                        rs.close();
                    }
                }
            }
            finally
            {
                countStmt.close();
            }
        }
        catch (Exception err)
        {
            // On error the count reached so far is returned.
            AppLogger.logError("[MssqlRepo] countNew", err);
        }
        return newCount;
    }

    /** Load XML body z ksef_invoice_xml (JOIN z ksef_invoices). */
    @Override
    public String getXml(String ksefInvoiceNumber)
    {
        // Returns the decompressed XML, or null when no XML is stored or the read fails.
        ensureConnection();

        try
        {
            // XML is keyed by invoice id, so the KSeF number is resolved through ksef_invoices.
            PreparedStatement pstmt = connection.prepareStatement("SELECT x.xml_content FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?");

            try
            {
                pstmt.setString(1, ksefInvoiceNumber);
                ResultSet rs = pstmt.executeQuery();

                try
                {
                    if (rs.next())
                    {
                        // The column holds gzip-compressed bytes written by saveXml, so it
                        // must go through GzipCodec and never be read as plain text.
                        byte[] gz = rs.getBytes(1);
                        return GzipCodec.decompress(gz);
                    }
                    // No XML row saved for this invoice.
                    return null;
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            // Errors also end in null, the same as a missing row.
            AppLogger.logError("[MssqlRepo] getXml " + ksefInvoiceNumber, err);
        }

        return null;
    }

    /**
     * Save XML body do ksef_invoice_xml.
     * UPSERT przez MERGE po invoice_id.
     *
     * Workflow: lookup invoice.id by ksef_nr -> MERGE ksef_invoice_xml w invoice_id.
     */
    @Override
    public void saveXml(String ksefInvoiceNumber, String nip, String xmlBody)
    {
        // Empty or null XML is not stored, so an existing body is never overwritten with nothing.
        if (xmlBody == null || xmlBody.isEmpty())
        {
            return;
        }

        // Reconnects before the two statements below.
        ensureConnection();

        try
        {
            // The invoice must already have been saved by saveAll; XML cannot exist without its
            // invoice row.
            PreparedStatement selectId = connection.prepareStatement("SELECT id FROM ksef_invoices WHERE ksef_nr = ?");

            try
            {
                selectId.setString(1, ksefInvoiceNumber);
                ResultSet rs = selectId.executeQuery();
                try
                {
                    // Unknown numbers are logged and skipped.
                    if (!rs.next())
                    {
                        AppLogger.warn("[MssqlRepo] saveXml — brak invoice dla ksef_nr=" + ksefInvoiceNumber);
                        return;
                    }
                    long invoiceId = rs.getLong(1);

                    // Stored compressed; getXml reverses this through GzipCodec.decompress.
                    byte[] body = GzipCodec.compress(xmlBody);

                    // Upsert keyed by invoice id, so saving twice replaces the earlier body and
                    // its timestamp.
                    PreparedStatement mergeXml = connection.prepareStatement("MERGE ksef_invoice_xml WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS invoice_id) AS src ON target.invoice_id=src.invoice_id\n" +
                     "WHEN MATCHED THEN UPDATE SET xml_content=?, saved_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT (invoice_id, xml_content, saved_at)\n" +
                     "VALUES (?,?,?);");

                    try
                    {
                        mergeXml.setLong(1, invoiceId);
                        // The update branch sets the new body and saved_at.
                        mergeXml.setBytes(2, body);
                        mergeXml.setString(3, nowText());
                        // The insert branch repeats the id, body and timestamp.
                        mergeXml.setLong(4, invoiceId);
                        mergeXml.setBytes(5, body);
                        mergeXml.setString(6, nowText());
                        // Runs in auto-commit mode, so the lookup and the MERGE are separate
                        // transactions.
                        mergeXml.executeUpdate();
                    }
                    finally
                    {
                        mergeXml.close();
                    }
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                selectId.close();
            }
        }
        catch (Exception err)
        {
            // Errors are logged only; the caller is not told that the XML was not stored.
            AppLogger.logError("[MssqlRepo] saveXml " + ksefInvoiceNumber, err);
        }
    }

    /** Czy dla faktury o danym ksef_nr zapisano tresc XML. */
    @Override
    public boolean hasXml(String ksefInvoiceNumber)
    {
        // Answers whether any XML row exists for the invoice, whichever firm saved it.
        ensureConnection();

        try
        {
            PreparedStatement pstmt = connection.prepareStatement("SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?");

            try
            {
                pstmt.setString(1, ksefInvoiceNumber);
                ResultSet rs = pstmt.executeQuery();

                try
                {
                    // true as soon as one row exists; the body is not read.
                    return rs.next();
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            AppLogger.logError("[MssqlRepo] hasXml " + ksefInvoiceNumber, err);
            // An error reads as "no XML".
            return false;
        }
    }


    @Override
    public int countXml(String nip) {
        // Counts invoices of this firm that have XML.
        ensureConnection();
        String normalized = normalizeNip(nip);
        // DISTINCT is needed because an invoice can have several contexts for one firm, one per
        // direction, and each would otherwise count. The query reads the tables directly, so
        // invoices of unsupported schemas are included, unlike countMissingXml.
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(DISTINCT i.id) FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id INNER JOIN ksef_invoice_contexts c ON c.invoice_id = i.id WHERE c.firma_nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) return rows.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] countXml "+normalized, ex);
        }
        // 0 on error.
        return 0;
    }

    /**
     * Czas ostatniego pobrania (ksef_fetch_state.last_fetch) dla NIP,
     * albo null gdy brak wiersza lub wartosci.
     */
    @Override
    public Date getLastFetch(String nip) {
        // Returns the last_fetch time, or null when there is no row, no value or an error.
        ensureConnection();
        String normalized = normalizeNip(nip);
        try (PreparedStatement statement = connection.prepareStatement("SELECT last_fetch FROM ksef_fetch_state WHERE nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    // The text is parsed with DATE_FORMAT; DateFormat.parse ignores text after the
                    // pattern, and a text that does not match throws and ends in null.
                    String last = rows.getString(1);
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
    public void setLastFetch(String nip, Date date) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        // Upsert keyed by NIP that only sets last_fetch and last_ksef_nr; the hwm_* columns are
        // left as they are.
        try (PreparedStatement statement = connection.prepareStatement("MERGE ksef_fetch_state WITH (HOLDLOCK) AS target\n        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n        WHEN MATCHED THEN UPDATE SET last_fetch = ?, last_ksef_nr = ?\n        WHEN NOT MATCHED THEN INSERT (nip, last_fetch, last_ksef_nr)\n        VALUES (?, ?, ?);")) {
            // Formatted on the client clock's time zone and written as text into a DATETIME2
            // column.
            String stamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            statement.setString(1, normalized);
            statement.setString(2, stamp);
            // Binding a null String writes SQL NULL, clearing last_ksef_nr on both branches.
            statement.setString(3, null);
            statement.setString(4, normalized);
            statement.setString(5, stamp);
            statement.setString(6, null);
            // Auto-commit is on, so the MERGE takes effect at once.
            statement.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setLastFetch "+normalized, ex);
        }
    }

    @Override
    public void clearFetchState(String nip) {
        ensureConnection();
        String normalized = normalizeNip(nip);
        // A NIP with no digits would match the empty string, so nothing is deleted.
        if (normalized.isEmpty()) return;
        // Usuwa wiersz fetch_state dla NIP.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM ksef_fetch_state WHERE nip=?")) {
            statement.setString(1, normalized);
            // The removed count is 0 or 1, since nip is the primary key.
            int removed = statement.executeUpdate();
            AppLogger.info("[MssqlRepo] clearFetchState nip="+normalized+" usunieto "+removed);
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] clearFetchState "+normalized, ex);
        }
    }

    // ==== Watermark per-subject ====

    @Override
    public Date findDate(String nip, String role) {
        // An unknown role yields null before any database access.
        String column = hwmColumnFor(role);
        if (column == null) return null;
        ensureConnection();
        String normalized = normalizeNip(nip);
        // The column name comes from hwmColumnFor's fixed list, so only those four names reach the
        // SQL.
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + column + " FROM ksef_fetch_state WHERE nip = ?")) {
            statement.setString(1, normalized);
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    // Read as a Timestamp, which keeps the DATETIME2 precision that string parsing
                    // would drop.
                    Timestamp value = rows.getTimestamp(1);
                    // A NULL column, like a missing row, gives null.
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
        // An unknown role or a null point does nothing.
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
            // If the row could not be ensured, the UPDATE is not tried.
            return;
        }
        // 2) Ustaw kolumne watermarku.
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE ksef_fetch_state SET " + column + " = ? WHERE nip = ?")) {
            // The time is written as DATE_FORMAT text, which drops milliseconds: 10:15:30.750 is
            // stored as 10:15:30.
            statement.setString(1, new SimpleDateFormat(DATE_FORMAT).format(point));
            statement.setString(2, normalized);
            statement.executeUpdate();
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setHwmPoint "+normalized+" "+role, ex);
        }
    }

    /** Kolumna watermarku dla roli podmiotu; null dla nieznanej roli. */
    private static String hwmColumnFor(String role) {
        // These role names match the subject_type values in the seeded kierunki and the scopes
        // that touch creates.
        if ("Subject1".equals(role)) return "hwm_subject1";
        if ("Subject2".equals(role)) return "hwm_subject2";
        if ("Subject3".equals(role)) return "hwm_subject3";
        if ("SubjectAuthorized".equals(role)) return "hwm_authorized";
        // Any other text, null included, has no watermark column.
        return null;
    }

    /**
     * A fixed backend tag.
     */
    @Override
    public String getVersion() { return "MSSQL"; }

    @Override
    public String getPath() {
        // Format "<typ>: <target>".
        StringBuilder sb = new StringBuilder("MSSQL: ");
        // Example: host srv, instance INST1 and database invoices give "MSSQL: srv\INST1 /
        // invoices"; an empty host shows as "?".
        sb.append(host != null && !host.isEmpty() ? host : "?");
        if (host2 != null && !host2.isEmpty()) sb.append("\\").append(host2);
        if (database != null && !database.isEmpty()) sb.append(" / ").append(database);
        return sb.toString();
    }

    @Override
    public boolean isOpen() {
        try {
            // Checks only that the connection exists and is not closed; no round trip is made,
            // unlike ensureConnection.
            return connection != null && !connection.isClosed();
        } catch (Exception ex) {
            // An error while checking counts as closed.
            return false;
        }
    }

    // ==== Cleanup ====

    /** Kasuje powiazania (contexts) faktur z data_ksef <= upTo dla firmy
     *  oraz jej wiersz ksef_fetch_state.
     *  data_ksef porownywane tekstowo - zgodnie z sortem alfanumerycznym.
     *  Zwraca liczbe SKASOWANYCH powiazan. */
    @Override
    public synchronized int deleteInvoicesUpTo(String nip, Date date) {
        // Removes this firm's contexts for invoices up to the end of the given day, plus its fetch
        // state, in one transaction.
        ensureConnection();
        // null inputs give 0 after ensureConnection has run.
        if (nip == null || date == null) return 0;
        String normalized = normalizeNip(nip);
        if (normalized.isEmpty()) return 0;
        // The cutoff is the last millisecond of the day: a date of 15 March 2024 gives
        // "2024-03-15T23:59:59.999", so everything up to that day's end matches.
        String upTo = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999").format(date);
        // Cutoff liczony raz w Java -> SQL bez dynamic format, parametryzowane.
        int total = 0;
        try {
            connection.setAutoCommit(false);
            try {
                // 1) Kasuj powiazania
                try (PreparedStatement stCtx = connection.prepareStatement(
                    "DELETE FROM ksef_invoice_contexts WHERE firma_nip=? AND invoice_id IN "
                    + "(SELECT id FROM ksef_invoices WHERE data_ksef<=?)")) {
                    // Only context rows go. The ksef_invoices rows and their XML stay, because the
                    // cascade runs from invoices to contexts, not the other way, so other firms'
                    // contexts are untouched.
                    stCtx.setString(1, normalized);
                    stCtx.setString(2, upTo);
                    // The count returned to the caller is the number of contexts removed.
                    total = stCtx.executeUpdate();
                }
                // 2) Kasuj fetch_state firmy
                try (PreparedStatement stState = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                    // The fetch state goes too, which clears this NIP's last_fetch and all four
                    // watermarks.
                    stState.setString(1, normalized);
                    stState.executeUpdate();
                }
                // 3) Commit obu DELETEow razem
                connection.commit();
            } catch (Exception ex) {
                // Either delete failing undoes both; the exception is rethrown to the outer catch,
                // which logs it and returns 0.
                connection.rollback();
                throw ex;
            } finally {
                // Auto-commit is restored on both the success and the error path.
                connection.setAutoCommit(true);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepository] deleteInvoicesUpTo nip="+normalized+" upTo="+upTo, ex);
            return 0;
        }
        // The log shows the NIP as passed in, not normalized.
        AppLogger.info("[MssqlRepository] Skasowano "+total+" kontekstow dla "+nip+" (data_ksef <= "+upTo+")");
        return total;
    }

    /** Kasuje WSZYSTKIE dane firmy nip (powiazania, fetch_state, sync_job, fetch_lock).
     *  Zwraca liczbe SKASOWANYCH powiazan. W sumie 1 commit dla atomowosci. */
    @Override
    public synchronized int deleteAllForCompany(String nip) {
        // Deletes everything keyed by this NIP in four steps in one transaction, and returns the
        // number of contexts removed.
        ensureConnection();
        if (nip == null || nip.isEmpty()) return 0;
        // The same digit-only rule as normalizeNip.
        String normalized = nip.replaceAll("[^0-9]", "");
        // Input without digits would match the empty string, so nothing runs.
        if (normalized.isEmpty()) return 0;
        int removed = 0;
        try {
            connection.setAutoCommit(false);
            try {
                // 1) Wszystkie powiazania (ksef_invoice_contexts) tej firmy
                try (PreparedStatement delCtx = connection.prepareStatement(
                    "DELETE FROM ksef_invoice_contexts WHERE firma_nip=?")) {
                      delCtx.setString(1, normalized);
                      // Every context of the firm goes, whatever the date; invoice rows and XML
                      // are kept for other firms.
                      removed = delCtx.executeUpdate();
                      AppLogger.info("[MssqlRepository] deleteAll: contexts nip="+normalized+" usunieto "+removed);
                }
                // 2) fetch_state
                try (PreparedStatement delWatermark = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_state WHERE nip=?")) {
                      delWatermark.setString(1, normalized);
                      // The NIP's fetch state and watermarks.
                      delWatermark.executeUpdate();
                }
                // 3) ksef_sync_job
                try (PreparedStatement delJob = connection.prepareStatement(
                    "DELETE FROM ksef_sync_job WHERE nip=?")) {
                      delJob.setString(1, normalized);
                      // The firm's sync jobs, so the worker stops scheduling them.
                      delJob.executeUpdate();
                }
                // 4) ksef_fetch_lock
                try (PreparedStatement delFetchLock = connection.prepareStatement(
                    "DELETE FROM ksef_fetch_lock WHERE nip=?")) {
                      delFetchLock.setString(1, normalized);
                      // Any fetch lock held for this NIP, whoever owns it.
                      delFetchLock.executeUpdate();
                }
                // The four deletes become visible together. The app_companies row is not touched;
                // deleteCompany removes it by id.
                connection.commit();
            } catch (Exception ex) {
                connection.rollback();
                // Undoes all four deletes; the outer catch returns 0.
                throw ex;
            } finally {
                connection.setAutoCommit(true);
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepository] deleteAllForCompany nip="+normalized, ex);
            return 0;
        }
        // The count logged is the number of contexts, not of invoices.
        AppLogger.info("[MssqlRepository] Skasowano wszystkie dane firmy "+normalized+" ("+removed+" faktur)");
        return removed;
    }


    @Override
    public InvoiceRef getFetchLock(String rawNip) {
        // Returns the current holder with its lock time and heartbeat, or null when the NIP is
        // empty, nothing is locked or the read fails.
        InvoiceRef invoiceRef;
        String nip = normalizeNip(rawNip);
        // An empty NIP cannot hold a lock.
        if (nip.isEmpty()) {
            return null;
        }
        // This method does not call ensureConnection; it runs on the connection as it is.
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT locked_by, locked_at, heartbeat_at FROM ksef_fetch_lock WHERE nip=?")) {
            ps.setString(1, nip);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The times are stored as DATE_FORMAT text and parsed back; text that does not
                    // parse becomes null.
                    invoiceRef = new InvoiceRef(rs.getString(1), parseDate(rs.getString(2)), parseDate(rs.getString(3)));
                } else {
                    invoiceRef = null;
                }
                return invoiceRef;
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getFetchLock " + nip, ex);
            return null;
        }
    }

    @Override
    public boolean acquireFetchLock(String nip, String owner, int staleAfterSeconds) {
        boolean z;
        // Tries, in order, a takeover from the same host, then a MERGE that inserts a new lock or
        // replaces a stale one. Returns true when this owner now holds the lock.
        ensureConnection();
        String nip2 = normalizeNip(nip);
        // An empty NIP or a null owner can never hold a lock.
        if (nip2.isEmpty() || owner == null) {
            return false;
        }
        // Timestamps are taken from the client clock and stored as text.
        String now = nowText();
        // Example: at 10:05:00 with staleAfterSeconds 120 the cutoff is "… 10:03:00"; a heartbeat
        // of "… 10:02:30" sorts before it as text and counts as stale. The multiplication by 1000L
        // is done in long, so large second counts do not overflow an int.
        String staleBefore = new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() - staleAfterSeconds * 1000L));
        // The part of the owner before the first ':' identifies the machine.
        String host = ownerHost(owner);
        if (!host.isEmpty()) {
            // An owner from the same host takes over a lock left behind by that host.
            try (PreparedStatement pu = this.connection.prepareStatement("UPDATE ksef_fetch_lock SET locked_by=?, locked_at=?, heartbeat_at=? WHERE nip=? AND locked_by LIKE ?")) {
                pu.setString(1, owner);
                pu.setString(2, now);
                pu.setString(3, now);
                pu.setString(4, nip2);
                // The pattern "host:%" matches any owner on the same host, fresh heartbeat or not:
                // owner "pc1:42" replaces "pc1:17" at once. Any % or _ in the host name acts as a
                // LIKE wildcard.
                pu.setString(5, host + ":%");
                // One row updated means the lock changed hands to this owner.
                if (pu.executeUpdate() > 0) {
                    AppLogger.info("[MssqlRepo] acquireFetchLock STEAL same-host nip=" + nip2 + " owner=" + owner + " (zabralem wlasny duch-lock)");
                    return true;
                }
            } catch (Exception ex) {
                // A failed takeover is logged and the normal MERGE is still tried.
                AppLogger.logError("[MssqlRepo] acquireFetchLock STEAL same-host " + nip2, ex);
            }
        }
        // A missing row is inserted for this owner. An existing row is replaced only when its
        // heartbeat text sorts before the cutoff; a fresh row is left alone and zero rows are
        // affected. HOLDLOCK keeps two sessions from both inserting.
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE ksef_fetch_lock WITH (HOLDLOCK) AS target\n        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n        WHEN MATCHED AND target.heartbeat_at < ? THEN\n            UPDATE SET locked_by = ?, locked_at = ?, heartbeat_at = ?\n        WHEN NOT MATCHED THEN INSERT (nip, locked_by, locked_at, heartbeat_at)\n            VALUES (?, ?, ?, ?);")) {
            ps.setString(1, nip2);
            ps.setString(2, staleBefore);
            ps.setString(3, owner);
            ps.setString(4, now);
            ps.setString(5, now);
            ps.setString(6, nip2);
            ps.setString(7, owner);
            ps.setString(8, now);
            ps.setString(9, now);
            // Non-zero means either an insert or a stale takeover succeeded.
            if (ps.executeUpdate() > 0) {
                AppLogger.info("[MssqlRepo] acquireFetchLock nip=" + nip2 + " owner=" + owner + " OK");
                return true;
            }
            // The current holder is read only for the log line.
            InvoiceRef lock = getFetchLock(nip2);
            AppLogger.info("[MssqlRepo] acquireFetchLock nip=" + nip2 + " ZAJ\u0118TY przez " + (lock != null ? lock.owner : "?") + " heartbeat=" + (lock != null ? lock.heartbeatAt : "?"));
            // Someone else holds a fresh lock.
            z = false;
            return z;
        } catch (Exception ex2) {
            AppLogger.logError("[MssqlRepo] acquireFetchLock " + nip2, ex2);
            // Errors count as not acquired.
            return false;
        }
    }

    // The host is the part of the owner id before the first ':' (58).
    private static String ownerHost(String owner) {
        // null gives "", which makes acquireFetchLock skip the same-host step.
        if (owner == null) {
            return "";
        }
        int i = owner.indexOf(58);
        // "pc1:42" gives "pc1". An owner without ':' or with ':' at position 0 is returned whole,
        // so the LIKE pattern becomes the whole owner followed by ":%".
        return i > 0 ? owner.substring(0, i) : owner;
    }

    @Override
    public boolean heartbeatFetchLock(String nip, String owner) {
        // Refreshes the heartbeat so the lock does not look stale to acquireFetchLock.
        ensureConnection();
        String nip2 = normalizeNip(nip);
        if (nip2.isEmpty() || owner == null) {
            return false;
        }
        // Only the current holder's row is updated; false means the lock was taken over or
        // removed.
        try (PreparedStatement ps = this.connection.prepareStatement("UPDATE ksef_fetch_lock SET heartbeat_at=? WHERE nip=? AND locked_by=?")) {
            ps.setString(1, nowText());
            ps.setString(2, nip2);
            ps.setString(3, owner);
            // true only when this owner still holds the lock.
            return ps.executeUpdate() > 0;
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] heartbeatFetchLock " + nip2, ex);
            // An error reads as a lost lock.
            return false;
        }
    }

    @Override
    public void releaseFetchLock(String nip, String owner) {
        // Removes the lock only if this owner holds it.
        ensureConnection();
        String nip2 = normalizeNip(nip);
        if (nip2.isEmpty() || owner == null) {
            return;
        }
        // If someone else took the lock meanwhile, their row stays and n is 0.
        try (PreparedStatement ps = this.connection.prepareStatement("DELETE FROM ksef_fetch_lock WHERE nip=? AND locked_by=?")) {
            ps.setString(1, nip2);
            ps.setString(2, owner);
            int n = ps.executeUpdate();
            // n is logged so that releasing a lock not held can be seen.
            AppLogger.info("[MssqlRepo] releaseFetchLock nip=" + nip2 + " owner=" + owner + " n=" + n);
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] releaseFetchLock " + nip2, ex);
        }
    }

    private Date parseDate(String value) {
        // null stays null.
        if (value == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call, because that class keeps parsing state and must not
            // be shared between threads. Text after the pattern is ignored.
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (Exception e) {
            // Unparseable text gives null, not an exception.
            return null;
        }
    }

    private static String normalizeNip(String nip) {
        if (nip == null) {
            // null becomes "", which the empty-NIP guards in the callers reject.
            return "";
        }
        // Every character except ASCII digits is removed: "123-456-78-90" becomes "1234567890".
        return nip.replaceAll("[^0-9]", "");
    }

    /**
     * Reads the view's column aliases; it works for any query whose select list includes them,
     * which SELECT * on the view does.
     */
    private InvoiceQuery readInvoice(ResultSet rs) throws SQLException {
        InvoiceQuery inv = new InvoiceQuery();
        // firmNip is not set here; callers fill it.
        inv.ksefNumber = rs.getString("ksef_nr");
        inv.invoiceNumber = rs.getString("nr_faktury");
        inv.issueDate = rs.getString("data_wyst");
        inv.ksefDate = rs.getString("data_ksef");
        inv.dueDate = rs.getString("termin_platnosci");
        inv.bankAccount = rs.getString("nr_rachunku");
        inv.issuerName = rs.getString("wystawca");
        inv.issuerNip = rs.getString("wystawca_nip");
        inv.recipientName = rs.getString("nabywca");
        inv.recipientNip = rs.getString("nabywca_nip");
        inv.netAmount = rs.getDouble("kwota_netto");
        inv.vatAmount = rs.getDouble("kwota_vat");
        inv.grossAmount = rs.getDouble("kwota_brutto");
        // The currency code from the joined dictionary; NULL if the id has no row.
        inv.currency = rs.getString("waluta");
        // getInt returns 0 for a NULL kierunek, but the column is NOT NULL.
        inv.roleCode = rs.getInt("kierunek");
        // The kind code from the dictionary; the seeded default kind gives "".
        inv.documentKind = rs.getString("rodzaj");
        inv.month = rs.getString("miesiac");
        // Only the value 1 counts as true.
        inv.isCorrection = rs.getInt("czy_korekta") == 1;
        inv.hasAttachments = rs.getInt("ma_zalacznik") == 1;
        // Raw dictionary indexes; the _text columns hold their labels.
        inv.statusIndex = rs.getInt("rozliczenie");
        inv.assigneeIndex = rs.getInt("przypisano");
        // Read through safeGetInt, so a failure on this column gives 0 instead of ending the whole
        // read.
        inv.categoryIndex = safeGetInt(rs, "kategoria");
        inv.note = rs.getString("notatka");
        inv.paymentForm = rs.getString("forma_platnosci");
        inv.paymentDescription = rs.getString("opis_platnosci");
        inv.paymentDate = rs.getString("data_zaplaty");
        return inv;
    }

    /**
     * Returns the column's int, or 0 on SQLException, for example when the column is not present.
     */
    private static int safeGetInt(ResultSet rs, String col) {
        try {
            return rs.getInt(col);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List getDictionary(String dictionary) {
        ensureConnection();
        List items = new ArrayList();
        // Values come in idx order, so a value's list position equals its stored idx as long as
        // the indexes run from 0 without gaps, as saveDictionary writes them.
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT idx, value FROM app_dictionaries WHERE dict_type = ? ORDER BY idx")) {
            ps.setString(1, dictionary);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Only the text is returned; the index is implied by the position.
                    items.add(rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getDictionary " + dictionary, ex);
        }
        // On error the list holds the values read so far.
        return items;
    }

    @Override
    public synchronized void saveDictionary(String dictionary, List items) {
        ensureConnection();
        // A null name or list does nothing; an empty list clears the dictionary.
        if (dictionary == null || items == null) {
            return;
        }
        try {
            // Delete and re-insert run in one transaction, so readers never see a half-written
            // dictionary.
            this.connection.setAutoCommit(false);
            try (PreparedStatement ps = this.connection.prepareStatement("DELETE FROM app_dictionaries WHERE dict_type = ?")) {
                ps.setString(1, dictionary);
                // All old entries of this type go, so the list fully replaces them.
                ps.executeUpdate();
            }
            try (PreparedStatement ps2 = this.connection.prepareStatement("INSERT INTO app_dictionaries (dict_type, idx, value) VALUES (?, ?, ?)")) {
                for (int i = 0; i < items.size(); i++) {
                    // Elements must be Strings, or the cast throws and everything rolls back.
                    String value = (String) items.get(i);
                    // null becomes "", since value is NOT NULL.
                    if (value == null) {
                        value = "";
                    }
                    // Cut to 200 characters, the width of value.
                    if (value.length() > 200) {
                        value = value.substring(0, 200);
                    }
                    ps2.setString(1, dictionary);
                    // The index is the list position: 0, 1, 2 and so on. Contexts store these
                    // indexes, and the view joins labels on them.
                    ps2.setInt(2, i);
                    ps2.setString(3, value);
                    ps2.addBatch();
                }
                // All inserts go to the server as one batch.
                ps2.executeBatch();
            }
            this.connection.commit();
            // The watermark is written after the commit while auto-commit is still off, and is
            // committed when the finally turns auto-commit back on.
            bumpWatermark(SchemaSql.dictionaryScopeKey(dictionary));
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] saveDictionary " + dictionary, ex);
            try {
                // Restores the previous entries; rollback errors are ignored.
                this.connection.rollback();
            } catch (Exception e) {
            }
        } finally {
            try {
                // Auto-commit is back on after success and after failure.
                this.connection.setAutoCommit(true);
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public boolean isDictionaryEmpty(String dictionary) {
        ensureConnection();
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT COUNT(*) FROM app_dictionaries WHERE dict_type = ?")) {
            ps.setString(1, dictionary);
            try (ResultSet rs = ps.executeQuery()) {
                // Zero rows counts as empty.
                return !rs.next() || rs.getInt(1) == 0;
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] isDictionaryEmpty " + dictionary, ex);
            // An error is reported as empty.
            return true;
        }
    }

    @Override
    public Map getChangeWatermarks() {
        ensureConnection();
        Map result = new HashMap();
        // Returns each scope with its last-change time text, as written by bumpWatermark.
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT scope, last_change_at FROM app_change_watermark")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("scope"), rs.getString("last_change_at"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getChangeWatermarks", ex);
        }
        // An empty map on error.
        return result;
    }

    @Override
    public void bumpWatermark(String scope) {
        // A null or empty scope does nothing.
        if (scope == null || scope.isEmpty()) {
            return;
        }
        ensureConnection();
        // Stored as DATE_FORMAT text from the client clock.
        String now = nowText();
        // Upsert keyed by scope: the first bump inserts the row and later ones overwrite its time.
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE app_change_watermark WITH (HOLDLOCK) AS target USING (SELECT ? AS scope) AS src ON target.scope = src.scope WHEN MATCHED THEN UPDATE SET last_change_at = ? WHEN NOT MATCHED THEN INSERT (scope, last_change_at) VALUES (?, ?);")) {
            ps.setString(1, scope);
            ps.setString(2, now);
            ps.setString(3, scope);
            ps.setString(4, now);
            ps.executeUpdate();
        } catch (Exception ex) {
            // Only a warning: the caller's main write is already done and is not undone.
            AppLogger.warn("[MssqlRepo] bumpWatermark " + scope + ": " + ex.getMessage());
        }
    }

    @Override
    public Map getAllAppSettings() {
        ensureConnection();
        Map result = new HashMap();
        // Reads every setting into a map.
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT setting_key, setting_value FROM app_settings")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("setting_key"), rs.getString("setting_value"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getAllAppSettings", ex);
        }
        // Empty on error.
        return result;
    }

    @Override
    public void setAppSetting(String key, String value) {
        ensureConnection();
        // A null or empty key is ignored.
        if (key == null || key.isEmpty()) {
            return;
        }
        // A null value is stored as "", because setting_value is NOT NULL.
        String safeValue = value != null ? value : "";
        // Upsert keyed by setting_key.
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE app_settings WITH (HOLDLOCK) AS target USING (SELECT ? AS setting_key) AS src ON target.setting_key = src.setting_key WHEN MATCHED THEN UPDATE SET setting_value = ? WHEN NOT MATCHED THEN INSERT (setting_key, setting_value) VALUES (?, ?);")) {
            ps.setString(1, key);
            ps.setString(2, safeValue);
            ps.setString(3, key);
            ps.setString(4, safeValue);
            ps.executeUpdate();
            // Bumped only after the MERGE succeeded.
            bumpWatermark("app_settings");
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setAppSetting " + key, ex);
        }
    }

    // ── App settings ──────────────────────────────────────────────────────────

    @Override
    public synchronized void setAppSettings(Map<String, String> map) {
        ensureConnection();
        // A null or empty map is not written and no watermark is bumped.
        if (map == null || map.isEmpty()) return;
        try {
            // All entries go in one transaction, so either all settings change or none.
            connection.setAutoCommit(false);
            String sql = "MERGE app_settings WITH (HOLDLOCK) AS target "
                    + "USING (SELECT ? AS setting_key) AS src "
                    + "ON target.setting_key = src.setting_key "
                    + "WHEN MATCHED THEN UPDATE SET setting_value = ? "
                    + "WHEN NOT MATCHED THEN INSERT (setting_key, setting_value) VALUES (?, ?);";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Each entry fills one MERGE in the batch; null values become "".
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String value = entry.getValue() != null ? entry.getValue() : "";
                    ps.setString(1, entry.getKey());
                    ps.setString(2, value);
                    ps.setString(3, entry.getKey());
                    ps.setString(4, value);
                    ps.addBatch();
                }
                // One round trip for all entries.
                ps.executeBatch();
            }
            connection.commit();
            // Bumped once for the whole map; it is committed when auto-commit is turned back on.
            bumpWatermark("app_settings");
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] setAppSettings batch", e);
            // Rollback undoes every entry of the batch.
            try { connection.rollback(); } catch (Exception ignored) {}
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ── Utility ───────────────────────────────────────────────────────────────

    private static String nowText() {
        // Uses the JVM's clock and default time zone. The job and cycle queries below sometimes
        // compare these texts with the server's GETDATE(), so the two clocks are expected to
        // agree.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    private String formatDate(Date date) {
        // null gives null, which setString binds as SQL NULL.
        if (date == null) return null;
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    // ── getReadyJobs ──────────────────────────────────────────────────────────

    @Override
    public List<SyncJob> getReadyJobs(int limit) {
        // Lists jobs that are ready, due and not locked, taking the due-date comparisons from the
        // client clock.
        ensureConnection();
        List<SyncJob> jobs = new ArrayList<>();
        String now = nowText();
        // limit is an int put straight into TOP.
        String sql = "SELECT TOP " + limit + " * FROM ksef_sync_job "
                + "WHERE status='READY' "
                + "AND (next_eligible_at IS NULL OR next_eligible_at <= ?) "
                + "AND (locked_until IS NULL OR locked_until <= ?) "
                + "ORDER BY next_eligible_at ASC";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The same "now" text fills both time comparisons.
            ps.setString(1, now);
            ps.setString(2, now);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row becomes a SyncJob through readJob.
                    jobs.add(readJob(rs));
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getReadyJobs", e);
        }
        // Empty on error.
        return jobs;
    }

    // ── getJob ────────────────────────────────────────────────────────────────

    @Override
    public SyncJob findEntry(String nip, String scope) {
        // Returns the job for one NIP and subject type, or null.
        ensureConnection();
        // (nip, subject_type) is UNIQUE, so there is at most one row.
        String sql = "SELECT * FROM ksef_sync_job WHERE nip=? AND subject_type=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, normalizeNip(nip));
            ps.setString(2, scope);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return readJob(rs);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getJob " + nip + "/" + scope, e);
        }
        // null covers both no row and an error.
        return null;
    }

    // ── upsertJob ─────────────────────────────────────────────────────────────

    @Override
    public synchronized void upsertJob(SyncJob job) {
        // Writes every job field, inserting the job if the pair is new.
        ensureConnection();
        if (job == null) return;
        // Keyed on (nip, subject_type). The update branch does not touch cycle_id or created_at,
        // so a job keeps its cycle and its creation time.
        String sql = "MERGE ksef_sync_job WITH (HOLDLOCK) AS target\n"
                + "USING (SELECT ? AS nip, ? AS subject_type) AS src\n"
                + "  ON target.nip=src.nip AND target.subject_type=src.subject_type\n"
                + "WHEN MATCHED THEN UPDATE SET\n"
                + "  mode=?, status=?, next_from=?, chunk_to=?, operation_ref=?,\n"
                + "  next_poll_at=?, next_eligible_at=?, retry_count=?,\n"
                + "  locked_until=?, last_error=?, chunk_days=?, updated_at=?\n"
                + "WHEN NOT MATCHED THEN INSERT\n"
                + "  (nip, subject_type, mode, status, next_from, chunk_to, operation_ref,\n"
                + "   next_poll_at, next_eligible_at, retry_count, locked_until, last_error,\n"
                + "   chunk_days, created_at, updated_at)\n"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            String now = nowText();
            // The NIP is normalized as in every other job query.
            String nip = normalizeNip(job.nip);
            // A null kind is stored as BACKFILL.
            String mode = job.kind != null ? job.kind.name() : JobKind.BACKFILL.name();
            // A null status is stored as READY.
            String status = job.status != null ? job.status.name() : JobStatus.READY.name();
            // created_at is only written on INSERT, so an existing row keeps its original creation
            // time. A job without createdAt is stamped with the current time.
            String createdAt = job.createdAt != null ? formatDate(job.createdAt) : now;
            // USING params (1-2)
            ps.setString(1, nip); ps.setString(2, job.subjectType);
            // UPDATE SET params (3-14)
            ps.setString(3, mode); ps.setString(4, status);
            // Dates are written as DATE_FORMAT text; null dates become NULL.
            ps.setString(5, formatDate(job.nextFrom)); ps.setString(6, formatDate(job.chunkTo));
            ps.setString(7, job.operationRef); ps.setString(8, formatDate(job.nextPollAt));
            ps.setString(9, formatDate(job.nextEligibleAt)); ps.setInt(10, job.retryCount);
            ps.setString(11, formatDate(job.lockedUntil)); ps.setString(12, job.lastError);
            // updated_at is set on both branches.
            ps.setInt(13, job.chunkDays); ps.setString(14, now);
            // INSERT params (15-29)
            ps.setString(15, nip); ps.setString(16, job.subjectType);
            ps.setString(17, mode); ps.setString(18, status);
            ps.setString(19, formatDate(job.nextFrom)); ps.setString(20, formatDate(job.chunkTo));
            ps.setString(21, job.operationRef); ps.setString(22, formatDate(job.nextPollAt));
            ps.setString(23, formatDate(job.nextEligibleAt)); ps.setInt(24, job.retryCount);
            ps.setString(25, formatDate(job.lockedUntil)); ps.setString(26, job.lastError);
            ps.setInt(27, job.chunkDays); ps.setString(28, createdAt);
            ps.setString(29, now);
            // Auto-commit is on, so the job change is visible at once.
            ps.executeUpdate();
        } catch (Exception e) {
            // Errors are logged only.
            AppLogger.logError("[MssqlRepo] upsertJob " + job.nip + "/" + job.subjectType, e);
        }
    }

    // ── deleteJobsForNip ──────────────────────────────────────────────────────

    @Override
    public void archive(String nip) {
        // Deletes every sync job of this NIP.
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM ksef_sync_job WHERE nip=?")) {
            // Normalized to digits like every job key.
            ps.setString(1, normalizeNip(nip));
            int n = ps.executeUpdate();
            // Logged only when jobs were deleted.
            if (n > 0) AppLogger.info("[MssqlRepo] deleteJobsForNip: usunięto " + n + " job(ów) dla " + nip);
        } catch (Exception e) {
            // Errors are only warned about.
            AppLogger.warn("[MssqlRepo] deleteJobsForNip: " + e.getMessage());
        }
    }

    // ── updateJobStatus ───────────────────────────────────────────────────────

    @Override
    public void updateJobStatus(String nip, String scope, JobStatus status, String opRef, Date nextPoll, String error) {
        // Changes the status, operation reference, poll time and error of one job.
        ensureConnection();
        // Other columns, such as next_from and retry_count, keep their values.
        String sql = "UPDATE ksef_sync_job SET status=?, operation_ref=?, next_poll_at=?, last_error=?, updated_at=? "
                + "WHERE nip=? AND subject_type=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // status must not be null: name() would throw inside the try, and the update would
            // only be logged.
            ps.setString(1, status.name()); ps.setString(2, opRef);
            ps.setString(3, formatDate(nextPoll)); ps.setString(4, error);
            ps.setString(5, nowText()); ps.setString(6, normalizeNip(nip));
            ps.setString(7, scope);
            // The number of matched rows is not checked.
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] updateJobStatus " + nip + "/" + scope, e);
        }
    }

    // ── updateJobCheckpoint ───────────────────────────────────────────────────

    @Override
    public void updateJobCheckpoint(String nip, String scope, Date nextFrom, JobKind mode, Date notBefore, int pageSize) {
        // Puts a job back to READY at a new starting point.
        ensureConnection();
        // Clears chunk_to, operation_ref and last_error, and resets retry_count to 0, so the job
        // starts clean from nextFrom.
        String sql = "UPDATE ksef_sync_job SET status='READY', next_from=?, mode=?, "
                + "chunk_to=NULL, next_eligible_at=?, chunk_days=?, operation_ref=NULL, "
                + "last_error=NULL, retry_count=0, updated_at=? WHERE nip=? AND subject_type=?";
        // A null mode is written as BACKFILL, as in upsertJob.
        String modeStr = mode != null ? mode.name() : JobKind.BACKFILL.name();
        // The normalized NIP is used for the key and for the log.
        String nepNorm = normalizeNip(nip);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, formatDate(nextFrom)); ps.setString(2, modeStr);
            // pageSize is stored in the chunk_days column.
            ps.setString(3, formatDate(notBefore)); ps.setInt(4, pageSize);
            ps.setString(5, nowText()); ps.setString(6, nepNorm);
            ps.setString(7, scope);
            int n = ps.executeUpdate();
            // rows is 0 when no job exists for this pair.
            AppLogger.debug("[MssqlRepo] updateJobCheckpoint " + nepNorm + "/" + scope + " mode=" + modeStr + " rows=" + n);
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] updateJobCheckpoint " + nip + "/" + scope, e);
        }
    }

    // ── initJobsForFirm ───────────────────────────────────────────────────

    @Override
    public void touch(String nip, Date from) {
        // from must not be null, since before() runs outside the try. Dates earlier than
        // AppConfig.fixedDate are raised to it.
        if (from.before(AppConfig.fixedDate)) from = AppConfig.fixedDate;
        ensureConnection();
        // One job per subject type; these are the four values hwmColumnFor knows.
        String[] scopes = {"Subject1", "Subject2", "Subject3", "SubjectAuthorized"};
        // Inserts a job per subject type only where none exists yet
        String sql = "IF NOT EXISTS (SELECT 1 FROM ksef_sync_job WHERE nip=? AND subject_type=?)\n"
                + "INSERT INTO ksef_sync_job (nip, subject_type, mode, status, next_from, retry_count, chunk_days, created_at, updated_at) "
                + "VALUES (?,?,?,?,?,0,80,?,?)";
        String now     = nowText();
        String fromStr = formatDate(from);
        try {
            for (String scope : scopes) {
                // The IF NOT EXISTS guard makes the insert happen only when the pair has no job
                // yet, so calling again never resets an existing job's progress.
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    ps.setString(1, normalizeNip(nip)); ps.setString(2, scope);
                    ps.setString(3, normalizeNip(nip)); ps.setString(4, scope);
                    ps.setString(5, JobKind.BACKFILL.name()); ps.setString(6, JobStatus.READY.name());
                    // New jobs start as READY BACKFILL from the clamped date, with 80 chunk days
                    // and retry count 0.
                    ps.setString(7, fromStr); ps.setString(8, now); ps.setString(9, now);
                    ps.executeUpdate();
                }
            }
        } catch (Exception e) {
            // The first failure ends the loop, so the remaining subject types get no job in this
            // call.
            AppLogger.logError("[MssqlRepo] initJobsForFirm " + nip, e);
        }
    }

    // ── readJob (ResultSet → SyncJob) ─────────────────────────────────────────

    private SyncJob readJob(ResultSet rs) throws SQLException {
        // Maps one ksef_sync_job row to a SyncJob.
        SyncJob j = new SyncJob();
        // The id column is INT and is widened to long.
        j.jobId      = rs.getLong("id");
        j.nip     = rs.getString("nip");
        j.subjectType     = rs.getString("subject_type");
        // A mode or status the parser rejects leaves that field null instead of failing the whole
        // row.
        try { j.kind = JobKind.parse(rs.getString("mode")); } catch (Exception ignored) {}
        try { j.status = JobStatus.parse(rs.getString("status")); } catch (Exception ignored) {}
        // DATETIME2 columns are read as text and parsed with DATE_FORMAT; any fraction of a second
        // is ignored.
        j.nextFrom   = parseDate(rs.getString("next_from"));
        j.chunkTo     = parseDate(rs.getString("chunk_to"));
        j.operationRef     = rs.getString("operation_ref");
        j.nextPollAt  = parseDate(rs.getString("next_poll_at"));
        j.nextEligibleAt  = parseDate(rs.getString("next_eligible_at"));
        // getInt gives 0 for NULL, though these columns are NOT NULL.
        j.retryCount    = rs.getInt("retry_count");
        j.lockedUntil    = parseDate(rs.getString("locked_until"));
        j.lastError   = rs.getString("last_error");
        j.chunkDays  = rs.getInt("chunk_days");
        // created_at and updated_at are set by the database or by upsertJob.
        j.createdAt  = parseDate(rs.getString("created_at"));
        j.updatedAt = parseDate(rs.getString("updated_at"));
        // A SQL NULL cycle_id becomes null, not 0. Any error reading the column leaves cycleId
        // unset.
        try { long v = rs.getLong("cycle_id"); j.cycleId = rs.wasNull() ? null : v; } catch (Exception ignored) {}
        // The row is returned even if some fields stayed null.
        return j;
    }

    // ── recoverStuckJobs ──────────────────────────────────────────────────────

    @Override
    public int recoverStuckJobs() {
        // Resets jobs left half-processed, for example when a worker stopped, back to READY.
        ensureConnection();
        int total = 0;
        // One timestamp for both updates.
        String now = nowText();
        // EXPORT_STARTED without an operation reference → reset to READY
        String sql1 = "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, "
                + "last_error='recovered after worker takeover', updated_at=? "
                + "WHERE status='EXPORT_STARTED' AND (operation_ref IS NULL OR operation_ref='')";
        // First case: an export was started but has no operation reference, so there is nothing to
        // poll.
        try (PreparedStatement ps = connection.prepareStatement(sql1)) {
            // The counts of both updates are added.
            ps.setString(1, now); total += ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[MssqlRepo] recoverStuckJobs(1)", e); }

        // Jobs left in a mid-processing status → reset to READY
        String sql2 = "UPDATE ksef_sync_job SET status='READY', operation_ref=NULL, "
                + "last_error='recovered after worker takeover', updated_at=? "
                + "WHERE status IN ('POLLING','DOWNLOADING','SAVING')";
        // Second case: any job in POLLING, DOWNLOADING or SAVING is reset, and its operation
        // reference is dropped.
        try (PreparedStatement ps = connection.prepareStatement(sql2)) {
            ps.setString(1, now); total += ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[MssqlRepo] recoverStuckJobs(2)", e); }

        // Logged only when something was reset.
        if (total > 0) AppLogger.info("[MssqlRepo] recoverStuckJobs: reset " + total + " jobs to READY");
        // The total number of jobs reset; an update that failed adds nothing.
        return total;
    }

    // ── resetOrphanedCycleIds ─────────────────────────────────────────────────

    @Override
    public void resetOrphanedCycleIds() {
        // Clears the cycle of every job that has one, making all of them free for a new cycle.
        ensureConnection();
        // Clears cycle_id on every job that still has one
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id IS NOT NULL")) {
            // n is the number of jobs that were released.
            int n = ps.executeUpdate();
            if (n > 0) AppLogger.info("[MssqlRepo] resetOrphanedCycleIds: " + n + " jobs");
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] resetOrphanedCycleIds", e);
        }
    }

    @Override
    public int countEligibleJobs(Set set) {
        // Counts the jobs that assignJobsToCycle would claim, using the same conditions and the
        // server clock.
        ensureConnection();
        StringBuilder sql = new StringBuilder();
        // Eligible means READY, due, not locked and in no cycle.
        sql.append("SELECT COUNT(*) FROM ksef_sync_job WHERE status='READY'");
        sql.append(" AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())");
        sql.append(" AND (locked_until IS NULL OR locked_until <= GETDATE())");
        sql.append(" AND cycle_id IS NULL");
        if (set != null && !set.isEmpty()) {
            // Each set entry is matched as "nip/subject_type", e.g. "1234567890/Subject2".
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
                // Set entries are bound in iteration order, one per placeholder.
                for (String idq : (Set<String>) set) {
                    stmt.setString(idx++, idq);
                }
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // COUNT always returns a row.
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countEligibleJobs", e);
        }
        // 0 on error.
        return 0;
    }

    @Override
    public long createCycle(SyncMode type) {
        // OUTPUT INSERTED.id returns the new id as a result set, which is why executeQuery is used
        // for an INSERT. The cycle starts OPEN with zero counts, using the server clock.
        String sql = "INSERT INTO ksef_sync_cycle (type, status, planned_job_count, done_job_count, started_at) OUTPUT INSERTED.id VALUES (?, 'OPEN', 0, 0, GETDATE())";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // type must not be null.
            stmt.setString(1, type.name());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) return rs.getLong(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] createCycle", e);
        }
        // -1 marks failure.
        return -1;
    }

    @Override
    public int assignJobsToCycle(long cycleId, SyncMode mode, Set nips) {
        // Same null/empty rule as countEligibleJobs: empty filter assigns nothing, null assigns every
        // eligible job.
        if (nips != null && nips.isEmpty()) return 0;
        StringBuilder sql = new StringBuilder();
        // One UPDATE claims jobs: the cycle_id IS NULL condition keeps a job from being claimed by
        // two cycles.
        sql.append("UPDATE ksef_sync_job SET cycle_id=?, updated_at=GETDATE()");
        sql.append(" WHERE status='READY'");
        sql.append(" AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())");
        sql.append(" AND (locked_until IS NULL OR locked_until <= GETDATE())");
        sql.append(" AND cycle_id IS NULL");
        // The same "nip/subject_type" key as in countEligibleJobs.
        if (nips != null) {
            sql.append(" AND (nip + '/' + subject_type) IN (");
            for (int i = 0; i < nips.size(); i++) sql.append(i == 0 ? "?" : ",?");
            sql.append(")");
        }
        try {
            int updated;
            try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
                int idx = 1;
                // Placeholder 1 is the cycle id and the keys follow from 2.
                stmt.setLong(idx++, cycleId);
                if (nips != null) {
                    for (String idq : (Set<String>) nips) {
                        stmt.setString(idx++, idq);
                    }
                }
                // The number of jobs claimed by this cycle.
                updated = stmt.executeUpdate();
            }
            // Only a cycle that got jobs is set to RUNNING with its planned count; with zero jobs
            // it stays OPEN with a planned count of 0.
            if (updated > 0) {
                try (PreparedStatement upd = connection.prepareStatement("UPDATE ksef_sync_cycle SET planned_job_count=?, status='RUNNING' WHERE id=?")) {
                    upd.setInt(1, updated);
                    upd.setLong(2, cycleId);
                    upd.executeUpdate();
                }
            }
            // mode is used only in the log.
            AppLogger.debug("[MssqlRepo] assignJobsToCycle " + cycleId + " type=" + mode + " count=" + updated);
            return updated;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] assignJobsToCycle", e);
        }
        // 0 on error.
        return 0;
    }

    @Override
    public List getCycleReadyJobs(long cycleId, int page) {
        // Up to page jobs of this cycle that are ready and due; LIVE jobs come first, then the
        // earliest due.
        String sql = "SELECT TOP " + page + " * FROM ksef_sync_job"
            + " WHERE cycle_id=? AND status='READY'"
            + " AND (next_eligible_at IS NULL OR next_eligible_at <= GETDATE())"
            + " AND (locked_until IS NULL OR locked_until <= GETDATE())"
            + " ORDER BY CASE WHEN mode='LIVE' THEN 0 ELSE 1 END, next_eligible_at ASC";
        List jobs = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Only jobs claimed by this cycle.
            stmt.setLong(1, cycleId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) jobs.add(readJob(rs));
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getCycleReadyJobs", e);
        }
        // Empty on error.
        return jobs;
    }

    @Override
    public void incrementCycleDoneCount(long cycleId) {
        // Each call adds one done job; isCycleFinished compares this against planned_job_count.
        String sql = "UPDATE ksef_sync_cycle SET done_job_count = done_job_count + 1 WHERE id=?";
        // Counted in the database, so several workers can add to it without losing updates.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, cycleId);
            stmt.executeUpdate();
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] incrementCycleDoneCount", e);
        }
    }

    @Override
    public boolean isCycleFinished(long cycleId) {
        // A cycle is finished once its done count reaches its planned count.
        String sql = "SELECT planned_job_count, done_job_count FROM ksef_sync_cycle WHERE id=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setLong(1, cycleId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    int done = rs.getInt("done_job_count");
                    int planned = rs.getInt("planned_job_count");
                    // A cycle planned with 0 jobs counts as finished at once.
                    return done >= planned;
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] isCycleFinished", e);
        }
        // An unknown cycle or an error gives false.
        return false;
    }

    @Override
    public void alignCycleJobsNextEligible(long cycleId, Date pollStart) {
        // Moves the cycle's jobs so none is due before pollStart.
        ensureConnection();
        // Only moves dates forward: with pollStart at 10:05, a job due at 10:00 moves to 10:05 and
        // one due at 10:10 stays.
        String sql = "UPDATE ksef_sync_job SET next_eligible_at=?, updated_at=GETDATE()"
            + " WHERE cycle_id=? AND (next_eligible_at IS NULL OR next_eligible_at < ?)";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Bound as a Timestamp; pollStart must not be null or the exception is only logged.
            stmt.setTimestamp(1, new java.sql.Timestamp(pollStart.getTime()));
            stmt.setLong(2, cycleId);
            stmt.setTimestamp(3, new java.sql.Timestamp(pollStart.getTime()));
            // The number of jobs moved.
            int updated = stmt.executeUpdate();
            if (updated > 0) {
                AppLogger.info("[MssqlRepo] alignCycleJobsNextEligible cycle=" + cycleId + " aligned=" + updated);
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] alignCycleJobsNextEligible", e);
        }
    }

    /**
     * Marks the cycle DONE and then frees its jobs.
     */
    @Override
    public void closeCycle(long cycleId) {
        try {
            // finished_at comes from the server clock.
            try (PreparedStatement stmt = connection.prepareStatement(
                "UPDATE ksef_sync_cycle SET status='DONE', finished_at=GETDATE() WHERE id=?")) {
                stmt.setLong(1, cycleId);
                stmt.executeUpdate();
            }
            // Jobs of this cycle become free for the next one; the two updates are separate
            // auto-committed statements.
            try (PreparedStatement rel = connection.prepareStatement(
                "UPDATE ksef_sync_job SET cycle_id=NULL WHERE cycle_id=?")) {
                rel.setLong(1, cycleId);
                rel.executeUpdate();
            }
        } catch (Exception e) {
            // If the first update fails, the jobs keep their cycle_id.
            AppLogger.logError("[MssqlRepo] closeCycle", e);
        }
    }

    @Override
    public boolean hasPair(String ownerId, String ownerName) {
        // Takes or renews the single worker lease on the KSEF_SYNC row.
        ensureConnection();
        // The update succeeds when this owner already holds the lease, or the lease is unset or
        // has expired; it then lasts 45 seconds on the server clock. lock_epoch goes up only when
        // the owner changes, because the CASE sees the old owner_id: A renewing at epoch 4 keeps
        // 4, and B taking over after expiry gets 5.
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
            // The lock name is a constant; the row exists thanks to connect.
            stmt.setString(4, "KSEF_SYNC");
            stmt.setString(5, ownerId);
            // true when this owner now holds the lease.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] acquireWorkerLock", e);
            // Errors count as not acquired.
            return false;
        }
    }

    @Override
    public boolean heartbeatWorkerLock(String ownerId) {
        ensureConnection();
        // Extends the lease another 45 seconds, but only for its current owner.
        try (PreparedStatement stmt = connection.prepareStatement(
            "UPDATE ksef_worker_lock SET\n"
          + "  heartbeat_at = GETDATE(),\n"
          + "  lease_until  = DATEADD(second, 45, GETDATE())\n"
          + "WHERE lock_name = ? AND owner_id = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            stmt.setString(2, ownerId);
            // false means the lease has passed to another owner or was released.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] heartbeatWorkerLock", e);
            return false;
        }
    }

    @Override
    public InvoiceRecord getWorkerLockInfo() {
        // Returns the lease row's owner, times and epoch, or null.
        ensureConnection();
        try (PreparedStatement stmt = connection.prepareStatement(
            "SELECT owner_id, owner_name, heartbeat_at, lease_until, lock_epoch"
          + " FROM ksef_worker_lock WHERE lock_name = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // The times are parsed from text and the epoch is widened to long.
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
        // null on error or when the row is missing.
        return null;
    }

    @Override
    public void releaseWorkerLock(String ownerId) {
        ensureConnection();
        // Gives up the lease only if this owner holds it. Setting lease_until to now makes the
        // lease count as expired from the next moment on, and the cleared owner_id means the next
        // holder's epoch goes up.
        try (PreparedStatement stmt = connection.prepareStatement(
            "UPDATE ksef_worker_lock SET\n"
          + "  owner_id = NULL, owner_name = NULL,\n"
          + "  lease_until = GETDATE()\n"
          + "WHERE lock_name = ? AND owner_id = ?")) {
            stmt.setString(1, "KSEF_SYNC");
            stmt.setString(2, ownerId);
            // Logged only when this owner really held the lease.
            if (stmt.executeUpdate() > 0) AppLogger.info("[MssqlRepo] Worker lock released by " + ownerId);
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] releaseWorkerLock", e);
        }
    }

    // ================================================================
    //  Użytkownicy, grupy, uprawnienia (auth_*)
    // ================================================================

    /** Aktywny użytkownik o podanym loginie i haśle MD5, albo null. */
    @Override
    public Company findUserByCredentials(String username, String passwordMd5) {
        ensureConnection();
        // The SQL text comes from SchemaSql; username and hash are bound in that order.
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.SELECT_USER_BY_CREDENTIALS)) {
            ps.setString(1, username);
            ps.setString(2, passwordMd5);
            try (ResultSet rs = ps.executeQuery()) {
                // The first matching row is returned.
                if (rs.next()) return readUser(rs);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] findUserByCredentials: " + ex.getMessage());
        }
        // null for no match and for an error alike.
        return null;
    }

    /** Wszyscy użytkownicy (aktywni i nieaktywni) wg loginu. */
    @Override
    public List getAllUsers() {
        ensureConnection();
        List result = new ArrayList();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(SchemaSql.SELECT_ALL_USERS)) {
            while (rs.next()) result.add(readUser(rs));
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] getAllUsers: " + ex.getMessage());
        }
        // Empty on error.
        return result;
    }

    /** Wszystkie grupy wg nazwy. */
    @Override
    public List getAllGroups() {
        ensureConnection();
        List result = new ArrayList();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(SchemaSql.SELECT_ALL_GROUPS)) {
            while (rs.next()) result.add(readGroup(rs));
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] getAllGroups: " + ex.getMessage());
        }
        // Empty on error.
        return result;
    }

    /** Grupy użytkownika (przez auth_user_groups). */
    @Override
    public List getGroupsForUser(int userId) {
        ensureConnection();
        List result = new ArrayList();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.SELECT_GROUPS_FOR_USER)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(readGroup(rs));
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] getGroupsForUser: " + ex.getMessage());
        }
        // Empty on error.
        return result;
    }

    /** Nowy aktywny użytkownik; zwraca jego id albo 0 przy błędzie. */
    @Override
    public int insertUser(String username, String passwordMd5, String fullName) {
        ensureConnection();
        // Returns the generated id; username is UNIQUE, so a duplicate fails and gives 0.
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.INSERT_USER_MSSQL, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, username);
            ps.setString(2, passwordMd5);
            ps.setString(3, fullName);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Only the first key is read.
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] insertUser: " + ex.getMessage());
        }
        // 0 marks failure.
        return 0;
    }

    /** Zmienia hasło (MD5), imię i nazwisko oraz aktywność użytkownika. */
    @Override
    public void updateUser(int userId, String passwordMd5, String fullName, boolean active) {
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.UPDATE_USER)) {
            ps.setString(1, passwordMd5);
            ps.setString(2, fullName);
            // The active flag is stored as 1 or 0.
            ps.setInt(3, active ? 1 : 0);
            ps.setInt(4, userId);
            // The affected-row count is not checked.
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] updateUser: " + ex.getMessage());
        }
    }

    @Override
    public void deleteUser(int userId) {
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.DELETE_USER)) {
            ps.setInt(1, userId);
            // What the delete covers is set by SchemaSql.DELETE_USER; group links go through ON
            // DELETE CASCADE on auth_user_groups.
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] deleteUser: " + ex.getMessage());
        }
    }

    /** Nowa grupa (nie systemowa); zwraca jej id albo 0 przy błędzie. */
    @Override
    public int insertGroup(String name) {
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.INSERT_GROUP_MSSQL, Statement.RETURN_GENERATED_KEYS)) {
            // The new group's name; auth_groups.name is UNIQUE, so a duplicate gives 0.
            ps.setString(1, name);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] insertGroup: " + ex.getMessage());
        }
        // 0 marks failure.
        return 0;
    }

    /** Zmiana nazwy grupy; grupy systemowe są chronione (is_system=0 w WHERE). */
    @Override
    public void updateGroupName(int groupId, String name) {
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.UPDATE_GROUP_NAME)) {
            ps.setString(1, name);
            ps.setInt(2, groupId);
            // The affected-row count is not checked.
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] updateGroupName: " + ex.getMessage());
        }
    }

    /** Usuwa grupę nie systemową. */
    @Override
    public void deleteGroup(int groupId) {
        ensureConnection();
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.DELETE_GROUP)) {
            ps.setInt(1, groupId);
            // The affected-row count is not checked.
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] deleteGroup: " + ex.getMessage());
        }
    }

    /** Zastępuje zestaw grup użytkownika w jednej transakcji. */
    @Override
    public synchronized void setUserGroups(int userId, List groupIds) {
        // Replaces the user's group set: old links are deleted and the new ones inserted in one
        // transaction.
        ensureConnection();
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(SchemaSql.DELETE_USER_GROUPS)) {
                ps.setInt(1, userId);
                // Every existing link of this user is removed first.
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement(SchemaSql.LINK_USER_TO_GROUP_MSSQL)) {
                for (Object o : groupIds) {
                    // Elements must be Integers, or the cast throws and everything rolls back.
                    int groupId = (Integer) o;
                    ps.setInt(1, userId);
                    ps.setInt(2, groupId);
                    // The user and group ids are bound a second time to fill the four placeholders
                    // of the link statement.
                    ps.setInt(3, userId);
                    ps.setInt(4, groupId);
                    ps.addBatch();
                }
                // One batch for all groups; an empty list just leaves the user without groups.
                ps.executeBatch();
            }
            // Delete and inserts become visible together.
            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] setUserGroups: " + ex.getMessage());
            // Rolls back to the previous group set.
            try { connection.rollback(); } catch (Exception ignored) {}
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    /** Uprawnienia grupy; company_id NULL (wszystkie firmy) czytane jako 0. */
    @Override
    public List getPermissionsForGroup(int groupId) {
        ensureConnection();
        List result = new ArrayList();
        // Reads the rights of one group.
        try (PreparedStatement ps = connection.prepareStatement(SchemaSql.SELECT_GROUP_PERMISSIONS)) {
            ps.setInt(1, groupId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UserGrant p = new UserGrant();
                    p.groupId     = rs.getInt("group_id");
                    // getInt gives 0 for a NULL company_id, so 0 means the right holds for all
                    // companies.
                    p.companyId      = rs.getInt("company_id");
                    p.permission = rs.getString("permission");
                    result.add(p);
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] getPermissionsForGroup: " + ex.getMessage());
        }
        // Empty on error.
        return result;
    }

    /** Zastępuje wszystkie uprawnienia grupy w jednej transakcji; level <= 0 zapisuje company_id NULL. */
    @Override
    public synchronized void setPermissionsForGroup(int groupId, List permissions) {
        // Replaces all rights of the group in one transaction.
        ensureConnection();
        try {
            connection.setAutoCommit(false);
            // The group's previous rights are all removed first.
            try (PreparedStatement ps = connection.prepareStatement(SchemaSql.DELETE_GROUP_PERMISSIONS)) {
                ps.setInt(1, groupId);
                ps.executeUpdate();
            }
            // 7 parametrów: 1-4 warunek IF NOT EXISTS (company_id dwa razy, NULL-safe), 5-7 INSERT.
            try (PreparedStatement ps = connection.prepareStatement(SchemaSql.INSERT_GROUP_PERMISSION_MSSQL)) {
                for (Object o : permissions) {
                    UserGrant p = (UserGrant) o;
                    ps.setInt(1, groupId);
                    // A company id of 0 or below is stored as NULL, meaning all companies;
                    // getPermissionsForGroup reads it back as 0.
                    if (p.companyId <= 0) {
                        ps.setNull(2, Types.INTEGER);
                        ps.setNull(3, Types.INTEGER);
                        // Placeholder 6 is the company in the INSERT values.
                        ps.setNull(6, Types.INTEGER);
                    } else {
                        ps.setInt(2, p.companyId);
                        ps.setInt(3, p.companyId);
                        ps.setInt(6, p.companyId);
                    }
                    // Placeholder 4 ends the existence check and 7 is the right inserted.
                    ps.setString(4, p.permission);
                    ps.setInt(5, groupId);
                    ps.setString(7, p.permission);
                    ps.addBatch();
                }
                // One batch for all rights.
                ps.executeBatch();
            }
            // The old and new rights switch over together.
            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] setPermissionsForGroup: " + ex.getMessage());
            // Restores the previous rights.
            try { connection.rollback(); } catch (Exception ignored) {}
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    private Company readUser(ResultSet rs) throws SQLException {
        // Maps an auth_users row onto Company fields: id, login, hash, full name and the active
        // flag.
        Company u = new Company();
        u.rowId   = rs.getInt("id");
        u.name    = rs.getString("username");
        u.passwordMd5   = rs.getString("password_md5");
        u.fullName   = rs.getString("full_name");
        // Only is_active = 1 counts as active.
        u.enabled = rs.getInt("is_active") == 1;
        return u;
    }

    private Choice readGroup(ResultSet rs) throws SQLException {
        // Maps an auth_groups row onto Choice: the id goes to index and the name to label.
        Choice g = new Choice();
        g.index    = rs.getInt("id");
        g.label    = rs.getString("name");
        // Only is_system = 1 marks a system group.
        g.isSystem = rs.getInt("is_system") == 1;
        return g;
    }
}
