/*
 * Keeps the view's JavaFX web view sized to its Swing host panel and triggers the first page load
 * once the panel is large enough. The sizes are read on the Swing thread, and the web-view work is
 * queued to the FX thread with Platform.runLater.
 */
package app.ui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javafx.application.Platform;

import app.log.AppLogger;

class ViewResizeListener extends ComponentAdapter {
	final InvoiceView view;

	ViewResizeListener(InvoiceView invoiceView) {
		view = invoiceView;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		final int w = view.fxPanel.getWidth();
		final int h = view.fxPanel.getHeight();
		// Zero sizes during early layout are skipped.
		if (w > 0 && h > 0) {
			// Runnable w Platform.runLater – ZAWSZE, niezależnie od Platform.isFxApplicationThread()
			Platform.runLater(() -> {
				// The close listener may already have cleared the web view on the FX thread, so a
				// queued resize stops here.
				if (view.webView == null) return;
				view.webView.setPrefSize(w, h);
				AppLogger.info("[InvoiceView] componentResized: webView -> " + w + "x" + h + (view.pageLoaded ? " (subsequent)" : " (FIRST)"));
				// Only the first resize of at least 200×200 loads content. Buffered HTML is loaded
				// once and then cleared; otherwise a file: page already set is reloaded at the new
				// size. Setting pageLoaded prevents a repeat.
				if (!view.pageLoaded && w >= 200 && h >= 200) {
					view.pageLoaded = true;
					view.snapshotTaken = false;
					if (view.pendingHtml != null) {
						String html = view.pendingHtml;
						view.pendingHtml = null;
						AppLogger.info("[InvoiceView] FIRST resize -> ladujemy bufor pendingHtml");
						view.loadHtmlInWebView(html);
					} else {
						String currentUrl = view.webView.getEngine().getLocation();
						if (currentUrl != null && currentUrl.startsWith("file:")) {
							AppLogger.info("[InvoiceView] FIRST resize -> reload " + currentUrl);
							view.webView.getEngine().reload();
						}
					}
				}
			});
		}
	}
}
