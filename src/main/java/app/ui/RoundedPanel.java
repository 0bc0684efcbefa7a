/*
 * Paints its background as a rounded rectangle of radius 10 instead of a plain fill and, when
 * bordered, outlines it in the list panel's selected-row border color.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

//  Закруглённая панель с необязательной рамкой
class RoundedPanel extends JPanel {
    final CompanyListPanel theme;
    final boolean bordered;

    RoundedPanel(CompanyListPanel theme, LayoutManager lm, boolean bordered) {
        super(lm);
        this.theme    = theme;
        this.bordered = bordered;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getBackground());
        g2.fillRoundRect(0, 0, getWidth(), getHeight(), 10, 10);
        if (bordered) {
            g2.setColor(CompanyListPanel.ROW_BORDER_SEL);
            // Width and height are reduced by one so the outline's right and bottom edges stay
            // inside the component.
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        g2.dispose();
    }
}
