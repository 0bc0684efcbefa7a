package license;

import app.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Weryfikacja licencji. Klucz jest zakodowany Base64 i podpisany HMAC-SHA256.
 *
 * Wewnątrz klucza: data wygaśnięcia ("yyyy-MM-dd" lub "never") | moduły (np. "local", "network", "full") | HMAC
 *
 * Generowanie: java -cp classes license.LicenseManager 2027-12-31
 * network Zapisz wynik do pliku license.key
 *
 * Pole modules: lista modułów oddzielonych przecinkiem.
 */
public class LicenseManager {

	/** Tajny klucz HMAC. */
	private static final String SECRET_KEY = "HMAC_SECRET_PLACEHOLDER";

	private static LicenseData current = null;
	private static java.io.File licenseDir = null;
	private static String licenseHash = "";

	/** Załaduj licencję z pliku license.key w podanym {@code dir}. Jeśli
	 * plik nie istnieje — zwraca null. Pamięta ścieżkę i hash treści dla
	 * późniejszej (przeładowywanej) walidacji. */
	public static LicenseData loadLicense (java.io.File dir)
	{
		licenseDir = dir;

		java.io.File f = new java.io.File (dir, "license.key");
		String abs = f.getAbsolutePath ();
		AppLogger.info ("[LIC] Szukam: " + abs + " (istnieje: " + f.exists () + ")");

		// The file is parsed first; the hash is computed only when parsing and the HMAC check
		// succeed, otherwise the hash stays "".
		current = parseLicenseFile (f);

		// The hash is cleared before reparsing so a failed reload never keeps the fingerprint of a
		// previous license.
		licenseHash = "";
		if (current != null)
		{
			// Hash treści (po sanityzacji Base64)
			String raw = readFile (f);
			// Only Base64 characters are hashed, so line breaks or spaces added around the key do
			// not change the fingerprint.
			licenseHash = sha256Hex (sanitizeBase64 (raw));
			AppLogger.info ("[LIC] OK: " + current.describe () + " hash=" + getShortHash ());
		}

		return current;
	}

	/** Return SHA-256 hash (hex) of the active license content, or "" if none. */
	public static String getLicenseHash () { return licenseHash; }

	/** Return first 12 hex chars of the license hash (short fingerprint for logging). */
	public static String getShortHash ()
	{
		// A hash shorter than 12 characters, including the empty one, is returned whole.
		return licenseHash.length () >= 12 ? licenseHash.substring (0, 12) : licenseHash;
	}

	/** Return the modules list as a comma-separated string, or "" if no license. */
	public static String getModulesCsv ()
	{
		if (current == null || current.modules == null || current.modules.isEmpty ())
			return "";
		return String.join (",", current.modules);
	}

	/** Return the expiry date string (YYYY-MM-DD or "never"), or "" if no license. */
	public static String getExpiry ()
	{
		return current != null && current.expiry != null ? current.expiry : "";
	}

	/** Read entire file content as string, one char per byte. */
	private static String readFile (java.io.File f)
	{
		try
		{
			java.io.InputStream is = new java.io.FileInputStream (f);
			try
			{
				StringBuilder sb = new StringBuilder ();
				int c;
				// Each byte becomes one char, which is enough here because only ASCII Base64
				// characters are kept afterwards.
				while ((c = is.read ()) != -1)
					sb.append ((char) c);
				return sb.toString ();
			}
			finally
			{
				is.close ();
			}
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Keep only Base64 characters of the raw license file content before hashing. */
	private static String sanitizeBase64 (String raw)
	{
		if (raw == null)
			return "";
		StringBuilder sb = new StringBuilder ();
		for (int i = 0; i < raw.length (); i++)
		{
			char c = raw.charAt (i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
					|| (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=')
				sb.append (c);
		}
		return sb.toString ();
	}

	/** SHA-256 hex digest. */
	public static String sha256Hex (String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance ("SHA-256");
			byte[] d = md.digest (text.getBytes ("UTF-8"));
			StringBuilder sb = new StringBuilder ();
			for (byte b : d)
				sb.append (String.format ("%02x", b));
			return sb.toString ();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Przeładuj licencję z tej samej ścieżki co ostatniego loadLicense.
	 * Uzyteczne gdy license.key zostal podmieniony podczas dzialania
	 * programu (bez ponownego restartu). */
	public static LicenseData reloadLicense ()
	{
		// Before any loadLicense there is no directory to reload from, so the current value,
		// normally null, is returned.
		if (licenseDir == null) return current;
		return loadLicense (licenseDir);
	}

	/** Wczytaj licencję z podanego pliku. */
	public static LicenseData parseLicenseFile (java.io.File f)
	{
		try
		{
			if (f == null || !f.exists ()) return null;
			java.io.InputStream is = new java.io.FileInputStream (f);
			try
			{
				StringBuilder sb = new StringBuilder ();
				int c;
				while ((c = is.read ()) != -1)
					sb.append ((char) c);
				return parseLicense (sb.toString ());
			}
			finally
			{
				is.close ();
			}
		}
		catch (Exception e)
		{
			AppLogger.info ("[LIC] Blad odczytu pliku: " + e.getMessage ());
			return null;
		}
	}

	/** Wczytaj licencję z string Base64. */
	public static LicenseData parseLicense (String base64)
	{
		try
		{
			if (base64 == null) return null;
			StringBuilder sb = new StringBuilder();
			// Same filter as sanitizeBase64: whitespace and any other non-Base64 characters in the
			// file are dropped before decoding.
			for (int i = 0; i < base64.length(); i++) {
				char c = base64.charAt(i);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c=='+' || c=='/' || c=='=')
					sb.append(c);
			}
			String clean = sb.toString();
			if (clean.isEmpty()) return null;

			String encoded = clean;
			String decoded = new String(Base64.getDecoder().decode(encoded), "UTF-8");
			
			// The limit of 3 keeps any further '|' inside the HMAC part, so extra separators fail
			// the signature check instead of being silently cut.
			String[] parts = decoded.split("\\|", 3);
			if (parts.length != 3) { AppLogger.info("[LIC] Zly format"); return null; }

			// The payload must be rebuilt exactly as main signs it, "expiry|modules", or every key
			// fails verification.
			String payload = parts[0] + "|" + parts[1];
			String hmac = parts[2];
			if (!hmacSign(payload).equals(hmac)) { AppLogger.info("[LIC] HMAC niepoprawny"); return null; }

			LicenseData ld = new LicenseData();
			ld.expiry = parts[0];
			// Modules are split on ',' without trimming; hasModule trims each entry when
			// comparing.
			ld.modules = java.util.Arrays.asList(parts[1].split(","));
			return ld;
		}
		catch (Exception e) { AppLogger.info("[LIC] Blad: " + e.getMessage()); return null; }
	}

	/**
	 * Zainstaluj license.key z wskazanego pliku w katalogu programu.
	 * Plik nie jest walidowany przed zapisem — licencja jest od razu przeladowywana.
	 * Zwraca false gdy katalog nieustawiony, brak pliku lub IO error.
	 */
	public static boolean installLicenseFile (java.io.File src)
	{
		if (licenseDir == null || src == null) return false;
		try
		{
			java.io.File dst = new java.io.File (licenseDir, "license.key");
			java.nio.file.Files.copy (src.toPath (), dst.toPath (),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			// The copied file is validated only by this reload; an invalid file leaves no license
			// loaded while this method still returns true.
			reloadLicense ();
			AppLogger.info ("[LIC] Zainstalowano nowy license.key z: " + src.getAbsolutePath ());
			return true;
		}
		catch (Exception ex)
		{
			AppLogger.logError ("[LIC] install", ex);
			return false;
		}
	}

	/**
	 * Zapisz license.key z wklejonej zawartosci (Base64 + HMAC).
	 * Zwraca false gdy katalog nieustawiony / blad zapisu.
	 */
	public static boolean installLicenseKey (String content)
	{
		if (licenseDir == null || content == null || content.trim ().isEmpty ()) return false;
		try
		{
			java.io.File dst = new java.io.File (licenseDir, "license.key");
			java.io.PrintWriter pw = new java.io.PrintWriter (
					new java.io.OutputStreamWriter (new java.io.FileOutputStream (dst), "UTF-8"));
			// Content is trimmed before writing; parseLicense also strips non-Base64 characters,
			// so pasted line breaks are tolerated.
			try { pw.print (content.trim ()); } finally { pw.close (); }
			reloadLicense ();
			AppLogger.info ("[LIC] Zainstalowano license.key z wklejonego klucza");
			return true;
		}
		catch (Exception ex)
		{
			AppLogger.logError ("[LIC] installKey", ex);
			return false;
		}
	}

	/** Czy jest wczytana licencja, ktora nie wygasla. */
	public static boolean isLicenseValid ()
	{
		return current != null && !current.isExpired ();
	}

	public static boolean hasModule (String module)
	{
		// An expired license reports no modules even if it lists them.
		return isLicenseValid () && current.hasModule (module);
	}

	public static LicenseData getLicense () {return current;}

	/** Sprawdza czy licencja zezwala na dostep: full/network zawsze, local tylko poza trybem serwera. */
	public static boolean isAccessAllowed (LicenseData ld, boolean isServerMode)
	{
		if (ld == null || ld.isExpired ()) return false;
		// local: firmy limitowane (2). network/full: nielimitowane.
		if (ld.hasModule ("full") || ld.hasModule ("network"))
		{
			return true;
		}
		// A "local" license only grants access outside server mode; "full" or "network" grant it
		// in both modes.
		return !isServerMode && ld.hasModule ("local");
	}

	/** Wariant dla biezacej licencji. */
	public static boolean isAccessAllowed (boolean isServerMode)
	{
		return isAccessAllowed (current, isServerMode);
	}

	/** Limit firm dla licencji local (2).
	 * Integer.MAX_VALUE dla pozostalych przypadkow. */
	public static int getLocalLimit ()
	{
		if (isLicenseValid ())
		{
			// The limit of 2 applies only when "local" is the sole access module; adding "network"
			// or "full" lifts it.
			if (current.hasModule ("local") && !current.hasModule ("network") && !current.hasModule ("full"))
				return 2;
		}
		return Integer.MAX_VALUE;
	}

	public static void main (String[] args)
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		if (args.length < 2)
		{
			System.out.println ("Uzycie: LicenseManager <data|never> <moduly>");
			System.out.println ("Moduly: local | network | full");
			System.out.println ("Przyklad: LicenseManager 2027-12-31 network");
			return;
		}
		String expiry = args[0];
		String modules = args[1]; // "local" | "network" | "full"
		// The payload layout "expiry|modules|hmac" must match what parseLicense splits; a '|'
		// inside modules breaks verification.
		String payload = expiry + "|" + modules;
		String hmac = hmacSign(payload);
		String data = payload + "|" + hmac;
		String b64 = Base64.getEncoder().encodeToString(data.getBytes("UTF-8"));
		System.out.println(b64);
	}

	private static String hmacSign(String data)
		throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		// The secret is encoded as UTF-8 bytes; changing this or SECRET_KEY invalidates every
		// issued key.
		SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA256");
		mac.init(key);
		byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		// Lowercase hex is required because parseLicense compares the signature with a
		// case-sensitive equals.
		for (byte b : raw) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
