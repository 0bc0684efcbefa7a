/*
 * User row returned by Repository lookups; getDisplayName falls back to name when fullName is null
 * or empty.
 */
package app.auth;

public class Company {
    public int     rowId;
    public String name;
    public String passwordMd5;
    public String fullName;
    public boolean  enabled;

    /** Login użytkownika (auth_users.username). */
    public String getLogin() {
        return name;
    }

    public String getDisplayName() {
        return (fullName != null && !fullName.isEmpty()) ? fullName : name;
    }
}
