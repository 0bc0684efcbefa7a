/*
 * Mutable holder of stored login values; isActive starts false and storageName has a preset value.
 */
package app.solsatra;

public final class PersistentSettings {
    public String storageName = "PermanentStorage";
    public String accessToken;
    public String userName;
    public String deviceId;
    public boolean isActive = false;
}
