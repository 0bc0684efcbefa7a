package app.repo;

import app.log.AppLogger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Centralny punkt dostępu do słowników KSeF.
 * Domyślne wartości KSeF mogą zostać zastąpione danymi z bazy.
 */
public final class DictionaryCache {
    private DictionaryCache() {}

    // ─── Słowniki ────────────────────────────────────────────────────────

    /** FormyPlatnosci: "1"–"7", "INNA" */
    private static final Map<String, String> paymentForms = new LinkedHashMap<>();
    /** RodzajFaktury: "VAT", "KOR", "ZAL", "ROZ", "UPR", "KOR_ZAL", "KOR_ROZ" */
    private static final Map<String, String> invoiceTypes = new LinkedHashMap<>();
    /** PrzyczynaKorekty: "1", "2", "3" */
    private static final Map<String, String> correctionTypes = new LinkedHashMap<>();
    /** Role PU: "1", "2", "3" */
    private static final Map<String, String> roles = new LinkedHashMap<>();
    /** Schematy FA: nazwa → kod, domyślnie "FA(2)" → 1, "FA(3)" → 2 */
    private static final Map<String, Short> schemaCodes = new LinkedHashMap<>();
    /** Nazwy schematów obsługiwanych przez aplikację (z włączonym kodem). */
    private static final Set<String> activeSchemas = new LinkedHashSet<>();
    /** Kody schematów włączonych. */
    private static final Set<Short> enabledSchemas = new LinkedHashSet<>();

    // Wypełnij domyślnymi wartościami KSeF (fallback jeśli baza nie działa)
    static {
        loadDefaults();
    }

    private static void loadDefaults() {
        paymentForms.clear();
        paymentForms.put("1", "Gotówka");
        paymentForms.put("2", "Karta");
        paymentForms.put("3", "Bon");
        paymentForms.put("4", "Czek");
        paymentForms.put("5", "Kredyt");
        paymentForms.put("6", "Przelew");
        paymentForms.put("7", "Mobilna");
        paymentForms.put("INNA", "Inna");

        invoiceTypes.clear();
        invoiceTypes.put("VAT",     "Faktura VAT");
        invoiceTypes.put("KOR",     "Faktura korygująca");
        invoiceTypes.put("ZAL",     "Faktura zaliczkowa");
        invoiceTypes.put("ROZ",     "Faktura rozliczeniowa");
        invoiceTypes.put("UPR",     "Faktura uproszczona");
        invoiceTypes.put("KOR_ZAL", "Korekta zaliczkowej");
        invoiceTypes.put("KOR_ROZ", "Korekta rozliczeniowej");

        correctionTypes.clear();
        correctionTypes.put("1", "Skutki w okresie ujęcia faktury pierwotnej");
        correctionTypes.put("2", "Skutki w dacie wystawienia korekty");
        correctionTypes.put("3", "Skutki w innej dacie");

        roles.clear();
        roles.put("1", "Organ egzekucyjny");
        roles.put("2", "Komornik sądowy");
        roles.put("3", "Przedstawiciel podatkowy");

        // Domyślne schematy: FA(2) i FA(3), włączony tylko FA(3)
        schemaCodes.clear();
        schemaCodes.put("FA(2)", (short) 1);
        schemaCodes.put("FA(3)", (short) 2);
        enabledSchemas.clear();
        enabledSchemas.add((short) 2);  // FA(3) domyślnie włączony
        rebuildActive();
    }

    /**
     * Ładuje słowniki z bazy danych; puste wyniki pozostawiają bieżące wartości.
     */
    public static void refresh(Repository repo) {
        try {
            Map slownik;

            slownik = repo.loadKsefDict("ksef_def_formy_platnosci");
            if (!slownik.isEmpty()) { paymentForms.clear(); paymentForms.putAll(slownik); }

            slownik = repo.loadKsefDict("ksef_def_rodzaje_faktur");
            if (!slownik.isEmpty()) { invoiceTypes.clear(); invoiceTypes.putAll(slownik); }

            slownik = repo.loadKsefDict("ksef_def_typy_korekt");
            if (!slownik.isEmpty()) { correctionTypes.clear(); correctionTypes.putAll(slownik); }

            slownik = repo.loadKsefDict("ksef_def_role_pu");
            if (!slownik.isEmpty()) { roles.clear(); roles.putAll(slownik); }

            // Schematy FA: nazwa → kod i flaga włączenia
            Map schematy = repo.loadFaSchemas();
            if (!schematy.isEmpty()) {
                schemaCodes.clear();
                enabledSchemas.clear();
                for (Object e : schematy.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    schemaCodes.put((String) entry.getKey(), ((KindFlags) entry.getValue()).code);
                    if (((KindFlags) entry.getValue()).flagged) {
                        enabledSchemas.add(((KindFlags) entry.getValue()).code);
                    }
                }
            }
            rebuildActive();

            AppLogger.info("[KsefDictCache] Załadowano słowniki KSeF z bazy. Obsługiwane schematy FA: " + activeSchemas);

        } catch (Exception e) {
            // Dotychczasowe wartości pozostają aktywne
            AppLogger.warn("[KsefDictCache] Błąd ładowania — używam domyślnych wartości: " + e.getMessage());
        }
    }

    /** Przebuduj activeSchemas = nazwy schematów, których kod jest włączony. */
    private static void rebuildActive() {
        activeSchemas.clear();
        for (Map.Entry<String, Short> e : schemaCodes.entrySet()) {
            if (enabledSchemas.contains(e.getValue())) {
                activeSchemas.add(e.getKey());
            }
        }
    }

    // ─── Gettery ─────────────────────────────────────────────────────────

    /** Nazwa formy płatności: "6" → "Przelew" lub "Nieznana forma: <kod>" */
    public static String paymentFormName(String code) {
        if (code == null || code.isEmpty()) return "";
        String n = paymentForms.get(code);
        return n != null ? n : "Nieznana forma: " + code;
    }

    /** Nazwa typu faktury: "VAT" → "Faktura VAT" */
    public static String invoiceTypeName(String code) {
        if (code == null || code.isEmpty()) return "";
        String n = invoiceTypes.get(code);
        return n != null ? n : code;
    }

    /** Nazwa przyczyny korekty: "1" → "Skutki w okresie..." itd. */
    public static String correctionName(String code) {
        if (code == null || code.isEmpty()) return "";
        String n = correctionTypes.get(code);
        return n != null ? n : code;
    }

    /** Nazwa roli przedstawiciela: "1" → "Organ egzekucyjny" itd. */
    public static String roleName(String code) {
        if (code == null || code.isEmpty()) return "";
        String n = roles.get(code);
        return n != null ? n : code;
    }

    /** Kod schematu FA: "FA(3)" → 2. Zwraca 0 jeśli nieznany. */
    public static short schemaCode(String schemaName) {
        if (schemaName == null) return 0;
        Short code = schemaCodes.get(schemaName);
        return code != null ? code : 0;
    }

    /** True jeśli schemat jest obsługiwany przez aplikację (jest wśród aktywnych schematów). */
    public static boolean isSupported(String schemaName) {
        if (schemaName == null || schemaName.isEmpty()) return true;
        if (activeSchemas.isEmpty()) return true;  // brak aktywnych schematów — nie blokuj
        return activeSchemas.contains(schemaName);
    }
}
