/*
 * Shows a month calendar whose day grid always starts on Monday and lets the user pick a date in
 * the shown month. The constructor builds a header, a weekday row and a 6×7 grid, and refreshDays
 * fills the grid from the displayed month. The previous and next buttons shift that month and call
 * refreshDays again. Each cell is a DayLabel. Cells in the shown month also get a
 * DayClickListener, which writes selectedDate back into this panel and forwards it to the
 * DateSelectionListener.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import app.log.Theme;
import app.log.ThemeHolder;
import app.log.FontSupport;
import main.AppConfig;
import main.I18n;

class CalendarPanel extends JPanel
{
    /**
     * These colours are read from the active theme once, when the class is initialised, so a later
     * theme switch does not change them.
     */
    private static Color headerColor = ThemeHolder.getActiveTheme().borderStrong();
    /**
     * Package-private because DayLabel paints with the first two and DayClickListener uses
     * hoverColor.
     */
    static Color selectedDayColor = ThemeHolder.getActiveTheme().borderStrong(),
                 todayColor = ThemeHolder.getActiveTheme().highlightBackground(),
                 hoverColor = ThemeHolder.getActiveTheme().headerBackground();
    private static Color borderColor = ThemeHolder.getActiveTheme().gridLine(),
                         outsideMonthColor = ThemeHolder.getActiveTheme().disabledText();

    /**
     * The navigation buttons change this in place; only its month and year matter, because
     * refreshDays works on a clone set to day 1.
     */
    private Calendar displayed; // wyświetlany miesiąc
    Calendar selectedDate; // aktualnie zaznaczona data
    /**
     * Fixed when the panel is created; it is used only to mark today's cell.
     */
    private final Calendar today = Calendar.getInstance();

    final DateSelectionListener listener;
    private JLabel titleLabel;
    private JPanel daysGrid;

    CalendarPanel(Calendar initial, DateSelectionListener listener)
    {
        // Both are clones, so moving through months never changes the caller's Calendar, and the
        // displayed month and the selection move independently.
        this.displayed = (Calendar) initial.clone();
        this.selectedDate = (Calendar) initial.clone();
        this.listener = listener;

        setBackground(Color.WHITE);
        setBorder(new CompoundBorder(new LineBorder(borderColor, 1, true), new EmptyBorder(0, 0, 4, 0)));
        setLayout(new BorderLayout(0, 0));
        setPreferredSize(new Dimension(240, 210));

        buildUi();
    }

    private void buildUi()
    {
        // Nagłówek
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(headerColor);
        header.setBorder(new EmptyBorder(6, 8, 6, 8));

        JButton btnPrev = createNavButton("◀"), btnNext = createNavButton("▶");
        titleLabel = new JLabel("", SwingConstants.CENTER);
        titleLabel.setFont(FontSupport.uiBoldFont(13f));
        titleLabel.setForeground(Color.WHITE);

        // Calendar.add rolls the year over, e.g. January 2024 minus one month gives December 2023.
        // A clamped day (31 January plus one month lands on 28 or 29 February) does no harm,
        // because only month and year are read.
        btnPrev.addActionListener(e -> { displayed.add(Calendar.MONTH, -1); refreshDays(); });
        btnNext.addActionListener(e -> { displayed.add(Calendar.MONTH, +1); refreshDays(); });

        header.add(btnPrev, BorderLayout.WEST);
        header.add(titleLabel, BorderLayout.CENTER);
        header.add(btnNext, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);

        // Nagłówki dni tygodnia
        final Theme sc = ThemeHolder.getActiveTheme();
        JPanel weekHeader = new JPanel(new GridLayout(1, 7, 0, 0));
        weekHeader.setBackground(sc.toolbarBackground());
        weekHeader.setBorder(new EmptyBorder(3, 4, 3, 4));
        for (int i = 0; i < 7; i++)
        {
            // Keys day.1 to day.7 label Monday to Sunday, matching the grid order built by
            // refreshDays; index 6 is Sunday and gets the danger colour, like Sunday cells.
            JLabel lbl = new JLabel(I18n.get("day." + (i+1)), SwingConstants.CENTER);
            lbl.setFont(FontSupport.uiBoldFont(10f));
            lbl.setForeground(i == 6 ? sc.danger() : sc.tabInactiveText());
            weekHeader.add(lbl);
        }
        add(weekHeader, BorderLayout.CENTER);

        // Siatka dni (6 wierszy × 7 kolumn)
        daysGrid = new JPanel(new GridLayout(6, 7, 1, 1));
        daysGrid.setBackground(Color.WHITE);
        daysGrid.setBorder(new EmptyBorder(2, 4, 2, 4));
        // Forty-two cells fit any month: at most 6 leading days plus 31 days gives 37.
        add(daysGrid, BorderLayout.SOUTH);

        // Runs last because it needs titleLabel and daysGrid to exist.
        refreshDays();
    }

    private JButton createNavButton(String label)
    {
        JButton b = new JButton(label);
        b.setFont(AppConfig.plainFont(13f));
        b.setForeground(Color.WHITE);
        b.setBackground(headerColor);
        b.setOpaque(false);
        b.setBorderPainted(false);
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        b.addMouseListener(new HoverButtonListener(this, b));
        return b;
    }

    private void refreshDays()
    {
        // Aktualizuj tytuł: nazwa miesiąca i rok
        int m = displayed.get(Calendar.MONTH) + 1, y = displayed.get(Calendar.YEAR);
        // MONTH is zero-based, so +1 gives keys month.1 to month.12. removeAll drops the previous
        // 42 labels, with their listeners, before the new ones are added.
        titleLabel.setText(I18n.get("month." + m) + " " + y); daysGrid.removeAll();

        // Wygeneruj 6 tygodni × 7 dni (42 komórki)
        Calendar cal = (Calendar) displayed.clone();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // Idź do poniedziałku (Calendar.DAY_OF_WEEK: 1=ndz, 2=pon, ..., 7=sob)
        int startOffset = (dayOfWeek == Calendar.SUNDAY) ? 6 : dayOfWeek - 2;
        // startOffset counts the days from Monday to the 1st: Monday gives 0, Wednesday
        // (DAY_OF_WEEK 4) gives 2 and Sunday gives 6. Stepping back that many days lands on the
        // Monday that opens the grid, which may be in the previous month.
        cal.add(Calendar.DAY_OF_MONTH, -startOffset);

        for (int i = 0; i < 42; i++)
        {
            // Each cell needs its own copy, because cal is advanced after every cell and the click
            // listener must keep its own date.
            final Calendar dayCal = (Calendar) cal.clone();
            // Comparing only the month is enough, because a 42-day window cannot reach the same
            // month of another year.
            boolean inMonth = cal.get(Calendar.MONTH) == displayed.get(Calendar.MONTH);
            boolean isSelected = isSameDay(cal, selectedDate);
            boolean isToday = isSameDay(cal, today);
            boolean isSunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

            String txt = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
            JLabel lbl = new DayLabel(this, txt, SwingConstants.CENTER, isSelected, inMonth, isToday);
            // Selection is emphasised only inside the shown month; a selected date in a leading or
            // trailing cell looks like any other outside day.
            lbl.setFont(new Font("Segoe UI", isSelected && inMonth ? Font.BOLD : Font.PLAIN, 11));
            lbl.setOpaque(false);
            lbl.setBorder(new EmptyBorder(2, 0, 2, 0));

            // Colour precedence is selected, then outside the month, then Sunday, then normal
            // text.
            if (isSelected && inMonth)     { lbl.setForeground(Color.WHITE); }
            else if (!inMonth)             { lbl.setForeground(outsideMonthColor); }
            else if (isSunday)             { lbl.setForeground(ThemeHolder.getActiveTheme().danger()); }
            else                           { lbl.setForeground(ThemeHolder.getActiveTheme().inputText()); }

            // Klikanie daty
            if (inMonth)
            {
                // Only days of the shown month are clickable; to pick an outside day the user must
                // navigate to its month first.
                lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                lbl.addMouseListener(new DayClickListener(this, dayCal, isSelected, lbl));
            }

            daysGrid.add(lbl);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Needed after removeAll and add so the grid lays out and paints the new labels.
        daysGrid.revalidate();
        daysGrid.repaint();
    }

    private boolean isSameDay(Calendar a, Calendar b)
    {
        // Compares calendar fields only, so the time of day in either Calendar is ignored.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
            && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
            && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }
}
