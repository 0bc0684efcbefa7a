/*
 * Click handler that flips the detail panel's workflow-visibility flag, then rebuilds, revalidates
 * and repaints the panel so the new state shows.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ToggleListener extends MouseAdapter {
	final InvoiceDetailPanel panel;

	ToggleListener(InvoiceDetailPanel invoiceDetailPanel) {
		panel = invoiceDetailPanel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		panel.workflowVisible = !panel.workflowVisible;
		panel.rebuild();
		panel.revalidate();
		panel.repaint();
	}
}
