/*
 * Totals table that paints every cell with the theme's card background. It blanks model column 17
 * and right-aligns model column 3. When there are exactly two rows, column 3 takes the issued
 * colour on row 0 and the received colour on row 1.
 */
package main;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import app.log.ThemeHolder;

// ── Totals table with issued/received colouring ───────────────────────────

class HighlightedTable extends JTable {
    HighlightedTable(KsefMonitor monitor, TableModel dm, TableColumnModel cm, Color issColor, Color recColor) {
        super(dm, cm); this.monitor = monitor; this.issuedColor = issColor; this.receivedColor = recColor;
    }
    final Color issuedColor;
    final Color receivedColor;
    final KsefMonitor monitor;

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        int mc = convertColumnIndexToModel(col);
        // For model column 17 the renderer is skipped entirely and a fresh opaque empty label is
        // returned, so the model's value there is never drawn.
        if (mc == 17) {
            // Column 17 is shown as an empty cell
            JLabel l = new JLabel(""); l.setOpaque(true);
            l.setBackground(ThemeHolder.getActiveTheme().cardBackground()); return l;
        }
        // Column 3's alignment is set here, after the renderer has run, so it overrides the left
        // alignment a renderer such as FooterCellRenderer applies.
        Component c = super.prepareRenderer(renderer, row, col);
        // The background is overwritten after rendering, so selected cells look the same as
        // unselected ones.
        c.setBackground(ThemeHolder.getActiveTheme().cardBackground());
        if (mc == 3) {
            if (c instanceof JLabel) ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
            // A one-row table keeps whatever foreground the renderer chose.
            if (getRowCount() == 2) c.setForeground(row == 0 ? issuedColor : receivedColor);
        }
        return c;
    }
}
