package main;

import app.log.AppLogger;
import app.repo.Repository;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zarządza listą kategorii.
 * Przechowywana w bazie ({@code kategoria}).
 */
public class Categories {

    private final Repository store;
    public static final String[] CATEGORIES = {
            "\u2014", "Materia\u0142y biurowe", "Paliwo", "Us\u0142ugi IT",
            "Marketing", "Najem", "Inne"
    };

    private List categories = new ArrayList<>();

    /**
     * @param store repozytorium. Może być {@code null} — używa domyślnych list.
     */
    public Categories(Repository store) {
        this.store = store;
        reload();
    }

    /** Wczytaj listy z bazy; przy braku danych użyj domyślnych. */
    public void reload() {
        if (store == null) {
            // Without a store the defaults are copied, since Arrays.asList is fixed-size and tied
            // to the static array.
            categories = new ArrayList<>(Arrays.asList(CATEGORIES));
            return;
        }
        List loaded = store.getDictionary("kategoria");
        // A null or empty database list falls back to the defaults, so the category list is never
        // empty after reload.
        if (loaded == null || loaded.isEmpty()) {
            categories = new ArrayList<>(Arrays.asList(CATEGORIES));
        } else {
            categories = loaded;
        }
    }

    /**
     * Bootstrap: wpisuje domyślne wartości {@link #CATEGORIES} do bazy,
     * gdy {@code isDictionaryEmpty("kategoria")} zwraca {@code true}.
     *
     * @param store repozytorium
     */
    public static void bootstrapDefaults(Repository store) {
        if (store == null) return;
        try {
            if (store.isDictionaryEmpty("kategoria")) {
                // The defaults are written only when the store reports the type enabled; failures
                // are logged and not thrown.
                store.saveDictionary("kategoria", Arrays.asList(CATEGORIES));
                AppLogger.info("[Categories] Bootstrap defaults: kategoria");
            }
        } catch (Exception e) {
            AppLogger.logError("[Categories] bootstrapDefaults", e);
        }
    }

    /** Zwraca kategorie jako tablicę. */
    public String[] getCategories() { return (String[]) categories.toArray(new String[0]); }

    /** Liczba kategorii. */
    public int getCategoryCount() { return categories.size(); }

    /** Pobiera kategorię po indeksie. */
    public String getCategory(int index) { return itemAt(categories, index); }

    /** Zwraca listę kategorii (kopia). */
    public List getCategoryList() { return new ArrayList<>(categories); }

    /** Zwraca listę kategorii jako tekst (jedna linia na wpis). */
    public String getCategoriesText() { return String.join("\n", categories); }

    /**
     * Ustawia nową listę kategorii.
     *
     * @param text nowa lista kategorii (jedna linia na wpis)
     * @return tablica przekodowania (indeks = stary, wartość = nowy; -1 = usunięty)
     */
    public int[] reorderCategories(String text) {
        List oldList = new ArrayList<>(categories);
        List newList = parseLines(text);
        // Blank input restores CATEGORIES instead of saving an empty list.
        if (newList.isEmpty()) newList = new ArrayList<>(Arrays.asList(CATEGORIES));

        int[] remap = new int[oldList.size()];
        for (int i = 0; i < oldList.size(); i++) {
            // New position of each old entry, -1 when removed, first match when duplicated.
            // Example: old [Paliwo, Najem], new [Najem, Paliwo] gives [1, 0].
            remap[i] = newList.indexOf(oldList.get(i));
        }
        // Saving happens before the swap, so a throwing save keeps the previous categories.
        if (store != null) store.saveDictionary("kategoria", newList);
        categories = newList;
        return remap;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static List parseLines(String text) {
        List result = new ArrayList<>();
        if (text == null) return result;
        // Blank lines are dropped and \r left by Windows line endings is removed by trim.
        for (String s : text.split("\n")) {
            s = s.trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result;
    }

    private static String itemAt(List list, int i) {
        // An invalid index yields the first category, or "" when the list is empty; never null.
        if (i >= 0 && i < list.size()) return (String) list.get(i);
        return list.isEmpty() ? "" : (String) list.get(0);
    }
}
