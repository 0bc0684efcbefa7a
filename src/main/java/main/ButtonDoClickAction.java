/*
 * Lets an action source such as a key binding press the stored button, so the button's own
 * listeners run through doClick.
 */
package main;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

// Action that forwards to the button's doClick().
class ButtonDoClickAction extends AbstractAction
{
    final JButton button;
    final KsefMonitor monitor;

	ButtonDoClickAction(KsefMonitor monitor, JButton b)
	{
		super();
		this.monitor = monitor;
		this.button = b;
	}

	/**
	 * The monitor reference is kept but not read here; only the button matters.
	 */
	public void actionPerformed(ActionEvent e) { button.doClick(); }
}
