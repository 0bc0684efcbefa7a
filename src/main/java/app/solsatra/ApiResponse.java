/*
 * Mutable result of one HTTP call with extracted error fields and a raw-typed errors list. Two
 * checks classify the status code differently.
 */
package app.solsatra;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the result of an HTTP call plus extracted error metadata.
 */
public final class ApiResponse {
    public int    statusCode;
    public String body;
    public String errorCode;
    public String errorMessage;
    public String requestId;
    public boolean retryable;
    public List errors = new ArrayList<>();

    /**
     * A 404 or 500 also returns true here. Use isOk when exactly 200 is required.
     */
    public boolean isSuccessful() {
        // Każdy kod od 200 wzwyż jest traktowany jako przetworzony.
        return statusCode >= 200 && statusCode != 100;
    }

    public boolean isOk() { return statusCode == 200; }
}
