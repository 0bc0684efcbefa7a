/*
 * Mutable record of one transfer's message, file name, byte size and progress.
 */
package app.solsatra;

public final class TransferInfo {
    public String message;
    public String fileName;
    public long   sizeBytes;
    public int    progress;
}
