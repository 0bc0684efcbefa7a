package app.invoices;

/**
 * Zestawienie liczb i kwot faktur.
 */
public class InvoiceSummary
{
	/**
	 * Plain holder with no computed fields; callers fill and keep the totals consistent.
	 */
	public String nip;
	public String name;
	/** Klucz miesiaca yyyy-MM. */
	public String month;
	/** Etykieta miesiaca do wyswietlenia. */
	public String monthLabel;
	public int invoiceCount;
	public double netTotal;
	public double vatTotal;
	public double grossTotal;
	/** Liczba i brutto faktur wystawionych (kierunek 1). */
	public int issuedCount;
	public double issuedGross;
	/** Liczba i brutto pozostalych faktur (kierunek != 1). */
	public int receivedCount;
	public double receivedGross;
}
