package app.log;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Paleta kolorów motywu. Każdy akcesor zwraca kolor zapisany pod swoją nazwą; nazwy getX() czyta
 * AppConfig (ustawienia UIManager/FlatLaf), pozostałe - komponenty app.ui i main.
 */
public final class Theme {

    /** Domyślny motyw: jasne, ciepłe szarości (grafit) z bursztynowym akcentem. */
    static final String GRAPHITE = String.join("\n",
            "accent=C8803F",
            "accentLine=D4924B",
            "amber=D48A1E",
            "background=FFFFFF",
            "borderColor=E0D9CC",
            "borderStrong=3D3833",
            "bronze=9A6A3A",
            "buttonText=1F1B16",
            "cardBackground=FFFFFF",
            "cardForeground=FBF9F5",
            "chartAxis=1F1B16",
            "clay=7A6F63",
            "copiedColor=2E8B57",
            "cream=F7EFD9",
            "danger=C0392B",
            "dangerColor=C0392B",
            "disabledText=A8A298",
            "dividerColor=D9D2C5",
            "errorLight=E06B5F",
            "gridLine=E5DECF",
            "headerBackground=F1ECE3",
            "headerText=4A463F",
            "highlightBackground=F2D9B6",
            "hoverColor=C8803F",
            "iconColor=2A2622",
            "idleColor=4A463F",
            "inputText=1F1B16",
            "inverseText=FFFFFF",
            "menuBackground=F7F4EF",
            "netColor=4A463F",
            "nettoText=4A463F",
            "panelBackground=F2D9B6",
            "peach=F6D2C4",
            "placeholderText=8A857C",
            "sand=B8862B",
            "scrollbarThumb=CFC7B8",
            "selectionText=8A5A2B",
            "sidebarHeaderBackground=EFE9DF",
            "statusBarBackground=2A2622",
            "successColor=2E8B57",
            "surfaceAlt=FAF6EE",
            "tabInactiveText=6B665E",
            "tableHeaderText=4A463F",
            "textSecondary=6B665E",
            "toolbarBackground=F4F0E8",
            "tooltipText=E8E2D6",
            "vatText=9A6A3A",
            "warningBackground=FFF4DE",
            "warningText=D48A1E",
            "windowBackground=F4EFE7",
            "getAccent=C8803F",
            "getAccentAlt=D4924B",
            "getAccentForeground=FFFFFF",
            "getBackground=F7F4EF",
            "getBorderColor=D9D2C5",
            "getButtonBackground=F1ECE3",
            "getControlBackground=FFFFFF",
            "getControlForeground=1F1B16",
            "getDanger=C0392B",
            "getDisabledColor=A8A298",
            "getFocusColor=D4924B",
            "getForeground=1F1B16",
            "getHeaderColor=3D3833",
            "getHighlight=D4924B",
            "getHoverBackground=EDE6DA",
            "getPressedColor=E0D6C6",
            "getScrollThumbActive=B5AC9C",
            "getScrollThumbHover=C9C0B0",
            "getSelectionBackground=F2D9B6",
            "getTextPrimary=1F1B16",
            "getTitleBarBackground=2A2622",
            "getTitleBarForeground=F4EFE7",
            "getTooltipBackground=3D3833",
            "getTooltipForeground=F4EFE7",
            "getWarning=D48A1E");

    /** Pary kolorów statusów obiegu: [i][0] tło, [i][1] tekst; indeks 0 to kolor zapasowy. */
    static final Color[][] GRAPHITE_STATUS = {
            {new Color(0xECE8E1), new Color(0x4A463F)},
            {new Color(0xDCEBFA), new Color(0x1D4E89)},
            {new Color(0xFFF1D6), new Color(0x8A5A12)},
            {new Color(0xDDF2E3), new Color(0x1E6B3A)},
            {new Color(0xFBE0DC), new Color(0x9B2C20)},
            {new Color(0xEAE1F5), new Color(0x5B3B8C)},
            {new Color(0xDFF1F1), new Color(0x1F6B6B)},
            {new Color(0xF3E6D8), new Color(0x7A4B22)},
    };

    private final String name;
    private final Map<String, Color> colors = new HashMap<>();
    private final Color[][] statusColors;

    /** palette: linie "nazwa=RRGGBB". */
    Theme(String name, String palette, Color[][] statusColors) {
        this.name = name;
        for (String line : palette.split("\n")) {
            int eq = line.indexOf('=');
            colors.put(line.substring(0, eq), new Color(Integer.parseInt(line.substring(eq + 1), 16)));
        }
        this.statusColors = statusColors;
    }

    private Color c(String key) {
        return colors.get(key);
    }

    public String getName() { return name; }
    public Color[][] getStatusColors() { return statusColors; }

    public Color accent() { return c("accent"); }
    public Color accentLine() { return c("accentLine"); }
    public Color amber() { return c("amber"); }
    public Color background() { return c("background"); }
    public Color borderColor() { return c("borderColor"); }
    public Color borderStrong() { return c("borderStrong"); }
    public Color bronze() { return c("bronze"); }
    public Color buttonText() { return c("buttonText"); }
    public Color cardBackground() { return c("cardBackground"); }
    public Color cardForeground() { return c("cardForeground"); }
    public Color chartAxis() { return c("chartAxis"); }
    public Color clay() { return c("clay"); }
    public Color copiedColor() { return c("copiedColor"); }
    public Color cream() { return c("cream"); }
    public Color danger() { return c("danger"); }
    public Color dangerColor() { return c("dangerColor"); }
    public Color disabledText() { return c("disabledText"); }
    public Color dividerColor() { return c("dividerColor"); }
    public Color errorLight() { return c("errorLight"); }
    public Color gridLine() { return c("gridLine"); }
    public Color headerBackground() { return c("headerBackground"); }
    public Color headerText() { return c("headerText"); }
    public Color highlightBackground() { return c("highlightBackground"); }
    public Color hoverColor() { return c("hoverColor"); }
    public Color iconColor() { return c("iconColor"); }
    public Color idleColor() { return c("idleColor"); }
    public Color inputText() { return c("inputText"); }
    public Color inverseText() { return c("inverseText"); }
    public Color menuBackground() { return c("menuBackground"); }
    public Color netColor() { return c("netColor"); }
    public Color nettoText() { return c("nettoText"); }
    public Color panelBackground() { return c("panelBackground"); }
    public Color peach() { return c("peach"); }
    public Color placeholderText() { return c("placeholderText"); }
    public Color sand() { return c("sand"); }
    public Color scrollbarThumb() { return c("scrollbarThumb"); }
    public Color selectionText() { return c("selectionText"); }
    public Color sidebarHeaderBackground() { return c("sidebarHeaderBackground"); }
    public Color statusBarBackground() { return c("statusBarBackground"); }
    public Color successColor() { return c("successColor"); }
    public Color surfaceAlt() { return c("surfaceAlt"); }
    public Color tabInactiveText() { return c("tabInactiveText"); }
    public Color tableHeaderText() { return c("tableHeaderText"); }
    public Color textSecondary() { return c("textSecondary"); }
    public Color toolbarBackground() { return c("toolbarBackground"); }
    public Color tooltipText() { return c("tooltipText"); }
    public Color vatText() { return c("vatText"); }
    public Color warningBackground() { return c("warningBackground"); }
    public Color warningText() { return c("warningText"); }
    public Color windowBackground() { return c("windowBackground"); }
    public Color getAccent() { return c("getAccent"); }
    public Color getAccentAlt() { return c("getAccentAlt"); }
    public Color getAccentForeground() { return c("getAccentForeground"); }
    public Color getBackground() { return c("getBackground"); }
    public Color getBorderColor() { return c("getBorderColor"); }
    public Color getButtonBackground() { return c("getButtonBackground"); }
    public Color getControlBackground() { return c("getControlBackground"); }
    public Color getControlForeground() { return c("getControlForeground"); }
    public Color getDanger() { return c("getDanger"); }
    public Color getDisabledColor() { return c("getDisabledColor"); }
    public Color getFocusColor() { return c("getFocusColor"); }
    public Color getForeground() { return c("getForeground"); }
    public Color getHeaderColor() { return c("getHeaderColor"); }
    public Color getHighlight() { return c("getHighlight"); }
    public Color getHoverBackground() { return c("getHoverBackground"); }
    public Color getPressedColor() { return c("getPressedColor"); }
    public Color getScrollThumbActive() { return c("getScrollThumbActive"); }
    public Color getScrollThumbHover() { return c("getScrollThumbHover"); }
    public Color getSelectionBackground() { return c("getSelectionBackground"); }
    public Color getTextPrimary() { return c("getTextPrimary"); }
    public Color getTitleBarBackground() { return c("getTitleBarBackground"); }
    public Color getTitleBarForeground() { return c("getTitleBarForeground"); }
    public Color getTooltipBackground() { return c("getTooltipBackground"); }
    public Color getTooltipForeground() { return c("getTooltipForeground"); }
    public Color getWarning() { return c("getWarning"); }
}
