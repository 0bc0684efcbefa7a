package app.invoices;

import java.util.Set;

/**
 * Filtr importu faktur. W przeciwienstwie do {@link InvoiceQuery}
 * dziala lokalnie.
 *
 * <p>ImportFilter jest plain DTO (public fields); pola ustawiane sa
 * bezposrednio.
 */
public class ImportFilter
{
	/** Data OD import. */
	public String startDate;

	/** Data DO import. */
	public String endDate;

	/** Filtr typu faktury. */
	public String invoiceType;

	/** Liczba faktur na stronie. */
	public int pageSize = -1;

	/** Maksymalna liczba stron. */
	public int maxPages = -1;

	/** Czy pobierac pelne dane faktur (true) czy tylko metadata (false). */
	public boolean includeDetails = true;

	/** Zestaw numerow KSEF faktur do wlaczenia. */
	public Set includedIds;

	/** Zestaw numerow KSEF faktur do wylaczenia. */
	public Set excludedIds;
}
