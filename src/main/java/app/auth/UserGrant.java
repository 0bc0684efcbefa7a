package app.auth;

public class UserGrant {
    public int    userId;
    public int    level;
    public String permission;
}
