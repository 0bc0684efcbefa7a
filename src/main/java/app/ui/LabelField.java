/*
 * Read-only, borderless, transparent text field that looks like a label but still lets its text be
 * selected and copied. Its preferred and minimum sizes follow its current text.
 */
package app.ui;

class LabelField extends javax.swing.JTextField {
    public LabelField(String text) {
        super(text);
        setEditable(false);
        setBorder(null);
        setOpaque(false);
        setForeground(java.awt.Color.BLACK);
        setBackground(new java.awt.Color(0, 0, 0, 0));
        setDisabledTextColor(java.awt.Color.BLACK);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        java.awt.FontMetrics fm = getFontMetrics(getFont());
        String text = getText();
        // Width is the text's pixel width plus the insets plus 4, and height is one font line plus
        // the insets; null text gives a width of 4 plus the insets.
        int w = text != null ? fm.stringWidth(text) : 0;
        int h = fm.getHeight();
        java.awt.Insets in = getInsets();
        if (in != null) {
            w += in.left + in.right;
            h += in.top + in.bottom;
        }
        return new java.awt.Dimension(w + 4, h);
    }

    @Override public java.awt.Dimension getMinimumSize() { return getPreferredSize(); }
}
