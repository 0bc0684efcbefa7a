package license;

import java.time.LocalDate;
import java.util.List;

/** Dane odczytane z license.key. */
public class LicenseData {

	/** Data wygaśnięcia "yyyy-MM-dd" lub "never". */
	public String expiry;

	/**
	 * Lista modułów z licencji. Możliwe wartości:
	 * - "local" — licencja lokalna (max 2 firmy)
	 * - "network" — licencja sieciowa (bez limitu firm)
	 * - "full" — pełna licencja (bez limitu firm)
	 */
	public List modules;

	/** Czy licencja wygasła. */
	public boolean isExpired() 
	{
		// Expiry is compared case-insensitively against "never", so "NEVER" also means no expiry.
		if ("never".equalsIgnoreCase(expiry))
			return false;

		try 
		{
			LocalDate today = LocalDate.now ();
			LocalDate expiryDate = LocalDate.parse (expiry);
			return today.isAfter (expiryDate);
		}
		catch (Exception e) 
		{
			// A null or unparseable expiry counts as expired, so a malformed date blocks access
			// rather than granting it.
			return true;
		}
	}

	/** Czy licencja zawiera dany moduł (np. "local"). */
	public boolean hasModule (String module) 
	{
		if (modules == null) return false;

		// Module entries are trimmed and compared case-insensitively, so " Network" matches
		// "network".
		for (final String m: (List <String>) modules)
		{
			if (m.trim ().equalsIgnoreCase (module.trim ()))
				return true;
		}

		return false;
	}

	/** Opis dla logu. */
	public String describe() 
	{
		return "wygasa: " + expiry + " | moduly: " + (modules != null ? String.join (", ", modules) : "-");
	}
}
