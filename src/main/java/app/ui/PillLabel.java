/*
 * Label painted on a pill filled with the detail panel's shared accent colour. The arc equals the
 * height, so the ends are semicircles; the panel argument is accepted but not kept.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

class PillLabel extends JLabel {
	PillLabel(InvoiceDetailPanel invoiceDetailPanel, String text) {
		super(text);
	}

	@Override protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(InvoiceDetailPanel.accentColor);
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
