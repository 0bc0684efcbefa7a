/*
 * Table that gives one view row, fixed at construction, a highlight background and a bold font,
 * and gives all other rows the plain background and the small font.
 */
package app.ui;

class HighlightTable extends javax.swing.JTable
{
    private final int highlightRow;

    HighlightTable(InvoicePreview owner, javax.swing.table.TableModel model, int highlightRow)
    { super(model); this.highlightRow = highlightRow; }

    @Override
    public java.awt.Component prepareRenderer(
            javax.swing.table.TableCellRenderer r, int row, int col)
    {
        java.awt.Component c = super.prepareRenderer(r, row, col);
        // Selected rows keep the renderer's background, but the font rule applies whether or not
        // the row is selected.
        if (!isRowSelected(row))
            c.setBackground(row == highlightRow
                    ? Styles.highlightColor : Styles.backgroundColor);
        c.setFont(row == highlightRow ? Styles.boldSmallFont : Styles.smallFont);
        return c;
    }
}
