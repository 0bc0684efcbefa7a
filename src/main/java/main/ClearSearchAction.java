/*
 * Empties the monitor's search field, hides the search bar if there is one, and returns keyboard
 * focus to the invoice table.
 */
package main;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ClearSearchAction extends AbstractAction
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        monitor.searchField.setText("");
        if (monitor.searchBar != null)
        {
            monitor.searchBar.setVisible(false);
            // Hiding the bar changes the layout, so its parent is revalidated and repainted to
            // give back the bar's space.
            Container p = monitor.searchBar.getParent();
            if (p != null) { p.revalidate(); p.repaint(); }
        }
        if (monitor.invoiceTable != null)
            monitor.invoiceTable.requestFocusInWindow();
    }

    ClearSearchAction(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    final KsefMonitor monitor;
}
