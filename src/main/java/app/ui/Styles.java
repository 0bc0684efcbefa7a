/*
 * Shared colours, fonts and an amount formatter for the invoice preview and its tables. The theme
 * colours are read from the active theme once, when the class is initialised, and nothing here
 * reassigns them, so a later theme change does not reach these fields. Fonts, by contrast, can be
 * rebuilt through reloadFonts.
 */
package app.ui;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Locale;

import app.log.FontSupport;
import app.log.ThemeHolder;

/**
 * Paleta, czcionki i format kwot podglądu faktury (InvoicePreview i jego tabele) oraz InvoiceView.
 */
final class Styles {

    // ---- Paleta kolorów ----
    static final Color  accentColor       = new Color(210, 30, 30);
    /**
     * These are not final, unlike accentColor, so other code in the package can overwrite them.
     * accentColor is a fixed red that does not depend on the theme.
     */
    static       Color  panelBackground  = ThemeHolder.getActiveTheme().toolbarBackground();
    static       Color  highlightColor   = ThemeHolder.getActiveTheme().background();
    static       Color  borderColor      = ThemeHolder.getActiveTheme().gridLine();
    static       Color  textColor       = ThemeHolder.getActiveTheme().accent();
    static       Color  cardBackground    = ThemeHolder.getActiveTheme().cardBackground();
    static       Color  backgroundColor   = ThemeHolder.getActiveTheme().cardForeground();
    static       Color  sectionBackground = ThemeHolder.getActiveTheme().surfaceAlt();
    static       Color  strongTextColor   = ThemeHolder.getActiveTheme().inputText();
    static       Color  headerBackground  = ThemeHolder.getActiveTheme().headerBackground();
    static       Color  internalBackground = ThemeHolder.getActiveTheme().cream();
    static       Color  warningBackground = ThemeHolder.getActiveTheme().warningBackground();
    static       Color  totalBackground   = ThemeHolder.getActiveTheme().highlightBackground();

    // ---- Czcionki ----
    static Font bodyFont      = FontSupport.uiFont(11f);
    static Font boldBodyFont  = FontSupport.uiBoldFont(11f);
    static Font smallFont     = FontSupport.uiFont(10f);
    static Font boldSmallFont = FontSupport.uiBoldFont(10f);
    static Font titleFont     = FontSupport.uiBoldFont(15f);
    private static Font numericFont  = FontSupport.monoFont(10f);

    static final NumberFormat amountFormat;
    static {
        // Polish number format with exactly two decimals: 1234.5 formats as 1 234,50 and 1.239
        // rounds to 1,24. The grouping separator comes from the Polish locale data. A single
        // NumberFormat instance is shared, and NumberFormat is not synchronised.
        amountFormat = NumberFormat.getNumberInstance(new Locale("pl", "PL"));
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
    }

    /** Przeładowuje czcionki Swing. */
    public static void reloadFonts() {
        // Rebuilds each font at the same size as its initialiser. Components that already hold a
        // font keep it until they read the field again.
        bodyFont      = FontSupport.uiFont(11f);
        boldBodyFont  = FontSupport.uiBoldFont(11f);
        smallFont     = FontSupport.uiFont(10f);
        boldSmallFont = FontSupport.uiBoldFont(10f);
        titleFont     = FontSupport.uiBoldFont(15f);
        numericFont   = FontSupport.monoFont(10f);
    }

    static String firstNonBlank(String first, String fallback) {
        // Only null or "" count as blank; a whitespace-only first value is returned as it is. The
        // result is never null.
        if (first != null && !first.isEmpty()) return first;
        return fallback != null ? fallback : "";
    }
}
