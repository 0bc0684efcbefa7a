package app.repo;

import java.util.Date;

public class InvoiceRecord {
    public final String ksefNumber;
    public final String reference;
    public final Date issueDate;
    public final Date receivedDate;
    public final long size;

    public InvoiceRecord(String ksefNumber, String reference, Date issueDate, Date receivedDate, long size) {
        this.ksefNumber = ksefNumber;
        this.reference = reference;
        this.issueDate = issueDate;
        this.receivedDate = receivedDate;
        this.size = size;
    }

    public boolean hasKsefNumber() { return ksefNumber != null; }

    /** {@code true} gdy receivedDate jest ustawiona i późniejsza niż teraz. */
    public boolean isOverdue() {
        return receivedDate != null && receivedDate.after(new Date());
    }
}
