/*
 * Fetch-lock snapshot returned by Repository.getFetchLock: owner, lock time and heartbeat time,
 * all final.
 */
package app.repo;

import java.util.Date;

public class InvoiceRef {
    public final String owner;
    public final Date lockedAt;
    public final Date heartbeatAt;

    public InvoiceRef(String owner, Date lockedAt, Date heartbeatAt) {
        this.owner = owner; this.lockedAt = lockedAt; this.heartbeatAt = heartbeatAt;
    }
}
