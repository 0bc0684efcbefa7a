/*
 * Non-editable, borderless, transparent text area that wraps at word boundaries and shows a text
 * cursor, so its content can be selected and copied but not changed.
 */
package app.ui;

class ReadOnlyTextArea extends javax.swing.JTextArea {
    public ReadOnlyTextArea(String text) {
        super(text);
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setBorder(null);
        setOpaque(false);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
    }
}
