/*
 * Right-aligned cell renderer with a fixed bold flag and text colour. Number values are formatted
 * with JsonSupport.formatMoney, and other values are shown through toString, or as empty text for
 * null, in a monospace font. When the table's model is an InvoiceTableModel and the row's column 0
 * holds Boolean.TRUE, the cell takes the table's selection background. Otherwise it alternates two
 * AppConfig backgrounds by view row.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.invoices.InvoiceTableModel;
import app.log.FontSupport;
import app.log.JsonSupport;
import main.AppConfig;

public class StyledCellRenderer extends DefaultTableCellRenderer {

    private final boolean bold;
    private final Color foreground;

    public StyledCellRenderer(boolean bold, Color foreground) {
        this.bold = bold;
        this.foreground = foreground;
        this.setHorizontalAlignment(RIGHT);
        // Ten pixels of left and right padding keep right-aligned values off the cell edge.
        this.setBorder(new EmptyBorder(0, 10, 0, 10));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Called for the selection and focus handling it applies, but the text, font, foreground
        // and background are all overwritten below.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        String text;
        if (value instanceof Number) {
            text = JsonSupport.formatMoney(((Number) value).doubleValue());
        } else {
            text = value != null ? value.toString() : "";
        }
        this.setText(text);

        this.setFont(FontSupport.monoFont(bold ? 12.5f : 12f).deriveFont(bold ? Font.BOLD : 0));
        this.setForeground(foreground);

        // The view row is converted to a model row, so the flag is read from the correct row when
        // the table is sorted or filtered.
        boolean colored = table.getModel() instanceof InvoiceTableModel && Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0));
        // Even view rows use backgroundSecondary and odd rows use backgroundTertiary, so row 0 is
        // secondary and row 1 is tertiary. The isSelected argument does not affect this choice.
        this.setBackground(colored ? table.getSelectionBackground() : (row % 2 == 0 ? AppConfig.backgroundSecondary : AppConfig.backgroundTertiary));

        return this;
    }
}
