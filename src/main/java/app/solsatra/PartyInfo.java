package app.solsatra;

/**
 * Podmiot3 faktury, wypełniany przez InvoiceHandler; label to opis roli.
 */
public class PartyInfo {
    public String nipPrefix;
    public String nip;
    public boolean noId;
    public String internalId;
    public String name;
    public String countryCode;
    public String address;
    public String role;
    public int roleCode;
    public String label;
}
