package app.auth;

import app.invoices.KsefConfig;
import app.log.AppLogger;
import app.repo.Repository;
import java.security.MessageDigest;
import java.util.List;

/**
 * Logika logowania.
 * Niezależna od UI – korzysta z {@link Repository}.
 */
public class AuthService {

    private final Repository repo;

    public AuthService(Repository repo) {
        this.repo = repo;
    }

    /** Haszuje tekst algorytmem MD5 (wynik szesnastkowy). */
    public static String md5Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(input.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new RuntimeException("MD5 error", e); }
    }

    /**
     * Uwierzytelnia użytkownika na podstawie loginu i hasła.
     *
     * @param login          login
     * @param passwordOrHash hasło (jawne lub MD5)
     * @param isMD5          {@code true} jeśli passwordOrHash jest już hashem MD5
     * @return zalogowany obiekt {@link Company}
     *         lub {@code null} gdy uwierzytelnienie się nie powiodło
     */
    public Company login(String login, String passwordOrHash, boolean isMD5) {
        String hash = isMD5 ? passwordOrHash : md5Hex(passwordOrHash);

        Company cu = repo.findUserByCredentials(login, hash);
        if (cu == null) return null;

        // 1. Wpisy użytkownika; zaznaczony wpis oznacza administratora
        List<Choice> available = repo.getGroupsForUser(cu.rowId);

        boolean isAdmin = false;
        for (Choice c : available) {
            if (c.isSystem) { isAdmin = true; break; }
        }

        // 2. Poziomy i ich uprawnienia
        java.util.Map<String, Integer> userLevels = new java.util.HashMap<>();
        for (KsefConfig c : (List<KsefConfig>) repo.loadCompanies()) {
            userLevels.put(c.nip, c.id);
        }
        java.util.Map<Integer, java.util.Set<String>> levelPermissions = new java.util.HashMap<>();
        if (!isAdmin) {
            for (Choice c : available) {
                for (UserGrant g : (List<UserGrant>) repo.getPermissionsForGroup(c.index)) {
                    levelPermissions.computeIfAbsent(g.companyId, k -> new java.util.HashSet<>()).add(g.permission);
                }
            }
        }

        // 3. Załaduj do cache
        PermissionCache pc = PermissionCache.getInstance();
        pc.load(cu, isAdmin, levelPermissions, userLevels);

        AppLogger.info("[Auth] Zalogowano: " + login + (isAdmin ? " [Admin]" : ""));
        return cu;
    }

    /** Wygodne przeciążenie: hasło w postaci jawnej. */
    public Company login(String login, String password) {
        return login(login, password, false);
    }

}
