/*
 * Checks that the license rules reject keys and data that must not grant access. The cases covered
 * are a key file whose signature does not match, malformed key strings, a missing file, null data,
 * an expired or unreadable expiry, and a local license in server mode. b64 builds key text the way
 * parseLicense reads it. data builds LicenseData directly, so isAccessAllowed is tested without
 * any signature.
 */
package license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reguły licencji - wyłącznie na kluczach i danych, które sprawdzenie musi odrzucić. */
class LicenseManagerTest {

    /**
     * UTF-8 bytes, then standard Base64, the form parseLicense is given.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Skips parsing and signing entirely, so only the expiry and module rules decide the result.
     */
    private static LicenseData data(String expiry, String... modules) {
        LicenseData ld = new LicenseData();
        ld.expiry = expiry;
        ld.modules = Arrays.asList(modules);
        return ld;
    }

    @Test
    void tamperedKeyFileIsRefused(@TempDir Path dir) throws Exception {
        // Poprawny format "wygaśnięcie|moduły|hmac", ale podpis nie pasuje do treści.
        String forged = b64("never|full|" + "0".repeat(64));
        Files.write(dir.resolve("license.key"), forged.getBytes(StandardCharsets.US_ASCII));

        // The getters below are checked after the refused load, so they depend on that load
        // leaving no license in effect.
        assertNull(LicenseManager.loadLicense(dir.toFile()));
        assertEquals("", LicenseManager.getLicenseHash());
        assertFalse(LicenseManager.isLicenseValid());
        // Access is refused both with and without the server flag.
        assertFalse(LicenseManager.isAccessAllowed(false));
        assertFalse(LicenseManager.isAccessAllowed(true));
        assertEquals(Integer.MAX_VALUE, LicenseManager.getLocalLimit());
    }

    @Test
    void malformedKeysAreRefused() {
        assertNull(LicenseManager.parseLicense(b64("never|full")));      // brak podpisu
        assertNull(LicenseManager.parseLicense("%%%"));                  // brak znaków Base64
        assertNull(LicenseManager.parseLicense("a"));                    // niepoprawne Base64
        assertNull(LicenseManager.parseLicenseFile(new File("does-not-exist", "license.key")));
        // Null data is refused.
        assertFalse(LicenseManager.isAccessAllowed(null, false));
    }

    @Test
    void expiredLicenceIsRefused() {
        assertFalse(LicenseManager.isAccessAllowed(data("2000-01-01", "full"), false));
    }

    @Test
    void unparseableExpiryCountsAsExpired() {
        assertFalse(LicenseManager.isAccessAllowed(data("31.12.2999", "network"), true));
    }

    @Test
    void localLicenceIsRefusedInServerMode() {
        // A license whose only module is local does not pass when the server flag is true.
        assertFalse(LicenseManager.isAccessAllowed(data("never", "local"), true));
    }
}
