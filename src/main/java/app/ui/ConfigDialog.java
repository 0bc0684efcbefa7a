/*
 * Modal settings dialog that edits company KSeF configurations, general application settings and
 * print flags, and starts repair of invoices whose XML is missing from the repository. The
 * constructor builds either a tabbed pane with all three tabs or a single tab. Fields for tabs
 * that were not built stay null, and save() relies on that to persist only the open tabs. The
 * company panel edits copies, so nothing reaches CompanyManager until Save. The repair tab keeps
 * three parallel lists (firms, missing counts, list labels), filled by refreshRepairList.
 * startRepair passes the chosen subset to a RepairWorker, which reports through the
 * package-private progress bar, buttons, running flag and appendLog.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import com.formdev.flatlaf.FlatLaf;

import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.log.AppLogger;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import license.TrialManager;
import main.AppConfig;
import main.AppSettings;
import main.CompanyManager;
import main.I18n;
import main.KsefMonitor;
import main.WorkflowStatuses;

/**
 * Okno ustawien. Zakladki: firmy (CompaniesConfigPanel), ustawienia ogolne
 * (AppSettings / config.properties) i naprawa faktur bez XML (RepairWorker).
 * Tab.ALL pokazuje wszystkie trzy, inne wartosci tylko jedna zakladke.
 */
public class ConfigDialog extends JDialog {

    /** Skale UI: wartosc flatlaf.uiScale i klucz etykiety (ksef.config.ui_scale.*). */
    static final String[] UI_SCALES = {"0.9", "1.0", "1.1", "1.25", "1.5"};
    /**
     * Parallel to UI_SCALES by index. Both arrays must have the same length, or building the combo
     * labels fails with an index error.
     */
    private static final String[] UI_SCALE_KEYS = {"compact", "standard", "enlarged", "large", "very_large"};

    /** Flagi druku czytane przez InvoiceView / InvoicePreview (domyslnie true). */
    static final String[] PRINT_KEYS = {"ksef.print.rozliczenie", "ksef.print.przypisano",
            "ksef.print.kategoria", "ksef.print.notatka"};
    /**
     * Message keys for the checkbox labels, parallel by index to PRINT_KEYS, which also sizes
     * chkPrint.
     */
    private static final String[] PRINT_LABELS = {"ksef.dict.tab.rozliczenie", "ksef.dict.tab.przypisano",
            "ksef.dict.tab.kategoria", "ksef.col.notatka"};

    /**
     * Shared Properties that are edited in place: print flags and the UI scale are written here
     * before AppConfig.saveConfig is called.
     */
    private final Properties config;
    /**
     * Receives the edited company list only when the user clicks Save.
     */
    private final CompanyManager companyManager;
    /** NIP -> zrodlo faktur firmy (kolejnosc firm). */
    private final Map<String, FirmSource> firms = new LinkedHashMap<>();
    /**
     * Set only by save(). Once the modal dialog closes, the caller checks isSaved() to know
     * whether anything was persisted.
     */
    private boolean saved = false;

    // Firmy
    CompaniesConfigPanel companiesPanel;

    // Ogolne
    JComboBox<String> cmbUiScale;
    /**
     * Like cmbUiScale, stays null unless the general tab was built. save() tests cmbUiScale to
     * decide whether to call saveGeneral.
     */
    JCheckBox chkNotifications;
    /**
     * Sync interval in seconds: 0 to 3600 in steps of 5, where 0 means off.
     */
    JSpinner spnSyncInterval;
    final JCheckBox[] chkPrint = new JCheckBox[PRINT_KEYS.length];

    // Naprawa (RepairWorker)
    final JProgressBar repairProgress = new JProgressBar();
    final JButton activeRepairButton = new JButton();
    final JButton allRepairButton = new JButton();
    /**
     * True from startRepair onward. While it is set, further starts are ignored and
     * refreshRepairList keeps both repair buttons disabled.
     */
    boolean running = false;
    private final DefaultListModel<String> repairModel = new DefaultListModel<>();
    private final JList<String> repairList = new JList<>(repairModel);
    private final JTextArea repairLog = new JTextArea();
    /** Firmy z brakujacym XML i ich liczby braków, w kolejnosci listy. */
    private final List<FirmSource> repairFirms = new ArrayList<>();
    /**
     * Index i here, in repairFirms and in repairModel all describe the same firm. The list
     * selection index is used directly on these lists.
     */
    private final List<Integer> repairCounts = new ArrayList<>();

    public ConfigDialog(Frame owner, Properties config, WorkflowStatuses statuses,
                        CompanyManager companyManager, Map firms) {
        // Shows all three tabs.
        this(owner, config, statuses, companyManager, firms, Tab.ALL);
    }

    /**
     * The raw Map is copied into the typed LinkedHashMap without checks, so the caller's map must
     * hold NIP-to-FirmSource entries. A null map leaves firms empty.
     */
    @SuppressWarnings("unchecked")
    public ConfigDialog(Frame owner, Properties config, WorkflowStatuses statuses,
                        CompanyManager companyManager, Map firms, Tab tab) {
        super(owner, I18n.get("ksef.menu.settings"), true);
        this.config = config;
        this.companyManager = companyManager;
        if (firms != null) this.firms.putAll(firms);

        JComponent content;
        // A null tab counts as ALL. Any value other than ALL, COMPANIES or GENERAL falls through
        // to the repair tab alone.
        if (tab == null || tab == Tab.ALL) {
            JTabbedPane tabs = new JTabbedPane();
            tabs.addTab(I18n.get("ksef.config.tab.companies"), buildCompaniesTab());
            tabs.addTab(I18n.get("ksef.config.tab.general"), buildGeneralTab());
            tabs.addTab(I18n.get("ksef.config.tab.repair"), buildRepairTab());
            content = tabs;
        } else if (tab == Tab.COMPANIES) {
            content = buildCompaniesTab();
        } else if (tab == Tab.GENERAL) {
            content = buildGeneralTab();
        } else {
            content = buildRepairTab();
        }

        Theme theme = ThemeHolder.getActiveTheme();
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        // The repair-only view gets just Close. Other views get Cancel, which disposes without
        // touching CompanyManager because the panel holds copies and saved stays false.
        if (tab == Tab.REPAIR) {
            // Naprawa nie ma czego zapisywac.
            JButton closeBtn = ButtonStyles.createButton(I18n.get("ksef.btn.close"), theme.textSecondary());
            closeBtn.addActionListener(e -> dispose());
            buttons.add(closeBtn);
        } else {
            JButton cancelBtn = ButtonStyles.createButton(I18n.get("ksef.btn.cancel"), theme.textSecondary());
            JButton saveBtn = ButtonStyles.createButton(I18n.get("ksef.btn.save"), theme.accent());
            cancelBtn.addActionListener(e -> dispose());
            saveBtn.addActionListener(e -> save());
            buttons.add(cancelBtn);
            buttons.add(saveBtn);
        }

        setLayout(new BorderLayout());
        add(content, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(820, 700);
        setLocationRelativeTo(owner);
        // The repair list is filled only when the repair tab exists. This scans every invoice of
        // every firm against the repository while the dialog is being built.
        if (tab == null || tab == Tab.ALL || tab == Tab.REPAIR) refreshRepairList();
    }

    public boolean isSaved() { return saved; }

    // ── Firmy ────────────────────────────────────────────────────────────

    private JComponent buildCompaniesTab() {
        companiesPanel = new CompaniesConfigPanel(copies(companyManager.getCompanies()));
        // Po usunieciu firmy lub skasowaniu jej faktur widok tej firmy sie odswieza.
        companiesPanel.setChangeListener(nip -> {
            FirmSource fs = firms.get(nip);
            if (fs != null) fs.onReset();
        });
        return companiesPanel;
    }

    /**
     * Panel zmienia konfiguracje w miejscu, wiec dostaje kopie: Anuluj nie rusza firm uzywanych
     * przez KsefMonitor, a reloadCompanies po zapisie widzi zmieniony token (nowy klient API).
     */
    private static List<KsefConfig> copies(List<KsefConfig> list) {
        // Copies field by field. A KsefConfig field not listed here would be lost when
        // replaceCompanies stores the copies.
        List<KsefConfig> out = new ArrayList<>();
        for (KsefConfig c : list) {
            KsefConfig k = new KsefConfig();
            k.nip = c.nip;
            k.displayName = c.displayName;
            k.alias = c.alias;
            k.token = c.token;
            k.fetchFrom = c.fetchFrom;
            k.syncIssued = c.syncIssued;
            k.syncReceived = c.syncReceived;
            k.syncThird = c.syncThird;
            k.syncAuthorized = c.syncAuthorized;
            k.id = c.id;
            out.add(k);
        }
        return out;
    }

    // ── Ogolne ───────────────────────────────────────────────────────────

    private JComponent buildGeneralTab() {
        AppSettings s = AppSettings.getInstance();
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(16, 16, 16, 16));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5, 4, 5, 4);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;

        String[] scaleLabels = new String[UI_SCALES.length];
        for (int i = 0; i < UI_SCALES.length; i++) {
            // Each entry is the translated name plus the raw value, e.g. the key
            // ksef.config.ui_scale.large followed by " (1.25)".
            scaleLabels[i] = I18n.get("ksef.config.ui_scale." + UI_SCALE_KEYS[i]) + " (" + UI_SCALES[i] + ")";
        }
        cmbUiScale = new JComboBox<>(scaleLabels);
        // Matched numerically via scaleIndex, so a stored "1" selects the "1.0" entry.
        cmbUiScale.setSelectedIndex(scaleIndex(currentUiScale()));
        cmbUiScale.setToolTipText(I18n.get("ksef.config.ui_scale.hint"));
        addRow(p, gc, row++, I18n.get("ksef.config.ui_scale"), cmbUiScale);

        chkNotifications = new JCheckBox(I18n.get("ksef.config.notifications"),
                s.getBoolean(AppSettings.KEY_NOTIFICATIONS_WINDOWS, AppSettings.DEFAULT_NOTIFICATIONS));
        JButton testBtn = new JButton(I18n.get("ksef.config.notify.test"));
        testBtn.addActionListener(e -> {
            // Does nothing unless the owner frame is a KsefMonitor.
            if (getOwner() instanceof KsefMonitor) ((KsefMonitor) getOwner()).showTestProgressMarker(this);
        });
        JPanel notifyRow = new TransparentPanel(this);
        notifyRow.setLayout(new FlowLayout(FlowLayout.LEFT, 8, 0));
        notifyRow.add(chkNotifications);
        notifyRow.add(testBtn);
        // The notification row spans both columns. gridwidth is reset afterwards because the same
        // constraints object is reused for later rows.
        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        p.add(notifyRow, gc);
        gc.gridwidth = 1;

        // Ten sam odczyt co KsefMonitor.startSyncTimer (domyslnie 15 s, 0 = wylaczone).
        spnSyncInterval = new JSpinner(new SpinnerNumberModel(
                Math.max(0, s.getInt(AppSettings.KEY_SYNC_INTERVAL, 15)), 0, 3600, 5));
        addRow(p, gc, row++, I18n.get("ksef.config.sync_interval"), spnSyncInterval);

        gc.gridx = 0; gc.gridy = row++; gc.gridwidth = 2;
        p.add(new JLabel(I18n.get("ksef.config.print")), gc);
        for (int i = 0; i < PRINT_KEYS.length; i++) {
            chkPrint[i] = new JCheckBox(I18n.get(PRINT_LABELS[i]),
                    !"false".equalsIgnoreCase(config.getProperty(PRINT_KEYS[i], "true").trim()));
            gc.gridy = row++;
            p.add(chkPrint[i], gc);
        }

        // An empty panel with weighty 1 takes up the leftover height, keeping the rows at the top.
        gc.gridy = row; gc.weighty = 1;
        p.add(new JPanel(), gc);
        return p;
    }

    private static void addRow(JPanel p, GridBagConstraints gc, int row, String label, JComponent field) {
        // The label column has weight 0 and the field column weight 1, so only fields stretch
        // horizontally.
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0; gc.gridwidth = 1;
        p.add(new JLabel(label), gc);
        gc.gridx = 1; gc.weightx = 1;
        p.add(field, gc);
    }

    /** Skala z config.properties (czytana przy starcie), potem z AppSettings, domyslnie 1.0. */
    private String currentUiScale() {
        // A non-blank value in config wins. A blank or missing value falls back to AppSettings and
        // then to its default.
        String v = config.getProperty(AppSettings.KEY_UI_SCALE);
        if (v == null || v.trim().isEmpty()) v = AppSettings.getInstance().getString(AppSettings.KEY_UI_SCALE, AppSettings.DEFAULT_UI_SCALE);
        return v.trim();
    }

    private static int scaleIndex(String value) {
        for (int i = 0; i < UI_SCALES.length; i++) {
            try {
                // Values are compared as floats, so "1.50" matches "1.5". A value that does not
                // parse throws and is skipped.
                if (Float.parseFloat(UI_SCALES[i]) == Float.parseFloat(value)) return i;
            } catch (Exception ignored) { }
        }
        // With no match the result is index 1, the "1.0" entry. For example, a stored "2.0" shows
        // as standard.
        return 1;
    }

    /**
     * Zapisuje ustawienia ogolne. Zwraca klucz komunikatu ksef.config.saved.*.
     */
    String saveGeneral() {
        AppSettings s = AppSettings.getInstance();
        s.setBoolean(AppSettings.KEY_NOTIFICATIONS_WINDOWS, chkNotifications.isSelected());
        s.setInt(AppSettings.KEY_SYNC_INTERVAL, ((Number) spnSyncInterval.getValue()).intValue());
        for (int i = 0; i < PRINT_KEYS.length; i++) {
            config.setProperty(PRINT_KEYS[i], String.valueOf(chkPrint[i].isSelected()));
        }

        // Must be read before config is overwritten below. Reading it afterwards would always
        // equal the new value, and the scale change would never be detected.
        String oldScale = currentUiScale();
        String newScale = UI_SCALES[cmbUiScale.getSelectedIndex()];
        // KsefMonitor.main czyta app.ui.scale z config.properties przed startem FlatLaf.
        config.setProperty(AppSettings.KEY_UI_SCALE, newScale);
        s.setString(AppSettings.KEY_UI_SCALE, newScale);
        AppConfig.saveConfig();

        // For example, old "1" and new "1.0" both map to index 1, so nothing is reloaded. Compared
        // by index, an unparseable old value also counts as 1.0.
        if (scaleIndex(oldScale) == scaleIndex(newScale)) return "ksef.config.saved.no_restart";
        // Hot-reload: FlatLaf czyta flatlaf.uiScale ponownie przy instalacji LaF.
        System.setProperty("flatlaf.uiScale", newScale);
        try {
            LookAndFeel laf = UIManager.getLookAndFeel();
            if (!(laf instanceof FlatLaf)) return "ksef.config.saved.restart_required";
            // Creates a fresh instance of the current FlatLaf subclass through its no-arg
            // constructor, then refreshes all windows. A non-FlatLaf look and feel or any
            // exception falls back to the restart message.
            FlatLaf.setup(laf.getClass().getDeclaredConstructor().newInstance());
            FlatLaf.updateUI();
            return "ksef.config.saved.ui_scale_applied";
        } catch (Exception ex) {
            AppLogger.logError("[ConfigDialog] uiScale", ex);
            return "ksef.config.saved.restart_required";
        }
    }

    /** Zapisuje otwarte zakladki; pokazuje komunikat i zamyka okno. */
    void save() {
        // Used as-is when the general tab is absent, as in the companies-only view.
        String msgKey = "ksef.config.saved.no_restart";
        if (companiesPanel != null) {
            // Hands a new list of the edited copies to CompanyManager. Companies are saved before
            // the general settings.
            companyManager.replaceCompanies(new ArrayList<>(companiesPanel.getCompanies()));
        }
        if (cmbUiScale != null) msgKey = saveGeneral();
        saved = true;
        // The message key comes from saveGeneral when that tab exists.
        JOptionPane.showMessageDialog(this, I18n.get(msgKey), I18n.get("ksef.config.saved.title"),
                JOptionPane.INFORMATION_MESSAGE);
        dispose();
    }

    // ── Naprawa ──────────────────────────────────────────────────────────

    private JComponent buildRepairTab() {
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBorder(new EmptyBorder(12, 12, 12, 12));

        repairList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel top = new JPanel(new BorderLayout(0, 4));
        top.add(new JLabel(I18n.get("ksef.repair.hint")), BorderLayout.NORTH);
        JScrollPane listScroll = new JScrollPane(repairList);
        // Width 0 lets the layout decide the width, and the list keeps a preferred height of 160
        // px.
        listScroll.setPreferredSize(new java.awt.Dimension(0, 160));
        top.add(listScroll, BorderLayout.CENTER);

        activeRepairButton.setText(I18n.get("ksef.repair.btn.selected"));
        allRepairButton.setText(I18n.get("ksef.repair.btn.all"));
        activeRepairButton.addActionListener(e -> {
            int idx = repairList.getSelectedIndex();
            // Does nothing when no row is selected.
            if (idx >= 0) startRepair(Collections.singletonList(idx));
        });
        allRepairButton.addActionListener(e -> {
            List<Integer> all = new ArrayList<>();
            // Every index of repairFirms, i.e. every firm currently listed.
            for (int i = 0; i < repairFirms.size(); i++) all.add(i);
            startRepair(all);
        });
        JPanel btns = new TransparentPanel(this);
        btns.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btns.add(activeRepairButton);
        btns.add(allRepairButton);
        top.add(btns, BorderLayout.SOUTH);

        repairProgress.setStringPainted(true);
        repairProgress.setString("");
        repairLog.setEditable(false);
        repairLog.setLineWrap(true);

        JPanel bottom = new JPanel(new BorderLayout(0, 6));
        bottom.add(repairProgress, BorderLayout.NORTH);
        bottom.add(new JScrollPane(repairLog), BorderLayout.CENTER);

        p.add(top, BorderLayout.NORTH);
        p.add(bottom, BorderLayout.CENTER);
        return p;
    }

    /** Odswieza liste firm, ktorych faktury nie maja XML w bazie. */
    void refreshRepairList() {
        // All three lists are cleared together so their indexes stay aligned.
        repairFirms.clear();
        repairCounts.clear();
        repairModel.clear();
        Repository repo = RepositoryFactory.getInstance();
        // With no repository the list stays empty and both buttons end up disabled.
        if (repo != null) {
            for (FirmSource fs : firms.values()) {
                int missing = 0;
                for (InvoiceQuery q : fs.getInvoices()) {
                    // Invoices without a KSeF number are not counted as missing.
                    if (q.ksefNumber != null && !repo.hasXml(q.ksefNumber)) missing++;
                }
                // Only firms with at least one missing XML are listed, so every count in
                // repairCounts is at least 1.
                if (missing == 0) continue;
                repairFirms.add(fs);
                repairCounts.add(missing);
                repairModel.addElement(I18n.format("ksef.repair.list.item",
                        fs.getItem().getEffectiveName(), fs.getItem().nip, missing));
            }
        }
        if (!repairModel.isEmpty()) repairList.setSelectedIndex(0);
        activeRepairButton.setEnabled(!running && !repairFirms.isEmpty());
        allRepairButton.setEnabled(!running && !repairFirms.isEmpty());
    }

    private void startRepair(List<Integer> indexes) {
        // Ignores a second start while running and an empty selection.
        if (running || indexes.isEmpty()) return;
        // Checked before any state changes, so an expired trial leaves the buttons and log
        // untouched.
        if (TrialManager.isTrialExpired()) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.trial.expired.msg"),
                    I18n.get("ksef.trial.expired.title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        List<FirmSource> chosen = new ArrayList<>();
        int total = 0;
        // For example, counts [3, 5] with both indexes chosen give total 8, and the progress bar
        // reads "0 / 8".
        for (int i : indexes) {
            chosen.add(repairFirms.get(i));
            total += repairCounts.get(i);
        }
        running = true;
        activeRepairButton.setEnabled(false);
        allRepairButton.setEnabled(false);
        repairLog.setText("");
        // The maximum is kept at least 1 so the bar always has a non-empty range.
        repairProgress.setMaximum(Math.max(1, total));
        repairProgress.setValue(0);
        repairProgress.setString("0 / " + total);
        // The worker gets this dialog to drive the progress bar, log and buttons. Nothing here
        // resets running.
        new RepairWorker(this, chosen, total).execute();
    }

    void appendLog(String msg) {
        repairLog.append(msg + "\n");
        // Moving the caret to the end scrolls the log to the newest line.
        repairLog.setCaretPosition(repairLog.getDocument().getLength());
    }

    static String firstNonEmpty(String a, String b) {
        // Returns a untrimmed unless it is null or blank, otherwise b, which may itself be null.
        // For example, (" ", "x") gives "x".
        return a != null && !a.trim().isEmpty() ? a : b;
    }
}
