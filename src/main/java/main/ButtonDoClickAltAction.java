/*
 * Presses the stored button through doClick when the action fires, so a second binding can reuse
 * the same button's listeners.
 */
package main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

// Action that forwards to the button's doClick().
class ButtonDoClickAltAction extends AbstractAction
{
    final JButton button;
    final KsefMonitor monitor;

	ButtonDoClickAltAction(KsefMonitor monitor, JButton b)
	{
		super();
		this.monitor = monitor;
		this.button = b;
	}

	public void actionPerformed(ActionEvent e) { button.doClick(); }
}
