/*
 * Routes invoice table actions to the monitor: hiding the click shield, opening the overlay or
 * XML, and saving edited workflow fields.
 */
package main;

import app.invoices.FirmSyncState;
import app.invoices.InvoiceQuery;
import app.ui.InvoiceActionListener;

class MonitorRowListener implements InvoiceActionListener
{
    final KsefMonitor monitor;

    MonitorRowListener(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    public void refresh()
    {
        // Ukryj osłonę kliknięć, jeśli istnieje.
        if (monitor.clickShield != null) monitor.clickShield.setVisible(false);
    }
    public void select(InvoiceQuery inv)
    {
        // Otwieraj overlay faktury.
        if (inv == null) return;
        // Opens the overlay for the chosen invoice; null selections are ignored.
        monitor.openOverlayForInvoice(inv);
    }
    public void edit(InvoiceQuery inv)
    {
        if (inv == null) return;
        FirmSyncState fs = monitor.companyStates.get(inv.firmNip);
        // Saves only when the invoice's firm NIP is found, but the table is repainted either way.
        if (fs != null) fs.updateUserFields(inv.ksefNumber, inv.statusIndex, inv.assigneeIndex, inv.categoryIndex, inv.note);
        if (monitor.invoiceTable != null) monitor.invoiceTable.repaint();
    }
    public void open(InvoiceQuery inv)
    {
        if (inv == null) return;
        // Opens the invoice's XML; null is ignored.
        monitor.openInvoiceXml(inv);
    }
}
