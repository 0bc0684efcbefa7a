/*
 * Writes per-invoice workflow edits (the roz, prz and kat indexes plus a note) from table rows
 * into the matching firm's state. The firm is found by NIP. When that fails and exactly one firm
 * exists, that firm is used; otherwise the miss is logged as an error.
 */
package main;

import app.invoices.FirmSyncState;
import app.invoices.RowChangeListener;
import app.log.AppLogger;

// RowChangeListener: zapis workflow (roz/prz/kat/notatka) do stanu firmy.
class FirmWorkflowWriter implements RowChangeListener
{
    final KsefMonitor monitor;

    FirmWorkflowWriter(KsefMonitor monitor)
    {
        super();
        this.monitor = monitor;
    }

    public void onRowChanged(String nr, String nip, int roz, int prz, String status)
    {
        // The older callback has no category, so it passes 0 for kat.
        onRowChangedWithNote(nr, nip, roz, prz, 0, status);
    }

    @Override
    public void onRowChangedWithNote(String nr, String nip, int roz, int prz, int kat, String status)
    {
        FirmSyncState fs = nip != null ? monitor.companyStates.get(nip) : null;
        // Also covers a non-null NIP absent from the map: a single configured firm receives the
        // write anyway.
        if (fs == null && monitor.companyStates.size() == 1) fs = monitor.companyStates.values().iterator().next();
        if (fs != null)
        {
            AppLogger.info("[KsefMonitor] Zapis workflow: roz=" + roz
                + " prz=" + prz + " kat=" + kat + " not='" + status + "' ksefNr=" + nr);
            // The status string is passed as the note field.
            fs.updateUserFields(nr, roz, prz, kat, status);
        }
        else AppLogger.logError("[KsefMonitor] Nie znaleziono firmy dla ksefNr=" + nr + " nip=" + nip, null);
    }
}
