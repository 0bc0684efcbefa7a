/*
 * Handles clicks and hover on one day cell of a CalendarPanel that lies in the shown month.
 */
package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;

class DayClickListener extends MouseAdapter
{
	final Calendar date;
    final boolean selected;
    final JLabel label;
    final CalendarPanel owner;

    DayClickListener(CalendarPanel owner, Calendar date, boolean selected, JLabel label)
    {
		super();
		this.owner = owner;
		this.date = date;
		this.selected = selected;
		this.label = label;
	}
    public void mouseClicked(MouseEvent e)
    {
        // The cloned date becomes the panel's selection, and that same object is handed to the
        // listener.
        owner.selectedDate = (Calendar) date.clone();
        owner.listener.onDateSelected(owner.selectedDate);
    }

    public void mouseEntered(MouseEvent e)
    {
        // Selected cells keep their painted highlight. For other cells, making the label opaque
        // lets JLabel fill it with hoverColor, which also covers today's rounded mark while
        // hovered.
        if (!selected) { label.setBackground(CalendarPanel.hoverColor); label.setOpaque(true); }
    }

    public void mouseExited(MouseEvent e)
    {
        // The background colour stays set, but it is no longer painted once the label is
        // transparent.
        label.setOpaque(false);
        label.repaint();
    }
}
