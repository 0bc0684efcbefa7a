/*
 * Renders table cells as monospaced text with 10-pixel side padding, in one of two foreground
 * colours fixed per instance. Row shading alternates between two configured colours, except that
 * rows flagged in column 0 of an InvoiceTableModel get the table's selection background.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.invoices.InvoiceTableModel;
import app.log.FontSupport;
import main.AppConfig;

public class AccentCellRenderer extends DefaultTableCellRenderer {

    private final boolean accent;

    public AccentCellRenderer(boolean accent) {
        this.accent = accent;
        setBorder(new EmptyBorder(0, 10, 0, 10));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        setFont(FontSupport.monoFont(11.5f));
        setForeground(accent ? AppConfig.selectionColor : AppConfig.iconColor);

        // The view row is converted to a model row so that sorting or filtering cannot read
        // another row's flag; the isSelected argument plays no part in the background.
        boolean sel = table.getModel() instanceof InvoiceTableModel
                && Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0));
        setBackground(sel ? table.getSelectionBackground()
                : (row % 2 == 0 ? AppConfig.backgroundSecondary
                        : AppConfig.backgroundTertiary));
        return this;
    }
}
