/*
 * Loads the first page of invoices matching an ImportFilter off the EDT, together with the total
 * match count. On the EDT it then tags each row with the firm name and the "new" flag and hands
 * the list to the monitor. A generation number passed in at construction lets newer requests
 * supersede this one. Any result whose generation no longer equals monitor.fetchSeq is dropped.
 */
package main;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

import app.invoices.FirmSyncState;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.repo.Repository;
import app.repo.RepositoryFactory;

// SwingWorker wczytujący z bazy pierwszą stronę faktur wg ImportFilter;
// countInvoices2 daje totalCount.
class FirmFetchRecordsWorker extends SwingWorker<List, Void>
{
    final KsefMonitor monitor;

    /**
     * Set in the background thread and copied to the monitor only in done(), after get() succeeds.
     */
    private int _totalCount = 0;

    final ImportFilter q;
    /**
     * The value of monitor.fetchSeq when this load was requested.
     */
    final long gen;

    FirmFetchRecordsWorker(KsefMonitor monitor, ImportFilter q, long gen)
    {
        super();
        this.monitor = monitor;
        this.q = q;
        this.gen = gen;
    }

    protected List fetchRecords()
    {
        List result = new ArrayList();
        Repository repo = RepositoryFactory.getInstance();
        // With no repository the result is an empty list and _totalCount stays 0.
        if (repo == null) return result;
        _totalCount = repo.countInvoices(q);
        // Resets the monitor's page index to the first page, matching the page-0 load below.
        monitor.page = 0;
        result = repo.loadInvoicesPage(q, 0, 0);
        return result;
    }

    protected void done()
    {
        // A newer request has bumped fetchSeq, so this result is stale and is discarded untouched.
        if (gen != monitor.fetchSeq) return;
        List list;
        // A failed or cancelled load leaves the view and totalCount as they were.
        try { list = get(); } catch (Exception ex) { return; }
        // totalCount policzony w tle
        monitor.totalCount = _totalCount;
        for (Object o : list)
        {
            InvoiceQuery inv = (InvoiceQuery)o;
            // Ustaw firmName + isNew
            if (inv.firmNip != null)
            {
                FirmSyncState fs = monitor.companyStates.get(inv.firmNip);
                if (fs != null) inv.firmName = fs.config.getEffectiveName();
                // Oznacz isNew wg newInvoiceIds firmy
                Set ids = (Set) monitor.newInvoiceIds.get(inv.firmNip);
                // The row is marked new only if its KSeF number is in that firm's set of numbers
                // collected during fetching.
                inv.isNew = ids != null && inv.ksefNumber != null && ids.contains(inv.ksefNumber);
            }
        }
        monitor.applyFetchResult(list);
    }

    protected List doInBackground() { return fetchRecords(); }
}
