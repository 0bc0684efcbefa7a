/*
 * Mutable page of exported invoices with a continuation token, a cursor and a completion flag.
 */
package app.solsatra;

import java.util.ArrayList;
import java.util.List;

public final class ExportResult {
    public List invoices = new ArrayList<>();
    public String continuationToken;
    public boolean complete;
    public String cursor;
    /** Paczka obcięta (isTruncated) – dalszy ciąg od highWaterMark. */
    public boolean truncated;
    /** lastPermanentStorageDate paczki (ISO) – początek kolejnego zakresu, gdy truncated. */
    public String highWaterMark;
}
