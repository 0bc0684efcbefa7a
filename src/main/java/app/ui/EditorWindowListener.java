/*
 * Cancels the note edit when the editor dialog's window is closed, for example with its close
 * button.
 */
package app.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JTable;

class EditorWindowListener extends WindowAdapter
{
	final JTable table;
    final NoteCellEditor editor;

    EditorWindowListener(NoteCellEditor editor, JTable table)
    {
		super();
		this.editor = editor;
		this.table = table;
	}
    public void windowClosed(WindowEvent e)
    {
        // Skips cancelling when the table no longer has this editor installed, as when Save or
        // Cancel has already ended the edit.
        if (table.getCellEditor() == editor) editor.fireEditingCanceled();
    }
}
