/*
 * Rounded button for the invoice detail panel, painted in the same way as RoundedButton: it
 * darkens by 15% when pressed, brightens by 10% on rollover, and uses the Button.arc integer or 8
 * as the corner arc. The panel argument is accepted but not kept.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.UIManager;

class ViewRoundedButton extends JButton {
	ViewRoundedButton(InvoiceDetailPanel invoiceDetailPanel, String label) {
		super(label);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color bg = getBackground();
		if (bg == null) bg = Color.GRAY;
		if (getModel().isPressed()) {
			// Each channel is scaled and rounded; 100 becomes 85 when pressed and 110 on rollover.
			// The new colour is built from RGB only, so it is opaque.
			bg = new Color(Math.max(0, Math.round(bg.getRed() * 0.85f)),
				Math.max(0, Math.round(bg.getGreen() * 0.85f)),
				Math.max(0, Math.round(bg.getBlue() * 0.85f)));
		} else if (getModel().isRollover()) {
			bg = new Color(Math.min(255, Math.round(bg.getRed() * 1.10f)),
				Math.min(255, Math.round(bg.getGreen() * 1.10f)),
				Math.min(255, Math.round(bg.getBlue() * 1.10f)));
		}
		int arc = 8;
		try {
			Object o = UIManager.get("Button.arc");
			if (o instanceof Integer) arc = (Integer) o;
		} catch (Exception ignored) {}
		g2.setColor(bg);
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), arc, arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
