/*
 * JButton subclass that paints its own rounded background first and then lets the normal painting
 * draw the text and icon. While pressed, the background colour is darkened by 15%; on rollover it
 * is lightened by 10%. The corner radius comes from ButtonStyles.getArcSize.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Przycisk z zaokraglonymi rogami, rozjasniany przy najechaniu i przyciemniany przy nacisnieciu.
 */
final class RoundedButton2 extends JButton {

    RoundedButton2(String text) {
        super(text);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the graphics so the antialiasing hint does not carry over into
        // super.paintComponent; the copy is disposed before the superclass paints.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color fill = this.getBackground();
        if (fill == null) {
            // A button with no background colour is filled grey.
            fill = Color.GRAY;
        }

        if (this.getModel().isPressed()) {
            fill = ButtonStyles.darken(fill, 0.85F);
        } else if (this.getModel().isRollover()) {
            fill = ButtonStyles.lighten(fill, 1.1F);
        }

        int arc = ButtonStyles.getArcSize();
        g2d.setColor(fill);
        g2d.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), arc, arc);
        g2d.dispose();
        super.paintComponent(graphics);
    }
}
