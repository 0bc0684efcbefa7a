/*
 * Renders invoice table cells. Starred invoices get a warning background, bold text and a star
 * before the column 3 text. Other rows get alternating stripes, and selection takes priority over
 * both. Money columns 9 to 11 get their own colours and right alignment.
 */
package main;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.log.FontSupport;
import app.log.Theme;
import app.log.ThemeHolder;

// ── Invoice row cell renderer ──────────────────────────────────────────────

class InvoiceRowCellRenderer extends DefaultTableCellRenderer {
    final KsefMonitor monitor;

    InvoiceRowCellRenderer(KsefMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
        super.getTableCellRendererComponent(t, v, sel, foc, row, col);
        Theme theme = ThemeHolder.getActiveTheme();
        // The starred flag is read from the invoice at the model row, so it stays correct when
        // view and model row order differ.
        boolean hasStripe = monitor.invoiceModel.getInvoiceAt(t.convertRowIndexToModel(row)).starred;
        // Background priority: selection first, then starred, then stripes by view row, even rows
        // menuBackground and odd rows cardForeground.
        if (sel) setBackground(t.getSelectionBackground());
        else if (hasStripe) setBackground(theme.warningBackground());
        else setBackground(row % 2 == 0 ? theme.menuBackground() : theme.cardForeground());
        // Colours, the star and the alignment go by the model index, because the view columns are
        // reordered (createMainTable).
        int mc = t.convertColumnIndexToModel(col);
        // Model columns 9, 10 and 11 each get a distinct theme colour; all other columns use the
        // header text colour.
        if (mc == 9)       setForeground(theme.netColor());
        else if (mc == 10) setForeground(theme.bronze());
        else if (mc == 11) setForeground(theme.chartAxis());
        else                setForeground(theme.tableHeaderText());
        // Bold 12 pt for starred rows, plain 12 pt otherwise.
        setFont(hasStripe ? FontSupport.uiBoldFont(12.0f) : FontSupport.uiFont(12.0f));
        // The star is added only for model column 3 of a starred row with a non-null value; for
        // example, "A1" becomes a black star, a space, then "A1".
        if (mc == 3 && hasStripe && v != null) {
            setText("\u2605 " + v);
        }
        // This border replaces the default focus border and gives 6 px side padding.
        setBorder(new EmptyBorder(0, 6, 0, 6));
        // The right alignment of columns 9 to 11 matches the header alignment set in
        // SortHeaderCellRenderer.
        setHorizontalAlignment(mc == 9 || mc == 10 || mc == 11 ? SwingConstants.RIGHT : SwingConstants.LEFT);
        return this;
    }
}
