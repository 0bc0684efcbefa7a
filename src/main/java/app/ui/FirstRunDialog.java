/*
 * Modal Swing dialog that lets the user choose a local SQLite database or a network SQL Server
 * database, and optionally enter a first company's tax number, token and name, writing each choice
 * as keys into a Properties object supplied by the caller. The constructor builds the widgets,
 * prefills them from those properties, then enables only the panel for the selected backend. Save
 * writes into the shared Properties and sets confirmed only after every check passes; Cancel,
 * Escape and closing the window leave it false. Test connection runs its JDBC checks on a worker
 * thread and hands the result text back to the event thread. showFirstRun wraps the whole flow: it
 * loads config.properties, shows the dialog without the company section, stores the file on
 * confirm and offers to exit.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import app.log.ThemeHolder;
import main.AppSettings;

/**
 * Okno wyboru bazy danych:
 *   SQLite (domyślnie) lub sieciowa MSSQL (host / baza / użytkownik / hasło + test połączenia).
 *
 * Wybór trafia do przekazanych Properties, wynik przez {@link #isConfirmed()}.
 * Zmiana bazy wymaga ponownego uruchomienia aplikacji.
 */
public class FirstRunDialog extends JDialog {

    /**
     * Shared with the caller: loadSettings reads from it and save writes into it in place, so the
     * caller sees every change through its own reference; loadSettings returns early when it is
     * null.
     */
    private final Properties properties;
    /**
     * Fixed at construction; it decides both whether buildUi creates the company widgets and
     * whether save reads them, so those three fields stay null when it is false.
     */
    private final boolean showCompanyFields;
    /**
     * Stays false unless save reaches its end, so callers must treat anything other than true as a
     * cancel.
     */
    private boolean confirmed = false;

    // UI widgets
    private JRadioButton sqliteRadio;
    private JRadioButton mssqlRadio;
    private JTextField sqlitePathField;
    private JButton sqliteBrowseBtn;
    private JTextField mssqlHostField;
    private JTextField mssqlDbField;
    private JTextField mssqlUserField;
    private JPasswordField mssqlPassField;
    private JCheckBox mssqlEncryptBox;
    private JButton testBtn;
    /**
     * A wrapped, read-only text area rather than a label; testConnection writes its status text
     * and colour here, always on the event thread.
     */
    private JTextArea testResultLabel;
    /**
     * Both panels are kept as fields so updateEnabledState can toggle every descendant of the
     * panel for the backend that is not selected.
     */
    private JPanel sqlitePanel;
    private JPanel mssqlPanel;
    // Pierwsza firma (opcjonalna — pola tworzone tylko przy showCompanyFields).
    private JTextField companyNameField;
    private JTextField companyNipField;
    private JTextField companyTokenField;

    /**
     * Shows the company section by default.
     */
    public FirstRunDialog(Frame parent, Properties properties) {
        this(parent, properties, true);
    }

    /**
     * @param showCompanyFields true = pokazuje sekcję pierwszej firmy;
     *                          false = sama konfiguracja bazy.
     */
    public FirstRunDialog(Frame parent, Properties properties, boolean showCompanyFields) {
        // Modal, so setVisible(true) blocks the calling thread until dispose; that is what lets
        // showFirstRun read isConfirmed right after it returns.
        super(parent, "KsefMonitor — Baza danych", true);
        this.properties = properties;
        this.showCompanyFields = showCompanyFields;
        // Pasek tytułu w kolorach motywu (pomijany dla os.version 6.0 / 6.1).
        try {
            // Any failure in this block, from the property lookup through the theme calls, is
            // swallowed, so the dialog still opens with the default title bar.
            String osVer = System.getProperty("os.version", "");
            if (!osVer.startsWith("6.0") && !osVer.startsWith("6.1")) {
                // The return value is discarded; the call only runs before ThemeHolder is queried.
                AppSettings.getInstance();
                java.awt.Color tb = ThemeHolder.getActiveTheme().iconColor();
                java.awt.Color ftb = ThemeHolder.getActiveTheme().windowBackground();
                // Stored as root-pane client properties, so they take effect only if the installed
                // look-and-feel reads these keys. The background uses the theme's icon colour and
                // the text uses its window background colour.
                getRootPane().putClientProperty("JRootPane.titleBarBackground", tb);
                getRootPane().putClientProperty("JRootPane.titleBarForeground", ftb);
            }
        } catch (Throwable ignored) {}
        // Order matters: buildUi creates every widget that loadSettings writes into, and pack must
        // run after both so the size fits the prefilled content.
        buildUi();
        loadSettings();
        pack();
        // Only the width gets a 560-pixel floor; the minimum height is whatever pack computed, so
        // the dialog can grow but cannot shrink below its packed height.
        setMinimumSize(new Dimension(560, getHeight()));
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Escape anywhere in the window behaves exactly like Cancel.
        getRootPane().registerKeyboardAction(e -> {
            confirmed = false;
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
           JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Meaningful only after the modal setVisible(true) has returned.
     */
    public boolean isConfirmed() { return confirmed; }

    /** Ustawia ikonę app.png z zasobów albo z katalogu aplikacji. */
    public void loadIcon() {
        // Tries the classpath resource first, then falls back to app.png in the application
        // directory. Each lookup swallows its own errors, so when neither yields an image the
        // window keeps its default icon.
        Image img = null;
        try {
            java.net.URL url = getClass().getResource("/resource/app.png");
            if (url != null) img = new ImageIcon(url).getImage();
        } catch (Throwable ignored) {}
        if (img == null) {
            try {
                File f = new File(main.AppConfig.getAppDir(), "app.png");
                if (f.exists()) img = new ImageIcon(f.getAbsolutePath()).getImage();
            } catch (Throwable ignored) {}
        }
        if (img != null) setIconImage(img);
    }

    // ===== UI =====

    private void buildUi() {
        // Builds the whole content pane in one pass: the header at NORTH, a vertical column with
        // the backend choice and panels at CENTER, and the button bar at SOUTH. Every widget field
        // is assigned here, so this must run before loadSettings.
        app.log.Theme t = app.log.ThemeHolder.getActiveTheme();
        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBorder(new EmptyBorder(20, 24, 16, 24));
        root.setBackground(t.cardBackground());

        // Nagłówek
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);
        JLabel title = new JLabel("Konfiguracja bazy danych");
        title.setFont(app.log.FontSupport.uiBoldFont(16f));
        title.setForeground(t.inputText());
        // The HTML body width makes the label wrap at about 480 pixels instead of widening the
        // dialog; sqInfo and tokenHint below use the same trick.
        JLabel sub = new JLabel("<html><body style='width:480px'>"
                + "Wybierz gdzie aplikacja ma trzyma\u0107 dane. "
                + "Mo\u017cesz to zmieni\u0107 p\u00f3\u017aniej w <b>Konfiguracji</b>."
                + "</body></html>");
        sub.setForeground(t.tabInactiveText());
        header.add(title, BorderLayout.NORTH);
        header.add(sub, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);

        // Centralna strefa: wybór backendu + panele
        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

        // Wybór backendu
        sqliteRadio = new JRadioButton("Lokalna baza (SQLite) — dane wyłącznie na tym komputerze");
        mssqlRadio  = new JRadioButton("Sieciowa baza (MSSQL) — wspólna baza w sieci firmowej");
        // The ButtonGroup makes the two radios mutually exclusive. SQLite starts selected, so
        // there is a valid choice even when properties is null and loadSettings returns early.
        ButtonGroup bg = new ButtonGroup();
        bg.add(sqliteRadio); bg.add(mssqlRadio);
        sqliteRadio.setSelected(true);
        sqliteRadio.setOpaque(false); mssqlRadio.setOpaque(false);
        // Both radios refresh the enabled state on user clicks. The programmatic setSelected calls
        // in loadSettings do not fire these listeners, so an explicit refresh follows them there.
        sqliteRadio.addActionListener(e -> updateEnabledState());
        mssqlRadio.addActionListener(e -> updateEnabledState());

        JPanel radioRow = new JPanel();
        radioRow.setLayout(new BoxLayout(radioRow, BoxLayout.Y_AXIS));
        radioRow.setOpaque(false);
        // A Y_AXIS BoxLayout positions children by their alignmentX, which is why every child
        // added to center is set to LEFT_ALIGNMENT; mixed values would shift them relative to each
        // other.
        sqliteRadio.setAlignmentX(LEFT_ALIGNMENT);
        mssqlRadio.setAlignmentX(LEFT_ALIGNMENT);
        radioRow.add(sqliteRadio);
        radioRow.add(Box.createVerticalStrut(4));
        radioRow.add(mssqlRadio);
        radioRow.setAlignmentX(LEFT_ALIGNMENT);
        center.add(radioRow);
        center.add(Box.createVerticalStrut(12));

        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the separator at one pixel high so BoxLayout does not stretch it vertically to
        // absorb spare space.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        center.add(sep);
        center.add(Box.createVerticalStrut(12));

        // Panel SQLite — tylko opis domyślnej lokalizacji pliku
        sqlitePanel = new JPanel(new GridBagLayout());
        sqlitePanel.setOpaque(false);
        sqlitePanel.setBorder(BorderFactory.createTitledBorder("Lokalna SQLite"));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 6, 4, 6);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.HORIZONTAL;
        // gridwidth 2 with weightx 1 lets the info label span the full width of the panel.
        gc.gridy = 0; gc.gridx = 0; gc.gridwidth = 2; gc.weightx = 1.0;
        JLabel sqInfo = new JLabel("<html><body style='width:420px'>"
                + "Plik bazy zostanie utworzony w domyślnej lokalizacji systemu:<br>"
                + "<code>%APPDATA%\\KsefMonitor\\data\\ksef.db</code><br><br>"
                + "<i>Wybierz tę opcję jeśli pracujesz tylko na tym komputerze "
                + "i nie chcesz współdzielić danych z innymi.</i>"
                + "</body></html>");
        sqInfo.setForeground(t.tabInactiveText());
        sqlitePanel.add(sqInfo, gc);
        // Pole ścieżki nie jest dodawane do panelu; przechowuje db.sqlite.path między odczytem a zapisem
        sqlitePathField = new JTextField();
        sqliteBrowseBtn = new JButton(); // unused
        sqlitePanel.setAlignmentX(LEFT_ALIGNMENT);
        center.add(sqlitePanel);
        center.add(Box.createVerticalStrut(8));

        // Panel MSSQL — formularz połączenia
        mssqlPanel = new JPanel(new GridBagLayout());
        mssqlPanel.setOpaque(false);
        mssqlPanel.setBorder(BorderFactory.createTitledBorder("Sieciowa MSSQL"));
        GridBagConstraints mc = new GridBagConstraints();
        mc.insets = new Insets(4, 6, 4, 6);
        mc.anchor = GridBagConstraints.WEST;
        mc.fill = GridBagConstraints.HORIZONTAL;
        // One constraints object is reused for every row. Each row resets gridx and weightx and
        // advances gridy, and gridwidth goes back to 1 after each spanning add; a missed reset
        // carries over into the next component.
        mc.gridy = 0; mc.gridx = 0; mc.weightx = 0;
        mssqlPanel.add(new JLabel("Host (serwer):"), mc);
        mssqlHostField = new JTextField();
        mssqlHostField.setColumns(28);
        mssqlHostField.setToolTipText("np. SERWER\\INSTANCJA lub adres IP");
        mc.gridx = 1; mc.weightx = 1; mc.gridwidth = 2;
        mssqlPanel.add(mssqlHostField, mc); mc.gridwidth = 1;

        mc.gridy++; mc.gridx = 0; mc.weightx = 0;
        mssqlPanel.add(new JLabel("Nazwa bazy:"), mc);
        // Prefilled with the same default that loadSettings applies when db.mssql.database is
        // absent.
        mssqlDbField = new JTextField("KSEF_MONITOR");
        mssqlDbField.setColumns(28);
        mssqlDbField.setToolTipText("Baza będzie utworzona automatycznie jeśli nie istnieje");
        mc.gridx = 1; mc.weightx = 1; mc.gridwidth = 2;
        mssqlPanel.add(mssqlDbField, mc); mc.gridwidth = 1;

        mc.gridy++; mc.gridx = 0; mc.weightx = 0;
        mssqlPanel.add(new JLabel("Użytkownik:"), mc);
        mssqlUserField = new JTextField();
        mssqlUserField.setColumns(28);
        mc.gridx = 1; mc.weightx = 1; mc.gridwidth = 2;
        mssqlPanel.add(mssqlUserField, mc); mc.gridwidth = 1;

        mc.gridy++; mc.gridx = 0; mc.weightx = 0;
        mssqlPanel.add(new JLabel("Hasło:"), mc);
        mssqlPassField = new JPasswordField();
        mssqlPassField.setColumns(28);
        mc.gridx = 1; mc.weightx = 1; mc.gridwidth = 2;
        // The grid cell holds whatever component ButtonStyles.wrapWithRevealToggle returns, not
        // the password field itself.
        mssqlPanel.add(app.ui.ButtonStyles.wrapWithRevealToggle(mssqlPassField), mc); mc.gridwidth = 1;

        mssqlEncryptBox = new JCheckBox();
        // The test button sits in column 1 with fill NONE so it keeps its preferred size; fill
        // goes back to HORIZONTAL right after for the result row.
        mc.gridy++; mc.gridx = 1; mc.weightx = 0; mc.gridwidth = 1;
        mc.fill = GridBagConstraints.NONE;
        testBtn = app.ui.ButtonStyles.createButton("Test połączenia", t.borderStrong());
        testBtn.addActionListener(this::testConnection);
        mssqlPanel.add(testBtn, mc);
        mc.fill = GridBagConstraints.HORIZONTAL;

        mc.gridy++; mc.gridx = 0; mc.weightx = 1; mc.gridwidth = 3;
        mc.fill = GridBagConstraints.HORIZONTAL;
        // JTextArea z zawijaniem, żeby długie komunikaty błędów nie poszerzały dialogu.
        testResultLabel = new JTextArea(" ");
        testResultLabel.setLineWrap(true);
        testResultLabel.setWrapStyleWord(true);
        testResultLabel.setEditable(false);
        testResultLabel.setFocusable(false);
        testResultLabel.setOpaque(false);
        testResultLabel.setBorder(null);
        // Font jak w etykietach (UIManager "Label.font").
        Font baseFont = UIManager.getFont("Label.font");
        // Falls back to a fresh JLabel's font when the look-and-feel defines no Label.font, so
        // deriveFont is never called on null.
        if (baseFont == null) baseFont = new JLabel().getFont();
        testResultLabel.setFont(baseFont.deriveFont(11f));
        // Reserves two text lines of height, so a short result does not collapse the row and
        // longer ones wrap within the panel width.
        testResultLabel.setRows(2);
        mssqlPanel.add(testResultLabel, mc); mc.gridwidth = 1;

        mssqlPanel.setAlignmentX(LEFT_ALIGNMENT);
        center.add(mssqlPanel);

        // ===== Sekcja pierwszej firmy + tokenu KSeF =====
        // Tylko gdy showCompanyFields.
        if (showCompanyFields) {
            // The company widgets exist only inside this branch, and save reads them under the
            // same flag, so the two checks must stay in sync.
            center.add(Box.createVerticalStrut(8));
            JPanel companyPanel = new JPanel(new GridBagLayout());
            companyPanel.setOpaque(false);
            companyPanel.setBorder(BorderFactory.createTitledBorder(
                    "Pierwsza firma i token KSeF (opcjonalnie — można dodać później)"));
            GridBagConstraints cc = new GridBagConstraints();
            cc.insets = new Insets(4, 6, 4, 6);
            cc.anchor = GridBagConstraints.WEST;
            cc.fill = GridBagConstraints.HORIZONTAL;
            cc.gridy = 0; cc.gridx = 0; cc.weightx = 0;
            companyPanel.add(new JLabel("Nazwa firmy:"), cc);
            companyNameField = new JTextField();
            companyNameField.setColumns(28);
            cc.gridx = 1; cc.weightx = 1;
            companyPanel.add(companyNameField, cc);

            cc.gridy++; cc.gridx = 0; cc.weightx = 0;
            companyPanel.add(new JLabel("NIP:"), cc);
            companyNipField = new JTextField();
            companyNipField.setColumns(28);
            companyNipField.setToolTipText("10 cyfr, bez kresek");
            cc.gridx = 1; cc.weightx = 1;
            companyPanel.add(companyNipField, cc);

            cc.gridy++; cc.gridx = 0; cc.weightx = 0;
            companyPanel.add(new JLabel("Token KSeF:"), cc);
            companyTokenField = new JTextField();
            companyTokenField.setColumns(28);
            companyTokenField.setToolTipText("Token autoryzacyjny wygenerowany w panelu KSeF (podatki.gov.pl)");
            cc.gridx = 1; cc.weightx = 1;
            companyPanel.add(companyTokenField, cc);

            // Krótka informacja pod spodem
            cc.gridy++; cc.gridx = 0; cc.gridwidth = 2; cc.weightx = 1;
            JLabel tokenHint = new JLabel(
                    "<html><body style='width:430px'><i>Token generuje się w panelu KSeF na podatki.gov.pl "
                    + "(Uprawnienia → Wygeneruj token). Po zapisaniu aplikacja sama zacznie pobierać faktury.</i></body></html>");
            tokenHint.setForeground(t.tabInactiveText());
            tokenHint.setFont(tokenHint.getFont().deriveFont(11f));
            companyPanel.add(tokenHint, cc);
            // Reset so that any later row does not inherit the two-column span.
            cc.gridwidth = 1;

            companyPanel.setAlignmentX(LEFT_ALIGNMENT);
            center.add(companyPanel);
        }

        root.add(center, BorderLayout.CENTER);

        // Dolny pasek przycisków
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        bottom.setOpaque(false);
        JButton cancelBtn = app.ui.ButtonStyles.createButton("Anuluj", t.textSecondary());
        // Cancel only clears the flag and closes the window; nothing is written to properties.
        cancelBtn.addActionListener(e -> { confirmed = false; dispose(); });
        JButton saveBtn = app.ui.ButtonStyles.createButton("Zapisz i kontynuuj", t.accent());
        saveBtn.addActionListener(this::save);
        bottom.add(cancelBtn);
        bottom.add(saveBtn);
        root.add(bottom, BorderLayout.SOUTH);

        // Enter in a focused text field triggers Save, because it is the root pane's default
        // button.
        getRootPane().setDefaultButton(saveBtn);
        setContentPane(root);
        // Run once here so the MSSQL panel starts disabled, matching the default SQLite selection.
        updateEnabledState();
    }

    /** Włącza/wyłącza odpowiedni panel (nie chowa go).
     *  setEnabled musi być rekurencyjne — JPanel sam flaguje tylko swojego `enabled`, a dzieci
     *  (textfieldy, labele, buttony) zostają enabled=true. Bez rekurencji user mógłby edytować
     *  pole w niewybranym trybie. */
    private void updateEnabledState() {
        // With SQLite selected, the SQLite panel and all its descendants are enabled, while every
        // MSSQL field, the test button and the result area are disabled; selecting MSSQL reverses
        // both.
        boolean sqlite = sqliteRadio.isSelected();
        setEnabledRecursive(sqlitePanel, sqlite);
        setEnabledRecursive(mssqlPanel, !sqlite);
    }

    /**
     * Walks depth-first: it sets the flag on the container, then on each child before descending
     * into it, so nested wrappers and their contents all end up matching.
     */
    private static void setEnabledRecursive(java.awt.Container c, boolean enabled) {
        c.setEnabled(enabled);
        for (Component child : c.getComponents()) {
            child.setEnabled(enabled);
            if (child instanceof java.awt.Container) {
                setEnabledRecursive((java.awt.Container) child, enabled);
            }
        }
    }

    // ===== Logika wybierania pliku SQLite =====

    private void browseSqlitePath(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Wybierz lokalizację pliku SQLite");
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (!sqlitePathField.getText().isEmpty()) {
            File cur = new File(sqlitePathField.getText());
            if (cur.getParentFile() != null && cur.getParentFile().exists()) {
                fc.setCurrentDirectory(cur.getParentFile());
            }
            fc.setSelectedFile(cur);
        }
        int r = fc.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            sqlitePathField.setText(fc.getSelectedFile().getAbsolutePath());
        }
    }

    // ===== Logika Test connection =====

    private void testConnection(ActionEvent e) {
        // The form is read on the event thread before the worker starts, so the worker never
        // touches the input widgets. Host, database and user are trimmed; the password is taken as
        // typed.
        String host = mssqlHostField.getText().trim();
        String db   = mssqlDbField.getText().trim();
        String user = mssqlUserField.getText().trim();
        String pass = new String(mssqlPassField.getPassword());
        // Szyfrowanie połączenia wyłączone.
        boolean encrypt = false;

        // Only host and user are required here. An empty database name still lets the test run,
        // unlike save, which also requires the database.
        if (host.isEmpty() || user.isEmpty()) {
            testResultLabel.setText("Podaj host i u\u017cytkownika.");
            testResultLabel.setForeground(app.log.ThemeHolder.getActiveTheme().danger());
            return;
        }
        testResultLabel.setText("\u0141\u0105czenie...");
        testResultLabel.setForeground(app.log.ThemeHolder.getActiveTheme().tabInactiveText());
        // Stays disabled until the worker posts its result, which prevents overlapping tests.
        // Every path below assigns a result, so the re-enable in invokeLater always runs.
        testBtn.setEnabled(false);

        // Async żeby nie zamrażać EDT
        new Thread(() -> {
            String resultText;
            Color resultColor;
            try {
                // Loading the driver class by name makes a missing driver surface as
                // ClassNotFoundException, which gets its own message. The URL below sets a
                // 10-second login timeout.
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                // Połączenie do 'master', więc docelowa baza nie musi jeszcze istnieć.
                String jdbc = "jdbc:sqlserver://" + host
                        + ";databaseName=master;trustServerCertificate=false"
                        + ";encrypt=" + encrypt + ";loginTimeout=10";
                // The user name and password are passed as connection properties rather than
                // appended to the URL string.
                java.util.Properties p = new java.util.Properties();
                p.setProperty("user", user);
                p.setProperty("password", pass);
                try (Connection c = DriverManager.getConnection(jdbc, p)) {
                    // isValid waits up to five seconds. A false result means the connection opened
                    // but the server did not answer validation, and it is reported in amber rather
                    // than as an error.
                    if (c.isValid(5)) {
                        // === Wersja silnika SQL Server: przyjazna nazwa + szczegóły ===
                        String verInfo = "";
                        try (java.sql.Statement st = c.createStatement();
                             java.sql.ResultSet rs = st.executeQuery(
                                 // Sygnatury: ProductVersion, ProductLevel ("RTM", "SP2"...),
                                 // Edition ("Enterprise Edition", "Express Edition"...).
                                 "SELECT CAST(SERVERPROPERTY('ProductVersion') AS NVARCHAR(50)) AS ver, "
                                 + "CAST(SERVERPROPERTY('ProductLevel') AS NVARCHAR(20)) AS lvl, "
                                 + "CAST(SERVERPROPERTY('Edition') AS NVARCHAR(128)) AS edition")) {
                            // For example, ProductVersion 15.0.2000.5, level RTM and edition
                            // Express Edition yield "SQL Server 2019 15.0.2000.5 RTM (Express)";
                            // null or empty parts are simply left out.
                            if (rs.next()) {
                                String ver = rs.getString("ver");
                                String lvl = rs.getString("lvl");
                                String edt = rs.getString("edition");
                                String name = sqlServerVersionName(ver);
                                verInfo = (name != null ? name + " " : "")
                                        + (ver != null ? ver : "")
                                        + (lvl != null && !lvl.isEmpty() ? " " + lvl : "")
                                        + (edt != null ? " (" + edt.replace(" Edition", "") + ")" : "");
                            }
                        } catch (Exception verEx) {
                            // A failure here is folded into the text instead of aborting, so the
                            // database and permission checks still run.
                            verInfo = "(wersja silnika nieznana: " + verEx.getMessage() + ")";
                        }
                        // === Czy docelowa baza istnieje i czy user ma uprawnienia do jej utworzenia / użycia ===
                        boolean dbExists = false;
                        // Single quotes in the name are doubled to fit the N'...' literal. Unlike
                        // the version query, an exception here is not caught locally and falls
                        // through to the outer handler as a plain error.
                        try (java.sql.Statement st = c.createStatement();
                             java.sql.ResultSet rs = st.executeQuery(
                                 "SELECT COUNT(*) FROM sys.databases WHERE name = N'"
                                 + db.replace("'", "''") + "'")) {
                            // COUNT(*) always returns exactly one row, so the result of next() is
                            // not checked.
                            rs.next();
                            dbExists = rs.getInt(1) > 0;
                        }
                        String permInfo;
                        boolean permsOk = false;
                        if (dbExists) {
                            // Baza istnieje — próbny CREATE TABLE / DROP TABLE.
                            String probe = "_ksef_perm_test_" + System.currentTimeMillis();
                            try (java.sql.Statement st = c.createStatement()) {
                                // The name is bracket-quoted with ] doubled. USE switches this
                                // connection's current database, which is why the create and drop
                                // happen in the target database rather than master.
                                st.execute("USE [" + db.replace("]", "]]") + "]");
                                st.execute("CREATE TABLE [dbo].[" + probe + "] (id INT)");
                                st.execute("DROP TABLE [dbo].[" + probe + "]");
                                permInfo = "CREATE TABLE OK";
                                permsOk = true;
                            } catch (Exception ee) {
                                // A failure of USE, CREATE or DROP lands here and leaves permsOk
                                // false.
                                permInfo = "BRAK uprawnien CREATE TABLE w bazie '" + db + "': " + ee.getMessage();
                            }
                        } else {
                            // Baza nie istnieje — sprawdzamy czy user ma globalny CREATE DATABASE.
                            try (java.sql.Statement st = c.createStatement();
                                 java.sql.ResultSet rs = st.executeQuery(
                                     "SELECT IS_SRVROLEMEMBER('sysadmin') AS sa, "
                                     + "IS_SRVROLEMEMBER('dbcreator') AS dbc")) {
                                // A member gets 1. Any other value, including SQL NULL (which
                                // getInt reads as 0), counts as not a member.
                                rs.next();
                                int sa = rs.getInt("sa");
                                int dbc = rs.getInt("dbc");
                                if (sa == 1 || dbc == 1) {
                                    permInfo = "uprawnienia CREATE DATABASE OK ("
                                            + (sa == 1 ? "sysadmin" : "dbcreator") + ")";
                                    permsOk = true;
                                } else {
                                    permInfo = "BRAK uprawnien CREATE DATABASE — uzytkownik '"
                                            + user + "' nie jest sysadmin ani dbcreator";
                                }
                            } catch (Exception ee) {
                                permInfo = "Nie udalo sie sprawdzic uprawnien: " + ee.getMessage();
                            }
                        }
                        // On success the message has two lines: version, then database status and
                        // permission. Otherwise it is one amber line noting that the connection
                        // worked, followed by the permission problem.
                        String dbInfo = dbExists ? "baza istnieje" : "baza zostanie utworzona";
                        if (permsOk) {
                            resultText = "OK \u2014 " + verInfo + "\n" + dbInfo + ", " + permInfo;
                            resultColor = app.log.ThemeHolder.getActiveTheme().successColor();
                        } else {
                            resultText = "Polaczenie OK (" + verInfo + "), ale: " + permInfo;
                            resultColor = app.log.ThemeHolder.getActiveTheme().amber();
                        }
                    } else {
                        resultText = "Po\u0142\u0105czenie zwr\u00f3cone ale nie odpowiada.";
                        resultColor = app.log.ThemeHolder.getActiveTheme().amber();
                    }
                }
            } catch (ClassNotFoundException cnf) {
                resultText = "Brak sterownika MSSQL JDBC w aplikacji.";
                resultColor = app.log.ThemeHolder.getActiveTheme().danger();
            } catch (Exception ex) {
                String msg = ex.getMessage();
                // Some exceptions carry no message, so the exception's simple class name is shown
                // instead.
                if (msg == null) msg = ex.getClass().getSimpleName();
                resultText = "B\u0142\u0105d: " + msg;
                resultColor = app.log.ThemeHolder.getActiveTheme().danger();
            }
            final String finalText = resultText;
            final Color finalColor = resultColor;
            // All widget updates go back to the event thread. The final copies exist because the
            // lambda can only capture effectively final locals, and resultText is assigned on
            // several branches.
            SwingUtilities.invokeLater(() -> {
                testResultLabel.setText(finalText);
                testResultLabel.setForeground(finalColor);
                testResultLabel.revalidate();  // ponowny układ po zmianie tekstu
                testBtn.setEnabled(true);
            });
        }, "FirstRunDialog-test").start();
    }

    // ===== Load / Save =====

    private void loadSettings() {
        // With no properties the form keeps the defaults set by buildUi.
        if (properties == null) return;
        // Any mode other than mssql, compared case-insensitively, selects SQLite; that includes an
        // empty or unknown value.
        String mode = properties.getProperty("db.mode", "").trim();
        if ("mssql".equalsIgnoreCase(mode)) {
            mssqlRadio.setSelected(true);
        } else {
            // Domyślnie SQLite gdy nic w configu lub inny tryb
            sqliteRadio.setSelected(true);
        }
        // Prefill SQLite path
        sqlitePathField.setText(properties.getProperty("db.sqlite.path", ""));
        // Prefill MSSQL
        mssqlHostField.setText(properties.getProperty("db.mssql.host", ""));
        mssqlDbField.setText(properties.getProperty("db.mssql.database", "KSEF_MONITOR"));
        mssqlUserField.setText(properties.getProperty("db.mssql.user", ""));
        // The stored password is put back into the field so that saving again keeps it.
        mssqlPassField.setText(properties.getProperty("db.mssql.pass", ""));
        // Needed because the setSelected calls above do not fire the radios' ActionListeners.
        updateEnabledState();
    }

    private void save(ActionEvent e) {
        // The SQLite branch needs no input. The MSSQL branch returns early on a missing host,
        // database or user, leaving confirmed false and the dialog open.
        if (sqliteRadio.isSelected()) {
            properties.setProperty("db.mode", "sqlite");
            String path = sqlitePathField.getText().trim();
            if (!path.isEmpty()) {
                properties.setProperty("db.sqlite.path", path);
            } else {
                // A blank path removes any earlier value, so the key is present only when a
                // non-blank path exists.
                properties.remove("db.sqlite.path");
            }
        } else {
            String host = mssqlHostField.getText().trim();
            String db   = mssqlDbField.getText().trim();
            String user = mssqlUserField.getText().trim();
            String pass = new String(mssqlPassField.getPassword());
            if (host.isEmpty() || db.isEmpty() || user.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "Wype\u0142nij host, baz\u0119 i u\u017cytkownika.",
                        "Brakuj\u0105ce dane", JOptionPane.WARNING_MESSAGE);
                return;
            }
            properties.setProperty("db.mode", "mssql");
            properties.setProperty("db.mssql.host", host);
            properties.setProperty("db.mssql.database", db);
            properties.setProperty("db.mssql.user", user);
            // The password is stored exactly as typed, without trimming.
            properties.setProperty("db.mssql.pass", pass);
            // Szyfrowanie zawsze zapisywane jako wyłączone.
            properties.setProperty("db.mssql.encrypt", "false");
        }
        // Domyślny adres aktualizacji, jeśli nie ustawiony.
        if (properties.getProperty("app.update.url", "").trim().isEmpty()) {
            // Set only when the key is absent or blank, so an existing value is never overwritten;
            // the value is a semicolon-separated list.
            properties.setProperty("app.update.url",
                    "https://updates.example/apps/ksefmonitor;https://mirror.example/apps/ksefmonitor");
        }
        // Pierwsza firma + token — tylko przy showCompanyFields. Puste pola są pomijane.
        if (showCompanyFields) {
            // Every non-digit is stripped, so "123-456-78-90" becomes 1234567890 and passes the
            // ten-digit check below.
            String nip = companyNipField.getText().trim().replaceAll("[^0-9]", "");
            String tok = companyTokenField.getText().trim();
            String nm  = companyNameField.getText().trim();
            // Company data is written only when the NIP or the token is non-blank; a name on its
            // own is ignored. Each warning returns before confirmed is set, but db.mode and the
            // database keys above are already in properties by then.
            if (!nip.isEmpty() || !tok.isEmpty()) {
                // Walidacja: NIP i token razem albo żadne z nich
                if (nip.length() != 10) {
                    JOptionPane.showMessageDialog(this,
                            "NIP musi mie\u0107 10 cyfr (bez kresek).\n" +
                            "Mo\u017cesz te\u017c zostawi\u0107 pola firmy puste i doda\u0107 j\u0105 p\u00f3\u017aniej.",
                            "Nieprawid\u0142owy NIP", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (tok.isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                            "Podaj token KSeF dla firmy (albo zostaw pola firmy puste).",
                            "Brak tokenu", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Always written as company 1 with a count of 1. When the name is blank, the
                // digits-only NIP is used as the name.
                properties.setProperty("ksef.company.count", "1");
                properties.setProperty("ksef.company.1.nip", nip);
                properties.setProperty("ksef.company.1.token", tok);
                properties.setProperty("ksef.company.1.name", nm.isEmpty() ? nip : nm);
            }
        }
        // app.language — jednorazowo z systemowego locale (pl/en/de/fr, w pozostałych przypadkach en).
        if (properties.getProperty("app.language", "").isEmpty()) {
            // Runs only when app.language is empty. For example, a system language of de is kept,
            // while es or any other unlisted language becomes en.
            String sys = java.util.Locale.getDefault().getLanguage();
            if (sys == null || (!sys.equals("pl") && !sys.equals("en")
                    && !sys.equals("de") && !sys.equals("fr"))) {
                sys = "en";
            }
            properties.setProperty("app.language", sys);
        }
        // Reached only after every check has passed. The flag is set before dispose, so the
        // caller's blocked setVisible returns with it already true.
        confirmed = true;
        dispose();
    }

    /** Mapuje SQL Server ProductVersion (major.minor.build) na user-friendly
     *  nazwę silnika. Zwraca {@code null} dla wersji spoza zakresu SQL 2008-2022. */
    private static String sqlServerVersionName(String productVersion) {
        if (productVersion == null) return null;
        if (productVersion.startsWith("16.")) return "SQL Server 2022";
        if (productVersion.startsWith("15.")) return "SQL Server 2019";
        if (productVersion.startsWith("14.")) return "SQL Server 2017";
        if (productVersion.startsWith("13.")) return "SQL Server 2016";
        if (productVersion.startsWith("12.")) return "SQL Server 2014";
        if (productVersion.startsWith("11.")) return "SQL Server 2012";
        // Prefixes are tested newest first, and 10.5 must come before 10. because both match a
        // 10.50 build: 10.50.1600 yields 2008 R2, while 10.0.1600 yields 2008.
        if (productVersion.startsWith("10.5")) return "SQL Server 2008 R2";
        if (productVersion.startsWith("10.")) return "SQL Server 2008";
        return null;
    }

    /**
     * Wczytuje config.properties z katalogu danych użytkownika (AppConfig.getUserDir:
     * %APPDATA%\KsefMonitor, bez APPDATA katalog domowy), pokazuje dialog bazy danych
     * (bez sekcji firmy), zapisuje zmiany i proponuje zamknięcie aplikacji.
     * Anulowanie dialogu niczego nie zapisuje.
     */
    public static void showFirstRun(java.awt.Frame parent) {
        // Resolved through AppConfig.getUserDir. When the file does not exist, the dialog starts
        // from empty properties.
        java.io.File cfgFile = new java.io.File(main.AppConfig.getUserDir(), "config.properties");
        java.util.Properties props = new java.util.Properties();
        if (cfgFile.exists()) {
            try (java.io.InputStream in = new java.io.FileInputStream(cfgFile)) {
                // Read as UTF-8 through a Reader, matching the UTF-8 writer used when storing. A
                // read error shows a message and returns without opening the dialog.
                props.load(new java.io.InputStreamReader(in, "UTF-8"));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(parent,
                        "Nie mo\u017cna wczyta\u0107 konfiguracji:\n" + ex.getMessage(),
                        "B\u0142\u0105d", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Dialog pokazywany zawsze, bez sekcji firmy.
        FirstRunDialog dlg = new FirstRunDialog(parent, props, false);
        // Runs before setVisible so the icon is already set when the window appears.
        dlg.loadIcon();
        dlg.setVisible(true);  // BLOKUJE do dispose
        if (!dlg.isConfirmed()) {
            return; // User anulował — kontynuujemy z istniejącym backendem
        }
        // Zapisz properties
        if (!cfgFile.getParentFile().exists()) cfgFile.getParentFile().mkdirs();
        // Rewrites the whole file from props, which still holds every key that was loaded,
        // including those the dialog never touched. Properties.store does not keep the file's
        // earlier comments or key order.
        try (java.io.OutputStream out = new java.io.FileOutputStream(cfgFile);
             java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(out, "UTF-8")) {
            props.store(wr, "KsefMonitor \u2014 config (updated by Database menu)");
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parent,
                    "Nie mo\u017cna zapisa\u0107 konfiguracji do " + cfgFile.getAbsolutePath()
                    + ":\n" + ex.getMessage(),
                    "B\u0142\u0105d zapisu", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Zaproponuj restart aplikacji.
        int choice = JOptionPane.showConfirmDialog(parent,
                "Zmiany zosta\u0142y zapisane. Zmiana bazy danych wymaga ponownego uruchomienia aplikacji.\n\n"
                + "Zamkn\u0105\u0107 aplikacj\u0119 teraz?",
                "Restart aplikacji", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Yes ends the JVM at once with status 0. No returns, and the running application keeps
        // its current backend until the next start.
        if (choice == JOptionPane.YES_OPTION) {
            System.exit(0);
        }
    }
}
