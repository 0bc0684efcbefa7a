/*
 * Tracks mouse hover for an IconToggleButton.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class IconHoverListener extends MouseAdapter
{
	final IconToggleButton owner;

    IconHoverListener(IconToggleButton owner)
    {
		super();
		this.owner = owner;
	}

    /**
     * Sets the hover flag and swaps the icon; repaint makes paintComponent draw or drop the hover
     * background.
     */
    @Override public void mouseEntered(MouseEvent e)
    { owner.hovered = true; owner.setIcon(owner.hoverIcon); owner.repaint(); }
    @Override public void mouseExited(MouseEvent e)
    { owner.hovered = false; owner.setIcon(owner.normalIcon); owner.repaint(); }
}
