/*
 * Plain holder for one authorized party's NIP, name, address and role, filled by InvoiceHandler.
 */
package app.solsatra;

public class AuthorizedParty {
    public String nip;
    public String name;
    public String address;
    public String role;
}
