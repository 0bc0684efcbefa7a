/*
 * Disposes a dialog as soon as its window loses focus, e.g. when the user activates another
 * window.
 */
package app.ui;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JDialog;

class CloseOnFocusLossListener implements WindowFocusListener
{
	final JDialog dialog;
    final CompaniesConfigPanel owner;

    CloseOnFocusLossListener(CompaniesConfigPanel owner, JDialog dialog)
    {
		this.owner = owner;
		this.dialog = dialog;
	}
    public void windowGainedFocus(WindowEvent e) { /* nic */ }
    /**
     * Regaining focus does nothing; any loss of focus closes the dialog.
     */
    public void windowLostFocus(WindowEvent e) { dialog.dispose(); }
}
