package app.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Przechowuje uprawnienia zalogowanego użytkownika.
 * Singleton — wypełniany przez AuthService, używany do filtrowania dostępu.
 *
 * Logika uprawnień:
 *   - poziom 0 = ogólne uprawnienia użytkownika
 *   - poziom 1,2,3 + przynależność do poziomu to konkretne uprawnienia
 *   - Użytkownik może przykładowo mieć przynależność do poziomu 1, ale uprawnienie 'wystawione' może być
 *     w poziomie 0 - wtedy jest mu udostępnione
 */
public class PermissionCache {

    private static final PermissionCache instance = new PermissionCache();
    public static PermissionCache getInstance() { return instance; }

    // Aktualnie zalogowany użytkownik i jego uprawnienia
    private Company currentUser;
    private boolean admin;
    // levelPermissions: poziom nadrzędny (0) + poziomy użytkownika (1,2,3)
    private Map<Integer, java.util.Set<String>> levelPermissions = new HashMap<>();
    private Map<String, Integer> userLevels = new HashMap<>();

    private PermissionCache() {}

    // ── Wypełnianie cache po logowaniu ────────────────────────────────────────

    /**
     * Ładuje uprawnienia zalogowanego użytkownika do cache.
     * Wywoływane z AuthService po autoryzacji.
     *
     * @param user             zalogowany użytkownik
     * @param admin            uprawnienia administratora (wszystkie)
     * @param levelPermissions poziomy → zbiory uprawnień (0 = nadrzędny użytkownika)
     * @param userLevels       klucz → poziom
     */
    public void load(Company user,
                     boolean admin,
                     Map<Integer, java.util.Set<String>> levelPermissions,
                     Map<String, Integer> userLevels) {
        this.currentUser      = user;
        this.admin            = admin;
        this.levelPermissions = levelPermissions != null ? levelPermissions : new HashMap<>();
        this.userLevels       = userLevels != null ? userLevels : new HashMap<>();
    }

    /** Wyzerowanie cache po wylogowaniu. */
    public void clear() {
        currentUser      = null;
        admin            = false;
        levelPermissions.clear();
        userLevels.clear();
    }

    // ── Informacje o zalogowanym ──────────────────────────────────────────────

    public boolean hasUser()                  { return currentUser != null; }
    public Company    getUser()                    { return currentUser; }
    public boolean  isAdmin()                { return admin; }

    /** Ustawia poziomy użytkowników (null jest ignorowany). */
    public void setUserLevels(Map<String, Integer> levels) {
        if (levels != null) this.userLevels = levels;
    }

    // ── Sprawdzanie uprawnień ─────────────────────────────────────────────────

    /**
     * Sprawdza czy zalogowany użytkownik ma dane uprawnienie.
     *
     * Reguły:
     *   1. Admin → zawsze {@code true}.
     *   2. Poziom 0 → ogólne uprawnienia: jeśli zawiera {@code permission} → true.
     *   3. Poziom przypisany do {@code userId} (większy od 0) → jeśli zawiera
     *      {@code permission} → true.
     *
     * @param userId     klucz, dla którego szukany jest poziom
     * @param permission kod uprawnienia (np. "wystawione", "otrzymane")
     * @return {@code true} jeśli użytkownik ma dostęp
     */
    public boolean hasPermission(String userId, String permission) {
        if (admin) return true;

        // 1. Ogólne uprawnienie (poziom 0)
        java.util.Set<String> g0 = levelPermissions.get(0);
        if (g0 != null && g0.contains(permission)) return true;

        // 2. Uprawnienie w poziomie przypisanym do klucza (poziom > 0)
        if (userId != null) {
            Integer level = userLevels.get(userId);
            if (level != null && level > 0) {
                java.util.Set<String> perms = levelPermissions.get(level);
                if (perms != null && perms.contains(permission)) return true;
            }
        }
        return false;
    }

    /**
     * Sprawdza czy użytkownik ma jakiekolwiek uprawnienia do faktur.
     */
    public boolean hasAnyPermission(String userId) {
        if (admin) return true;
        return hasPermission(userId, Permissions.ISSUED)
            || hasPermission(userId, Permissions.RECEIVED)
            || hasPermission(userId, Permissions.THIRD_PARTY)
            || hasPermission(userId, Permissions.AUTHORIZED)
            || hasPermission(userId, Permissions.MARKED);
    }

    // ── Zakładki i menu ────────────────────────────────────────────────────────

    public boolean canIssue(String userId)       { return hasPermission(userId, Permissions.ISSUED); }
    public boolean canReceive(String userId)     { return hasPermission(userId, Permissions.RECEIVED); }
    public boolean hasThirdParty(String userId)  { return hasPermission(userId, Permissions.THIRD_PARTY); }
    public boolean hasAuthorizedUser(String userId) { return hasPermission(userId, Permissions.AUTHORIZED); }
    public boolean hasMarked(String userId)      { return hasPermission(userId, Permissions.MARKED); }

    /**
     * Zwraca zbiór poziomów do których użytkownik ma dostęp.
     */
    public java.util.Set<Integer> getLevels(String userId) {
        if (admin) return null; // null = brak filtra, admin widzi wszystko

        java.util.Set<Integer> levels = new java.util.LinkedHashSet<>();
        if (hasPermission(userId, Permissions.ISSUED)) levels.add(1);
        if (hasPermission(userId, Permissions.RECEIVED)) levels.add(0);
        if (hasPermission(userId, Permissions.THIRD_PARTY)) levels.add(2);
        if (hasPermission(userId, Permissions.AUTHORIZED)) levels.add(3);
        return levels;
    }

    // ── Filtrowanie list ──────────────────────────────────────────────────────

    /**
     * Filtruje listę — pozostawia tylko elementy, których klucz ma jakiekolwiek uprawnienie.
     *
     * @param tabs         pełna lista
     * @param tabNumberOf  funkcja zwracająca klucz dla elementu listy
     * @return             przefiltrowana lista
     */
    public List filterByPermission(List tabs, java.util.function.Function tabNumberOf) {
        if (admin) return tabs;
        List result = new ArrayList<>();
        for (Object item : tabs) {
            String perm = (String) tabNumberOf.apply(item);
            if (hasAnyPermission(perm)) {
                result.add(item);
            }
        }
        return result;
    }
}
