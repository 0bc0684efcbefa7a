/*
 * Centred, non-opaque label shaped as a pill. With a background colour it fills the rounded shape;
 * with null it draws only a one-pixel outline in the theme's scrollbar-thumb colour.
 * InvoiceCellRenderer passes null when no due-date colour applies.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import app.log.FontSupport;
import app.log.ThemeHolder;

class StatusBadge extends JLabel {
	private final Color fg;
	private final Color bg;

	StatusBadge(String text, Color fg, Color bg) {
		super(text);
		this.fg = fg;
		this.bg = bg;
		setFont(FontSupport.uiFont(10.5f));
		setForeground(fg);
		setBorder(new EmptyBorder(2, 10, 2, 10));
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();
		int arc = h;
		if (bg != null) {
			g2.setColor(bg);
			g2.fillRoundRect(0, 0, w, h, arc, arc);
		} else {
			g2.setColor(ThemeHolder.getActiveTheme().scrollbarThumb());
			g2.setStroke(new BasicStroke(1f));
			// Using w-1 and h-1 keeps the one-pixel stroke inside the component bounds.
			g2.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
		}
		g2.dispose();
		super.paintComponent(g);
	}
}
