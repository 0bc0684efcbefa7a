/*
 * Opens the monitor's table context menu from both mouse press and release.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

// Context menu na tabeli — obsługa right-click / popup trigger.
class TablePopupListener extends MouseAdapter
{
    final JTable table;
    final KsefMonitor monitor;

    TablePopupListener(KsefMonitor monitor, JTable table)
    {
        super();
        this.monitor = monitor;
        this.table = table;
    }

    /**
     * Popup triggers arrive on press on some platforms and on release on others, so both events
     * are forwarded.
     */
    public void mousePressed(MouseEvent evt) { monitor.showContextMenu(table, evt); }
    public void mouseReleased(MouseEvent evt) { monitor.showContextMenu(table, evt); }
}
