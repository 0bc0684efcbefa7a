/*
 * Keyboard action that turns Ctrl+Enter in the note dialog into a click on its Save button.
 */
package app.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

class SaveKeyAction extends AbstractAction
{
	final JButton button;
    final NoteCellEditor editor;

    SaveKeyAction(NoteCellEditor editor, JButton button)
    {
		super();
		this.editor = editor;
		this.button = button;
	}
    /**
     * doClick runs the Save button's listener, so the text is stored and editing stopped just as
     * with a mouse click.
     */
    public void actionPerformed(ActionEvent e) { button.doClick(); }
}
