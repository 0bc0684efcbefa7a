/*
 * Paints a 14×14 pencil glyph in the theme's inactive-tab text colour: two parallel 1.5-pixel
 * strokes form the shaft, and a small filled triangle at the lower left forms the tip.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import app.log.ThemeHolder;

class EditIcon implements Icon {
	@Override public int getIconWidth() { return 14; }
	@Override public int getIconHeight() { return 14; }
	@Override public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(ThemeHolder.getActiveTheme().tabInactiveText());
		g2.setStroke(new BasicStroke(1.5f));
		g2.drawLine(x + 10, y + 2, x + 3, y + 9);
		g2.drawLine(x + 11, y + 3, x + 4, y + 10);
		// The triangle sits just below and left of the stroke ends at (3,9) and (4,10).
		g2.fillPolygon(new int[]{x + 2, x + 4, x + 1},
			new int[]{y + 9, y + 11, y + 12}, 3);
		g2.dispose();
	}
}
