/*
 * Renders footer total cells in bold on the theme's card background, left-aligned with 10 px side
 * padding. In a two-row footer, the label column is coloured by row, one colour for issued and one
 * for received; every other cell uses the theme's input text colour.
 */
package main;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.log.FontSupport;
import app.log.ThemeHolder;

// ── Footer cell renderer ───────────────────────────────────────────────────

class FooterCellRenderer extends DefaultTableCellRenderer {
    final Color issuedColor;
    final Color receivedColor;
    final KsefMonitor monitor;

    FooterCellRenderer(KsefMonitor monitor, Color issuedColor, Color receivedColor) {
        this.monitor = monitor;
        this.issuedColor = issuedColor;
        this.receivedColor = receivedColor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
        // Passes false for selected and focused, so footer cells never show a selection colour or
        // a focus border, whatever the table reports.
        super.getTableCellRendererComponent(t, v, false, false, row, col);
        setFont(FontSupport.uiBoldFont(11.5f));
        Color c = ThemeHolder.getActiveTheme().inputText();
        // Only model column 3 in a two-row footer is recoloured: row 0 gets the issued colour, row
        // 1 the received colour. A one-row footer keeps the input text colour throughout.
        if (t.convertColumnIndexToModel(col) == 3 && t.getRowCount() == 2) {
            c = (row == 0) ? issuedColor : receivedColor;
        }
        setForeground(c);
        setBackground(ThemeHolder.getActiveTheme().cardBackground());
        // A new border on each call replaces the default renderer's focus border.
        setBorder(new EmptyBorder(0, 10, 0, 10));
        setHorizontalAlignment(LEFT);
        return this;
    }
}
