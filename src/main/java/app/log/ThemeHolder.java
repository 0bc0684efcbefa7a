package app.log;

/**
 * Aktywny motyw, wybrany właściwością systemową ui.theme (KsefMonitor kopiuje do niej app.theme
 * z config.properties), domyślnie graphite. Działa już przy inicjalizacji klas, przed FlatLaf.
 */
public final class ThemeHolder {

    private static Theme active;

    private ThemeHolder() {
    }

    public static synchronized Theme getActiveTheme() {
        if (active == null) {
            String name = System.getProperty("ui.theme", "graphite").trim();
            // Znany jest tylko motyw graphite; inna nazwa daje jego paletę.
            active = new Theme(name.isEmpty() ? "graphite" : name, Theme.GRAPHITE, Theme.GRAPHITE_STATUS);
        }
        return active;
    }

    public static Theme current() {
        return getActiveTheme();
    }
}
