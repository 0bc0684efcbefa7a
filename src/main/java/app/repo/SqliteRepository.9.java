package app.repo;

import app.auth.Choice;
import app.auth.Company;
import app.auth.UserGrant;
import app.log.AppLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQLite-backed implementation of {@link Repository}.
 *
 * <p>Uses prepared statements for parameterised queries.
 */
public class SqliteRepository implements Repository {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // -----------------------------------------------------------------------
    // Connection
    // -----------------------------------------------------------------------

    private Connection connection;

    private final Map lookupMap = new HashMap<>();
    private final Map indexMap = new HashMap<>();
    private final Map entryMap = new HashMap<>();

    // -----------------------------------------------------------------------
    // Repository interface methods
    // -----------------------------------------------------------------------

    /**
     * Looks up a user by username + MD5 password combination.
     * Only active users (is_active = 1) are returned by this lookup.
     *
     * @param username    the login name
     * @param passwordMd5 the MD5 hash of the password
     * @return the matching active {@link Company}, or {@code null} if no match
     */
    @Override
    public Company findLink(String username, String passwordMd5) {
        String sql = "SELECT id, username, password_md5, full_name, is_active "
                   + "FROM auth_users "
                   + "WHERE username = ? AND password_md5 = ? AND is_active = 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, username);
            ps.setString(2, passwordMd5);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return readUser(rs);
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] findUserByCredentials: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns all users (active and inactive) ordered by username.
     */
    @Override
    public List listRecent() {
        List result = new ArrayList();
        String sql = "SELECT id, username, password_md5, full_name, is_active "
                   + "FROM auth_users ORDER BY username";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                result.add(readUser(rs));
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getAllUsers: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns all groups ordered by name.
     */
    @Override
    public List listPending() {
        List result = new ArrayList();
        String sql = "SELECT id, name, is_system FROM auth_groups ORDER BY name";
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                result.add(readGroup(rs));
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getAllGroups: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Returns all groups a specific user belongs to
     * (joined via auth_user_groups).
     */
    @Override
    public List loadByStatus(int rowId) {
        List result = new ArrayList();
        String sql = "SELECT g.id, g.name, g.is_system "
                   + "FROM auth_groups g "
                   + "INNER JOIN auth_user_groups ug ON ug.group_id = g.id "
                   + "WHERE ug.user_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readGroup(rs));
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getGroupsForUser: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Inserts a new user row.
     *
     * @return the generated primary key, or 0 on failure
     */
    @Override
    public int countMatching(String name, String taxId, String alias) {
        String sql = "INSERT INTO auth_users "
                   + "(username, password_md5, full_name, is_active, created_at) "
                   + "VALUES (?, ?, ?, 1, datetime('now'))";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            ps.setString(2, taxId);
            ps.setString(3, alias);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] insertUser: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Updates password_md5, full_name, and is_active for an existing user.
     */
    @Override
    public void saveFlag(int rowId, String taxId, String alias, boolean enabled) {
        String sql = "UPDATE auth_users "
                   + "SET password_md5=?, full_name=?, is_active=? "
                   + "WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, taxId);
            ps.setString(2, alias);
            ps.setInt(3, enabled ? 1 : 0);
            ps.setInt(4, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] updateUser: " + ex.getMessage());
        }
    }

    /**
     * Deletes a user row by primary key.
     */
    @Override
    public void clearStatus(int rowId) {
        String sql = "DELETE FROM auth_users WHERE id=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] deleteUser: " + ex.getMessage());
        }
    }

    /**
     * Inserts a non-system group.
     *
     * @return the generated primary key, or 0 on failure
     */
    @Override
    public int countTotal(String label) {
        String sql = "INSERT INTO auth_groups (name, is_system, created_at) "
                   + "VALUES (?, 0, datetime('now'))";
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, label);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] insertGroup: " + ex.getMessage());
        }
        return 0;
    }

    /**
     * Renames a group. System groups are protected:
     * the WHERE clause filters on is_system = 0.
     */
    @Override
    public void setLabel(int rowId, String label) {
        String sql = "UPDATE auth_groups SET name=? WHERE id=? AND is_system=0";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, label);
            ps.setInt(2, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] updateGroupName: " + ex.getMessage());
        }
    }

    /**
     * Deletes a non-system group. System groups are protected.
     */
    @Override
    public void removeStatus(int rowId) {
        String sql = "DELETE FROM auth_groups WHERE id=? AND is_system=0";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rowId);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] deleteGroup: " + ex.getMessage());
        }
    }

    /**
     * Atomically replaces the group membership list for one user.
     * Deletes existing entries and inserts the new ones in one transaction.
     */
    @Override
    public void saveAllFor(int userRowId, List groupRowIds) {
        try {
            connection.setAutoCommit(false);

            // Delete existing
            String delSql = "DELETE FROM auth_user_groups WHERE user_id=?";
            try (PreparedStatement ps = connection.prepareStatement(delSql)) {
                ps.setInt(1, userRowId);
                ps.executeUpdate();
            }

            // Insert new
            String insSql = "INSERT OR IGNORE INTO auth_user_groups (user_id, group_id) VALUES (?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(insSql)) {
                Iterator it = groupRowIds.iterator();
                while (it.hasNext()) {
                    int gid = ((Integer) it.next()).intValue();
                    ps.setInt(1, userRowId);
                    ps.setInt(2, gid);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] setUserGroups: " + ex.getMessage());
            try { connection.rollback(); } catch (Exception ignored) { }
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) { }
        }
    }

    /**
     * Returns all permissions for a group.
     */
    @Override
    public List loadFor(int groupRowId) {
        List result = new ArrayList();
        String sql = "SELECT group_id, company_id, permission "
                   + "FROM auth_group_permissions WHERE group_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, groupRowId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UserGrant p = new UserGrant();
                    p.userId  = rs.getInt("group_id");
                    p.level   = rs.getInt("company_id");
                    p.permission = rs.getString("permission");
                    result.add(p);
                }
            }
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] getPermissionsForGroup: " + ex.getMessage());
        }
        return result;
    }

    /**
     * Atomically replaces all permissions for a group.
     */
    @Override
    public void replaceAll(int groupRowId, List permissions) {
        try {
            connection.setAutoCommit(false);

            // Delete existing
            String delSql = "DELETE FROM auth_group_permissions WHERE group_id=?";
            try (PreparedStatement ps = connection.prepareStatement(delSql)) {
                ps.setInt(1, groupRowId);
                ps.executeUpdate();
            }

            // Insert new
            String insSql = "INSERT OR IGNORE INTO auth_group_permissions "
                          + "(group_id, company_id, permission) VALUES (?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(insSql)) {
                Iterator it = permissions.iterator();
                while (it.hasNext()) {
                    UserGrant p = (UserGrant) it.next();
                    ps.setInt(1, groupRowId);
                    if (p.level <= 0) {
                        ps.setNull(2, Types.INTEGER);
                    } else {
                        ps.setInt(2, p.level);
                    }
                    ps.setString(3, p.permission);
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            connection.commit();
        } catch (Exception ex) {
            AppLogger.warn("[SqliteRepo] setPermissionsForGroup: " + ex.getMessage());
            try { connection.rollback(); } catch (Exception ignored) { }
        } finally {
            try { connection.setAutoCommit(true); } catch (Exception ignored) { }
        }
    }

    // -----------------------------------------------------------------------
    // Row readers
    // -----------------------------------------------------------------------

    private Company readUser(ResultSet rs) throws SQLException {
        Company u = new Company();
        u.rowId     = rs.getInt("id");
        u.name    = rs.getString("username");
        u.taxId = rs.getString("password_md5");
        u.alias    = rs.getString("full_name");
        u.enabled = rs.getInt("is_active") == 1;
        return u;
    }

    private Choice readGroup(ResultSet rs) throws SQLException {
        Choice g = new Choice();
        g.index   = rs.getInt("id");
        g.label  = rs.getString("name");
        g.selected = rs.getInt("is_system") == 1;
        return g;
    }
}
