/*
 * Callback reporting fetched and total counts together with the query being run.
 */
package app.solsatra;

import app.invoices.InvoiceQuery;

public interface ProgressListener {
    void onProgress(int fetched, int total, InvoiceQuery iq);
}
