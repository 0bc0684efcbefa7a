package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;

/**
 * Panel nawigacyjny KSeF:
 * <ul>
 *   <li>lista firm (NIP) {@link #setCompanies} z ikoną, nazwą i licznikiem</li>
 *   <li>lista miesięcy {@link #setMonthData} dla zaznaczonej firmy</li>
 * </ul>
 * Lista firm leży po lewej, lista miesięcy w centrum.
 */
public class FilterPanel extends JPanel {

    // ── Paleta ────────────────────────────────────────────────────────────
    private static final Color BG_DARK = new Color(0x2A2622);   // ciemne tło lewego sidebara
    static final Color ACCENT               = new Color(0xD4924B); // amber accent
    static final Color ACCENT_SOFT          = new Color(0xF2D9B6); // pastelowe tło wybranego miesiąca
    static final Color BG_LEFT_PANEL        = new Color(0xFAF6EE); // jasne tło prawego panelu

    static final Color TEXT_PRIMARY         = new Color(0x1F1B16);
    static final Color TEXT_SECONDARY       = new Color(0x4A463F);
    static final Color TEXT_MUTED           = new Color(0x8A857C);
    private static final Color BORDER_COLOR       = new Color(0xE5DECF);
    static final Color ICON_COLOR           = new Color(0x80F4EFE7, true);
    static final Color FILTER_DISABLED      = new Color(0xB8F4EFE7, true);
    static final Color BTN_HOVER            = new Color(0x10FFFFFF, true);
    static final Color MONTH_HOVER          = new Color(0x0A000000, true);

    // ── Czcionki ──────────────────────────────────────────────────────────
    static final Font FONT_SANS  = new Font("SansSerif", Font.PLAIN, 12);
    static final Font FONT_MONO   = new Font("Monospaced", Font.PLAIN, 12);

    // ── Dane ─────────────────────────────────────────────────────────────
    private List<KsefConfig> companies = new ArrayList<>();
    /** Miesiące pokazywane, gdy brak danych dla wybranej firmy. */
    private List<InvoiceSummary> monthTotals = new ArrayList<>();
    /** Lista oczekujących przekazywana razem z miesiącami. */
    private List<InvoiceSummary> pendingItems = new ArrayList<>();

    private String selectedNip    = null;
    private String selectedMonth  = null;
    private final Map<String, Boolean> checkedNips   = new HashMap<>();
    private final Map<String, Integer> nipCounts     = new HashMap<>();
    private Map<String, String> companyLabels = new HashMap<>();
    /** Mapa NIP → lista InvoiceSummary per-NIP. */
    private Map<String, List<InvoiceSummary>> monthsByNip = new HashMap<>();
    /** Mapa NIP → liczniki firmy (układ jak w CompanyListPanel.amounts). */
    private Map<String, double[]> counters = new HashMap<>();

    private final Consumer<KsefConfig> onCompanySelected;
    private final Consumer<String> onMonthSelected;
    private final JPanel companyListPanel = new JPanel();
    private final JPanel monthListPanel = new JPanel();

    /**
     * Callbacks may be null; click handlers check before calling them. Both rebuilds run from the
     * create*Pane methods before the fields are assigned, so the callbacks must not be used during
     * construction.
     */
    public FilterPanel(Consumer<KsefConfig> onCompanySelected,
                       Consumer<String> onMonthSelected) {
        this.onCompanySelected = onCompanySelected;
        this.onMonthSelected = onMonthSelected;

        setLayout(new BorderLayout());
        setBackground(BG_DARK);
        add(createCompanyPane(), BorderLayout.WEST);
        add(createMonthPane(), BorderLayout.CENTER);
    }

    // ── Metody publiczne ──────────────────────────────────────────────────

    /** Przekazuje listę firm. */
    public void setCompanies(List<KsefConfig> list) {
        // Copies the list so later changes to the caller's list do not alter the rows; a null list
        // throws here.
        this.companies = new ArrayList<>(list);
        refresh();
    }

    /**
     * Przekazuje dane o miesiącach oraz listę oczekujących.
     */
    public void setMonthData(List<InvoiceSummary> data, List<InvoiceSummary> pend) {
        // Stores the caller's lists as given, without copying. A null data list makes
        // rebuildMonths throw when no per-NIP entry applies. pendingItems is only stored.
        this.monthTotals = data;
        this.pendingItems = pend;
        rebuildMonths();
    }

    /** Ustawia etykiety firm (null = pusta mapa). */
    public void setCompanyLabels(Map<String, String> labels) {
        this.companyLabels = labels != null ? labels : new HashMap<>();
        rebuildCompanies();
    }

    /**
     * NIP → lista InvoiceSummary per-NIP (null = pusta mapa).
     * Gdy NIP zaznaczony i obecny w mapie — rebuildMonths bierze TYLKO rekordy z tej listy.
     */
    public void setMonthsByNip(Map<String, List<InvoiceSummary>> data) {
        // The caller's map is kept as is. While the selected NIP is a key here, its list takes the
        // place of monthTotals.
        this.monthsByNip = data != null ? data : new HashMap<>();
        rebuildMonths();
    }

    /** Zaznacza firmę programowo. */
    public void setSelectedNip(String nip) {
        // Changing the company always clears the month, so "All" becomes selected. No callback
        // fires for programmatic selection.
        this.selectedNip = nip;
        this.selectedMonth = null;
        rebuildCompanies();
        rebuildMonths();
    }

    /** Zaznacza miesiąc programowo. */
    public void setSelectedMonth(String month) {
        this.selectedMonth = month;
        rebuildMonths();
    }

    /** Oznacza firmę jako "nowa" (ikona odświeżenia w kolorze akcentu). */
    public void setFetching(String nip, boolean checked) {
        // Only the presence of the key matters; the stored value is never read.
        if (checked) checkedNips.put(nip, true);
        else checkedNips.remove(nip);
        rebuildCompanies();
    }

    /** Ustawia licznik wyświetlany przy firmie; wartość 0 lub mniejsza usuwa licznik. */
    public void setNewCount(String nip, int count) {
        // Zero or negative removes the entry, so rows fall back to getOrDefault 0 and show no
        // badge.
        if (count > 0) nipCounts.put(nip, count);
        else nipCounts.remove(nip);
        rebuildCompanies();
    }

    /** Liczniki per firma (NIP → [0] liczba faktur, [3] netto, [4]/[5] ↑, [6]/[7] ↓). */
    public void setCounters(Map<String, double[]> counters) {
        this.counters = counters != null ? counters : new HashMap<>();
    }

    /** Przebudowuje listę firm i listę miesięcy. */
    public void refresh() {
        rebuildCompanies();
        rebuildMonths();
    }

    // ── Wewnętrzne UI — panele i firmy ───────────────────────────────────
    /**
     * Zwraca kolumnę miesięcy jako JComponent (scrollowalny JScrollPane z listą miesięcy).
     */
    private JComponent createMonthPane() {
        // Ustawiamy oba — sam panel i viewport scrollpane mają jasne tło.
        monthListPanel.setLayout(new BoxLayout(monthListPanel, BoxLayout.Y_AXIS));
        monthListPanel.setBackground(BG_LEFT_PANEL);
        monthListPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        rebuildMonths();

        // Horizontal scrolling is off, so rows with Integer.MAX_VALUE maximum width stretch to the
        // viewport width instead of growing sideways.
        JScrollPane sp = new JScrollPane(monthListPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getViewport().setBackground(BG_LEFT_PANEL);
        sp.setBackground(BG_LEFT_PANEL);
        return sp;
    }

    /**
     * Zwraca lewą kolumnę jako JComponent (scrollowalny JScrollPane z listą firm).
     */
    private JComponent createCompanyPane() {
        companyListPanel.setLayout(new BoxLayout(companyListPanel, BoxLayout.Y_AXIS));
        companyListPanel.setBackground(BG_DARK);
        companyListPanel.setBorder(new EmptyBorder(8, 0, 8, 0));
        rebuildCompanies();

        JScrollPane sp = new JScrollPane(companyListPanel,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        sp.getViewport().setBackground(BG_DARK);
        // Fixed width of 138 px for preferred and minimum size. Height 0 lets BorderLayout.WEST
        // take the full panel height.
        sp.setPreferredSize(new Dimension(138, 0));
        sp.setMinimumSize(new Dimension(138, 0));
        sp.setBackground(BG_DARK);
        return sp;
    }

    private void rebuildCompanies() {
        // Rows are rebuilt from scratch, so a selection or count change never mutates an existing
        // CompanyRow; they hold final state.
        companyListPanel.removeAll();

        JLabel hdr = createCompanyHeader();
        companyListPanel.add(hdr);
        companyListPanel.add(Box.createVerticalStrut(4));

        // The message is shown in place of rows; the loop below then adds nothing.
        if (companies.isEmpty()) {
            JLabel empty = new JLabel(translateOrDefault("auth.users.lbl.no_perms", "Brak dostępu"));
            empty.setForeground(FILTER_DISABLED);
            empty.setFont(FONT_SANS.deriveFont(11f));
            empty.setBorder(new EmptyBorder(16, 12, 8, 8));
            empty.setAlignmentX(LEFT_ALIGNMENT);
            companyListPanel.add(empty);
        }

        for (KsefConfig c : companies) {
            // Compares c.nip to a possibly null selectedNip. A null c.nip would throw here and in
            // onCompanyClicked.
            boolean selected = c.nip.equals(selectedNip);
            boolean isNew    = checkedNips.containsKey(c.nip);
            int count        = nipCounts.getOrDefault(c.nip, 0);
            companyListPanel.add(new CompanyRow(this, c, selected, isNew, count));
        }
        // Wypełniacz — dociska wiersze do góry bez centrowania.
        JPanel glue = new JPanel();
        glue.setOpaque(true);               // nieprzezroczysty, z tłem sidebara
        glue.setBackground(BG_DARK);
        glue.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        glue.setAlignmentX(LEFT_ALIGNMENT);
        companyListPanel.add(glue);

        companyListPanel.revalidate();
        companyListPanel.repaint();
    }

    /** Subtelny nagłówek sekcji "FIRMY". */
    private JLabel createCompanyHeader() {
        String txt = translateOrDefault("ksef.companies.header", "FIRMY");
        // Upper-cases the translated text as well, so translations can be given in any case.
        JLabel lbl = new JLabel(txt.toUpperCase());
        Map<TextAttribute, Object> ls = new HashMap<>();
        ls.put(TextAttribute.TRACKING, 0.10f);
        lbl.setFont(FONT_MONO.deriveFont(Font.BOLD, 9.5f).deriveFont(ls));
        // Półprzezroczysty jasny tekst podkreślający hierarchię
        lbl.setForeground(new Color(0x66F4EFE7, true));
        lbl.setBorder(new EmptyBorder(6, 12, 6, 12));
        lbl.setAlignmentX(LEFT_ALIGNMENT);
        return lbl;
    }

    // ── Wewnętrzne UI — miesiące ─────────────────────────────────────────

    private void rebuildMonths() {
        monthListPanel.removeAll();

        // ── Kafel firmy wybranej (card na górze listy miesięcy) ─────────────────────
        KsefConfig selectedCompany = null;
        // Finds the card by NIP. If the selected NIP is not in companies, no card or divider is
        // shown, but per-NIP months are still used.
        if (selectedNip != null) {
            for (KsefConfig c : companies) {
                if (selectedNip.equals(c.nip)) { selectedCompany = c; break; }
            }
        }
        if (selectedCompany != null) {
            monthListPanel.add(createSelectedCard(selectedCompany));
            monthListPanel.add(createDivider());
            monthListPanel.add(Box.createVerticalStrut(6));
        }

        // ── Miesiące dla wybranej firmy ──────────────────────────────────────────
        // Gdy NIP zaznaczony i obecny w monthsByNip → monthsByNip[nip] (per-NIP). W innym razie → monthTotals.
        java.util.List<InvoiceSummary> monthsToShow;
        // The per-NIP list is copied before sorting so the caller's list is not reordered.
        // monthTotals is shown in its given order.
        if (selectedNip != null && monthsByNip.containsKey(selectedNip)) {
            monthsToShow = new ArrayList<>(
                monthsByNip.get(selectedNip));
            // Sortowanie malejąco po invoiceNumber.
            monthsToShow.sort((a, b) -> b.month.compareTo(a.month));
        } else {
            monthsToShow = new ArrayList<>(monthTotals);
        }

        // ── Pseudo-wiersz "All" ──────────────────────────────────────────────────
        InvoiceSummary all = new InvoiceSummary();
        all.month = null;
        all.monthLabel    = translateOrDefault("ksef.months.all", "Wszystkie");
        int total = 0;
        // The sum uses int and can overflow only past Integer.MAX_VALUE invoices.
        for (InvoiceSummary s : monthsToShow) total += s.invoiceCount;
        all.invoiceCount = total;
        monthListPanel.add(new MonthRow(this, all, selectedMonth == null));
        monthListPanel.add(Box.createVerticalStrut(1));

        // ── Wiersze z danymi ───────────────────────────────────────────
        for (InvoiceSummary s : monthsToShow) {
            // Only data rows with a non-null key can be selected. A null-key data row is never
            // highlighted and selects "All" when clicked.
            boolean selected = s.month != null
                && s.month.equals(selectedMonth);
            monthListPanel.add(new MonthRow(this, s, selected));
            monthListPanel.add(Box.createVerticalStrut(1));
        }

        // Wypełniacz — dociska wiersze do góry
        monthListPanel.add(Box.createVerticalGlue());
        monthListPanel.revalidate();
        monthListPanel.repaint();
    }

    /**
     * Kafel „wybrana firma" na górze prawego panelu: ikona, nazwa firmy i NIP.
     */
    private JPanel createSelectedCard(KsefConfig company) {
        JPanel card = new JPanel(new BorderLayout(10, 0));
        card.setOpaque(false);
        card.setBorder(new EmptyBorder(4, 8, 12, 8));
        card.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the card height at 80 px so BoxLayout does not stretch it vertically.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 80));

        // Mała ikona siatki accent
        JLabel iconLbl = new JLabel(app.log.IconFactory.grid(22, ACCENT));
        iconLbl.setVerticalAlignment(SwingConstants.TOP);
        card.add(iconLbl, BorderLayout.WEST);

        JPanel txt = new JPanel();
        txt.setOpaque(false);
        txt.setLayout(new BoxLayout(txt, BoxLayout.Y_AXIS));

        // Names are HTML-escaped because the label text is rendered as HTML; a null name gives an
        // empty bold label.
        String lbl = "<html><b>" + escapeHtml(company.getEffectiveName()) + "</b></html>";
        JLabel nameLbl = new JLabel(lbl);
        Map<TextAttribute, Object> ls = new HashMap<>();
        ls.put(TextAttribute.TRACKING, 0.03f);
        nameLbl.setFont(FONT_SANS.deriveFont(Font.BOLD, 13f).deriveFont(ls));
        nameLbl.setForeground(TEXT_PRIMARY);
        nameLbl.setAlignmentX(LEFT_ALIGNMENT);

        String nipText = "NIP " + (company.nip != null ? company.nip : "");
        JLabel nipLbl = new JLabel(nipText);
        nipLbl.setFont(FONT_MONO.deriveFont(10.5f));
        nipLbl.setForeground(TEXT_MUTED);
        nipLbl.setBorder(new EmptyBorder(2, 0, 0, 0));
        nipLbl.setAlignmentX(LEFT_ALIGNMENT);
        txt.add(nameLbl);
        txt.add(nipLbl);

        card.add(txt, BorderLayout.CENTER);
        return card;
    }

    private JComponent createDivider() {
        JPanel d = new JPanel();
        d.setOpaque(true);
        d.setBackground(BORDER_COLOR);
        d.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        // A 1 px line; the preferred width of 0 relies on the maximum width to stretch it.
        d.setPreferredSize(new Dimension(0, 1));
        d.setAlignmentX(LEFT_ALIGNMENT);
        return d;
    }

    /**
     * Formatuje label miesiąca z InvoiceSummary.
     * - Klucz „YYYY-MM" w invoiceNumber → „YYYY mies" (nazwa miesiąca z i18n).
     * - W innym razie: currency, gdy niepuste; dalej invoiceNumber; na końcu "".
     */
    static String formatMonth(InvoiceSummary s) {
        try {
            if (s.month != null && s.month.length() == 7
                && s.month.charAt(4) == '-') {
                int y = Integer.parseInt(s.month.substring(0, 4));
                int m = Integer.parseInt(s.month.substring(5, 7));
                if (m >= 1 && m <= 12) {
                    return y + " " + main.I18n.get("month." + m);
                }
            }
        } catch (NumberFormatException ignore) { /* fall through */ }
        // Fallback: currency albo invoiceNumber.
        return s.monthLabel != null && !s.monthLabel.isEmpty() ? s.monthLabel
             : s.month != null ? s.month : "";
    }

    // ── Obsługa kliknięć ──────────────────────────────────────────────────

    void onCompanyClicked(KsefConfig c) {
        // Clicking the selected company does nothing. The month list is not rebuilt here; the
        // callback is expected to push new data, and until then the old months keep showing their
        // previous highlight.
        if (c.nip.equals(selectedNip)) return;
        selectedNip = c.nip;
        selectedMonth = null; // reset miesiąca przy zmianie firmy
        rebuildCompanies();
        if (onCompanySelected != null) onCompanySelected.accept(c);
    }

    final void selectMonth(String monthKey) {
        // Reselecting the current month, or "All" again, is ignored so the callback fires only on
        // a real change.
        if (monthKey == null && selectedMonth == null) return;
        if (monthKey != null && monthKey.equals(selectedMonth)) return;
        selectedMonth = monthKey;
        rebuildMonths();
        if (onMonthSelected != null) onMonthSelected.accept(monthKey);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    /** Safe i18n translate — fallback na defaultEN gdy brak tłumaczenia. */
    private static String translateOrDefault(String key, String defaultEN) {
        try {
            String t = main.I18n.get(key);
            // I18n appears to return the key itself when a translation is missing; that case and
            // null both use the default. Any exception also falls back.
            return t != null && !t.equals(key) ? t : defaultEN;
        } catch (Exception e) { return defaultEN; }
    }

    /** Minimal HTML escape dla labela firmy (anty-injection edge cases). */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities added afterwards are not escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
