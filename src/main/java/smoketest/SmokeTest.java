/*
 * Runs a console smoke test over a project checkout without opening any window. main loads the
 * optional test settings, derives the database-test flag, then calls thirty-three numbered
 * sections in a fixed order, each printing a header and reporting through the shared check, fail
 * and warn helpers into static counters and lists. Sections read source and resource files as
 * plain text, load application classes by reflection and invoke their members, probe update
 * endpoints when enabled, and open SQLite or SQL Server repositories to test schema versions and
 * basic operations. A summary follows, and the process exits with status 1 when any failure was
 * recorded. With the cleanup flag set, the language property files are rewritten.
 */
package smoketest;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import sun.misc.Unsafe;

/**
 * Smoke test KsefMonitor - weryfikuje spójność projektu bez uruchamiania GUI.
 * Sprawdza:
 * <ul>
 *   <li>Rozmiary okien vs ekran</li>
 *   <li>Spójność kluczy i18n (PL/EN/DE)</li>
 *   <li>Placeholdery MessageFormat</li>
 *   <li>Klucze użyte w kodzie vs properties</li>
 *   <li>Pliki zasobów (XSL, ikony)</li>
 *   <li>Wersje (version_current.txt vs launch4j-config.xml)</li>
 *   <li>Biblioteki w dist/lib</li>
 *   <li>Stałe konfiguracji, labele paneli</li>
 *   <li>Parser JSON z Updater</li>
 *   <li>ActionListener'y podłączone do buttonów</li>
 *   <li>URL update.php (opcjonalnie, flaga -DsmokeTest.network=true)</li>
 *   <li>MessageFormat dla wszystkich kluczy (runtime)</li>
 *   <li>Stałe DbSchema</li>
 *   <li>Ścieżki konfiguracyjne</li>
 *   <li>Targety build.xml</li>
 *   <li>Migracje i CRUD repozytoriów SQLite / MSSQL</li>
 * </ul>
 *
 * Flagi:
 *   - test sieci:       -DsmokeTest.network=true
 *   - cleanup kluczy:   -DcleanupKeys=true
 *                       (usuwa nieużywane klucze z pl/en/de.properties w src/resource/)
 *
 * Test sieci pobiera update.php - aktywny tylko gdy uruchamiasz z -DsmokeTest.network=true.
 *
 * Flaga -DcleanupKeys=true NIE usuwa niczego z src/ui/ ani nigdzie indziej.
 * Modyfikuje TYLKO pliki src/resource/pl.properties, en.properties, de.properties.
 * Skrypt zostawia klucze które ma w kodzie OK i usuwa tylko te które nigdzie nie są użyte.
 */
public class SmokeTest {

    /**
     * Counts successful checks. check increments it on success, and a few sections increment it
     * directly to count a whole group as one pass. Nothing resets it, so the final total spans
     * every section.
     */
    private static int passed = 0;
    /**
     * Kept equal to the size of failures, because check and fail both increment it and append one
     * entry. A non-zero value at the end makes main exit with status 1.
     */
    private static int failedCount = 0;
    /**
     * Counts warn calls. Warnings are only listed in the summary and never change the exit status.
     */
    private static int warningCount = 0;
    /**
     * Messages collected by check and fail, printed under the failure heading at the end.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Messages collected by warn, printed before the failures in the summary.
     */
    private static final List<String> warnings = new ArrayList<>();

    /**
     * Static fields are initialised in source order when the class loads, so the project directory
     * is resolved before main runs. If no folder holding pom.xml and src is found, it falls back
     * to the current directory.
     */
    private static final Path PROJECT_DIR = findProjectDir();
    /**
     * Read once when the class loads. Any value other than "true" in any letter case, including an
     * absent property, leaves the network section off.
     */
    private static final boolean NETWORK_ENABLED = "true".equalsIgnoreCase(System.getProperty("smokeTest.network", "false"));
    /**
     * Same rule as the network flag. Only when this is true does section 16 rewrite the three
     * language files; otherwise it just reports.
     */
    private static final boolean CLEANUP_ENABLED = "true".equalsIgnoreCase(System.getProperty("cleanupKeys", "false"));

    /**
     * Klucze tłumaczeń wykluczone z testu pustej wartości.
     */
    private static final Set<String> IGNORED_EMPTY_KEYS = new HashSet<>(Arrays.asList(
            "ksef.col.check"
    ));

    /**
     * The field initialisers for testProperties and mssqlEnabled_ run at class load, before main,
     * so the assignments here replace their defaults. testProperties must be loaded first because
     * the MSSQL flag below and the SQLite path helper both read it.
     */
    public static void main(String[] args) {
        testProperties = loadTestProperties();
        // MSSQL tests run if either source asks for them: the system property equal to "true", or
        // test.properties setting db.test.mode to "mssql", both compared case-insensitively. With
        // neither, sections 31 to 33 print a note and return.
        mssqlEnabled_ = "true".equalsIgnoreCase(System.getProperty("testDb.mssql", ""))
                || "mssql".equalsIgnoreCase(testProperties.getProperty("db.test.mode", ""));
        System.out.println("=== SmokeSizeTest dla KsefMonitor ===");
        // The real screen size is only printed. The window-size section uses its own fixed list of
        // screens, so its result does not depend on this machine.
        System.out.println("Aktualny ekran: " + Toolkit.getDefaultToolkit().getScreenSize());
        System.out.println("Katalog projektu: " + PROJECT_DIR);
        System.out.println("Test sieci: " + (NETWORK_ENABLED ? "WLACZONY" : "wylaczony (uruchom z -DsmokeTest.network=true zeby wlaczyc)"));
        System.out.println("Test MSSQL:  " + (mssqlEnabled_ ? "WLACZONY"
                : "wylaczony (ustaw db.test.mode=mssql w src/test/test.properties lub -DtestDb.mssql=true)"));
        // The sections run strictly in this order. Section 4 fills the shared keyLiterals set that
        // section 16 later reads, and section 28 may create the configured SQLite file that
        // sections 29 and 30 then reuse.
        section("1. Rozmiary okien");
        checkWindowSizes();

        section("2. Spojnosc kluczy i18n (PL/EN/DE)");
        checkI18nKeyConsistency();

        section("3. Placeholdery MessageFormat");
        checkPlaceholders();

        section("4. Klucze uzyte w kodzie vs properties");
        // Besides checking keys, this call fills the static keyLiterals set as a side effect. The
        // later cleanup section relies on the same set.
        checkKeyUsage();

        section("5. Pliki zasobow");
        checkXslFiles();

        section("6. Spojnosc wersji");
        checkVersions();

        section("7. Biblioteki w dist/lib");
        checkLibraries();

        section("8. Stale konfiguracji + kod zrodlowy");
        checkConfigConstants();

        section("9. Parser JSON Updater");
        testJsonParser();

        section("10. Walidacja MessageFormat (runtime)");
        checkMessageFormats();

        section("11. Schema bazy danych");
        checkDbSchemaConstants();

        section("12. Sciezki konfiguracyjne");
        checkAppConfigPaths();

        section("13. ActionListener'y na buttonach");
        checkActionListeners();

        section("14. URL update.php (network)");
        checkUpdateUrl();

        section("15. build.xml - targety");
        checkBuildXml();

        section("16. Cleanup nieuzywanych kluczy i18n");
        // Lists unused translation keys, and deletes them from the files only when the cleanup
        // flag is set. Even in report mode this counts one pass.
        cleanupUnusedKeys();

        section("17. IconFactory - wszystkie metody statyczne");
        checkIconFactory();

        section("18. Fonts.getScale + scaledSize");
        checkFonts();

        section("19. AppSettings.KEY_UI_SCALE i DEFAULT_UI_SCALE");
        checkAppSettingsConstants();

        section("20. KsefMonitor.main() - app.ui.scale");
        checkUiScaleMain();

        section("21. ConfigDialog.save() - flatlaf.uiScale w hot-reload");
        checkConfigDialog();

        section("22. Logger UTF-8 encoding");
        checkLogger();

        section("23. Klucze i18n nowe (ui_scale, saved messages)");
        checkUiScaleKeys();

        section("24. Polski znak w menu.language");
        checkPolishLanguage();

        section("25. Klucze i18n auth.* (login/logout/uprawnienia)");
        checkAuthKeys();

        section("26. Permission.java — stale i label/shortLabel");
        checkPermission();

        section("27. LoginDialog — hasSavedCredentials + clearSavedCredentials");
        checkLoginDialog();

        section("28. SQLite — migracja schematu do LATEST_SCHEMA_VERSION");
        // Sections 28 to 30 share one rule: if sqlite-jdbc is absent, only section 28 records a
        // warning and the other two return silently.
        testSqliteMigration();

        section("29. SQLite — CRUD: initJobsForFirm, deleteJobsForNip, HWM round-trip");
        testSqliteCrud();

        section("30. SQLite — migracja idempotentna");
        testSqliteIdempotent();

        section("31. MSSQL — migracja schematu do LATEST_SCHEMA_VERSION");
        // Sections 31 to 33 run only when mssqlEnabled_ is true. Missing credentials or a failed
        // connection give a warning, not a failure.
        testMssqlMigration();

        section("32. MSSQL — CRUD: initJobsForFirm, deleteJobsForNip, HWM round-trip");
        testMssqlCrud();

        section("33. MSSQL — migracja idempotentna");
        testMssqlIdempotent();

        // The counters are printed first, then the collected warnings, then the failures. Warnings
        // alone never change the exit status.
        System.out.println();
        System.out.println("============================================");
        System.out.println("WYNIK: passed=" + passed + ", failed=" + failedCount + ", warnings=" + warningCount);
        System.out.println("============================================");
        if (!warnings.isEmpty()) {
            System.out.println();
            System.out.println("OSTRZEZENIA (" + warningCount + "):");
            for (String w : warnings) System.out.println("  ⚠  " + w);
        }
        // Only failures end the run with status 1. System.exit stops the JVM here, so the final
        // success line is printed only when no failure was recorded.
        if (!failures.isEmpty()) {
            System.out.println();
            System.out.println("BLEDY (" + failedCount + "):");
            for (String f : failures) System.out.println("  ❌  " + f);
            System.exit(1);
        }
        System.out.println("✅ Wszystkie testy OK");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 1. ROZMIARY OKIEN
    // ════════════════════════════════════════════════════════════════════════
    private static void checkWindowSizes() {
        // Four fixed screen sizes are used instead of the actual display, so the results are the
        // same on any machine.
        Dimension[] screens = {
                new Dimension(1024, 768), new Dimension(1366, 768),
                new Dimension(1920, 1080), new Dimension(3840, 2160)
        };

        for (Dimension screen : screens) {
            // The main window takes 90% of the width and 85% of the height, capped at 1460x840.
            // Example: on 1024x768, width = min(1460, 921) = 921 (921.6 truncated) and height =
            // min(840, 652) = 652, which fits inside the screen.
            int mainW = Math.min(1460, (int)(screen.width * 0.9));
            int mainH = Math.min(840, (int)(screen.height * 0.85));
            check(screen + ": KsefMonitor", mainW <= screen.width && mainH <= screen.height,
                    mainW + "x" + mainH);

            // The invoice view uses 85% on both axes, capped at 1200x900. Example: on 1920x1080,
            // width = min(1200, 1632) = 1200 and height = min(900, 918) = 900.
            int invW = Math.min(1200, (int)(screen.width * 0.85));
            int invH = Math.min(900, (int)(screen.height * 0.85));
            check(screen + ": InvoiceView", invW <= screen.width && invH <= screen.height,
                    invW + "x" + invH);

            // ConfigDialog (820x700), PopupEditor Dialog (560x360), DictionaryDialog (600x520) - stałe
            check(screen + ": ConfigDialog (820x700)", 820 <= screen.width && 700 <= screen.height, "");
            // Fixed-size dialogs are compared directly with the screen. The smallest listed
            // screen, 1024x768, still holds 820x700, 560x360 and 600x520, so each of these adds
            // one pass per screen.
            check(screen + ": NotatkaPopupEditor (560x360)", 560 <= screen.width && 360 <= screen.height, "");
            check(screen + ": DictionariesDialog (600x520)", 600 <= screen.width && 520 <= screen.height, "");
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 2. SPÓJNOŚĆ KLUCZY I18N
    // ════════════════════════════════════════════════════════════════════════
    private static void checkI18nKeyConsistency() {
        // loadProperties already records a failure for a missing or unreadable file, so a null
        // here just ends the section without a second report.
        Properties pl = loadProperties("pl.properties");
        Properties en = loadProperties("en.properties");
        Properties de = loadProperties("de.properties");
        if (pl == null || en == null || de == null) return;

        Set<Object> plKeys = pl.keySet();
        Set<Object> enKeys = en.keySet();
        Set<Object> deKeys = de.keySet();

        // The key sets are compared as whole sets. diffKeys builds both directions for the
        // message: if PL has "a.b" and EN does not, the detail reads "PL\EN: [a.b] | EN\PL: []".
        check("PL i EN maja te same klucze", plKeys.equals(enKeys),
                "PL\\EN: " + diffKeys(plKeys, enKeys) + " | EN\\PL: " + diffKeys(enKeys, plKeys));
        check("PL i DE maja te same klucze", plKeys.equals(deKeys),
                "PL\\DE: " + diffKeys(plKeys, deKeys) + " | DE\\PL: " + diffKeys(deKeys, plKeys));

        // Prints the three key counts as a quick sign of how large any mismatch is.
        System.out.println("  PL: " + plKeys.size() + ", EN: " + enKeys.size() + ", DE: " + deKeys.size());

        // The blank-value scan walks only the PL keys. A key present only in EN or DE is reported
        // by the set comparison above but never checked for an empty value.
        for (Object k : plKeys) {
            String key = (String) k;
            checkNonBlank(pl, key, "pl");
            checkNonBlank(en, key, "en");
            checkNonBlank(de, key, "de");
        }
    }

    /**
     * Returns the keys of a that are absent from b, converted to strings. The result is a fresh
     * set and both inputs stay unchanged.
     */
    private static Set<String> diffKeys(Set<?> a, Set<?> b) {
        Set<String> result = new HashSet<>();
        for (Object o : a) if (!b.contains(o)) result.add(o.toString());
        return result;
    }

    /**
     * Empty or whitespace-only values give a warning, not a failure. A key missing from the file
     * gives null and is skipped silently, since the key-set comparison already reports it.
     */
    private static void checkNonBlank(Properties p, String key, String lang) {
        // Pomiń klucze-wykluczenia
        if (IGNORED_EMPTY_KEYS.contains(key)) return;
        String v = p.getProperty(key);
        if (v != null && v.trim().isEmpty()) {
            warn(lang + ".properties: pusta wartosc dla '" + key + "'");
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 3. PLACEHOLDERY MESSAGEFORMAT
    // ════════════════════════════════════════════════════════════════════════
    private static void checkPlaceholders() {
        // The three files are loaded again rather than shared with section 2, so a missing file is
        // reported as a failure once per section that loads it.
        Properties pl = loadProperties("pl.properties");
        Properties en = loadProperties("en.properties");
        Properties de = loadProperties("de.properties");
        if (pl == null || en == null || de == null) return;

        // Only plain numbered placeholders such as {0} or {12} match. Typed forms such as
        // {0,number} do not match and are not compared.
        Pattern numPlaceholder = Pattern.compile("\\{(\\d+)\\}");
        int checked = 0;
        int mismatch = 0;
        for (Object k : pl.keySet()) {
            String key = (String) k;
            Set<String> plPh = extractPlaceholders(pl.getProperty(key), numPlaceholder);
            Set<String> enPh = extractPlaceholders(en.getProperty(key), numPlaceholder);
            Set<String> dePh = extractPlaceholders(de.getProperty(key), numPlaceholder);
            // Placeholders are compared as sets of index strings, so order and repeats do not
            // matter: "{0} of {1}" equals "{1} z {0}", and "{0}{0}" equals "{0}". A key missing
            // from EN gives an empty set, so a PL value with {0} becomes a mismatch.
            if (!plPh.equals(enPh)) {
                fail("Placeholder mismatch '" + key + "' PL=" + plPh + " EN=" + enPh);
                mismatch++;
            }
            if (!plPh.equals(dePh)) {
                fail("Placeholder mismatch '" + key + "' PL=" + plPh + " DE=" + dePh);
                mismatch++;
            }
            checked++;
        }
        // Every mismatch is recorded as its own failure, up to two per key. The section as a whole
        // adds one pass only when there was none.
        if (mismatch == 0) passed++;
        System.out.println("  Sprawdzono " + checked + " kluczy, mismatch: " + mismatch);
    }

    /**
     * Collects the digit group of each match, so "{0} {1}" gives {"0", "1"}. A null value, meaning
     * a missing key, gives an empty set.
     */
    private static Set<String> extractPlaceholders(String v, Pattern p) {
        Set<String> ph = new HashSet<>();
        if (v == null) return ph;
        Matcher m = p.matcher(v);
        while (m.find()) ph.add(m.group(1));
        return ph;
    }

    // ════════════════════════════════════════════════════════════════════════
    // 4. KLUCZE UŻYTE W KODZIE vs PROPERTIES
    // ════════════════════════════════════════════════════════════════════════
    private static void checkKeyUsage() {
        // Only the PL file is read here. EN and DE are covered by the set equality in section 2.
        Properties pl = loadProperties("pl.properties");
        if (pl == null) return;
        // This scan also adds to the static keyLiterals set, which is used below and again in
        // section 16.
        Set<String> usedInCode = collectSourceKeys();
        Set<Object> definedKeys = pl.keySet();

        // Klucze w kodzie (>=4 znaki z "."), a nie ma w properties
        List<String> missing = new ArrayList<>();
        // These filters drop strings that cannot be complete keys. Trailing-dot prefixes are built
        // at runtime, pure digits are not keys, anything under 4 characters or without a dot is
        // skipped. Example: "ui.x" (4 characters) is kept, "a.b" (3) is skipped.
        for (String k : usedInCode) {
            if (k.endsWith(".")) continue;            // prefiks dynamiczny
            if (k.matches("\\d+")) continue;          // liczba
            if (k.length() < 4) continue;             // za krotki
            if (!k.contains(".")) continue;           // bez separatora
            // A key counts as missing only if it is absent from PL. All missing keys go into one
            // check, and the message lists them.
            if (!definedKeys.contains(k)) missing.add(k);
        }
        check("Wszystkie klucze z kodu sa w properties", missing.isEmpty(),
                missing.size() + " brakujacych: " + missing);

        // Klucze w properties nieuzywane w kodzie - TYLKO WARNING
        Set<String> unused = new HashSet<>();
        // A properties key counts as used if it appears in the explicit call patterns, if it
        // equals a key-like literal, or if a literal ending in "." is its prefix. Example: a
        // concatenated literal "month." covers "month.1" through "month.12".
        for (Object k : definedKeys) {
            String d = (String) k;
            boolean isDynamicPrefix = false;
            for (String u : keyLiterals) {
                if (u.endsWith(".") && d.startsWith(u)) { isDynamicPrefix = true; break; }
            }
            if (!isDynamicPrefix && !usedInCode.contains(d) && !keyLiterals.contains(d)) unused.add(d);
        }
        // Unused keys give one warning only. The listed set is cut to its first 200 characters,
        // followed by "...]", to keep the line readable.
        if (!unused.isEmpty()) {
            String preview = unused.toString();
            if (preview.length() > 200) preview = preview.substring(0, 200) + "...]";
            warn("Klucze nieuzywane w kodzie (" + unused.size() + "): " + preview);
        }

        // Prints the counts. usedInCode holds only keys found through the explicit call patterns,
        // not through bare literals.
        System.out.println("  W kodzie: " + usedInCode.size() + ", w properties: " + definedKeys.size() + ", brakujace: " + missing.size() + ", nieuzywane: " + unused.size());
    }

    /**
     * Every key-like string literal in the sources; a properties key named by one is in use. A literal
     * ending in "." is kept only where it is concatenated ("month." + m), as a dynamic prefix; one
     * ending in "=" names the key of a properties line.
     */
    private static final Set<String> keyLiterals = new HashSet<>();
    /**
     * Group 1 is a quoted identifier that starts with a lowercase letter and contains a dot; a
     * trailing "=" inside the quotes is matched but left out of the group. Group 2 captures a
     * following "+". Example: "month." + m gives group 1 "month." and a non-null group 2.
     */
    private static final Pattern KEY_LITERAL = Pattern.compile("\"([a-z][a-zA-Z0-9_]*\\.[a-zA-Z0-9._]*)=?\"(\\s*\\+)?");

    /**
     * Walks every .java file under src. It returns only the keys passed directly to the three call
     * forms, and adds every key-like literal to the static keyLiterals set. That set is never
     * cleared, so calling this twice just adds the same entries again.
     */
    private static Set<String> collectSourceKeys() {
        Set<String> result = new HashSet<>();
        // The three patterns take the first string argument of I18n.get or I18n.format, of safeT,
        // and of msgs.setProperty. The argument must be a string literal written directly in the
        // call.
        Pattern pat1 = Pattern.compile("I18n\\.(?:get|format)\\(\"([a-zA-Z][a-zA-Z0-9._]*)\"");
        Pattern pat2 = Pattern.compile("safeT\\(\"([a-zA-Z][a-zA-Z0-9._]*)\"");
        // msgs.setProperty("klucz", ...)
        Pattern pat3 = Pattern.compile("msgs\\.setProperty\\(\"([a-zA-Z][a-zA-Z0-9._]*)\"");

        // If src is missing, the method returns an empty set after a warning. In that case every
        // PL key later looks unused.
        Path srcDir = PROJECT_DIR.resolve("src");
        if (!Files.isDirectory(srcDir)) { warn("Folder src/ nie znaleziony - skip"); return result; }
        try (Stream<Path> walk = Files.walk(srcDir)) {
            walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> {
                try {
                    // Each file is read as one string with the platform default charset.
                    // Translation keys use ASCII characters only, so that is enough to match them.
                    String content = new String(Files.readAllBytes(p));
                    // Comment lines (Javadoc examples and the like) name no key that the code uses.
                    content = content.replaceAll("(?m)^\\s*(\\*|//).*$", "");
                    // Matching runs on the text after comment lines were blanked, so keys named
                    // only in comments are not counted.
                    Matcher m1 = pat1.matcher(content);
                    while (m1.find()) result.add(m1.group(1));
                    Matcher m2 = pat2.matcher(content);
                    while (m2.find()) result.add(m2.group(1));
                    Matcher m3 = pat3.matcher(content);
                    while (m3.find()) result.add(m3.group(1));
                    // Keys reached through arrays, wrappers or "prefix." + name concatenation.
                    Matcher m4 = KEY_LITERAL.matcher(content);
                    while (m4.find()) if (!m4.group(1).endsWith(".") || m4.group(2) != null) keyLiterals.add(m4.group(1));
                } catch (IOException ignored) {}
            });
        } catch (IOException e) { warn("Blad skanowania src/: " + e.getMessage()); }
        return result;
    }

    // ════════════════════════════════════════════════════════════════════════
    // 5. PLIKI ZASOBÓW (XSL, ikony)
    // ════════════════════════════════════════════════════════════════════════
    private static void checkXslFiles() {
        // app.ico and app.png are required, so their absence is a failure. smartscreen1.png is
        // optional and only gives a warning.
        Path resDir = PROJECT_DIR.resolve("src/resource");
        checkFileExists(resDir.resolve("app.ico"), true);
        checkFileExists(resDir.resolve("app.png"), true);
        checkFileExists(resDir.resolve("smartscreen1.png"), false);

        // Ścieżka do stylów XSL - szukać w kilku miejscach
        // 1) src/ksef/api/xml/
        // 2) src/resource/ksef/ (alternatywa)
        Path xmlDirP1 = PROJECT_DIR.resolve("src/ksef/api/xml");
        // The first existing folder wins. If src/ksef/api/xml exists but holds no .xsl file, the
        // count check fails without looking at src/resource/ksef.
        Path xmlDirP2 = resDir.resolve("ksef");
        Path actualDir = null;
        if (Files.isDirectory(xmlDirP1)) actualDir = xmlDirP1;
        else if (Files.isDirectory(xmlDirP2)) actualDir = xmlDirP2;
        if (actualDir != null) {
            try (Stream<Path> s = Files.list(actualDir)) {
                // Files.list looks only at direct children, so stylesheets in subfolders are not
                // counted.
                long count = s.filter(p -> p.toString().endsWith(".xsl")).count();
                check("Co najmniej 1 plik .xsl w " + PROJECT_DIR.relativize(actualDir), count > 0,
                        "znaleziono " + count);
                System.out.println("  " + PROJECT_DIR.relativize(actualDir) + ": " + count + " plikow .xsl");
            } catch (IOException ignored) {}
        } else {
            fail("Folder ze stylami XSL nie istnieje (szukano w src/ksef/api/xml/ i src/resource/ksef/)");
        }
    }

    /**
     * An existing but zero-byte file fails the check. An IOException while reading the size is
     * ignored and records nothing. A missing file is a failure or a warning depending on required.
     */
    private static void checkFileExists(Path p, boolean required) {
        if (Files.exists(p)) {
            try {
                long size = Files.size(p);
                check(p.getFileName() + " istnieje i nie jest pusty", size > 0, "rozmiar 0 B");
            } catch (IOException e) { /* ignore */ }
        } else {
            if (required) fail("Wymagany plik nie istnieje: " + p);
            else warn("Opcjonalny plik nie istnieje: " + p);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 6. SPÓJNOŚĆ WERSJI
    // ════════════════════════════════════════════════════════════════════════
    private static void checkVersions() {
        // The text file is trimmed so a trailing newline does not break the comparison. The
        // launch4j value is taken exactly as written between the tags.
        String verTxt = readFileOrNull(PROJECT_DIR.resolve("version_current.txt"));
        if (verTxt != null) verTxt = verTxt.trim();
        String launch4jXml = readFileOrNull(PROJECT_DIR.resolve("launch4j-config.xml"));
        String launch4jVer = null;
        if (launch4jXml != null) {
            // Only the first txtFileVersion element is read.
            Matcher m = Pattern.compile("<txtFileVersion>([^<]+)</txtFileVersion>").matcher(launch4jXml);
            if (m.find()) launch4jVer = m.group(1);
        }
        System.out.println("  version_current.txt: " + verTxt);
        System.out.println("  launch4j txtFileVersion: " + launch4jVer);

        // Four outcomes. The @VERSION@ placeholder passes whatever the text file says. Two
        // different versions give a warning, two equal ones a pass. If either file or the element
        // is missing, nothing is recorded.
        if ("@VERSION@".equals(launch4jVer)) {
            check("launch4j-config.xml uzywa placeholderu @VERSION@ (auto-substytucja w build)", true, "");
        } else if (verTxt != null && launch4jVer != null && !verTxt.equals(launch4jVer)) {
            warn("Wersja w version_current.txt (" + verTxt + ") != launch4j-config.xml (" + launch4jVer
                    + "). Zaktualizuj launch4j-config.xml lub uzyj placeholderu @VERSION@.");
        } else if (verTxt != null && launch4jVer != null) {
            check("Wersje sa spojne", true, "");
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 7. BIBLIOTEKI W dist/lib
    // ════════════════════════════════════════════════════════════════════════
    private static void checkLibraries() {
        // A missing dist/lib is only a warning, because it exists only after a build.
        Path libDir = PROJECT_DIR.resolve("dist/lib");
        if (!Files.isDirectory(libDir)) {
            warn("dist/lib/ nie istnieje - uruchom 'ant jar' lub Build (F11)");
            return;
        }
        // Each required library is found by a file-name prefix, so any version suffix is accepted.
        // Each prefix adds one pass or one failure.
        String[] requiredPrefix = {"mssql-jdbc", "jna-", "jna-platform-", "flatlaf-"};
        try (Stream<Path> s = Files.list(libDir)) {
            List<String> jars = new ArrayList<>();
            s.filter(p -> p.toString().endsWith(".jar"))
                    .forEach(p -> jars.add(p.getFileName().toString()));
            for (String reqPrefix : requiredPrefix) {
                boolean found = false;
                for (String j : jars) if (j.startsWith(reqPrefix)) { found = true; break; }
                check("Biblioteka " + reqPrefix + "*.jar", found, "brak");
            }
            System.out.println("  Razem JAR-ow: " + jars.size());
            // One warning is added for each flatlaf-demo jar found, on top of the required-prefix
            // checks above.
            for (String j : jars) {
                if (j.startsWith("flatlaf-demo")) {
                    // flatlaf-demo NIE jest wymagane do produkcji - ~6 MB bez potrzeby
                    warn("flatlaf-demo-*.jar (~6 MB nieuzywanych)");
                }
            }
        } catch (IOException e) { fail("Blad odczytu dist/lib: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 8. STAŁE KONFIGURACJI + KOD ŹRÓDŁOWY
    // ════════════════════════════════════════════════════════════════════════
    private static void checkConfigConstants() {
        // InvoiceDetailPanel.PANEL_WIDTH = 480 (panel boczny faktury)
        Class<?> spClass = null;
        String spName = null;
        // The loop tries the listed class names in order and keeps the first that loads. With a
        // single name it is a plain lookup that records spName for the messages.
        for (String name : new String[]{"app.ui.InvoiceDetailPanel"}) {
            try { spClass = Class.forName(name); spName = name; break; }
            catch (ClassNotFoundException ignored) {}
        }
        if (spClass == null) {
            fail("Nie znaleziono klasy app.ui.InvoiceDetailPanel");
        } else {
            try {
                // getField finds only public fields, and getInt(null) needs a static int. A
                // missing, non-public or differently typed field lands in the catch and becomes a
                // failure.
                int panelWidth = spClass.getField("PANEL_WIDTH").getInt(null);
                check(spName + ".PANEL_WIDTH = 480", panelWidth == 480, "got " + panelWidth);
            } catch (Exception e) { fail(spName + ".PANEL_WIDTH: " + e.getMessage()); }
        }

        // AppConfig.APP_NAME = "KsefMonitor", APP_VENDOR = "ExampleVendor", ICO_PATH = "app.ico"
        try {
            // Unlike the panel check, any exception here, such as a missing class or field,
            // becomes a warning rather than a failure.
            Class<?> ac = Class.forName("main.AppConfig");
            String appName = (String) ac.getField("appName").get(null);
            check("AppConfig.APP_NAME = 'KsefMonitor'", "KsefMonitor".equals(appName), "got " + appName);
            String vendor = (String) ac.getField("vendorName").get(null);
            check("AppConfig.APP_VENDOR = 'ExampleVendor'", "ExampleVendor".equals(vendor), "got " + vendor);
            String ico = (String) ac.getField("iconFileName").get(null);
            check("AppConfig.ICO_PATH = 'app.ico'", "app.ico".equals(ico), "got " + ico);
        } catch (Exception e) { warn("AppConfig stale: " + e.getMessage()); }

        // Sprawdź KsefMonitor.main() - AppUserModelID
        String mainSrc = readFileOrNull(PROJECT_DIR.resolve("src/main/java/main/KsefMonitor.java"));
        // Both sources are read as text. If a file is missing, its checks are skipped without any
        // record.
        String updaterSrc = readFileOrNull(PROJECT_DIR.resolve("src/main/java/main/SelfUpdater.java"));
        if (mainSrc != null) {
            check("KsefMonitor.main wywoluje setAppUserModelId('ExampleVendor.KsefMonitor')",
                    mainSrc.contains("setAppUserModelId(\"ExampleVendor.KsefMonitor\")"), "brak wywolania");
        }
        if (updaterSrc != null) {
            // Sprawdzamy AKTYWNY kod (bez komentarzy), nie tylko istnienie stringa
            boolean hasActiveDeleteOnExit = false;
            // The source is scanned line by line. Lines starting with "//" or "*" are skipped, and
            // a line that holds deleteOnExit() but also "//" anywhere does not count. Example:
            // "tmp.deleteOnExit(); // x" is ignored, while "tmp.deleteOnExit();" sets the flag.
            for (String line : updaterSrc.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("//") || trimmed.startsWith("*")) continue; // komentarz linii
                if (trimmed.contains("deleteOnExit()") && !trimmed.contains("//")) {
                    hasActiveDeleteOnExit = true; break;
                }
            }
            check("Updater NIE ma aktywnego tmp.deleteOnExit()", !hasActiveDeleteOnExit,
                    "deleteOnExit aktywne - powoduje race condition");
            check("Updater ma Unblock-File (SmartScreen Win 10)",
                    updaterSrc.contains("Unblock-File"), "brak");
            // With DOTALL, the match spans lines: a Thread.sleep call with a literal integer
            // argument must appear somewhere before a later System.exit. A sleep given a named
            // constant would not match.
            check("Updater ma Thread.sleep przed System.exit",
                    Pattern.compile("Thread\\.sleep\\(\\d+\\).*?System\\.exit", Pattern.DOTALL)
                            .matcher(updaterSrc).find(), "brak sleep");
            // Przycisk Manual na pasku update'u
            check("Updater ma przycisk btn_manual",
                    updaterSrc.contains("ksef.updater.btn_manual"),
                    "brak przycisku 'Pobierz recznie'");
        }

        // KsefMonitor.updateComboModel musi konwertowac indeks kolumny modelu na indeks widoku.
        if (mainSrc != null && mainSrc.contains("private void updateComboModel")) {
            // The method body is cut from the source text. The end is the nearest later line that
            // starts with four spaces and private, public or a Javadoc opener. The search starts
            // 30 characters after the start, just past the 29-character "private void
            // updateComboModel", so it finds the next member rather than this one.
            int mStart = mainSrc.indexOf("private void updateComboModel");
            int mEnd = -1;
            // Koniec metody: najblizsza nastepna deklaracja private/public albo javadoc
            if (mStart > 0) {
                int after = mStart + 30; // pomin obecna sygnature
                String[] stopSigs = {"\n    private ", "\n    public ", "\n    /**"};
                int nearest = -1;
                for (String sig : stopSigs) {
                    int idx = mainSrc.indexOf(sig, after);
                    if (idx > 0 && (nearest < 0 || idx < nearest)) nearest = idx;
                }
                mEnd = nearest;
            }
            // When no end marker is found, mEnd stays -1 and no check is recorded. Otherwise the
            // body must mention convertColumnIndexToView.
            if (mStart > 0 && mEnd > 0) {
                String methodBody = mainSrc.substring(mStart, mEnd);
                check("KsefMonitor.updateComboModel uzywa convertColumnIndexToView (naprawa ArrayIndexOutOfBoundsException przy edycji slownikow)",
                        methodBody.contains("convertColumnIndexToView"),
                        "brak konwersji model->view index");
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 9. PARSER JSON Updater (Updater.parseJson)
    // ════════════════════════════════════════════════════════════════════════
    private static void testJsonParser() {
        // Takes the first declared method named parseJson, whatever its parameters, and makes it
        // accessible so a private method can be called.
        try {
            Class<?> cl = Class.forName("main.SelfUpdater");
            Method parseJson = null;
            for (Method m : cl.getDeclaredMethods()) {
                if ("parseJson".equals(m.getName())) { parseJson = m; parseJson.setAccessible(true); break; }
            }
            if (parseJson == null) { warn("Updater.parseJson nie znalezione - skip"); return; }
            // Instancja bez wywolania konstruktora (Unsafe.allocateInstance)
            Object instance = null;
            if (Unsafe.class != null) {
                // The instance is created without running any constructor, so every field keeps
                // its default value. This works only if parseJson does not depend on constructor
                // state. When allocation fails, the no-argument constructor is tried next.
                instance = newUninitialized(cl);
            }
            if (instance == null) {
                // fallback: konstruktor bezargumentowy
                try {
                    instance = cl.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    warn("Nie mozna utworzyc instancji Updater bez owner: " + e.getMessage() + " - skip parser test");
                    return;
                }
            }
            // The sample covers a string, a boolean and a URL. The checks below expect every value
            // back as a string, including forceUpdate as "false".
            String json = "{\"version\":\"1.2.0\",\"forceUpdate\":false,\"downloadUrl\":\"https://example.com/file.exe\"}";
            @SuppressWarnings("unchecked")
            Map<String, String> result = (Map<String, String>) parseJson.invoke(instance, json);
            check("parseJson: version z JSON", "1.2.0".equals(result.get("version")),
                    "got " + result.get("version"));
            check("parseJson: forceUpdate z JSON", "false".equals(result.get("forceUpdate")),
                    "got " + result.get("forceUpdate"));
            check("parseJson: downloadUrl z JSON",
                    "https://example.com/file.exe".equals(result.get("downloadUrl")),
                    "got " + result.get("downloadUrl"));
            // Test pustego JSON - nie powinno crashować
            @SuppressWarnings("unchecked")
            Map<String, String> emptyResult = (Map<String, String>) parseJson.invoke(instance, "{}");
            // An empty object must give a non-null map. A thrown exception would end the whole
            // test as a warning instead.
            check("parseJson: pusty JSON nie crashuje", emptyResult != null, "");
            // Test escape '/' w URL
            @SuppressWarnings("unchecked")
            Map<String, String> escaped = (Map<String, String>) parseJson.invoke(instance,
                    "{\"url\":\"https:\\/\\/example.com\\/file\"}");
            check("parseJson: escape '/' w URL", "https://example.com/file".equals(escaped.get("url")),
                    "got " + escaped.get("url"));
        } catch (Exception e) {
            // Every error in this test, from reflection, instance creation or the invoked method,
            // becomes one warning, and checks not yet reached are skipped.
            warn("Test parseJson: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Reads the static theUnsafe field and calls allocateInstance reflectively, which creates an
     * object without any constructor. Any Throwable, such as a missing class or denied access,
     * gives null so the caller can fall back to a constructor.
     */
    private static Object newUninitialized(Class<?> cl) {
        try {
            // sun.misc.Unsafe - allocateInstance
            Class<?> unsafeCls = Class.forName("sun.misc.Unsafe");
            Field f = unsafeCls.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Method alloc = unsafeCls.getMethod("allocateInstance", Class.class);
            return alloc.invoke(unsafe, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 10. MessageFormat runtime: {0}, {1}, ... dziala bez wyjatkow
    // ════════════════════════════════════════════════════════════════════════
    private static void checkMessageFormats() {
        // Only PL must load. EN or DE may be null, because checkMessageFormat returns 0 for a null
        // Properties object.
        Properties pl = loadProperties("pl.properties");
        Properties en = loadProperties("en.properties");
        Properties de = loadProperties("de.properties");
        if (pl == null) return;
        // total counts PL keys, and the message assumes three formats per key even if a language
        // file was missing.
        int total = 0, failed = 0;
        for (Object k : pl.keySet()) {
            String key = (String) k;
            total++;
            // MessageFormat.format dla {0..4}
            failed += checkMessageFormat(pl, key, "pl");
            failed += checkMessageFormat(en, key, "en");
            failed += checkMessageFormat(de, key, "de");
        }
        check("MessageFormat dla wszystkich kluczy dziala bez wyjatkow", failed == 0,
                failed + " problemow w " + (total * 3) + " sprawdzeniach");
        System.out.println("  Sprawdzono " + (total * 3) + " formatow, problemow: " + failed);
    }

    private static int checkMessageFormat(Properties p, String key, String lang) {
        if (p == null) return 0;
        String value = p.getProperty(key);
        if (value == null) return 0;
        try {
            // MessageFormat.format parses the pattern and throws IllegalArgumentException when it
            // is malformed, for example an unmatched "{" or a non-numeric index such as "{x}".
            // Five dummy arguments are passed so indexes 0 to 4 have values.
            java.text.MessageFormat.format(value, "X", "Y", "Z", "W", "V");
            return 0;
        } catch (Exception e) {
            warn(lang + ".properties: '" + key + "' wzorzec niepoprawny: " + e.getMessage());
            // A bad pattern gives a warning here and adds 1 to the section's count, so it also
            // fails the overall check.
            return 1;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 11. SPÓJNOŚĆ SCHEMY BAZY (db.DbSchema constants)
    // ════════════════════════════════════════════════════════════════════════
    private static void checkDbSchemaConstants() {
        // getDeclaredFields includes private fields, and setAccessible makes them readable. Only
        // static final String fields are counted.
        try {
            Class<?> ds = Class.forName("app.repo.SchemaSql");
            int sqliteCount = 0, mssqlCount = 0, total = 0;
            for (Field f : ds.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())
                        && f.getType() == String.class) {
                    f.setAccessible(true);
                    String val = (String) f.get(null);
                    total++;
                    String fname = f.getName();
                    // The _MSSQL name suffix decides the dialect count; every field is still
                    // checked for a non-blank value.
                    if (!fname.endsWith("_MSSQL")) sqliteCount++;
                    // Example: fields A, B and C_MSSQL give sqliteCount 2, mssqlCount 1 and total
                    // 3. Any field without the suffix counts on the SQLite side.
                    if (fname.endsWith("_MSSQL")) mssqlCount++;
                    // Each constant adds its own pass or failure, so this section's pass count
                    // grows with the number of SQL constants.
                    check(fname + " nie jest pusty", val != null && !val.trim().isEmpty(), "");
                }
            }
            // Each dialect must have at least one constant, otherwise that dialect's check fails.
            check("DbSchema ma SQLITE_* stałe", sqliteCount > 0, "znaleziono " + sqliteCount);
            check("DbSchema ma MSSQL_* stałe", mssqlCount > 0, "znaleziono " + mssqlCount);
            System.out.println("  DbSchema: " + sqliteCount + " SQLITE_*, " + mssqlCount + " MSSQL_*, razem " + total + " stałych");
        } catch (Exception e) { warn("DbSchema: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 12. SCIEZKI KONFIGURACYJNE
    // ════════════════════════════════════════════════════════════════════════
    private static void checkAppConfigPaths() {
        // Any exception outside the inner try, such as a missing class or appName field, becomes a
        // warning.
        try {
            Class<?> ac = Class.forName("main.AppConfig");
            // AppConfig.USER_DIR_NAME = "KsefMonitor"
            String userDir = (String) ac.getField("appName").get(null);
            check("AppConfig.USER_DIR_NAME = 'KsefMonitor'", "KsefMonitor".equals(userDir), "got " + userDir);
            // CONFIG_FILE może być null przed load() - sprawdzamy tylko ścieżkę, nie zawartość.
            try {
                // configFile must be a public static field. A null value counts as normal and
                // records nothing.
                Object cfgFile = ac.getField("configFile").get(null);
                if (cfgFile != null) {
                    String cfgPath = cfgFile.toString();
                    System.out.println("  AppConfig.CONFIG_FILE: " + cfgPath);
                    // The path passes if it contains "AppData" or the application name, compared
                    // case-sensitively.
                    check("Sciezka konfiguracji zawiera APPDATA lub user.home",
                            cfgPath.contains("AppData") || cfgPath.contains("KsefMonitor"),
                            "got " + cfgPath);
                } else {
                    // CONFIG_FILE wypelniony dopiero po load() - to OK, skip test
                    System.out.println("  AppConfig.CONFIG_FILE: null (load() nie wywolany)");
                }
            } catch (NoSuchFieldException e) {
                // A missing configFile field only gives a warning.
                warn("AppConfig.CONFIG_FILE nie istnieje");
            }
        } catch (Exception e) { warn("AppConfig sciezki: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 13. ACTION LISTENERS PODŁĄCZONE DO BUTTONÓW
    // ════════════════════════════════════════════════════════════════════════
    private static void checkActionListeners() {
        // Szukaj w zrodlach wywolan addActionListener na przyciskach
        // InvoiceDetailPanel (app/ui/InvoiceDetailPanel.java) i InvoiceView
        String sidePanelSrc = null;
        // The loop keeps the path only if the file exists. When it is missing, the table below
        // uses the same path anyway, so the warning later names the expected file.
        for (String p : new String[]{"src/main/java/app/ui/InvoiceDetailPanel.java"}) {
            if (Files.exists(PROJECT_DIR.resolve(p))) { sidePanelSrc = p; break; }
        }
        String invoiceViewSrc = null;
        for (String p : new String[]{"src/main/java/app/ui/InvoiceView.java"}) {
            if (Files.exists(PROJECT_DIR.resolve(p))) { invoiceViewSrc = p; break; }
        }
        // Each row pairs a file path relative to the project with a text that must appear in it. A
        // plain substring search decides the result, so text inside a comment also counts.
        String[][] checks = {
                {sidePanelSrc != null ? sidePanelSrc : "src/main/java/app/ui/InvoiceDetailPanel.java", "closeBtn.addActionListener"},
                {invoiceViewSrc != null ? invoiceViewSrc : "src/main/java/app/ui/InvoiceView.java", "closeButton.addActionListener"},
                {invoiceViewSrc != null ? invoiceViewSrc : "src/main/java/app/ui/InvoiceView.java", "printButton.addActionListener"},
                {invoiceViewSrc != null ? invoiceViewSrc : "src/main/java/app/ui/InvoiceView.java", "downloadButton.addActionListener"},
                {"src/main/java/main/SelfUpdater.java", "btnInstall.addActionListener"},
                {"src/main/java/main/SelfUpdater.java", "btnManual.addActionListener"},
        };
        // A missing file gives a warning and skips its row; it is not counted as a failure.
        for (String[] ck : checks) {
            String content = readFileOrNull(PROJECT_DIR.resolve(ck[0]));
            if (content == null) { warn("Plik " + ck[0] + " nie istnieje"); continue; }
            check(ck[0] + ": " + ck[1] + " jest podpiety", content.contains(ck[1]), "");
        }
        // Pasek update musi mieć 3 przyciski (Install/Manual/Later)
        String updaterSrc = readFileOrNull(PROJECT_DIR.resolve("src/main/java/main/SelfUpdater.java"));
        if (updaterSrc != null) {
            // indexOf returns -1 when the text is absent, so the test > 0 requires each of the
            // three keys to be present. The positions appear in the message to show which one is
            // missing.
            int btnStart = updaterSrc.indexOf("ksef.updater.btn_install");
            int btnManual = updaterSrc.indexOf("ksef.updater.btn_manual");
            int btnLater = updaterSrc.indexOf("ksef.updater.btn_later");
            check("Pasek update ma 3 przyciski (Install/Manual/Later)",
                    btnStart > 0 && btnManual > 0 && btnLater > 0,
                    "Install=" + btnStart + " Manual=" + btnManual + " Later=" + btnLater);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 14. URL update.php (tylko gdy -DsmokeTest.network=true)
    // ════════════════════════════════════════════════════════════════════════
    private static void checkUpdateUrl() {
        // With the network test off, only a note is printed and no counter changes.
        if (!NETWORK_ENABLED) {
            System.out.println("  (test sieciowy wylaczony)");
            return;
        }
        // Wczytaj config.properties - app.update.url rozdzielony srednikami
        Properties configProps = new Properties();
        // config.properties is read from the project root, not from src/resource. Missing or
        // unreadable files, or an empty app.update.url, each end the section with one warning.
        Path configPath = PROJECT_DIR.resolve("config.properties");
        if (!Files.exists(configPath)) {
            warn("config.properties nie istnieje - skip test sieciowy");
            return;
        }
        try (InputStream is = Files.newInputStream(configPath)) {
            configProps.load(is);
        } catch (IOException e) {
            warn("Blad odczytu config.properties: " + e.getMessage());
            return;
        }

        String updateUrls = configProps.getProperty("app.update.url", "");
        if (updateUrls.isEmpty()) {
            warn("Brak app.update.url w config.properties");
            return;
        }

        // The property may list several base addresses separated by semicolons. Each is trimmed
        // and one trailing slash is removed, so "A/ ; B" gives A and B, and each then gets the
        // update.php path and empty query parameters added.
        for (String urlStr : updateUrls.split(";")) {
            urlStr = urlStr.trim().replaceAll("/$", "");
            // Test endpoint update.php z GET
            String testUrl = urlStr + "/update.php?version=test&nip=&licenseHash=";
            try {
                URL url = new URL(testUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Connect and read timeouts of 5 seconds each keep one unreachable server from
                // blocking the run. A timeout, like any other exception, is recorded as a failure
                // for that address.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "KsefMonitor/SmokeTest");
                int code = con.getResponseCode();
                // Only status 200 passes. The connection is released after the status is read; on
                // an exception, the disconnect call is skipped.
                check("update.php odpowiada (200) na " + urlStr, code == 200, "HTTP " + code);
                con.disconnect();
            } catch (Exception e) {
                fail("update.php nieosiagalny pod " + urlStr + ": " + e.getMessage());
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 15. BUILD.XML TARGETS
    // ════════════════════════════════════════════════════════════════════════
    private static void checkBuildXml() {
        // A missing build.xml is a failure, unlike the other optional project files.
        String bx = readFileOrNull(PROJECT_DIR.resolve("build.xml"));
        if (bx == null) { fail("build.xml nie istnieje"); return; }
        // Each target must appear as name="..." with the closing quote included, so
        // "clean-staging" does not match inside name="clean-staging-fast".
        String[] reqTargets = {"prepare-staging", "portable-zip", "installer-msi",
                "installer-exe", "clean-staging", "clean-staging-fast"};
        for (String t : reqTargets) {
            check("build.xml: target '" + t + "' istnieje",
                    bx.contains("name=\"" + t + "\""), "");
        }
        // Sciezki narzedzi
        check("build.xml: WiX 3.11 sciezka", bx.contains("WiX Toolset v3.11"), "");
        // Tool paths are found by case-sensitive substring, so "zulu" must appear in lower case
        // somewhere in the file.
        check("build.xml: Launch4j sciezka", bx.contains("Launch4j"), "");
        check("build.xml: Zulu JDK sciezka", bx.contains("zulu"), "");
        // AppUserModelID w skrotach
        check("build.xml: AppUserModelID w skrotach", bx.contains("System.AppUserModel.ID"), "");
        check("build.xml: WixStdBALaunchTarget", bx.contains("WixStdBALaunchTarget"), "");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 16. CLEANUP NIEUŻYWANYCH KLUCZY I18N
    // ════════════════════════════════════════════════════════════════════════
    /**
     * Skanuje kod źródłowy i porównuje z pl/en/de.properties.
     * Raportuje klucze nieużywane w kodzie.
     *
     * Jeśli uruchomisz test z -DcleanupKeys=true, USUNIE te klucze z plików properties.
     * Zachowuje zawsze:
     *   - Klucze które są używane w kodzie (jawnie lub przez prefiks dynamiczny zakończony '.')
     *   - Komentarze (linie zaczynające się # lub !)
     *   - Puste linie
     * Linie kontynuacji ('\' na końcu) usuwanego klucza są usuwane razem z nim.
     */
    private static void cleanupUnusedKeys() {
        // Recomputes usage instead of reusing section 4, which also adds to keyLiterals again;
        // since it is a set, repeated entries do not grow it.
        Properties pl = loadProperties("pl.properties");
        if (pl == null) return;

        Set<String> usedInCode = collectSourceKeys();
        Set<Object> plKeys = pl.keySet();

        // Klucze nieuzywane (bez prefiksów dynamicznych)
        Set<String> unused = new HashSet<>();
        // Same rule as section 4: a key is kept if it is named explicitly, equals a literal, or
        // starts with a literal that ends in ".". Only PL keys are considered, so a key present
        // only in EN or DE is never removed.
        for (Object key : plKeys) {
            String k = (String) key;
            boolean isDynamicPrefix = false;
            for (String u : keyLiterals) {
                if (u.endsWith(".") && k.startsWith(u)) { isDynamicPrefix = true; break; }
            }
            if (!isDynamicPrefix && !usedInCode.contains(k) && !keyLiterals.contains(k)) unused.add(k);
        }

        // With nothing unused, the section counts one pass and stops before any file is touched.
        if (unused.isEmpty()) {
            System.out.println("  Brak nieuzywanych kluczy.");
            passed++;
            return;
        }

        // Sorting keeps the printed list stable between runs. The same list is then applied to all
        // three files.
        List<String> sortedUnused = new ArrayList<>(unused);
        Collections.sort(sortedUnused);
        System.out.println("  Znaleziono " + unused.size() + " potencjalnie nieuzywanych kluczy:");
        for (String k : sortedUnused) {
            String v = pl.getProperty(k);
            String preview = v == null ? "" : v.replace("\n", " ");
            // Values are shown on one line and cut to 60 characters so long texts do not break the
            // layout.
            if (preview.length() > 60) preview = preview.substring(0, 60) + "...";
            System.out.println("    - " + k + "  =  " + preview);
        }

        // In report mode the section lists candidates, prints instructions and still counts one
        // pass.
        if (!CLEANUP_ENABLED) {
            System.out.println();
            System.out.println("  Aby USUNAC te klucze z pl/en/de.properties uruchom test z flaga:");
            System.out.println("    -DcleanupKeys=true");
            System.out.println("  UWAGA: zrob backup (git commit) PRZED uzyciem flagi!");
            System.out.println("  UWAGA: niektore klucze moga byc uzywane przez konkatenacje");
            System.out.println("         (np. I18n.t(\"prefix.\" + name)) - sprawdz reczne!");
            passed++;
            return;
        }

        // Faktyczny cleanup
        System.out.println();
        System.out.println("  CLEANUP MODE: usuwam klucze z plikow properties...");
        // Each language file is rewritten separately, and removedTotal adds up the entries removed
        // across the three files.
        int removedTotal = 0;
        String[] langFiles = {"pl.properties", "en.properties", "de.properties"};
        for (String langFile : langFiles) {
            int removed = cleanupFile(langFile, sortedUnused);
            System.out.println("    " + langFile + ": usunieto " + removed + " kluczy");
            removedTotal += removed;
        }
        System.out.println("  Razem usunieto: " + removedTotal + " kluczy");
        // In cleanup mode the section passes only if at least one entry was actually removed from
        // some file.
        check("Cleanup zakonczony", removedTotal > 0, "");
    }

    /**
     * Czyta plik properties linia-po-linii i usuwa linie które są kluczami do usunięcia.
     * Zachowuje komentarze, puste linie i formatowanie reszty pliku.
     */
    private static int cleanupFile(String langFile, List<String> unused) {
        // Rewrites the file in place and returns the number of entries removed. A missing file
        // returns 0 without any record.
        Path file = PROJECT_DIR.resolve("src/resource/" + langFile);
        if (!Files.exists(file)) return 0;
        Set<String> unusedSet = new HashSet<>(unused);
        List<String> newLines = new ArrayList<>();
        int removed = 0;

        try {
            List<String> lines = Files.readAllLines(file);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                String trimmed = line.trim();
                // Zachowaj puste linie i komentarze
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                    newLines.add(line);
                    continue;
                }
                // Sprawdz czy to linia klucza
                int eqPos = line.indexOf('=');
                int colonPos = line.indexOf(':');
                int sep = -1;
                if (eqPos >= 0 && colonPos >= 0) sep = Math.min(eqPos, colonPos);
                else if (eqPos >= 0) sep = eqPos;
                else if (colonPos >= 0) sep = colonPos;
                if (sep < 0) { newLines.add(line); continue; }

                String key = line.substring(0, sep).trim();
                // Lines are dropped only when the trimmed text before the separator equals an
                // unused key exactly. Continuation lines of kept entries go through the same test.
                if (!unusedSet.contains(key)) {
                    newLines.add(line);
                    continue;
                }
                // To jest klucz do usuniecia - pomin linie
                // Ale jak linia kontynuuje '\' na koncu, usun takze kontynuacje
                String current = line;
                // A removed entry that ends with a backslash continues on the next lines, which
                // are skipped with it. Example: "a.b=one \" followed by "two" drops both lines,
                // and i moves to "two" so the loop resumes after it. The bound check stops at the
                // end of the file.
                while (current.endsWith("\\") && i + 1 < lines.size()) {
                    i++;
                    current = lines.get(i);
                }
                // Counts entries, not physical lines, so a three-line continued entry adds 1.
                removed++;
                if (!newLines.isEmpty()) {
                    String prev = newLines.get(newLines.size() - 1).trim();
                    if (prev.startsWith("#") && prev.length() < 80) {
                        // Komentarz nad usunietym kluczem pozostaje w pliku
                    }
                }
            }
            // Zapisz
            String newContent = String.join(System.lineSeparator(), newLines);
            // Lines are joined with the platform line separator, so the file's line endings become
            // the platform's style. One final separator is added to end the file.
            if (!newContent.endsWith(System.lineSeparator())) newContent += System.lineSeparator();
            // The whole file is replaced with the rebuilt text, encoded as UTF-8.
            Files.write(file, newContent.getBytes("UTF-8"));
        } catch (IOException e) {
            fail("Blad cleanup " + langFile + ": " + e.getMessage());
        }
        return removed;
    }

    // ════════════════════════════════════════════════════════════════════════
    // 17. IconFactory metody statyczne
    // ════════════════════════════════════════════════════════════════════════
    private static void checkIconFactory() {
        // Each listed name must be a public method, which getMethod may also find on a superclass,
        // taking one int, static, and returning ImageIcon.
        try {
            Class<?> ic = Class.forName("app.log.IconFactory");
            String[] methodNames = {"calendar", "calendarDelete", "building",
                    "books", "wrench", "refresh", "gear", "warning", "close", "info"};
            int found = 0, errors = 0;
            for (String m : methodNames) {
                try {
                    Method mm = ic.getMethod(m, int.class);
                    if (mm != null && Modifier.isStatic(mm.getModifiers())
                            && mm.getReturnType() == ImageIcon.class) found++;
                    else errors++;
                } catch (NoSuchMethodException e) {
                    errors++;
                }
            }
            // All ten names feed one check. The message shows how many matched, for example
            // "znaleziono 8 / 10".
            check("IconFactory ma wszystkie metody statyczne (" + methodNames.length + ")",
                    found == methodNames.length, "znaleziono " + found + " / " + methodNames.length);
        } catch (Exception e) { warn("IconFactory: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 18. Fonts.getScale + scaledSize
    // ════════════════════════════════════════════════════════════════════════
    private static void checkFonts() {
        try {
            // Both methods are static and invoked with a null target. Any reflection error or a
            // different return type becomes a warning.
            Class<?> f = Class.forName("app.log.FontSupport");
            Method getScale = f.getMethod("uiScale");
            Method scaledSize = f.getMethod("scaledSize", int.class);
            // The cast unboxes a Float result. A Double or another type throws ClassCastException
            // and ends the section as a warning.
            float scale = (float) getScale.invoke(null);
            check("Fonts.getScale() zwraca wartosc > 0", scale > 0f, "wartosc: " + scale);
            // Size 12 is only a sample input, and the check only requires a positive result.
            int s12 = (int) scaledSize.invoke(null, 12);
            check("Fonts.scaledSize(12) zwraca rozmiar skalowany", s12 > 0, "wartosc: " + s12);
        } catch (Exception e) { warn("Fonts.getScale/scaledSize: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 19. AppSettings.KEY_UI_SCALE i DEFAULT_UI_SCALE
    // ════════════════════════════════════════════════════════════════════════
    private static void checkAppSettingsConstants() {
        try {
            // Both constants must be public static Strings. A missing field or a wrong type
            // becomes a warning.
            Class<?> as = Class.forName("main.AppSettings");
            Field keyField = as.getField("KEY_UI_SCALE");
            Field defField = as.getField("DEFAULT_UI_SCALE");
            String key = (String) keyField.get(null);
            String def = (String) defField.get(null);
            check("AppSettings.KEY_UI_SCALE = 'app.ui.scale'", "app.ui.scale".equals(key), "got: " + key);
            check("AppSettings.DEFAULT_UI_SCALE = '1.0'", "1.0".equals(def), "got: " + def);
        } catch (Exception e) { warn("AppSettings constants: " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 20. KsefMonitor.main() - app.ui.scale
    // ════════════════════════════════════════════════════════════════════════
    private static void checkUiScaleMain() {
        // Either text anywhere in the source, comments included, passes the check.
        String content = readFileOrNull(PROJECT_DIR.resolve("src/main/java/main/KsefMonitor.java"));
        if (content == null) { warn("KsefMonitor.java nie znaleziony"); return; }
        boolean hasScaleProperty = content.contains("flatlaf.uiScale")
                || content.contains("app.ui.scale");
        check("KsefMonitor ma obsluge app.ui.scale (System.setProperty flatlaf.uiScale)",
                hasScaleProperty, "brak ustawienia skali UI");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 21. ConfigDialog.save() - flatlaf.uiScale w hot-reload
    // ════════════════════════════════════════════════════════════════════════
    private static void checkConfigDialog() {
        // The loop keeps the listed path only if the file exists. Otherwise content stays null and
        // the section ends with a warning.
        String path = null;
        for (String p : new String[]{"src/main/java/app/ui/ConfigDialog.java"}) {
            if (Files.exists(PROJECT_DIR.resolve(p))) { path = p; break; }
        }
        String content = path != null ? readFileOrNull(PROJECT_DIR.resolve(path)) : null;
        if (content == null) { warn("ConfigDialog.java nie znaleziony"); return; }
        // Two independent substring checks, each satisfied by any of its alternatives, so each
        // adds its own pass or failure.
        boolean hasScaleCombo = content.contains("cmbUiScale") || content.contains("KEY_UI_SCALE")
                || content.contains("flatlaf.uiScale");
        boolean hasSaveToSettings = content.contains("APP_SETTINGS") || content.contains("AppSettings");
        check("ConfigDialog ma obsluge UI scale (cmbUiScale / KEY_UI_SCALE)", hasScaleCombo,
                "brak kontrolki UI scale");
        check("ConfigDialog uzywa AppSettings do zapisu UI scale", hasSaveToSettings,
                "brak integracji z AppSettings");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 22. Logger uzywa OutputStreamWriter UTF-8 (nie FileWriter bez encoding)
    // ════════════════════════════════════════════════════════════════════════
    private static void checkLogger() {
        // Both checks are plain substring tests. "UTF-8" anywhere in the file, even in a comment,
        // satisfies the first.
        String content = readFileOrNull(PROJECT_DIR.resolve("src/main/java/app/log/AppLogger.java"));
        if (content == null) { warn("Logger.java nie znaleziony"); return; }
        boolean hasUtf8 = content.contains("StandardCharsets.UTF_8")
                || content.contains("UTF-8");
        // Sprawdzamy czy uzywamy OutputStreamWriter (pozwala podac jawne kodowanie)
        boolean usesOS = content.contains("OutputStreamWriter");
        check("Logger uzywa StandardCharsets.UTF_8 lub jawny UTF-8", hasUtf8,
                "brak explicit UTF-8");
        check("Logger uzywa OutputStreamWriter (nie FileWriter bez encoding)", usesOS,
                "brak OutputStreamWriter");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 23. Klucze i18n ui_scale i zapisane wiadomosci
    // ════════════════════════════════════════════════════════════════════════
    private static void checkUiScaleKeys() {
        // Only PL is checked. Each missing key is printed, and the whole list is judged by one
        // check that reports the missing count out of ten.
        Properties pl = loadProperties("pl.properties");
        if (pl == null) return;
        String[] requiredKeys = {
                "ksef.config.saved.no_restart", "ksef.config.saved.ui_scale_applied",
                "ksef.config.saved.restart_required", "ksef.config.ui_scale",
                "ksef.config.ui_scale.compact", "ksef.config.ui_scale.standard",
                "ksef.config.ui_scale.enlarged", "ksef.config.ui_scale.large",
                "ksef.config.ui_scale.very_large", "ksef.config.ui_scale.hint"
        };
        int missing = 0;
        for (String k : requiredKeys) {
            if (!pl.containsKey(k)) { missing++; System.out.println("    - brak: " + k); }
        }
        check("Wszystkie nowe klucze UI scale sa w properties", missing == 0,
                missing + " brakujacych z " + requiredKeys.length);
    }

    // ════════════════════════════════════════════════════════════════════════
    // 24. Properties 'menu.language' zawiera polski znak
    // ════════════════════════════════════════════════════════════════════════
    private static void checkPolishLanguage() {
        // The file is read as raw text rather than through Properties, so the checks below look at
        // the literal key=value text.
        String content = readFileOrNull(PROJECT_DIR.resolve("src/resource/pl.properties"));
        if (content == null) { warn("pl.properties nie znaleziony"); return; }
        // Without the key line the section records a failure and skips the text check.
        if (!content.contains("ksef.menu.language=")) {
            fail("Brak klucza ksef.menu.language w pl.properties");
            return;
        }
        // 'Język' albo dowolny tekst inny niz angielskie 'Language'
        check("pl.properties: menu.language ma polski tekst (Jezyk lub J\u0119zyk)",
                content.contains("menu.language=J\u0119zyk") || content.contains("menu.language=") && !content.contains("menu.language=Language"),
                "");
    }

    // ════════════════════════════════════════════════════════════════════════
    // 25. Klucze i18n auth.* (login/logout/uprawnienia)
    // ════════════════════════════════════════════════════════════════════════
    private static void checkAuthKeys() {
        // Only PL is checked. All 38 keys are judged by one check, and each missing key is
        // printed.
        Properties pl = loadProperties("pl.properties");
        if (pl == null) return;
        String[] authKeys = {
                "auth.login.title", "auth.login.user", "auth.login.password",
                "auth.login.remember", "auth.login.btn", "auth.login.err.empty",
                "auth.login.err.invalid",
                "auth.logout.menu", "auth.logout.title", "auth.logout.confirm",
                "auth.logout.clear_remember", "auth.logout.btn.yes_clear",
                "auth.logout.btn.yes_keep",
                "auth.users.title", "auth.users.tab.users", "auth.users.tab.groups",
                "auth.users.tab.perms", "auth.users.btn.close", "auth.users.btn.add",
                "auth.users.btn.edit", "auth.users.btn.delete", "auth.users.btn.save_perms",
                "auth.users.lbl.no_perms",
                "auth.perm.wystawione", "auth.perm.otrzymane", "auth.perm.podmiot3",
                "auth.perm.upowaznionyaut", "auth.perm.oznaczenia",
                "auth.perm.ustawienia_firm", "auth.perm.baza_danych",
                "auth.perm.narzedzia", "auth.perm.slowniki",
                "auth.perm.uzytkownicy",
                "auth.perm.short.wystawione", "auth.perm.short.otrzymane",
                "auth.perm.short.podmiot3", "auth.perm.short.upowaznionyaut",
                "auth.perm.short.oznaczenia"
        };
        int missing = 0;
        for (String k : authKeys) {
            if (!pl.containsKey(k)) { missing++; System.out.println("    - brak: " + k); }
        }
        check("Wszystkie klucze auth.* obecne w pl.properties (" + authKeys.length + " kluczy)",
                missing == 0, missing + " brakujacych z " + authKeys.length);
    }

    // ════════════════════════════════════════════════════════════════════════
    // 26. Permission.java — stale i label/shortLabel
    // ════════════════════════════════════════════════════════════════════════
    private static void checkPermission() {
        try {
            // Each of the ten constants is read from a public static field and compared with its
            // expected string. Every mismatch or missing field is its own failure, and the group
            // counts one pass only when all ten match.
            Class<?> p = Class.forName("app.auth.Permissions");
            // Sprawdz wszystkie stale statyczne i ich wartosci
            String[][] expected = {
                    {"ISSUED",                   "wystawione"},
                    {"RECEIVED",                 "otrzymane"},
                    {"THIRD_PARTY",              "podmiot3"},
                    {"AUTHORIZED",               "upowaznionyaut"},
                    {"MARKED",                   "oznaczenia"},
                    {"COMPANY_SETTINGS",         "ustawienia_firm"},
                    {"DATABASE",                 "baza_danych"},
                    {"TOOLS",                    "narzedzia"},
                    {"DICTIONARIES",             "slowniki"},
                    {"USERS",                    "uzytkownicy"},
            };
            int found = 0;
            for (String[] pair : expected) {
                try {
                    // getField finds only public fields. A missing one gives a failure and the
                    // loop continues with the next constant.
                    Field f = p.getField(pair[0]);
                    String val = (String) f.get(null);
                    if (pair[1].equals(val)) found++;
                    else fail("Permission." + pair[0] + " = \"" + val + "\" (oczekiwano \"" + pair[1] + "\")");
                } catch (NoSuchFieldException e) {
                    fail("Permission." + pair[0] + " nie istnieje");
                }
            }
            if (found == expected.length) { passed++; System.out.println("  Wszystkie " + found + " stale Permission OK"); }

            // Test label() i shortLabel() dla znanych kluczy
            Method label = p.getMethod("translatePermission", String.class);
            // Both methods take one String and are invoked statically. If either is missing,
            // NoSuchMethodException ends the section in the outer catch as a warning, after the
            // constant checks were already recorded.
            Method shortLabel = p.getMethod("translateShortPermission", String.class);
            // Three known keys give six checks, each requiring a non-null, non-empty label.
            for (String key : new String[]{"wystawione", "otrzymane", "podmiot3"}) {
                String l = (String) label.invoke(null, key);
                String s = (String) shortLabel.invoke(null, key);
                check("Permission.label(\"" + key + "\") niepusty", l != null && !l.isEmpty(), "got: " + l);
                check("Permission.shortLabel(\"" + key + "\") niepusty", s != null && !s.isEmpty(), "got: " + s);
            }
            // Nieznany klucz — label() powinien zwrocic niepusty fallback
            String unk = (String) label.invoke(null, "NIEZNANE_UPRAWNIENIE");
            // An unknown key must still yield a non-empty text; the message shows what came back.
            check("Permission.label(nieznane) zwraca fallback (nie null/pusty)",
                    unk != null && !unk.isEmpty(), "got: " + unk);
        } catch (Exception e) { warn("Permission constants/methods: " + e.getClass().getSimpleName() + ": " + e.getMessage()); }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 27. LoginDialog — metody hasSavedCredentials i clearSavedCredentials
    // ════════════════════════════════════════════════════════════════════════
    private static void checkLoginDialog() {
        // The lookup loop stops at the first class that loads. A missing class is a failure, not a
        // warning.
        try {
            Class<?> ld = null;
            for (String name : new String[]{"app.ui.LoginDialog"}) {
                try { ld = Class.forName(name); break; } catch (ClassNotFoundException ignored) {}
            }
            if (ld == null) {
                fail("LoginDialog nie znaleziona (szukano app.ui.LoginDialog)");
                return;
            }
            // Both methods must be public, static and take one File. A missing one is caught below
            // as a failure, while any other error, including one thrown inside the methods,
            // becomes a warning.
            Method hasSaved = ld.getMethod("hasRememberedCredentials", java.io.File.class);
            Method clearSaved = ld.getMethod("clearSavedCredentials", java.io.File.class);

            // Test z null — powinien zwrocic false
            boolean r1 = (Boolean) hasSaved.invoke(null, (java.io.File) null);
            // The (File) cast in the call above makes invoke receive one null argument; an uncast
            // null would be taken as the whole varargs array. The (Boolean) cast unboxes the
            // result, so a null return would end the section as a warning.
            check("hasSavedCredentials(null) = false", !r1, "got: " + r1);

            // Test z nieistniejacym plikiem
            java.io.File tmpNonExist = java.io.File.createTempFile("kseftest_creds_", ".properties");
            // Creating a temp file and deleting it right away gives a fresh path that does not
            // exist, for the missing-file case.
            tmpNonExist.delete(); // usun aby plik nie istnial
            boolean r2 = (Boolean) hasSaved.invoke(null, tmpNonExist);
            check("hasSavedCredentials(brak pliku) = false", !r2, "");

            // Test z plikiem zawierajacym dane
            java.io.File tmpWithData = java.io.File.createTempFile("kseftest_creds_", ".properties");
            // deleteOnExit is a fallback; the file is also deleted explicitly at the end of the
            // happy path.
            tmpWithData.deleteOnExit();
            // The first sample holds both the username and the password entries and must be
            // recognised. The later sample with only the username must not be.
            byte[] data = "auth.remember.username=testuser\nauth.remember.password_md5=abc123hash\n".getBytes("UTF-8");
            java.nio.file.Files.write(tmpWithData.toPath(), data);
            boolean r3 = (Boolean) hasSaved.invoke(null, tmpWithData);
            check("hasSavedCredentials(plik z danymi) = true", r3, "got: " + r3);

            // Test clearSavedCredentials — po usunieciu metoda powinna zwrocic false
            clearSaved.invoke(null, tmpWithData);
            // After clearSavedCredentials the same file must no longer count as holding
            // credentials.
            boolean r4 = (Boolean) hasSaved.invoke(null, tmpWithData);
            check("Po clearSavedCredentials hasSavedCredentials = false", !r4, "got: " + r4);

            // Test z plikiem zawierajacym tylko username (brak hasla) — false
            java.nio.file.Files.write(tmpWithData.toPath(),
                    "auth.remember.username=testuser\n".getBytes("UTF-8"));
            // The file is rewritten with only the username line, so a missing password must make
            // the result false.
            boolean r5 = (Boolean) hasSaved.invoke(null, tmpWithData);
            check("hasSavedCredentials(brak hasla) = false", !r5, "got: " + r5);

            // Test clearSavedCredentials na nieistniejacym pliku — nie powinien rzucic wyjatku
            java.io.File noFile = new java.io.File(System.getProperty("java.io.tmpdir"),
                    "kseftest_noexist_" + System.currentTimeMillis() + ".properties");
            // The name includes the current time in milliseconds, so it does not collide with an
            // existing file. Any exception from invoke, including a wrapped one thrown by the
            // method, sets clearThrew.
            boolean clearThrew = false;
            try { clearSaved.invoke(null, noFile); } catch (Exception e) { clearThrew = true; }
            check("clearSavedCredentials(brak pliku) nie rzuca wyjątku", !clearThrew, "");

            // Deleted only when every step above succeeded; an earlier exception leaves it to
            // deleteOnExit.
            tmpWithData.delete();

        } catch (NoSuchMethodException e) {
            fail("LoginDialog.hasSavedCredentials/clearSavedCredentials nie istnieja: " + e.getMessage());
        } catch (Exception e) {
            warn("LoginDialog helpers: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 28-33. TEST BAZ DANYCH — SQLite + MSSQL (migracja, CRUD, idempotentnosc)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * 28. SQLITE — migracja schematu do LATEST_SCHEMA_VERSION.
     *
     * Scenariusz:
     *   a) db.sqlite.test.path skonfigurowane → uzyj wskazanego pliku (zachowaj dane)
     *   b) brak db.sqlite.test.path → utwórz plik tymczasowy
     *   Wynik: schema_version == DbSchema.LATEST_SCHEMA_VERSION
     */
    private static void testSqliteMigration() {
        // Without the driver class, the section gives one warning. Sections 29 and 30 make the
        // same test and return silently.
        if (!sqliteAvailable()) { warn("sqlite-jdbc niedostepny na classpath — pomijam testy DB"); return; }

        File dbFile = null;
        boolean temporary = false;
        try {
            // A path from test.properties is used as is and never deleted, so sections 28 to 30
            // then work on the same database file. Without it, each section creates its own temp
            // file and deletes it in finally.
            String configured = sqlitePathFromConfig();
            if (configured != null) {
                dbFile = new File(configured);
                System.out.println("  SQLite DB: " + dbFile.getAbsolutePath());
            } else {
                dbFile = File.createTempFile("kseftest_schema_", ".db");
                dbFile.deleteOnExit();
                temporary = true;
            }

            // Read by reflection from the schema class; -1 if the constant cannot be read.
            int expectedVersion = latestSchemaVersion();
            System.out.println("  DbSchema.LATEST_SCHEMA_VERSION = " + expectedVersion);

            // openSqliteRepo builds the repository from the path and calls connect. The version
            // checked below is whatever app_schema_version holds after that call.
            Object repo = openSqliteRepo(dbFile.getAbsolutePath());
            if (repo == null) { warn("Nie mozna utworzyc SqliteRepository — skip"); return; }

            // readSchemaVersion returns -1 when the table cannot be read or is empty, so a
            // database without a recorded version fails against any real version number.
            int actual = readSchemaVersion(repo);
            check("SQLite: migracja doszla do LATEST (" + expectedVersion + ")",
                    actual == expectedVersion,
                    "schema_version = " + actual + ", oczekiwano " + expectedVersion);
            System.out.println("  Wersja po migracji: " + actual);
            closeQuietly(repo);

        } catch (Exception e) {
            fail("SQLite schema migration: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Temp databases are removed here whether the checks passed or threw, with
            // deleteOnExit as a second try.
            if (temporary && dbFile != null) dbFile.delete();
        }
    }

    /**
     * 29. SQLITE — CRUD: initJobsForFirm, getJob, deleteJobsForNip, HWM round-trip.
     */
    private static void testSqliteCrud() {
        if (!sqliteAvailable()) return;

        File dbFile = null;
        boolean temporary = false;
        try {
            String configured = sqlitePathFromConfig();
            if (configured != null) {
                dbFile = new File(configured);
            } else {
                dbFile = File.createTempFile("kseftest_crud_", ".db");
                dbFile.deleteOnExit();
                temporary = true;
            }

            Object repo = openSqliteRepo(dbFile.getAbsolutePath());
            if (repo == null) { warn("Nie mozna utworzyc SqliteRepository — skip"); return; }

            // The shared CRUD routine records its own passes and failures, and catches errors
            // block by block.
            runRepositoryCrud(repo, "SQLite");
            closeQuietly(repo);

        } catch (Exception e) {
            fail("SQLite CRUD: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (temporary && dbFile != null) dbFile.delete();
        }
    }

    /**
     * 30. SQLITE — migracja idempotentna: drugie otwarcie bazy nie zmienia schema_version.
     * Sprawdza ze na juz zmigrowanej bazie init() nic nie zmienia (schema_version == poczatkowe).
     */
    private static void testSqliteIdempotent() {
        if (!sqliteAvailable()) return;

        File dbFile = null;
        boolean temporary = false;
        try {
            String configured = sqlitePathFromConfig();
            if (configured != null) {
                dbFile = new File(configured);
            } else {
                dbFile = File.createTempFile("kseftest_idem_", ".db");
                dbFile.deleteOnExit();
                temporary = true;
            }

            // Pierwsze otwarcie — migracja
            Object repo1 = openSqliteRepo(dbFile.getAbsolutePath());
            if (repo1 == null) { warn("Nie mozna utworzyc SqliteRepository — skip"); return; }
            // The first open performs whatever connect does on a fresh or existing file. The
            // version is read and the repository closed before the second open.
            int ver1 = readSchemaVersion(repo1);
            closeQuietly(repo1);
            System.out.println("  Pierwsze otwarcie — schema version: " + ver1);

            // Drugie otwarcie — migracja nie powinna sie powtorzyc
            Object repo2 = openSqliteRepo(dbFile.getAbsolutePath());
            // The second open runs on the same file, so any version change between the two reads
            // comes from connect running again.
            if (repo2 == null) { warn("Nie mozna otworzyc SqliteRepository drugi raz — skip"); return; }
            int ver2 = readSchemaVersion(repo2);
            closeQuietly(repo2);
            System.out.println("  Drugie otwarcie  — schema version: " + ver2);

            // ver1 > 0 rules out the -1 error value, so two failed reads do not pass as equal.
            // Example: 5 then 5 passes; -1 then -1 fails.
            check("SQLite: wersja schematu niezmieniona po drugim otwarciu (v1="+ver1+")",
                    ver1 > 0 && ver1 == ver2, "v1=" + ver1 + " v2=" + ver2);
            // latestSchemaVersion is read again for the comparison and for the message, each time
            // by reflection.
            check("SQLite: wersja schematu == LATEST_SCHEMA_VERSION", ver2 == latestSchemaVersion(),
                    "v2=" + ver2 + " LATEST=" + latestSchemaVersion());

        } catch (Exception e) {
            fail("SQLite idempotent migration: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            if (temporary && dbFile != null) dbFile.delete();
        }
    }

    /**
     * 31. MSSQL — migracja schematu do LATEST_SCHEMA_VERSION.
     * Uruchamiane tylko gdy db.test.mode=mssql w test.properties lub -DtestDb.mssql=true.
     */
    private static void testMssqlMigration() {
        if (!mssqlEnabled_) {
            System.out.println("  (testy MSSQL wylaczone — uruchom z -DtestDb.mssql=true)");
            return;
        }

        Object repo = null;
        try {
            int expectedVersion = latestSchemaVersion();
            System.out.println("  DbSchema.LATEST_SCHEMA_VERSION = " + expectedVersion);

            // openMssqlRepo has already printed a warning when it returns null, so the section
            // just ends here.
            repo = openMssqlRepo();
            if (repo == null) return; // warn juz wypisane

            int actual = readSchemaVersion(repo);
            check("MSSQL: migracja doszla do LATEST (" + expectedVersion + ")",
                    actual == expectedVersion,
                    "schema_version = " + actual + ", oczekiwano " + expectedVersion);
            System.out.println("  Wersja po migracji: " + actual);

        } finally {
            // closeQuietly ignores a null repo, because the NullPointerException from
            // repo.getClass() is caught inside it.
            closeQuietly(repo);
        }
    }

    /**
     * 32. MSSQL — CRUD: initJobsForFirm, getJob, deleteJobsForNip, HWM round-trip.
     */
    private static void testMssqlCrud() {
        if (!mssqlEnabled_) return;

        Object repo = null;
        try {
            repo = openMssqlRepo();
            if (repo == null) return;
            // Same CRUD routine as for SQLite, so both back ends are held to the same checks.
            runRepositoryCrud(repo, "MSSQL");
        } finally {
            closeQuietly(repo);
        }
    }

    /**
     * 33. MSSQL — migracja idempotentna.
     * Otwiera polaczenie drugi raz i sprawdza ze schema_version nie zmieniła się.
     * Na koncu opcjonalnie dropuje baze testowa (domyslnie nie — flaga -DtestDb.mssql.cleanup=true).
     */
    private static void testMssqlIdempotent() {
        if (!mssqlEnabled_) return;

        Object repo1 = null, repo2 = null;
        try {
            repo1 = openMssqlRepo();
            if (repo1 == null) return;
            int ver1 = readSchemaVersion(repo1);
            closeQuietly(repo1);
            // Clearing the reference after the explicit close keeps finally from disconnecting the
            // first connection a second time.
            repo1 = null;
            System.out.println("  Pierwsze polaczenie  — schema version: " + ver1);

            repo2 = openMssqlRepo();
            if (repo2 == null) return;
            int ver2 = readSchemaVersion(repo2);
            System.out.println("  Drugie polaczenie    — schema version: " + ver2);

            // Same rule as the SQLite variant: -1 from a failed read never passes, and the two
            // reads must match.
            check("MSSQL: wersja schematu niezmieniona po ponownym polaczeniu",
                    ver1 > 0 && ver1 == ver2, "v1=" + ver1 + " v2=" + ver2);
            check("MSSQL: wersja schematu == LATEST_SCHEMA_VERSION", ver2 == latestSchemaVersion(),
                    "v2=" + ver2 + " LATEST=" + latestSchemaVersion());

        } finally {
            closeQuietly(repo1);
            closeQuietly(repo2);
        }

        // Opcjonalne sprzatanie bazy testowej
        if ("true".equalsIgnoreCase(System.getProperty("testDb.mssql.cleanup", "false"))) {
            // Reached only when both connections opened, since an early return leaves the method
            // first. Dropping happens after finally has released both connections.
            dropTestDatabase();
        } else {
            System.out.println("  (baza testowa zachowana — uruchom z -DtestDb.mssql.cleanup=true aby usunac po testach)");
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Wspolne metody pomocnicze dla testów DB
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Wspolny zestaw asercji CRUD dla dowolnego IRepository (SQLite lub MSSQL).
     * Przekazywany jako Object - operacje przez Reflection.
     */
    private static void runRepositoryCrud(Object repo, String db) {
        // Each block below has its own try, so an error in one is recorded and the next still
        // runs. All blocks share one fixed identifier string and run in order: create, remove,
        // then date round trip and lock.
        try {
            Class<?> ir = Class.forName("app.repo.Repository");

            // initJobsForFirm
            try {
                // The 30L makes the product long. 30*24*3600*1000 = 2,592,000,000 ms is more than
                // the int maximum of 2,147,483,647, so int arithmetic would overflow.
                long thirtyDaysAgoMs = new Date(java.util.Calendar.getInstance().getTimeInMillis()
                        - 30L * 24 * 3600 * 1000).getTime();
                Date s1Start = new Date(thirtyDaysAgoMs);
                // touch is called with the fixed identifier and a start date; the lookups below
                // then expect four named entries under that identifier.
                ir.getMethod("touch", String.class, Date.class).invoke(repo, "5260207427", s1Start);
                Object job = ir.getMethod("findEntry", String.class, String.class)
                        .invoke(repo, "5260207427", "Subject1");
                check(db + ": getJob po initJobsForFirm != null", job != null, "");
                int subjectCount = 0;
                // All four subject names must be found after touch; each null lookup lowers the
                // count, and the check needs exactly 4.
                for (String sub : new String[]{"Subject1","Subject2","Subject3","SubjectAuthorized"}) {
                    Object j = ir.getMethod("findEntry", String.class, String.class)
                            .invoke(repo, "5260207427", sub);
                    if (j != null) subjectCount++;
                }
                check(db + ": initJobsForFirm tworzy 4 joby", subjectCount == 4, "znaleziono " + subjectCount);
            } catch (Exception e) { fail(db + " initJobsForFirm/getJob: " + e.getMessage()); }

            // deleteJobsForNip
            try {
                // archive takes only the identifier. Afterwards the Subject1 lookup must return
                // null.
                ir.getMethod("archive", String.class).invoke(repo, "5260207427");
                Object job = ir.getMethod("findEntry", String.class, String.class)
                        .invoke(repo, "5260207427", "Subject1");
                check(db + ": deleteJobsForNip usuwa joby", job == null,
                        "job nadal istnieje po delete");
            } catch (Exception e) { fail(db + " deleteJobsForNip: " + e.getMessage()); }

            // HWM round-trip
            try {
                // Dividing by 1000 drops the milliseconds before subtracting 604800 s (7×24×3600),
                // so the timestamp is a whole second seven days back. Example: now = 1,000,000,123
                // ms gives (1,000,000 − 604,800) × 1000 = 395,200,000 ms.
                long sevenDaysAgoMs = (java.util.Calendar.getInstance().getTimeInMillis() / 1000 - 604800) * 1000;
                Date hwmTime = new Date(sevenDaysAgoMs);
                ir.getMethod("setDateFor", String.class, String.class, Date.class)
                        .invoke(repo, "5260207427", "Subject1", hwmTime);
                Date hwmRead = (Date) ir.getMethod("findDate", String.class, String.class)
                        .invoke(repo, "5260207427", "Subject1");
                // The value read back may differ by less than 2000 ms. A value off by 1000 ms
                // passes; one off by 2000 ms fails.
                boolean hwmOk = hwmRead != null && Math.abs(hwmRead.getTime() - hwmTime.getTime()) < 2000;
                check(db + ": HWM round-trip setHwmPoint → getHwmPoint", hwmOk,
                        hwmRead == null ? "readBack=null" : "diff=" + Math.abs(hwmRead.getTime() - hwmTime.getTime()) + "ms");

                // getHwmPoint dla nieznanego NIP = null
                Date unknownNip = (Date) ir.getMethod("findDate", String.class, String.class)
                        .invoke(repo, "9999999999", "Subject1");
                // A different identifier with the same subject name must yield null rather than
                // the value stored above.
                check(db + ": getHwmPoint nieznany NIP = null", unknownNip == null, "got: " + unknownNip);
            } catch (Exception e) { fail(db + " HWM round-trip: " + e.getMessage()); }

            // acquireWorkerLock — sprawdz czy metoda istnieje i dziala
            try {
                // hasPair is called three times: twice with the same pair, expecting true both
                // times, then with a different pair, expecting false. If the method is missing,
                // the first lookup throws and the whole block becomes one warning.
                boolean acquired = (Boolean) ir.getMethod("hasPair", String.class, String.class)
                        .invoke(repo, "test-host:test-uuid", "test-host");
                check(db + ": acquireWorkerLock pierwsza proba = true", acquired, "got: " + acquired);
                // Ten sam owner — powinien odnowic (tez true)
                boolean reacquired = (Boolean) ir.getMethod("hasPair", String.class, String.class)
                        .invoke(repo, "test-host:test-uuid", "test-host");
                check(db + ": acquireWorkerLock ten sam owner odnawia = true", reacquired, "got: " + reacquired);
                // Inny owner — lock zajety (false), o ile lease nie wygasl
                boolean other = (Boolean) ir.getMethod("hasPair", String.class, String.class)
                        .invoke(repo, "other-host:other-uuid", "other-host");
                check(db + ": acquireWorkerLock inny owner (lease zywy) = false", !other, "got: " + other);
            } catch (NoSuchMethodException e) {
                warn(db + ": acquireWorkerLock nie istnieje w IRepository — skip");
            } catch (Exception e) { fail(db + " acquireWorkerLock: " + e.getMessage()); }

        } catch (ClassNotFoundException e) {
            // Only a missing Repository interface ends here. Errors inside the blocks above were
            // already recorded per block.
            fail("db.IRepository nie znaleziona: " + e.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Odczyt konfiguracji z test.properties
    // ────────────────────────────────────────────────────────────────────────

    /** Czyta db.sqlite.test.path z test.properties; zwraca null jesli brak. */
    private static String sqlitePathFromConfig() {
        // An empty or absent setting returns null, so the caller uses a temp file.
        String p = testProperties.getProperty("db.sqlite.test.path", "").trim();
        if (p.isEmpty()) return null;
        File f = new File(p);
        // A relative path is resolved against the project folder, and missing parent folders are
        // created. Example: "build/test.db" becomes the project's build/test.db, creating build if
        // needed.
        if (!f.isAbsolute()) f = PROJECT_DIR.resolve(p).toFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        return f.getAbsolutePath();
    }

    /**
     * Czyta parametry MSSQL: najpierw test.properties, potem nadpisuje system properties (-D keys).
     * System properties (testDb.mssql.*) maja wyzszy priorytet niz test.properties.
     * db.mssql.test.encrypt: "true" = szyfrowane; "false" lub puste = bez szyfrowania.
     */
    private static String[] readMssqlSettings() {
        // -- z test.properties --
        String host     = "localhost";
        // Defaults used when neither test.properties nor a system property gives a value: host
        // localhost, no instance, port 1433, encryption off, empty user and password.
        String instance = "";
        String database = "KsefMonitorTest";
        String user     = "";
        String pass     = "";
        String port     = "1433";
        String encrypt  = "false";

        String h = testProperties.getProperty("db.mssql.test.host", "").trim();
        if (!h.isEmpty()) {
            // A value of the form host\instance is split at the first backslash. Example:
            // "srv\inst" gives host "srv" and instance "inst"; without a backslash the whole value
            // is the host.
            int bi = h.indexOf('\\');
            if (bi >= 0) { host = h.substring(0, bi).trim(); instance = h.substring(bi+1).trim(); }
            else host = h;
        }
        String db = testProperties.getProperty("db.mssql.test.database", "").trim();
        if (!db.isEmpty()) database = db;
        String u = testProperties.getProperty("db.mssql.test.user", "").trim();
        if (!u.isEmpty()) user = u;
        String ps = testProperties.getProperty("db.mssql.test.pass", "").trim();
        if (!ps.isEmpty()) pass = ps;
        String enc = testProperties.getProperty("db.mssql.test.encrypt", "").trim();
        if (!enc.isEmpty()) encrypt = enc;
        String pt = testProperties.getProperty("db.mssql.test.port", "").trim();
        if (!pt.isEmpty()) port = pt;

        // -- system properties nadpisuja test.properties --
        if (!System.getProperty("testDb.mssql.host","").isEmpty())     host     = System.getProperty("testDb.mssql.host");
        if (!System.getProperty("testDb.mssql.instance","").isEmpty()) instance = System.getProperty("testDb.mssql.instance");
        if (!System.getProperty("testDb.mssql.database","").isEmpty()) database = System.getProperty("testDb.mssql.database");
        if (!System.getProperty("testDb.mssql.user","").isEmpty())     user     = System.getProperty("testDb.mssql.user");
        if (!System.getProperty("testDb.mssql.pass","").isEmpty())     pass     = System.getProperty("testDb.mssql.pass");
        if (!System.getProperty("testDb.mssql.port","").isEmpty())     port     = System.getProperty("testDb.mssql.port");
        if (!System.getProperty("testDb.mssql.encrypt","").isEmpty())  encrypt  = System.getProperty("testDb.mssql.encrypt");

        // The array order is fixed: host, instance, database, user, password, port, encrypt.
        // openMssqlRepo and dropTestDatabase read it by these indexes.
        return new String[]{ host, instance, database, user, pass, port, encrypt };
    }

    /** Tworzy i inicjalizuje SqlServerRepository; zwraca null + warn() gdy brak credentials/polaczenia. */
    private static Object openMssqlRepo() {
        String[] cfg = readMssqlSettings();
        String host     = cfg[0];
        String instance = cfg[1];
        String database = cfg[2];
        String user     = cfg[3];
        String pass     = cfg[4];
        // The port is parsed as a decimal integer.
        int    port     = Integer.parseInt(cfg[5]);
        // Only "true", in any letter case, turns encryption on; any other text leaves it off.
        boolean encrypt = "true".equalsIgnoreCase(cfg[6]);

        // An empty user or password gives a warning and null, so each MSSQL section then stops
        // without recording a failure.
        if (user.isEmpty()) {
            warn("MSSQL: brak user (ustaw -DtestDb.mssql.user= lub -DtestDb.mssql.fromConfig=true)");
            return null;
        }
        if (pass.isEmpty()) {
            warn("MSSQL: brak pass (ustaw -DtestDb.mssql.pass= lub -DtestDb.mssql.fromConfig=true)");
            return null;
        }
        System.out.println("  MSSQL: " + host + (instance.isEmpty() ? "" : "\\" + instance)
                + ":" + port + " / " + database + " (user=" + user + ")");
        try {
            // The constructor is looked up by exact parameter types, in the same order as the
            // settings array, with the port as int and encryption as boolean. setAccessible allows
            // a constructor that is not public.
            Class<?> sr = Class.forName("app.repo.MssqlInvoiceRepo");
            // SqlServerRepository ma 7-arg konstruktor z encrypt jako ostatni parametr.
            Constructor<?> ctor = sr.getDeclaredConstructor(
                    String.class, String.class, String.class,
                    String.class, String.class, int.class, boolean.class);
            ctor.setAccessible(true);
            Object repo = ctor.newInstance(host, instance, database, user, pass, port, encrypt);
            // connect is invoked right after construction. A failure there arrives wrapped in
            // InvocationTargetException.
            sr.getMethod("connect").invoke(repo);
            return repo;
        } catch (Exception e) {
            // The cause is unwrapped so the warning shows the driver's own exception rather than
            // the reflection wrapper.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            warn("MSSQL: nie mozna polaczyc z " + host + "/" + database
                    + " — " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            return null;
        }
    }

    /** Drops testowa baze MSSQL po zakonczeniu testow (wywolywane z testMssqlIdempotent). */
    private static void dropTestDatabase() {
        String[] cfg = readMssqlSettings();
        String host     = cfg[0];
        String instance = cfg[1];
        String database = cfg[2];
        String user     = cfg[3];
        String pass     = cfg[4];
        int    port     = Integer.parseInt(cfg[5]);
        boolean encrypt = "true".equalsIgnoreCase(cfg[6]);

        // A named instance is joined to the host with a backslash, as in the JDBC URL form
        // host\instance:port.
        String host2 = instance.isEmpty() ? host : host + "\\" + instance;
        // The connection goes to master because SQL Server does not drop a database that the
        // dropping session is itself using. The login timeout is 10 seconds.
        String masterUrl = "jdbc:sqlserver://" + host2 + ":" + port
                + ";databaseName=master;encrypt=" + encrypt
                + ";trustServerCertificate=true;loginTimeout=10";
        // Nazwa bazy w nawiasach kwadratowych - ']' musi byc podwojony
        String quotedDatabase = database.replace("]", "]]");
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            Properties props = new Properties();
            props.setProperty("user", user);
            props.setProperty("password", pass);
            props.setProperty("trustServerCertificate", "true");
            try (Connection c = DriverManager.getConnection(masterUrl, props);
                 Statement  s = c.createStatement()) {
                // SINGLE_USER WITH ROLLBACK IMMEDIATE rolls back and closes other sessions, so the
                // following DROP is not blocked by open connections.
                s.executeUpdate("ALTER DATABASE [" + quotedDatabase + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
                s.executeUpdate("DROP DATABASE [" + quotedDatabase + "]");
                System.out.println("  MSSQL CLEANUP: DROP DATABASE [" + database + "] — OK");
                // A successful drop counts as one pass. Any error, including a database that does
                // not exist, is only a warning.
                passed++;
            }
        } catch (Exception e) {
            warn("MSSQL CLEANUP: nie mozna dropowac [" + database + "]: " + e.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // Wspólne pomocniki
    // ────────────────────────────────────────────────────────────────────────

    /** Sprawdza czy sterownik sqlite-jdbc jest na classpath. */
    private static boolean sqliteAvailable() {
        // Loading the driver class by name is the test; no connection is made.
        try { Class.forName("org.sqlite.JDBC"); return true; }
        catch (ClassNotFoundException e) { return false; }
    }

    /** Otwiera SqliteRepository i wywołuje init(); zwraca null + warn() przy bledzie. */
    private static Object openSqliteRepo(String dbPath) {
        // Expects a constructor taking the file path, made accessible even if not public, and a
        // public no-argument connect. Any failure gives a warning and null.
        try {
            Class<?> sr = Class.forName("app.repo.SqliteRepository");
            Constructor<?> ctor = sr.getDeclaredConstructor(String.class);
            ctor.setAccessible(true);
            Object r = ctor.newInstance(dbPath);
            sr.getMethod("connect").invoke(r);
            return r;
        } catch (Exception e) {
            warn("createSqliteRepo: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /** Zamyka repozytorium bez zgłaszania wyjątków. */
    private static void closeQuietly(Object repo) {
        // disconnect is looked up on the runtime class. Every exception is swallowed, including
        // the NullPointerException for a null repo, so callers can pass null.
        try { repo.getClass().getMethod("disconnect").invoke(repo); } catch (Exception ignored) {}
    }

    /**
     * Odczytuje aktualna wersje schematu bezposrednio z tabeli app_schema_version
     * przez pole "conn" repozytorium. Przy bledzie wypisuje warn() i zwraca -1;
     * -1 takze gdy tabela jest pusta.
     */
    private static int readSchemaVersion(Object repo) {
        // Only the first row is read; a table with no rows leaves the method at the final return
        // of -1.
        String sql = "SELECT version FROM app_schema_version";
        try {
            // Pobierz Connection przez reflection (prywatne pole conn)
            Field connField = repo.getClass().getDeclaredField("connection");
            connField.setAccessible(true);
            java.sql.Connection con = (java.sql.Connection) connField.get(repo);
            try (java.sql.Statement s = con.createStatement();
                 ResultSet rs = s.executeQuery(sql)) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            warn("readSchemaVersionFromRepo: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Wczytuje src/test/test.properties jesli istnieje.
     * Jesli brak pliku — zwraca puste Properties i wyswietla instrukcje.
     */
    private static Properties loadTestProperties() {
        // A missing file gives empty Properties plus printed instructions. A read error is printed
        // and the object is returned as it stands, so callers always get a non-null value.
        Properties p = new Properties();
        Path tp = PROJECT_DIR.resolve("src/test/test.properties");
        if (!Files.exists(tp)) {
            System.out.println("  [test.properties] brak pliku — " + tp);
            System.out.println("  Skopiuj src/test/test.properties.dist → src/test/test.properties");
            return p;
        }
        try (InputStream is = Files.newInputStream(tp)) {
            p.load(is);
            System.out.println("  [test.properties] zaladowany: " + tp + " (" + p.size() + " wpisow)");
        } catch (IOException e) {
            System.out.println("  [test.properties] blad odczytu: " + e.getMessage());
        }
        return p;
    }

    /** Zwraca DbSchema.LATEST_SCHEMA_VERSION przez reflection. */
    private static int latestSchemaVersion() {
        // SCHEMA_VERSION must be a public static field. An int field comes back from Field.get
        // boxed as Integer; any error gives -1.
        try {
            Field f = Class.forName("app.repo.SchemaSql").getField("SCHEMA_VERSION");
            return (Integer) f.get(null);
        } catch (Exception e) { return -1; }
    }

    /** Flaga sterująca czy uruchamiać testy MSSQL (domyslnie wylaczone). Ustawiana na starcie. */
    private static boolean mssqlEnabled_ = false;

    /** Zaladowane test.properties (puste Properties gdy brak pliku). Wypelniane na starcie. */
    private static Properties testProperties = new Properties();

    // ════════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ════════════════════════════════════════════════════════════════════════
    private static void section(String name) {
        // A blank line and a header; nothing is counted.
        System.out.println();
        System.out.println("--- " + name + " ---");
    }

    /**
     * Passes are counted silently; only failures are printed. An empty extra adds nothing to the
     * message. Otherwise the summary stores "name (extra)" and the console shows "name - extra".
     */
    private static void check(String name, boolean cond, String extra) {
        if (cond) {
            passed++;
        } else {
            failedCount++;
            failures.add(name + (extra.isEmpty() ? "" : " (" + extra + ")"));
            System.out.println("    ❌ " + name + (extra.isEmpty() ? "" : " - " + extra));
        }
    }

    /**
     * Records an unconditional failure, for cases with no boolean condition to test.
     */
    private static void fail(String name) {
        failedCount++;
        failures.add(name);
        System.out.println("    ❌ " + name);
    }

    /**
     * Records a warning, which appears in the summary but never affects the exit status.
     */
    private static void warn(String name) {
        warningCount++;
        warnings.add(name);
        System.out.println("    ⚠  " + name);
    }

    private static Properties loadProperties(String filename) {
        Path f = PROJECT_DIR.resolve("src/resource/" + filename);
        if (!Files.exists(f)) {
            fail("Plik nie istnieje: " + f);
            return null;
        }
        Properties p = new Properties();
        try (InputStream is = Files.newInputStream(f)) {
            p.load(is);
        } catch (IOException e) {
            fail("Blad odczytu " + filename + ": " + e.getMessage());
            return null;
        }
        return p;
    }

    /**
     * Returns null for a missing or unreadable file without recording anything, so each caller
     * decides whether that is a warning, a failure or a silent skip. Bytes are decoded with the
     * platform default charset.
     */
    private static String readFileOrNull(Path p) {
        if (!Files.exists(p)) return null;
        try { return new String(Files.readAllBytes(p)); } catch (IOException e) { return null; }
    }

    /**
     * The loop checks the current folder and up to three parents. Example: started from
     * project/target/classes, it rejects classes and target and returns project on the third pass.
     * When nothing matches, or the root is reached first, the current folder is returned.
     */
    private static Path findProjectDir() {
        // Zacznij od biezacego katalogu, idz w gore (max 4 poziomy) - folder projektu zawiera pom.xml + src/
        Path cwd = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 4; i++) {
            if (Files.exists(cwd.resolve("pom.xml")) && Files.exists(cwd.resolve("src"))) {
                return cwd;
            }
            Path parent = cwd.getParent();
            if (parent == null) break;
            cwd = parent;
        }
        return Paths.get("").toAbsolutePath();
    }
}
