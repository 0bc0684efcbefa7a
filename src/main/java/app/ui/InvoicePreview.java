/*
 * Renders one invoice as a read-only Swing card and can print that card scaled onto a single page.
 * Each section either reads the parsed InvoiceDocument or, when that is null, falls back to fields
 * of the InvoiceQuery header row. Optional sections appear only when their data is present. The
 * constructor only stores its inputs, and setPageWidth builds the content. Every call to
 * setPageWidth discards the previous components and runs buildPanel again, which calls the section
 * builders in a fixed top-to-bottom order. The pageWidth field fixes the preferred, minimum and
 * maximum width, and print uses that same preferred size to work out its scale factor.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import app.invoices.InvoiceQuery;
import app.solsatra.AmountSummary;
import app.solsatra.AuthorizedParty;
import app.solsatra.InvoiceDocument;
import app.solsatra.InvoiceLine;
import app.solsatra.InvoiceParser;
import app.solsatra.PartyInfo;
import app.log.FontSupport;
import app.repo.RepositoryFactory;
import main.AppConfig;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

/**
 * Implements Printable so the panel can be handed to a print job directly. Apart from pageWidth,
 * all state is final and set once in the constructor.
 */
class InvoicePreview extends JPanel implements Printable {

    /**
     * Must not be null: buildHeader reads header.ksefNumber without a null check, and every
     * fallback path reads other header fields.
     */
    private final InvoiceQuery header;
    /**
     * May be null; each use either checks it or is reached only through a guard in buildPanel, and
     * a null invoice switches the card to header-only fallbacks.
     */
    private final InvoiceDocument invoice;
    /**
     * May be null; when it is, the status and assignee rows of the internal notes are left out.
     */
    private final WorkflowStatuses styler;
    /** Logical page width used for layout & printing. Set via {@link #setPageWidth(int)}. */
    private int pageWidth = 820;

    /**
     * Only stores references and sets the vertical layout, so the panel stays empty until
     * setPageWidth is called with a positive width.
     */
    InvoicePreview(InvoiceQuery header, InvoiceDocument invoice, WorkflowStatuses styler) {
        this.header = header;
        this.invoice = invoice;
        this.styler = styler;
        this.setBackground(Styles.panelBackground);
        // BoxLayout on Y_AXIS stacks the single card added by setPageWidth, and that card honours
        // its LEFT_ALIGNMENT.
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    /** Set the logical paper width in pixels (also used for both print and on-screen layout). */
    void setPageWidth(int pageWidthPx) {
        // Zero or negative widths are ignored entirely, so the previous width and components stay
        // as they were; for example, setPageWidth(0) changes nothing.
        if (pageWidthPx <= 0) return;
        this.pageWidth = pageWidthPx;
        // Clearing first keeps repeated calls from stacking a second card under the first; each
        // call also re-reads config flags and categories through buildInternalNotes.
        this.removeAll();
        this.setBorder(new EmptyBorder(16, 16, 16, 16));
        this.add(buildPanel());
        // Needed because the component tree changes after the panel may already be on screen;
        // without revalidate the new card would not be laid out.
        this.revalidate();
        this.repaint();
    }

    /**
     * Width is pinned to pageWidth, while height comes from the BoxLayout's own preferred height,
     * so it grows with wrapped text and table rows.
     */
    @Override public Dimension getPreferredSize() {
        return new Dimension(pageWidth, super.getPreferredSize().height);
    }

    /**
     * Minimum and maximum both return the preferred size, so an enclosing layout can neither
     * stretch nor squeeze the page.
     */
    @Override public Dimension getMinimumSize()  { return getPreferredSize(); }
    @Override public Dimension getMaximumSize()  { return getPreferredSize(); }

    /**
     * Sections are added in a fixed order with rigid spacers between them. Every optional section
     * is guarded by invoice != null plus its own presence test, which is why builders such as
     * buildOtherParties, buildAuthorizedSection and buildFooter read invoice without checking it.
     */
    private JPanel buildPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(20, 24, 24, 24)));

        // ── Header: KSeF label, invoice number, date ──
        panel.add(buildHeader());
        panel.add(createSpacer(8));

        // ── Info pills: Data wystawienia, Okres ──
        panel.add(buildDates());
        panel.add(createSpacer(14));

        // ── Seller & Buyer side by side ──
        panel.add(buildParties());
        panel.add(createSpacer(14));

        // ── Other parties — only if present ──
        if (invoice != null && invoice.otherParties != null && !invoice.otherParties.isEmpty()) {
            // The guard above ensures the list is non-null and non-empty, so buildOtherParties
            // always produces at least one box.
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.other_party")));
            panel.add(createSpacer(4));
            panel.add(buildOtherParties());
            panel.add(createSpacer(14));
        }

        // ── Authorized party — only if present ──
        if (invoice != null && invoice.authorizedParty != null) {
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.authorized")));
            panel.add(createSpacer(4));
            panel.add(buildAuthorizedSection());
            panel.add(createSpacer(14));
        }

        // ── Correction data — only if present ──
        if (invoice != null && (invoice.originalKsefNumber != null
                || invoice.originalNumber != null || invoice.correctionReason != null)) {
            // Reached when any of the original KSeF number, original number or correction reason
            // is set; an original date or correction type alone does not open the section.
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.correction")));
            panel.add(createSpacer(4));
            panel.add(buildCorrectionSection());
            panel.add(createSpacer(14));
        }

        // ── Invoice line items table ──
        panel.add(buildSectionHeader(I18n.get("ksef.view.section.positions")));
        panel.add(createSpacer(4));
        panel.add(buildItemsTable());
        panel.add(createSpacer(10));

        // ── Additional descriptions — only if present ──
        if (invoice != null && invoice.additionalDescriptions != null && !invoice.additionalDescriptions.isEmpty()) {
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.dodatkowy_opis")));
            panel.add(createSpacer(4));
            panel.add(buildAdditionalDescriptions());
            panel.add(createSpacer(14));
        }

        // ── Total row ──
        panel.add(buildTotal());
        panel.add(createSpacer(14));

        // ── VAT breakdown ──
        panel.add(buildSectionHeader(I18n.format("ksef.view.section.vat", Styles.firstNonBlank(invoice != null ? invoice.currency : header.currency, "PLN"))));
        panel.add(createSpacer(4));
        panel.add(buildVatTable());
        panel.add(createSpacer(14));

        // ── Annotations (Adnotacje) — only if present ──
        if (invoice != null && invoice.hasAnnotations()) {
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.adnotacje")));
            panel.add(createSpacer(4));
            panel.add(buildAnnotations());
            panel.add(createSpacer(14));
        }

        // ── Payment section ──
        panel.add(buildSectionHeader(I18n.get("ksef.view.section.payment")));
        panel.add(createSpacer(4));
        panel.add(buildPaymentSection());
        panel.add(createSpacer(14));

        // ── Registries (KRS/REGON/BDO) — only if present ──
        if (invoice != null && (invoice.krsNumber != null || invoice.regonNumber != null || invoice.bdoNumber != null)) {
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.registries")));
            panel.add(createSpacer(4));
            panel.add(buildRegistries());
            panel.add(createSpacer(14));
        }

        // ── Footer (Stopka) — only if present ──
        if (invoice != null && invoice.footerText != null && !invoice.footerText.isEmpty()) {
            panel.add(buildSectionHeader(I18n.get("ksef.view.section.footer")));
            panel.add(createSpacer(4));
            panel.add(buildFooter());
            panel.add(createSpacer(8));
        }

        // ── Separator + Internal notes ──
        JPanel notesPanel = buildInternalNotes();
        if (notesPanel.getComponentCount() > 0) {
            panel.add(createSpacer(8));
            // The second argument is substituted into the translated section title.
            panel.add(buildSectionHeader(I18n.format("ksef.view.section.internal", "KsefMonitor")));
            panel.add(createSpacer(4));
            panel.add(notesPanel);
        }

        return panel;
    }

    // ── Header: KSeF label + invoice number + type + date ──

    private JPanel buildHeader() {
        // The 16 px horizontal gap separates the two columns, and the 100 px maximum height stops
        // the outer BoxLayout from giving this row extra vertical space.
        JPanel row = new JPanel(new BorderLayout(16, 0));
        row.setBackground(Styles.cardBackground);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
        row.setBorder(new EmptyBorder(0, 0, 8, 0));

        // Left: system labels
        JPanel leftCol = new JPanel();
        leftCol.setLayout(new BoxLayout(leftCol, BoxLayout.Y_AXIS));
        leftCol.setBackground(Styles.cardBackground);

        // Two fixed system labels stacked in the left column, the second drawn in the accent
        // colour.
        JTextField ksefLabel = newLabelField(I18n.get("ksef.view.ksef_system"), Styles.boldBodyFont);
        ksefLabel.setForeground(Styles.textColor);
        JTextField efakturLabel = newLabelField(I18n.get("ksef.view.ksef_efaktur"), Styles.boldBodyFont);
        efakturLabel.setForeground(Styles.accentColor);
        ksefLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        efakturLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftCol.add(ksefLabel);
        leftCol.add(efakturLabel);

        // Right: invoice number + type + dates
        JPanel rightCol = new JPanel();
        rightCol.setLayout(new BoxLayout(rightCol, BoxLayout.Y_AXIS));
        rightCol.setBackground(Styles.cardBackground);

        // With an invoice, its invoiceNumber is used as is; without one, the header number is
        // used, or an empty string if it is blank, which is then shown as a dash below.
        String invNumber = invoice != null ? invoice.invoiceNumber : Styles.firstNonBlank(header.invoiceNumber, "");
        // Form type priority is the invoice formType, then the header formCode, then "VAT"; the
        // chosen value always passes through InvoiceParser.invoiceTypeName.
        String formType = invoice != null && invoice.formType != null ? invoice.formType : Styles.firstNonBlank(header.formCode, "VAT");
        formType = InvoiceParser.invoiceTypeName(formType);

        JTextField nrLabel = newLabelField(I18n.get("ksef.view.invoice.nr_label"), Styles.smallFont);
        nrLabel.setForeground(new Color(110, 120, 150));
        // RIGHT_ALIGNMENT on every field in this column makes the BoxLayout line their right edges
        // up against the card edge.
        nrLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        rightCol.add(nrLabel);

        JTextField nrField = newLabelField(invNumber.isEmpty() ? "—" : invNumber, Styles.titleFont);
        nrField.setForeground(Styles.textColor);
        nrField.setAlignmentX(Component.RIGHT_ALIGNMENT);
        rightCol.add(nrField);

        JTextField typeLabel = newLabelField(formType, Styles.smallFont);
        typeLabel.setForeground(new Color(80, 90, 120));
        typeLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        rightCol.add(typeLabel);

        // The KSeF number line is added only when the header carries a non-empty number, so the
        // right column can have three, four or five lines.
        if (header.ksefNumber != null && !header.ksefNumber.isEmpty()) {
            JTextField ksefNrField = newLabelField(I18n.get("ksef.view.invoice.ksef_nr_label") + " " + header.ksefNumber, Styles.boldSmallFont);
            ksefNrField.setForeground(Styles.textColor);
            ksefNrField.setAlignmentX(Component.RIGHT_ALIGNMENT);
            rightCol.add(ksefNrField);
        }

        if (header.ksefDate != null && !header.ksefDate.isEmpty()) {
            JTextField assignField = newLabelField(I18n.get("ksef.view.invoice.ksef_date_label") + " " + header.ksefDate, Styles.smallFont);
            assignField.setForeground(new Color(100, 110, 140));
            assignField.setAlignmentX(Component.RIGHT_ALIGNMENT);
            rightCol.add(assignField);
        }

        // BorderLayout WEST and EAST push the system labels and the number block to opposite
        // edges, with free space between them.
        row.add(leftCol, BorderLayout.WEST);
        row.add(rightCol, BorderLayout.EAST);
        return row;
    }

    // ── Dates row: Data wystawienia, Okres/Data dostawy ──

    private JPanel buildDates() {
        String dateIssue = invoice != null ? invoice.issueDate : Styles.firstNonBlank(header.issueDate, "—");
        String periodLabel;
        String periodValue;
        // With an invoice, a billing period wins over the delivery date. If either end is set, the
        // value reads "from  →  to" with a dash for the missing end; for example, only periodFrom
        // "A" gives "A  →  —".
        if (invoice != null) {
            if (invoice.periodFrom != null || invoice.periodTo != null) {
                periodLabel = I18n.get("ksef.view.date.period");
                periodValue = Styles.firstNonBlank(invoice.periodFrom, "—") + "  →  " + Styles.firstNonBlank(invoice.periodTo, "—");
            } else {
                periodLabel = I18n.get("ksef.view.date.delivery");
                periodValue = Styles.firstNonBlank(invoice.deliveryDate, "—");
            }
        } else {
            // Without a parsed invoice, the second box switches to a different label and takes its
            // value from the header row.
            periodLabel = I18n.get("ksef.view.date.ksef_assign");
            periodValue = Styles.firstNonBlank(header.ksefDate, "—");
        }

        // A 1×2 GridLayout gives both info boxes exactly half the width, and the 44 px maximum
        // keeps the row from growing in the outer BoxLayout.
        JPanel row = new JPanel(new GridLayout(1, 2, 8, 0));
        row.setBackground(Styles.cardBackground);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));

        row.add(buildInfoBox(I18n.get("ksef.view.date.issue"), dateIssue));
        row.add(buildInfoBox(periodLabel, periodValue));
        return row;
    }

    /**
     * Small bordered box with a caption on top and a bold value underneath. The value is passed
     * through firstNonBlank with a dash fallback, so callers may pass null.
     */
    private JPanel buildInfoBox(String label, String value) {
        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(Styles.sectionBackground);
        box.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(4, 8, 4, 8)));

        JTextField lbl = newLabelField(label, Styles.smallFont);
        lbl.setForeground(new Color(80, 90, 120));

        // Value is bold-small while the caption is plain small, which makes the value stand out.
        JTextField val = newLabelField(Styles.firstNonBlank(value, "—"), Styles.boldSmallFont);
        val.setForeground(Styles.textColor);

        box.add(lbl, BorderLayout.NORTH);
        box.add(val, BorderLayout.CENTER);
        return box;
    }

    // ── Parties: Seller & Buyer boxes side by side ──

    private JPanel buildParties() {
        // With an invoice, all party data comes from it. Without one, only name and NIP come from
        // header fallback fields, and address, JST and GV are null, so buildPartyBox and the flags
        // step skip those lines.
        String sellerName = invoice != null ? invoice.sellerName : header.issuerName;
        String sellerNip = invoice != null ? invoice.sellerNip : header.issuerNip;
        String sellerAddress = invoice != null ? invoice.sellerAddress : null;
        String buyerName = invoice != null ? invoice.buyerName : header.recipientName;
        String buyerNip = invoice != null ? invoice.buyerNip : header.recipientNip;
        String buyerAddress = invoice != null ? invoice.buyerAddress : null;
        String buyerJst = invoice != null ? invoice.buyerJst : null;
        String buyerGv = invoice != null ? invoice.buyerGv : null;

        // Equal-width halves with a 12 px gap. The unbounded maximum lets the row take the height
        // of the taller box, for example when a long address wraps.
        JPanel row = new JPanel(new GridLayout(1, 2, 12, 0));
        row.setBackground(Styles.cardBackground);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Seller box — no JST/GV
        row.add(buildPartyBox(I18n.get("ksef.view.party.seller"), sellerName, sellerNip, sellerAddress));

        // Buyer box — with JST/GV
        row.add(buildPartyBoxWithFlags(I18n.get("ksef.view.party.buyer"), buyerName, buyerNip, buyerAddress, buyerJst, buyerGv));

        return row;
    }

    /**
     * Builds the standard party box and then appends JST and GV lines to its content column, so
     * seller and buyer boxes share one layout.
     */
    private JPanel buildPartyBoxWithFlags(String title, String name, String nip, String address,
                                           String jst, String gv) {
        JPanel box = buildPartyBox(title, name, nip, address);

        // Add JST/GV info if present
        if (jst != null || gv != null) {
            // Relies on buildPartyBox placing a JPanel with a BoxLayout at BorderLayout.CENTER; if
            // that changes, this cast fails or the lines land in the wrong place.
            JPanel content = (JPanel) ((BorderLayout) box.getLayout()).getLayoutComponent(BorderLayout.CENTER);
            // Insert after existing components
            content.add(createSpacer(4));
            if (jst != null) {
                // Only the exact string "1" reads as yes; any other non-null value, such as "2" or
                // "0", shows the no label.
                JTextField lbl = newLabelField(I18n.get("ksef.view.party.jst") + ": "
                        + (I18n.get("1".equals(jst) ? "ksef.view.yes" : "ksef.view.no")), Styles.smallFont);
                lbl.setForeground(Styles.textColor);
                lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                content.add(lbl);
            }
            if (gv != null) {
                JTextField lbl = newLabelField(I18n.get("ksef.view.party.gv") + ": "
                        + (I18n.get("1".equals(gv) ? "ksef.view.yes" : "ksef.view.no")), Styles.smallFont);
                lbl.setForeground(Styles.textColor);
                lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
                content.add(lbl);
            }
        }
        return box;
    }

    /**
     * Shared by seller and buyer. It has a title stripe in inverted colours at the top, and the
     * name is always shown, with a dash when it is blank. The NIP line and the address caption
     * with its text appear only when those values are non-empty.
     */
    private JPanel buildPartyBox(String title, String name, String nip, String address) {
        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(Styles.cardBackground);
        box.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(0, 0, 8, 0)));

        // Title stripe
        JTextField titleLabel = newLabelField(title, Styles.boldBodyFont);
        titleLabel.setForeground(Styles.highlightColor);
        titleLabel.setBackground(Styles.strongTextColor);
        // The field must be opaque for its background colour to be painted, otherwise the stripe
        // would show the card colour behind it.
        titleLabel.setOpaque(true);
        titleLabel.setBorder(new EmptyBorder(4, 10, 4, 10));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Content
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Styles.cardBackground);
        content.setBorder(new EmptyBorder(8, 10, 0, 10));

        // A wrapping area rather than a single-line field, so long names break at word boundaries
        // inside the half-width box.
        JTextArea nameArea = newWrappingArea(Styles.firstNonBlank(name, "—"), Styles.boldBodyFont);
        nameArea.setForeground(Styles.textColor);
        nameArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(nameArea);

        if (nip != null && !nip.isEmpty()) {
            JTextField nipLabel = newLabelField("NIP: " + nip, Styles.smallFont);
            nipLabel.setForeground(Styles.textColor);
            nipLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(nipLabel);
        }

        if (address != null && !address.isEmpty()) {
            // A 2 px gap separates the address block from the NIP line above.
            content.add(createSpacer(2));
            JTextField addrLabel = newLabelField(I18n.get("ksef.view.party.address"), Styles.boldSmallFont);
            addrLabel.setForeground(new Color(80, 90, 120));
            addrLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrLabel);
            JTextArea addrArea = newWrappingArea(address, Styles.smallFont);
            addrArea.setForeground(Styles.textColor);
            addrArea.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrArea);
        }

        box.add(titleLabel, BorderLayout.NORTH);
        box.add(content, BorderLayout.CENTER);
        return box;
    }

    // ── Other parties ──

    private JPanel buildOtherParties() {
        // Each party gets its own box followed by a 6 px spacer, including after the last box.
        // Only reached through the non-empty guard in buildPanel.
        JPanel container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.setBackground(Styles.cardBackground);
        container.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Iterates in list order, so boxes appear in the order the parties are stored in the
        // invoice.
        for (PartyInfo party : invoice.otherParties) {
            container.add(buildOtherParty(party));
            container.add(createSpacer(6));
        }
        return container;
    }

    private JPanel buildOtherParty(PartyInfo party) {
        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(Styles.cardBackground);
        box.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(0, 0, 8, 0)));

        // Title stripe
        String labelText = party.label != null && !party.label.isEmpty() ? party.label : I18n.get("ksef.view.party.other");
        JTextField titleLabel = newLabelField(labelText, Styles.boldBodyFont);
        titleLabel.setForeground(Styles.highlightColor);
        titleLabel.setBackground(Styles.strongTextColor);
        titleLabel.setOpaque(true);
        titleLabel.setBorder(new EmptyBorder(4, 10, 4, 10));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Content
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Styles.cardBackground);
        content.setBorder(new EmptyBorder(8, 10, 0, 10));

        JTextArea nameArea = newWrappingArea(Styles.firstNonBlank(party.name, "—"), Styles.boldBodyFont);
        nameArea.setForeground(Styles.textColor);
        nameArea.setAlignmentX(Component.LEFT_ALIGNMENT);
        content.add(nameArea);

        // Show NIP, the no-ID marker or the internal ID
        String idText = null;
        // Only one identifier line is shown, in priority order: NIP first, then the no-ID marker,
        // then the internal ID. A NIP with prefix "X" and number "123" reads "NIP: X 123", and a
        // party with none of these gets no identifier line.
        if (party.nip != null && !party.nip.isEmpty()) {
            String prefix = party.nipPrefix != null ? party.nipPrefix + " " : "";
            idText = "NIP: " + prefix + party.nip;
        } else if (party.noId) {
            idText = I18n.get("ksef.view.party.no_id");
        } else if (party.internalId != null && !party.internalId.isEmpty()) {
            idText = "ID wewn.: " + party.internalId;
        }
        if (idText != null) {
            JTextField idLabel = newLabelField(idText, Styles.smallFont);
            idLabel.setForeground(Styles.textColor);
            idLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(idLabel);
        }

        if (party.address != null && !party.address.isEmpty()) {
            content.add(createSpacer(2));
            JTextField addrLabel = newLabelField(I18n.get("ksef.view.party.address"), Styles.boldSmallFont);
            addrLabel.setForeground(new Color(80, 90, 120));
            addrLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrLabel);
            JTextArea addrArea = newWrappingArea(party.address, Styles.smallFont);
            addrArea.setForeground(Styles.textColor);
            addrArea.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrArea);
        }

        box.add(titleLabel, BorderLayout.NORTH);
        box.add(content, BorderLayout.CENTER);
        return box;
    }

    // ── Invoice title with KSeF number and KSeF assignment date ──

    @SuppressWarnings("unused")
    private JPanel buildTitle() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 72));

        String invNumber = invoice != null ? invoice.invoiceNumber : Styles.firstNonBlank(header.invoiceNumber, "");
        String formType = invoice != null && invoice.formType != null ? invoice.formType : Styles.firstNonBlank(header.formCode, "VAT");
        formType = InvoiceParser.invoiceTypeName(formType);
        JTextField titleLabel = newLabelField(
                invNumber.isEmpty() ? I18n.format("ksef.view.invoice.title", formType)
                    : I18n.format("ksef.view.invoice.title.nr", formType, invNumber),
                Styles.titleFont);
        titleLabel.setForeground(Styles.textColor);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextField ksefLabel = newLabelField(I18n.format("ksef.view.invoice.ksef_nr", Styles.firstNonBlank(header.ksefNumber, "—")), Styles.smallFont);
        ksefLabel.setForeground(new Color(80, 90, 120));
        ksefLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextField assignLabel = newLabelField(
                invoice != null && invoice.issueDate != null
                        ? I18n.format("ksef.view.invoice.ksef_date", Styles.firstNonBlank(header.ksefDate, "—"))
                        : "",
                Styles.smallFont);
        assignLabel.setForeground(new Color(100, 110, 140));
        assignLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        panel.add(titleLabel);
        panel.add(createSpacer(4));
        panel.add(ksefLabel);
        panel.add(createSpacer(2));
        panel.add(assignLabel);
        return panel;
    }

    // ── Items table ──

    /** Format brutto or netto or both amounts for item row. */
    private String formatAmounts(double net, double gross) {
        // Zero counts as absent for both amounts. Net 100 and gross 123 give both formatted values
        // joined as "net / gross brutto", gross alone gets a " brutto" suffix, and if both are
        // zero the cell shows a dash, so a genuine zero amount also shows as a dash.
        boolean hasNet = net != 0;
        boolean hasGross = gross != 0;
        if (hasNet && hasGross) {
            return formatMoney(net) + " / " + formatMoney(gross) + " brutto";
        } else if (hasNet) {
            return formatMoney(net);
        } else if (hasGross) {
            return formatMoney(gross) + " brutto";
        }
        return "—";
    }

    /** Build classification string for item row. */
    private String formatLineAttributes(InvoiceLine line) {
        // Classification codes appear in a fixed order and are separated by "; ". For example, gtu
        // "X" and cn "Y" with the rest empty give "GTU: X; CN: Y", and a line with no codes gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        appendAttribute(sb, "GTU", line.gtu);
        appendAttribute(sb, "Procedura", line.procedure);
        appendAttribute(sb, "GTIN", line.gtin);
        appendAttribute(sb, "PKWiU", line.pkwiu);
        appendAttribute(sb, "CN", line.cn);
        appendAttribute(sb, "PKOB", line.pkob);
        return sb.length() == 0 ? "" : sb.toString();
    }

    private void appendAttribute(StringBuilder sb, String label, String value) {
        // Null and empty values are skipped, so an empty code never produces a dangling label.
        if (value == null || value.isEmpty()) return;
        // The separator is written only when something is already in the builder, so there is
        // never a leading "; ".
        if (sb.length() > 0) sb.append("; ");
        sb.append(label).append(": ").append(value);
    }

    private JPanel buildItemsTable() {
        // The card receives this preview, and the header and table are added to it directly below
        // instead of through a scroll pane.
        JPanel tableCard = new ItemsPanel(this, new BorderLayout());
        tableCard.setBackground(Styles.cardBackground);
        tableCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableCard.setBorder(new LineBorder(Styles.borderColor, 1));

        // With no parsed invoice, or an invoice with zero lines, a warning notice replaces the
        // table. The lines list itself is assumed non-null here.
        if (invoice == null || invoice.lines.isEmpty()) {
            JPanel emptyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            emptyPanel.setBackground(Styles.warningBackground);
            emptyPanel.setBorder(new EmptyBorder(4, 8, 4, 8));
            JTextField lbl = newLabelField(I18n.get("ksef.view.no_xml"), Styles.smallFont);
            lbl.setForeground(new Color(140, 100, 0));
            emptyPanel.add(lbl);
            tableCard.add(emptyPanel, BorderLayout.CENTER);
            return tableCard;
        }

        // Column visibility flags
        boolean hasDiscount = false, hasIndeks = false, hasKwotaVAT = false, hasClassification = false;
        // Optional columns are decided across all lines. One line with a non-zero discount adds
        // the discount column for every row, and the other rows then get blank cells.
        for (InvoiceLine line : invoice.lines) {
            if (line.discount != 0) hasDiscount = true;
            if (line.indexCode != null && !line.indexCode.isEmpty()) hasIndeks = true;
            if (line.vatAmount != 0) hasKwotaVAT = true;
            // && binds tighter than ||, so each pair forms a separate "non-null and non-empty"
            // test, and any one non-empty code turns the column on.
            if (line.gtu != null && !line.gtu.isEmpty() || line.procedure != null && !line.procedure.isEmpty()
                    || line.gtin != null && !line.gtin.isEmpty() || line.pkwiu != null && !line.pkwiu.isEmpty()
                    || line.cn != null && !line.cn.isEmpty() || line.pkob != null && !line.pkob.isEmpty()) hasClassification = true;
        }

        // Build column list
        java.util.List<ColumnSpec> cols = new ArrayList<>();
        // ColumnSpec holds the title, preferred width, alignment code and flexible flag read in
        // the loop further down. Lp and name are always the first two columns.
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.lp"), 40, 'C', false));
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.name"), 240, 'L', true));
        if (hasIndeks) {
            cols.add(new ColumnSpec(I18n.get("ksef.view.col.indeks"), 90, 'L', false));
        }
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.unit"), 50, 'C', false));
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.qty"), 55, 'R', false));
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.price_net"), 95, 'R', false));
        if (hasDiscount) {
            cols.add(new ColumnSpec(I18n.get("ksef.view.col.discount"), 80, 'R', false));
        }
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.vat_rate"), 70, 'C', false));
        if (hasKwotaVAT) {
            cols.add(new ColumnSpec(I18n.get("ksef.view.col.kwota_vat"), 85, 'R', false));
        }
        cols.add(new ColumnSpec(I18n.get("ksef.view.col.value_net"), 100, 'R', false));
        if (hasClassification) {
            cols.add(new ColumnSpec(I18n.get("ksef.view.col.klasyfikacja"), 110, 'L', false));
        }

        // Header names are taken from cols in the same order, so the model's column count always
        // matches the specs.
        String[] colNames = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++) colNames[i] = cols.get(i).title;

        DefaultTableModel model = new TextTableModel(this, colNames, 0);
        // Each row must add cells in exactly the same conditional order as the column specs above;
        // skipping or reordering one would shift every later value under the wrong header.
        for (InvoiceLine line : invoice.lines) {
            List<Object> row = new ArrayList<>();
            row.add(String.valueOf(line.lineNumber));
            row.add(Styles.firstNonBlank(line.name, "—"));
            if (hasIndeks) row.add(Styles.firstNonBlank(line.indexCode, ""));
            row.add(Styles.firstNonBlank(line.unit, ""));
            // Quantities go through formatNumber, so whole quantities print without decimals while
            // fractional ones use the money format.
            row.add(formatNumber(line.quantity));
            row.add(formatAmounts(line.priceNet, line.priceGross));
            // When the discount column exists, lines without a discount get an empty cell instead
            // of a formatted zero.
            if (hasDiscount) row.add(line.discount != 0 ? formatMoney(line.discount) : "");
            row.add(InvoiceParser.formatVatRate(line.vatRate));
            if (hasKwotaVAT) row.add(line.vatAmount != 0 ? formatMoney(line.vatAmount) : "");
            row.add(formatAmounts(line.netAmount, line.grossAmount));
            if (hasClassification) row.add(formatLineAttributes(line));
            model.addRow(row.toArray());
        }

        // The table is given this preview along with the model.
        AutoHeightTable table = new AutoHeightTable(this, model);
        table.setFont(Styles.smallFont);
        table.setForeground(Styles.textColor);
        table.setBackground(Styles.cardBackground);
        table.setGridColor(Styles.borderColor);
        table.setShowGrid(true);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);
        table.setIntercellSpacing(new Dimension(1, 1));
        // 24 px is the base row height; the name column uses its own wrapping renderer.
        table.setRowHeight(24);
        table.setFillsViewportHeight(false);
        // Width changes are absorbed by the last column, so the earlier columns keep their set
        // widths when the card resizes.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(true);
        table.getTableHeader().setBackground(Styles.headerBackground);
        table.getTableHeader().setForeground(Styles.strongTextColor);
        table.getTableHeader().setFont(Styles.boldSmallFont);
        table.getTableHeader().setBorder(new MatteBorder(0, 0, 1, 0, Styles.borderColor));
        // A zero preferred width leaves the header width to the BorderLayout, while the 28 px
        // height stays fixed.
        table.getTableHeader().setPreferredSize(new Dimension(0, 28));

        // One renderer per alignment is shared by all columns that use it; the padding on each
        // differs slightly so right-aligned numbers keep clear of the grid line.
        WrapTextCellRenderer nameRenderer = new WrapTextCellRenderer(this);

        DefaultTableCellRenderer alignRight = new DefaultTableCellRenderer();
        alignRight.setHorizontalAlignment(SwingConstants.RIGHT);
        alignRight.setBorder(new EmptyBorder(3, 6, 3, 8));

        DefaultTableCellRenderer alignLeft = new DefaultTableCellRenderer();
        alignLeft.setHorizontalAlignment(SwingConstants.LEFT);
        alignLeft.setBorder(new EmptyBorder(3, 8, 3, 6));

        DefaultTableCellRenderer alignCenter = new DefaultTableCellRenderer();
        alignCenter.setHorizontalAlignment(SwingConstants.CENTER);
        alignCenter.setBorder(new EmptyBorder(3, 6, 3, 6));

        // Flexible columns (only the name column) get a 120 px minimum. Fixed columns may range
        // from their preferred width to three times it; for example, Lp at 40 can be 40 to 120 px.
        for (int i = 0; i < cols.size(); i++) {
            ColumnSpec cs = cols.get(i);
            TableColumn col = table.getColumnModel().getColumn(i);
            col.setPreferredWidth(cs.width);
            if (cs.flexible) {
                col.setMinWidth(120);
            } else {
                col.setMinWidth(cs.width);
                col.setMaxWidth(cs.width * 3);
            }
            // Column index: 0=lp, 1=name, rest use spec
            if (i == 1) {
                col.setCellRenderer(nameRenderer);
            } else if (cs.alignment == 'R') {
                col.setCellRenderer(alignRight);
            } else if (cs.alignment == 'C') {
                col.setCellRenderer(alignCenter);
            } else {
                col.setCellRenderer(alignLeft);
            }
        }

        // A JTable shows its header automatically only inside a JScrollPane, so it is placed in
        // the card's NORTH slot by hand.
        tableCard.add(table.getTableHeader(), BorderLayout.NORTH);
        tableCard.add(table, BorderLayout.CENTER);

        // Let the name renderer measure every row once the table is laid out
        SwingUtilities.invokeLater(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                table.prepareRenderer(table.getCellRenderer(r, 1), r, 1);
            }
        });

        return tableCard;
    }

    // ── Total: Wartość razem (kwota brutto) ──

    private JPanel buildTotal() {
        // Total comes from the invoice's totalGross, or from the header grossAmount when there is
        // no parsed invoice.
        double total = invoice != null ? invoice.totalGross : header.grossAmount;
        String currency = invoice != null ? Styles.firstNonBlank(invoice.currency, "PLN") : Styles.firstNonBlank(header.currency, "PLN");

        // Right-aligned flow with zero gaps places the label and the amount flush against the
        // right edge, with the trailing space in the label as the only separator.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panel.setBackground(Styles.totalBackground);
        panel.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(10, 16, 10, 16)));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // 46 px maximum keeps the total bar at a fixed height inside the vertical stack.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 46));

        JTextField totalLabel = newLabelField(I18n.get("ksef.view.total") + " ", FontSupport.uiBoldFont(13f));
        totalLabel.setForeground(new Color(50, 60, 90));

        JTextField totalValue = newLabelField(formatMoney(total) + " " + currency, FontSupport.uiBoldFont(18f));
        totalValue.setForeground(Styles.strongTextColor);

        panel.add(totalLabel);
        panel.add(totalValue);
        return panel;
    }

    // ── VAT breakdown table ──

    private JPanel buildVatTable() {
        // The VAT card receives this preview; its header and table are added directly, like the
        // items card.
        JPanel tableCard = new VatPanel(this, new BorderLayout());
        tableCard.setBackground(Styles.cardBackground);
        tableCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        tableCard.setBorder(new LineBorder(Styles.borderColor, 1));

        String[] colNames = {
            I18n.get("ksef.view.vat.col.rate"), I18n.get("ksef.view.vat.col.net"), I18n.get("ksef.view.vat.col.vat"), I18n.get("ksef.view.vat.col.gross")
        };
        DefaultTableModel model = new ReadOnlyTableModel(this, colNames, 0);

        // Column totals are summed from the per-rate rows rather than read from
        // invoice.totalGross; for example, rows with net 100 and 50 give a total net of 150.
        double totalNet = 0, totalVat = 0, totalGross = 0;
        // vatSummaries is assumed non-null when an invoice exists. An empty list falls back to the
        // header branch just like a missing invoice.
        if (invoice != null && !invoice.vatSummaries.isEmpty()) {
            for (AmountSummary s : invoice.vatSummaries) {
                totalNet += s.netTotal;
                totalVat += s.vatTotal;
                totalGross += s.grossTotal;
                model.addRow(new Object[]{
                        Styles.firstNonBlank(s.label, "—"),
                        formatMoney(s.netTotal),
                        formatMoney(s.vatTotal),
                        formatMoney(s.grossTotal)});
            }
        } else {
            // No summaries: fall back to header totals
            totalNet = header.netAmount;
            totalVat = header.vatAmount;
            totalGross = header.grossAmount;
            model.addRow(new Object[]{
                    "—",
                    formatMoney(totalNet),
                    formatMoney(totalVat),
                    formatMoney(totalGross)});
        }

        // Totals row (added to the model before creating the table)
        int boldRow = model.getRowCount();
        model.addRow(new Object[]{
                I18n.get("ksef.view.vat.total"),
                formatMoney(totalNet),
                formatMoney(totalVat),
                formatMoney(totalGross)
        });

        HighlightTable table = new HighlightTable(this, model, boldRow);
        table.setForeground(Styles.textColor);
        table.setBackground(Styles.cardBackground);
        table.setGridColor(Styles.borderColor);
        table.setShowGrid(true);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(true);
        table.setIntercellSpacing(new Dimension(1, 1));
        table.setRowHeight(24);
        table.setFillsViewportHeight(false);
        // All columns share any width change proportionally, unlike the items table, which only
        // resizes its last column.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(true);
        table.getTableHeader().setBackground(Styles.headerBackground);
        table.getTableHeader().setForeground(Styles.strongTextColor);
        table.getTableHeader().setFont(Styles.boldSmallFont);
        table.getTableHeader().setBorder(new MatteBorder(0, 0, 1, 0, Styles.borderColor));
        table.getTableHeader().setPreferredSize(new Dimension(0, 28));

        DefaultTableCellRenderer alignRight = new DefaultTableCellRenderer();
        alignRight.setHorizontalAlignment(SwingConstants.RIGHT);
        alignRight.setBorder(new EmptyBorder(3, 6, 3, 12));

        DefaultTableCellRenderer alignLeft = new DefaultTableCellRenderer();
        alignLeft.setHorizontalAlignment(SwingConstants.LEFT);
        alignLeft.setBorder(new EmptyBorder(3, 12, 3, 6));

        // VAT rate column left-aligned
        table.getColumnModel().getColumn(0).setCellRenderer(alignLeft);
        table.getColumnModel().getColumn(0).setPreferredWidth(180);
        for (int i = 1; i <= 3; i++) {
            table.getColumnModel().getColumn(i).setCellRenderer(alignRight);
            table.getColumnModel().getColumn(i).setPreferredWidth(140);
        }

        tableCard.add(table.getTableHeader(), BorderLayout.NORTH);
        tableCard.add(table, BorderLayout.CENTER);
        return tableCard;
    }

    // ── Payment section ──

    private JPanel buildPaymentSection() {
        // Zero rows with two columns lets GridLayout add as many rows as needed. Every helper adds
        // exactly two components, so labels always fall in the left column and values in the
        // right.
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
                new LineBorder(Styles.borderColor, 1),
                new EmptyBorder(10, 12, 10, 12)));

        if (invoice != null) {
            // Paid status
            if ("1".equals(invoice.paymentStatus)) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.paid"), invoice.paidValue != null ? invoice.paidValue : I18n.get("ksef.view.yes"));
            } else if ("2".equals(invoice.paymentStatus)) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.paid"), I18n.get("ksef.view.no"));
            }
            // Payment info
            if (invoice.paymentInfo != null) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.info"), invoice.paymentInfo);
            }
            if (invoice.paymentDeadline != null) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.deadline"), invoice.paymentDeadline);
            }
            // Payment method details
            if (invoice.paymentMethod != null && !invoice.paymentMethod.isEmpty()) {
                // Method rows appear only for a non-empty method, and the description row only
                // alongside it.
                addLabeledRow(panel, I18n.get("ksef.view.payment.method"), InvoiceParser.paymentFormName(invoice.paymentMethod));
                if (invoice.paymentMethodDesc != null && !invoice.paymentMethodDesc.isEmpty()) {
                    addLabeledRow(panel, I18n.get("ksef.view.payment.method.desc"), invoice.paymentMethodDesc);
                }
            }
            // Attachment flag
            if (invoice.hasAttachment) {
                addLabeledRow(panel, I18n.get("ksef.view.attachment"), I18n.get("ksef.view.yes"));
            }
            // Bank info
            if (!invoice.bankAccounts.isEmpty()) {
                // A single account is labelled without a number, and several are numbered from 1,
                // so three accounts read "label 1", "label 2", "label 3".
                for (int i = 0; i < invoice.bankAccounts.size(); i++) {
                    String label = invoice.bankAccounts.size() == 1 ? I18n.get("ksef.view.payment.account") : (I18n.get("ksef.view.payment.account") + " " + (i + 1));
                    addLabeledRow(panel, label, invoice.bankAccounts.get(i));
                }
                // Bank name and SWIFT are shown only when at least one account exists, even if
                // they are set.
                if (invoice.bankName != null)
                    addLabeledRow(panel, I18n.get("ksef.view.payment.bank"), invoice.bankName);
                if (invoice.swiftCode != null)
                    addLabeledRow(panel, "SWIFT", invoice.swiftCode);
            }
            // Skonto & order no
            if (invoice.skonto != null) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.skonto"), invoice.skonto);
            }
            if (invoice.orderNumber != null) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.order_nr"), invoice.orderNumber);
            }
            // Empty row placeholder when nothing else shown
            if (panel.getComponentCount() == 0) {
                addLabeledRow(panel, I18n.get("ksef.view.payment.info"), "—");
            }
        } else {
            // Fallback from header data
            addLabeledRow(panel, I18n.get("ksef.view.payment.issue_date"), Styles.firstNonBlank(header.issueDate, "—"));
            addLabeledRow(panel, I18n.get("ksef.view.payment.ksef_date"), Styles.firstNonBlank(header.ksefDate, "—"));
            // Direction is derived from the header role: received or issued.
            addLabeledRow(panel, I18n.get("ksef.view.payment.direction"), header.isRoleReceived() ? I18n.get("ksef.view.payment.received") : I18n.get("ksef.view.payment.issued"));
        }

        return panel;
    }

    /**
     * Always adds exactly one label and one value, which keeps the GridLayout pairs in step; the
     * value is shown as passed, with no null fallback.
     */
    private void addLabeledRow(JPanel panel, String label, String value) {
        JTextField lblField = newLabelField(label, Styles.boldSmallFont);
        lblField.setForeground(new Color(80, 90, 120));
        JTextField valField = newLabelField(value, Styles.bodyFont);
        valField.setForeground(Styles.textColor);
        panel.add(lblField);
        panel.add(valField);
    }

    // ── Authorized party ──

    private JPanel buildAuthorizedSection() {
        // Only reached when authorizedParty is non-null, so the dereference below is covered by
        // the guard in buildPanel.
        AuthorizedParty ap = invoice.authorizedParty;
        JPanel box = new JPanel(new BorderLayout());
        box.setBackground(Styles.cardBackground);
        box.setBorder(new CompoundBorder(
            new LineBorder(Styles.borderColor, 1),
            new EmptyBorder(0, 0, 8, 0)));

        // The stripe title is derived from the role when one is set, otherwise the generic
        // authorized-party label.
        String title = ap.role != null ? InvoiceParser.roleName(ap.role) : I18n.get("ksef.view.party.authorized");
        JTextField titleLabel = newLabelField(title, Styles.boldBodyFont);
        titleLabel.setForeground(Styles.highlightColor);
        titleLabel.setBackground(Styles.strongTextColor);
        titleLabel.setOpaque(true);
        titleLabel.setBorder(new EmptyBorder(4, 10, 4, 10));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Styles.cardBackground);
        content.setBorder(new EmptyBorder(8, 10, 0, 10));

        // Name uses a single-line field here, unlike the wrapping area in the party boxes, and is
        // skipped entirely when it is null.
        if (ap.name != null) {
            JTextField nameLabel = newLabelField(ap.name, Styles.boldBodyFont);
            nameLabel.setForeground(Styles.textColor);
            nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(nameLabel);
        }
        if (ap.nip != null && !ap.nip.isEmpty()) {
            JTextField nipLabel = newLabelField("NIP: " + ap.nip, Styles.smallFont);
            nipLabel.setForeground(Styles.textColor);
            nipLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(nipLabel);
        }
        if (ap.address != null && !ap.address.isEmpty()) {
            content.add(createSpacer(2));
            JTextField addrLabel = newLabelField(I18n.get("ksef.view.party.address"), Styles.boldSmallFont);
            addrLabel.setForeground(new Color(80, 90, 120));
            addrLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrLabel);
            // The address is also a single-line field, so it does not wrap within the box.
            JTextField addrField = newLabelField(ap.address, Styles.smallFont);
            addrField.setForeground(Styles.textColor);
            addrField.setAlignmentX(Component.LEFT_ALIGNMENT);
            content.add(addrField);
        }

        box.add(titleLabel, BorderLayout.NORTH);
        box.add(content, BorderLayout.CENTER);
        return box;
    }

    private JPanel buildCorrectionSection() {
        // Same two-column grid as the payment section. The buildPanel guard ensures at least one
        // of number, KSeF number or reason exists, so at least one row is always added.
        JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
            new LineBorder(Styles.borderColor, 1),
            new EmptyBorder(8, 12, 8, 12)));

        // Rows follow a fixed order: original number, original KSeF number, original date, type
        // and reason. Each row appears only if its field is non-null.
        if (invoice.originalNumber != null) {
            addCorrectionRow(panel, I18n.get("ksef.view.correction.nr_original"), invoice.originalNumber);
        }
        if (invoice.originalKsefNumber != null) {
            addCorrectionRow(panel, I18n.get("ksef.view.correction.ksef_original"), invoice.originalKsefNumber);
        }
        if (invoice.originalDate != null) {
            addCorrectionRow(panel, I18n.get("ksef.view.correction.date_original"), invoice.originalDate);
        }
        if (invoice.correctionType != null) {
            addCorrectionRow(panel, I18n.get("ksef.view.correction.type"), InvoiceParser.correctionName(invoice.correctionType));
        }
        if (invoice.correctionReason != null) {
            addCorrectionRow(panel, I18n.get("ksef.view.correction.reason"), invoice.correctionReason);
        }
        return panel;
    }

    /**
     * Each flag is rendered only when its value is exactly "1", so null or any other code adds
     * nothing.
     */
    private JPanel buildAnnotations() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Styles.sectionBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
            new LineBorder(Styles.borderColor, 1),
            new EmptyBorder(8, 12, 8, 12)));

        if ("1".equals(invoice.cashBasis)) addAnnotation(panel, I18n.get("ksef.view.adn.kasowa"));
        if ("1".equals(invoice.selfBilling)) addAnnotation(panel, I18n.get("ksef.view.adn.samofakturowanie"));
        if ("1".equals(invoice.reverseCharge)) addAnnotation(panel, I18n.get("ksef.view.adn.odwrotne"));
        if ("1".equals(invoice.splitPayment)) addAnnotation(panel, I18n.get("ksef.view.adn.mpp"));
        // The exemption line appends its reason after a dash when the reason is non-empty, for
        // example "label — reason".
        if ("1".equals(invoice.exemptionFlag)) {
            String text = I18n.get("ksef.view.adn.zwolnienie");
            if (invoice.exemptionReason != null && !invoice.exemptionReason.isEmpty()) {
                text += " — " + invoice.exemptionReason;
            }
            addAnnotation(panel, text);
        }
        if ("1".equals(invoice.newMeans)) addAnnotation(panel, I18n.get("ksef.view.adn.nowe_srodki"));
        if ("1".equals(invoice.marginScheme)) addAnnotation(panel, I18n.get("ksef.view.adn.marza"));
        if ("1".equals(invoice.art23)) addAnnotation(panel, I18n.get("ksef.view.adn.p23"));

        return panel;
    }

    /**
     * Prefixes a bullet and adds 2 px of vertical padding, which spaces the stacked annotation
     * lines.
     */
    private void addAnnotation(JPanel panel, String text) {
        JTextField lbl = newLabelField("● " + text, Styles.smallFont);
        lbl.setForeground(Styles.textColor);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        lbl.setBorder(new EmptyBorder(2, 0, 2, 0));
        panel.add(lbl);
    }

    /**
     * Appends a colon to the label and substitutes a dash for a null value.
     */
    private void addCorrectionRow(JPanel panel, String label, String value) {
        JTextField lblField = newLabelField(label + ":", Styles.boldSmallFont);
        lblField.setForeground(new Color(80, 90, 120));
        JTextField valField = newLabelField(value != null ? value : "—", Styles.smallFont);
        valField.setForeground(Styles.textColor);
        panel.add(lblField);
        panel.add(valField);
    }

    // ── Registries ──

    private JPanel buildRegistries() {
        // Fixed label and value pairs in display order: KRS, REGON, BDO.
        String[][] reg = {
            {"KRS", invoice.krsNumber},
            {"REGON", invoice.regonNumber},
            {"BDO", invoice.bdoNumber}
        };
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new LineBorder(Styles.borderColor, 1));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipady = 3;

        int col = 0;
        for (String[] r : reg) {
            // Null or empty numbers are skipped without taking a grid column, so present entries
            // pack to the left.
            if (r[1] == null || r[1].isEmpty()) continue;
            gbc.gridx = col;
            gbc.weightx = 0;
            JPanel cell = new JPanel(new BorderLayout());
            cell.setBackground(Styles.cardBackground);
            // Only cells after the first get a left divider. For example, with only REGON and BDO,
            // REGON sits at column 0 with no divider and BDO at column 1 with one.
            cell.setBorder(new MatteBorder(0, col > 0 ? 1 : 0, 0, 0, Styles.borderColor));

            JTextField label = newLabelField(r[0], Styles.boldSmallFont);
            label.setForeground(Styles.strongTextColor);
            label.setBackground(Styles.headerBackground);
            label.setOpaque(true);
            label.setBorder(new EmptyBorder(3, 12, 3, 12));
            label.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));

            JTextField value = newLabelField(r[1], Styles.smallFont);
            value.setForeground(Styles.textColor);
            value.setBackground(Styles.cardBackground);
            value.setOpaque(true);
            value.setBorder(new EmptyBorder(3, 12, 3, 12));

            cell.add(label, BorderLayout.NORTH);
            cell.add(value, BorderLayout.CENTER);

            panel.add(cell, gbc);
            col++;
        }

        // Add horizontal glue to push cells left
        if (col > 0) {
            gbc.gridx = col;
            gbc.weightx = 1.0;
            JPanel glue = new JPanel();
            glue.setBackground(Styles.cardBackground);
            panel.add(glue, gbc);
        }

        return panel;
    }

    // ── Footer ──

    private JPanel buildFooter() {
        // Caption at the top and the footer text below it, filling the centre.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Styles.sectionBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
            new LineBorder(Styles.borderColor, 1),
            new EmptyBorder(8, 12, 8, 12)));

        JTextField label = newLabelField(I18n.get("ksef.view.footer.title"), Styles.boldSmallFont);
        label.setForeground(new Color(80, 90, 120));

        // A plain JTextArea with word wrap, rather than newWrappingArea, painted in the section
        // background so it blends into the box.
        JTextArea text = new JTextArea(invoice.footerText);
        text.setFont(Styles.smallFont);
        text.setForeground(Styles.textColor);
        text.setBackground(Styles.sectionBackground);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setBorder(new EmptyBorder(4, 0, 0, 0));

        panel.add(label, BorderLayout.NORTH);
        panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    // ── Additional descriptions (Dodatkowy_Opis) ──

    private JPanel buildAdditionalDescriptions() {
        // One row per entry in the map's own iteration order, with the key plus a colon on the
        // left and the wrapping value filling the rest.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Styles.sectionBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
            new LineBorder(Styles.borderColor, 1),
            new EmptyBorder(8, 12, 8, 12)));

        for (Map.Entry<String, String> entry : invoice.additionalDescriptions.entrySet()) {
            JPanel row = new JPanel(new BorderLayout(8, 0));
            row.setBackground(Styles.sectionBackground);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

            JTextField lbl = newLabelField(entry.getKey() + ":", Styles.boldSmallFont);
            lbl.setForeground(new Color(80, 90, 120));
            lbl.setBackground(Styles.sectionBackground);

            // A null value becomes an empty string, so the row still shows its key.
            JTextArea val = new JTextArea(entry.getValue() != null ? entry.getValue() : "");
            val.setFont(Styles.smallFont);
            val.setForeground(Styles.textColor);
            val.setBackground(Styles.sectionBackground);
            val.setEditable(false);
            val.setLineWrap(true);
            val.setWrapStyleWord(true);
            val.setBorder(new EmptyBorder(0, 0, 0, 0));

            row.add(lbl, BorderLayout.WEST);
            row.add(val, BorderLayout.CENTER);
            panel.add(row);
        }
        return panel;
    }

    // ── Internal notes ──

    private JPanel buildInternalNotes() {
        // Each field is hidden only when its property is exactly "false"; a missing property or
        // any other value, including "FALSE", leaves it shown, because equals is case-sensitive.
        boolean showRozliczenie = !"false".equals(AppConfig.config.getProperty("ksef.print.rozliczenie", "true"));
        boolean showPrzypisano = !"false".equals(AppConfig.config.getProperty("ksef.print.przypisano", "true"));
        boolean showKategoria  = !"false".equals(AppConfig.config.getProperty("ksef.print.kategoria", "true"));
        boolean showNotatka    = !"false".equals(AppConfig.config.getProperty("ksef.print.notatka", "true"));

        Categories cats = null;
        // Any failure creating Categories is swallowed and leaves cats null, which hides the
        // category row instead of breaking the whole preview.
        try { cats = new Categories(RepositoryFactory.getInstance()); } catch (Exception ignored) {}

        // Index 0 is treated as unset; only positive indices produce a row, and status and
        // assignee also require a non-null styler.
        boolean hasRozliczenie = showRozliczenie && styler != null && header.statusIndex > 0;
        boolean hasPrzypisano  = showPrzypisano && styler != null && header.assigneeIndex > 0;
        boolean hasKategoria   = showKategoria && cats != null && header.categoryIndex > 0;
        boolean hasNotatka     = showNotatka && header.note != null && !header.note.trim().isEmpty();

        if (!hasRozliczenie && !hasPrzypisano && !hasKategoria && !hasNotatka) {
            // An empty panel signals "nothing to show"; buildPanel checks its component count and
            // then skips both the spacer and the section header.
            return new JPanel();
        }

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Styles.internalBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        panel.setBorder(new CompoundBorder(
                new LineBorder(new Color(210, 205, 180), 1),
                new EmptyBorder(10, 14, 10, 14)));

        GridBagConstraints gc = new GridBagConstraints();
        // Shared constraints are reused for every cell, so each row below sets gridx, gridy and
        // weightx explicitly before adding.
        gc.insets = new Insets(3, 8, 3, 8);
        gc.anchor = GridBagConstraints.WEST;

        int y = 0;

        gc.gridx = 0; gc.gridy = y++;
        // The title spans both columns, and gridwidth is reset to 1 straight after, before the
        // label and value rows.
        gc.gridwidth = 2;
        JTextField title = newLabelField(I18n.get("ksef.view.internal.title"), FontSupport.uiBoldFont(10f));
        title.setForeground(new Color(120, 115, 80));
        panel.add(title, gc);
        gc.gridwidth = 1;

        if (hasRozliczenie) {
            // Label column weight 0 and value column weight 1 give the spare width to the values.
            // y advances once per row, so rows stay contiguous whatever combination is shown.
            gc.gridx = 0; gc.gridy = y; gc.weightx = 0;
            panel.add(newLabelField(I18n.get("ksef.col.rozliczenie") + ":", Styles.boldSmallFont), gc);
            gc.gridx = 1; gc.weightx = 1;
            // Spaces on both sides pad the status text so its coloured background extends past the
            // letters.
            JTextField statusVal = newLabelField("  " + styler.getStatus(header.statusIndex) + "  ", Styles.boldSmallFont);
            statusVal.setBackground(styler.getStatusColor(header.statusIndex));
            statusVal.setForeground(styler.getStatusTextColor(header.statusIndex));
            statusVal.setOpaque(true);
            panel.add(statusVal, gc);
            y++;
        }

        if (hasPrzypisano) {
            gc.gridx = 0; gc.gridy = y; gc.weightx = 0;
            panel.add(newLabelField(I18n.get("ksef.col.przypisano") + ":", Styles.boldSmallFont), gc);
            gc.gridx = 1; gc.weightx = 1;
            panel.add(newLabelField(styler.getAssignee(header.assigneeIndex), Styles.bodyFont), gc);
            y++;
        }

        if (hasKategoria) {
            gc.gridx = 0; gc.gridy = y; gc.weightx = 0;
            panel.add(newLabelField(I18n.get("ksef.col.kategoria") + ":", Styles.boldSmallFont), gc);
            gc.gridx = 1; gc.weightx = 1;
            panel.add(newLabelField(cats.getCategory(header.categoryIndex), Styles.bodyFont), gc);
            y++;
        }

        if (hasNotatka) {
            gc.gridx = 0; gc.gridy = y; gc.weightx = 0;
            // NORTHWEST keeps the note label at the top beside a multi-line note, and HORIZONTAL
            // fill gives the area the column width it needs to wrap.
            gc.anchor = GridBagConstraints.NORTHWEST;
            panel.add(newLabelField(I18n.get("ksef.col.notatka") + ":", Styles.boldSmallFont), gc);
            gc.gridx = 1; gc.weightx = 1;
            gc.fill = GridBagConstraints.HORIZONTAL;
            JTextArea notaArea = new JTextArea(header.note);
            notaArea.setFont(Styles.bodyFont);
            notaArea.setForeground(Styles.textColor);
            notaArea.setBackground(Styles.internalBackground);
            notaArea.setEditable(false);
            notaArea.setLineWrap(true);
            notaArea.setWrapStyleWord(true);
            notaArea.setBorder(null);
            notaArea.setMargin(new Insets(0, 0, 0, 0));
            panel.add(notaArea, gc);
            // Fill and anchor are restored so the shared constraints return to their defaults for
            // any rows added after the note.
            gc.fill = GridBagConstraints.NONE;
            gc.anchor = GridBagConstraints.WEST;
        }

        return panel;
    }

    // ── Helpers ──

    /** Section header with underline stripe. */
    private JPanel buildSectionHeader(String text) {
        // The label sits in WEST, so the underline spans only the text width, and the 26 px
        // maximum keeps the header from growing.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Styles.cardBackground);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));

        JTextField label = newLabelField(text, Styles.boldBodyFont);
        label.setForeground(Styles.textColor);
        label.setBorder(new MatteBorder(0, 0, 1, 0, Styles.textColor));

        panel.add(label, BorderLayout.WEST);
        return panel;
    }

    /** Creates a label-like text field with the given font. */
    private static JTextField newLabelField(String text, Font font) {
        // Every single-line text element in the card goes through here, wrapped in a LabelField
        // with the given font.
        JTextField tf = new LabelField(text);
        tf.setFont(font);
        return tf;
    }

    /** Multi-line, non-editable, transparent text area that wraps at word boundaries. */
    private static JTextArea newWrappingArea(String text, Font font) {
        // A null text becomes an empty string. Non-opaque with a fully transparent background lets
        // the parent colour show through, and the black foreground is a default that callers
        // replace.
        JTextArea ta = new WrappingTextArea2(text != null ? text : "");
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setOpaque(false);
        ta.setBorder(null);
        ta.setFont(font);
        ta.setMargin(new Insets(0, 0, 0, 0));
        ta.setForeground(java.awt.Color.BLACK);
        ta.setBackground(new java.awt.Color(0, 0, 0, 0));
        ta.setFocusable(true);
        ta.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR));
        return ta;
    }

    private static Component createSpacer(int h) {
        // A zero-width rigid area adds a fixed vertical gap of h pixels inside a BoxLayout stack.
        return Box.createRigidArea(new Dimension(0, h));
    }

    private static String formatMoney(double value) {
        // Every money value in the card uses the shared Styles.amountFormat, so they share one
        // pattern.
        return Styles.amountFormat.format(value);
    }

    private static String formatNumber(double value) {
        // Whole values print as longs without decimals, so 3.0 gives "3", while 2.5 falls through
        // to the money format.
        if (value == Math.floor(value)) return String.valueOf((long) value);
        return Styles.amountFormat.format(value);
    }

    private Color colorFor(int idx) {
        return styler != null ? styler.getStatusColor(idx) : new Color(235, 238, 248);
    }

    // ── Printable ──

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        // Everything is scaled onto a single page
        if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

        // Works on a copy of the graphics so the rendering hints, translation and scale do not
        // leak back to the caller; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        // Moves the origin to the printable area so printer margins are respected.
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        Dimension pref = getPreferredSize();
        if (pref.width > 0 && pref.height > 0) {
            // Uses one scale for both axes, the smaller ratio, so the whole page fits while
            // keeping its proportions. For example, a 468×648 printable area and an 820×1640
            // preferred size give min(0.571, 0.395) = 0.395. A panel smaller than the page is
            // enlarged.
            double scale = Math.min(pageFormat.getImageableWidth() / pref.width,
                    pageFormat.getImageableHeight() / pref.height);
            g2.scale(scale, scale);
        }
        // The white fill uses the panel's actual size in scaled coordinates, so the printed
        // background does not pick up the screen panel colour.
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        // Painting through paint draws the border and all children into the scaled graphics.
        paint(g2);
        g2.dispose();
        // Only page index 0 ever reports PAGE_EXISTS, so a print job stops after one page.
        return Printable.PAGE_EXISTS;
    }
}
