package main;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Cell renderer decorator that shows the icon to the right of the header text
 *  for columns that have a tooltip. */
final class IconCellRenderer implements TableCellRenderer {
    final TableCellRenderer delegate;
    final Icon icon;
    IconCellRenderer(TableCellRenderer d, Icon i) { this.delegate = d; this.icon = i; }
    @Override
    public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
        Component comp = delegate.getTableCellRendererComponent(t, v, s, f, r, c);
        if (comp instanceof JLabel) {
            JLabel lbl = (JLabel) comp;
            int modelCol = t.convertColumnIndexToModel(c);
            // Sets or clears the icon on each call because the delegate's component may be reused
            // for other columns.
            lbl.setIcon(KsefMonitor.tooltipForColumn(modelCol) != null ? icon : null);
            // Puts the text left of the icon.
            lbl.setHorizontalTextPosition(SwingConstants.LEFT);
            lbl.setIconTextGap(5);
        }
        return comp;
    }
}
