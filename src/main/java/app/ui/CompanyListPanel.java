/*
 * Builds a vertical accordion sidebar of companies, where each company card can expand into
 * per-month sub-rows drawn from the summaries passed in. Every setter stores its state and then
 * calls rebuild, which throws away all child components and recreates the header, the cards, the
 * expanded sub-rows and a bottom filler from the fields alone. All per-company maps and sets are
 * keyed by the company's nip. Colours are read from the active theme once, when the class loads.
 * Card clicks reach onSelect through RowHoverListener, while chevron presses toggle expansion
 * through RowToggleListener.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import app.log.FontSupport;
import app.log.JsonSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import main.I18n;

/**
 * Panel listowy firm (accordion): każda firma to wiersz, po rozwinięciu pokazuje
 * pod-pozycje jako pod-elementy. Klik firmy wybiera firmę, klik pod-pozycji — firmę
 * razem z pod-pozycją. Badge (pigułka) pokazuje licznik dla firmy.
 */
public class CompanyListPanel extends JPanel {
    static Color BG;
    static Color BG_HOVER;
    private static Color BG_SELECTED;
    private static Color FG;
    private static Color ACCENT;
    static Color ROW_BG;
    private static Color ROW_ACCENT;
    private static Color ROW_BG_SELECTED;
    static Color ROW_BORDER_SEL;
    private static Color FG_SECONDARY;
    private static Color FG_AMOUNT_SEL;
    private static Color FG_SUBTEXT;
    private static Color DIVIDER;
    private static Color SUB_BG;
    static Color SUB_BG_HOVER;
    private static Color SUB_FG;
    private static Color SUB_FG_AMOUNT;
    private static Color SUB_ICON;
    private static Color FG_DIM;
    private static Color FG_MUTED_COLOR;
    private static Color ACCENT_COLOR;
    private static Color ROW_DIVIDER;
    private static Color PANEL_BORDER;
    /** Kolor pigułki badge'a. */
    static Color BADGE_BG;
    private static Color BADGE_FG;
    private static Color headerPanelBg;
    private static Color headerPanelBorder;
    private static Color headerLabelColor;

    static {
        // These values are read once during class initialization, and every row built later uses
        // them. Several slots share one theme colour, for example ROW_BG and BG_SELECTED.
        Theme theme = ThemeHolder.getActiveTheme();
        BG              = theme.surfaceAlt();
        BG_HOVER        = theme.headerBackground();
        BG_SELECTED     = theme.toolbarBackground();
        FG              = theme.cardForeground();
        ACCENT          = theme.borderStrong();
        ROW_BG          = theme.toolbarBackground();
        ROW_ACCENT      = theme.gridLine();
        ROW_BG_SELECTED = theme.panelBackground();
        ROW_BORDER_SEL  = theme.scrollbarThumb();
        FG_SECONDARY    = theme.tabInactiveText();
        FG_AMOUNT_SEL   = theme.borderStrong();
        FG_SUBTEXT      = theme.background();
        DIVIDER         = theme.panelBackground();
        SUB_BG          = theme.panelBackground();
        SUB_BG_HOVER    = theme.scrollbarThumb();
        SUB_FG          = theme.borderStrong();
        SUB_FG_AMOUNT   = theme.placeholderText();
        SUB_ICON        = theme.disabledText();
        FG_DIM          = theme.inputText();
        FG_MUTED_COLOR  = theme.disabledText();
        ACCENT_COLOR    = theme.placeholderText();
        ROW_DIVIDER     = theme.gridLine();
        PANEL_BORDER    = theme.scrollbarThumb();
        BADGE_BG        = theme.danger();
        BADGE_FG        = theme.accent();
        // The header colours come from a second getActiveTheme call, made in the same static
        // initializer.
        Theme headerTheme = ThemeHolder.getActiveTheme();
        headerPanelBg     = headerTheme.sidebarHeaderBackground();
        headerPanelBorder = headerTheme.scrollbarThumb();
        headerLabelColor  = headerTheme.inputText();
    }

    /** Lista firm renderowana jako wiersze. */
    List<KsefConfig> companies = new ArrayList<>();
    /** Aktualnie wybrana firma — NIP. */
    String selectedKey = null;
    /** Aktualnie wybrany pod-wiersz; null gdy tylko firma. */
    private String selectedSubKey = null;
    /** Firmy oznaczone flagą (ikona odświeżenia). Klucz: NIP. */
    private final Map<String, Boolean> flaggedKeys = new HashMap<>();
    /** Mapa badge'ów — licznik per firma. Klucz: NIP firmy. */
    private final Map<String, Integer> counts = new HashMap<>();
    /**
     * Mapa summary per firma:
     *   [0] = liczba faktur
     *   [3] = suma netto
     *   [4] = liczba pozycji ↑
     *   [5] = kwota ↑
     *   [6] = liczba pozycji ↓
     *   [7] = kwota ↓
     */
    private Map<String, double[]> amounts = new HashMap<>();
    /** Mapa pod-pozycji: klucz NIP firmy, wyświetlane w akordeonie pod firmą. */
    private Map<String, List<InvoiceSummary>> subItems = new HashMap<>();
    /** NIP-y firm które są aktualnie rozwinięte (akordeon). */
    private final Set<String> expandedKeys = new HashSet<>();

    /**
     * RowHoverListener calls this with the clicked company's config and checks it for null first,
     * so a null callback makes card clicks do nothing.
     */
    final Consumer<KsefConfig> onSelect;
    final Consumer<String> onAction;

    /**
     * The constructor adds no children, so the panel stays blank until the first setter triggers
     * rebuild. The preferred height of 0 leaves the height to the enclosing layout.
     */
    public CompanyListPanel(Consumer<KsefConfig> onSelect,
                            Consumer<String> onAction) {
        this.onSelect = onSelect;
        this.onAction = onAction;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBackground(BG);
        setBorder(new MatteBorder(0, 0, 0, 1, PANEL_BORDER));
        setPreferredSize(new Dimension(200, 0));
    }

    public void setCompanies(List<KsefConfig> list) {
        // The list is copied, so later changes to the caller's list do not affect the cards until
        // setCompanies is called again. A null list throws from the ArrayList constructor.
        this.companies = new ArrayList<>(list);
        rebuild();
    }

    /** Ustawia grupy i surowe faktury naraz. */
    public void setGroupsAndInvoices(List<?> grps,
                                     List<InvoiceQuery> invs) {
        this.groups = grps;
        // Rebuild reads the raw invoices only for a company that has no summary array, or an empty
        // one, in amounts. In that case they are used to count invoices by firmNip.
        this.invoices = invs;
        rebuild();
    }

    /** Ustawia mapę summary per firma. */
    public void setAmounts(Map<String, double[]> m) {
        // A null map is replaced with an empty one, so the lookups in buildCompanyRow need no null
        // check. A non-null map is kept by reference, not copied.
        this.amounts = m != null ? m : new HashMap<>();
        rebuild();
    }

    /** Ustawia mapę pod-pozycji per firma. */
    public void setSubItems(Map<String, List<InvoiceSummary>> m) {
        // As with setAmounts, null becomes an empty map, and a company with no entry simply shows
        // no sub-rows when expanded.
        this.subItems = m != null ? m : new HashMap<>();
        rebuild();
    }

    private List<?> groups = new ArrayList<>();
    private List<InvoiceQuery> invoices = new ArrayList<>();

    /** Wybiera firmę i rozwija ją. */
    public void setSelectedKey(String key) {
        // Selecting a company clears any sub-row selection and adds the company to the expanded
        // set. A null key clears the selection but leaves every expanded company expanded.
        this.selectedKey = key;
        this.selectedSubKey = null;
        if (key != null) expandedKeys.add(key);
        rebuild();
    }

    /** Wybiera konkretny pod-wiersz. */
    public void setSelectedSubKey(String subKey) {
        // This leaves selectedKey unchanged. A sub-row shows as selected only when its company
        // also equals selectedKey.
        this.selectedSubKey = subKey;
        rebuild();
    }

    /** Ustawia flagę dla firmy. */
    public void setFlagged(String key, boolean flag) {
        // Only the presence of a key matters, because buildCompanyRow tests it with containsKey,
        // so the stored value is always true.
        if (flag) flaggedKeys.put(key, true);
        else flaggedKeys.remove(key);
        rebuild();
    }

    /** Ustawia licznik per firma (badge). */
    public void setCount(String key, int n) {
        // A zero or negative count removes the entry, and that hides the badge. The badge also
        // stays hidden on the selected card.
        if (n > 0) counts.put(key, n);
        else counts.remove(key);
        rebuild();
    }

    final void toggleExpanded(String nip) {
        // This works for any nip, even one not in companies. Such a key stays in the set and
        // rebuild simply ignores it.
        if (expandedKeys.contains(nip)) expandedKeys.remove(nip);
        else expandedKeys.add(nip);
        rebuild();
    }

    /**
     * Every state change funnels here, and the whole component tree is recreated each time.
     * Listeners and selection flags captured by the rows therefore always match the current
     * fields.
     */
    public void rebuild() {
        removeAll();

        add(buildHeader());

        // With no companies, a centred message shows under the header. The filler is still added
        // below it.
        if (companies.isEmpty()) {
            JLabel no = new JLabel(I18n.get("auth.users.lbl.no_perms"));
            no.setForeground(FG_MUTED_COLOR);
            no.setFont(FontSupport.uiFont(12f));
            no.setHorizontalAlignment(SwingConstants.CENTER);
            no.setAlignmentX(Component.CENTER_ALIGNMENT);
            no.setBorder(new EmptyBorder(24, 10, 10, 10));
            // The height cap stops BoxLayout from stretching the message over the free space.
            no.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
            add(no);
        }
        for (KsefConfig c : companies) {
            add(buildCompanyRow(c));
            if (expandedKeys.contains(c.nip)) {
                List<InvoiceSummary> items = subItems.get(c.nip);
                // Sub-rows appear only when the company is expanded and has a non-empty summary
                // list.
                if (items != null && !items.isEmpty()) {
                    // Malejąco po invoiceNumber.
                    List<InvoiceSummary> sorted = new ArrayList<>(items);
                    // A copy is sorted so the caller's list keeps its order. The order is
                    // descending by the month string's natural ordering, not by invoice number.
                    sorted.sort((a, b) -> b.month.compareTo(a.month));
                    for (InvoiceSummary item : sorted) {
                        // The summary's month is passed as the invoiceNumber argument and its
                        // monthLabel as the currency argument. buildSubItemRow then looks the
                        // summary up again by that month.
                        add(buildSubItemRow(c.nip, item.month, item.monthLabel,
                                item.invoiceCount));
                    }
                }
            }
        }

        // Wypełniacz zajmujący resztę wysokości
        JPanel filler = new JPanel();
        filler.setBackground(BG);
        // BoxLayout hands the leftover height to this unbounded filler, so the capped header and
        // rows stay packed at the top at their own heights.
        filler.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        add(filler);
        // After removeAll and add, revalidate is needed to lay out the new children, and repaint
        // is needed to clear anything the old children left on screen.
        revalidate();
        repaint();
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBackground(headerPanelBg);
        header.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, headerPanelBorder),
                new EmptyBorder(10, 14, 10, 14)));
        // A preferred and maximum height of 44 keep the header fixed. BoxLayout stretches its
        // width up to the maximum.
        header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
        header.setPreferredSize(new Dimension(0, 44));

        // The title is uppercased with the default locale, whether it is the translation or the
        // fallback text.
        JLabel title = new JLabel(translateOr("ksef.companies.header", "FIRMY").toUpperCase());
        title.setFont(FontSupport.uiBoldFont(12f));
        title.setForeground(headerLabelColor);
        header.add(title, BorderLayout.WEST);

        return header;
    }

    private static String translateOr(String key, String fallback) {
        try {
            String s = I18n.get(key);
            // The fallback is used in three cases: I18n returns null, it returns a string starting
            // with "ksef.", or it throws.
            return s == null || s.startsWith("ksef.") ? fallback : s;
        } catch (Exception e) { return fallback; }
    }

    /** Buduje pojedynczy wiersz firmy: badge po prawej + nazwa + kwota poniżej. */
    private JPanel buildCompanyRow(KsefConfig c) {
        // A null selectedKey makes every card unselected, because equals on the nip is false for
        // null.
        boolean selected = c.nip.equals(selectedKey);
        boolean expanded = expandedKeys.contains(c.nip);
        boolean flagged = flaggedKeys.containsKey(c.nip);
        int count = counts.getOrDefault(c.nip, 0);

        // Summary: [0]=invoiceCount, [3]=netTotal,
        // [4]=posCount, [5]=posMin, [6]=negCount, [7]=negMax
        int invCount = 0;
        double netTotal = 0, posMin = 0, negMax = 0;
        int posCount = 0, negCount = 0;
        // The array is read only as far as its length allows. Length 1 to 3 gives just the count,
        // 4 to 7 adds the net total, and 8 or more adds the directional counts and amounts. For
        // example, {5, 0, 0, 1200} gives invCount 5 and netTotal 1200 with no directional data. A
        // zero-length array falls to the raw invoice count instead.
        double[] sum = amounts.get(c.nip);
        if (sum != null && sum.length >= 1) {
            invCount = (int) sum[0];
            if (sum.length >= 4) netTotal = sum[3];
            if (sum.length >= 8) {
                posCount = (int) sum[4];
                posMin   = sum[5];
                negCount = (int) sum[6];
                negMax   = sum[7];
            }
        } else {
            // This fallback runs only when the company has no summary array. It counts the raw
            // invoices whose firmNip matches, skipping null entries.
            for (InvoiceQuery q : invoices) {
                if (q == null) continue;
                if (c.nip.equals(q.firmNip)) invCount++;
            }
        }
        final int fInvCount = invCount;
        final double fNetTotal = netTotal;
        final int fPosCount = posCount;
        final int fNegCount = negCount;
        final double fPosMin = posMin;
        final double fNegMax = negMax;

        // A company with entries in both directions gets the two-line HTML amount, so its card is
        // 90 high instead of 64.
        boolean hasTwoTypes = fPosCount > 0 && fNegCount > 0;
        JPanel row = new JPanel(new BorderLayout(0, 0));
        int rowH = hasTwoTypes ? 90 : 64;            // wysokość wiersza
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowH));
        row.setBackground(BG);
        row.setBorder(new EmptyBorder(7, 10, 4, 10));   // górny/dolny padding wiersza
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Wewnętrzny panel karty wiersza
        Color innerBg = selected ? ROW_BG_SELECTED : ROW_BG;
        // RoundedPanel2 paints this fill and stroke itself. Turning opacity off lets the parent
        // show through outside the rounded corners.
        Color innerStroke = selected ? ROW_BORDER_SEL : ROW_ACCENT;
        JPanel inner = new RoundedPanel2(this, new BorderLayout(10, 0), innerStroke);
        inner.setOpaque(false);
        inner.setBackground(innerBg);
        inner.setBorder(new EmptyBorder(8, 10, 8, 10));  // padding kontentu: [top, left, bottom, right]

        // Rozwijnik accordiona (▶ / ▼)
        Color chevColor = selected ? ACCENT : ACCENT_COLOR;
        // The caret-down icon marks an expanded company and the play icon a collapsed one, both 10
        // pixels in size.
        javax.swing.Icon chev = expanded
                ? app.log.IconFactory.caretDown(10, chevColor)
                : app.log.IconFactory.play(10, chevColor);
        JLabel expander = new JLabel(chev);
        expander.setFont(FontSupport.uiBoldFont(11f));
        expander.setForeground(selected ? ACCENT : ACCENT_COLOR);
        expander.setBorder(new EmptyBorder(0, 0, 0, 8));
        expander.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Only the chevron gets the toggle listener. It is also left out of the hover listener
        // below, so pressing it expands or collapses the company without calling onSelect.
        expander.addMouseListener(new RowToggleListener(this, c));
        inner.add(expander, BorderLayout.WEST);

        // Treść kafelka — nazwa firmy + kwota
        JPanel textCol = new JPanel();
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        textCol.setOpaque(false);

        JLabel name = new JLabel(c.getEffectiveName());
        name.setFont(FontSupport.uiBoldFont(14f));
        name.setForeground(selected ? ACCENT : FG_DIM);
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        textCol.add(name);

        // 2 linie gdy są obie grupy (↑ góra, ↓ dół); kompaktowa forma w pozostałych przypadkach.
        String amtStr;
        if (fPosCount > 0 && fNegCount > 0) {
            amtStr = formatTwoLineAmounts(fPosMin, fPosCount, fNegMax, fNegCount, selected);
        } else {
            // Otherwise the compact form shows the net total and count on one line, or just the
            // count when the net total is exactly 0.
            amtStr = formatAmount(fNetTotal, fInvCount);
        }
        JLabel amount = new JLabel(amtStr);
        amount.setFont(FontSupport.uiFont(11f));
        amount.setForeground(selected ? FG_SECONDARY : FG_MUTED_COLOR);
        amount.setAlignmentX(Component.LEFT_ALIGNMENT);
        amount.setBorder(new EmptyBorder(2, 0, 0, 0));
        textCol.add(amount);

        inner.add(textCol, BorderLayout.CENTER);

        // Po prawej — licznik (badge) + ikona odświeżenia gdy firma ma flagę
        JLabel badge = null;
        JLabel warn = null;
        if (flagged) {
            javax.swing.Icon refresh = app.log.IconFactory.refresh(14, BADGE_FG);
            warn = new JLabel(refresh);
            warn.setFont(FontSupport.uiBoldFont(14f));
            warn.setForeground(BADGE_FG);
        }
        // The counter pill is shown only for unselected cards with a positive count.
        if (count > 0 && !selected) {
            badge = new BadgeLabel2(this, String.valueOf(count));
            badge.setFont(FontSupport.uiBoldFont(11f));
            badge.setForeground(Color.WHITE);
        }
        if (warn != null || badge != null) {
            // FlowLayout RIGHT keeps the children in the order they are added, so the badge sits
            // to the left of the refresh icon.
            JPanel badgeWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
            badgeWrap.setOpaque(false);
            if (badge != null) {
                badge.setOpaque(false);
                badge.setHorizontalAlignment(SwingConstants.CENTER);
                // This padding sets the pill's size. BadgeLabel2 takes its corner arc from the
                // resulting height.
                badge.setBorder(new EmptyBorder(3, 9, 3, 9));
                badgeWrap.add(badge);
            }
            if (warn != null) badgeWrap.add(warn);
            inner.add(badgeWrap, BorderLayout.EAST);
        }

        row.add(inner, BorderLayout.CENTER);

        // Mouse: hover, klik wybiera firmę
        MouseAdapter ma = new RowHoverListener(this, selected, inner, c);
        // The same adapter goes on the row and on each nested part of the card that should react
        // to the pointer. Swing delivers a mouse event to the deepest component that has mouse
        // listeners, so each of these parts needs the adapter for hover and click to work over its
        // area.
        row.addMouseListener(ma);
        inner.addMouseListener(ma);
        textCol.addMouseListener(ma);
        name.addMouseListener(ma);
        amount.addMouseListener(ma);

        return row;
    }

    /**
     * Generuje HTML z dwoma liniami "↑ kwota · liczba" i "↓ kwota · liczba".
     * ↑ w odcieniu niebieskim, ↓ w zielonym.
     */
    private String formatTwoLineAmounts(double posMin, int posCount,
                                        double negMax, int negCount, boolean selected) {
        String bluTone  = selected ? "#3D7BD9" : "#1946A0";
        String greenTone = selected ? "#2E9D58" : "#00642D";
        StringBuilder sb = new StringBuilder();
        // The label text is wrapped in html so that br can split it over two lines. Each line
        // holds an arrow, the amount from JsonSupport.formatMoney with " PLN", and the count. For
        // example, posMin 1500, posCount 3, negMax 200, negCount 1 gives an up line ending in "·
        // 3" and a down line ending in "· 1".
        sb.append("<html>");
        sb.append("<font color='").append(bluTone).append("'>↑</font> ")
                .append(JsonSupport.formatMoney(posMin)).append(" PLN")
                .append("  ·  ").append(posCount);
        sb.append("<br>");
        sb.append("<font color='").append(greenTone).append("'>↓</font> ")
                .append(JsonSupport.formatMoney(negMax)).append(" PLN")
                .append("  ·  ").append(negCount);
        sb.append("</html>");
        return sb.toString();
    }

    /** Kwota netto z liczbą faktur, albo sama liczba gdy kwota wynosi 0. */
    private String formatAmount(double net, int count) {
        // Only an exact zero drops the amount, so negative totals are still shown. Net 0 with
        // count 4 gives "4". Net 250.5 with count 2 gives the formatted 250.5, " PLN  ·  ", then
        // 2.
        if (net != 0) return JsonSupport.formatMoney(net) + " PLN  ·  " + count;
        return String.valueOf(count);
    }

    /** Buduje wiersz pod-pozycji firmy. */
    private JPanel buildSubItemRow(String companyKey, String invoiceNumber,
                                   String currency, int count) {
        // Dopasuj InvoiceSummary dla tej pod-pozycji, by wziąć kwoty i liczniki.
        InvoiceSummary sub = null;
        // The loop scans for the first summary whose month equals the key and stops there, so with
        // duplicate months the first match wins. A null key or a missing list leaves sub null, and
        // the row then shows only the count.
        List<InvoiceSummary> items = subItems.get(companyKey);
        if (items != null) {
            for (InvoiceSummary s : items) {
                if (invoiceNumber != null && invoiceNumber.equals(s.month)) {
                    sub = s; break;
                }
            }
        }
        return buildSubItemRowFor(companyKey, invoiceNumber, currency, count, sub);
    }

    private JPanel buildSubItemRowFor(String companyKey, String invoiceNumber,
                                      String currency, int count, InvoiceSummary sub) {
        // A sub-row counts as selected only when both its company is the selected company and its
        // key equals selectedSubKey.
        boolean selected = companyKey.equals(selectedKey)
                && invoiceNumber != null && invoiceNumber.equals(selectedSubKey);

        // Summaries with both issued and received invoices get the two-line amount and an 80-high
        // row, while all others get 56.
        boolean hasTypes = sub != null && sub.issuedCount > 0 && sub.receivedCount > 0;
        JPanel row = new JPanel(new BorderLayout(0, 0));
        int subH = hasTypes ? 80 : 56;   // wysokość pod-wiersza
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, subH));
        row.setBackground(BG);
        row.setBorder(new EmptyBorder(6, 10, 6, 10));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // An unselected sub-row uses the panel background, so only the selected sub-row's card
        // stands out in SUB_BG.
        Color subInnerBg = selected ? SUB_BG : BG;
        JPanel inner = new RoundedPanel(this, new BorderLayout(10, 0), selected);
        inner.setOpaque(false);
        inner.setBackground(subInnerBg);
        inner.setBorder(new EmptyBorder(8, 12, 8, 12));  // padding kontentu: [top, left, bottom, right]

        JLabel icon = new JLabel(new CalendarIcon(selected ? SUB_FG : SUB_ICON));
        icon.setVerticalAlignment(SwingConstants.CENTER);
        inner.add(icon, BorderLayout.WEST);

        JPanel textCol = new JPanel();
        textCol.setLayout(new BoxLayout(textCol, BoxLayout.Y_AXIS));
        textCol.setOpaque(false);

        // The bold title is the currency argument, which rebuild fills with the summary's
        // monthLabel.
        JLabel period = new JLabel(currency);
        period.setFont(FontSupport.uiBoldFont(12f));
        period.setForeground(selected ? SUB_FG : FG_DIM);
        period.setAlignmentX(Component.LEFT_ALIGNMENT);
        textCol.add(period);

        String amtStr;
        if (sub != null && sub.issuedCount > 0 && sub.receivedCount > 0) {
            // Issued values go on the up-arrow line and received values on the down-arrow line.
            amtStr = formatTwoLineAmounts(sub.issuedGross, sub.issuedCount,
                    sub.receivedGross, sub.receivedCount, selected);
        } else {
            amtStr = formatSubItemAmount(sub, count);
        }
        JLabel amt = new JLabel(amtStr);
        amt.setFont(FontSupport.uiFont(11f));
        amt.setForeground(selected ? SUB_FG_AMOUNT : FG_MUTED_COLOR);
        amt.setAlignmentX(Component.LEFT_ALIGNMENT);
        amt.setBorder(new EmptyBorder(2, 0, 0, 0));
        textCol.add(amt);

        inner.add(textCol, BorderLayout.CENTER);
        row.add(inner, BorderLayout.CENTER);

        // Sub-row clicks and hovers go to ItemMouseHandler, which receives the company key and the
        // sub-row key. Every nested part of the row, the icon included, gets the same handler.
        MouseAdapter ma = new ItemMouseHandler(this, selected, inner, companyKey, invoiceNumber);
        row.addMouseListener(ma);
        inner.addMouseListener(ma);
        textCol.addMouseListener(ma);
        period.addMouseListener(ma);
        amt.addMouseListener(ma);
        icon.addMouseListener(ma);

        return row;
    }

    private String formatSubItemAmount(InvoiceSummary sub, int count) {
        // Without a summary, or with a net total of exactly 0, only the count passed in is shown.
        if (sub != null && sub.netTotal != 0) {
            return JsonSupport.formatMoney(sub.netTotal) + " PLN  ·  " + count;
        }
        return String.valueOf(count);
    }

}
