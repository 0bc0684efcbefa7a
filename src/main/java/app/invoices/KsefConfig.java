package app.invoices;

/** Konfiguracja jednej firmy (NIP + token). Wiele firm = wiele instancji. */
public class KsefConfig
{
	/** NIP firmy. */
	public String nip;

	/** Nazwa wyświetlana. */
	public String displayName;

	public String alias;

	/** Token KSeF. */
	public String token;

	/** Data od kiedy pobierać (yyyy-MM-dd). */
	public String fetchFrom;

	/** Sync rodzaje faktur. */
	public boolean syncIssued = true;
	public boolean syncReceived = true;
	public boolean syncThird = true;
	public boolean syncAuthorized = true;

	/** Id firmy w bazie (app_companies.id); 0 = jeszcze nie zapisana. */
	public int id;

	public String getEffectiveName ()
	{
		// Falls back to the NIP when the display name is blank; may be null if the NIP is also
		// null.
		return (displayName != null && !displayName.trim ().isEmpty ()) ? displayName.trim () : nip;
	}

	/** Nazwa pliku cache dla tej firmy. */
	public String getCacheFileName ()
	{
		// Non-alphanumeric characters are stripped so "123-456-78-90" becomes
		// ksef_cache_1234567890.json; a null NIP throws.
		return "ksef_cache_" + nip.replaceAll ("[^0-9a-zA-Z]", "") + ".json";
	}

	public boolean hasCredentials ()
	{
		// Both NIP and token must be non-blank.
		return nip != null && !nip.trim ().isEmpty () && token != null && !token.trim ().isEmpty ();
	}

	@Override
	public String toString ()
	{
		return getEffectiveName ();
	}
}
