/*
 * Loads one language's translations into a shared static Properties table and serves lookups from
 * it. load tries the classpath first, then a fixed, ordered list of disk locations, and stops at
 * the first file that reads without error; if none does, it falls back to a built-in Polish table.
 * get and format return the key itself when no translation exists, so the UI shows the key instead
 * of failing. setLanguage reloads the table and hands the choice to AppConfig.
 */
package main;

import app.log.AppLogger;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Lekki system internacjonalizacji (bez zewnętrznych bibliotek).
 * <p>
 * Pliki tłumaczeń: &lt;jezyk&gt;.properties (np. pl.properties, en.properties, de.properties)
 * szukane w classpath, a potem na dysku: katalog aplikacji, app/, app/resource,
 * src/resource oraz obok config.properties.
 *
 * Użycie:
 *   I18n.load("pl", configFile);  // ładuj język przy starcie
 *   String s = I18n.get("app.title");
 *   String f = I18n.format("label.selected", 3, 10);
 */
public class I18n {

    /**
     * Replaced as a whole by each load call, so every caller of get and format sees whichever
     * language was loaded last.
     */
    private static Properties props = new Properties();
    /**
     * Reports "pl" until load is first called, even though props starts empty.
     */
    private static String language = "pl";

    // -------------------------------------------------------------------------
    // Ładowanie
    // -------------------------------------------------------------------------

    /**
     * Ładuje plik tłumaczeń dla wybranego języka.
     *
     * @param lang       kod języka: "pl", "en", "de"
     * @param configFile plik config.properties (do szukania obok)
     */
    public static void load(String lang, File configFile) {
        // Reset before the search, so even when no file is found the table holds only the built-in
        // entries and nothing from the previous language.
        language = lang;
        props = new Properties();

        String fileName = lang + ".properties";

        // List order is priority order: the first existing file that loads wins, and later
        // candidates are never read.
        List<File> searchPaths = new ArrayList<>();

        // 1. Katalog aplikacji i jego podkatalog resource/
        File appDir = AppConfig.getAppDir();
        searchPaths.add(new File(appDir, fileName));
        searchPaths.add(new File(appDir, "resource" + File.separator + fileName));

        // 2. app/ i app/resource/ w katalogu aplikacji oraz w katalogu nadrzędnym
        searchPaths.add(new File(appDir, "app" + File.separator + fileName));
        searchPaths.add(new File(appDir, "app" + File.separator + "resource" + File.separator + fileName));
        // Parent-directory candidates are added only when the application directory has a parent,
        // which avoids building paths from a null parent at a filesystem root.
        if (appDir.getParentFile() != null) {
            searchPaths.add(new File(appDir.getParentFile(), "app" + File.separator + fileName));
        }
        if (appDir.getParentFile() != null) {
            searchPaths.add(new File(appDir.getParentFile(), "app" + File.separator + "resource" + File.separator + fileName));
        }

        // 3. src/resource/ dwa poziomy nad katalogiem aplikacji
        if (appDir.getParentFile() != null && appDir.getParentFile().getParentFile() != null) {
            // With appDir such as /opt/x/bin, this resolves to
            // /opt/src/resource/<lang>.properties.
            searchPaths.add(new File(appDir.getParentFile().getParentFile(),
                    "src" + File.separator + "resource" + File.separator + fileName));
        }

        // 4. src/resource/ względem katalogu roboczego
        searchPaths.add(new File("src" + File.separator + "resource" + File.separator + fileName));

        // 5. Obok config.properties
        if (configFile != null) {
            // If the config file has no parent directory, File with a null parent resolves the
            // name against the working directory.
            searchPaths.add(new File(configFile.getParentFile(), fileName));
        }

        // 6. Najpierw classpath
        for (String path : new String[]{"/resource/" + fileName, "/" + fileName}) {
            // The leading slash makes the path absolute from the classpath root rather than
            // relative to AppConfig's package.
            InputStream in = AppConfig.class.getResourceAsStream(path);
            if (in != null) {
                try {
                    // Read through a UTF-8 reader because Properties.load on a raw stream decodes
                    // as ISO-8859-1, which would corrupt Polish characters in the files.
                    props.load(new java.io.InputStreamReader(in, "UTF-8"));
                    AppLogger.info("[I18n] Zaladowano z classpath: " + path);
                    // Returning here means disk files are never consulted and nothing is merged
                    // once a classpath resource loads.
                    return;
                } catch (Exception e) {
                    // spróbuj dalej
                } finally {
                    // Closed in finally so the stream is released whether it loaded or threw.
                    try { in.close(); } catch (Exception e) { /* ignoruj */ }
                }
            }
        }

        // 7. Szukaj na dysku
        for (File f : searchPaths) {
            // Missing candidates are skipped without error; only files that exist are opened.
            if (f.exists()) {
                // Try-with-resources closes the file even when parsing fails and the loop moves
                // on.
                try (InputStream in = new FileInputStream(f)) {
                    props.load(new java.io.InputStreamReader(in, "UTF-8"));
                    AppLogger.info("[I18n] Zaladowano z dysku: " + f.getAbsolutePath());
                    return;
                } catch (Exception e) {
                    // spróbuj dalej
                }
            }
        }

        // 8. Wbudowane domyślne PL (ostatnia deska ratunku)
        AppLogger.info("[I18n] Nie znaleziono " + fileName + " \u2013 uzyto wbudowanego PL");
        // The built-in table is Polish whatever lang was requested, while language still reports
        // the requested code.
        loadBuiltInDefaults();
    }

    // -------------------------------------------------------------------------
    // Tłumaczenie
    // -------------------------------------------------------------------------

    /**
     * Zwraca przetłumaczony string dla klucza.
     * Gdy klucz nie istnieje — zwraca sam klucz (bezpieczny fallback).
     */
    public static String get(String key) {
        // A missing key returns the key, e.g. get("menu.unknown") gives "menu.unknown".
        return props.getProperty(key, key);
    }

    /**
     * Zwraca przetłumaczony string z podstawionymi argumentami {0}, {1}, ...
     */
    public static String format(String key, Object... args) {
        // Uses the key itself as the pattern when it is missing, so placeholders in an unknown key
        // are still filled in.
        String pattern = props.getProperty(key, key);
        for (int i = 0; i < args.length; i++) {
            // Plain text replacement rather than MessageFormat, so apostrophes stay literal; a
            // null argument becomes "null". Example: label.selected with 3 and 10 gives
            // "Zaznaczono: 3 / 10".
            pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return pattern;
    }

    public static String getLanguage() { return language; }

    public static void setLanguage(String lang) {
        // Reloads translations first, so lookups switch right away; the same configFile is used
        // for the search next to config.properties.
        load(lang, AppConfig.configFile);
        // Passes the choice to AppConfig once the table is rebuilt.
        AppConfig.setLanguage(lang);
    }

    // -------------------------------------------------------------------------
    // Wbudowane domyślne (PL)
    // -------------------------------------------------------------------------

    private static void loadBuiltInDefaults() {
        // Fills the table with Polish strings; keys not listed here fall back to the key text in
        // get and format.
        props.setProperty("app.title",               "SynchRon v2.0");
        props.setProperty("menu.file",               "Plik");
        props.setProperty("menu.file.exit",          "Zamknij");
        props.setProperty("menu.view",               "Widok");
        props.setProperty("menu.view.refresh",       "Pobierz zamowienia");
        props.setProperty("menu.view.clear_log",     "Wyczysc log");
        props.setProperty("menu.language",           "Jezyk");
        props.setProperty("menu.help",               "Pomoc");
        props.setProperty("menu.help.about",         "O programie");
        props.setProperty("btn.fetch",               "Pobierz zamowienia");
        props.setProperty("btn.sync",                "Synchronizuj zaznaczone");
        props.setProperty("btn.select_toggle",       "Zaznacz / Odznacz wszystkie");
        props.setProperty("label.source",            "Zrodlo:");
        props.setProperty("label.destination",       "Cel:");
        // Empty on purpose, so the checkbox column header shows no text.
        props.setProperty("table.col.check",         "");
        props.setProperty("table.col.id",            "ID");
        props.setProperty("table.col.nr",            "Nr / Ref");
        props.setProperty("table.col.client",        "Klient");
        props.setProperty("table.col.date",          "Data");
        props.setProperty("status.ready",            "Gotowy.");
        // Placeholders here follow the {n} form that format replaces.
        props.setProperty("status.fetched",          "Pobrano: {0} zamowien.");
        props.setProperty("label.selected",          "Zaznaczono: {0} / {1}");
        props.setProperty("label.connected",         "OK");
        props.setProperty("label.error",             "BLAD");
        props.setProperty("log.start",               "Wybierz zrodlo i cel, kliknij 'Pobierz zamowienia'.");
        props.setProperty("log.fetched",             "Pobrano {0} zamowien.");
        props.setProperty("log.sync_start",          "--- {0} --- START ---");
        props.setProperty("log.sync_ok",             "[OK] {0}");
        props.setProperty("log.sync_err",            "[BLAD] {0}: {1}");
        props.setProperty("log.sync_end",            "KONIEC: OK={0}  BLAD={1}");
        props.setProperty("confirm.sync_title",      "Potwierdzenie synchronizacji");
        props.setProperty("confirm.sync_msg",        "Synchronizowac {0} zaznaczonych zamowien?\n{1} -> {2}\n\nOperacja jest nieodwracalna.");
        props.setProperty("warn.no_selection",       "Nie zaznaczono zadnych zamowien!");
        props.setProperty("warn.title",              "Uwaga");
        props.setProperty("about.title",             "O programie");
        props.setProperty("about.text",              "SynchRon v2.0\n\nSynchronizator zamowien\n\n(c) 2026 Example Company");
        props.setProperty("lang.pl",                 "Polski");
        props.setProperty("lang.en",                 "English");
        props.setProperty("lang.de",                 "Deutsch");
        props.setProperty("lang.changed",            "Jezyk zostal zmieniony.\nUruchom program ponownie.");
        props.setProperty("lang.changed.title",      "Jezyk");
        // Ustawienia firmy
        props.setProperty("ksef.company.fetchFrom",         "Faktury od");
        props.setProperty("ksef.company.fetchFrom.nolimit", "Brak limitu (pobierz wszystkie)");
        props.setProperty("ksef.company.fetchFrom.hint",    "Od jakiej daty pobiera\u0107 faktury");
    }
}
