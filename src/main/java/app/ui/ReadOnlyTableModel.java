/*
 * Table model whose cells can never be edited and whose every column reports String as its class,
 * so the table picks its String renderer for all columns.
 */
package app.ui;

class ReadOnlyTableModel extends javax.swing.table.DefaultTableModel
{
    ReadOnlyTableModel(InvoicePreview owner, Object[] columns, int rows)
    { super(columns, rows); }

    @Override public boolean isCellEditable(int r, int c) { return false; }
    @Override public Class getColumnClass(int columnIndex)
    { return String.class; }
}
