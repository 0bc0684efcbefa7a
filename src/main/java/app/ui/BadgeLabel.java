/*
 * Draws a label as a filled pill: the fill colour is painted first as a rounded rectangle, then
 * the normal label painting draws the text on top in the given text colour.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

class BadgeLabel extends JLabel {
	private final Color textColor;
	private final Color fillColor;

	BadgeLabel(String text, Color textColor, Color fillColor) {
		super(text);
		this.textColor  = textColor;
		this.fillColor  = fillColor;
		setFont(app.log.FontSupport.uiFont(10.5f));
		setForeground(textColor);
		setBorder(new EmptyBorder(2, 10, 2, 10));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(fillColor);
		// Arc width and height both equal the height, so the ends are full semicircles; a badge 20
		// pixels high gets 20-pixel arcs.
		g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
		g2.dispose();
		super.paintComponent(g);
	}
}
