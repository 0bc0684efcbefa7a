/*
 * Static limits for retries, timeouts, polling and line items. The values ending in _MS are
 * milliseconds.
 */
package app.solsatra;

public final class ApiConstants {

    public static final int MAX_RETRIES        = 10;
    public static final long RETRY_DELAY_MS     = 5_000;
    public static final int  CONNECT_TIMEOUT_MS = 30_000;
    public static final int  READ_TIMEOUT_MS    = 60_000;
    public static final int  LONG_TIMEOUT_MS    = 120_000;
    public static final int  MAX_POLL_ATTEMPTS  = 600;


    public static final int MAX_LINE_ITEMS = 80;


    /**
     * A private constructor means only the static constants are used.
     */
    private ApiConstants() {}
}
