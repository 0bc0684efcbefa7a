/*
 * Renders column headers in bold on the status bar background, right-aligning the money columns 9
 * to 11, and appends an up or down triangle to the column the invoice model is sorted by.
 */
package main;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.log.FontSupport;
import app.log.Theme;
import app.log.ThemeHolder;

// ── Column header renderer with sort indicator ─────────────────────────────

class SortHeaderCellRenderer extends DefaultTableCellRenderer {
    final KsefMonitor monitor;

    SortHeaderCellRenderer(KsefMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
        Theme theme = ThemeHolder.getActiveTheme();
        // The cast holds because DefaultTableCellRenderer is itself a JLabel and returns itself.
        JLabel lbl = (JLabel) super.getTableCellRendererComponent(t, v, sel, foc, row, col);
        lbl.setBackground(theme.statusBarBackground());
        lbl.setForeground(theme.tooltipText());
        lbl.setFont(FontSupport.uiBoldFont(11.0f));
        lbl.setBorder(new EmptyBorder(0, 6, 0, 6));
        int mc = t.convertColumnIndexToModel(col);
        lbl.setHorizontalAlignment(
                mc == 9 || mc == 10 || mc == 11 ? SwingConstants.RIGHT : SwingConstants.LEFT);
        // The sort column is compared with the model index, so the arrow follows the column when
        // it is moved. For example, header text "X" becomes "X" followed by an up triangle when
        // ascending, or a down triangle when descending.
        if (mc == monitor.invoiceModel.getSortColumn()) {
            lbl.setText(v + (monitor.invoiceModel.isSortAscending() ? " \u25b2" : " \u25bc"));
        }
        return lbl;
    }
}
