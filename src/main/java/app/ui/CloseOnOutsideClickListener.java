/*
 * Application-wide mouse listener that disposes a dialog when a mouse button is pressed outside
 * the dialog's bounds.
 */
package app.ui;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

class CloseOnOutsideClickListener implements AWTEventListener
{
	final JDialog dialog;
    final CompaniesConfigPanel owner;

    CloseOnOutsideClickListener(CompaniesConfigPanel owner, JDialog dialog)
    {
		this.owner = owner;
		this.dialog = dialog;
	}
    public void eventDispatched(AWTEvent event)
    {
        if (event instanceof MouseEvent me)
        {
            if (me.getID() == MouseEvent.MOUSE_PRESSED)
            {
                Point p = me.getLocationOnScreen();
                // A top-level window's bounds are in screen coordinates, the same as
                // getLocationOnScreen. Presses inside the dialog leave it open.
                if (!dialog.getBounds().contains(p))
                {
                    dialog.dispose();
                    // Unregisters itself so it stops receiving every mouse event once the dialog
                    // is gone.
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
                }
            }
        }
    }
}
