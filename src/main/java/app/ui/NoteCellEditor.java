/*
 * Table cell editor that edits a cell's text in a separate modal dialog while the cell shows a
 * one-line preview. When JTable starts editing, getTableCellEditorComponent copies the value into
 * text, returns the preview label and queues showEditorDialog on the event thread. Save copies the
 * dialog text back and stops editing, so the table reads it through getCellEditorValue. Cancel,
 * Esc and closing the window cancel instead. The key actions and the window listener are small
 * package classes that click the dialog's buttons or call fireEditingCanceled.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

import app.log.FontSupport;

/**
 * Edytor komórki z JTextArea w osobnym dialogu modalnym.
 * Enter = wstaw nową linię, Ctrl+Enter = zapisz, Esc = anuluj.
 *
 * <p>Zaprojektowany do kolumn tekstowych (np. Notatka).
 * Otwiera modalny JDialog z 10-wierszowym polem tekstowym i przyciskami
 * Zapisz/Anuluj.</p>
 */
public class NoteCellEditor extends AbstractCellEditor implements TableCellEditor
{
    /**
     * The dialog is sized explicitly in these pixels, so the row and column counts only set the
     * text area's preferred size inside the scroll pane.
     */
    private static final int DIALOG_WIDTH = 560;
    private static final int DIALOG_HEIGHT = 360;
    private static final int DIALOG_ROWS = 10;
    private static final int DIALOG_COLUMNS = 50;

    private final JTable table;
    private final String title;
    /**
     * Shared by the preview, the dialog and getCellEditorValue; it holds the cell value while
     * editing and the dialog text after Save.
     */
    private String text = "";
    /**
     * Stays set while a dialog is queued or open, so repeated calls to getTableCellEditorComponent
     * do not open a second dialog.
     */
    private boolean editing = false;

    public NoteCellEditor(JTable table)
    {
        this(table, translate("ksef.col.notatka", "Notatka"));
    }

    public NoteCellEditor(JTable table, String title)
    {
        this.table = table;
        this.title = title;
    }

    @Override
    public Object getCellEditorValue()
    {
        // A null text is reported to the table as an empty string.
        return text != null ? text : "";
    }

    // Udostępnione klasom pomocniczym z tego pakietu
    @Override
    protected void fireEditingCanceled()
    {
        super.fireEditingCanceled();
    }

    @Override
    public Component getTableCellEditorComponent(JTable tbl, Object value,
                                                  boolean isSelected, int row, int col)
    {
        // A null cell value starts editing with an empty string.
        text = value != null ? value.toString() : "";

        // Renderujemy skrócony podgląd w komórce (jedna linia)
        JLabel preview = new JLabel(text);
        preview.setOpaque(true);
        preview.setBackground(tbl.getSelectionBackground());
        preview.setForeground(tbl.getSelectionForeground());
        preview.setBorder(new javax.swing.border.EmptyBorder(0, 6, 0, 6));

        if (!editing)
        {
            editing = true;
            // invokeLater lets the table finish installing the preview before the modal dialog
            // blocks. setVisible returns only when the dialog closes, so the finally clears the
            // flag after the dialog is gone, even if opening it throws.
            SwingUtilities.invokeLater(() ->
            {
                try { showEditorDialog(tbl, row); }
                finally { editing = false; }
            });
        }
        return preview;
    }

    private void showEditorDialog(JTable tbl, int row)
    {
        Window owner = SwingUtilities.getWindowAncestor(tbl);
        // A Frame owner ties the dialog to the table's window; any other ancestor, such as a
        // dialog, leaves it without an owner.
        JDialog dlg = new JDialog(owner instanceof Frame ? (Frame) owner : null,
                                  title, true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setLayout(new BorderLayout(0, 0));

        JTextArea area = new JTextArea(text, DIALOG_ROWS, DIALOG_COLUMNS);
        area.setFont(FontSupport.uiFont(12f));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setMargin(new Insets(8, 10, 8, 10));

        JScrollPane scroll = new JScrollPane(area);
        scroll.setBorder(new javax.swing.border.EmptyBorder(10, 10, 6, 10));
        dlg.add(scroll, BorderLayout.CENTER);

        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        btnRow.setBorder(new javax.swing.border.EmptyBorder(0, 10, 6, 10));

        JButton btnSave = new JButton(translate("ksef.btn.save", "Zapisz"));
        JButton btnCancel = new JButton(translate("ksef.btn.cancel", "Anuluj"));
        btnSave.setFont(FontSupport.uiBoldFont(11f));
        btnCancel.setFont(FontSupport.uiFont(11f));

        btnRow.add(btnCancel);
        btnRow.add(btnSave);
        dlg.add(btnRow, BorderLayout.SOUTH);

        btnSave.addActionListener(e ->
        {
            // text is set before fireEditingStopped because the table reads getCellEditorValue
            // while stopping the edit.
            text = area.getText();
            dlg.dispose();
            fireEditingStopped();
        });

        btnCancel.addActionListener(e ->
        {
            dlg.dispose();
            // The table then drops the edit and keeps the old cell value.
            fireEditingCanceled();
        });

        // Zamknięcie X = anulowanie
        dlg.addWindowListener(new EditorWindowListener(this, tbl));

        // Ctrl+Enter → zapisz, Esc → anuluj
        String saveKey = "save";
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                InputEvent.CTRL_DOWN_MASK);
        // Only Ctrl+Enter is rebound on the text area, so plain Enter still inserts a new line.
        area.getInputMap().put(ctrlEnter, saveKey);
        area.getActionMap().put(saveKey, new SaveKeyAction(this, btnSave));

        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Registered on the scroll pane for when a descendant has focus, so Esc works while the
        // text area is focused.
        scroll.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
              .put(esc, "cancel");
        scroll.getActionMap().put("cancel", new CancelKeyAction(this, btnCancel));

        dlg.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setLocationRelativeTo(tbl);
        area.requestFocusInWindow();
        // Selecting all lets typing replace the existing note at once.
        area.selectAll();
        // Modal, so this call blocks until the dialog is disposed.
        dlg.setVisible(true);
    }

    private static String translate(String key, String fallback)
    {
        try
        {
            String s = main.I18n.get(key);
            // A null result, a thrown exception or a result still starting with "ksef." yields the
            // fallback. Every key passed here starts with "ksef.", so such a result is taken as
            // untranslated.
            return (s == null || s.startsWith("ksef.")) ? fallback : s;
        }
        catch (Exception e) { return fallback; }
    }
}
