package app.auth;

public class Company {
    public int     rowId;
    public String name;
    public String taxId;
    public String alias;
    public boolean  enabled;

    /** Login użytkownika (auth_users.username). */
    public String getLogin() {
        return name;
    }

    public String getDisplayName() {
        return (alias != null && !alias.isEmpty()) ? alias : name;
    }
}
