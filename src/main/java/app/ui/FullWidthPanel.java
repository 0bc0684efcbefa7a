package app.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * JPanel, który nadpisuje {@code getMaximumSize()}, aby BoxLayout
 * rozciągał go tylko na szerokość, a wysokość pozostawała równa
 * preferowanej.
 */
class FullWidthPanel extends JPanel
{
	FullWidthPanel(LayoutManager layout) { super(layout); }

	@Override
	public Dimension getMaximumSize()
	{
		// The width is unbounded and the height is capped at the preferred height, so BoxLayout
		// stretches the panel only sideways.
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
