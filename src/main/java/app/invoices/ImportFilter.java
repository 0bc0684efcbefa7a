package app.invoices;

import java.util.Set;

/**
 * Filtr listy faktur (strona i licznik widoku). W przeciwienstwie do {@link InvoiceQuery}
 * dziala lokalnie.
 *
 * <p>ImportFilter jest plain DTO (public fields); pola ustawiane sa
 * bezposrednio.
 */
public class ImportFilter
{
	/** NIP firmy; null = wszystkie (albo allowedNips). */
	public String companyNip;

	/** Miesiac yyyy-MM; null = wszystkie. */
	public String month;

	/** Tekst wyszukiwania. */
	public String searchText;

	/** Kierunek: -1 = wszystkie, -2 = oba (0 i 1), >= 0 = konkretny. */
	public int direction = -1;

	/** Kolumna sortowania; -1 = domyslnie (najnowsze najpierw). */
	public int sortColumn = -1;

	/** Sortowanie rosnace (true) czy malejace (false). */
	public boolean sortAscending = true;

	/** Dozwolone NIP-y firm (null = bez ograniczen). */
	public Set<String> allowedNips;

	/** Dozwolone kierunki (null = bez ograniczen). */
	public Set<Integer> allowedLevels;
}
