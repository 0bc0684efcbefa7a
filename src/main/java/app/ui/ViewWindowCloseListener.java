/*
 * Releases the invoice view's resources when its window closes. Outside the Windows 7 path, the
 * page is unloaded and the scene detached on the FX thread. On the Swing thread, the ready flag
 * and pending HTML are reset and the temporary HTML file is deleted. On Windows 7, only the
 * browser file reference is cleared.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javafx.application.Platform;

class ViewWindowCloseListener extends WindowAdapter {
	final InvoiceView view;

	ViewWindowCloseListener(InvoiceView invoiceView) {
		view = invoiceView;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		if (!view.isWindows7) {
			// Runnable w Platform.runLater – ZAWSZE, niezależnie od Platform.isFxApplicationThread()
			Platform.runLater(() -> {
				try {
					if (view.webView != null) {
						view.webView.getEngine().load(null);
						// Clearing the reference makes later queued resize work skip this view.
						view.webView = null;
					}
					if (view.fxPanel != null) view.fxPanel.setScene(null);
				} catch (Throwable ignored) {}
			});
			view.webViewReady = false;
			view.pendingHtml = null;
			if (view.tempHtmlFile != null) {
				try { view.tempHtmlFile.delete(); } catch (Throwable ignored) {}
				view.tempHtmlFile = null;
			}
		} else {
			view.browserFile = null;
		}
	}
}
