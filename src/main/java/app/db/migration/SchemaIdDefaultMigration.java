/*
 * Sets schema_id to 1 wherever it is NULL in five ksef_def_* tables, as schema version 1. Rows
 * that already have a schema_id are untouched, so repeating it changes nothing.
 */
package app.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * M001: domyślny schema_id=1 w słownikach ksef_def_* (tam, gdzie schema_id jest NULL).
 */
public class SchemaIdDefaultMigration extends Migration {

    @Override public int getVersion() { return 1; }

    @Override public String getDescription() {
        return "Default schema_id=1 w tabelach ksef_def_*";
    }

    @Override public void applySqlite(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            // An error on any table stops the rest. SchemaMigrator then records no version 1, so
            // the whole set reruns on the next start, which is harmless because only NULLs are
            // touched.
            st.execute("UPDATE ksef_def_waluty          SET schema_id=1 WHERE schema_id IS NULL");
            st.execute("UPDATE ksef_def_rodzaje_faktur  SET schema_id=1 WHERE schema_id IS NULL");
            st.execute("UPDATE ksef_def_formy_platnosci SET schema_id=1 WHERE schema_id IS NULL");
            st.execute("UPDATE ksef_def_typy_korekt     SET schema_id=1 WHERE schema_id IS NULL");
            st.execute("UPDATE ksef_def_role_pu         SET schema_id=1 WHERE schema_id IS NULL");
        }
    }

    @Override public void applyMssql(Connection cx) throws SQLException {
        // Te same polecenia UPDATE działają na obu bazach.
        applySqlite(cx);
    }
}
