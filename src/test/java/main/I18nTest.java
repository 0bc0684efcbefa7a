/*
 * Checks the language files against each other and against the code. Each language must have
 * exactly the pl file's keys. Every key the main sources ask for must resolve in each language
 * with the same numbered placeholders as pl. Used keys are collected by scanning src/main/java
 * with a regex over lookup calls, then adding keys the code builds at run time. A second test
 * loads languages through I18n and checks Polish letters and placeholder filling.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.Permissions;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Pliki językowe /resource/&lt;lang&gt;.properties wobec kluczy używanych w kodzie. */
class I18nTest {

    /**
     * pl is in the list as well, so the used keys are also checked to resolve in pl itself.
     */
    private static final String[] LANGS = {"pl", "en", "de", "fr"};

    /** I18n.get("klucz") / I18n.format("klucz", ...) oraz pomocnicze tłumaczenia z fallbackiem. */
    private static final Pattern KEY_CALL = Pattern.compile(
            "(?:I18n\\.(?:get|format)|localize|translate|translateOr|translateOrDefault)"
            + "\\(\\s*\"([A-Za-z0-9_.]+)\"\\s*[,)]");
    /**
     * Collected into sets, so order and repeats don't matter: "{1} of {0} {0}" gives the set 0, 1.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    /** Every key the code asks for resolves in each language, with the placeholders of pl. */
    @Test
    void everyUsedKeyIsInEachLanguageWithThePlaceholdersOfPolish() throws Exception {
        Set<String> used = usedKeys();
        Properties pl = read("pl");
        // Sorted by "lang: key" so the failure message is ordered. A later problem for the same
        // key replaces an earlier one.
        TreeMap<String, String> problems = new TreeMap<>();
        for (String lang : LANGS) {
            Properties file = read(lang);
            for (Object key : pl.keySet()) {
                if (!file.containsKey(key)) problems.put(lang + ": " + key, "missing");
            }
            for (Object key : file.keySet()) {
                if (!pl.containsKey(key)) problems.put(lang + ": " + key, "not in pl");
            }
            I18n.load(lang, null);
            for (String key : used) {
                String value = I18n.get(key);
                // A value equal to the key itself is counted as missing.
                if (value.equals(key)) {
                    problems.put(lang + ": " + key, "missing");
                } else if (!placeholders(value).equals(placeholders(pl.getProperty(key, "")))) {
                    problems.put(lang + ": " + key, value);
                }
            }
        }
        assertTrue(problems.isEmpty(), "keys missing or with other placeholders: " + problems);
    }

    /** The loader reads the files as UTF-8 and fills {n} in format. */
    @Test
    void loaderReadsPolishLettersAndFillsPlaceholders() {
        I18n.load("pl", null);
        assertEquals("pl", I18n.getLanguage());
        assertEquals("Hasło", I18n.get("auth.login.password"));
        assertEquals("Język", I18n.get("menu.language"));
        // The placeholders {0}, {1} and {2} are filled with 2, 3 and 60.
        assertEquals("Strona 2 z 3 · faktur: 60", I18n.format("ksef.paging.page", 2, 3, 60));
        // Loading another language replaces the lookups, so the same key now gives the English
        // word.
        I18n.load("en", null);
        assertEquals("Language", I18n.get("menu.language"));
    }

    private static Set<String> usedKeys() throws Exception {
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        // The path is relative to the working directory, so the test must run from the project
        // root.
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
            sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path p : sources) {
            // Comment lines are skipped: the I18n javadoc shows sample keys of another program.
            String code = Files.readAllLines(p, StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.trim().startsWith("*") && !l.trim().startsWith("/*")
                            && !l.trim().startsWith("//"))
                    .collect(Collectors.joining("\n"));
            Matcher m = KEY_CALL.matcher(code);
            while (m.find()) keys.add(m.group(1));
        }
        // Keys built at run time: "day." + 1..7, "month." + 1..12, "auth.perm.[short.]" + code.
        for (int i = 1; i <= 7; i++) keys.add("day." + i);
        for (int i = 1; i <= 12; i++) keys.add("month." + i);
        // Each permission code needs both its long name and its short name.
        for (String perm : Permissions.ALL_PERMISSIONS) {
            keys.add("auth.perm." + perm);
            keys.add("auth.perm.short." + perm);
        }
        return keys;
    }

    private static Properties read(String lang) throws Exception {
        Properties p = new Properties();
        // Read from the classpath under /resource; a missing file fails with its path as the
        // message.
        try (InputStream in = I18nTest.class.getResourceAsStream("/resource/" + lang + ".properties")) {
            assertNotNull(in, "/resource/" + lang + ".properties");
            // Read through a UTF-8 reader, because Properties.load on a raw stream uses
            // ISO-8859-1.
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static Set<String> placeholders(String value) {
        Set<String> result = new TreeSet<>();
        Matcher m = PLACEHOLDER.matcher(value);
        while (m.find()) result.add(m.group(1));
        return result;
    }
}
