/*
 * Mouse handler bound to one invoice: a click forwards that invoice to the detail panel's listener
 * as an open request, and does nothing when the panel has no listener.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.invoices.InvoiceQuery;

class InvoiceClickListener extends MouseAdapter {
	final InvoiceQuery cell;
	final InvoiceDetailPanel panel;

	InvoiceClickListener(InvoiceDetailPanel invoiceDetailPanel, InvoiceQuery invoiceQuery) {
		panel = invoiceDetailPanel;
		cell = invoiceQuery;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (panel.listener != null) panel.listener.open(cell);
	}
}
