/*
 * Read-only table model owned by an InvoicePreview: every cell refuses editing, and every column
 * reports String as its class.
 */
package app.ui;

import javax.swing.table.DefaultTableModel;

class TextTableModel extends DefaultTableModel {

    final InvoicePreview owner;

    TextTableModel(InvoicePreview owner, Object[] cols, int rows) {
        super(cols, rows);
        this.owner = owner;
    }

    @Override
    public boolean isCellEditable(int r, int c) { return false; }

    @Override
    public Class<?> getColumnClass(int c) { return String.class; }
}
