package main;

import app.log.AppLogger;
import app.log.ThemeHolder;
import app.repo.Repository;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zarządza dwiema listami statusów workflow:
 * <ul>
 *   <li>statuses   — statusy rozliczenia ("Nowa", "Do zapłaty", ...)</li>
 *   <li>assignees  — osoby odpowiedzialne ("—", "Ja", ...)</li>
 * </ul>
 * Przechowywane w bazie ({@code rozliczenie} i {@code przypisano}).
 */
public class WorkflowStatuses {

    private final Repository store;
    public static final String[] STATUSES = {
            "Nowa", "Do zap\u0142aty", "Zlecono", "Zap\u0142acono",
            "Do weryfikacji", "Przekazano", "Sporne", "Ignoruj"
    };

    public static final String[] ASSIGNEES = {
            "\u2014", "Ja", "Ksi\u0119gowo\u015b\u0107", "Zarz\u0105d"
    };

    private List statuses  = new ArrayList<>();
    private List assignees = new ArrayList<>();

    /**
     * @param store repozytorium. Może być {@code null} — wtedy
     *              używa list domyślnych z {@link #STATUSES} / {@link #ASSIGNEES}.
     */
    public WorkflowStatuses(Repository store) {
        this.store = store;
        reload();
    }

    /** Wczytaj listy z bazy; przy braku danych użyj domyślnych. */
    public void reload() {
        // Without a store the lists come only from the built-in arrays; each call builds a fresh
        // mutable copy, so later edits never touch STATUSES or ASSIGNEES.
        statuses  = store != null ? loadList("rozliczenie", STATUSES)  : new ArrayList<>(Arrays.asList(STATUSES));
        assignees = store != null ? loadList("przypisano",  ASSIGNEES) : new ArrayList<>(Arrays.asList(ASSIGNEES));
    }

    private List loadList(String type, String[] defaults) {
        // A null or empty result from the store falls back to the defaults, so after reload both
        // lists hold at least one entry unless the store returns a list of empty content.
        List loaded = store.getDictionary(type);
        if (loaded == null || loaded.isEmpty()) {
            // The defaults are copied into a new ArrayList because Arrays.asList is fixed-size and
            // backed by the static array.
            List result = new ArrayList<>(Arrays.asList(defaults));
            return result;
        }
        // The list returned by the store is kept as is, not copied; it is later replaced, never
        // mutated, by this class.
        return loaded;
    }

    /**
     * Bootstrap: wpisuje domyślne wartości {@link #STATUSES} i {@link #ASSIGNEES}
     * do bazy dla typów, dla których {@code isDictionaryEmpty} zwraca {@code true}.
     *
     * @param store repozytorium
     */
    public static void bootstrapDefaults(Repository store) {
        // A missing store is a silent no-op, matching the constructor's rule that null means
        // defaults only.
        if (store == null) return;
        try {
            // Each type is written only when the store reports it enabled; the two checks are
            // independent, so one can be written without the other.
            if (store.isDictionaryEmpty("rozliczenie")) {
                store.saveDictionary("rozliczenie", Arrays.asList(STATUSES));
                AppLogger.info("[WorkflowStatuses] Bootstrap defaults: rozliczenie");
            }
            if (store.isDictionaryEmpty("przypisano")) {
                store.saveDictionary("przypisano", Arrays.asList(ASSIGNEES));
                AppLogger.info("[WorkflowStatuses] Bootstrap defaults: przypisano");
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; if the first save throws, the second type is
            // not attempted.
            AppLogger.logError("[WorkflowStatuses] bootstrapDefaults", e);
        }
    }

    // -------------------------------------------------------------------------
    // Statusy rozliczenia
    // -------------------------------------------------------------------------

    /** Zwraca statusy jako tablicę. */
    public String[] getStatuses() { return (String[]) statuses.toArray(new String[0]); }

    /** Zwraca liczbę statusów. */
    public int getStatusCount() { return statuses.size(); }

    /** Zwraca status o podanym indeksie. */
    public String getStatus(int index) { return itemAt(statuses, index); }

    /** Zwraca listę statusów (kopia). */
    public List getStatusList() { return new ArrayList<>(statuses); }

    /** Zwraca listę statusów jako jeden string (jeden wpis na linię). */
    public String getStatusText() { return String.join("\n", statuses); }

    /**
     * Ustawia nową listę statusów.
     *
     * @param text     nowa lista (jeden status na linię)
     * @return tablica przekodowania: indeks = stary, wartość = nowy; -1 = usunięty
     */
    public int[] reorderStatuses(String text) {
        // The old list is copied before replacement so the remap compares against the state before
        // this call.
        List oldList = new ArrayList<>(statuses);
        List newList = parseLines(text);
        // Blank or null input never empties the list; it resets to the defaults instead.
        if (newList.isEmpty()) newList = new ArrayList<>(Arrays.asList(STATUSES));

        int[] remap = new int[oldList.size()];
        for (int i = 0; i < oldList.size(); i++) {
            // indexOf gives the first match, so duplicate names in the new text map every old
            // entry to the first copy; a name no longer present gives -1. Example: old [Nowa,
            // Zlecono], new [Zlecono] gives [-1, 0].
            remap[i] = newList.indexOf(oldList.get(i));
        }
        // The store is written before the in-memory list is swapped, so a throwing save leaves the
        // current list unchanged.
        if (store != null) store.saveDictionary("rozliczenie", newList);
        statuses = newList;
        return remap;
    }

    /** Zwraca pierwszy kolor z pary kolorów statusu w aktywnym motywie. */
    public Color getStatusColor(int index) {
        Color[][] pairs = ThemeHolder.getActiveTheme().getStatusColors();
        // Out-of-range indexes, including negative ones, fall back to the first colour pair; an
        // empty theme array would throw here.
        if (index >= 0 && index < pairs.length) return pairs[index][0];
        return pairs[0][0];
    }

    /** Zwraca drugi kolor z pary kolorów statusu w aktywnym motywie. */
    public Color getStatusTextColor(int index) {
        Color[][] pairs = ThemeHolder.getActiveTheme().getStatusColors();
        if (index >= 0 && index < pairs.length) return pairs[index][1];
        return pairs[0][1];
    }

    // -------------------------------------------------------------------------
    // Osoby odpowiedzialne
    // -------------------------------------------------------------------------

    /** Zwraca listę osób odpowiedzialnych. */
    public String[] getAssignees() { return (String[]) assignees.toArray(new String[0]); }

    /** Zwraca liczbę osób odpowiedzialnych. */
    public int getAssigneeCount() { return assignees.size(); }

    /** Zwraca wpis z listy. */
    public String getAssignee(int index) { return itemAt(assignees, index); }

    /** Zwraca listę assignees (kopia). */
    public List getAssigneeList() { return new ArrayList<>(assignees); }

    /** Zwraca listę assignees jako jeden string (jeden wpis na linię). */
    public String getAssigneesText() { return String.join("\n", assignees); }

    /**
     * Ustawia nową listę assignees.
     *
     * @param text nowa lista (jeden wpis na linię)
     * @return tablica przekodowania
     */
    public int[] reorderAssignees(String text) {
        List oldList = new ArrayList<>(assignees);
        List newList = parseLines(text);
        // As with statuses, blank input restores ASSIGNEES rather than saving an empty list.
        if (newList.isEmpty()) newList = new ArrayList<>(Arrays.asList(ASSIGNEES));

        int[] remap = new int[oldList.size()];
        for (int i = 0; i < oldList.size(); i++) {
            // Same remap rule as statuses: new position, first match for duplicates, -1 when
            // dropped.
            remap[i] = newList.indexOf(oldList.get(i));
        }
        if (store != null) store.saveDictionary("przypisano", newList);
        assignees = newList;
        return remap;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private static List parseLines(String text) {
        List result = new ArrayList<>();
        if (text == null) return result;
        // Splitting on \n alone leaves \r at the end of Windows lines, which trim then removes;
        // empty and whitespace-only lines are skipped.
        for (String s : text.split("\n")) {
            s = s.trim();
            if (!s.isEmpty()) result.add(s);
        }
        return result;
    }

    private static String itemAt(List list, int i) {
        // Any invalid index returns the first entry, and an empty list returns "", so callers
        // never get null or an exception.
        if (i >= 0 && i < list.size()) return (String) list.get(i);
        return list.isEmpty() ? "" : (String) list.get(0);
    }
}
