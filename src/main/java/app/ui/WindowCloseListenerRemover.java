/*
 * Window listener that unregisters an application-wide AWT event listener from the default
 * toolkit.
 */
package app.ui;

import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListenerRemover extends WindowAdapter
{
	final AWTEventListener listener;
    final CompaniesConfigPanel owner;

    WindowCloseListenerRemover(CompaniesConfigPanel owner, AWTEventListener listener)
    {
		super();
		this.owner = owner;
		this.listener = listener;
	}
    public void windowClosed(WindowEvent e)
    {
        // Runs once the window has closed, so the global listener stops receiving events after the
        // window is gone.
        Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
    }
}
