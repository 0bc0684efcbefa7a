/*
 * Renders every cell value as word-wrapped small-font text in one shared JTextArea, which is
 * refilled and returned for each cell; null becomes empty text. The colours are fixed, so
 * isSelected and hasFocus do not change the look.
 */
package app.ui;

class WrapTextCellRenderer implements javax.swing.table.TableCellRenderer
{
    private final javax.swing.JTextArea textArea;

    WrapTextCellRenderer(InvoicePreview owner)
    {
        textArea = new javax.swing.JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setOpaque(true);
        textArea.setFont(Styles.smallFont);
        textArea.setBorder(new javax.swing.border.EmptyBorder(3, 6, 3, 4));
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(
            javax.swing.JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // Row heights are not changed here, so the table cuts off any wrapped text taller than the
        // row.
        textArea.setText(value == null ? "" : value.toString());
        textArea.setForeground(Styles.textColor);
        textArea.setBackground(Styles.backgroundColor);
        return textArea;
    }
}
