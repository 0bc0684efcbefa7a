/*
 * Downloads, caches and parses an invoice's XML in the background, then shows it on the event
 * thread. loadXml returns the raw text and the parsed document together in a two-element array.
 * done stores the document on the view and renders both forms. On any failure it switches the view
 * to an error state with a warning icon, a status message and error HTML.
 */
package app.ui;

import java.io.IOException;

import javax.swing.SwingWorker;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.solsatra.InvoiceDocument;
import app.solsatra.InvoiceParser;
import app.log.IconFactory;

class XmlLoadWorker extends SwingWorker {
	final InvoiceView view;

	XmlLoadWorker(InvoiceView invoiceView) {
		view = invoiceView;
	}

	protected Object[] loadXml() throws IOException, ParserConfigurationException, SAXException {
		String xml = view.session.downloadXml(view.invoice.ksefNumber);
		// Caching happens before parsing, so XML that fails to parse is still cached.
		if (view.xmlCache != null && view.invoice.ksefNumber != null) {
			view.xmlCache.saveXml(view.invoice.ksefNumber, view.invoice.cacheKey, xml);
		}
		InvoiceDocument doc = InvoiceParser.parse(xml);
		return new Object[]{xml, doc};
	}

	@Override
	protected void done() {
		try {
			// Index 0 is the XML string and index 1 the parsed document, matching the array built
			// in loadXml.
			Object[] result = (Object[]) get();
			String xml = (String) result[0];
			view.currentDocument = (InvoiceDocument) result[1];
			view.setRenderedView(view.currentDocument);
			view.renderKsefXml(xml);
		} catch (Exception e) {
			// Any exception from download, cache or parse arrives here through get, so every
			// failure path shows the same error view.
			view.showLoading();
			view.statusLabel.setIcon(IconFactory.warning(14));
			view.statusLabel.setText("Brak XML: " + e.getMessage());
			view.showHtml(view.errorHtml("Brak XML: " + e.getMessage()));
		}
	}

	@Override
	protected Object doInBackground() throws IOException, ParserConfigurationException, SAXException {
		return loadXml();
	}
}
