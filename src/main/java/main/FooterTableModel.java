/*
 * Supplies read-only footer rows of totals, recomputing both the row count and every value from
 * the monitor's checked invoices on each call, so it holds no state of its own. When both issued
 * and received invoices are checked, the totals split into two rows; otherwise one combined row is
 * shown. The column count mirrors the invoice table model so the footer columns line up with the
 * invoice columns.
 */
package main;

import app.invoices.InvoiceTableModel;
import javax.swing.table.AbstractTableModel;

/** Totals row(s): when both kinds are checked, row 0 = sprzedaż (issued) totals, row 1 = koszty (received) totals. */
class FooterTableModel extends AbstractTableModel {
    final InvoiceTableModel model;
    final KsefMonitor monitor;

    FooterTableModel(KsefMonitor monitor, InvoiceTableModel model) {
        this.monitor = monitor;
        this.model = model;
    }

    @Override public int getRowCount() {
        // With nothing checked, the footer has no rows at all.
        if (monitor.invoiceModel.getCheckedCount() == 0) return 0;
        int iss = monitor.countChecked(true);
        int rec = monitor.countChecked(false);
        // For example, iss=3 and rec=2 give 2 rows, while iss=3 and rec=0 give 1 row.
        return (iss > 0 && rec > 0) ? 2 : 1;
    }
    @Override public int getColumnCount() { return model.getColumnCount(); }
    @Override public boolean isCellEditable(int r, int c) { return false; }
    @Override public Class<?> getColumnClass(int c) { return Object.class; }
    /**
     * Recounts the checked invoices on every call rather than caching them, so values always match
     * what getRowCount last reported. In split mode, row 0 is issued and any other row is
     * received.
     */
    @Override public Object getValueAt(int row, int col) {
        int iss = monitor.countChecked(true);
        int rec = monitor.countChecked(false);
        boolean split = iss > 0 && rec > 0;
        if (split) {
            boolean isIssued = row == 0;
            Boolean isIssuedBool = isIssued;
            int cnt = isIssued ? iss : rec;
            String lbl = isIssued ? "ksef.table.footer.totals.issued" : "ksef.table.footer.totals.received";
            // Only column 3 (label with count) and columns 9, 10 and 11 (sums) carry values; every
            // other column is an empty string. Example: with iss=3, row 0 column 3 formats the
            // issued key with 3.
            switch (col) {
                case 3:  return I18n.format(lbl, cnt);
                case 9:  return monitor.sumByColumn(9, isIssuedBool);
                case 10: return monitor.sumByColumn(10, isIssuedBool);
                case 11: return monitor.sumByColumn(11, isIssuedBool);
                default: return "";
            }
        } else {
            switch (col) {
                // In unsplit mode, the count comes from selectedInvoices().size(), and the sums
                // come from sumColumn without an issued/received filter.
                case 3:  return I18n.format("ksef.table.footer.totals", monitor.selectedInvoices().size());
                case 9:  return monitor.sumColumn(9);
                case 10: return monitor.sumColumn(10);
                case 11: return monitor.sumColumn(11);
                default: return "";
            }
        }
    }
}
