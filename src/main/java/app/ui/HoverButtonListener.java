/*
 * Highlights a calendar navigation button while the mouse is over it.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

import app.log.ThemeHolder;

class HoverButtonListener extends MouseAdapter
{
	final JButton button;
    final CalendarPanel owner;

    HoverButtonListener(CalendarPanel owner, JButton button)
    {
		super();
		this.owner = owner;
		this.button = button;
	}
    public void mouseEntered(MouseEvent e)
    {
        // Making the button opaque lets its new background paint. On exit it turns transparent
        // again and the header colour shows through.
        button.setOpaque(true);
        button.setBackground(ThemeHolder.getActiveTheme().warningText());
        button.repaint();
    }
    public void mouseExited(MouseEvent e)
    {
        button.setOpaque(false);
        button.repaint();
    }
}
