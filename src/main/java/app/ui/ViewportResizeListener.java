/*
 * When the watched component resizes, passes the scroll pane's current viewport width to the
 * preview so its page width follows the visible area.
 */
package app.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ViewportResizeListener extends ComponentAdapter {
	final InvoicePreview widthListener;
	final InvoiceView view;

	ViewportResizeListener(InvoiceView invoiceView, InvoicePreview invoicePreview) {
		view = invoiceView;
		widthListener = invoicePreview;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		widthListener.setPageWidth(view.contentScrollPane.getViewport().getWidth());
	}
}
