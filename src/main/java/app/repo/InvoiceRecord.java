package app.repo;

import java.util.Date;

/**
 * Wiersz worker locka (ksef_worker_lock): ksefNumber = owner_id, reference = owner_name,
 * issueDate = heartbeat_at, receivedDate = lease_until, size = lock_epoch.
 */
public class InvoiceRecord {
    public final String ksefNumber;
    public final String reference;
    public final Date issueDate;
    public final Date receivedDate;
    public final long size;
    /** Nazwa hosta właściciela locka (= reference). */
    public final String holder;
    /** owner_id tej instancji, jeśli znany repozytorium (null = nieznany). */
    private final String localOwnerId;

    public InvoiceRecord(String ksefNumber, String reference, Date issueDate, Date receivedDate, long size) {
        this(ksefNumber, reference, issueDate, receivedDate, size, null);
    }

    public InvoiceRecord(String ksefNumber, String reference, Date issueDate, Date receivedDate, long size,
                         String localOwnerId) {
        this.ksefNumber = ksefNumber;
        this.reference = reference;
        this.issueDate = issueDate;
        this.receivedDate = receivedDate;
        this.size = size;
        this.holder = reference;
        this.localOwnerId = localOwnerId;
    }

    public boolean hasKsefNumber() { return ksefNumber != null; }

    /** {@code true} gdy receivedDate jest ustawiona i późniejsza niż teraz. */
    public boolean isOverdue() {
        return receivedDate != null && receivedDate.after(new Date());
    }

    /** Lock ma właściciela i jego lease jeszcze trwa. */
    public boolean isHeld() {
        return hasKsefNumber() && isOverdue();
    }

    /** Właścicielem jest inna instancja niż ta (gdy własny owner_id nie jest znany: każdy właściciel). */
    public boolean isOtherInstance() {
        return hasKsefNumber() && !ksefNumber.equals(localOwnerId);
    }
}
