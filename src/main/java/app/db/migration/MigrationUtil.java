package app.db.migration;

import app.log.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Helpery używane w migracjach. */
public final class MigrationUtil {

    private MigrationUtil() {}

    /** SQLite: czy tabela ma kolumnę (PRAGMA table_info). */
    public static boolean hasColumn(Connection cx, String table, String column) throws SQLException {
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Names compare case-insensitively, matching SQLite's identifier rules, so a
                // column stored as HWM_SUBJECT1 is found when asked for hwm_subject1.
                if (column.equalsIgnoreCase(rs.getString("name"))) return true;
            }
            return false;
        }
    }

    /** Alias dla hasColumn. */
    public static boolean hasColumnCompat(Connection cx, String table, String column) throws SQLException {
        return hasColumn(cx, table, column);
    }

    /** SQLite: czy tabela istnieje. */
    public static boolean hasTable(Connection cx, String table) throws SQLException {
        // The bound name is compared exactly, so this lookup is case-sensitive. The type='table'
        // filter leaves out views and indexes.
        try (PreparedStatement ps = cx.prepareStatement(
                 "SELECT name FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** MSSQL: czy tabela istnieje (sysobjects). */
    public static boolean hasTableMssql(Connection cx, String table) throws SQLException {
        // xtype='U' limits the match to user tables.
        try (PreparedStatement ps = cx.prepareStatement(
                 "SELECT 1 FROM sysobjects WHERE name=? AND xtype='U'")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** MSSQL: czy kolumna istnieje. */
    public static boolean hasColumnMssql(Connection cx, String table, String column) throws SQLException {
        // The query does not filter by schema, so a table of the same name in any schema counts.
        try (var ps = cx.prepareStatement(
            "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME=? AND COLUMN_NAME=?")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * MSSQL: drop default constraint kolumny bez znajomości jego nazwy.
     */
    public static void dropDefaultConstraint(Connection cx, String table, String column) throws SQLException {
        // The constraint is found through sys.columns.default_object_id, so its generated name
        // need not be known. If the column has no default, the name stays null and nothing is
        // dropped or logged.
        String constraintName = null;
        try (var ps = cx.prepareStatement(
            "SELECT dc.name FROM sys.default_constraints dc " +
            "JOIN sys.columns c ON c.default_object_id = dc.object_id " +
            "WHERE c.object_id = OBJECT_ID(?) AND c.name = ?")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, since a column carries at most one default
                // constraint.
                if (rs.next()) constraintName = rs.getString(1);
            }
        }
        if (constraintName != null) {
            try (Statement st = cx.createStatement()) {
                // Brackets quote both names so that generated names and reserved words still
                // parse.
                st.execute("ALTER TABLE [" + table + "] DROP CONSTRAINT [" + constraintName + "]");
            }
            AppLogger.info("[MigrationUtil] drop default constraint " + constraintName +
                " on " + table + "." + column);
        }
    }

    /** Liczba wierszy w tabeli. */
    public static int countRows(Connection cx, String table) throws SQLException {
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) yields exactly one row, so the 0 fallback applies only if no row comes
            // back.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /** Maksymalne ID w tabeli (0 dla pustej). */
    public static int maxId(Connection cx, String table) throws SQLException {
        try (Statement st = cx.createStatement();
             ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) FROM " + table)) {
            // An empty table gives MAX(id) = NULL, which COALESCE turns into 0; ids 3 and 7 give
            // 7.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }
}
