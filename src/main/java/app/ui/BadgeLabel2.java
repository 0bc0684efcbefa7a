/*
 * Paints a rounded counter pill behind a label's text. It draws a faint shadow shape one pixel
 * lower, then a vertical gradient from a lighter to the normal badge colour, and finally lets the
 * label draw its text on top.
 */
package app.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/** JLabel który rysuje pigułkę badge'a w paintComponent. */
class BadgeLabel2 extends JLabel {
    final CompanyListPanel listPanel;
    BadgeLabel2(CompanyListPanel listPanel, String text) {
        super(text);
        this.listPanel = listPanel;
    }
    @Override protected void paintComponent(Graphics g) {
        // Drawing goes to a copy of the graphics context, so the antialiasing hint and gradient
        // paint do not carry into the text drawing done by super.paintComponent.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        g2.setColor(new Color(0, 0, 0, 28));
        // An arc width and height equal to the component height make both ends semicircular, so
        // longer text only lengthens the straight middle.
        g2.fillRoundRect(0, 1, w, h - 1, h, h);
        GradientPaint gp = new GradientPaint(0, 0, CompanyListPanel.BADGE_BG.brighter(), 0, h,
                CompanyListPanel.BADGE_BG);
        g2.setPaint(gp);
        g2.fillRoundRect(0, 0, w, h - 1, h, h);
        g2.dispose();
        super.paintComponent(g);
    }
}
