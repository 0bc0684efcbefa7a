/*
 * Breadcrumb bar above an invoice list. The left side shows an optional search icon, a company
 * button, a separator, a month button and an invoice count. The right side shows net, VAT and
 * gross totals in one combined row, or in issued and received rows when both kinds are present.
 * Callers push data in through setOptions (lists, selection and the callbacks fired from the popup
 * menus) and through setSelectedValues; both end in refreshLabels, which rebuilds the button
 * texts. updateSummary is called separately with the invoice list to recompute the totals. Picking
 * a menu item only passes the chosen id to the callback: the labels change only when the caller
 * pushes the selection back in.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import app.log.FontSupport;
import app.log.IconFactory;
import app.log.JsonSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import main.AppConfig;
import main.I18n;

/**
 * Pasek nawigacji breadcrumb dla faktur KSeF.
 * <p>
 * Wyswietla hierarchie wyboru: firma &rsaquo; miesiac, a obok liczbe faktur.
 * Przyciski firmy i miesiaca sa klikalne i otwieraja menu popup z dostepnymi opcjami.
 * </p>
 * <p>
 * Prawa czesc paska zawiera podsumowanie netto/VAT/brutto - dla faktur sprzedazowych
 * i zakupowych osobno, lub zbiorcze gdy tylko jeden rodzaj jest obecny.
 * </p>
 */
public class InvoiceBreadcrumbPanel extends JPanel {

    /**
     * Background and bottom-border colours are fixed RGB values, not theme colours.
     */
    private static Color panelBackground = new Color(250, 246, 238);
    private static Color borderColor = new Color(229, 222, 207);
    /**
     * textColor and accentColor are package-visible because ButtonHoverListener reads them to
     * restore a breadcrumb button when the mouse leaves.
     */
    static Color textColor;
    private static Color mutedColor;
    static Color accentColor;
    /**
     * Title colours that tell issued totals from received totals; they are applied only when both
     * kinds are present.
     */
    private static final Color issuedColor = new Color(0, 120, 45);
    private static final Color receivedColor = new Color(160, 110, 0);

    private final JButton companyButton;
    private final JLabel separatorLabel;
    private final JButton monthButton;
    private JButton searchButton;
    private final JLabel countLabel;
    private final JLabel nettoLabel;
    private final JLabel vatLabel;
    private final JLabel bruttoLabel;
    private final JLabel receivedNettoLabel;
    private final JLabel receivedVatLabel;
    private final JLabel receivedBruttoLabel;

    private final JLabel issuedTitleLabel;
    private final JLabel receivedTitleLabel;
    private final JPanel receivedPanel;

    /**
     * Raw lists: companies is iterated as KsefConfig and months as InvoiceSummary, so elements of
     * any other type fail with ClassCastException when the labels or menus are built.
     */
    private List companies = new ArrayList();
    private List months = new ArrayList();
    /**
     * No-op defaults, so menu actions can fire safely before setOptions is called.
     */
    private Consumer onCompanySelected = (Consumer<String>) selection -> {
    };
    private Consumer onMonthSelected = (Consumer<String>) selection -> {
    };
    /**
     * A null company id makes the company button show the ksef.months.all text. A null month means
     * all months and is what the all-months menu entry sends.
     */
    private String selectedCompanyId;
    private String selectedMonth;

    static {
        // Read once at class load, so these colours follow the theme that is active at that
        // moment, not a later switch.
        Theme theme = ThemeHolder.getActiveTheme();
        textColor = theme.inputText();
        mutedColor = theme.placeholderText();
        accentColor = theme.disabledText();
    }

    /**
     * Tworzy pasek breadcrumb z przyciskami firm/miesiecy i panelem podsumowania.
     */
    public InvoiceBreadcrumbPanel() {
        this.setLayout(new BorderLayout(8, 0));
        this.setBackground(panelBackground);
        this.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, borderColor),
                new EmptyBorder(10, 14, 10, 14)));
        // Caps the height at 44 so a stretching parent layout cannot make the bar taller.
        // updateSummary raises the cap to 72 when two summary rows are shown.
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        // FlowLayout alignment 0 is LEFT, with 4-pixel horizontal gaps.
        JPanel breadcrumbRow = new JPanel(new FlowLayout(0, 4, 0));
        breadcrumbRow.setOpaque(false);

        this.searchButton = new JButton(IconFactory.search(15));
        this.searchButton.setBorder(new EmptyBorder(2, 4, 2, 4));
        this.searchButton.setContentAreaFilled(false);
        this.searchButton.setFocusPainted(false);
        this.searchButton.setOpaque(false);
        // Predefined cursor 12 is HAND_CURSOR.
        this.searchButton.setCursor(Cursor.getPredefinedCursor(12));
        this.searchButton.setToolTipText(I18n.get("ksef.search.tooltip"));
        // Hidden until setSearchListener is given a non-null listener.
        this.searchButton.setVisible(false);
        breadcrumbRow.add(this.searchButton);

        this.companyButton = createBreadcrumbButton();
        this.companyButton.setToolTipText(I18n.format("ksef.breadcrumb.company.tooltip", "Kliknij aby zmieni\u0107 firm\u0119"));
        this.companyButton.addActionListener(event -> showCompanyMenu());
        breadcrumbRow.add(this.companyButton);

        // The separator and month button start hidden; refreshLabels shows them when a month is
        // selected or when months are available.
        this.separatorLabel = new JLabel("  \u203A  ");
        this.separatorLabel.setFont(FontSupport.uiFont(13.0F));
        this.separatorLabel.setForeground(accentColor);
        this.separatorLabel.setVisible(false);
        breadcrumbRow.add(this.separatorLabel);

        this.monthButton = createBreadcrumbButton();
        this.monthButton.setToolTipText(I18n.format("ksef.breadcrumb.month.tooltip", "Kliknij aby zmieni\u0107 miesi\u0105c"));
        this.monthButton.addActionListener(event -> showMonthMenu());
        this.monthButton.setVisible(false);
        breadcrumbRow.add(this.monthButton);

        this.countLabel = new JLabel("");
        this.countLabel.setFont(FontSupport.uiFont(12.0F));
        this.countLabel.setForeground(mutedColor);
        breadcrumbRow.add(Box.createHorizontalStrut(6));
        breadcrumbRow.add(this.countLabel);

        this.add(breadcrumbRow, "West");

        JPanel rightColumn = new JPanel();
        // BoxLayout axis 1 is Y_AXIS, which stacks the issued row above the received row.
        rightColumn.setLayout(new BoxLayout(rightColumn, 1));
        rightColumn.setOpaque(false);

        // FlowLayout alignment 2 is RIGHT, so the totals sit against the right edge.
        JPanel issuedRow = new JPanel(new FlowLayout(2, 18, 0));
        issuedRow.setOpaque(false);
        this.issuedTitleLabel = new JLabel("");
        this.issuedTitleLabel.setFont(FontSupport.uiBoldFont(13.0F));
        this.issuedTitleLabel.setForeground(textColor);
        issuedRow.add(this.issuedTitleLabel);
        // The same three value colours are reused in the received row, so net, VAT and gross match
        // by colour across both rows.
        this.nettoLabel = createSummaryValue(AppConfig.headerBackground);
        this.vatLabel = createSummaryValue(AppConfig.accentSecondary);
        this.bruttoLabel = createSummaryValue(AppConfig.accentTertiary);
        issuedRow.add(createSummaryItem(I18n.get("ksef.summary.netto"), this.nettoLabel));
        issuedRow.add(createSummaryItem(I18n.get("ksef.summary.vat"), this.vatLabel));
        issuedRow.add(createSummaryItem(I18n.get("ksef.summary.brutto"), this.bruttoLabel));
        // Right alignment inside the vertical BoxLayout keeps both rows flush right when their
        // widths differ.
        issuedRow.setAlignmentX(1.0F);
        rightColumn.add(issuedRow);

        rightColumn.add(Box.createVerticalStrut(4));

        this.receivedPanel = new JPanel(new FlowLayout(2, 18, 0));
        this.receivedPanel.setOpaque(false);
        this.receivedPanel.setAlignmentX(1.0F);
        this.receivedTitleLabel = new JLabel("");
        this.receivedTitleLabel.setFont(FontSupport.uiBoldFont(13.0F));
        this.receivedTitleLabel.setForeground(textColor);
        this.receivedPanel.add(this.receivedTitleLabel);
        this.receivedNettoLabel = createSummaryValue(AppConfig.headerBackground);
        this.receivedVatLabel = createSummaryValue(AppConfig.accentSecondary);
        this.receivedBruttoLabel = createSummaryValue(AppConfig.accentTertiary);
        this.receivedPanel.add(createSummaryItem(I18n.get("ksef.summary.netto"), this.receivedNettoLabel));
        this.receivedPanel.add(createSummaryItem(I18n.get("ksef.summary.vat"), this.receivedVatLabel));
        this.receivedPanel.add(createSummaryItem(I18n.get("ksef.summary.brutto"), this.receivedBruttoLabel));
        // The received row stays hidden until updateSummary finds both issued and received
        // invoices.
        this.receivedPanel.setVisible(false);
        rightColumn.add(this.receivedPanel);

        this.add(rightColumn, "East");

        // No options are set yet, so this shows the ksef.months.all text on the company button and
        // hides the month part.
        refreshLabels();
    }

    public void setOptions(List companies, String selectedCompanyId, List months,
                           String selectedMonth, Consumer<String> onCompanySelected, Consumer<String> onMonthSelected) {
        // Null lists become empty lists and null callbacks become no-ops, so refreshLabels and the
        // menus can iterate the lists and call the callbacks without checks.
        this.companies = companies != null ? companies : new ArrayList();
        this.months = months != null ? months : new ArrayList();
        this.onCompanySelected = onCompanySelected != null ? onCompanySelected : value -> {
        };
        this.onMonthSelected = onMonthSelected != null ? onMonthSelected : value -> {
        };
        // The selected ids are stored as given, even if the lists do not contain them;
        // refreshLabels then shows the raw id.
        this.selectedCompanyId = selectedCompanyId;
        this.selectedMonth = selectedMonth;

        refreshLabels();
    }

    /**
     * Changes only the selection and keeps the lists and callbacks from the last setOptions call.
     */
    public void setSelectedValues(String selectedCompanyId, String selectedMonth) {
        this.selectedCompanyId = selectedCompanyId;
        this.selectedMonth = selectedMonth;

        refreshLabels();
    }

    public void setSearchListener(ActionListener onSearchClick) {
        if (this.searchButton == null) {
            return;
        }
        // All existing listeners are removed first, so repeated calls replace the handler instead
        // of adding another.
        for (ActionListener listener : this.searchButton.getActionListeners()) {
            this.searchButton.removeActionListener(listener);
        }
        this.searchButton.addActionListener(onSearchClick);
        // Passing null leaves no handler and hides the button.
        this.searchButton.setVisible(onSearchClick != null);
    }

    public void updateSummary(String invoiceNumber, List invoices) {
        // Count and totals are rebuilt from zero on every call; nothing carries over from earlier
        // calls.
        int count = invoices != null ? invoices.size() : 0;
        // Zero or null invoices clear the label; otherwise it shows a bullet and the count, e.g.
        // 12 invoices gives "•  12".
        this.countLabel.setText(count > 0 ? "\u2022  " + count : "");

        double issuedNetSum = 0.0D;
        double issuedVatSum = 0.0D;
        double issuedGrossSum = 0.0D;
        double receivedNetSum = 0.0D;
        double receivedVatSum = 0.0D;
        double receivedGrossSum = 0.0D;
        int issuedCount = 0;
        int receivedCount = 0;
        Map amountsByCurrency = new HashMap();

        if (invoices != null) {
            for (InvoiceQuery invoice : (List<InvoiceQuery>) invoices) {
                // Role code 1 counts as issued; every other code counts as received.
                boolean isIssued = invoice.roleCode == 1;
                if (isIssued) {
                    issuedNetSum += invoice.netAmount;
                    issuedVatSum += invoice.vatAmount;
                    issuedGrossSum += invoice.grossAmount;
                    issuedCount++;
                } else {
                    receivedNetSum += invoice.netAmount;
                    receivedVatSum += invoice.vatAmount;
                    receivedGrossSum += invoice.grossAmount;
                    receivedCount++;
                }
                // A missing or empty currency is grouped under PLN.
                String currency = invoice.currency != null && !invoice.currency.isEmpty() ? invoice.currency : "PLN";
                // Gross amounts are summed per currency; the loop below uses these sums to choose
                // the label currency.
                amountsByCurrency.merge(currency, invoice.grossAmount, (BiFunction<Double, Double, Double>) Double::sum);
            }
        }

        // waluta o najwiekszej sumie brutto
        String dominantCurrency = "PLN";
        // Starting at -1 lets a currency whose gross total is 0 still win. With no invoices the
        // map is empty and PLN remains. Example: PLN 100 and EUR 300 picks EUR, and every total
        // below is then labelled EUR. On equal totals, the first entry in HashMap iteration order
        // wins.
        double maxGross = -1.0D;
        for (Map.Entry entry : (Set<Map.Entry>) amountsByCurrency.entrySet()) {
            if ((Double) entry.getValue() > maxGross) {
                maxGross = (Double) entry.getValue();
                dominantCurrency = (String) entry.getKey();
            }
        }

        // Two rows are shown only when both issued and received invoices are present.
        boolean isMixed = issuedCount > 0 && receivedCount > 0;
        // 72 pixels fits the two stacked rows and 44 fits the single row.
        int panelHeight = isMixed ? 72 : 44;
        this.setMaximumSize(new Dimension(Integer.MAX_VALUE, panelHeight));

        if (isMixed) {
            this.issuedTitleLabel.setText(I18n.get("ksef.summary.dir.issued"));
            this.issuedTitleLabel.setForeground(issuedColor);
            this.nettoLabel.setText(JsonSupport.formatNumber(issuedNetSum) + " " + dominantCurrency);
            this.vatLabel.setText(JsonSupport.formatNumber(issuedVatSum) + " " + dominantCurrency);
            this.bruttoLabel.setText(JsonSupport.formatNumber(issuedGrossSum) + " " + dominantCurrency);
            this.receivedTitleLabel.setText(I18n.get("ksef.summary.dir.received"));
            this.receivedTitleLabel.setForeground(receivedColor);
            this.receivedNettoLabel.setText(JsonSupport.formatNumber(receivedNetSum) + " " + dominantCurrency);
            this.receivedVatLabel.setText(JsonSupport.formatNumber(receivedVatSum) + " " + dominantCurrency);
            this.receivedBruttoLabel.setText(JsonSupport.formatNumber(receivedGrossSum) + " " + dominantCurrency);
            this.receivedPanel.setVisible(true);
        } else {
            // Single row: the title is blanked and the issued and received sums are added. Since
            // one of the two counts is zero here, one side of each sum is 0.
            this.issuedTitleLabel.setText("");
            this.nettoLabel.setText(JsonSupport.formatNumber(issuedNetSum + receivedNetSum) + " " + dominantCurrency);
            this.vatLabel.setText(JsonSupport.formatNumber(issuedVatSum + receivedVatSum) + " " + dominantCurrency);
            this.bruttoLabel.setText(JsonSupport.formatNumber(issuedGrossSum + receivedGrossSum) + " " + dominantCurrency);
            this.receivedPanel.setVisible(false);
        }

        // revalidate is needed because the label widths and the maximum height have changed.
        this.revalidate();
        this.repaint();
    }

    private void refreshLabels() {
        String companyName;
        // Looks the company up by NIP to show its effective name; if no entry matches, the raw id
        // is shown.
        if (this.selectedCompanyId != null) {
            companyName = this.selectedCompanyId;
            for (KsefConfig config : (List<KsefConfig>) this.companies) {
                if (this.selectedCompanyId.equals(config.nip)) {
                    String effectiveName = config.getEffectiveName();
                    companyName = effectiveName;
                    break;
                }
            }
        } else {
            companyName = I18n.get("ksef.months.all");
        }
        this.companyButton.setText(companyName);

        if (this.selectedMonth != null) {
            String monthDisplay = this.selectedMonth;
            // Shows the month's label, falling back to the month id when the label is null or when
            // no summary matches.
            for (InvoiceSummary summary : (List<InvoiceSummary>) this.months) {
                if (this.selectedMonth.equals(summary.month)) {
                    monthDisplay = summary.monthLabel != null ? summary.monthLabel : summary.month;
                    break;
                }
            }
            this.monthButton.setText(monthDisplay);
            this.separatorLabel.setVisible(true);
            this.monthButton.setVisible(true);
        } else if (!this.months.isEmpty()) {
            this.monthButton.setText(I18n.format("ksef.months.all_short", "Wszystkie miesi\u0105ce"));
            this.separatorLabel.setVisible(true);
            this.monthButton.setVisible(true);
        } else {
            // No selection and no months: the month part is hidden.
            this.separatorLabel.setVisible(false);
            this.monthButton.setVisible(false);
        }

        this.revalidate();
        this.repaint();
    }

    private void showCompanyMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (KsefConfig config : (List<KsefConfig>) this.companies) {
            JMenuItem item = new JMenuItem(config.getEffectiveName());
            // The currently selected company is shown in bold.
            item.setFont(config.nip.equals(this.selectedCompanyId) ? FontSupport.uiBoldFont(12.0F) : FontSupport.uiFont(12.0F));
            // Copied to a local so each lambda captures its own item's NIP.
            String nip = config.nip;
            item.addActionListener(event -> this.onCompanySelected.accept(nip));
            menu.add(item);
        }
        // The popup opens just below the button's left edge.
        menu.show(this.companyButton, 0, this.companyButton.getHeight());
    }

    private void showMonthMenu() {
        JPopupMenu menu = new JPopupMenu();

        // The all-months entry always comes first and sends null to the callback, which matches
        // null meaning all months.
        JMenuItem allItem = new JMenuItem(I18n.format("ksef.months.all_short", "Wszystkie miesi\u0105ce"));
        allItem.setFont(this.selectedMonth == null ? FontSupport.uiBoldFont(12.0F) : FontSupport.uiFont(12.0F));
        allItem.addActionListener(event -> this.onMonthSelected.accept(null));
        menu.add(allItem);

        if (!this.months.isEmpty()) {
            menu.addSeparator();
            // Sorts a copy so the caller's list keeps its order. Comparing second to first gives
            // descending string order of the month id.
            List sorted = new ArrayList(this.months);
            sorted.sort((Comparator<InvoiceSummary>) (first, second) -> second.month.compareTo(first.month));

            for (InvoiceSummary summary : (List<InvoiceSummary>) sorted) {
                String displayName = summary.monthLabel != null ? summary.monthLabel : summary.month;
                JMenuItem item = new JMenuItem(displayName);
                item.setFont(summary.month.equals(this.selectedMonth) ? FontSupport.uiBoldFont(12.0F) : FontSupport.uiFont(12.0F));
                String monthId = summary.month;
                item.addActionListener(event -> this.onMonthSelected.accept(monthId));
                menu.add(item);
            }
        }
        menu.show(this.monthButton, 0, this.monthButton.getHeight());
    }

    /**
     * Static because it uses only the static colours. Text position 2 is LEFT, which places the
     * caret icon to the right of the text.
     */
    private static JButton createBreadcrumbButton() {
        JButton button = new JButton();
        button.setFont(FontSupport.uiFont(13.0F));
        button.setForeground(textColor);
        button.setIcon(IconFactory.caretDown(9, accentColor));
        button.setHorizontalTextPosition(2);
        button.setIconTextGap(4);
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(12));
        // ButtonHoverListener recolours the text and the caret while the pointer is over the
        // button.
        button.addMouseListener(new ButtonHoverListener(button));
        return button;
    }

    /**
     * Shows "0" until updateSummary fills in a value.
     */
    private JLabel createSummaryValue(Color valueColor) {
        JLabel label = new JLabel("0");
        label.setFont(FontSupport.monoBoldFont(13.0F));
        label.setForeground(valueColor);
        return label;
    }

    /**
     * Pairs a muted title with its value label in a left-aligned flow, with 4-pixel gaps.
     */
    private JPanel createSummaryItem(String titleText, JLabel valueLabel) {
        JPanel panel = new JPanel(new FlowLayout(0, 4, 0));
        panel.setOpaque(false);
        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(FontSupport.uiFont(12.0F));
        titleLabel.setForeground(mutedColor);
        panel.add(titleLabel);
        panel.add(valueLabel);
        return panel;
    }
}
