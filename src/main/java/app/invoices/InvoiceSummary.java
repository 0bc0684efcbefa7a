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
	public int invoiceCount;
	public double netTotal;
	public double vatTotal;
	public double grossTotal;
	public int issuedCount;
	public int receivedCount;
	public double issuedGross;
	public double receivedGross;
}
