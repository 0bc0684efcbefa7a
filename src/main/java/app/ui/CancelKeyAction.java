/*
 * Keyboard action that turns Esc in the note dialog into a click on its Cancel button.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

class CancelKeyAction extends AbstractAction
{
	final JButton button;
    final NoteCellEditor editor;

    CancelKeyAction(NoteCellEditor editor, JButton button)
    {
		super();
		this.editor = editor;
		this.button = button;
	}
    /**
     * doClick runs the button's own listeners, so the key and the mouse cancel in the same way.
     */
    public void actionPerformed(ActionEvent e) { button.doClick(); }
}
