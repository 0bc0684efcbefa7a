/*
 * Checked exception carrying the wait in seconds, also shown in its message.
 */
package app.solsatra;

public class RateLimitException extends Exception {
    public final int retryAfterSeconds;
    RateLimitException(int sec) { super("429 retry after " + sec + "s"); this.retryAfterSeconds = sec; }
}
