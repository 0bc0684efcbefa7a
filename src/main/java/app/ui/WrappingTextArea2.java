/*
 * Text area that, once it has a width, sets its height to Short.MAX_VALUE at that width before
 * computing its preferred size. The result is measured against its current width; at zero width
 * the default computation is used.
 */
package app.ui;

final class WrappingTextArea2 extends javax.swing.JTextArea {
    WrappingTextArea2(String text) {
        super(text);
    }

    @Override
    public java.awt.Dimension getPreferredSize() {
        int w = getWidth();
        if (w > 0) setSize(w, Short.MAX_VALUE);
        return super.getPreferredSize();
    }
}
