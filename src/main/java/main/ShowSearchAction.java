/*
 * Shows the search bar if there is one, then focuses the search field and selects its text so that
 * typing replaces the previous query.
 */
package main;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowSearchAction extends AbstractAction
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (monitor.searchBar != null)
        {
            monitor.searchBar.setVisible(true);
            // The parent is revalidated so that the newly visible bar is laid out.
            Container p = monitor.searchBar.getParent();
            if (p != null) { p.revalidate(); p.repaint(); }
        }
        monitor.searchField.requestFocusInWindow();
        monitor.searchField.selectAll();
    }

    ShowSearchAction(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    final KsefMonitor monitor;
}
