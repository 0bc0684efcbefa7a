package app.db.migration;

import app.repo.SchemaSql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * M004: usuwa osierocone FK/PK starych tabel słownikowych.
 *
 * <p><b>SQLite: NO-OP.</b>
 *
 * <p><b>MSSQL:</b> wykonuje kolejno polecenia z SchemaSql.DROP_FOREIGN_KEYS_MSSQL.
 */
public class OrphanKeysMigration extends Migration {

    @Override public int getVersion() { return 4; }

    @Override public String getDescription() {
        return "Usuń osierocone FK/PK starych tabel słownikowych (pre-M017)";
    }

    /**
     * Deliberately empty, but version 4 is still recorded on SQLite after it runs.
     */
    @Override public void applySqlite(Connection cx) {
        // Świadomy NO-OP — patrz javadoc.
    }

    @Override public void applyMssql(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            // Statements run in list order on one Statement; the first failure stops the loop and
            // the version stays below 4.
            for (String sql : SchemaSql.DROP_FOREIGN_KEYS_MSSQL) {
                st.execute(sql);
            }
        }
    }
}
