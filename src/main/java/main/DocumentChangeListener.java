/*
 * Forwards every change to a document's text, whether an insert or a removal, to the monitor's
 * scheduleSearch.
 */
package main;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener
{
    @Override public void insertUpdate(DocumentEvent e)  { monitor.scheduleSearch(); }
    @Override public void removeUpdate(DocumentEvent e)  { monitor.scheduleSearch(); }
    /**
     * Attribute changes also reschedule the search, even though the text itself has not changed.
     */
    @Override public void changedUpdate(DocumentEvent e) { monitor.scheduleSearch(); }

    DocumentChangeListener(KsefMonitor monitor)
    {
        this.monitor = monitor;
    }

    final KsefMonitor monitor;
}
