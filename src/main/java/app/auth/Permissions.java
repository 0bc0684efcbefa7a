package app.auth;

import main.I18n;

/**
 * Centralna definicja uprawnień systemu KSeF Monitor.
 *
 * Uprawnienia faktur:
 *   wystawione, otrzymane, podmiot3, upowaznionyaut, oznaczenia
 *
 * Uprawnienia administracyjne:
 *   ustawienia_firm, baza_danych, narzedzia, slowniki, uzytkownicy, eksportowanie
 *
 * Etykiety wyświetlane użytkownikowi są tłumaczone przez I18n.
 * Klucze w pliku lang: "auth.perm.<kod>" i "auth.perm.short.<kod>".
 */
public final class Permissions {

    private Permissions() {}

    // ── Uprawnienia faktur ───────────────────────────────────────────────────
    public static final String ISSUED      = "wystawione";
    public static final String RECEIVED    = "otrzymane";
    public static final String THIRD_PARTY = "podmiot3";
    public static final String AUTHORIZED  = "upowaznionyaut";
    public static final String MARKED      = "oznaczenia";

    // ── Uprawnienia administracyjne ──────────────────────────────────────────
    public static final String COMPANIES_VIEW  = "companies_view";
    public static final String COMPANIES_EDIT  = "companies_edit";
    public static final String COMPANY_SETTINGS = "ustawienia_firm";
    public static final String DATABASE        = "baza_danych";
    public static final String TOOLS           = "narzedzia";
    public static final String DICTIONARIES    = "slowniki";
    public static final String USERS           = "uzytkownicy";
    public static final String EXPORT          = "eksportowanie";

    /** Uprawnienia faktur. */
    public static final String[] INVOICE_PERMISSIONS = {
        ISSUED, RECEIVED, THIRD_PARTY, AUTHORIZED, MARKED
    };

    /** Uprawnienia administracyjne. */
    public static final String[] ADMIN_PERMISSIONS = {
        COMPANY_SETTINGS, DATABASE, TOOLS, DICTIONARIES, USERS, EXPORT
    };

    /** Pełna lista uprawnień systemowych. */
    public static final String[] ALL_PERMISSIONS;

    static {
        ALL_PERMISSIONS = new String[
            INVOICE_PERMISSIONS.length + ADMIN_PERMISSIONS.length];
        System.arraycopy(INVOICE_PERMISSIONS, 0, ALL_PERMISSIONS, 0,
            INVOICE_PERMISSIONS.length);
        System.arraycopy(ADMIN_PERMISSIONS, 0, ALL_PERMISSIONS,
            INVOICE_PERMISSIONS.length, ADMIN_PERMISSIONS.length);
    }

    /** Pełna etykieta uprawnienia. */
    public static String translatePermission(String perm) {
        String key = "auth.perm." + perm;
        String val = I18n.get(key);
        return key.equals(val) ? perm : val;   // fallback na kod gdy brak tłumaczenia
    }

    /** Krótka etykieta uprawnienia. */
    public static String translateShortPermission(String perm) {
        String key = "auth.perm.short." + perm;
        String val = I18n.get(key);
        return key.equals(val) ? translatePermission(perm) : val;
    }
}
