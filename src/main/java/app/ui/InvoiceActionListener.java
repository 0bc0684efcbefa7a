/*
 * Callbacks a view uses to ask its owner to refresh the list or to select, edit or open an
 * invoice.
 */
package app.ui;

import app.invoices.InvoiceQuery;

public interface InvoiceActionListener {
	void refresh();
	void select(InvoiceQuery invoice);
	void edit(InvoiceQuery invoice);
	void open(InvoiceQuery invoice);
}
