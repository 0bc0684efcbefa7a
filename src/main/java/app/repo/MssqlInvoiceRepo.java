package app.repo;

import app.log.AppLogger;
import app.db.migration.SchemaMigrator;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MssqlInvoiceRepo implements Repository {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String host;
    private final String host2;
    private final String database;
    private final String user;
    private final String password;
    private final int    port;
    private final boolean encrypt;

    private Connection            con;
    private final Map             currencyIds    = new HashMap<>();
    private final Map             invoiceTypeIds = new HashMap<>();
    private final Map             cache          = new HashMap<>();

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
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

        // ── Sprawdź czy baza istnieje, jeśli nie – utwórz ───────────
        // Łączymy do master żeby sprawdzić/utworzyć bazę
        Properties props = new Properties();
        props.setProperty("user",     user);
        props.setProperty("password", password);
        props.setProperty("encrypt",  String.valueOf(encrypt));
        props.setProperty("loginTimeout", "10");

        AppLogger.info("[MssqlRepo] \u0141\u0105czenie do master: " + buildMasterUrl());

        try (Connection mc = DriverManager.getConnection(buildMasterUrl(), props);
             Statement ms = mc.createStatement()) {
            boolean exists;
            try (PreparedStatement ps = mc.prepareStatement(
                    "SELECT COUNT(*) FROM sys.databases WHERE name = ?")) {
                ps.setString(1, String.valueOf(database));
                ResultSet rs = ps.executeQuery();
                rs.next();
                exists = rs.getInt(1) > 0;
                rs.close();
            }
            if (!exists) {
                AppLogger.info("[MssqlRepo] Baza " + database + " nie istnieje \u2013 tworz\u0119...");
                // Nazwa w nawiasach kwadratowych: ']' musi być podwojony
                ms.execute("CREATE DATABASE [" + String.valueOf(database).replace("]", "]]") + "] "
                    + "COLLATE Latin1_General_100_CI_AS_SC_UTF8");
                AppLogger.info("[MssqlRepo] Baza " + database + " utworzona.");
            } else {
                AppLogger.info("[MssqlRepo] Baza " + database + " istnieje.");
            }
        }

        // ── Połącz do bazy docelowej ────────────────────────────────
        AppLogger.info("[MssqlRepo] \u0141\u0105czenie do " + database + ": " + buildDatabaseUrl());
        con = DriverManager.getConnection(buildDatabaseUrl(), props);

        con.setAutoCommit(true);

        // ── Cleanup starych widoków / tabel ──
        // UWAGA: dane ksef_invoices/ksef_invoice_contexts NIE są ruszane.
        try (Statement s = con.createStatement()) {
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_invoices') DROP VIEW view_invoices");
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_ksef_invoices') DROP VIEW view_ksef_invoices");
            s.execute("IF EXISTS (SELECT 1 FROM sysobjects WHERE name='ksef_xml' AND xtype='U') DROP TABLE ksef_xml");
        }

        try (Statement s = con.createStatement()) {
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
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_inv_id' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "        CREATE INDEX idx_ctx_inv_id ON ksef_invoice_contexts(invoice_id)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_data_wyst' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "        CREATE INDEX idx_inv_data_wyst ON ksef_invoices(data_wyst)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_wystawca ON ksef_invoices(wystawca)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nabywca ON ksef_invoices(nabywca)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca_nip' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nabywca_nip ON ksef_invoices(nabywca_nip)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nr_faktury' AND object_id=OBJECT_ID('ksef_invoices'))\n"
        + "CREATE INDEX idx_inv_nr_faktury ON ksef_invoices(nr_faktury)");
            s.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_kierunek' AND object_id=OBJECT_ID('ksef_invoice_contexts'))\n"
        + "CREATE INDEX idx_ctx_kierunek ON ksef_invoice_contexts(kierunek)");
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
        try (Statement s = con.createStatement()) {
            s.execute("IF NOT EXISTS (SELECT 1 FROM ksef_worker_lock WHERE lock_name='KSEF_SYNC')\n"
        + "  INSERT INTO ksef_worker_lock (lock_name, lock_epoch) VALUES ('KSEF_SYNC', 0)");
        }

        bootstrap();

        // ── Widok ksef_invoices + kontekstów ────────────────────────────────
        try (Statement s = con.createStatement()) {
            s.execute("IF EXISTS (SELECT 1 FROM sys.views WHERE name='view_ksef_invoices') DROP VIEW view_ksef_invoices");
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

        refreshDictCaches();

        SchemaMigrator.migrate(con, true);

        AppLogger.info("[MssqlRepo] Po\u0142\u0105czono: " + host + " / " + database + " jako " + user);
    }
}
