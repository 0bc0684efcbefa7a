/*
 * Downloads an invoice's XML text for the view in the background. doInBackground fetches it off
 * the event thread. Then done, on the event thread, caches the text when a cache and KSeF number
 * exist and passes it to the view. Whatever the outcome, done re-enables and relabels the download
 * button.
 */
package app.ui;

import java.io.UnsupportedEncodingException;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import main.I18n;

class TextLoadWorker extends SwingWorker {
	final InvoiceView view;

	TextLoadWorker(InvoiceView invoiceView) {
		view = invoiceView;
	}

	protected String fetchText() throws UnsupportedEncodingException {
		return view.session.downloadXml(view.invoice.ksefNumber);
	}

	@Override
	protected void done() {
		try {
			String xml = (String) get();
			if (view.xmlCache != null && view.invoice.ksefNumber != null) {
				view.xmlCache.saveXml(view.invoice.ksefNumber, view.invoice.cacheKey, xml);
			}
			view.saveXml(xml);
		} catch (Exception e) {
			// A failure inside the download reaches here wrapped by get, so the dialog shows the
			// wrapper's message.
			JOptionPane.showMessageDialog(view, "Błąd: " + e.getMessage(), I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
		} finally {
			view.downloadButton.setEnabled(true);
			view.downloadButton.setText(I18n.get("ksef.btn.xml"));
		}
	}

	@Override
	protected Object doInBackground() throws UnsupportedEncodingException {
		return fetchText();
	}
}
