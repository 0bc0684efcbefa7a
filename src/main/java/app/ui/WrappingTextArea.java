package app.ui;

import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * JTextArea, который перед расчётом предпочтительного размера фиксирует
 * текущую ширину, чтобы высота считалась с учётом переноса строк.
 */
class WrappingTextArea extends JTextArea {
    /** Владелец — {@link CopyableLabel}. */
    final CopyableLabel owner;

    /**
     * Создаёт многострочную область с заданным текстом.
     *
     * @param owner владелец
     * @param text  начальный текст
     */
    WrappingTextArea(CopyableLabel owner, String text) {
        super(text);
        this.owner = owner;
    }

    /** {@inheritDoc} Высота считается по текущей ширине с переносом строк. */
    @Override public Dimension getPreferredSize() {
        int w = getWidth();
        // Fixing the current width with unlimited height makes the preferred height follow wrapped
        // lines. Before the first layout the width is 0 and the default size is used.
        if (w > 0) setSize(w, Short.MAX_VALUE);
        Dimension d = super.getPreferredSize();
        return d;
    }
}
