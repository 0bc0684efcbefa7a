package app.log;

import java.awt.Font;

import com.formdev.flatlaf.util.UIScale;

/** Czcionki interfejsu w rozmiarze pomnożonym przez skalę UI (flatlaf.uiScale). */
public final class FontSupport {

    private FontSupport() {
    }

    public static float uiScale() {
        return UIScale.getUserScaleFactor();
    }

    public static Font uiFont(float size) {
        return font(Font.DIALOG, Font.PLAIN, size);
    }

    public static Font uiBoldFont(float size) {
        return font(Font.DIALOG, Font.BOLD, size);
    }

    public static Font uiItalicFont(float size) {
        return font(Font.DIALOG, Font.ITALIC, size);
    }

    public static Font monoFont(float size) {
        return font(Font.MONOSPACED, Font.PLAIN, size);
    }

    public static Font monoBoldFont(float size) {
        return font(Font.MONOSPACED, Font.BOLD, size);
    }

    private static Font font(String family, int style, float size) {
        return new Font(family, style, 1).deriveFont(size * uiScale());
    }
}
