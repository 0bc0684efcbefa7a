package app.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Слушатель событий мыши на иконке копирования: клик копирует значение,
 * hover на/за пределы подсвечивает иконку цветом
 * {@link CopyableLabel#getHoverColor()}.
 */
class CopyLabelListener extends MouseAdapter {

    /** Владелец — {@link CopyableLabel}. */
    final CopyableLabel owner;

    /**
     * Создаёт слушателя для метки-иконки копирования владельца.
     *
     * @param o владелец (вызывается {@link CopyableLabel#copyText()} по клику)
     */
    CopyLabelListener(CopyableLabel o) { this.owner = o; }

    /** {@inheritDoc} — копирует текст поля владельца в системный буфер. */
    @Override public void mouseClicked(MouseEvent e) {
        owner.copyText();
    }

    /** {@inheritDoc} — подсвечивает иконку в состояние hover. */
    @Override public void mouseEntered(MouseEvent e) {
        // Shares the color field with copyText, so hovering during the 900 ms flash replaces the
        // copied color.
        owner.copyIcon.color = CopyableLabel.getHoverColor();
        owner.copyLabel.repaint();
    }

    /** {@inheritDoc} — возвращает иконку в обычное состояние. */
    @Override public void mouseExited(MouseEvent e) {
        owner.copyIcon.color = CopyableLabel.getIdleColor();
        owner.copyLabel.repaint();
    }
}
