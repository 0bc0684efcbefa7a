package app.invoices;

/**
 * Filtr wyszukiwania faktur.
 * <p>
 * Puste pole = nie filtruj.
 */
public class InvoiceQuery
{
	public String dateFrom;         // yyyy-MM-dd (opcjonalnie)
	public String dateTo;

	/** Typ faktury. Pusty = pobierz wszystkie. */
	public String invoiceType;

	/** Status faktury. Pusty = wszystkie. */
	public String status;

	/** Numer KSEF faktury. */
	public String ksefNumber;

	/** Numer faktury. */
	public String invoiceNumber;

	/** NIP sprzedawcy (Subject1). */
	public String sellerNip;

	/** NIP nabywcy (Subject2/Subject3). */
	public String buyerNip;

	/** Nazwa sprzedawcy. */
	public String sellerName;

	/** Nazwa nabywcy. */
	public String buyerName;

	/** Kody roli. */
	public static final int ROLE_NONE = -1;
	public static final int ROLE_RECEIVED = 0;
	public static final int ROLE_ISSUED = 1;
	public static final int ROLE_THIRD = 2;
	public static final int ROLE_AUTHORIZED = 3;
	/**
	 * ROLE_ALL (-2) is not handled by the role helpers: getRoleLabel gives "Unknown" and
	 * getRoleCode gives "".
	 */
	public static final int ROLE_ALL = -2;

	/** Kod roli: -1=brak, 0=received, 1=issued, 2=third, 3=authorized. */
	public int roleCode = -1;

	/** Rola w formacie KSEF (Subject1=issued, Subject2=received,
	 * Subject3=third, SubjectAuthorized=authorized). */
	public String roleText;

	/** Kategoria. */
	public String category;

	/** Tag. */
	public String tag;

	/** Dokladne dopasowanie (nie fragmentaryczne). Dla pol tekstowych. */
	public boolean exactMatch;

	/** System zrodlowy faktury. */
	public String sourceSystem;

	/** Referencja wewnetrzna. */
	public String reference;

	/** Komentarz. */
	public String comment;

	/** Numer konta. */
	public String accountNumber;

	/** Etykieta. */
	public String label;

	/** Metoda platnosci. */
	public String paymentMethod;

	/** Filtr kwoty brutto OD. */
	public double amountFrom;
	/** Filtr kwoty brutto DO. */
	public double amountTo;

	/** Filtr stawki VAT. */
	public double vatRate;

	/** Waluta — domyslnie PLN. */
	public String currency = "PLN";

	/**
	 * Wyszukuj tylko faktury, ktore maja zalaczniki.
	 * <p>
	 * false = nie filtruj.
	 */
	public boolean hasAttachments = false;

	/** Numer strony. */
	public int pageNumber;

	/** Liczba wynikow na stronie. */
	public int pageCount;

	/** Liczba wynikow lacznie. */
	public int totalCount;

	/** Kolejnosc sortowania. */
	public String sortOrder = "";

	/** Pola pomocnicze (nie serializowane). */
	public transient String cacheKey;
	public transient String cacheValue;
	public transient boolean cached;

	/** Sprawdzenie kodu roli. */
	public boolean isRoleIssued () { return roleCode == 1; }
	public boolean isRoleReceived () { return roleCode == 0; }
	public boolean isRoleThird () { return roleCode == 2; }
	public boolean isRoleAuthorized () { return roleCode == 3; }

	/** Etykieta roli w jezyku KSEF (Subject1/2/3/SubjectAuthorized). */
	public String getRoleLabel ()
	{
		// Codes map to KSeF subjects as issued=Subject1, received=Subject2, third=Subject3.
		switch (roleCode)
		{
		case 0: return "Subject2";
		case 1: return "Subject1";
		case 2: return "Subject3";
		case 3: return "SubjectAuthorized";
		default: return "Unknown";
		}
	}

	/** Kod roli w lowercase (received/issued/third/authorized). */
	public String getRoleCode ()
	{
		switch (roleCode)
		{
		case 0: return "received";
		case 1: return "issued";
		case 2: return "third";
		case 3: return "authorized";
		default: return "";
		}
	}

	/** Ustawia role po kodzie semantycznym (np. "third", "issued")
	 * lub nazwie w jezyku KSEF (np. "SubjectAuthorized"). */
	public void setRoleFromString (final String s)
	{
		// Null and unrecognised strings both reset to ROLE_NONE (-1), never to ROLE_ALL.
		if (s == null) { roleCode = -1; return; }
		// Input is trimmed and lowercased, so "Subject1" and " ISSUED " both set role 1.
		final String v = s.trim ().toLowerCase ();
		if (v.equals ("issued") || v.equals ("subject1")) roleCode = 1;
		else if (v.equals ("received") || v.equals ("subject2")) roleCode = 0;
		else if (v.equals ("third") || v.equals ("subject3")) roleCode = 2;
		else if (v.equals ("authorized") || v.equals ("subjectauthorized")) roleCode = 3;
		else roleCode = -1;
	}

}
