/*
 * Paints its text turned a quarter turn counter-clockwise and reports a preferred size to match.
 * The width comes from the line height and the height from the text width. setLabelText turns null
 * into empty and triggers relayout and repaint.
 */
package main;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Etykieta z tekstem obroconym o 90 stopni (tekst czytany od dolu do gory).
 */
class SideToggleLabel extends JComponent {
    private String text = "";

    void setLabelText(String value) {
        text = value != null ? value : "";
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        FontMetrics metrics = getFontMetrics(getFont());
        // A line height of 15 and a text width of 60 give 19×72.
        int width = metrics.getHeight() + 4;
        int height = metrics.stringWidth(text) + 12;
        return new Dimension(width, height);
    }

    @Override
    protected void paintComponent(Graphics parentGraphics) {
        // Draws on a copy of the Graphics, so the rotation does not leak to other painting.
        Graphics2D graphics2D = (Graphics2D) parentGraphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics2D.setColor(getForeground());
        graphics2D.setFont(getFont());
        FontMetrics metrics = graphics2D.getFontMetrics();
        int width = getWidth();
        int height = getHeight();
        int totalHeight = metrics.stringWidth(text);
        // After rotating by -π/2, drawing point (x, y) lands at (y, -x). Text starting at x =
        // -(h+tw)/2 runs upward from (h+tw)/2; with h=72 and tw=60 it spans 66 to 6, centred.
        // baselineY becomes the horizontal centre.
        int startX = -((height + totalHeight) / 2);
        int baselineY = (width + metrics.getAscent() - metrics.getDescent()) / 2;
        graphics2D.rotate(-Math.PI / 2.0);
        graphics2D.drawString(text, startX, baselineY);
        graphics2D.dispose();
    }
}
