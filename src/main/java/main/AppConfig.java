/*
 * Holds the application's global settings and runs its startup: build-time constants, theme colors
 * read once at class load, and the paths and Properties loaded at run time. initialize must be
 * called once before other code relies on configFile, dataDir, config or standalone. It installs
 * FlatLaf with theme-driven UIManager defaults and fonts, then finds and loads config.properties.
 * From that file it sets the logger, database mode, license, data folder and language, and last it
 * creates the repository and runs a backup. Theme and font failures are only logged, while a
 * missing config file or a database failure stops startup with an exception.
 */
package main;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;

import app.log.AppLogger;
import app.log.FontSupport;
import app.log.IconFactory;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.DatabaseBackup;
import app.repo.RepositoryFactory;
import license.LicenseManager;

/**
 * Centralna konfiguracja aplikacji.
 *
 * Init: FlatLaf → config → license → I18n → RepositoryFactory(create)
 *
 * Tryby pracy:
 *   - STANDALONE (SQLite): db.mode=sqlite (domyślny)
 *   - NETWORK (MSSQL):     db.mode=mssql + db.mssql.* w config
 *
 * Config:  %APPDATA%\KsefMonitor\config.properties
 */
public class AppConfig {

    /**
     * Starts as true and keeps that value until initialize reads db.mode, so code that runs before
     * initialize always sees standalone mode.
     */
    public static boolean standalone = true;

    /**
     * Sprawdza czy aplikacja działa w trybie sieciowym (MSSQL).
     */
    public static boolean isNetworkMode() {
        // Derived only from standalone, so before initialize it returns false.
        return !standalone;
    }

    // =========================================================================
    // METADANE
    // =========================================================================
    public static final String version    = readVersion();
    public static final String appName    = "KsefMonitor";
    public static final String logPrefix  = "[" + appName + "]";

    // =========================================================================
    // IKONA I ZASOBY
    // =========================================================================

    /** Plik ikony .ico */
    public static final String iconFileName = "app.ico";
    /** Ikona PNG */
    public static final String pngFileName  = "app.png";

    /** Obraz SmartScreen (zasob JAR) */
    public static final String smartScreenPath = "/resource/smartscreen1.png";

    // =========================================================================
    // FIRMA / WWW
    // =========================================================================
    public static final String vendorName    = "Example Vendor";
    public static final String copyrightYear = "2026";
    public static final String supportEmail  = "info@vendor.example";
    public static final String websiteUrl    = "https://vendor.example/";

    /** Serwery aktualizacji separowane ";" */
    public static final String updateUrls =
            "https://updates-one.example/apps/ksefmonitor;" +
            "https://updates-two.example/apps/ksefmonitor";

    // =========================================================================
    // STALE
    // =========================================================================

    /** Nazwa domyślnego motywu kolorystycznego */
    public static final String defaultTheme       = "graphite";

    public static final int  retryDelayMs         = 1000;
    public static final int  requestTimeoutMs     = 15000;
    public static final int  initialIndex         = 0;
    public static final int  maxRetries           = 6;

    public static final int  connectTimeoutMs     = 8000;
    public static final int  readTimeoutMs        = 10000;
    public static final int  sessionTimeoutMs     = 120000;
    public static final long shortDelayMs         = 5000;
    public static final long mediumDelayMs        = 15000;
    public static final long pingIntervalMs       = 5000;
    public static final int  refreshIntervalMs    = 30000;
    public static final int  minuteMs             = 60000;
    public static final int  twoMinutesMs         = 120000;
    public static final int  maxItems             = 10;

    public static final int  chunkSize            = 600;

    /**
     * 80 is the same average-brightness cut-off that initialize writes out by hand for the menu
     * and title bar hover bump.
     */
    public static final int    darkThreshold     = 80;
    /**
     * Assigned in the static block below rather than here, which Java allows for a static final
     * field because that block assigns it exactly once.
     */
    public static final Date   fixedDate;

    // =========================================================================
    // STANDARDY
    // =========================================================================
    public static final int  pageSize             = 10;
    public static final int  smallPadding         = 20;
    public static final int  mediumPadding        = 30;
    public static final int  largePadding         = 60;

    public static final int  quarterHourSec       = 900;
    public static final int  halfHourSec          = 1800;
    public static final int  twoHoursSec          = 7200;

    public static final int  defaultRows          = 10;

    /**
     * A compile-time constant that is separate from the log.debug setting initialize passes to
     * AppLogger.
     */
    public static final boolean debugEnabled      = false;

    // =========================================================================
    // UI CONFIG
    // =========================================================================
    public static final int rowHeight = 25;

    // =========================================================================
    // KOLORY (Z THEME)
    // =========================================================================
    public static Color backgroundPrimary     = ThemeHolder.getActiveTheme().getButtonBackground();
    /**
     * These colors are read from the active theme once, when the JVM first initializes AppConfig.
     * They are not final, so they follow a later theme switch only if some code reassigns them.
     */
    public static Color backgroundSecondary   = ThemeHolder.getActiveTheme().getBackground();
    public static Color backgroundTertiary    = ThemeHolder.getActiveTheme().getControlBackground();
    public static Color headerBackgroundColor = ThemeHolder.getActiveTheme().getHoverBackground();

    public static Color textPrimary           = ThemeHolder.getActiveTheme().getTextPrimary();
    public static Color textSecondary         = ThemeHolder.getActiveTheme().getBorderColor();
    public static Color iconColor             = ThemeHolder.getActiveTheme().getForeground();
    public static Color hoverColor            = ThemeHolder.getActiveTheme().getScrollThumbHover();
    public static Color selectionColor        = ThemeHolder.getActiveTheme().getScrollThumbActive();
    public static Color pressedColor          = ThemeHolder.getActiveTheme().getPressedColor();

    public static Color accentColor           = ThemeHolder.getActiveTheme().getHighlight();
    public static Color disabledColor         = ThemeHolder.getActiveTheme().getDisabledColor();
    public static Color headerColor           = ThemeHolder.getActiveTheme().getHeaderColor();
    /**
     * Each blend is 15% of the first color and 85% of the control background (see blendColors),
     * giving a faint tint of the header, accent or danger color on the control surface.
     */
    public static Color headerBlend           = blendColors(ThemeHolder.getActiveTheme().getHeaderColor(), ThemeHolder.getActiveTheme().getControlBackground(), 0.85f);
    public static Color accentAlt             = ThemeHolder.getActiveTheme().getAccentAlt();
    public static Color accentBlend           = blendColors(ThemeHolder.getActiveTheme().getAccentAlt(), ThemeHolder.getActiveTheme().getControlBackground(), 0.85f);
    public static Color dangerColor           = ThemeHolder.getActiveTheme().getDanger();
    public static Color dangerBlend           = blendColors(ThemeHolder.getActiveTheme().getDanger(), ThemeHolder.getActiveTheme().getControlBackground(), 0.85f);

    /**
     * These repeat theme values already read above under other names (header, alt accent,
     * highlight, foreground, background), so each pair starts out equal.
     */
    public static Color headerBackground      = ThemeHolder.getActiveTheme().getHeaderColor();
    public static Color accentSecondary       = ThemeHolder.getActiveTheme().getAccentAlt();
    public static Color accentTertiary        = ThemeHolder.getActiveTheme().getHighlight();
    public static Color textOnAccent          = ThemeHolder.getActiveTheme().getForeground();
    public static Color surfaceColor          = ThemeHolder.getActiveTheme().getBackground();

    // =========================================================================
    // POLA STATYCZNE (runtime)
    // =========================================================================
    public static final String appDirName = "KsefMonitor";
    /**
     * Null until initialize sets it through resolveConfigFile. While it is null, saveConfig
     * returns early, whereas setLanguage and persistConfig get an exception from FileOutputStream
     * that their catch blocks swallow.
     */
    public static File configFile        = null;
    /**
     * Null until initialize; after that it is the data.dir folder resolved against the folder that
     * holds configFile.
     */
    public static File dataDir           = null;
    /**
     * Shared mutable settings, filled by initialize from configFile; saveConfig, setLanguage and
     * persistConfig write the keys changed in memory back, and a key changed in memory reaches
     * the file only through one of those calls.
     */
    public static Properties config = new Properties();
    /**
     * The keys and values as last read from or written to configFile. writeConfig compares config
     * with it to find the keys changed in memory since then.
     */
    private static final Properties savedConfig = new Properties();

    static {
        // Calendar.getInstance starts at the current moment in the default time zone, and
        // set(year, month, day, h, m, s) overwrites those fields but leaves milliseconds; the
        // month argument is zero-based, as in all Calendar setters.
        Calendar cal = Calendar.getInstance();
        cal.set(2026, 1, 1, 0, 0, 0);
        // Without this, the milliseconds left over from the current time would make fixedDate
        // differ from run to run.
        cal.set(Calendar.MILLISECOND, 0);
        // The resulting instant depends on the JVM default time zone, because the fields are
        // interpreted in it.
        fixedDate = cal.getTime();
    }

    // =========================================================================
    // HELPER METHOD FOR BLENDING COLORS
    // =========================================================================
    private static Color blendColors(Color color1, Color color2, float ratio) {
        // ratio is the weight of color2 and iRatio the weight of color1. For example, color1 (200,
        // 0, 0), color2 (0, 0, 100) and ratio 0.85 give red 200*0.15 = 30 and blue 100*0.85 = 85,
        // so (30, 0, 85).
        float iRatio = 1.0f - ratio;
        // The int cast truncates instead of rounding. With ratio between 0 and 1, each channel
        // stays within 0..255, which the Color constructor requires; it throws
        // IllegalArgumentException otherwise.
        int r = (int)(color1.getRed() * iRatio + color2.getRed() * ratio);
        int g = (int)(color1.getGreen() * iRatio + color2.getGreen() * ratio);
        int b = (int)(color1.getBlue() * iRatio + color2.getBlue() * ratio);
        // The alpha of both inputs is dropped, so the result is always opaque.
        return new Color(r, g, b);
    }

    // =========================================================================
    // WERSJA - z pliku version_current.txt (bundled w JAR)
    // =========================================================================
    private static String readVersion() {
        // Runs during static initialization because the version field calls it, so it cannot
        // depend on anything initialize sets; try-with-resources closes the underlying stream.
        try (InputStream is = AppConfig.class.getResourceAsStream("/version_current.txt")) {
            // getResourceAsStream returns null when the resource is not on the classpath, which
            // falls through to the dev version.
            if (is != null) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8));
                // Only the first line is used; anything after it is ignored.
                String line = reader.readLine();
                if (line != null) {
                    // Usuń BOM jeśli istnieje
                    line = line.replace("\uFEFF", "").trim();
                    // The value is the first line with every BOM character removed and surrounding
                    // whitespace trimmed.
                    return line;
                }
            }
        } catch (Exception ignored) { }
        // Reached when the resource is missing, has no lines, or reading fails in any way, since
        // every exception above is swallowed.
        return "0.0.0-dev";
    }

    // =========================================================================
    // SAVE CONFIG
    // =========================================================================
    public static void saveConfig() {
        // Before initialize there is no target file, so the call does nothing and config changes
        // stay only in memory.
        if (configFile == null) return;
        // The file is rewritten from its current content plus the keys changed in memory, so
        // comments and key order from the original file are not kept.
        try {
            writeConfig();
        } catch (Exception e) {
            // Failures are logged as warnings, not thrown, so callers cannot tell whether the save
            // succeeded.
            AppLogger.warn("[AppConfig] Blad zapisu config.properties: " + e.getMessage());
        }
    }

    /**
     * Other code writes the same file meanwhile (LoginDialog's remembered login, FirstRunDialog's
     * database settings), so the file is read again and only the keys changed or removed in
     * memory since the last load or save are put over it.
     */
    private static void writeConfig() throws IOException {
        Properties merged = new Properties();
        if (configFile.exists()) {
            try (InputStream is = new FileInputStream(configFile)) {
                merged.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            }
        }
        for (String k : savedConfig.stringPropertyNames()) {
            if (!config.containsKey(k)) merged.remove(k);
        }
        for (String k : config.stringPropertyNames()) {
            if (!config.getProperty(k).equals(savedConfig.getProperty(k))) merged.setProperty(k, config.getProperty(k));
        }
        try (OutputStream os = new FileOutputStream(configFile)) {
            merged.store(os, "KsefMonitor config");
        }
        savedConfig.clear();
        savedConfig.putAll(config);
    }

    // =========================================================================
    // INICJALIZACJA
    // =========================================================================
    public static void initialize() {
        // === FlatLaf setup ===
        // Ustaw akcentowy kolor globalny z aktywnej skórki
        Theme theme = ThemeHolder.getActiveTheme();
        // getRGB packs alpha into the top byte. Masking with 0xFFFFFF keeps only RGB, and %06x
        // pads with zeros, so an accent of (0, 120, 215) becomes #0078d7.
        String hexAccent = String.format("#%06x", theme.getAccent().getRGB() & 0xFFFFFF);
        // Extra defaults must be registered before setup, because FlatLaf reads them when the look
        // and feel is installed.
        FlatLaf.setGlobalExtraDefaults(Collections.singletonMap("@accentColor", hexAccent));
        // Installs FlatLaf as the Swing look and feel. Every UIManager.put below runs after this,
        // so its values override the look-and-feel defaults, and components created later pick
        // them up.
        FlatIntelliJLaf.setup();

        // === Kolory menu wg skorki ===
        try {
            // The whole block is wrapped in a Throwable catch, so a failing theme getter or icon
            // factory only logs a warning; startup continues with whatever keys were already set.
            Theme t = ThemeHolder.getActiveTheme();
            // Defaults to an empty string when the property is absent, so startsWith never sees
            // null.
            String osVersion = System.getProperty("os.version", "");
            // Decided from os.name and os.version together.
            boolean isWin6 = System.getProperty("os.name", "").startsWith("Windows")
                    && (osVersion.startsWith("6.0") || osVersion.startsWith("6.1"));

            Color menuBg, menuFg, menuBorder, menuHover, menuSelFg;
            // The two branches pick different menu palettes: neutral theme colors here, title-bar
            // colors otherwise.
            if (isWin6) {
                // Windows 6.0/6.1: menu w neutralnych kolorach skorki
                menuBg     = t.getBackground();
                menuFg     = t.getForeground();
                menuBorder = t.getFocusColor();
                menuHover  = t.getSelectionBackground();
                menuSelFg  = t.getForeground();
            } else {
                // Nowsze systemy: menu w kolorach paska tytulu
                menuBg     = t.getTitleBarBackground();
                menuFg     = t.getTitleBarForeground();
                menuBorder = t.getTooltipBackground();
                // Jasniejszy hover, mocniej dla ciemnego tla
                int menuHoverVal = (menuBg.getRed() + menuBg.getGreen() + menuBg.getBlue()) / 3 < 80 ? 36 : 24;
                // Brightens each channel of the menu background, with a larger bump when the
                // average channel is below 80. A background of (30, 30, 30) averages 30 and
                // becomes (66, 66, 66), while (240, 240, 240) gets 24 and clamps to (255, 255,
                // 255).
                menuHover = new Color(Math.min(255, menuBg.getRed() + menuHoverVal), Math.min(255, menuBg.getGreen() + menuHoverVal), Math.min(255, menuBg.getBlue() + menuHoverVal));
                menuSelFg  = t.getTitleBarForeground();
            }

            // The same hover color serves as the hover, selection, armed and open background of
            // the menu bar and menus, so an open menu looks like a hovered one. Popup items use
            // the theme's control and selection colors instead.
            UIManager.put("MenuBar.background",             menuBg);
            UIManager.put("MenuBar.foreground",             menuFg);
            UIManager.put("MenuBar.borderColor",            menuBorder);
            UIManager.put("MenuBar.hoverBackground",        menuHover);
            UIManager.put("MenuBar.selectionBackground",    menuHover);
            UIManager.put("MenuBar.selectionForeground",    menuSelFg);
            UIManager.put("Menu.background",                menuBg);
            UIManager.put("Menu.foreground",                menuFg);
            UIManager.put("Menu.opaque",                    true);
            UIManager.put("Menu.selectionBackground",       menuHover);
            UIManager.put("Menu.selectionForeground",       menuSelFg);
            UIManager.put("Menu.armedBackground",           menuHover);
            UIManager.put("Menu.openBackground",            menuHover);
            UIManager.put("PopupMenu.background",           t.getControlBackground());
            UIManager.put("PopupMenu.borderColor",          t.getBorderColor());
            UIManager.put("MenuItem.background",            t.getControlBackground());
            UIManager.put("MenuItem.foreground",            t.getForeground());
            UIManager.put("MenuItem.opaque",                true);
            UIManager.put("MenuItem.selectionBackground",   t.getSelectionBackground());
            UIManager.put("MenuItem.selectionForeground",   t.getForeground());
            UIManager.put("CheckBoxMenuItem.background",    t.getControlBackground());
            UIManager.put("CheckBoxMenuItem.foreground",    t.getForeground());
            UIManager.put("CheckBoxMenuItem.selectionBackground", t.getSelectionBackground());
            UIManager.put("CheckBoxMenuItem.selectionForeground", t.getForeground());
            UIManager.put("RadioButtonMenuItem.background", t.getControlBackground());
            UIManager.put("RadioButtonMenuItem.foreground", t.getForeground());
            UIManager.put("RadioButtonMenuItem.selectionBackground", t.getSelectionBackground());
            UIManager.put("RadioButtonMenuItem.selectionForeground", t.getForeground());

            // Globalny hook: themed title bar dla każdego otwieranego okna
            // (o ile okno nie ma już własnego koloru paska tytułu)
            try {
                // Captured into final locals when the listener is registered, so windows opened
                // later get the theme that was active during initialize, even if the theme changes
                // afterwards.
                final Color titleBase     = t.getTitleBarBackground();
                final Color titleFore     = t.getTitleBarForeground();
                // The listener applies to the whole process and is never removed: it is added once
                // per initialize call and sees window events from every window.
                Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                    // Only the opening event matters; other window events pass through untouched.
                    if (event.getID() != WindowEvent.WINDOW_OPENED) return;
                    Window w = ((WindowEvent) event).getWindow();
                    // Plain AWT windows without a root pane are skipped, because the client
                    // properties live on JRootPane.
                    if (!(w instanceof RootPaneContainer)) return;
                    try {
                        // A failure for one window is swallowed, so it does not propagate out of
                        // event dispatch.
                        JRootPane rp = ((RootPaneContainer) w).getRootPane();
                        // A window that set its own title bar background before opening keeps it;
                        // only windows without one get the theme colors.
                        if (rp.getClientProperty("JRootPane.titleBarBackground") != null) return;
                        rp.putClientProperty("JRootPane.titleBarBackground", titleBase);
                        rp.putClientProperty("JRootPane.titleBarForeground",  titleFore);
                    } catch (Throwable ignored) { }
                }, AWTEvent.WINDOW_EVENT_MASK);
            } catch (Throwable tbErr) {
                // On failure only this hook is skipped; the outer block goes on with the remaining
                // defaults.
                AppLogger.warn("[AppConfig] Globalny hook themed title bar failed: " + tbErr.getMessage());
            }

            // Hovery przycisków themed title bar
            if (!isWin6) {
                // Uses the same brightness rule as the menu hover (a bump of 36 below an average
                // of 80, else 24) and is applied only outside the 6.0/6.1 case.
                Color titleBase = t.getTitleBarBackground();
                int hoverBump = (titleBase.getRed() + titleBase.getGreen() + titleBase.getBlue()) / 3 < 80 ? 36 : 24;
                UIManager.put("TitlePane.buttonHoverBackground",   new Color(Math.min(255, titleBase.getRed() + hoverBump), Math.min(255, titleBase.getGreen() + hoverBump), Math.min(255, titleBase.getBlue() + hoverBump)));
                UIManager.put("TitlePane.buttonPressedBackground", t.getTooltipBackground());
                UIManager.put("TitlePane.closeHoverBackground",    t.getDanger());
                // darker() scales each channel down by the AWT factor of 0.7, giving a pressed
                // state distinct from the hover state.
                UIManager.put("TitlePane.closePressedBackground",  t.getDanger().darker());
                UIManager.put("TitlePane.closeHoverForeground",    Color.WHITE);
                UIManager.put("TitlePane.closePressedForeground",  Color.WHITE);
            }

            // GLOBALNY focus ring - akcentowy kolor we wszystkich komponentach
            UIManager.put("Component.focusColor",           t.getFocusColor());
            // The focus color goes to the generic keys and then to the per-component keys, so
            // components that have their own focus key still match the theme.
            UIManager.put("Component.focusedBorderColor",   t.getFocusColor());
            UIManager.put("Component.focusWidth",           1);
            // Per-component focus indicators
            UIManager.put("Button.focusedBorderColor",         t.getFocusColor());
            UIManager.put("CheckBox.focusedBorderColor",       t.getFocusColor());
            UIManager.put("ComboBox.focusedBorderColor",       t.getFocusColor());
            UIManager.put("TextField.focusedBorderColor",      t.getFocusColor());
            UIManager.put("Component.outline",                 t.getFocusColor());

            // === Arc Corners ===
            // Globalne ustawienie zaokrąglenia dla komponentów
            UIManager.put("Component.arc",                     8);
            UIManager.put("Button.arc",                        8);
            UIManager.put("TextComponent.arc",                 7);
            // 999 is far beyond any realistic component height, which FlatLaf draws as fully
            // rounded ends.
            UIManager.put("ProgressBar.arc",                   999);
            UIManager.put("ScrollBar.thumbArc",                999);

            // === Globalny SCROLLBAR ===
            UIManager.put("ScrollBar.width",                   12);
            // With the arrow buttons hidden only the track and thumb remain, each inset by 2
            // pixels on every side.
            UIManager.put("ScrollBar.showButtons",             false);
            UIManager.put("ScrollBar.thumbInsets",             new Insets(2, 2, 2, 2));
            UIManager.put("ScrollBar.trackArc",                999);
            UIManager.put("ScrollBar.trackInsets",             new Insets(2, 2, 2, 2));
            UIManager.put("ScrollBar.track",                   t.getBackground());
            UIManager.put("ScrollBar.thumb",                   t.getBorderColor());
            UIManager.put("ScrollBar.hoverThumbColor",         t.getScrollThumbHover());
            UIManager.put("ScrollBar.pressedThumbColor",       t.getScrollThumbHover());
            UIManager.put("ScrollBar.hoverTrackColor",         t.getBackground());

            // === SplitPane DIVIDER ===
            UIManager.put("SplitPaneDivider.gripDotCount",     0);          // Bez grip dots

            // === CHECKBOX ===
            UIManager.put("CheckBox.arc",                       4);
            // Component.accentColor is set here directly, in addition to the @accentColor extra
            // default used at setup.
            UIManager.put("Component.accentColor",          t.getAccent());    // Accent color
            UIManager.put("CheckBox.icon.borderColor",      t.getBorderColor());
            UIManager.put("CheckBox.icon.selectedBorderColor", t.getAccent());
            UIManager.put("CheckBox.icon.background",       t.getControlBackground());
            UIManager.put("CheckBox.icon.selectedBackground", t.getAccent());
            UIManager.put("CheckBox.icon.focusedBorderColor", t.getAccent());
            UIManager.put("CheckBox.icon.selectedFocusedBackground", t.getAccent());
            UIManager.put("CheckBox.icon.hoverBackground",  t.getHoverBackground());
            UIManager.put("CheckBox.icon.checkmarkColor", Color.WHITE);
            UIManager.put("CheckBox.foreground",            t.getControlForeground());

            // === RADIOBUTTON ===
            UIManager.put("RadioButton.icon.borderColor",   t.getBorderColor());
            UIManager.put("RadioButton.icon.selectedBorderColor", t.getAccent());
            UIManager.put("RadioButton.icon.selectedBackground", t.getAccent());
            UIManager.put("RadioButton.icon.selectedFocusedBackground", t.getAccent());
            UIManager.put("RadioButton.icon.centerDiameter", 8);
            UIManager.put("RadioButton.foreground",         t.getControlForeground());

            // === Dialogi JOptionPane - theme colors ===
            UIManager.put("OptionPane.background",                  t.getBackground());
            UIManager.put("OptionPane.messageForeground",           t.getForeground());
            UIManager.put("OptionPane.messageFont",                 FontSupport.uiFont(12.0f));

            // === Ikony dialogów ===
            UIManager.put("OptionPane.informationIcon",             IconFactory.info(32, t.getAccent()));
            // Warning and error icons both come from IconFactory.warning and differ only in their
            // color, warning or danger.
            UIManager.put("OptionPane.warningIcon",                 IconFactory.warning(32, t.getWarning()));
            UIManager.put("OptionPane.errorIcon",                   IconFactory.warning(32, t.getDanger()));

            // === Tło paneli ===
            UIManager.put("Panel.background",                       t.getBackground());

            // === BUTTON PANEL ===
            UIManager.put("OptionPane.buttonFont",                  FontSupport.uiBoldFont(12.0f));
            // The default button, the one Enter triggers, uses the accent as its fill and the
            // accent foreground as its text.
            UIManager.put("Button.default.background",              t.getAccent());          // Accent color
            UIManager.put("Button.default.foreground",              t.getAccentForeground());    // Text on accent
            UIManager.put("Button.default.focusedBorderColor",      t.getAccent());
            // Hover lightens the accent by 20 per channel, clamped at 255, so an accent of (0,
            // 120, 215) hovers as (20, 140, 235).
            UIManager.put("Button.default.hoverBackground",         new Color(Math.min(255, t.getAccent().getRed() + 20), Math.min(255, t.getAccent().getGreen() + 20), Math.min(255, t.getAccent().getBlue() + 20))); // Lighter on hover

            // === TabbedPane ===
            UIManager.put("TabbedPane.selectedBackground",  t.getBackground());
            UIManager.put("TabbedPane.selectedForeground",  t.getForeground());
            UIManager.put("TabbedPane.focusColor",          t.getAccent());
            UIManager.put("TabbedPane.underlineColor",      t.getAccent());
            UIManager.put("TabbedPane.hoverColor",          t.getHoverBackground());

            // === Spinner and ComboBox ===
            UIManager.put("Spinner.background",             t.getControlBackground());
            UIManager.put("Spinner.buttonBackground",       t.getButtonBackground());
            UIManager.put("Spinner.arrowType",              "chevron");
            UIManager.put("ComboBox.background",            t.getControlBackground());
            UIManager.put("ComboBox.buttonBackground",      t.getButtonBackground());
            UIManager.put("ComboBox.selectionBackground",   t.getSelectionBackground());
            UIManager.put("ComboBox.selectionForeground",   t.getForeground());

            // === Progressbar ===
            UIManager.put("ProgressBar.foreground",         t.getAccent());
            UIManager.put("ProgressBar.selectionBackground",t.getForeground());
            UIManager.put("ProgressBar.selectionForeground",t.getAccentForeground());

            // === ScrollBar ===
            UIManager.put("ScrollBar.thumbColor",           t.getBorderColor());
            // This key was already set earlier in the method; UIManager.put replaces the value, so
            // the hovered thumb uses the active-thumb color.
            UIManager.put("ScrollBar.hoverThumbColor",      t.getScrollThumbActive());
            UIManager.put("ScrollBar.trackColor",           t.getButtonBackground());

            // === Tooltip ===
            UIManager.put("ToolTip.background",             t.getTooltipBackground());
            UIManager.put("ToolTip.foreground",             t.getTooltipForeground());
            UIManager.put("ToolTip.borderColor",            t.getFocusColor());

            // Reached only if every key above was set without an exception.
            AppLogger.info("[AppConfig] Theme menu + arcs + components ustawione dla skorki: " + t.getName());

        } catch (Throwable themeErr) {
            AppLogger.warn("[AppConfig] Nie udalo sie ustawic kolorow menu/arcs: " + themeErr.getMessage());
        }
        // === UIManager font override - skaluj domyslne fonty FlatLaf ===
        try {
            // Runs separately from the theme block, with its own catch; on failure, keys not yet
            // set keep FlatLaf's default fonts.
            float scale = FontSupport.uiScale();
            // baseSize is 12 times the scale, rounded, so a scale of 1.25 gives 15; it is reported
            // in the log line below.
            int baseSize = Math.round(12.0f * scale);
            // One Font instance, created once, is stored under every key in the list.
            Font uiF = FontSupport.uiFont(12.0f);
            // Kluczowe komponenty Swing - ustaw skalowany font
            String[] keys = { "Menu.font", "MenuItem.font", "MenuBar.font",
                              "PopupMenu.font", "CheckBoxMenuItem.font",
                              "RadioButtonMenuItem.font", "ToolTip.font",
                              "Label.font", "TextField.font", "Button.font",
                              "ComboBox.font", "TableHeader.font",
                              "Table.font", "TextArea.font",
                              "TitledBorder.font", "TabbedPane.font",
                              "List.font", "Tree.font" };
            for (String k : keys) {
                UIManager.put(k, uiF);
            }
            // Title bar font (bold)
            UIManager.put("InternalFrame.titleFont", FontSupport.uiBoldFont(12.0f));
            // Title fonts get the bold variant at the same nominal size.
            UIManager.put("RootPane.titleFont", FontSupport.uiBoldFont(12.0f));
            AppLogger.info("[AppConfig] UIManager fonty zaktualizowane (scale=" + scale + ", base=" + baseSize + ")");
        } catch (Throwable fontErr) {
            AppLogger.warn("[AppConfig] Nie udalo sie ustawic fontow UIManager: " + fontErr.getMessage());
        }


        // === Wczytaj config z APPDATA (z fallback na folder instalacji) ===
        try {
            // Either returns a file that exists or throws: the user copy already exists, or a
            // template was just copied there, or FileNotFoundException ends startup. Later code
            // can therefore use configFile without a null or existence check.
            configFile = resolveConfigFile();

            AppLogger.info("[AppConfig] ============================================");
            AppLogger.info("[AppConfig] Config:   " + configFile.getAbsolutePath());
            AppLogger.info("[AppConfig] AppDir:   " + getAppDir().getAbsolutePath());
            AppLogger.info("[AppConfig] UserDir:  " + getUserDir().getAbsolutePath());

            // Plik zawsze istnieje - resolveConfigFile() gwarantuje

            // Wczytaj properties
            try (InputStream is = new FileInputStream(configFile)) {
                // The stream is decoded as UTF-8 rather than the ISO 8859-1 that load(InputStream)
                // assumes. An IOException here or from resolveConfigFile is rethrown unchanged
                // through sneakyThrow, so initialize passes it on without declaring throws.
                config.load(new InputStreamReader(is, "UTF-8"));
            }
            savedConfig.putAll(config);
        } catch (IOException e) {
            // Wyjątek kontrolowany idzie dalej bez deklaracji throws
            throw sneakyThrow(e);
        }

        // === Logger config (awaryjnie) ===
        boolean debugFlag = "true".equalsIgnoreCase(
                config.getProperty("log.debug", "false").trim());
        // Only the value true, in any letter case and with surrounding spaces trimmed, turns debug
        // logging on; a missing key or any other text leaves it off.
        AppLogger.setDebugEnabled(debugFlag);

        // === Tryb: standalone (SQLite) lub sieć (MSSQL) ===
        String dbMode = config.getProperty("db.mode", "sqlite").trim().toLowerCase();
        // Any value other than mssql, after trimming and lower-casing, means SQLite. "MSSQL "
        // selects network mode, while a misspelled mode falls back to standalone without a
        // warning.
        standalone = !"mssql".equals(dbMode);
        AppLogger.info("[AppConfig] Tryb:     " + (standalone ? "STANDALONE (SQLite)" : "NETWORK_AUTO (MSSQL)"));

        // === Licencja (config.properties juz wczytany, PRZED RepositoryFactory) ===
        // Licencja z folderu config.properties
        File configDir = configFile.getParentFile();
        // The license is read from the folder that holds configFile and is loaded before the
        // repository is created below.
        LicenseManager.loadLicense(configDir);
        // === DATA PATHS - relatywne wzgledem config.properties ===
        String dataDirName = config.getProperty("data.dir", "data");
        // data.dir defaults to data and is resolved against the config folder, not against the
        // working or install directory.
        dataDir = new File(configFile.getParentFile(), dataDirName);
        // Created together with any missing parents when absent; an existing folder is left as it
        // is.
        if (!dataDir.exists()) dataDir.mkdirs();

        // === I18n - detect from OS, then config override ===
        String osLang = Locale.getDefault().getLanguage();
        // A value in config takes precedence over the OS language; without one, the default
        // locale's language code is used.
        String lang = config.getProperty("app.language", osLang);
        final String[] supported = {"pl","de","en","fr"};
        // An exact, case-sensitive match against the four codes: "en" passes, while "EN" or an OS
        // language such as "cs" falls back to pl.
        boolean ok = false; for (String s : supported) if (s.equals(lang)) { ok = true; break; }
        if (!ok) lang = "pl";
        I18n.load(lang, configFile);
        // The log directory is switched only at this point, after the config-driven steps, and the
        // summary lines below are written after the switch.
        AppLogger.setLogDirectory(getUserDir());

        AppLogger.info("[AppConfig] DataDir:  " + dataDir.getAbsolutePath());
        AppLogger.info("[AppConfig] LogFile:  " + AppLogger.getLogPath());
        AppLogger.info("[AppConfig] Version:  " + version);
        AppLogger.info("[AppConfig] ============================================");

        // === Inicjalizuj RepositoryFactory ===
        try {
            // Runs last because it needs the loaded config, the chosen mode and the license.
            RepositoryFactory.create(config);
            // isOpen only changes the log text, so a failed test logs the error word but
            // does not by itself stop startup.
            AppLogger.info("[AppConfig] Baza:     " + RepositoryFactory.getInstance().getPath() + " [" + (RepositoryFactory.getInstance().isOpen() ? "OK" : "B\u0141\u0104D") + "]");

            // === Automatyczny backup bazy ===
            DatabaseBackup.autoBackup();
        } catch (Exception e) {
            // Any Exception from creation, connection info or the automatic backup is logged and
            // rethrown as a RuntimeException that names the config keys and the log path, so a
            // backup failure also ends startup. Errors are not caught here.
            AppLogger.logError("[AppConfig] KRYTYCZNY: nie udało się zainicjalizować bazy danych", e);
            throw new RuntimeException(
                    "Nie można połączyć się z bazą danych KsefMonitor. " +
                    "Sprawdź config.properties (db.mode, db.mssql.*, db.sqlite.path). " +
                    "Szczegóły w logu: " + AppLogger.getLogPath(), e);
        }
    }

    // =========================================================================
    // SCIEZKI
    // =========================================================================

    /**
     * Zwraca katalog danych uzytkownika (APPDATA, a bez niej katalog domowy).
     */
    public static File getUserDir() {
        // APPDATA is a Windows environment variable; when it is absent or blank, the user's home
        // folder is used instead.
        String appData = System.getenv("APPDATA");

        if (appData == null || appData.trim().isEmpty()) {
            appData = System.getProperty("user.home");
        }

        File dir = new File(appData, appName);
        // The application folder is created on each call if it does not exist yet.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Zwraca katalog instalacji aplikacji.
     * Najpierw z jpackage.app-path, potem z CodeSource, na koniec katalog biezacy.
     */
    public static File getAppDir() {
        // jpackage: scieżka exe
        try {
            // The jpackage launcher sets this property to its executable, so the executable's
            // parent is the install folder.
            String appPath = System.getProperty("jpackage.app-path");
            if (appPath != null) {
                return new File(appPath).getParentFile();
            }
        } catch (Exception ignored) { }

        try {
            // Otherwise the location of the jar or class folder holding AppConfig is used: for a
            // jar, the folder that contains it; for an exploded classes folder, the folder above
            // it.
            File codeSource = new File(
                    AppConfig.class.getProtectionDomain()
                            .getCodeSource()
                            .getLocation()
                            .toURI());
            return codeSource.getParentFile();
        } catch (Exception e) {
            // Any failure here, such as a null code source or a URI that is not a file, falls back
            // to the working directory.
            return new File(".");
        }
    }

    /**
     * Resolwuje plik config.properties.
     *
     * Preferowany jest %APPDATA%\KsefMonitor\config.properties.
     * Gdy go brak, kopiuje tam szablon znaleziony w folderze instalacji.
     */
    private static File resolveConfigFile() throws IOException {
        File userDir = getUserDir();
        File userConfig = new File(userDir, "config.properties");

        // === 1. APPDATA - preferowane ===
        if (userConfig.exists()) {
            // An existing user file always wins, so a newer template in the install folder is
            // never copied over it.
            AppLogger.info("[AppConfig] Config z APPDATA: " + userConfig.getAbsolutePath());
            return userConfig;
        }

        // === 2. Szukaj szablonu w folderze instalacji ===
        File templateConfig = findTemplateConfig();
        if (templateConfig != null) {
            // The template is copied only when the user file is missing; the copy, not the
            // template, is returned and later saved to.
            copyFile(templateConfig, userConfig);
            return userConfig;
        }

        // === 3. Nie znaleziono nigdzie ===
        throw new FileNotFoundException(
            "Nie znaleziono pliku config.properties!\n" +
            "Oczekiwana lokalizacja:\n" +
            "  " + userConfig.getAbsolutePath() + "\n" +
            "lub:\n" +
            "  " + new File(getAppDir(), "config.properties").getAbsolutePath() + "\n\n" +
            "Skopiuj config.properties do jednej z tych lokalizacji.");
    }

    /**
     * Returns the first existing candidate in the order listed, or null. Earlier entries take
     * priority, so a file directly in the install folder beats one in a resource subfolder.
     */
    private static File findTemplateConfig() {
        File appDir = getAppDir();
        List<File> candidates = new ArrayList<>();

        // Folder instalacji
        candidates.add(new File(appDir, "config.properties"));
        candidates.add(new File(appDir, "resource" + File.separator + "config.properties"));
        candidates.add(new File(appDir, "app" + File.separator + "config.properties"));
        candidates.add(new File(appDir, "app" + File.separator + "resource" + File.separator + "config.properties"));

        // Folder nadrzedny
        if (appDir.getParentFile() != null) {
            // The parent-folder candidates are skipped when the install folder has no parent, as
            // with the "." fallback from getAppDir, whose getParentFile is null.
            candidates.add(new File(appDir.getParentFile(), "config.properties"));
        }
        if (appDir.getParentFile() != null) {
            candidates.add(new File(appDir.getParentFile(), "resource" + File.separator + "config.properties"));
        }

        // Katalog roboczy
        candidates.add(new File("config.properties"));

        // jpackage app-path
        try {
            // When app-path is set, this candidate equals the first one, because getAppDir also
            // uses the executable's parent.
            String appPath = System.getProperty("jpackage.app-path");
            if (appPath != null) {
                candidates.add(new File(new File(appPath).getParentFile(), "config.properties"));
            }
        } catch (Exception ignored) { }

        for (File candidate : candidates) {
            if (candidate.exists()) {
                AppLogger.info("[AppConfig] Znaleziono szablon: " + candidate.getAbsolutePath());
                return candidate;
            }
        }
        // null makes resolveConfigFile throw FileNotFoundException listing both expected
        // locations.
        return null;
    }

    // =========================================================================
    // FONT HELPERY
    // =========================================================================
    /**
     * Tworzy font Dialog (zwykly).
     */
    public static Font plainFont(float size) {
        // The float size is truncated, not rounded, so 12.9 gives a 12-point font.
        return new Font(Font.DIALOG, Font.PLAIN, (int) size);
    }

    /**
     * Same truncation as plainFont, with the bold style.
     */
    public static Font boldFont(float size) {
        return new Font(Font.DIALOG, Font.BOLD, (int) size);
    }

    /**
     * Sprawdza czy font Dialog obsluguje emoji (U+1F4C5 = calendar icon).
     * Wynik jest zapamietywany po pierwszym sprawdzeniu.
     */
    private static Boolean emojiSupported = null;

    public static boolean canDisplayEmoji() {
        // The Boolean stays null until the first call; after that both true and false are cached,
        // so the font is checked at most once.
        if (emojiSupported != null) return emojiSupported;
        try {
            Font f = new Font(Font.DIALOG, Font.PLAIN, 12);
            // canDisplay(int) takes a code point outside the 16-bit char range, which a char-based
            // check could not express; the answer comes from the logical Dialog font.
            emojiSupported = f.canDisplay(0x1F4C5); // Calendar icon U+1F4C5
            return emojiSupported;
        } catch (Throwable t) {
            // A failed check is cached as false, so later calls return the ASCII variant without
            // retrying.
            emojiSupported = false;
            return false;
        }
    }

    /**
     * Zwraca emoji string jesli font obsluguje, inaczej fallback ASCII
     */
    public static String chooseByEmojiSupport(String emojiVersion, String asciiFallback) {
        // Returns one of the two arguments unchanged.
        return canDisplayEmoji() ? emojiVersion : asciiFallback;
    }

    // =========================================================================
    // KOPIUJ PLIK
    // =========================================================================
    private static void copyFile(File source, File target) throws IOException {
        // Missing parent folders of the target are created first, and an existing target is
        // overwritten.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // Bytes are copied unchanged in 8 KB chunks, so the template's encoding is kept.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        // Logged only after both streams have closed without error; an IOException skips this line
        // and propagates to the caller of resolveConfigFile.
        AppLogger.info("[AppConfig] Skopiowano config: "
                + source.getAbsolutePath() + " \u2192 " + target.getAbsolutePath());
    }

    /**
     * Zapisuje jezyk do config.properties (ID: app.language)
     */
    public static void setLanguage(String lang) {
        try {
            // The in-memory value is set before the write, so it stays changed even if the write
            // fails.
            config.setProperty("app.language", lang);
            // Unlike saveConfig, there is no null check and no log: every failure, including a
            // null configFile, is swallowed.
            writeConfig();
        } catch (Exception e) {
            // ignore - config saving is best-effort
        }
    }

    /**
     * Zapisuje config.properties (bez logowania bledow)
     */
    public static void persistConfig() {
        try {
            // The same write as saveConfig but silent on any failure, including a call made before
            // initialize has set configFile.
            writeConfig();
        } catch (Exception e) {
            // ignore - config saving is best-effort
        }
    }

    // Rzuca wyjatek kontrolowany bez deklarowania go w sygnaturze
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast to T is not checked at run time, and T is inferred as
        // RuntimeException at the call site. A checked exception therefore leaves the method
        // without the compiler requiring a throws clause. The RuntimeException return type only
        // lets callers write throw before the call; the method never returns normally.
        throw (T) thrown;
    }
}
