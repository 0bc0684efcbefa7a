package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Иконка календаря — плоский контур через {@link BasicStroke}.
 *
 * <ul>
 *   <li>Прямоугольник тела скруглён ({@code drawRoundRect} с радиусом 3).</li>
 *   <li>Два «ушка» сверху — залитые прямоугольники {@code fillRect}.</li>
 *   <li>Разделительная линия под заголовком — {@code drawLine}.</li>
 *   <li>Сетка внутри окна — пять квадратиков 2×2.</li>
 * </ul>
 *
 * <p>Цвет задаётся в конструкторе. Размер — фиксированный 18×18.
 */
class CalendarIcon implements Icon {

    /** Цвет пера контура и заливки. */
    private final Color color;

    /**
     * Создаёт иконку календаря.
     *
     * @param color цвет контура и заливки
     */
    CalendarIcon(Color color) { this.color = color; }

    /** {@inheritDoc} Фиксированная ширина — 18 пикселей. */
    @Override public int getIconWidth()  { return 18; }

    /** {@inheritDoc} Фиксированная высота — 18 пикселей. */
    @Override public int getIconHeight() { return 18; }

    /**
     * Рисует контур календаря: скруглённый прямоугольник-тело,
     * два «ушка» сверху, разделительную линию и сетку из пяти
     * квадратиков.
     *
     * @param c  компонент-получатель (не используется)
     * @param g  контекст отрисовки
     * @param x  X-координата левого верхнего угла иконки
     * @param y  Y-координата левого верхнего угла иконки
     */
    @Override public void paintIcon(Component c, Graphics g, int x, int y) {
        // All coordinates are offsets inside the 18×18 box. The body spans x+1..x+17, and the grid
        // has three squares in row y+10 and two in row y+13.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.setStroke(new BasicStroke(1.4f));
        g2.drawRoundRect(x + 1, y + 3, 16, 14, 3, 3);
        g2.drawLine(x + 1, y + 7, x + 17, y + 7);
        g2.fillRect(x + 4,  y + 1, 2, 4);
        g2.fillRect(x + 13, y + 1, 2, 4);
        g2.fillRect(x + 5,  y + 10, 2, 2);
        g2.fillRect(x + 9,  y + 10, 2, 2);
        g2.fillRect(x + 13, y + 10, 2, 2);
        g2.fillRect(x + 5,  y + 13, 2, 2);
        g2.fillRect(x + 9,  y + 13, 2, 2);
        g2.dispose();
    }
}
