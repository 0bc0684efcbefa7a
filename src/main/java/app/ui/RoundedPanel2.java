/*
 * Draws a card shape for list rows. It fills a rounded rectangle with the panel's current
 * background, which hover handlers may change, and outlines it in the border colour given at
 * construction. The superclass background fill is skipped, so callers set the panel non-opaque to
 * let the parent show behind the corners.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/** Panel z zaokrąglonymi narożnikami i obramowaniem — kształt wewnątrz-wiersza. */
class RoundedPanel2 extends JPanel {
    private static final int R = 10;
    final Color border;
    final CompanyListPanel listPanel;
    RoundedPanel2(CompanyListPanel listPanel, LayoutManager lm, Color border) {
        super(lm);
        this.listPanel = listPanel;
        this.border = border;
    }
    @Override protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        Color bg = getBackground();
        g2.setColor(bg);
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), R, R);
        g2.setColor(border);
        g2.setStroke(new BasicStroke(1f));
        // The outline rectangle is one pixel smaller, so its right and bottom edges land inside
        // the component bounds.
        g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, R, R);
        g2.dispose();
    }
}
