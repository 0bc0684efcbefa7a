/*
 * Renders invoice table cells as left-aligned monospaced text in one of two foreground colours. It
 * uses the same row background rule as the other invoice renderers: selected or alternating. When
 * the model is an InvoiceTableModel, each rendered cell also gets an HTML tooltip built from the
 * row's InvoiceQuery. The tooltip lists only the fields that have values, with labels and values
 * HTML-escaped.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceTableModel;
import app.solsatra.InvoiceParser;
import app.log.FontSupport;
import app.log.JsonSupport;
import main.AppConfig;

public class InvoiceCellRenderer2 extends DefaultTableCellRenderer {

    private final boolean accent;

    public InvoiceCellRenderer2(boolean accent) {
        this.accent = accent;
        setBorder(new EmptyBorder(0, 10, 0, 10));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int col) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        setFont(FontSupport.monoFont(11.5f));
        setHorizontalAlignment(LEFT);
        setForeground(accent ? AppConfig.selectionColor : AppConfig.iconColor);

        boolean sel = table.getModel() instanceof InvoiceTableModel
                && Boolean.TRUE.equals(table.getModel().getValueAt(table.convertRowIndexToModel(row), 0));
        setBackground(sel ? table.getSelectionBackground()
                : (row % 2 == 0 ? AppConfig.backgroundSecondary
                        : AppConfig.backgroundTertiary));

        if (table.getModel() instanceof InvoiceTableModel) {
            // The view row is mapped to the model row so that sorted or filtered tables describe
            // the right invoice. A null invoice or a different model clears the tooltip left over
            // from the previous cell, because one renderer instance is reused.
            InvoiceQuery inv = ((InvoiceTableModel) table.getModel()).getInvoiceAt(table.convertRowIndexToModel(row));
            setToolTipText(inv != null ? invoiceTooltip(inv) : null);
        } else {
            setToolTipText(null);
        }

        return this;
    }

    /**
     * Builds an HTML table with one row for each non-empty field, in the order shown. The optional
     * fields are checked here, and plain text fields are filtered by appendTooltipRow.
     */
    private static String invoiceTooltip(InvoiceQuery inv) {
        StringBuilder sb = new StringBuilder("<html>");
        sb.append("<table cellpadding='2'>");
        appendTooltipRow(sb, "Nr KSeF",          inv.ksefNumber);
        appendTooltipRow(sb, "Nr faktury",       inv.invoiceNumber);
        appendTooltipRow(sb, "Data wyst.",       inv.issueDate);
        appendTooltipRow(sb, "Termin pl.",       inv.dueDate);
        appendTooltipRow(sb, "Wystawca",         inv.issuerName);
        appendTooltipRow(sb, "NIP wyst.",        inv.issuerNip);
        appendTooltipRow(sb, "Nabywca",          inv.recipientName);
        appendTooltipRow(sb, "NIP nab.",         inv.recipientNip);
        // Each of these values always contains at least the separating space, so appendTooltipRow
        // never skips the three amount rows.
        appendTooltipRow(sb, "Netto",  JsonSupport.formatMoney(inv.netAmount)   + " " + inv.currency);
        appendTooltipRow(sb, "VAT",    JsonSupport.formatMoney(inv.vatAmount)   + " " + inv.currency);
        appendTooltipRow(sb, "Brutto", JsonSupport.formatMoney(inv.grossAmount) + " " + inv.currency);
        appendTooltipRow(sb, "Nr rachunku",       inv.bankAccount);
        if (inv.paymentForm != null && !inv.paymentForm.isEmpty())
            appendTooltipRow(sb, "Forma płatności", InvoiceParser.paymentFormName(inv.paymentForm));
        if (inv.paymentDate != null && !inv.paymentDate.isEmpty())
            appendTooltipRow(sb, "Data zapłaty", inv.paymentDate);
        if (inv.documentKind != null && !inv.documentKind.isEmpty())
            appendTooltipRow(sb, "Rodzaj", inv.documentKind);
        if (inv.isCorrection)
            appendTooltipRow(sb, "Korekta", "TAK");
        if (inv.hasAttachments)
            appendTooltipRow(sb, "Załącznik", "TAK");
        sb.append("</table></html>");
        return sb.toString();
    }

    private static void appendTooltipRow(StringBuilder sb, String label, String value) {
        // A null or empty value drops the whole row, so a missing field leaves no bare label.
        if (value == null || value.isEmpty()) return;
        sb.append("<tr><td><b>")
          .append(escapeHtml(label))
          .append(":</b></td><td>")
          .append(escapeHtml(value))
          .append("</td></tr>");
    }

    private static String escapeHtml(String s) {
        if (s == null) return "";
        // Ampersands are replaced first, so the entities made by the later replacements are not
        // escaped again; for example, a<b&c becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
