package app.db.migration;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pojedyncza migracja schematu.
 * applySqlite wykonywane przy SQLite, applyMssql przy MSSQL.
 */
public abstract class Migration {

    /** Numer wersji (1, 2, 3, ...). */
    public abstract int getVersion();

    /** Krótki opis (do logów). */
    public abstract String getDescription();

    /** Aplikuj zmianę w schemacie SQLite. */
    public abstract void applySqlite(Connection cx) throws SQLException;

    /** Aplikuj zmianę w schemacie MSSQL. */
    public abstract void applyMssql(Connection cx) throws SQLException;

    /** Wybór na podstawie isMssql. */
    public final void applyFor(Connection cx, boolean isMssql) throws SQLException {
        // Only one dialect branch runs per call, so each migration must implement both methods
        // even when one is a no-op.
        if (isMssql) applyMssql(cx); else applySqlite(cx);
    }

    @Override
    public String toString() {
        // Zero-padded to three digits for logs, e.g. version 4 prints as "M004 " followed by the
        // description.
        return "M" + String.format("%03d", getVersion()) + " " + getDescription();
    }
}
