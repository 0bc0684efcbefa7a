package app.log;

import java.text.NumberFormat;
import java.util.Locale;

/** Formatowanie kwot i wybór pierwszej niepustej wartości. */
public final class JsonSupport {

    private JsonSupport() {
    }

    /** Kwota w formacie polskim, zawsze dwa miejsca po przecinku (np. 1 234,50). */
    public static String formatMoney(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(new Locale("pl", "PL"));
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return nf.format(value);
    }

    public static String formatNumber(double value) {
        return formatMoney(value);
    }

    /** Zwraca value, a gdy jest null lub pusty - fallback. */
    public static String firstNonEmpty(String value, String fallback) {
        return value != null && !value.isEmpty() ? value : fallback;
    }
}
