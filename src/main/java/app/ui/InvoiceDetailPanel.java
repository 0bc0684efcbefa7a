/*
 * Builds a scrollable Swing side panel that shows one invoice: a header with kind, number and
 * reference, transfer data, gross, net and VAT amounts, the two parties, payment details, editable
 * internal workflow fields and a preview button. setInvoice stores the invoice and calls rebuild,
 * which removes every child and recreates the sections top to bottom from the invoice and, when a
 * repository is given, from its stored XML. Most colors are read from the active theme once, into
 * static fields, when the class loads; the header and transfer sections ask the theme again on
 * each build. User actions go out through the InvoiceActionListener: the close button calls
 * refresh, a combo change writes the chosen index into the invoice and calls edit, and the preview
 * button calls select.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import app.invoices.InvoiceQuery;
import app.solsatra.AmountSummary;
import app.solsatra.InvoiceDocument;
import app.solsatra.InvoiceParser;
import app.log.FontSupport;
import app.log.IconFactory;
import app.log.JsonSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

public class InvoiceDetailPanel extends JPanel {
    public static final int PANEL_WIDTH = 480;

    /**
     * Scales the base width by the UI scale and rounds it to whole pixels, so a scale of 1.25
     * gives 480 * 1.25 = 600.
     */
    public static int preferredWidth() {
        return Math.round(PANEL_WIDTH * FontSupport.uiScale());
    }

    /**
     * These colors are filled once by the static initializer from whatever theme is active at
     * class load. A later theme switch does not reach them, so parts drawn with them keep the old
     * theme until the class is loaded again.
     */
    private static Color background;
    private static Color borderColor;
    private static Color cardBackground;
    private static Color dividerColor;
    private static Color valueColor;
    private static Color labelColor;
    private static Color mutedColor;
    private static Color amountColor;
    private static Color nettoColor;
    private static Color vatColor;
    static Color accentColor;
    private static Color tagColor;
    private static Color buttonColor;
    private static Color boxColor;
    private static Color comboColor;

    static {
        Theme theme = ThemeHolder.getActiveTheme();

        background = theme.cardForeground();
        borderColor = theme.scrollbarThumb();
        cardBackground = theme.cardBackground();
        dividerColor = theme.gridLine();
        valueColor = theme.inputText();
        labelColor = theme.tabInactiveText();
        mutedColor = theme.disabledText();
        amountColor = theme.chartAxis();
        nettoColor = theme.nettoText();
        vatColor = theme.vatText();
        accentColor = theme.accentLine();
        tagColor = theme.borderStrong();
        // tagColor and buttonColor take the same theme value, and boxColor matches background, so
        // changing one of these lines affects only its own field.
        buttonColor = theme.borderStrong();
        boxColor = theme.cardForeground();
        comboColor = theme.cardBackground();
    }

    /**
     * The invoice currently shown; null means the panel is hidden. The combo callbacks write into
     * this same object rather than a copy.
     */
    private InvoiceQuery invoice;
    final InvoiceActionListener listener;

    /**
     * These three sources may be null. Every use checks for null first. Without a repository the
     * kind, VAT-rate labels and due amount fall back to their defaults.
     */
    private final WorkflowStatuses dataSource;
    private final Categories categorySource;
    private final Repository xmlLoader;

    private final JPanel contentPanel;
    private final JScrollPane scrollPane;

    /**
     * Read by createInternalPanel on each rebuild to choose between the expanded form and a
     * collapsed header. Changing it has no visible effect until rebuild runs again.
     */
    boolean workflowVisible = true;

    public InvoiceDetailPanel(WorkflowStatuses dataSource, Categories categorySource,
                              Repository xmlLoader, InvoiceActionListener listener) {
        this.dataSource = dataSource;
        this.categorySource = categorySource;
        this.xmlLoader = xmlLoader;
        this.listener = listener;

        setLayout(new BorderLayout());
        // A preferred height of 0 leaves the height to the parent layout, while the width is fixed
        // to the scaled panel width.
        setPreferredSize(new Dimension(preferredWidth(), 0));
        setBackground(background);
        setBorder(new MatteBorder(0, 1, 0, 0, borderColor));
        setOpaque(true);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(background);

        // Horizontal scrolling is turned off, so the content must fit the panel width. The rows
        // added through addRow are built to stretch to that width.
        scrollPane = new JScrollPane(contentPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // 16 pixels per wheel notch or arrow click; Swing's default step is much smaller.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        add(scrollPane, BorderLayout.CENTER);
        // Starts hidden and appears only once setInvoice receives a non-null invoice.
        setVisible(false);
    }

    public void setInvoice(InvoiceQuery invoice) {
        this.invoice = invoice;
        // A null invoice is handled by hideInvoice, so rebuild is never reached without an invoice
        // from this path.
        if (invoice == null) {
            hideInvoice();
            return;
        }
        // rebuild replaces all child components after layout has already run, so revalidate and
        // repaint are needed for the new content to be laid out and drawn.
        rebuild();
        setVisible(true);
        revalidate();
        repaint();
    }

    public void hideInvoice() {
        invoice = null;
        setVisible(false);
    }

    public InvoiceQuery getInvoice() {
        return invoice;
    }

    // Rebuilds the panel only when the given KSeF number belongs to the shown invoice.
    public void refreshForNumber(String ksefNum) {
        // Unlike setInvoice, this keeps the current visibility and only redraws content. When the
        // shown invoice has no KSeF number, no argument can match it, so nothing is rebuilt.
        if (invoice == null) return;
        if (ksefNum == null || !ksefNum.equals(invoice.ksefNumber)) return;
        rebuild();
        revalidate();
        repaint();
    }

    final void rebuild() {
        // Clearing comes before the null check, so an empty panel results when there is no
        // invoice. rebuild does not revalidate; its callers in this class do that afterwards.
        contentPanel.removeAll();
        if (invoice == null) return;
        // Every section builder gets this one local reference, so all sections of one build
        // describe the same invoice.
        final InvoiceQuery inv = invoice;

        // The order of these calls is the top-to-bottom order of the sections in the panel.
        addRow(contentPanel, createHeader(inv));
        addRow(contentPanel, createTransferPanel(inv));
        addRow(contentPanel, createAmountPanel(inv));
        addRow(contentPanel, createSection(localize("ksef.side.parties", "STRONY"), createPartiesPanel(inv)));
        addRow(contentPanel, createSection(localize("ksef.side.details", "SZCZEG\u00d3\u0141Y"), createDetailsPanel(inv)));
        addRow(contentPanel, createInternalPanel(inv));

        // Glue pushes the action panel to the bottom.
        contentPanel.add(Box.createVerticalGlue());
        addRow(contentPanel, createActionPanel(inv));
    }

    // Wraps the component in a left-aligned row that stretches to the full width.
    private static void addRow(JPanel root, JComponent inner) {
        // Both the inner component and its row are left-aligned, because BoxLayout positions
        // children that have mixed alignments relative to each other.
        inner.setAlignmentX(LEFT_ALIGNMENT);
        JPanel row = new FullWidthPanel(new BorderLayout());
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(inner, BorderLayout.CENTER);
        root.add(row);
    }

    private JPanel createHeader(InvoiceQuery inv) {
        // Border layout with an 8 px horizontal gap: the text stack takes the center and the tag
        // and close button stay at the east edge.
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setBackground(cardBackground);
        panel.setBorder(new CompoundBorder(
                new MatteBorder(0, 0, 1, 0, dividerColor),
                new EmptyBorder(8, 14, 8, 10)
        ));

        JPanel left = new JPanel();
        left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
        left.setOpaque(false);

        // Invoice kind label with icon
        String invKind = InvoiceParser.extractKind(xmlLoader != null && inv.ksefNumber != null ? xmlLoader.getXml(inv.ksefNumber) : null);
        // The stored XML is requested only when a repository and a KSeF number are both present;
        // otherwise null is passed to extractKind. A null or empty kind falls back to the
        // localized word for invoice.
        if (invKind == null || invKind.isEmpty()) {
            invKind = localize("ksef.side.invoice", "Faktura");
        }
        JLabel kindLabel = new JLabel(invKind);
        kindLabel.setIcon(IconFactory.file(13, labelColor));
        kindLabel.setIconTextGap(6);
        kindLabel.setFont(FontSupport.uiFont(11));
        kindLabel.setForeground(labelColor);
        kindLabel.setAlignmentX(LEFT_ALIGNMENT);
        left.add(kindLabel);

        // A missing invoice number shows as a dash, so the header always keeps its second line.
        CopyableLabel invNum = new CopyableLabel(orDefault(inv.invoiceNumber, "\u2014"), cardBackground);
        invNum.setFont(FontSupport.uiBoldFont(13));
        invNum.setForeground(valueColor);
        invNum.setAlignmentX(LEFT_ALIGNMENT);
        left.add(invNum);

        // The reference line is left out entirely, rather than shown as a dash, when there is no
        // KSeF number.
        if (inv.ksefNumber != null && !inv.ksefNumber.isEmpty()) {
            CopyableLabel ksefRef = new CopyableLabel(inv.ksefNumber, cardBackground);
            ksefRef.setFont(FontSupport.monoFont(10));
            ksefRef.setForeground(labelColor);
            ksefRef.setAlignmentX(LEFT_ALIGNMENT);
            left.add(ksefRef);
        }

        panel.add(left, BorderLayout.CENTER);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.setOpaque(false);

        // The pill tag appears only for invoices flagged as new and sits left of the close button
        // in the right-aligned flow.
        if (inv.isNew) right.add(createNewTag());

        // These three colors are fetched from the theme at build time, not from the static fields,
        // so they follow the theme active at the moment of each rebuild.
        Color bgN = ThemeHolder.getActiveTheme().tabInactiveText();
        Color bgR = ThemeHolder.getActiveTheme().inputText();
        Color bgP = ThemeHolder.getActiveTheme().headerBackground();

        ImageIcon xN = IconFactory.close(14, bgN);
        ImageIcon xR = IconFactory.close(14, bgR);
        JButton closeBtn = new IconToggleButton(this, xN, bgP, xR, xN);
        closeBtn.setFont(FontSupport.uiFont(13));
        closeBtn.setForeground(bgN);
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setOpaque(false);
        closeBtn.setFocusPainted(false);
        closeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Setting the same 28 x 28 size as preferred, minimum and maximum keeps the button square
        // whatever the layout offers.
        Dimension sq = new Dimension(28, 28);
        closeBtn.setPreferredSize(sq);
        closeBtn.setMinimumSize(sq);
        closeBtn.setMaximumSize(sq);
        closeBtn.setMargin(new Insets(0, 0, 0, 0));
        closeBtn.setToolTipText(localize("ksef.side.btn.close", "Zamknij"));
        // Closing hides the panel first and then asks the listener to refresh, so the listener
        // runs while the panel is already empty.
        closeBtn.addActionListener(e -> {
            hideInvoice();
            if (listener != null) listener.refresh();
        });
        right.add(closeBtn);

        panel.add(right, BorderLayout.EAST);

        return panel;
    }

    private JComponent createNewTag() {
        // The text is padded with spaces and a bullet on both sides of the localized word before
        // PillLabel gets it.
        JLabel tag = new PillLabel(this, " \u2022 " + localize("ksef.side.tag.new", "Nowa") + " ");
        tag.setOpaque(false);
        tag.setFont(FontSupport.uiBoldFont(10));
        tag.setForeground(tagColor);
        tag.setBorder(new EmptyBorder(2, 8, 2, 10));
        return tag;
    }

    private JPanel createAmountPanel(InvoiceQuery inv) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(background);
        // The outer wrapper supplies the page margins; the inner box draws the rounded 1 px
        // outline.
        wrap.setBorder(new EmptyBorder(8, 14, 6, 14));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(boxColor);
        box.setBorder(new CompoundBorder(
                new LineBorder(dividerColor, 1, true),
                new EmptyBorder(8, 12, 8, 12)));

        JLabel bruttoLbl = new JLabel(localize("ksef.side.brutto", "KWOTA BRUTTO"));
        bruttoLbl.setFont(FontSupport.uiBoldFont(10));
        bruttoLbl.setForeground(mutedColor);
        bruttoLbl.setAlignmentX(LEFT_ALIGNMENT);
        box.add(bruttoLbl);

        box.add(Box.createVerticalStrut(4));

        JPanel bruttoVal = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        bruttoVal.setOpaque(false);
        bruttoVal.setAlignmentX(LEFT_ALIGNMENT);
        // FlowLayout puts its 8 px horizontal gap before the first component too; the -5 left
        // inset pulls the amount back so it lines up closer to the label above.
        bruttoVal.setBorder(new EmptyBorder(0, -5, 0, 0));

        CopyableLabel bruttoAmount = new CopyableLabel(JsonSupport.formatMoney(inv.grossAmount), boxColor);
        bruttoAmount.setFont(FontSupport.monoFont(24).deriveFont(Font.BOLD));
        bruttoAmount.setForeground(amountColor);
        bruttoVal.add(bruttoAmount);

        JLabel currLabel = new JLabel(orDefault(inv.currency, "PLN"));
        currLabel.setFont(FontSupport.uiFont(12));
        currLabel.setForeground(labelColor);
        // The 8 px top padding drops the small currency label lower, next to the large 24-point
        // amount.
        currLabel.setBorder(new EmptyBorder(8, 0, 0, 0));
        bruttoVal.add(currLabel);

        box.add(bruttoVal);

        box.add(Box.createVerticalStrut(8));

        JPanel row = new JPanel(new GridBagLayout());
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        GridBagConstraints rgc = new GridBagConstraints();
        // All three cells have weightx 1.0, so extra width is shared equally among net, VAT and
        // rate.
        rgc.gridy = 0; rgc.fill = GridBagConstraints.HORIZONTAL; rgc.weightx = 1.0;
        rgc.anchor = GridBagConstraints.WEST;

        rgc.gridx = 0;
        row.add(createValueBox(localize("ksef.col.netto", "Netto"), JsonSupport.formatMoney(inv.netAmount), nettoColor), rgc);
        rgc.gridx = 1;
        row.add(createValueBox(localize("ksef.col.vat", "VAT"), JsonSupport.formatMoney(inv.vatAmount), vatColor), rgc);
        rgc.gridx = 2;
        row.add(createValueBox(localize("ksef.side.vat_rate", "Stawka VAT"), getVatRateText(inv), labelColor), rgc);

        addRow(box, row);

        wrap.add(box, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel createTransferPanel(InvoiceQuery inv) {
        // The theme is read again here, so the accent border and title follow the theme active at
        // rebuild time.
        Theme t = ThemeHolder.getActiveTheme();
        Color tfBg = t.panelBackground();
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(background);
        wrap.setBorder(new EmptyBorder(10, 14, 4, 14));

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
        box.setBackground(tfBg);
        box.setBorder(new CompoundBorder(
                new LineBorder(t.accent(), 2, true),
                new EmptyBorder(10, 12, 10, 12)));

        JLabel title = new JLabel(localize("ksef.side.transfer", "DANE DO PRZELEWU"));
        title.setFont(FontSupport.uiBoldFont(12));
        title.setForeground(t.accent());
        title.setAlignmentX(LEFT_ALIGNMENT);
        box.add(title);

        box.add(Box.createVerticalStrut(6));

        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        // Each addDetailRow call takes row++, so rows stay consecutive in the grid even when
        // optional rows are skipped.
        int row = 0;

        // Transfer rows use 13-point text, larger than the 11-point default of the shorter
        // addDetailRow overloads.
        float valueFs = 13;
        addDetailRow(rows, row++, localize("ksef.side.transfer.recipient", "Odbiorca"), orDefault(inv.issuerName, "\u2014"), tfBg, valueFs);
        addDetailRow(rows, row++, localize("ksef.side.nr_rachunku", "Nr rachunku"), orDefault(inv.bankAccount, "\u2014"), tfBg, valueFs);

        String currency = orDefault(inv.currency, "PLN");
        String bruttoLabel = localize("ksef.side.transfer.amount", "Kwota brutto") + " (" + currency + ")";
        addDetailRow(rows, row++, bruttoLabel, JsonSupport.formatMoney(inv.grossAmount), tfBg, valueFs);

        // The amount due is shown only when it differs from the gross amount.
        double paid = getPaidAmount(inv);
        // A due amount of 0 means nothing was read, so no row appears. The row also stays hidden
        // when the due amount is within half a cent of the gross amount. For example, gross
        // 1230.00 with due 615.00 adds the row, while due 1230.004 does not.
        if (paid != 0 && Math.abs(paid - inv.grossAmount) > 0.005) {
            String payLabel = localize("ksef.side.transfer.dozaplaty", "Do zap\u0142aty") + " (" + currency + ")";
            addDetailRow(rows, row++, payLabel, JsonSupport.formatMoney(paid), tfBg, valueFs);
        }

        // The due date row is skipped when the date is null or empty, instead of showing a dash
        // like the other transfer rows.
        if (inv.dueDate != null && !inv.dueDate.isEmpty())
            addDetailRow(rows, row++, localize("ksef.col.data_platnosci", "Data p\u0142atno\u015bci"), inv.dueDate, tfBg, valueFs);
        addDetailRow(rows, row++, localize("ksef.side.transfer.title", "Tytu\u0142 przelewu"), orDefault(inv.invoiceNumber, "\u2014"), tfBg, valueFs);
        addDetailRow(rows, row++, localize("ksef.side.transfer.ksef", "Nr KSeF"), orDefault(inv.ksefNumber, "\u2014"), tfBg, valueFs);

        addRow(box, rows);
        wrap.add(box, BorderLayout.CENTER);
        return wrap;
    }

    private JPanel createValueBox(String label, String value, Color valColor) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        JLabel lbl = new JLabel(label);
        lbl.setFont(FontSupport.uiFont(10)); lbl.setForeground(mutedColor);
        lbl.setAlignmentX(LEFT_ALIGNMENT); p.add(lbl);
        CopyableLabel val = new CopyableLabel(value, boxColor);
        // Values use a bold monospaced font, so the digits of the three amounts line up the same
        // way.
        val.setFont(FontSupport.monoFont(12.5f).deriveFont(Font.BOLD)); val.setForeground(valColor);
        val.setAlignmentX(LEFT_ALIGNMENT); p.add(val);
        return p;
    }

    // Prefers the VAT rate labels from the stored invoice XML, otherwise computes the rate from the totals.
    private String getVatRateText(InvoiceQuery inv) {
        // Each call loads and parses the stored XML on its own. Any exception from loading or
        // parsing is swallowed and leads to the computed rate below.
        if (xmlLoader != null && inv.ksefNumber != null) {
            try {
                String data = xmlLoader.getXml(inv.ksefNumber);
                if (data != null) {
                    InvoiceDocument parsedInvoice = InvoiceParser.parse(data);
                    if (parsedInvoice != null
                            && parsedInvoice.vatSummaries != null
                            && !parsedInvoice.vatSummaries.isEmpty()) {
                        // The linked set drops duplicate labels but keeps the order they were
                        // first seen. Summaries labelled "23", " 23 " and "8" produce "23, 8".
                        // Blank labels are skipped, and if none remain the rate is computed
                        // instead.
                        LinkedHashSet<String> rates = new LinkedHashSet<>();
                        for (AmountSummary summary : parsedInvoice.vatSummaries) {
                            if (summary.label == null || summary.label.trim().isEmpty()) continue;
                            rates.add(summary.label.trim());
                        }
                        if (!rates.isEmpty()) return String.join(", ", rates);
                    }
                }
            } catch (Exception ignored) {}
        }
        return formatVatRate(inv);
    }

    /**
     * Derives the rate as VAT / net * 100. Net 100.00 with VAT 23.00 gives "23%". A rate of
     * exactly 7.5 rounds to 8, misses the strict < 0.05 test and prints "7,5%" with a comma decimal
     * separator. When net is at most half a cent, a zero VAT gives "zw/np" and anything else gives
     * a dash, so division by a zero net never happens.
     */
    private static String formatVatRate(InvoiceQuery inv) {
        if (inv.netAmount > 0.005) {
            double rate = (inv.vatAmount / inv.netAmount) * 100.0;
            int isNearlyInteger = (int) Math.round(rate);
            if (Math.abs(rate - isNearlyInteger) < 0.05) {
                return isNearlyInteger + "%";
            }
            // Locale.US fixes the decimal separator as a point whatever the default locale is, so
            // the replace below always finds it and swaps in a comma.
            String s = String.format(Locale.US, "%.1f%%", rate);
            return s.replace('.', ',');
        }
        if (Math.abs(inv.vatAmount) < 0.005) return "zw/np";
        return "\u2014";
    }

    private JPanel createSection(String title, JComponent content) {
        JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setBackground(background);
        // The top matte line separates each section from the one above, and the empty border sets
        // the section's inner margins.
        wrap.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, dividerColor),
                new EmptyBorder(7, 14, 4, 14)));

        JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(FontSupport.uiBoldFont(10));
        titleLbl.setForeground(mutedColor);
        titleLbl.setAlignmentX(LEFT_ALIGNMENT);
        wrap.add(titleLbl);

        wrap.add(Box.createVerticalStrut(4));

        // The content goes through addRow so it stretches to the section width below the title.
        addRow(wrap, content);
        return wrap;
    }

    private JPanel createPartiesPanel(InvoiceQuery inv) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);

        String issuerName = orDefault(inv.issuerName, "\u2014");
        // Tax numbers default to an empty string rather than a dash, so createPartyCard leaves out
        // the detail line when there is none.
        String issuerNip = orDefault(inv.issuerNip, "");
        addRow(panel, createPartyCard(localize("ksef.col.wystawca", "Wystawca"), issuerName, issuerNip));
        panel.add(Box.createVerticalStrut(4));
        String receiverName = orDefault(inv.recipientName, "\u2014");
        String receiverNip = orDefault(inv.recipientNip, "");
        addRow(panel, createPartyCard(localize("ksef.col.nabywca", "Nabywca"), receiverName, receiverNip));
        return panel;
    }

    private JPanel createPartyCard(String role, String name, String detail) {
        JPanel card = new JPanel(new BorderLayout(10, 0));
        card.setBackground(boxColor);
        card.setBorder(new CompoundBorder(
                new LineBorder(dividerColor, 1, true),
                new EmptyBorder(6, 10, 6, 10)));

        // The grid icon goes in the west slot with 8 px of right padding added to the 10 px layout
        // gap.
        JLabel iconLabel = new JLabel(IconFactory.grid(16, labelColor));
        iconLabel.setForeground(labelColor);
        iconLabel.setBorder(new EmptyBorder(0, 0, 0, 8));
        card.add(iconLabel, BorderLayout.WEST);

        JPanel info = new JPanel();
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setOpaque(false);

        JLabel roleLbl = new JLabel(role);
        roleLbl.setFont(FontSupport.uiFont(10));
        roleLbl.setForeground(mutedColor);
        roleLbl.setAlignmentX(LEFT_ALIGNMENT);
        info.add(roleLbl);

        CopyableLabel nameLbl = new CopyableLabel(name, boxColor);
        nameLbl.setFont(FontSupport.uiBoldFont(12));
        nameLbl.setForeground(valueColor);
        nameLbl.setAlignmentX(LEFT_ALIGNMENT);
        nameLbl.enableExpandOnClick();
        info.add(nameLbl);

        // The detail line is added only when it has text; both null and empty skip it.
        if (detail != null && !detail.isEmpty()) {
            CopyableLabel detLbl = new CopyableLabel(detail, boxColor);
            detLbl.setFont(FontSupport.uiFont(11));
            detLbl.setForeground(labelColor);
            detLbl.setAlignmentX(LEFT_ALIGNMENT);
            info.add(detLbl);
        }

        card.add(info, BorderLayout.CENTER);
        return card;
    }

    private JPanel createDetailsPanel(InvoiceQuery inv) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        int r = 0;
        // Row r++ keeps grid rows consecutive while the optional payment description and payment
        // date rows come and go.
        addDetailRow(panel, r++, localize("ksef.col.data", "Data wystawienia"), orDefault(inv.issueDate, "\u2014"));
        addDetailRow(panel, r++, localize("ksef.col.data_platnosci", "Termin p\u0142atno\u015bci"), orDefault(inv.dueDate, "\u2014"));
        addDetailRow(panel, r++, localize("ksef.col.waluta", "Waluta"), orDefault(inv.currency, "PLN"));
        // A payment form code is turned into a name only when it is non-empty; otherwise a dash is
        // shown.
        addDetailRow(panel, r++, localize("ksef.side.forma_platnosci", "Forma p\u0142atno\u015bci"), inv.paymentForm != null && !inv.paymentForm.isEmpty() ? InvoiceParser.paymentFormName(inv.paymentForm) : "\u2014");
        if (inv.paymentDescription != null && !inv.paymentDescription.isEmpty())
            addDetailRow(panel, r++, localize("ksef.side.opis_platnosci", "Opis p\u0142atno\u015bci"), orDefault(inv.paymentDescription, "\u2014"));
        if (inv.paymentDate != null && !inv.paymentDate.isEmpty())
            addDetailRow(panel, r++, localize("ksef.side.data_zaplaty", "Data zap\u0142aty"), orDefault(inv.paymentDate, "\u2014"));
        // The attachment flag always produces a row, showing a localized yes or no.
        String attachVal = inv.hasAttachments ? localize("ksef.side.yes", "TAK") : localize("ksef.side.no", "NIE");
        addDetailRow(panel, r++, localize("ksef.side.zalaczniki", "Za\u0142\u0105czniki"), attachVal);
        return panel;
    }

    // Reads the amount due from the stored invoice XML; 0 when it is not available.
    private double getPaidAmount(InvoiceQuery inv) {
        // The return of 0 doubles as the signal that nothing was found, so a genuine due amount of
        // 0 also hides the due row in createTransferPanel.
        if (xmlLoader == null || inv.ksefNumber == null) return 0;
        try {
            String data = xmlLoader.getXml(inv.ksefNumber);
            if (data == null) return 0;
            InvoiceDocument parsedInvoice = InvoiceParser.parse(data);
            // Like getVatRateText, this loads and parses the XML separately; any exception becomes
            // 0.
            return parsedInvoice != null ? parsedInvoice.dueAmount : 0;
        } catch (Exception e) { return 0; }
    }

    private void addDetailRow(JPanel panel, int row, String label, String value) {
        // Uses the panel background behind the value and, through the next overload, 11-point
        // text.
        addDetailRow(panel, row, label, value, background);
    }

    private void addDetailRow(JPanel panel, int row, String label, String value, Color innerBg) {
        addDetailRow(panel, row, label, value, innerBg, 11);
    }

    private void addDetailRow(JPanel panel, int row, String label, String value, Color innerBg, float valueFontSize) {
        GridBagConstraints gc = new GridBagConstraints();
        // HORIZONTAL fill with weightx 0 for the label and 1 for the value gives the value column
        // all extra width, where its text is right-aligned.
        gc.gridy = row; gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        // One pixel above and below each row keeps stacked rows from touching.
        gc.insets = new Insets(1, 0, 1, 0);

        JLabel lbl = new JLabel(label);
        lbl.setFont(FontSupport.uiFont(valueFontSize)); lbl.setForeground(labelColor);
        gc.gridx = 0; gc.weightx = 0;
        panel.add(lbl, gc);

        CopyableLabel val = new CopyableLabel(value, innerBg);
        val.setFont(FontSupport.uiFont(valueFontSize)); val.setForeground(valueColor);
        val.getTextField().setHorizontalAlignment(SwingConstants.RIGHT);
        gc.gridx = 1; gc.weightx = 1;
        panel.add(val, gc);
    }

    private JPanel createInternalPanel(InvoiceQuery inv) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(background);

        panel.setBorder(new MatteBorder(1, 0, 0, 0, dividerColor));

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);
        header.setBorder(new EmptyBorder(7, 14, 4, 14));
        header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The caret icon marks the expanded state and the play icon the collapsed one; both follow
        // the current value of workflowVisible.
        Icon arrowIcon = workflowVisible
                ? IconFactory.caretDown(10, mutedColor)
                : IconFactory.play(10, mutedColor);
        JLabel titleLabel = new JLabel(localize("ksef.side.workflow", "OZNACZENIA WEWNETRZNE"), arrowIcon, SwingConstants.LEFT);
        titleLabel.setIconTextGap(6);
        titleLabel.setFont(FontSupport.uiBoldFont(10));
        titleLabel.setForeground(mutedColor);
        header.add(titleLabel, BorderLayout.WEST);

        // The whole header row, not only the title, receives clicks and shows a hand cursor.
        header.addMouseListener(new ToggleListener(this));
        addRow(panel, header);

        // When collapsed, only the clickable header is returned and no combos or note are built.
        if (!workflowVisible) {
            return panel;
        }

        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        form.setBorder(new EmptyBorder(0, 14, 6, 14));

        int r = 0;
        WorkflowStatuses ds = dataSource;
        // Only the settlement status combo gets colored rendering; these functions stay null
        // without a status source, and addComboRow then keeps the default renderer.
        IntFunction<Color> bgFn = ds != null ? ds::getStatusColor : null;
        IntFunction<Color> fgFn = ds != null ? ds::getStatusTextColor : null;
        addComboRow(form, r++, localize("ksef.col.rozliczenie", "Rozliczenie"), ds != null ? ds.getStatusList() : null,
                inv.statusIndex, newIdx -> {
                    inv.statusIndex = newIdx;
                    if (listener != null) listener.edit(inv);
                }, bgFn, fgFn);
        addComboRow(form, r++, localize("ksef.col.przypisano", "Przypisano"), ds != null ? ds.getAssigneeList() : null,
                inv.assigneeIndex, newIdx -> {
                    inv.assigneeIndex = newIdx;
                    if (listener != null) listener.edit(inv);
                });
        addComboRow(form, r++, localize("ksef.col.kategoria", "Kategoria"), categorySource != null ? categorySource.getCategoryList() : null,
                inv.categoryIndex, newIdx -> {
                    inv.categoryIndex = newIdx;
                    if (listener != null) listener.edit(inv);
                });
        addNoteRow(form, r++, inv);

        JScrollPane workflowScroll = new JScrollPane(form,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        workflowScroll.setBorder(BorderFactory.createEmptyBorder());
        workflowScroll.getVerticalScrollBar().setUnitIncrement(12);
        workflowScroll.setOpaque(false);
        workflowScroll.getViewport().setOpaque(false);
        workflowScroll.setBackground(background);

        // The height is capped: a 180 px form gives a 184 px section, while a 300 px form is
        // limited to 260 px and scrolls inside its own pane.
        int formHeight = form.getPreferredSize().height;
        int maxFormHeight = 260;
        int sectionHeight = Math.min(maxFormHeight, formHeight + 4);
        // The width of 10 is nominal; the maximum width of Integer.MAX_VALUE lets BoxLayout
        // stretch the pane across the panel while the maximum height pins it to the computed
        // section height.
        workflowScroll.setPreferredSize(new Dimension(10, sectionHeight));
        workflowScroll.setAlignmentX(LEFT_ALIGNMENT);
        workflowScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, sectionHeight));
        panel.add(workflowScroll);

        return panel;
    }

    private void addComboRow(JPanel panel, int row, String label,
                             List<String> items, int currentIndex,
                             IntConsumer onChange) {
        // Passes null color functions, so these combos use the standard renderer.
        addComboRow(panel, row, label, items, currentIndex, onChange, null, null);
    }

    private void addComboRow(JPanel panel, int row, String label,
                             List<String> items, int currentIndex,
                             IntConsumer onChange,
                             IntFunction<Color> colorForIndex,
                             IntFunction<Color> textColorForIndex) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row; gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(3, 0, 3, 8);

        JLabel lbl = new JLabel(label);
        lbl.setFont(FontSupport.uiFont(11)); lbl.setForeground(labelColor);
        gc.gridx = 0; gc.weightx = 0;
        panel.add(lbl, gc);

        JComboBox<String> combo = new JComboBox<>();
        combo.setFont(FontSupport.uiFont(11));
        combo.setBackground(comboColor);
        // Null entries become a dash, so the combo item count and positions still match the source
        // list one to one.
        if (items != null) for (String s : items) combo.addItem(s != null ? s : "\u2014");
        // An index of -1 or beyond the list leaves the combo's default selection in place, while
        // lastIndex below still holds the stored value.
        if (currentIndex >= 0 && currentIndex < combo.getItemCount()) combo.setSelectedIndex(currentIndex);
        if (colorForIndex != null && textColorForIndex != null) {
            // The custom renderer is used only when both the background and the text color
            // function are given.
            combo.setRenderer(new IndexedColorListRenderer(colorForIndex, textColorForIndex));
        }

        // The listener is attached after the initial selection, so setting the current value never
        // calls onChange. Comparing with the last reported index suppresses a callback when the
        // user picks the value that is already stored. A value of -1, meaning no selection, is
        // ignored.
        final int[] lastIndex = {currentIndex};
        // The one-element array acts as a mutable holder because a lambda can only capture
        // effectively final locals.
        combo.addActionListener(e -> {
            int newIdx = combo.getSelectedIndex();
            if (newIdx >= 0 && newIdx != lastIndex[0] && onChange != null) {
                lastIndex[0] = newIdx;
                onChange.accept(newIdx);
            }
        });

        gc.gridx = 1; gc.weightx = 1.0;
        gc.insets = new Insets(3, 0, 3, 0);
        panel.add(combo, gc);
    }

    private void addNoteRow(JPanel panel, int row, InvoiceQuery inv) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row; gc.fill = GridBagConstraints.HORIZONTAL;
        // NORTHWEST keeps the label at the top of the row when the wrapped note grows over several
        // lines.
        gc.anchor = GridBagConstraints.NORTHWEST; gc.insets = new Insets(6, 0, 3, 0);

        JLabel lbl = new JLabel(localize("ksef.col.notatka", "Notatka"));
        lbl.setFont(FontSupport.uiFont(11)); lbl.setForeground(labelColor);
        gc.gridx = 0; gc.weightx = 0;
        panel.add(lbl, gc);

        JPanel noteRow = new JPanel(new BorderLayout(4, 0));
        noteRow.setOpaque(false);
        // A note of only whitespace counts as empty. Real notes are shown trimmed; an empty note
        // shows a placeholder in the dimmer label color.
        boolean hasNote = inv.note != null && !inv.note.trim().isEmpty();
        String noteText = hasNote ? inv.note.trim() : "\u2014 " + localize("ksef.side.no_note", "brak") + " \u2014";
        JTextArea noteArea = new JTextArea(noteText);
        // The area is read-only and wraps at word boundaries; editing starts from the icon next to
        // it.
        noteArea.setEditable(false);
        noteArea.setLineWrap(true);
        noteArea.setWrapStyleWord(true);
        noteArea.setBackground(background);
        noteArea.setOpaque(true);
        noteArea.setBorder(BorderFactory.createEmptyBorder());
        noteArea.setFont(FontSupport.uiFont(11));
        noteArea.setForeground(hasNote ? valueColor : labelColor);
        noteArea.setMargin(new Insets(0, 0, 0, 0));
        // Placing the caret at 0 keeps the start of a long note in view.
        noteArea.setCaretPosition(0);

        noteRow.add(noteArea, BorderLayout.CENTER);

        // Edit icon kept at the top of the note column.
        JPanel iconCol = new JPanel(new BorderLayout());
        iconCol.setOpaque(false);
        JLabel iconLabel = new JLabel(new EditIcon());
        iconLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        iconLabel.setToolTipText(localize("ksef.side.btn.edit_note", "Edytuj notatk\u0119"));
        iconLabel.setBorder(new EmptyBorder(2, 4, 0, 0));
        iconLabel.addMouseListener(new InvoiceClickListener(this, inv));
        iconCol.add(iconLabel, BorderLayout.NORTH);

        noteRow.add(iconCol, BorderLayout.EAST);

        // The note column takes all extra width, so the text wraps within the panel width next to
        // the fixed icon column.
        gc.gridx = 1; gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(noteRow, gc);
    }

    private JPanel createActionPanel(InvoiceQuery inv) {
        JPanel panel = new JPanel(new BorderLayout());
        // The action bar uses the card background with a divider on top, and the vertical glue
        // added in rebuild pushes it to the bottom.
        panel.setBackground(cardBackground);
        panel.setBorder(new CompoundBorder(
                new MatteBorder(1, 0, 0, 0, dividerColor),
                new EmptyBorder(8, 12, 8, 12)));

        // The preview button hands the invoice to the listener's select; with no listener the
        // click does nothing.
        panel.add(createButton(localize("ksef.side.btn.preview_fv", "Podgl\u0105d fv"), e -> {
            if (listener != null) listener.select(inv);
        }), BorderLayout.CENTER);
        return panel;
    }

    private JButton createButton(String text, ActionListener action) {
        JButton btn = new ViewRoundedButton(this, text);
        btn.setFont(FontSupport.uiBoldFont(12));
        btn.setForeground(Color.WHITE); btn.setBackground(buttonColor);
        // Swing's own content fill and border painting are turned off for this button.
        btn.setContentAreaFilled(false); btn.setBorderPainted(false); btn.setOpaque(false);
        btn.setBorder(new EmptyBorder(9, 14, 9, 14)); btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.addActionListener(action);
        return btn;
    }

    private static String orDefault(String value, String def) {
        // Only null and empty count as missing; a string of spaces is returned as it is.
        return value != null && !value.isEmpty() ? value : def;
    }

    // Falls back to the given text when the key has no translation.
    private static String localize(String key, String fallback) {
        try {
            String value = I18n.get(key);
            // A lookup result that starts with "ksef." is treated as untranslated and replaced by
            // the fallback, as is null. Any exception thrown by the lookup also yields the
            // fallback.
            if (value == null || value.startsWith("ksef.")) {
                return fallback;
            }
            return value;
        } catch (Exception ex) {
            return fallback;
        }
    }

}
