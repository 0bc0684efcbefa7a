package app.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * Zaokrąglony licznik w kolorze akcentu — subtelny cień i pionowy gradient zamiast jednolitego koloru.
 */
class CountBadge extends JLabel {
    CountBadge(String text) { super(text); }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // An arc equal to the height gives fully rounded pill ends.
        int w = getWidth(), h = getHeight(), r = h;

        // Subtelny cień przesunięty o 1px w dół
        g2.setColor(new Color(0, 0, 0, 28));
        // The shadow is offset 1 px down and the face stops 1 px short, so a 1 px shadow edge
        // shows at the bottom.
        g2.fillRoundRect(0, 1, w, h - 1, r, r);

        // Pionowy gradient: jaśniejszy u góry
        GradientPaint gp = new GradientPaint(
            0, 0, FilterPanel.ACCENT.brighter(),
            0, h, FilterPanel.ACCENT);
        g2.setPaint(gp);
        g2.fillRoundRect(0, 0, w, h - 1, r, r);
        g2.dispose();
        // The text is painted after the fill so it stays on top; setOpaque(false) keeps JLabel
        // from clearing the fill.
        super.paintComponent(g);
    }
}
