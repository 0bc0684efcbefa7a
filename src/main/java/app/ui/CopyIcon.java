package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Иконка копирования: два смещённых скруглённых прямоугольника и
 * залитая полоска сверху.
 *
 * <p>Цвет задаётся полем {@link #color} — менять цвет снаружи и
 * вызывать {@code JLabel.repaint()} для перерисовки иконки. Размер — 14×14.
 *
 * <p>Применение: {@link CopyableLabel} — добавляет иконку справа от значения,
 * MouseListener вызывает {@link CopyableLabel#copyText()}.
 */
class CopyIcon implements Icon {

    /** Текущий цвет пера — меняется по состоянию hover / idle / copied. */
    Color color;

    /**
     * Создаёт иконку копирования с указанным цветом.
     *
     * @param color цвет контура
     */
    CopyIcon(Color color) { this.color = color; }

    /** {@inheritDoc} Фиксированная ширина — 14 пикселей. */
    @Override public int getIconWidth()  { return 14; }

    /** {@inheritDoc} Фиксированная высота — 14 пикселей. */
    @Override public int getIconHeight() { return 14; }

    /**
     * Рисует два скруглённых прямоугольника (задний и передний) и
     * залитую полоску сверху.
     *
     * <ul>
     *   <li>Задний прямоугольник: 8×10 со скруглением 2, смещён на 4,1.</li>
     *   <li>Передний: 9×10 со скруглением 2, смещён на 1,3.</li>
     *   <li>Полоска — {@code fillRect(3,2,5,2)} у верхнего края переднего прямоугольника.</li>
     * </ul>
     *
     * @param c компонент-получатель (не используется)
     * @param g контекст отрисовки
     * @param x X-координата левого верхнего угла иконки
     * @param y Y-координата левого верхнего угла иконки
     */
    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // Works on a copy so hints and color stay local. Both outlines are drawn with a 2 px
        // corner arc inside the 14×14 box.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // Задний — сдвинут вправо-вверх относительно переднего
        g2.drawRoundRect(x + 4, y + 1, 8, 10, 2, 2);
        // Передний — левее и ниже заднего
        g2.drawRoundRect(x + 1, y + 3, 9, 10, 2, 2);
        // Залитая полоска сверху
        g2.fillRect(x + 3, y + 2, 5, 2);
        g2.dispose();
    }
}
