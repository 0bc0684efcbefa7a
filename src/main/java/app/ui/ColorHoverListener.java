/*
 * Mouse listener that sets a button's background to one colour when the pointer enters and to
 * another when it leaves. Both colours are fixed at construction, so they do not follow later
 * theme changes.
 */
package app.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 * Listener, ktory zmienia kolor tla przycisku przy najechaniu i opuszczeniu myszy.
 */
final class ColorHoverListener extends MouseAdapter {

    final JButton button;
    final Color hoverColor;
    final Color restColor;

    ColorHoverListener(JButton button, Color hoverColor, Color restColor) {
        this.button = button;
        this.hoverColor = hoverColor;
        this.restColor = restColor;
    }

    @Override
    public void mouseEntered(MouseEvent event) {
        this.button.setBackground(this.hoverColor);
    }

    @Override
    public void mouseExited(MouseEvent event) {
        this.button.setBackground(this.restColor);
    }
}
