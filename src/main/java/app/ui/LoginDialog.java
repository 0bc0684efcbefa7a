/*
 * Modal login dialog laid out as a single GridBagLayout column. It checks credentials through an
 * AuthService wrapped around the given Repository. It can remember the user in a properties config
 * file as the user name plus an MD5 hex of the password. Construction builds the form first and
 * then tries a silent login from the remembered values, so the login flag can already be true
 * before the dialog is ever shown. Static helpers let other code check or clear the remembered
 * entries in the same file.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import app.auth.AuthService;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import main.I18n;

/**
 * Modalne okno logowania.
 *
 * <p>Po weryfikacji poświadczeń ustawia {@link #isLoggedIn()} = {@code true}
 * i zamyka okno.</p>
 */
public class LoginDialog extends JDialog {

    /**
     * These are the property keys in the config file; loadRemembered and hasRememberedCredentials
     * require both to be non-empty.
     */
    private static final String KEY_USER = "auth.remember.username";
    private static final String KEY_MD5  = "auth.remember.password_md5";

    /**
     * authSession performs every login check, while authDao is queried directly only to detect the
     * admin/admin account.
     */
    private final AuthService authSession;
    private final Repository authDao;
    /**
     * May be null, in which case nothing is loaded, saved or cleared.
     */
    private final java.io.File configFile;
    /**
     * Set either by a successful silent login during construction or by a successful button login,
     * and never reset to false.
     */
    private       boolean loggedIn = false;

    private JTextField     userField;
    private JPasswordField passField;
    private JCheckBox      rememberCb;
    private JLabel         hintLabel;

    public LoginDialog(Frame owner, Repository authDao, java.io.File configFile) {
        super(owner, I18n.get("auth.login.title"), true);
        this.authSession = new AuthService(authDao);
        this.authDao     = authDao;
        this.configFile  = configFile;
        buildUI();
        // Must run after buildUI because it writes into userField and rememberCb; a remembered
        // user name replaces the admin prefill.
        loadRemembered(configFile);
        pack();
        // Keeps the packed height but guarantees a width of at least 320 pixels.
        setMinimumSize(new Dimension(320, getHeight()));
        setLocationRelativeTo(owner);
        // Zamknięcie okna (X) = zakończ aplikację
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Combined with DO_NOTHING_ON_CLOSE, this means the window is never simply hidden: the
        // listener ends the process instead.
        addWindowListener(new ExitOnCloseListener(this));
    }

    // ── Budowanie interfejsu ──────────────────────────────────────────────────

    private void buildUI() {
        Theme p = ThemeHolder.getActiveTheme();

        JPanel root = new JPanel(new GridBagLayout());
        root.setBorder(new EmptyBorder(20, 28, 20, 28));
        root.setBackground(p.surfaceAlt());
        // One constraints object is reused for every row; GridBagLayout copies the constraints on
        // each add, so later changes to gridy and insets affect only components added afterwards.
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(4, 0, 4, 0);
        g.fill   = GridBagConstraints.HORIZONTAL;
        g.gridx  = 0;
        g.weightx = 1.0;

        // Nagłówek
        JLabel title = new JLabel("KsefMonitor");
        title.setFont(app.log.FontSupport.uiFont(18f).deriveFont(Font.BOLD));
        title.setForeground(p.accent());
        title.setHorizontalAlignment(SwingConstants.CENTER);
        g.gridy = 0; g.insets = new Insets(0, 0, 14, 0);
        root.add(title, g);

        // Etykieta użytkownika
        g.insets = new Insets(2, 0, 2, 0);
        g.gridy  = 1;
        JLabel lblUser = new JLabel(I18n.get("auth.login.user"));
        lblUser.setFont(app.log.FontSupport.uiFont(12f));
        lblUser.setForeground(p.tableHeaderText());
        root.add(lblUser, g);

        g.gridy = 2;
        userField = new JTextField(20);
        userField.setFont(app.log.FontSupport.uiFont(13f));
        root.add(userField, g);

        // Etykieta hasła
        g.gridy = 3; g.insets = new Insets(8, 0, 2, 0);
        JLabel lblPass = new JLabel(I18n.get("auth.login.password"));
        lblPass.setFont(app.log.FontSupport.uiFont(12f));
        lblPass.setForeground(p.tableHeaderText());
        root.add(lblPass, g);

        g.gridy = 4; g.insets = new Insets(2, 0, 2, 0);
        passField = new JPasswordField(20);
        passField.setFont(app.log.FontSupport.uiFont(13f));
        root.add(app.ui.ButtonStyles.wrapWithRevealToggle(passField), g);

        // Checkbox „Zapamiętaj"
        g.gridy = 5; g.insets = new Insets(8, 0, 2, 0);
        rememberCb = new JCheckBox(I18n.get("auth.login.remember"));
        rememberCb.setFont(app.log.FontSupport.uiFont(11f));
        rememberCb.setBackground(p.surfaceAlt());
        rememberCb.setForeground(p.tabInactiveText());
        root.add(rememberCb, g);

        // Przycisk logowania
        g.gridy = 6; g.insets = new Insets(10, 0, 4, 0);
        JButton btnLogin = new JButton(I18n.get("auth.login.btn"));
        btnLogin.setFont(app.log.FontSupport.uiFont(13f).deriveFont(Font.BOLD));
        btnLogin.setBackground(p.accent());
        btnLogin.setForeground(Color.WHITE);
        btnLogin.setFocusPainted(false);
        btnLogin.addActionListener(e -> attemptLogin());
        root.add(btnLogin, g);

        // Etykieta błędu (ukryta domyślnie)
        g.gridy = 7; g.insets = new Insets(4, 0, 0, 0);
        // A single space instead of an empty string keeps the label's height reserved, so showing
        // an error later does not shift the layout.
        hintLabel = new JLabel(" ");
        hintLabel.setFont(app.log.FontSupport.uiFont(11f));
        hintLabel.setForeground(p.danger());
        hintLabel.setHorizontalAlignment(SwingConstants.CENTER);
        root.add(hintLabel, g);

        // Podpowiedź domyślnych poświadczeń (sprawdza rzeczywiście zaseedowanego admina)
        if (hasDefaultCredentials()) {
            g.gridy = 8; g.insets = new Insets(10, 0, 0, 0);
            JLabel hint = new JLabel("<html><div style='text-align:center'>"
                    + I18n.get("auth.login.default_creds") + "</div></html>");
            hint.setFont(app.log.FontSupport.uiFont(11f));
            hint.setForeground(p.tabInactiveText());
            hint.setHorizontalAlignment(SwingConstants.CENTER);
            hint.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, p.gridLine()),
                    new EmptyBorder(8, 0, 0, 0)));
            root.add(hint, g);
            userField.setText("admin");
            passField.setText("admin");
        }

        // Row 9 is added only when trialStatusText returns text, which happens when no licence is
        // active and the check did not throw.
        String trialText = trialStatusText();
        if (trialText != null) {
            g.gridy = 9; g.insets = new Insets(6, 0, 0, 0);
            JLabel trial = new JLabel(trialText);
            trial.setFont(app.log.FontSupport.uiFont(11f).deriveFont(Font.BOLD));
            trial.setForeground(p.accent());
            trial.setHorizontalAlignment(SwingConstants.CENTER);
            root.add(trial, g);
        }

        setContentPane(root);
        // Enter triggers the login button from the password field, but not from the user field,
        // whose own action listener takes Enter and moves focus.
        getRootPane().setDefaultButton(btnLogin);

        // Enter w polu użytkownika przenosi fokus do pola hasła
        userField.addActionListener(e -> passField.requestFocusInWindow());
    }

    /** Sprawdza, czy w bazie istnieje admin/admin. false, gdy brak repozytorium lub wystąpi błąd. */
    private boolean hasDefaultCredentials() {
        // Any exception counts as no default account; the password is compared as its MD5 hex, the
        // same form that saveRemembered stores.
        try { return authDao != null && authDao.findUserByCredentials("admin", AuthService.md5Hex("admin")) != null; }
        catch (Exception e) { return false; }
    }

    /** Zwraca tekst statusu trialu lub null, gdy licencja jest aktywna. */
    private static String trialStatusText() {
        try {
            // A licensed installation shows no trial row. Otherwise a positive day count gives the
            // countdown text (3 gives days_left with 3), and 0 or less gives the expired status.
            if (license.TrialManager.isLicensed()) return null;
            int d = license.TrialManager.remainingDays();
            return d > 0 ? I18n.format("ksef.trial.days_left", d)
                         : I18n.get("ksef.trial.expired.status");
        } catch (Exception e) { return null; }
    }

    // ── Logowanie ─────────────────────────────────────────────────────────────

    private void attemptLogin() {
        // Only the user name is trimmed; the password is used exactly as typed, including any
        // spaces.
        String login = userField.getText().trim();
        String pass  = new String(passField.getPassword());
        if (login.isEmpty() || pass.isEmpty()) {
            hintLabel.setText(I18n.get("auth.login.err.empty"));
            return;
        }
        hintLabel.setText(" ");
        // A null result means the credentials were rejected; the password is emptied and refocused
        // for another try, and loggedIn stays unchanged.
        if (authSession.login(login, pass) == null) {
            hintLabel.setText(I18n.get("auth.login.err.invalid"));
            passField.setText("");
            passField.requestFocusInWindow();
            return;
        }
        // Zapisz lub usuń zapamiętane poświadczenia
        if (rememberCb.isSelected()) saveRemembered(configFile, login, AuthService.md5Hex(pass));
        else                         clearRemembered(configFile);

        this.loggedIn = true;
        // Disposing ends the modal show call and returns control to whoever opened the dialog.
        dispose();
    }

    // ── Zapamiętywanie hasła (MD5) ────────────────────────────────────────────

    private void loadRemembered(java.io.File cfg) {
        // With no file or a null path, the form stays as built; any read or login failure is only
        // logged.
        if (cfg == null || !cfg.exists()) return;
        try (java.io.InputStream in = new java.io.FileInputStream(cfg)) {
            java.util.Properties props = new java.util.Properties();
            // The file is read as UTF-8, matching the writer used by saveRemembered and
            // clearSavedCredentials.
            props.load(new java.io.InputStreamReader(in, "UTF-8"));
            String u = props.getProperty(KEY_USER, "").trim();
            String m = props.getProperty(KEY_MD5,  "").trim();
            // Both keys must be non-empty, so a name without a hash prefills nothing.
            if (!u.isEmpty() && !m.isEmpty()) {
                userField.setText(u);
                rememberCb.setSelected(true);
                // Cicha weryfikacja: sprawdź użytkownika i hash MD5 bez używania hasła w postaci jawnej.
                if (authSession.login(u, m, true) != null) {
                    this.loggedIn = true;
                }
            }
        } catch (Exception e) {
            app.log.AppLogger.warn("[LoginDialog] loadRemembered: " + e.getMessage());
        }
    }

    private static void saveRemembered(java.io.File cfg, String user, String md5) {
        if (cfg == null) return;
        try {
            java.util.Properties props = new java.util.Properties();
            // Existing properties are loaded first so that other settings in the shared config
            // file survive the rewrite.
            if (cfg.exists()) {
                try (java.io.InputStream in = new java.io.FileInputStream(cfg)) {
                    props.load(new java.io.InputStreamReader(in, "UTF-8"));
                }
            }
            props.setProperty(KEY_USER, user);
            props.setProperty(KEY_MD5,  md5);
            // The whole file is rewritten; Properties.store also writes the given header and a
            // timestamp comment line.
            try (java.io.OutputStream out = new java.io.FileOutputStream(cfg);
                 java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(out, "UTF-8")) {
                props.store(w, "KsefMonitor config");
            }
        } catch (Exception e) {
            app.log.AppLogger.warn("[LoginDialog] saveRemembered: " + e.getMessage());
        }
    }

    /** Usuwa zapamiętane poświadczenia z pliku konfiguracyjnego. */
    private static void clearRemembered(java.io.File cfg) {
        // Delegates so that the dialog's own path and external callers share one implementation.
        clearSavedCredentials(cfg);
    }

    /**
     * Usuwa zapamiętane poświadczenia z pliku konfiguracyjnego.
     * @param cfg plik konfiguracyjny aplikacji
     */
    public static void clearSavedCredentials(java.io.File cfg) {
        // There is nothing to remove when the file is absent. Otherwise the file is rewritten even
        // if the keys were already missing, and all other properties are kept.
        if (cfg == null || !cfg.exists()) return;
        try {
            java.util.Properties props = new java.util.Properties();
            try (java.io.InputStream in = new java.io.FileInputStream(cfg)) {
                props.load(new java.io.InputStreamReader(in, "UTF-8"));
            }
            props.remove(KEY_USER);
            props.remove(KEY_MD5);
            try (java.io.OutputStream out = new java.io.FileOutputStream(cfg);
                 java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(out, "UTF-8")) {
                props.store(w, "KsefMonitor config");
            }
        } catch (Exception e) {
            app.log.AppLogger.warn("[LoginDialog] clearSavedCredentials: " + e.getMessage());
        }
    }

    /**
     * Sprawdza czy plik konfiguracyjny zawiera zapamiętane poświadczenia.
     */
    public static boolean hasRememberedCredentials(java.io.File cfg) {
        // Applies the same both-non-empty rule as loadRemembered without attempting a login; any
        // read error reports false.
        if (cfg == null || !cfg.exists()) return false;
        try (java.io.InputStream in = new java.io.FileInputStream(cfg)) {
            java.util.Properties props = new java.util.Properties();
            props.load(new java.io.InputStreamReader(in, "UTF-8"));
            String u = props.getProperty(KEY_USER, "").trim();
            String m = props.getProperty(KEY_MD5,  "").trim();
            return !u.isEmpty() && !m.isEmpty();
        } catch (Exception e) { return false; }
    }

    // ── Gettery ───────────────────────────────────────────────────────────────

    public boolean isLoggedIn() { return loggedIn; }
}
