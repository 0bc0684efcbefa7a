/*
 * Day cell that paints a rounded background under its number, for the selected day or for today
 * within the shown month.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

class DayLabel extends JLabel
{
	final boolean selected;
    final boolean inMonth;
    final boolean isToday;
    final CalendarPanel owner;

    DayLabel(CalendarPanel owner, String text, int alignment,
             boolean selected, boolean inMonth, boolean isToday)
    {
        super(text, alignment);
		this.owner = owner;
		this.selected = selected;
		this.inMonth = inMonth;
		this.isToday = isToday;
	}

    @Override protected void paintComponent(Graphics g)
    {
        // Rysuj tło
        Graphics2D g2 = (Graphics2D) g.create();
        // Drawing on a copy keeps the antialiasing hint and colour from affecting the text that
        // super paints.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Selected wins over today, and cells outside the month get no background. The shape is
        // inset by one pixel with an arc size of 8.
        if (selected && inMonth)
        {
            g2.setColor(CalendarPanel.selectedDayColor);
            g2.fillRoundRect(1, 1, getWidth()-2, getHeight()-2, 8, 8);
        }
        else if (isToday && inMonth)
        {
            g2.setColor(CalendarPanel.todayColor);
            g2.fillRoundRect(1, 1, getWidth()-2, getHeight()-2, 8, 8);
        }

        g2.dispose();
        // The text is painted after the background so it stays on top.
        super.paintComponent(g);
    }
}
