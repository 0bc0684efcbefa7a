/*
 * Shows a hand cursor while the pointer is over a row in the table's model column 20, and the
 * default cursor elsewhere.
 */
package main;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTable;

/** Zmienia kursor na rękę przy najechaniu na kolumnę z ikoną. */
class TableCursorListener extends MouseMotionAdapter
{
    final JTable table;
    final KsefMonitor monitor;

    TableCursorListener(KsefMonitor monitor, JTable table)
    {
        super();
        this.monitor = monitor;
        this.table = table;
    }

    public void mouseMoved(MouseEvent evt)
    {
        int col = table.columnAtPoint(evt.getPoint());
        // Converting to the model index keeps the check on the same column after columns are
        // reordered; an empty area below the rows gives a row of -1.
        boolean onIcon = col >= 0 && table.rowAtPoint(evt.getPoint()) >= 0
                         && table.convertColumnIndexToModel(col) == 20;
        table.setCursor(onIcon
            ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            : Cursor.getDefaultCursor());
    }
}
