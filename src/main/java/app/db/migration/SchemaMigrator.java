package app.db.migration;

import app.log.AppLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Wersjonowany runner migracji schematu DB.
 *
 * <p>Stan przechowywany w tabeli <code>app_schema_version</code> (1 wiersz).
 * Przy starcie:
 * <ol>
 *   <li>Stara tabela <code>ksef_schema_version</code> jest przemianowywana na
 *       <code>app_schema_version</code>; tabela jest tworzona, jeśli nie istnieje.</li>
 *   <li>Brak wiersza wersji: świeża baza (bez ksef_invoices) dostaje wersję 4,
 *       baza legacy startuje od 0.</li>
 *   <li>Iterujemy po {@link SchemaMigrator#MIGRATIONS}; każda migracja o wersji
 *       <code>&gt; current</code> jest aplikowana, a wersja zapisywana po niej.</li>
 * </ol>
 */
public final class SchemaMigrator {

    /**
     * Lista migracji w kolejności wersji.
     */
    public static final List<Migration> MIGRATIONS = Arrays.asList(
        new SchemaIdDefaultMigration(),  // M001: schema_id=1 defaults w ksef_def_*
        new HwmColumnsMigration(),       // M002: HWM columns w ksef_fetch_state
        new IndexesMigration(),          // M003: indeksy wydajnościowe
        new OrphanKeysMigration()        // M004: usuń osierocone FK (pre-M017)
    );

    public static final int VERSION_ONE = 1;

    private SchemaMigrator() {}

    /** Runs migrations and ensures version. */
    public static void migrate(Connection cx, boolean isMssql) throws SQLException {
        // 1. Przemianowanie starej tabeli ksef_schema_version
        if (isMssql ? MigrationUtil.hasTableMssql(cx, "ksef_schema_version") : MigrationUtil.hasTable(cx, "ksef_schema_version")) {
            // The rename runs before the CREATE, so an existing version row is carried over
            // instead of an empty new table being made.
            try (var st = cx.createStatement()) {
                String sql = isMssql
                    ? "EXEC sp_rename 'ksef_schema_version', 'app_schema_version'"
                    : "ALTER TABLE ksef_schema_version RENAME TO app_schema_version";
                st.execute(sql);
                AppLogger.info("[SchemaMigrator] Przemianowano ksef_schema_version \u2192 app_schema_version");
            }
        }

        // 2. Utworzenie tabeli, jeśli nie istnieje
        try (var st = cx.createStatement()) {
            // CREATE is guarded on both databases, so calling migrate on every start is allowed.
            String createSql = isMssql
                ? "IF NOT EXISTS (SELECT 1 FROM sysobjects WHERE name='app_schema_version' AND xtype='U') " +
                  "CREATE TABLE app_schema_version (version INT NOT NULL)"
                : "CREATE TABLE IF NOT EXISTS app_schema_version (version INTEGER NOT NULL)";
            st.execute(createSql);
        }

        // 3. Inicjalizacja (gdy brak wiersza) — fresh DB na bieżącym schemacie
        //    startuje od wersji 4, żeby M001..M004 nie były
        //    uruchamiane na świeżo zbudowanej bazie.
        Integer current = getCurrentVersion(cx);
        // Null means the table has no rows; a table with a row is never reinitialised here.
        if (current == null) {
            boolean hasExistingData = isMssql
                ? MigrationUtil.hasTableMssql(cx, "ksef_invoices")
                : MigrationUtil.hasTable(cx, "ksef_invoices");
            // A database without ksef_invoices is assumed to be built on the current schema, so
            // M001 to M004 are skipped.
            if (!hasExistingData) {
                setVersion(cx, 4, true);
                AppLogger.info("[SchemaMigrator] Fresh DB \u2014 initial version = 4");
                return;
            }
            // Version 0 is inserted before any migration so later UPDATEs have a row to change.
            setVersion(cx, 0, true);
            current = 0;
            AppLogger.info("[SchemaMigrator] Legacy DB without ksef_schema_version \u2014 starting from 0");
        }

        // 4. Aplikuj brakujące migracje w kolejności
        int applied = 0;
        for (Migration m : MIGRATIONS) {
            // Only versions above current run, so MIGRATIONS must stay sorted by version for
            // current to grow monotonically.
            if (m.getVersion() > current) {
                AppLogger.info("[SchemaMigrator] Applying " + m + " (current=" + current + ")");
                m.applyFor(cx, isMssql);
                // Version is saved after each migration, so a failure later leaves earlier work
                // recorded and a restart resumes from there.
                setVersion(cx, m.getVersion(), false);
                current = m.getVersion();
                applied++;
            }
        }

        // 5. Wersja wyższa niż najnowsza znana (4) jest obniżana do 4.
        if (current > 4) {
            // The hardcoded 4 must be raised together with any new entry in MIGRATIONS; otherwise
            // the new version is pushed back to 4 on every start and reapplied.
            setVersion(cx, 4, false);
            AppLogger.info("[SchemaMigrator] Baza mia\u0142a wersj\u0119 " + current
                + " > LATEST (" + 4 + ") \u2014 zaktualizowano do LATEST");
            current = 4;
        }

        if (applied == 0) {
            AppLogger.info("[SchemaMigrator] DB schema up-to-date (version "
                + current + " of " + 4 + ")");
        } else {
            AppLogger.info("[SchemaMigrator] Applied " + applied + " migration(s)"
                + " \u2192 version " + current);
        }
    }

    /** Odczyt bieżącej wersji z app_schema_version. Null gdy tabela pusta. */
    private static Integer getCurrentVersion(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("SELECT version FROM app_schema_version")) {
            // Only the first row is read; setVersion's UPDATE without WHERE keeps all rows equal
            // anyway.
            if (rs.next()) return rs.getInt(1);
            return null;
        }
    }

    /** Wstawia (insertOnly) lub aktualizuje wersję. */
    private static void setVersion(Connection cx, int version, boolean insertOnly) throws SQLException {
        // Insert is used only when the table is empty; using it later would add a second row.
        String sql = insertOnly
            ? "INSERT INTO app_schema_version (version) VALUES (?)"
            : "UPDATE app_schema_version SET version = ?";
        try (var ps = cx.prepareStatement(sql)) {
            ps.setInt(1, version);
            ps.executeUpdate();
        }
    }
}
