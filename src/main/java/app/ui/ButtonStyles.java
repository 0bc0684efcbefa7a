/*
 * Static helpers that give Swing buttons the app's look: a password field paired with a show/hide
 * toggle, a filled rounded button built on RoundedButton2, and a theme-coloured outline button
 * whose background changes on hover through ColorHoverListener. RoundedButton2 calls getArcSize,
 * lighten and darken on every paint to get the corner radius and the pressed or rollover fill.
 * styleButton reads the active theme once, when it is called, so a button styled before a theme
 * change keeps the old colours.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import app.log.IconFactory;
import app.log.Theme;
import app.log.ThemeHolder;
import main.AppConfig;
import main.I18n;

/**
 * Narzedzia do stylowania przyciskow.
 * <p>
 * Zawiera pole hasla z przelacznikiem podgladu, fabryke zaokraglonych przyciskow
 * oraz styl przycisku zmieniajacego tlo przy najechaniu myszy.
 * </p>
 */
public final class ButtonStyles {

    private ButtonStyles() {
    }

    public static JComponent wrapWithRevealToggle(JPasswordField field) {
        // Stores the field's current echo char so masking can be restored later; if the field
        // already echoes plainly (0), a bullet is used as the mask instead.
        char mask = field.getEchoChar() != 0 ? field.getEchoChar() : '\u2022';
        JToggleButton toggle = new JToggleButton(IconFactory.eye(14));
        toggle.setSelectedIcon(IconFactory.eyeOff(14));
        toggle.setToolTipText(I18n.get("ksef.pass.reveal"));
        toggle.setFocusable(false);
        toggle.setMargin(new Insets(0, 4, 0, 4));
        toggle.setCursor(Cursor.getPredefinedCursor(12));
        // A selected toggle sets echo char 0, which JPasswordField treats as showing plain text;
        // deselecting puts the stored mask back.
        toggle.addActionListener(event -> field.setEchoChar(toggle.isSelected() ? 0 : mask));
        // The field is moved into this wrapper, so callers must add the returned panel to their
        // layout, not the field.
        JPanel wrapper = new JPanel(new BorderLayout(4, 0));
        wrapper.setOpaque(false);
        wrapper.add(field, "Center");
        wrapper.add(toggle, "East");
        return wrapper;
    }

    static int getArcSize() {
        try {
            Object arc = UIManager.get("Button.arc");
            // Falls back to an 8-pixel arc when the look-and-feel defines no Integer for
            // Button.arc or the lookup throws.
            return arc instanceof Integer ? (Integer) arc : 8;
        } catch (Exception exception) {
            return 8;
        }
    }

    public static JButton createButton(String text, Color background) {
        JButton button = new RoundedButton2(text);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(12));
        // Font style 1 is BOLD.
        button.setFont(new Font("SansSerif", 1, 12));
        button.setBackground(background);
        button.setForeground(Color.WHITE);
        // Content area, border and opacity are turned off, so the only fill is the rounded
        // rectangle that RoundedButton2 paints from the background colour.
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(6, 14, 6, 14));
        return button;
    }

    public static void styleButton(JButton button) {
        Theme theme = ThemeHolder.getActiveTheme();
        Color base = theme.panelBackground();
        Color hover = theme.headerBackground();
        Color border = theme.scrollbarThumb();
        Color textColor = theme.borderStrong();

        button.setIcon(IconFactory.refresh(14, textColor));
        button.setIconTextGap(8);
        button.setFont(AppConfig.boldFont(11.0F));
        button.setForeground(textColor);
        button.setBackground(base);
        button.setOpaque(true);
        button.setFocusPainted(false);
        button.setBorderPainted(true);
        button.setBorder(new CompoundBorder(new LineBorder(border, 1, true), new EmptyBorder(3, 12, 3, 12)));
        button.setCursor(Cursor.getPredefinedCursor(12));
        button.setMargin(new Insets(0, 0, 0, 0));
        // The hover listener switches the background between the theme's header and panel colours.
        // Each call adds another listener, so styling the same button twice stacks them.
        button.addMouseListener(new ColorHoverListener(button, hover, base));
    }

    static Color lighten(Color color, float factor) {
        // Scales each channel by factor and clamps it at 255, e.g. 240 * 1.1 = 264 becomes 255.
        // Alpha is not carried over, so the result is opaque.
        int red = Math.min(255, Math.round(color.getRed() * factor));
        int green = Math.min(255, Math.round(color.getGreen() * factor));
        int blue = Math.min(255, Math.round(color.getBlue() * factor));
        return new Color(red, green, blue);
    }

    static Color darken(Color color, float factor) {
        // Scales each channel and clamps it at 0, e.g. 200 * 0.85 = 170. As in lighten, the
        // returned colour is opaque.
        int red = Math.max(0, Math.round(color.getRed() * factor));
        int green = Math.max(0, Math.round(color.getGreen() * factor));
        int blue = Math.max(0, Math.round(color.getBlue() * factor));
        return new Color(red, green, blue);
    }
}
