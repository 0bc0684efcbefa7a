/*
 * Adds four nullable date-time columns to ksef_fetch_state as schema version 2. Each column is
 * checked first, so a rerun adds only the ones still missing. SchemaMigrator picks the SQLite or
 * MSSQL path through applyFor.
 */
package app.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/** M002: kolumny HWM w ksef_fetch_state (hwm_subject1/2/3/authorized). Idempotentna. */
public class HwmColumnsMigration extends Migration {

    @Override public int getVersion() { return 2; }
    @Override public String getDescription() { return "HWM columns w ksef_fetch_state"; }

    /**
     * Each name is pasted into the SQL text without quoting, so entries must be plain identifiers.
     */
    private static final String[] HWM_COLS = {
        "hwm_subject1", "hwm_subject2", "hwm_subject3", "hwm_authorized"
    };

    @Override public void applySqlite(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            for (String col : HWM_COLS) {
                // SQLite's ADD COLUMN has no existence guard, so hasColumn filters each one;
                // existing rows get NULL in the new column.
                if (!MigrationUtil.hasColumn(cx, "ksef_fetch_state", col)) {
                    st.execute("ALTER TABLE ksef_fetch_state ADD COLUMN " + col + " DATETIME");
                }
            }
        }
    }

    @Override public void applyMssql(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            for (String col : HWM_COLS) {
                // The existence test and the ALTER run as one server-side batch per column, so no
                // separate round trip is needed.
                st.execute("IF NOT EXISTS (SELECT 1 FROM sys.columns WHERE object_id=OBJECT_ID('ksef_fetch_state') AND name='" + col + "') " +
                           "ALTER TABLE ksef_fetch_state ADD " + col + " DATETIME2");
            }
        }
    }
}
