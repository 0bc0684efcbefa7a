/*
 * Adapts one FirmSyncState to the FirmSource interface, giving UI code the firm's config, its API
 * client and its stored invoices. Invoices are loaded from the repository on each call. onReset
 * defers to the EDT: it clears the selected month if that month has no invoices for this firm,
 * then refreshes the monitor view.
 */
package main;

import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import app.invoices.FirmSyncState;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.solsatra.KsefApiClient;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.ui.FirmSource;

// FirmSource dla FirmSyncState.
class FirmSyncContext implements FirmSource
{
    final KsefMonitor monitor;

    /**
     * Firm state whose config NIP keys every repository query here.
     */
    final FirmSyncState firm;

    FirmSyncContext(KsefMonitor monitor, FirmSyncState firm)
    {
        this.monitor = monitor;
        this.firm = firm;
    }

    public KsefConfig getItem() { return firm.config; }
    public KsefApiClient getApiClient() { return firm.apiClient; }
    public List<InvoiceQuery> getInvoices()
    {
        Repository repo = RepositoryFactory.getInstance();
        // Loads invoices anew on each call, with no caching; without a repository an empty
        // immutable list is returned.
        return repo != null ? repo.loadInvoices(firm.config.nip) : Collections.<InvoiceQuery>emptyList();
    }
    public void onReset()
    {
        // The final copy is captured by the lambda run later on the EDT.
        FirmSyncState f = firm;
        SwingUtilities.invokeLater(() ->
        {
            // Jeśli wybrany miesiąc nie ma faktur po resecie, wróć do widoku all
            if (monitor.selectedMonth != null)
            {
                Repository repo = RepositoryFactory.getInstance();
                if (repo != null)
                {
                    ImportFilter fq = new ImportFilter();
                    fq.companyNip = f.config.nip;
                    fq.month = monitor.selectedMonth;
                    // The filter uses both this firm's NIP and the month, so a month empty for
                    // this firm resets the selection to all months.
                    if (repo.loadInvoicesByFilter(fq).isEmpty()) monitor.selectedMonth = null;
                }
            }
            monitor.refreshView();
        });
    }
}
