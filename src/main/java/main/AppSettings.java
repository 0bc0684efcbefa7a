/*
 * Keeps application settings as string key/value pairs in a database-backed repository, with an
 * in-memory map as a cache in front of it. The cache fills lazily on the first read through
 * reloadFromRepo, and migrateFromPropertiesIfEmpty can seed an empty store from three keys in
 * config.properties. Reads check the cache, then config.properties, then the caller's default; the
 * typed getters parse that string. Writes go to the repository first and only then to the cache,
 * so a failed write leaves the cache unchanged. Shared state is guarded by synchronizing on the
 * single instance.
 */
package main;

import app.log.AppLogger;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Ustawienia aplikacji przechowywane w bazie danych, buforowane w pamięci.
 * <p>
 * Migracja: gdy w bazie nie ma jeszcze ustawień, wybrane klucze są
 * odczytywane z config.properties i zapisywane do bazy.
 * <p>
 * Klucze przechowywane: dokładnie jak w {@link AppConfig#config}
 * (np. {@code ksef.refresh.interval}, {@code ksef.sync.interval},
 * {@code ksef.auto_fetch_on_start}).
 */
public final class AppSettings {

    /**
     * Created eagerly when the class loads; the private constructor means every caller shares this
     * one cache.
     */
    private static final AppSettings INSTANCE = new AppSettings();
    public static AppSettings getInstance() { return INSTANCE; }

    /* ======== Stałe kluczy ======== */
    public static final String KEY_REFRESH_INTERVAL     = "ksef.refresh.interval";
    public static final String KEY_SYNC_INTERVAL        = "ksef.sync.interval";
    public static final String KEY_AUTO_FETCH_ON_START  = "ksef.auto_fetch_on_start";
    public static final String KEY_UI_SCALE              = "app.ui.scale";
    public static final String KEY_STARTUP_MINIMIZED     = "app.startup.minimized";
    public static final String KEY_STARTUP_AUTOSTART     = "app.startup.autostart";
    public static final String KEY_THEME                 = "app.theme";
    public static final String KEY_NOTIFICATIONS_WINDOWS = "app.notifications.windows";
    public static final String KEY_WORKER_ENABLED        = "app.worker.enabled";
    public static final String KEY_LATEST_VERSION        = "network.latest_version";

    /* ======== Domyślne ======== */
    public static final int     DEFAULT_SYNC_INTERVAL       = 10;
    public static final int     DEFAULT_REFRESH_INTERVAL    = 15;
    public static final boolean DEFAULT_AUTO_FETCH          = true;
    public static final String  DEFAULT_VERSION = "1.0";
    public static final boolean DEFAULT_MINIMIZED           = false;
    public static final boolean DEFAULT_AUTOSTART           = false;
    public static final String  DEFAULT_THEME               = "graphite";
    public static final boolean DEFAULT_NOTIFICATIONS       = true;
    public static final boolean DEFAULT_WORKER_ENABLED      = true;
    public static final boolean DEFAULT_DISABLED_FLAG       = false;
    public static final String  DEFAULT_UI_SCALE            = "1.0";

    /* ======== Bufor ======== */
    private final Map<String, String> cache = new HashMap<>();
    /**
     * volatile keeps the loaded flag visible to every thread.
     */
    private volatile boolean loaded = false;

    /**
     * Does no I/O, so building the singleton never touches the repository; loading waits for the
     * first getter or an explicit reload.
     */
    private AppSettings() {}

    /* =========================================================
       Wczytanie ustawień z repo
       ========================================================= */

    /**
     * Wczytaj ustawienia z bieżącego {@link Repository}.
     */
    public synchronized void reloadFromRepo() {
        try {
            // Looked up on each call rather than held in a field, so whichever repository the
            // factory returns at that moment is used.
            Repository store = RepositoryFactory.getInstance();
            if (store == null) {
                AppLogger.warn("[AppSettings] reloadFromRepo: repo == null, pomijam");
                return;
            }
            // Read before the cache is cleared, so if this call throws, the old cache contents and
            // the loaded flag are kept.
            Map<String, String> rows = store.getAllAppSettings();
            // Clearing first drops keys that were deleted from the database since the last load,
            // instead of only overlaying new values.
            cache.clear();
            if (rows != null) cache.putAll(rows);
            // Set only on success; if the repository is null or the read throws, loaded stays
            // false and the next getString tries again.
            loaded = true;
            AppLogger.info("[AppSettings] Wczytano " + cache.size() + " ustawien z bazy");
        } catch (Exception ex) {
            AppLogger.logError("[AppSettings] reloadFromRepo", ex);
        }
    }

    /**
     * Migracja: gdy w bazie nie ma ustawień, wczytaj wartości z
     * config.properties i zapisz je do bazy.
     */
    public synchronized void migrateFromPropertiesIfEmpty() {
        try {
            Repository store = RepositoryFactory.getInstance();
            if (store == null) return;

            Map<String, String> rows = store.getAllAppSettings();
            // Any existing row at all, even an unrelated key, counts as already migrated, so this
            // runs at most until the first setting is stored.
            if (rows != null && !rows.isEmpty()) return;

            Map<String, String> toMigrate = new HashMap<>();
            String[] keys = new String[]{
                    KEY_REFRESH_INTERVAL, KEY_SYNC_INTERVAL, KEY_AUTO_FETCH_ON_START
            };
            for (String k : keys) {
                String v = AppConfig.config.getProperty(k);
                // Blank or missing properties are skipped, so with none of the three keys set
                // nothing is written and the next call checks again.
                if (v != null && !v.trim().isEmpty()) toMigrate.put(k, v.trim());
            }

            if (!toMigrate.isEmpty()) {
                AppLogger.info("[AppSettings] Migracja z config.properties do bazy: "
                        + toMigrate.size() + " kluczy");
                store.setAppSettings(toMigrate);
                // Adds to the cache without setting loaded, so the first getString still does a
                // full reload that replaces these entries with the database rows.
                cache.putAll(toMigrate);
            }
        } catch (Exception ex) {
            AppLogger.logError("[AppSettings] migrateFromPropertiesIfEmpty", ex);
        }
    }

    /* =========================================================
       Gettery
       ========================================================= */

    /**
     * Pobiera string; przy pierwszym odczycie wczytuje ustawienia z bazy.
     *
     * @param defVal wartość domyślna używana gdy klucza nie ma ani w bazie, ani w config.properties
     */
    public synchronized String getString(String key, String defVal) {
        // Calls the synchronized reload while holding the same lock, which Java allows because
        // monitors are re-entrant.
        if (!loaded) reloadFromRepo();
        String v = cache.get(key);
        // A cached empty string, which setString stores for a null value, is returned as-is and
        // does not fall through to config.properties.
        if (v != null) return v;
        // Fallback: config.properties
        String fromProp = AppConfig.config.getProperty(key);
        // Only the property fallback is trimmed; values from the cache come back exactly as
        // stored.
        if (fromProp != null) return fromProp.trim();
        return defVal;
    }

    public int getInt(String key, int defVal) {
        String s = getString(key, null);
        // Empty covers both a missing key and a value cleared with setString(key, null), and
        // either yields defVal.
        if (s == null || s.isEmpty()) return defVal;
        // Example: " 15 " gives 15, while "15.5" or "abc" throws NumberFormatException and yields
        // defVal.
        try { return Integer.parseInt(s.trim()); }
        catch (Exception ex) { return defVal; }
    }

    public boolean getBoolean(String key, boolean defVal) {
        String s = getString(key, null);
        if (s == null || s.isEmpty()) return defVal;
        // Case-insensitive, so "TRUE", "Yes" and "TAK" all count as true.
        String l = s.trim().toLowerCase();
        if (l.equals("true") || l.equals("1") || l.equals("yes") || l.equals("tak")) return true;
        if (l.equals("false") || l.equals("0") || l.equals("no") || l.equals("nie")) return false;
        // Any other text, such as "on", yields defVal instead of false.
        return defVal;
    }

    /* =========================================================
       Settery — od razu zapis do bazy
       ========================================================= */

    public synchronized void setString(String key, String value) {
        if (key == null) return;
        try {
            Repository store = RepositoryFactory.getInstance();
            if (store == null) {
                AppLogger.warn("[AppSettings] setString: repo == null, pomijam");
                return;
            }
            // The repository write comes first, so an exception leaves the cache unchanged.
            store.setAppSetting(key, value);
            // A null value is stored in the cache as "", which the typed getters treat as absent.
            cache.put(key, value != null ? value : "");
        } catch (Exception ex) {
            AppLogger.logError("[AppSettings] setString " + key, ex);
        }
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public synchronized void setAll(Map<String, String> values) {
        if (values == null || values.isEmpty()) return;
        try {
            Repository store = RepositoryFactory.getInstance();
            if (store == null) {
                AppLogger.warn("[AppSettings] setAll: repo == null, pomijam");
                return;
            }
            // Values are saved to the repository before the cache is updated, so a failure leaves
            // the cache as it was.
            store.setAppSettings(values);
            cache.putAll(values);
        } catch (Exception ex) {
            AppLogger.logError("[AppSettings] setAll", ex);
        }
    }

    /* =========================================================
       Wersje
       ========================================================= */

    public boolean isEnabled() { return true; }

    public void rememberLatestVersion() {
        // Records the running version only when it is newer than the stored one, so starting an
        // older build never lowers the stored value.
        String current = AppConfig.version;
        // With nothing stored, "0.0.0" is compared, so any version with a non-zero part gets
        // recorded on the first run.
        String remembered = getString(KEY_LATEST_VERSION, "0.0.0");
        if (isNewerVersion(current, remembered)) {
            setString(KEY_LATEST_VERSION, current);
        }
    }

    public String getLatestVersion() {
        String ver = getString(KEY_LATEST_VERSION, null);
        // Returns a stored version only when it is newer than the one running, and null otherwise,
        // including when they are equal.
        if (ver != null && isNewerVersion(ver, AppConfig.version)) return ver;
        return null;
    }

    private static boolean isNewerVersion(String a, String b) {
        if (a == null || b == null) return false;
        // Splits on dots, underscores and hyphens, so "2.0-beta" becomes ["2","0","beta"].
        String[] pa = a.split("[._-]");
        String[] pb = b.split("[._-]");
        // The shorter list is padded with zeros, so "1.0" and "1.0.0" compare equal and the result
        // is false.
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            int va = i < pa.length ? parseVersionPart(pa[i]) : 0;
            int vb = i < pb.length ? parseVersionPart(pb[i]) : 0;
            // Parts compare as numbers, not text: "1.10" against "1.9" gives 10 > 9 and true.
            if (va > vb) return true;
            if (va < vb) return false;
        }
        // Equal versions are not newer.
        return false;
    }

    private static int parseVersionPart(String part) {
        // Parts that are not numbers, such as "beta" or "rc1", count as 0.
        try { return Integer.parseInt(part.trim()); }
        catch (Exception ex) { return 0; }
    }

    /* =========================================================
       Pomoce
       ========================================================= */

    public synchronized void clearCache() {
        // Resetting loaded makes the next getter reload from the repository instead of returning
        // an empty cache.
        cache.clear();
        loaded = false;
    }
}
