/*
 * One permission code granted to a group for one company id.
 */
package app.auth;

public class UserGrant {
    public int    groupId;
    public int    companyId;
    public String permission;
}
