package app.invoices;

/**
 * Wiersz faktury (widok view_ksef_invoices) — zapisywany i czytany przez repozytorium,
 * wyswietlany w tabeli, panelu szczegolow i podgladzie.
 * <p>
 * Pola filtra: puste pole = nie filtruj.
 */
public class InvoiceQuery
{
	/** Termin platnosci (termin_platnosci), yyyy-MM-dd. */
	public String dueDate;
	/** Numer rachunku (nr_rachunku). */
	public String bankAccount;

	/** Forma platnosci (forma_platnosci, kod KSeF). */
	public String paymentForm;

	/** Opis platnosci (opis_platnosci). */
	public String paymentDescription;

	/** Numer KSEF faktury. */
	public String ksefNumber;

	/** Numer faktury. */
	public String invoiceNumber;

	/** NIP sprzedawcy (Subject1). */
	public String sellerNip;

	/** Data wystawienia (data_wyst), yyyy-MM-dd. */
	public String issueDate;

	/** Data nadania numeru KSeF (data_ksef). */
	public String ksefDate;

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

	/** Kod roli (kierunek): -1=brak, 0=received, 1=issued, 2=third, 3=authorized. */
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

	/** Faktura ma zalacznik (ma_zalacznik). */
	public boolean hasAttachments = false;

	/** NIP i nazwa firmy, w ktorej kontekscie jest wiersz (nip widoku). */
	public String firmNip;
	public String firmName;

	/** Wystawca (wystawca, wystawca_nip). */
	public String issuerName;
	public String issuerNip;

	/** Nabywca (nabywca, nabywca_nip). */
	public String recipientName;
	public String recipientNip;

	/** Kwoty (kwota_netto, kwota_vat, kwota_brutto). */
	public double netAmount;
	public double vatAmount;
	public double grossAmount;

	/** Rodzaj faktury (rodzaj, kod KSeF, np. VAT, KOR). */
	public String documentKind;

	/** Miesiac faktury yyyy-MM (miesiac). */
	public String month;

	/** Kod schematu FA, np. "FA(3)". */
	public String formCode;

	/** Faktura korygujaca (czy_korekta). */
	public boolean isCorrection;

	/** Data zaplaty (data_zaplaty). */
	public String paymentDate;

	/** Pola obslugi (slowniki rozliczenie/przypisano/kategoria) i notatka. */
	public int statusIndex;
	public int assigneeIndex;
	public int categoryIndex;
	public String note;

	/** Nowa (jeszcze nie przegladana) faktura. */
	public boolean isNew;
	/** Pola widoku (nie zapisywane). */
	public transient boolean starred;
	public transient boolean highlighted;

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
