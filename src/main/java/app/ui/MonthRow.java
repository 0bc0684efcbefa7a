/*
 * Draws one entry in FilterPanel's month list, including the "All" pseudo-row whose month is null.
 * rebuildMonths creates the rows fresh, each with its InvoiceSummary and a fixed selected flag.
 * The label text comes from FilterPanel.formatMonth, and the invoice count sits on the right.
 * MonthRowListener toggles hover and forwards clicks to selectMonth.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import app.invoices.InvoiceSummary;

final class MonthRow extends JPanel {
    private final InvoiceSummary s;
    private final boolean selected;
    boolean hovered = false;
    final FilterPanel owner;

    MonthRow(FilterPanel owner, InvoiceSummary s, boolean selected) {
        this.owner = owner;
        this.s = s;
        this.selected = selected;
        setLayout(new BorderLayout(6, 0));
        setOpaque(false);
        setBorder(new EmptyBorder(7, 10, 7, 10));
        setAlignmentX(LEFT_ALIGNMENT);
        // The 30px height cap stops the vertical BoxLayout from stretching rows to fill the scroll
        // area.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Etykieta miesiąca czcionką monospace.
        String monthLabel = FilterPanel.formatMonth(s);
        // formatMonth turns a seven-character key with a dash at index 4 into the year plus a
        // localised month name; otherwise it falls back to monthLabel, then to the raw key.
        JLabel lbl = new JLabel(monthLabel);
        lbl.setFont(FilterPanel.FONT_MONO.deriveFont(selected ? Font.BOLD : Font.PLAIN, 12f));
        lbl.setForeground(selected ? FilterPanel.TEXT_PRIMARY : FilterPanel.TEXT_SECONDARY);
        add(lbl, BorderLayout.CENTER);

        // Liczba faktur
        JLabel countLbl = new JLabel(String.valueOf(s.invoiceCount));
        // For the "All" row this is the sum that rebuildMonths computed over the months it shows.
        countLbl.setFont(FilterPanel.FONT_MONO.deriveFont(selected ? Font.BOLD : Font.PLAIN, 10.5f));
        countLbl.setForeground(selected ? FilterPanel.TEXT_PRIMARY : FilterPanel.TEXT_MUTED);
        countLbl.setHorizontalAlignment(SwingConstants.RIGHT);
        add(countLbl, BorderLayout.EAST);

        addMouseListener(new MonthRowListener(this, owner, s));
    }

    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        int arc = 6; // promień zaokrąglenia tła wiersza
        if (selected) {
            g2.setColor(FilterPanel.ACCENT_SOFT);
            // Selection wins over hover, so hovering a selected row keeps the pastel fill.
            g2.fillRoundRect(0, 0, w, h, arc, arc);
        } else if (hovered) {
            g2.setColor(FilterPanel.MONTH_HOVER);
            g2.fillRoundRect(0, 0, w, h, arc, arc);
        }
        g2.dispose();
        // The row is non-opaque, so super does not erase the rounded fill drawn above it.
        super.paintComponent(g);
    }
}
