package app.solsatra;

/**
 * Pozycja faktury (FaWiersz lub ZamowienieWiersz), wypełniana przez InvoiceHandler.
 */
public class InvoiceLine {
    public int lineNumber;
    public String name;
    public String unit;
    public double quantity;
    public double priceNet, priceGross;
    public double discount;
    public double netAmount, grossAmount, vatAmount;
    public String vatRate, vatRateSpecial;
    public String serviceDate;
    public double exchangeRate;
    public String indexCode;
    public String uuid;
    public double exciseAmount;
    public boolean exemptFlag, beforeChangeFlag;
    public String gtu, procedure, gtin, pkwiu, cn, pkob;
}
