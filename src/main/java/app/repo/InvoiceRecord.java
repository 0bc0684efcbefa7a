package app.repo;

import java.util.Date;

/**
 * Wiersz worker locka (ksef_worker_lock): ownerId = owner_id, ownerName = owner_name,
 * heartbeatAt = heartbeat_at, leaseUntil = lease_until, lockEpoch = lock_epoch.
 */
public class InvoiceRecord {
    public final String ownerId;
    public final String ownerName;
    public final Date heartbeatAt;
    public final Date leaseUntil;
    public final long lockEpoch;
    /** Nazwa hosta właściciela locka (= ownerName). */
    public final String holder;
    /** owner_id tej instancji, jeśli znany repozytorium (null = nieznany). */
    private final String localOwnerId;

    public InvoiceRecord(String ownerId, String ownerName, Date heartbeatAt, Date leaseUntil, long lockEpoch) {
        this(ownerId, ownerName, heartbeatAt, leaseUntil, lockEpoch, null);
    }

    public InvoiceRecord(String ownerId, String ownerName, Date heartbeatAt, Date leaseUntil, long lockEpoch,
                         String localOwnerId) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.heartbeatAt = heartbeatAt;
        this.leaseUntil = leaseUntil;
        this.lockEpoch = lockEpoch;
        this.holder = ownerName;
        this.localOwnerId = localOwnerId;
    }

    public boolean hasOwner() { return ownerId != null; }

    /** {@code true} gdy leaseUntil jest ustawiona i późniejsza niż teraz. */
    public boolean isLeaseActive() {
        return leaseUntil != null && leaseUntil.after(new Date());
    }

    /** Lock ma właściciela i jego lease jeszcze trwa. */
    public boolean isHeld() {
        return hasOwner() && isLeaseActive();
    }

    /** Właścicielem jest inna instancja niż ta (gdy własny owner_id nie jest znany: każdy właściciel). */
    public boolean isOtherInstance() {
        return hasOwner() && !ownerId.equals(localOwnerId);
    }
}
