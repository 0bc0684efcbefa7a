package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

import app.invoices.InvoiceQuery;

// Obsługuje kliknięcia w tabeli faktur: ikona w kolumnie 20 oraz podwójne kliknięcie (podgląd).
class MonitorTableClickListener extends MouseAdapter
{
    final JTable table;
    final KsefMonitor monitor;

    MonitorTableClickListener(KsefMonitor monitor, JTable table)
    {
        super();
        this.monitor = monitor;
        this.table = table;
    }

    public void mouseClicked(MouseEvent evt)
    {
        int row = table.rowAtPoint(evt.getPoint());
        // rowAtPoint returns -1 below the last row or outside the table; such clicks are ignored.
        if (row < 0) return;

        // Sprawdź czy kliknięto w kolumnę z ikoną
        int col = table.columnAtPoint(evt.getPoint());
        // Model column 20 is the icon column; converting the view index keeps this working after
        // the user reorders columns. An icon click always opens the overlay and returns, so it
        // never reaches the double-click toggle below.
        if (col >= 0 && table.convertColumnIndexToModel(col) == 20) {
            InvoiceQuery inv = monitor.invoiceModel.getInvoiceAt(row);
            if (inv != null) { inv.isNew = false; monitor.openOverlayForInvoice(inv); monitor.invoiceTable.repaint(); }
            return;
        }

        // Double-click = open/close overlay podglądu faktury
        if (evt.getClickCount() == 2) {
            // The row is a view index passed straight to the model, so this assumes the table is
            // not sorted or filtered differently from the model.
            InvoiceQuery inv = monitor.invoiceModel.getInvoiceAt(row);
            // Toggle: jeśli overlay pokazuje tę samą fakturę → zamknij
            if (monitor.invoiceOverlay != null && inv != null) {
                InvoiceQuery current = monitor.invoiceOverlay.getInvoice();
                // A double-click closes the overlay only when it is visible and shows the same
                // KSeF number; an invoice without a KSeF number always reopens the preview.
                if (current != null && inv.ksefNumber != null
                    && inv.ksefNumber.equals(current.ksefNumber)
                    && monitor.invoiceOverlay.isVisible()) {
                    monitor.hideOverlay();
                } else {
                    monitor.showInvoicePreview(inv);
                }
            }
            // Double-click znaczy "widziałem" — zgaś oznaczenie nowej faktury
            if (inv != null) inv.isNew = false;
            monitor.invoiceTable.repaint();
        }
    }
}
