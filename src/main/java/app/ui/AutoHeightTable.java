/*
 * Renders a table whose rows grow to fit wrapped text. Each time a column-1 cell is prepared and
 * its component is a JTextArea, the area is sized to the column's width so that its preferred
 * height includes line wrapping, and that row's height is set from the result.
 */
package app.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

class AutoHeightTable extends JTable {

    final InvoicePreview owner;

    AutoHeightTable(InvoicePreview owner, TableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component comp = super.prepareRenderer(renderer, row, col);
        // Unselected rows get the fixed InvoiceView background, while selected rows keep the
        // selection colour that super.prepareRenderer applied.
        if (!isRowSelected(row)) comp.setBackground(InvoiceView.webViewBackground);
        // Grow the row to fit the wrapped text of the second column
        if (col == 1 && comp instanceof JTextArea) {
            // The text area is given the column's width before its preferred size is asked for, so
            // the height it reports is for text wrapped at that width.
            int colWidth = getColumnModel().getColumn(col).getWidth();
            ((JTextArea) comp).setSize(colWidth, Short.MAX_VALUE);
            // Adds 4 pixels of padding with a floor of 24. For example, a preferred height of 40
            // gives 44, and 15 gives 24.
            int prefH = Math.max(24, comp.getPreferredSize().height + 4);
            // setRowHeight triggers a relayout and repaint, which calls prepareRenderer again.
            // Setting the height only when it differs keeps that from looping.
            if (getRowHeight(row) != prefH) setRowHeight(row, prefH);
        }
        return comp;
    }
}
