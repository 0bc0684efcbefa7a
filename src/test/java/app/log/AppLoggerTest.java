package app.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppLoggerTest {

    private final File previousDir = new File(AppLogger.getLogPath()).getParentFile();

    @AfterEach
    void restoreLogDirectory() {
        AppLogger.setLogDirectory(previousDir);
    }

    @Test
    void writesUtf8LinesToTheDirectorySet(@TempDir Path dir) throws Exception {
        AppLogger.setLogDirectory(dir.toFile());
        AppLogger.setDebugEnabled(false);
        AppLogger.info("Zażółć gęślą jaźń");
        AppLogger.debug("ukryty wpis");
        AppLogger.logError("Błąd połączenia", null);

        File log = new File(AppLogger.getLogPath());
        assertEquals(dir.toFile().getAbsoluteFile(), log.getParentFile().getAbsoluteFile());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Zażółć gęślą jaźń"), text);
        assertTrue(text.contains("Błąd połączenia"), text);
        assertFalse(text.contains("ukryty wpis"), text);
        assertTrue(text.lines().allMatch(l -> l.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*")), text);
    }

    @Test
    void debugLinesAppearOnlyWhenEnabled(@TempDir Path dir) throws Exception {
        AppLogger.setLogDirectory(dir.toFile());
        AppLogger.setDebugEnabled(true);
        try {
            AppLogger.debug("szczegóły pobierania");
        } finally {
            AppLogger.setDebugEnabled(false);
        }
        String text = new String(Files.readAllBytes(new File(AppLogger.getLogPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("szczegóły pobierania"), text);
    }
}
