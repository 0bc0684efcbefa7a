package app.repo;

import java.util.Date;

public class InvoiceRef {
    public final String number;
    public final Date issuedAt;
    public final Date dueAt;

    public InvoiceRef(String number, Date issuedAt, Date dueAt) {
        this.number = number; this.issuedAt = issuedAt; this.dueAt = dueAt;
    }
}
