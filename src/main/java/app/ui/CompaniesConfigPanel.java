/*
 * Swing panel for editing a list of KsefConfig company entries, with a company list on the left
 * and a detail form on the right. The list row index is the shared key: selecting a row loads that
 * entry into the form through showCompany, and saveCurrent writes the form back into the entry at
 * the selected index. Save, add, move, delete-invoices and getCompanies all call saveCurrent
 * first, so form edits reach the entry before the list changes. Some actions also reach the
 * repository: removing an entry deletes its stored invoices, changing the fetch-from date clears
 * fetch state, and the delete button removes invoices up to a picked date, with changeListener
 * told the affected nip. The connection test runs on a background thread and reports back on the
 * event thread.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import app.invoices.KsefConfig;
import app.solsatra.KsefApiClient;
import app.log.AppLogger;
import app.log.FontSupport;
import app.log.IconFactory;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import license.LicenseManager;
import main.AppConfig;
import main.I18n;

/**
 * Panel konfiguracji companies.
 *
 * Uklad: lista firm po lewej, formularz po prawej.
 * Klikniecie firmy na liscie pokazuje jej dane w formularzu.
 */
public class CompaniesConfigPanel extends JPanel {

    /**
     * Working copy of the entries; position i matches row i of listModel and companyList, and
     * refreshList rebuilds the model after every structural change. The KsefConfig objects
     * themselves are shared with the caller's list, so saveCurrent changes are visible there too.
     */
    final List<KsefConfig> companies;

    // Kafelki firm
    private final DefaultListModel<String> listModel = new DefaultListModel<>();
    /**
     * The list holds only display names; code reaches the matching KsefConfig through the selected
     * index into companies.
     */
    private final JList<String> companyList = new JList<>(listModel);
    private final JTextField nameField = new JTextField(22);
    private final JTextField nipField = new JTextField(22);
    private final JTextField tokenField = new JTextField(22);
    /**
     * Created in buildDetailPanel, so it is null until the form has been built.
     */
    private JLabel testResultLabel;
    /**
     * Assigned in buildDetailPanel; updateState checks it for null.
     */
    private JPanel formPanel;
    private final JLabel hintLabel = new JLabel();
    /**
     * Not editable by typing; its text comes from the date picker, from showCompany, or from the
     * default set when the no-limit box is unticked, always in yyyy-MM-dd form.
     */
    private final JTextField fetchFromField = new JTextField(10);
    private final javax.swing.JButton fetchFromButton = new javax.swing.JButton(IconFactory.calendar(16));
    /**
     * Ticked means the entry is stored with fetchFrom = null; unticked means the date in
     * fetchFromField is used.
     */
    private final JCheckBox noLimitCheck = new JCheckBox();
    /**
     * The three subject boxes and authorizedCheck map, in showCompany and saveCurrent, to
     * syncIssued (subject1), syncReceived (subject2), syncThird (subject3) and syncAuthorized.
     */
    private final JCheckBox subject1Check = new JCheckBox();
    private final JCheckBox subject2Check = new JCheckBox();
    private final JCheckBox subject3Check = new JCheckBox();
    private final JCheckBox authorizedCheck = new JCheckBox();
    /**
     * Holds the cut-off date for invoice deletion; it is never stored in KsefConfig and is cleared
     * whenever an entry is shown or a deletion finishes.
     */
    private final JTextField deleteUpToField = new JTextField(10);
    private final javax.swing.JButton deleteUpToButton = new javax.swing.JButton(IconFactory.calendarError(16));
    private final javax.swing.JButton deleteInvoicesButton = new javax.swing.JButton();

    // --- Kolory z biezacego motywu, pobierane przy ladowaniu klasy ---
    static Color PRIMARY;
    static Color SECONDARY;
    static Color LABEL_COLOR;
    static Color HINT_COLOR;
    private static Color ADD_EMERALD;
    private static Color DANGER_RED;
    private static Color WARNING_ORANGE;
    private static Color BORDER_GRAY;
    static Color SAVE_TEXT;

    static {
        // Theme colours are read once, when the class is loaded; every panel built afterwards uses
        // these same values.
        Theme theme = ThemeHolder.current();
        PRIMARY        = theme.borderStrong();
        SECONDARY      = theme.menuBackground();
        LABEL_COLOR    = theme.tabInactiveText();
        HINT_COLOR     = theme.disabledText();
        ADD_EMERALD    = theme.accent();
        DANGER_RED     = theme.danger();
        WARNING_ORANGE = theme.warningText();
        BORDER_GRAY    = theme.gridLine();
        SAVE_TEXT      = theme.buttonText();
    }

    public CompaniesConfigPanel(List<KsefConfig> initialCompanies) {
        // Copying into a new ArrayList lets add, remove and move change this panel's list without
        // changing the caller's list structure.
        this.companies = new ArrayList<>(initialCompanies);
        buildUi();
        // With at least one entry the first row is selected, loaded and the form enabled; with
        // none, the form stays disabled and the select hint shows.
        if (!companies.isEmpty()) {
            companyList.setSelectedIndex(0);
            showCompany(0);
            updateState(true);
        } else {
            updateState(false);
        }

    }

    private java.util.function.Consumer<String> changeListener;

    /** Callback wywolywane po usunieciu firmy lub skasowaniu jej faktur. Przekazuje NIP tej firmy. */
    public void setChangeListener(java.util.function.Consumer<String> listener) {
        // Only one listener is kept; a new call replaces the previous one, and null turns
        // notifications off.
        this.changeListener = listener;
    }

    /**
     * Zbiera biezace dane z formularza i zwraca liste skonfigurowanych firm.
     */
    public java.util.List<KsefConfig> getCompanies() {
        // Flushing the form first means the returned list includes edits the user has not saved
        // with the Save button.
        saveCurrent();
        // The returned view is read-only but backed by the live list, so later changes in the
        // panel show through it.
        return java.util.Collections.unmodifiableList(companies);
    }

    // --- Budowanie UI ---

    private void buildUi() {
        setLayout(new BorderLayout(10, 0));
        setBorder(new EmptyBorder(12, 12, 12, 12));

        // Lewa: lista firm (fixed width)
        JPanel leftPanel = new JPanel(new BorderLayout(0, 6));
        // Height 0 lets BorderLayout stretch the column vertically while the width stays at 210.
        leftPanel.setPreferredSize(new Dimension(210, 0));

        JLabel headerLabel = new JLabel(I18n.get("ksef.companies.header").toUpperCase());
        headerLabel.setFont(FontSupport.uiBoldFont(10));
        headerLabel.setForeground(LABEL_COLOR);
        headerLabel.setBorder(new EmptyBorder(0, 2, 6, 0));
        leftPanel.add(headerLabel, BorderLayout.NORTH);

        companyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Fixed row height gives each FirmCellRenderer tile the same 42 px without measuring every
        // cell.
        companyList.setFixedCellHeight(42);
        companyList.setCellRenderer(new FirmCellRenderer(this));
        companyList.addListSelectionListener(e -> {
            // Skipping adjusting events handles only the final selection of a click or drag.
            if (!e.getValueIsAdjusting()) {
                int idx = companyList.getSelectedIndex();
                // Switching rows does not call saveCurrent, so unsaved form edits are replaced by
                // the newly selected entry; a cleared selection (-1) disables the form and shows
                // the hint.
                updateState(idx >= 0);
                if (idx >= 0) showCompany(idx);
            }
        });
        JScrollPane scroll = new JScrollPane(companyList);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        leftPanel.add(scroll, BorderLayout.CENTER);

        leftPanel.add(buildListButtons(), BorderLayout.SOUTH);

        add(leftPanel, BorderLayout.WEST);

        // Prawa: formularz
        add(buildDetailPanel(), BorderLayout.CENTER);

        // Fills the list without selecting anything; the constructor makes the first selection.
        refreshList(-1);
    }

    private JPanel buildListButtons() {
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        btns.setBorder(new EmptyBorder(6, 0, 0, 0));

        // The + and - prefixes are part of the button text, in front of the translated labels.
        JButton addBtn = createToolButton("+" + I18n.get("ksef.company.btn.add"), ADD_EMERALD);
        JButton removeBtn = createToolButton("-" + I18n.get("ksef.company.btn.remove"), DANGER_RED);
        JButton upBtn = createToolButton("\u2191", WARNING_ORANGE);
        JButton downBtn = createToolButton("\u2193", WARNING_ORANGE);

        addBtn.addActionListener(e -> addCompany());
        removeBtn.addActionListener(e -> removeCompany());
        upBtn.addActionListener(e -> moveUp());
        downBtn.addActionListener(e -> moveDown());

        btns.add(addBtn);
        btns.add(removeBtn);
        btns.add(upBtn);
        btns.add(downBtn);
        return btns;
    }

    /**
     * Shared style for the four list buttons; only text and foreground colour differ.
     */
    private static JButton createToolButton(String text, Color color) {
        JButton btn = new JButton(text);
        btn.setFont(AppConfig.boldFont(10f));
        btn.setForeground(color);
        btn.setFocusPainted(false);
        btn.setMargin(new Insets(4, 8, 4, 8));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return btn;
    }

    private JPanel buildDetailPanel() {
        JPanel outer = new JPanel(new BorderLayout(0, 10));
        // Rounded outline plus 16 px padding frames the whole detail area, hint included.
        outer.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(BORDER_GRAY, 1, true),
                new EmptyBorder(16, 16, 16, 16)));

        // Hint label (visible when no company selected)
        hintLabel.setText(I18n.get("ksef.company.select_hint"));
        hintLabel.setFont(FontSupport.uiItalicFont(12));
        hintLabel.setForeground(HINT_COLOR);
        hintLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Formularz
        tokenField.setFont(FontSupport.monoFont(11));

        // Data "pobieraj od" - kalendarz + checkbox "bez limitu"
        fetchFromField.setFont(FontSupport.uiFont(12));
        // Non-editable so the date can only be set through the calendar popup, which always writes
        // yyyy-MM-dd.
        fetchFromField.setEditable(false);
        fetchFromField.setToolTipText(I18n.get("ksef.company.fetchFrom.tooltip"));
        fetchFromButton.setFont(AppConfig.plainFont(13));
        fetchFromButton.setFocusPainted(false);
        fetchFromButton.setMargin(new Insets(2, 6, 2, 6));
        fetchFromButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        fetchFromButton.setToolTipText("Wybierz dat\u0119 z kalendarza");
        fetchFromButton.addActionListener(e -> openDatePicker());

        noLimitCheck.setText(I18n.get("ksef.company.fetchFrom.nolimit"));
        noLimitCheck.setFont(FontSupport.uiFont(11));
        noLimitCheck.setSelected(false);
        // When the box is ticked, the date field and button are disabled; when unticked, they are
        // enabled and, if the field is empty, filled with the first day of the previous month, for
        // example any March date gives the first of February and any January date gives the first
        // of December of the year before.
        noLimitCheck.addActionListener(e -> {
            // noLimit is true when the box is unticked, which is the case where the date controls
            // are enabled.
            boolean noLimit = !noLimitCheck.isSelected();
            fetchFromField.setEnabled(noLimit);
            fetchFromButton.setEnabled(noLimit);
            if (noLimit && fetchFromField.getText().isEmpty()) {
                java.time.LocalDate def = java.time.LocalDate.now().minusMonths(1).withDayOfMonth(1);
                fetchFromField.setText(def.toString());
            }
        });
        // Domyslnie data od = pierwszy dzien poprzedniego miesiaca, checkbox "bez limitu" odznaczony (edytowalny)
        fetchFromField.setEnabled(true);
        fetchFromButton.setEnabled(true);
        {
            // Default shown before any entry is selected; showCompany replaces it as soon as a row
            // is loaded.
            java.time.LocalDate now = java.time.LocalDate.now().minusMonths(1).withDayOfMonth(1);
            fetchFromField.setText(now.toString());
        }

        // Data "kasuj do" - kalendarz + przycisk usuwania faktur
        deleteUpToField.setFont(FontSupport.uiFont(12));
        deleteUpToField.setEditable(false);
        deleteUpToField.setToolTipText(I18n.get("ksef.company.deleteUpTo.tooltip"));
        deleteUpToButton.setFont(AppConfig.plainFont(13));
        deleteUpToButton.setFocusPainted(false);
        deleteUpToButton.setMargin(new Insets(2, 6, 2, 6));
        deleteUpToButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        deleteUpToButton.setToolTipText(I18n.get("ksef.company.deleteUpTo.pick"));
        // The deletion date uses the same popup as the fetch date, aimed at the other field and
        // button.
        deleteUpToButton.addActionListener(e -> showDatePicker(deleteUpToField, deleteUpToButton));


        deleteInvoicesButton.setText(I18n.get("ksef.company.deleteInvoices"));
        deleteInvoicesButton.setFont(FontSupport.uiFont(12));
        deleteInvoicesButton.setFocusPainted(false);
        deleteInvoicesButton.setForeground(DANGER_RED);
        deleteInvoicesButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        deleteInvoicesButton.addActionListener(e -> deleteInvoices());

        // The single GridBagConstraints object is mutated row after row, so each row must set
        // every gridx, gridwidth and weightx it relies on rather than inherit them.
        formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 4, 5, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;

        int row = 0;
        addFormRow(formPanel, gc, row++, I18n.get("ksef.company.name"), nameField);
        addFormRow(formPanel, gc, row++, I18n.get("ksef.config.nip"), nipField);
        addFormRow(formPanel, gc, row++, I18n.get("ksef.config.token"), tokenField);

        // Przycisk testu polaczenia (z etykieta wyniku obok)
        gc.gridx = 1; gc.gridy = row++; gc.weightx = 1.0; gc.gridwidth = 1;
        // The test button sits in column 1, under the input fields, with its result label beside
        // it.
        JPanel testRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        testRow.setOpaque(false);
        JButton testBtn = new JButton(I18n.get("ksef.company.test"));
        // A single space keeps the label's height in the layout while no result is shown.
        testResultLabel = new JLabel(" ");
        testResultLabel.setFont(FontSupport.uiFont(11));
        testBtn.addActionListener(e -> testConnection());
        testRow.add(testBtn);
        testRow.add(testResultLabel);
        formPanel.add(testRow, gc);

        // Hint
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2; gc.weightx = 1.0;
        // HTML lets the hint wrap and show small grey italic text inside a plain JLabel.
        formPanel.add(new JLabel("<html><font size='2' color='gray'><i>" +
            I18n.get("ksef.company.hint") + "</i></font></html>"), gc);

        // Reset so the next rows do not inherit the two-column span.
        gc.gridwidth = 1;

        // Separator
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(new JSeparator(), gc);
        gc.gridwidth = 1;

        // Data od (pobieranie z KSeF)
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0; gc.gridwidth = 1;
        JLabel fetchFromLabel = new JLabel(I18n.get("ksef.company.fetchFrom"));
        fetchFromLabel.setFont(FontSupport.uiFont(12));
        fetchFromLabel.setForeground(LABEL_COLOR);
        formPanel.add(fetchFromLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        JPanel fetchRow = new JPanel(new BorderLayout(4, 0));
        fetchRow.setOpaque(false);
        fetchRow.add(fetchFromField, BorderLayout.CENTER);
        fetchRow.add(fetchFromButton, BorderLayout.EAST);
        formPanel.add(fetchRow, gc);
        // The label and the date row share one grid row, so row advances only after both are
        // placed.
        row++;
        // Checkbox "bez limitu" pod polem daty
        gc.gridx = 1; gc.gridy = row++; gc.weightx = 1; gc.gridwidth = 1;
        formPanel.add(noLimitCheck, gc);

        // Separator
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2; gc.weightx = 1;
        formPanel.add(new JSeparator(), gc);
        gc.gridwidth = 1;

        // Sekcja synchronizacji - checkboxy stron faktury
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        JLabel syncLabel = new JLabel(I18n.get("ksef.company.fetch.section"));
        syncLabel.setFont(FontSupport.uiBoldFont(11));
        syncLabel.setForeground(LABEL_COLOR);
        formPanel.add(syncLabel, gc);

        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(new JLabel("<html><font size='2' color='gray'><i>" +
            I18n.get("ksef.company.fetch.hint") + "</i></font></html>"), gc);

        // On screen the received option (subject2) is listed before issued (subject1), then
        // subject3, then authorized.
        subject2Check.setText(I18n.get("ksef.company.fetch.subject2"));
        subject2Check.setFont(FontSupport.uiFont(12));
        subject2Check.setToolTipText(I18n.get("ksef.company.fetch.subject2.tooltip"));
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(subject2Check, gc);

        subject1Check.setText(I18n.get("ksef.company.fetch.subject1"));
        subject1Check.setFont(FontSupport.uiFont(12));
        subject1Check.setToolTipText(I18n.get("ksef.company.fetch.subject1.tooltip"));
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(subject1Check, gc);

        subject3Check.setText(I18n.get("ksef.company.fetch.subject3"));
        subject3Check.setFont(FontSupport.uiFont(12));
        subject3Check.setToolTipText(I18n.get("ksef.company.fetch.subject3.tooltip"));
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(subject3Check, gc);

        authorizedCheck.setText(I18n.get("ksef.company.fetch.authorized"));
        authorizedCheck.setFont(FontSupport.uiFont(12));
        authorizedCheck.setToolTipText(I18n.get("ksef.company.fetch.authorized.tooltip"));
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        formPanel.add(authorizedCheck, gc);


        gc.gridwidth = 1;

        // Separator
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2; gc.weightx = 1;
        formPanel.add(new JSeparator(), gc);
        gc.gridwidth = 1;

        // Kasuj faktury do
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0;
        JLabel deleteUpToLabel = new JLabel(I18n.get("ksef.company.deleteUpTo"));
        deleteUpToLabel.setFont(FontSupport.uiFont(12));
        deleteUpToLabel.setForeground(LABEL_COLOR);
        formPanel.add(deleteUpToLabel, gc);
        gc.gridx = 1; gc.weightx = 1;
        JPanel deleteUpToRow = new JPanel(new BorderLayout(4, 0));
        deleteUpToRow.setOpaque(false);
        deleteUpToRow.add(deleteUpToField, BorderLayout.CENTER);
        deleteUpToRow.add(deleteUpToButton, BorderLayout.EAST);
        formPanel.add(deleteUpToRow, gc);
        row++;
        gc.gridx = 1; gc.gridy = row++; gc.weightx = 1;
        formPanel.add(new JLabel("<html><font size='2' color='gray'><i>" +
            I18n.get("ksef.company.deleteUpTo.hint") + "</i></font></html>"), gc);

        // Przycisk "Kasuj faktury" w kolumnie 1 (pod datą)
        gc.gridx = 1; gc.gridy = row++; gc.weightx = 0;
        // weightx 0 keeps the button at its own width instead of stretching across column 1.
        formPanel.add(deleteInvoicesButton, gc);

        // Separator przed przyciskiem Zapisz
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2; gc.weightx = 1;
        formPanel.add(new JSeparator(), gc);
        gc.gridwidth = 1;

        // Przycisk Zapisz
        gc.gridx = 1; gc.gridy = row; gc.weightx = 0;
        JButton saveBtn = new JButton(I18n.get("ksef.company.save"));
        saveBtn.setFont(FontSupport.uiBoldFont(13));
        saveBtn.setFocusPainted(false);
        saveBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The Save button takes the strong border colour as background and the theme background as
        // text and icon colour.
        saveBtn.setBackground(PRIMARY);
        saveBtn.setForeground(ThemeHolder.current().background());
        saveBtn.setOpaque(true);
        saveBtn.setBorderPainted(true);
        saveBtn.setBorder(new javax.swing.border.CompoundBorder(
            new LineBorder(PRIMARY.darker(), 1, true),
            new EmptyBorder(8, 22, 8, 22)));
        saveBtn.setIcon(IconFactory.file(14, ThemeHolder.current().background()));
        saveBtn.setIconTextGap(8);
        saveBtn.putClientProperty("JButton.buttonType", "default");
        // Saving then rebuilding the list makes a renamed entry show its new name in the list.
        saveBtn.addActionListener(e -> {
            saveCurrent();
            // Re-selecting the same row makes the selection listener reload the stored entry, so
            // the form shows the saved form of the values, e.g. trimmed text and an invalid or
            // empty date turned into a ticked no-limit box.
            refreshList(companyList.getSelectedIndex());
        });
        formPanel.add(saveBtn, gc);

        // Filler
        gc.gridx = 0; gc.gridy = row + 1; gc.gridwidth = 2; gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        JPanel filler = new JPanel();
        filler.setOpaque(false);
        formPanel.add(filler, gc);

        // Ukladanie: hint na gorze, formularz na dole
        outer.add(hintLabel, BorderLayout.NORTH);
        outer.add(formPanel, BorderLayout.CENTER);
        return outer;
    }

    /**
     * Puts the label in column 0 with no horizontal weight and the field in column 1 taking all
     * spare width; it leaves gc at gridx 1 and weightx 1 for the caller.
     */
    private void addFormRow(JPanel panel, GridBagConstraints gc, int row, String label, JTextField field) {
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0; gc.gridwidth = 1;
        JLabel lbl = new JLabel(label);
        lbl.setFont(FontSupport.uiFont(12));
        lbl.setForeground(ThemeHolder.current().inputText());
        panel.add(lbl, gc);
        gc.gridx = 1; gc.weightx = 1;
        panel.add(field, gc);
    }



    // --- Akcje ---

    /** Kasuje faktury wybranej firmy z bazy do wybranej daty "kasuj do". */
    private void deleteInvoices() {
        // Saving first makes the entry, including its nip, match what the form shows before the
        // deletion uses it.
        saveCurrent();
        int idx = companyList.getSelectedIndex();
        if (idx < 0 || idx >= companies.size()) return;
        KsefConfig cfg = companies.get(idx);

        String deleteUpTo = deleteUpToField.getText().trim();

        // Wymagana data "kasuj do"
        if (!deleteUpTo.matches("\\d{4}-\\d{2}-\\d{2}")) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.company.deleteInvoices.noDate"),
                I18n.get("ksef.company.deleteInvoices"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Konwertuj date do date object
        java.util.Date toDate;
        try {
            // Parsed in the default time zone, so toDate is local midnight at the start of the
            // chosen day.
            toDate = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(deleteUpTo);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.company.deleteInvoices.invalidDate"),
                I18n.get("ksef.company.deleteInvoices"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Potwierdzenie
        int confirm = JOptionPane.showConfirmDialog(this,
            I18n.format("ksef.company.deleteInvoices.confirm", cfg.getEffectiveName(), deleteUpTo),
            I18n.get("ksef.company.deleteInvoices"),
            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Nothing is deleted unless the user answers Yes; closing the dialog counts as No.
        if (confirm != JOptionPane.YES_OPTION) return;

        // Wykonaj kasowanie
        Repository repo = RepositoryFactory.getInstance();
        // Without an open repository the user sees an error and no rows are touched.
        if (repo == null || !repo.isOpen()) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.company.deleteInvoices.noDb"),
                I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The repository returns the number of deleted invoices, shown to the user and used below
        // to decide on notification.
        int deleted = repo.deleteInvoicesUpTo(cfg.nip, toDate);
        JOptionPane.showMessageDialog(this,
            I18n.format("ksef.company.deleteInvoices.result", deleted),
            I18n.get("ksef.company.deleteInvoices"), JOptionPane.INFORMATION_MESSAGE);

        // Cleared after every finished deletion, including one that removed nothing, so a second
        // click needs a new date.
        deleteUpToField.setText("");

        // Powiadom listener tylko gdy faktycznie coś skasowano
        if (deleted > 0 && changeListener != null) {
            changeListener.accept(cfg.nip);
        }
    }

    /** Otwiera kalendarz do wyboru daty "od". */
    private void openDatePicker() {
        showDatePicker(fetchFromField, fetchFromButton);
    }

    /** Pokazuje kalendarz do wybrania daty w podanym polu tekstowym. */
    private void showDatePicker(JTextField targetField, JButton triggerButton) {
        // The calendar opens on today unless the field holds a parsable date; a parse failure is
        // ignored and today is kept.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        String current = targetField.getText().trim();
        if (!current.isEmpty()) {
            try {
                java.util.Date d = new java.text.SimpleDateFormat("yyyy-MM-dd").parse(current);
                cal.setTime(d);
            } catch (Exception ignored) {}
        }

        // Modeless and undecorated so it behaves like a drop-down attached to the owner window
        // rather than a separate dialog.
        JDialog popup = new JDialog(SwingUtilities.getWindowAncestor(this), "", java.awt.Dialog.ModalityType.MODELESS);
        popup.setUndecorated(true);
        popup.setResizable(false);

        // Picking a day writes it back in yyyy-MM-dd form and closes the popup; the target field
        // is chosen by the caller.
        CalendarPanel cal_panel = new CalendarPanel(cal, selected -> {
            targetField.setText(new java.text.SimpleDateFormat("yyyy-MM-dd").format(selected.getTime()));
            popup.dispose();
        });
        popup.add(cal_panel);
        popup.pack();
        // Zamknij przy utracie fokusu
        popup.addWindowFocusListener(new CloseOnFocusLossListener(this, popup));
        // Zamknij na Escape
        popup.getRootPane().registerKeyboardAction(e -> popup.dispose(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Pozycja: pod przyciskiem, wyrownana do jego prawej krawedzi
        java.awt.Point btnPos = triggerButton.getLocationOnScreen();
        // Right-aligns the popup with the button: with the button at x 500, width 30, and a
        // calendar 220 wide, the popup starts at x 310. getLocationOnScreen needs the button to be
        // showing on screen.
        int popupX = btnPos.x - cal_panel.getPreferredSize().width + triggerButton.getWidth();
        // Places the popup 2 px below the button's bottom edge.
        int popupY = btnPos.y + triggerButton.getHeight() + 2;
        popup.setLocation(popupX, popupY);

        // Zamknij po kliknięciu poza popupem
        CloseOnOutsideClickListener outsideClickListener = new CloseOnOutsideClickListener(this, popup);
        // This listener is registered on the toolkit for mouse events of the whole application,
        // not just the popup.
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClickListener, java.awt.AWTEvent.MOUSE_EVENT_MASK);
        // The popup's window listener receives the same listener instance that was registered on
        // the toolkit.
        popup.addWindowListener(new WindowCloseListenerRemover(this, outsideClickListener));

        popup.setVisible(true);
    }

    private void addCompany() {
        // Flushes the selected entry before the new entry takes the selection and the form is
        // reloaded.
        saveCurrent(); // Zebranie danych obecnie wybranej firmy przed dodaniem nowej

        int limit = LicenseManager.getLocalLimit();
        // The license limit caps the entry count: with limit 3 and three entries, adding shows a
        // warning and nothing changes.
        if (companies.size() >= limit) {
            JOptionPane.showMessageDialog(this,
                I18n.format("ksef.company.limit_reached", limit),
                I18n.get("ksef.license.title"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        KsefConfig kc = new KsefConfig();
        // Alias is the 1-based list position; saveCurrent recomputes it from the index whenever
        // the entry is saved.
        kc.alias = String.valueOf(companies.size() + 1);
        kc.displayName = I18n.get("ksef.company.new");
        kc.nip = "";
        kc.token = "";
        // Domyslnie data od = pierwszy dzien poprzedniego miesiaca
        kc.fetchFrom = java.time.LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
        companies.add(kc);
        int idx = companies.size() - 1;
        // Selecting the new row makes the selection listener load it into the form.
        refreshList(idx);
        updateState(true);
        // Focus and select-all let the user type over the placeholder name straight away.
        nameField.requestFocus();
        nameField.selectAll();
    }

    private void removeCompany() {
        int idx = companyList.getSelectedIndex();
        // Nothing happens without a valid selection.
        if (idx < 0 || idx >= companies.size()) return;

        // Removal never empties the list: the last remaining entry can't be removed.
        if (companies.size() == 1) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.company.last_warning"), "", JOptionPane.WARNING_MESSAGE);
            return;
        }

        KsefConfig removed = companies.get(idx);

        // The form is not saved first, so the name in the prompt and the nip used below are the
        // stored values, not unsaved form text.
        int confirm = JOptionPane.showConfirmDialog(this,
            I18n.format("ksef.company.remove.confirm", removed.getEffectiveName()),
            I18n.get("ksef.company.btn.remove"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

        // Kasowanie wpisow bazy danych powiazanych z firma i loguj
        if (removed.nip != null && !removed.nip.isEmpty()) {
            Repository repo = RepositoryFactory.getInstance();
            if (repo != null && repo.isOpen()) {
                int deleted = repo.deleteAllForCompany(removed.nip);
                AppLogger.info("[CompaniesConfigPanel] Usunieto firme " + removed.getEffectiveName() + " (" + removed.nip + "), skasowano " + deleted + " faktur z bazy");
            }
        }

        // The repository deletion above is not undone here, so it stays even if the list update
        // below did not run.
        companies.remove(idx);
        // Keeps the same position when possible: removing row 2 of 3 selects row 1 of the
        // remaining 2, and removing row 0 selects the entry that moved into row 0.
        int newIdx = Math.min(idx, companies.size() - 1);
        refreshList(newIdx);
        if (newIdx >= 0) showCompany(newIdx);
        updateState(!companies.isEmpty());

        // Powiadom listener o usunięciu - przekaż NIP usuniętej firmy
        if (changeListener != null && removed.nip != null) {
            changeListener.accept(removed.nip);
        }
    }

    private void moveUp() {
        int idx = companyList.getSelectedIndex();
        // The first row or no selection can't move up.
        if (idx <= 0 || idx >= companies.size()) return;
        // Saving before the swap lets the current edits travel with the entry to its new position.
        saveCurrent();
        Collections.swap(companies, idx, idx - 1);
        // The list is rebuilt first so the selection points at the moved entry, then the form is
        // reloaded from it.
        refreshList(idx - 1);
        showCompany(idx - 1);
    }

    private void moveDown() {
        int idx = companyList.getSelectedIndex();
        // The last row or no selection can't move down.
        if (idx < 0 || idx >= companies.size() - 1) return;
        saveCurrent();
        Collections.swap(companies, idx, idx + 1);
        refreshList(idx + 1);
        showCompany(idx + 1);
    }

    /** Wyswietla firme w formularzu. */
    private void showCompany(int idx) {
        // Out-of-range indexes are ignored and leave the form as it is.
        if (idx < 0 || idx >= companies.size()) return;
        KsefConfig kc = companies.get(idx);
        // Null fields are shown as empty text.
        nameField.setText(kc.displayName != null ? kc.displayName : "");
        nipField.setText(kc.nip != null ? kc.nip : "");
        tokenField.setText(kc.token != null ? kc.token : "");
        // Data od: null/"" = bez limitu, inaczej pokaż datę
        if (kc.fetchFrom == null || kc.fetchFrom.isEmpty()) {
            fetchFromField.setText("");
            noLimitCheck.setSelected(true);
            fetchFromField.setEnabled(false);
            fetchFromButton.setEnabled(false);
        } else {
            fetchFromField.setText(kc.fetchFrom);
            noLimitCheck.setSelected(false);
            fetchFromField.setEnabled(true);
            fetchFromButton.setEnabled(true);
        }
        subject1Check.setSelected(kc.syncIssued);
        subject2Check.setSelected(kc.syncReceived);
        subject3Check.setSelected(kc.syncThird);
        authorizedCheck.setSelected(kc.syncAuthorized);
        // The deletion date is cleared on every load so a date picked for one entry never carries
        // over to another.
        deleteUpToField.setText(""); // Zawsze czysty - data kasowania, nie konfiguracja
    }

    /** Zapisuje dane formularza do wybranej firmy w liscie. */
    private void saveCurrent() {
        // Writes into the entry at the selected row; with no selection nothing is saved. Callers
        // must run this before the selection or list order changes, or form edits are lost.
        int idx = companyList.getSelectedIndex();
        if (idx < 0 || idx >= companies.size()) return;
        KsefConfig kc = companies.get(idx);
        // Old values are kept to detect a changed date and to clear state under the nip it was
        // stored with.
        String oldFetchFrom = kc.fetchFrom;
        String oldNip = kc.nip;
        kc.displayName = nameField.getText().trim();
        kc.nip = nipField.getText().trim();
        kc.token = tokenField.getText().trim();
        // Recomputes the alias from the current position, e.g. the entry in row 0 gets "1".
        kc.alias = String.valueOf(idx + 1);
        // Data od: noLimitCheck=true → null (bez limitu), false → wartość z pola
        if (noLimitCheck.isSelected()) {
            kc.fetchFrom = null;
        } else {
            String fetchFromVal = fetchFromField.getText().trim();
            // Text not shaped yyyy-MM-dd, such as an empty field with the box unticked, is stored
            // as null, the same as no limit.
            kc.fetchFrom = fetchFromVal.matches("\\d{4}-\\d{2}-\\d{2}") ? fetchFromVal : null;
        }
        kc.syncIssued = subject1Check.isSelected();
        kc.syncReceived = subject2Check.isSelected();
        kc.syncThird = subject3Check.isSelected();
        kc.syncAuthorized = authorizedCheck.isSelected();

        // Jeśli data "od" się zmieniła - skasuj fetch_state
        boolean fetchFromChanged = !java.util.Objects.equals(oldFetchFrom, kc.fetchFrom);
        // Fetch state is cleared under the old nip; if the nip was edited at the same time, the
        // new nip's state is left alone.
        if (fetchFromChanged && oldNip != null && !oldNip.isEmpty()) {
            app.repo.Repository repo = app.repo.RepositoryFactory.getInstance();
            if (repo != null && repo.isOpen()) {
                repo.clearFetchState(oldNip);
                app.log.AppLogger.info("[CompaniesConfigPanel] fetchFrom zmieniony dla " + oldNip
                    + ": '" + oldFetchFrom + "' -> '" + kc.fetchFrom + "', skasowano fetch_state");
            }
        }
    }

    /** Testuje polaczenie z KSeF API w tle i pokazuje wynik w okienku. */
    private void testConnection() {
        // Tests the values currently in the form, even if they have not been saved into the entry.
        String nip = nipField.getText().trim();
        String token = tokenField.getText().trim();
        if (nip.isEmpty() || token.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                I18n.get("ksef.company.test.missing"),
                I18n.get("ksef.company.test.title"),
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Pokaz "trwa..." w etykiecie wyniku
        testResultLabel.setText(I18n.get("ksef.company.test.in_progress"));
        testResultLabel.setForeground(ThemeHolder.current().tabInactiveText());
        // The network call runs off the event thread so the window keeps responding; the thread
        // name carries the nip.
        new Thread(() -> {
            String message;
            int type;
            try {
                KsefApiClient cli = new KsefApiClient(token, nip);
                // Success is judged only by authenticate2 completing without throwing.
                cli.authenticate2();
                message = I18n.format("ksef.company.test.ok.full", nip);
                type = JOptionPane.INFORMATION_MESSAGE;
            } catch (Exception ex) {
                String reason = ex.getMessage();
                // Some exceptions have no message, so the class name is shown instead.
                if (reason == null) reason = ex.getClass().getSimpleName();
                message = I18n.format("ksef.company.test.fail.full", nip, reason);
                type = JOptionPane.ERROR_MESSAGE;
            }
            // Copies into final locals so the event-thread lambda can capture them.
            final String shownMessage = message;
            final int shownType = type;
            // Swing components must be touched on the event thread, so the label reset and the
            // dialog are posted back there.
            SwingUtilities.invokeLater(() -> {
                testResultLabel.setText(" ");
                JOptionPane.showMessageDialog(this, shownMessage,
                    I18n.get("ksef.company.test.title"), shownType);
            });
        }, "KsefTest-" + nip).start();
    }

    /** Odswierza liste firm. */
    private void refreshList(int selectIdx) {
        // Rebuilds the model from scratch, which drops the current selection.
        listModel.clear();
        for (KsefConfig kc : companies) {
            listModel.addElement(kc.getEffectiveName());
        }
        // An out-of-range index, such as -1, leaves nothing selected.
        if (selectIdx >= 0 && selectIdx < companies.size()) {
            companyList.setSelectedIndex(selectIdx);
        }
    }

    /** Wlacza/wyłącza formularz i pokazuje/ukrywa hint. */
    private void updateState(boolean enabled) {
        // The hint shows exactly when the form is disabled.
        hintLabel.setVisible(!enabled);
        // Guards calls made before buildDetailPanel has assigned formPanel.
        if (formPanel != null) {
            setEnabledRecursive(formPanel, enabled);
        }
    }

    /**
     * Disables or enables every nested component, labels and Save button included; hintLabel lies
     * outside formPanel and is not touched.
     */
    private static void setEnabledRecursive(Component comp, boolean enabled) {
        comp.setEnabled(enabled);
        if (comp instanceof Container) {
            for (Component child : ((Container) comp).getComponents()) {
                setEnabledRecursive(child, enabled);
            }
        }
    }

}
