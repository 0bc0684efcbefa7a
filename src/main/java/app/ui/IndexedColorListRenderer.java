/*
 * List renderer that paints each entry as a rounded coloured pill with a small dot, taking both
 * colours from two index-to-colour functions. getListCellRendererComponent stores the text,
 * colours and selection state on this one shared label. paintComponent then draws the pill, the
 * dot and an optional outline before the label paints its text.
 */
package app.ui;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import app.log.ThemeHolder;

class IndexedColorListRenderer extends JLabel implements ListCellRenderer {
	private final java.util.function.IntFunction colorFn;
	private final java.util.function.IntFunction dotColorFn;
	/**
	 * These theme defaults apply until the first render call sets the real colours.
	 */
	private java.awt.Color fillColor = ThemeHolder.getActiveTheme().headerBackground();
	private java.awt.Color dotColor = ThemeHolder.getActiveTheme().tabInactiveText();
	private boolean selected = false;

	IndexedColorListRenderer(java.util.function.IntFunction colorFn, java.util.function.IntFunction dotColorFn) {
		this.colorFn = colorFn;
		this.dotColorFn = dotColorFn;
		setOpaque(false);
		setFont(app.log.FontSupport.uiFont(11f));
		setBorder(new javax.swing.border.EmptyBorder(3, 18, 3, 12));
	}

	@Override
	public java.awt.Component getListCellRendererComponent(JList list, Object value,
	                                                        int index, boolean isSelected, boolean cellHasFocus) {
		setText(value != null ? value.toString() : "—");
		// When Swing passes index -1, as for a combo box's current value, the list's selected
		// index picks the colours instead.
		int idx = index >= 0 ? index : (list != null ? list.getSelectedIndex() : -1);
		// If either function throws or returns something that is not a Color, both colours fall
		// back to the theme defaults together.
		try {
			fillColor = idx >= 0 ? (java.awt.Color) colorFn.apply(idx) : ThemeHolder.getActiveTheme().headerBackground();
			dotColor = idx >= 0 ? (java.awt.Color) dotColorFn.apply(idx) : ThemeHolder.getActiveTheme().tabInactiveText();
		} catch (Exception ex) {
			fillColor = ThemeHolder.getActiveTheme().headerBackground();
			dotColor = ThemeHolder.getActiveTheme().tabInactiveText();
		}
		setForeground(dotColor);
		// The outline appears only for real rows, never for the index -1 display cell, even when
		// it is selected.
		this.selected = isSelected && index >= 0;
		return this;
	}

	@Override
	protected void paintComponent(java.awt.Graphics g) {
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
			java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		g2.setColor(fillColor);
		g2.fillRoundRect(0, 1, w - 1, h - 2, h - 2, h - 2);
		g2.setColor(dotColor);
		// A 5-pixel dot at x 8 to 13, inside the 18-pixel left padding, centred vertically; a
		// 24-pixel row puts its top at y 10.
		g2.fillOval(8, h / 2 - 2, 5, 5);
		if (selected) {
			g2.setColor(ThemeHolder.getActiveTheme().borderStrong());
			g2.setStroke(new java.awt.BasicStroke(1.4f));
			g2.drawRoundRect(0, 1, w - 1, h - 2, h - 2, h - 2);
		}
		g2.dispose();
		super.paintComponent(g);
	}
}
