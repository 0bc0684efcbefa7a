package main;

import com.formdev.flatlaf.FlatIntelliJLaf;

import app.auth.PermissionCache;
import app.repo.DictionaryCache;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.repo.InvoiceRecord;
import app.invoices.FirmSyncState;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.InvoiceTableModel;
import app.invoices.KsefConfig;
import app.solsatra.KsefApiClient;
import license.LicenseData;
import license.LicenseManager;
import license.TrialManager;
import app.ui.AccentCellRenderer;
import app.ui.ButtonStyles;
import app.ui.ConfigDialog;
import app.ui.DictionariesDialog;
import app.ui.DirectionCellRenderer;
import app.ui.FilterPanel;
import app.ui.FirstRunDialog;
import app.ui.InvoiceBreadcrumbPanel;
import app.ui.InvoiceCellRenderer;
import app.ui.InvoiceCellRenderer2;
import app.ui.InvoiceDetailPanel;
import app.ui.InvoiceView;
import app.ui.LoginDialog;
import app.ui.NoteCellEditor;
import app.ui.OverlayPanel;
import app.ui.StatusCellRenderer;
import app.ui.StyledCellRenderer;
import app.ui.Tab;
import app.ui.UserManagementDialog;
import app.log.AppLogger;
import app.log.CsvExporter;
import app.log.FontSupport;
import app.log.IconFactory;
import app.log.Theme;
import app.log.ThemeHolder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * The main frame. Most fields are package-private because helper objects built with this frame
 * (listeners, workers, timer tasks, table models) read and change them directly, so renaming or
 * tightening a field can break those classes.
 */
public class KsefMonitor extends JFrame {

    // ================================================================
    // STAN
    // ================================================================
    public final CompanyManager    companies;
    /**
     * Built in the constructor from the repository singleton. It supplies the status and assignee
     * lists to the combo editors, the bulk menus, CSV export and the details overlay, and
     * applyChanges reloads it for every "dict:" change marker other than "kategoria".
     */
    public final WorkflowStatuses     settlementDict;
    /**
     * Category dictionary, also built from the repository. applyChanges reloads only this
     * dictionary when the marker is exactly "dict:kategoria", and column 15's editor and the bulk
     * category menu read their items from it.
     */
    public final Categories   categoryDict;

    // Stan sync per NIP
    final Map<String, FirmSyncState> companyStates = new LinkedHashMap<>();

    // Numery KSeF nowych faktur wykrytych przez sync — per NIP firmy
    final Map<String, Set<String>> newInvoiceIds = new HashMap<>();

    // Numery KSeF znane z poprzedniego odczytu — per NIP firmy (baza do wykrywania nowych faktur)
    private final Map<String, Set<String>> knownInvoiceIds = new HashMap<>();

    // Stan UI
    private String selectedCompanyId  = null;   // null = wszystkie firmy
    /**
     * formatMonth reads the year from characters 0–3 of this key and the month from characters
     * 5–6. selectCompany resets it to null, and selectMonth ignores a value equal to the current
     * one.
     */
    String selectedMonth = null;   // null = wszystkie miesiące

    // Stan fetchowania wszystkich
    int fetchPending = 0;
    private Timer fetchTimer    = null;
    /**
     * Daemon java.util.Timer created by startCountdown that ticks once a second. showFetching,
     * restartTimers, logout and exitApp cancel it, so each cancel is followed by a null check
     * before the timer is used again.
     */
    private Timer cooldownTimer = null;
    /**
     * Polling timer for database change markers. startSyncTimer replaces it and leaves it null
     * when the configured interval is 0 or negative, so callers must expect null.
     */
    private Timer syncTimer     = null;

    // Scheduler fetch z limitami
    FetchScheduler scheduler      = null;
    /**
     * A named daemon java.util.Timer, so its tasks run on their own thread and never on the EDT.
     * startTickTimer always cancels the previous instance before it creates a new one, which keeps
     * repeated restarts from stacking ticks.
     */
    private Timer           tickTimer      = null;   // co 15 s — tick do schedulera

    // Ostatnie markery zmian z bazy — do wykrywania zmian przez sync
    private java.util.Map<String, String> lastSyncMarkers = new java.util.HashMap<>();

    /**
     * Countdown length in seconds. startCountdown always sets it to 1800 (30 minutes × 60) and
     * resets cooldownElapsed at the same moment.
     */
    int cooldownSeconds = 0;
    /**
     * Seconds counted so far in the current countdown. It is reset to 0 each time startCountdown
     * runs.
     */
    int cooldownElapsed = 0;

    static final String[] loadingDots = {"·", "··", "···"};

    // Tray
    private TrayIcon              trayIcon   = null;
    /**
     * True from minimizeToTray until restoreFromTray. notifyNewInvoices treats it like an
     * iconified window: it asks the taskbar for attention instead of flashing the header or
     * raising the window.
     */
    private boolean               inTray     = false;
    /**
     * Null when the platform has no system tray or setupTray failed. Every notification path
     * checks for null first, and showTestProgressMarker falls back to an error dialog in that
     * case.
     */
    private NotificationManager   trayController = null;
    /** Ikona aplikacji — przywracana po odczytaniu nowych faktur. */
    private Image                 appIcon    = null;
    /** Ikona z czerwoną plakietką — ustawiana gdy są nowe faktury. */
    private Image                 badgeIcon  = null;
    /**
     * Running total of new invoices since the badge was last cleared. notifyNewInvoices adds each
     * batch to it, and clearNewBadge resets it and returns early while it is already 0, so the
     * icon is not reset needlessly.
     */
    private int                   newInvoiceCount = 0;
    // Minimalny odstęp między toFront() gdy okno jest widoczne (ms)
    private long                  lastToFrontMillis = 0L;
    private long                  lastFlashMillis   = 0L;

    // Identyfikator instancji: ID maszyny (max 12 znaków) + losowy suffix
    static final String instanceId = buildInstanceId();

    /**
     * Created only in startupLoad, which runs after buildUi, so the "check for updates" menu item
     * and applyChanges both guard against null.
     */
    private SelfUpdater updateChecker = null;
    /**
     * Replaced on every keystroke by scheduleSearch. Only the last timer started within 150 ms
     * survives to push the text into the model.
     */
    private javax.swing.Timer searchDebounce;
    // Tytuł bieżącego widoku w pasku filtrów
    private String searchText = "";
    /**
     * Starts true. setConsoleVisible does nothing when asked for the state it already records, and
     * updateStatusIndicator drives it from worker activity on every status update.
     */
    private boolean consoleVisible = true;

    // ── Components ───────────────────────────────────────────────────────────

    public JTable               invoiceTable;
    /** Read-only widok przypięty na dole — kolumny zsynchronizowane z invoiceTable. */
    private JTable              pinnedTable;
    /**
     * Holds the pinned totals table plus a rigid strip as wide as the vertical scrollbar. Because
     * that scrollbar is always shown, the footer columns stay aligned with the main table's
     * columns.
     */
    private JPanel              tablePanel;
    JTextField              searchField;
    /**
     * Hidden at start. Ctrl+F and the magnifier button toggle it, and the close button or Escape
     * hide it again.
     */
    JPanel                  searchBar;
    /**
     * Static because main sets it before any frame exists. start2 reads it to send the first
     * window straight to the tray.
     */
    private static boolean       minimizedStart = false;
    /**
     * The single holder of rows, checked state, search text, direction and sort order.
     * reloadInvoices copies these into each query, so any filter the model exposes takes effect
     * only on the next reload.
     */
    public InvoiceTableModel        invoiceModel;
    /**
     * Written only through log, which appends on the EDT. Other threads therefore never touch the
     * text area directly.
     */
    public JTextArea                 consoleArea;
    public JLabel           statusLabel;
    public JLabel           sessionLabel;
    /**
     * updateStatusIndicator shows it only while this instance runs the fetch worker, or in standalone
     * mode, so other instances in network mode hide it.
     */
    public JLabel           fetchIndicator;
    /**
     * updateStatusIndicator sets its text. The text is empty in standalone mode and when no instance
     * holds the worker lock.
     */
    private JLabel          workerStatusLabel; // status workera pobierania
    /**
     * refreshTrialLabel returns early while this is null. That is why checkTrialOnStart must run
     * after buildUi has created it.
     */
    private JLabel          trialLabel;        // licznik dni do końca okresu próbnego
    /**
     * Filled by refreshDbInfo from the repository path. It is cleared when there is no repository
     * or when reading the path throws.
     */
    private JLabel          dbInfoLabel;       // ścieżka do bazy danych (status bar)
    /**
     * Receives counters, months per NIP and the current selection from refreshView. Its two
     * callbacks go to selectCompany and selectMonth, the same entry points the filter bar uses.
     */
    public FilterPanel              companyTree;
    public InvoiceBreadcrumbPanel                 filterBar;          // pasek aktywnych filtrów nad tabelą
    /**
     * The top part takes all extra height (resize weight 1.0). The console is collapsed by moving
     * the divider down to its header, not by resizing the panel.
     */
    private JSplitPane      consoleSplit;       // góra: filtr+tabela, dół: konsola
    private JPanel          consolePanel;       // panel konsoli z headerem
    private JSplitPane      mainSplit;          // panel firm | filtr+tabela
    /**
     * Shows ◄ while the side panel is expanded and ► while it is collapsed. It also carries the
     * tooltip set by updateSideTooltip, which names the selected company while collapsed.
     */
    private JLabel          sideToggleArrow;    // strzałka ◄/► zwijania panelu firm
    private SideToggleLabel sideToggleLabel;    // etykieta zwijania panelu firm
    /**
     * Divider location that includes the 26 px strip. buildUi sets it to the saved company-panel
     * width plus 26, for example 260 + 26 = 286, and toggleSidePanel restores it on expand.
     */
    private int             savedSideWidth = -1;   // zapamiętana szerokość rozwinięta
    private boolean         sidePanelExpanded = true;
    /**
     * Also the divider location used when the panel is collapsed, so only the strip stays visible.
     * The save threshold adds 20 to it (46 px) so collapsed positions are never stored as the
     * user's width.
     */
    private static final int SIDE_COLLAPSED_WIDTH = 26; // wąski pionowy pasek z etykietą i strzałką
    private JPanel          consoleHeader;
    /**
     * Placed in the MODAL_LAYER of the layered pane, above the click shield. showInvoicePreview
     * fills it and hideOverlay empties it.
     */
    InvoiceDetailPanel   invoiceOverlay;
    /** Przezroczysta warstwa absorbująca kliknięcia, gdy overlay jest widoczny. */
    OverlayPanel         clickShield;
    private JLabel          consoleTitle;
    private JLabel          selectionLabel;
    /**
     * Enabled by updateBulkBar only while at least one invoice is checked. The category and assign
     * buttons follow the same rule.
     */
    private JButton         settlementButton;
    private JButton         assignButton;
    private JButton         categoryButton;
    private JButton         directionButton;   // wybór kierunku faktur
    private JCheckBox       selectAllBox;
    private JButton         searchToggle;
    /**
     * Holds a divider location, not a pixel height. buildUi resets it to -1, so the first expand
     * in toggleConsole uses the 30 % fallback until the user sizes the console.
     */
    private int             savedConsoleHeight = 530;
    private boolean         consoleExpanded = true;
    // ---- Paging tabeli faktur ----
    int             page       = 0;
    /**
     * Total number of matching rows across all pages. updatePager divides it by 25 to get the page
     * count.
     */
    int             totalCount = 0;
    /**
     * Assigned only in buildPager. updatePager returns at once while it is null, so paging
     * controls stay inert until that panel is built.
     */
    private JLabel          pageLabel;
    private JButton         prevButton;
    private JButton         nextButton;

    // ── Paths ────────────────────────────────────────────────────────────────

    public final File dataDir;

    /**
     * The system properties must be set before Swing or FlatLaf load, and ensureConfig must run
     * before AppConfig.initialize. Any exception from the steps after the preloading (initialize,
     * login, frame creation on this thread) ends in a single error dialog instead of a stack
     * trace.
     */
    public static void main(String[] args) {

        // Na Windows 7 wymuszamy renderer programowy (sw); na pozostałych systemach
        // d3d z fallbackiem do sw. Te property muszą być ustawione przed
        // jakimkolwiek użyciem Swing.
        String osName = System.getProperty("os.name", "").toLowerCase();
        String osVer  = System.getProperty("os.version", "");
        // Only os.version "6.1" takes the software-renderer branch. Other 6.x versions, and every
        // other system, get the d3d,sw default.
        boolean isWin7 = osName.contains("windows") && osVer.startsWith("6.1");
        if (isWin7) {
            // These two are forced even if given on the command line, unlike prism.verbose just
            // below, which is only set when it is absent.
            System.setProperty("prism.order",     "sw");
            System.setProperty("prism.dirtyopts", "false");
            if (System.getProperty("prism.verbose")   == null)
                System.setProperty("prism.verbose",   "true");
        } else {
            // Set only when prism.order was not supplied with -D, so a launcher can still choose
            // the pipeline.
            if (System.getProperty("prism.order")     == null)
                System.setProperty("prism.order",     "d3d,sw");
            // Off Windows, AWT would load GTK 2 while JavaFX (invoice preview) needs GTK 3, and
            // one process cannot load both, so the preview would fail to start.
            if (!osName.contains("windows") && System.getProperty("jdk.gtk.version") == null)
                System.setProperty("jdk.gtk.version", "3");
        }

        // AppUserModelID procesu — ustawiany przed pierwszym oknem.
        setAppUserModelId("ExampleCo.KsefMonitor");

        // uiScale + theme z config.properties jako property systemowe,
        // zanim zostanie zainicjalizowany FlatLaf.
        try {
            // The same location ensureConfig uses. Without APPDATA nothing is preloaded and
            // FlatLaf starts with its own scale and theme.
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                java.io.File cfgFile = new java.io.File(appData, "KsefMonitor/config.properties");
                if (cfgFile.exists()) {
                    try (java.io.InputStream fis = new java.io.FileInputStream(cfgFile)) {
                        java.util.Properties cfg2 = new java.util.Properties();
                        cfg2.load(fis);
                        String s = cfg2.getProperty("app.ui.scale");
                        // A scale already given with -Dflatlaf.uiScale wins, and blank values are
                        // ignored. Any failure while reading is swallowed by the outer catch
                        // because the file may not exist yet.
                        if (s != null && !s.trim().isEmpty() && System.getProperty("flatlaf.uiScale") == null) {
                            System.setProperty("flatlaf.uiScale", s.trim());
                        }
                        String theme = cfg2.getProperty("app.theme");
                        // Copied to the "ui.theme" system property only when no property of that
                        // name exists yet, so a command-line choice is never overridden.
                        if (theme != null && !theme.trim().isEmpty() && System.getProperty("ui.theme") == null) {
                            System.setProperty("ui.theme", theme.trim());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // config może jeszcze nie istnieć przy pierwszym uruchomieniu
        }

        // Step 1 may show the first-run dialog and exit the process. Step 2 reads the file that
        // step 1 guaranteed, so the two calls must stay in this order.
        try {
            // ── Krok 1: upewnij się że istnieje config.properties (pierwsze uruchomienie) ──
            ensureConfig();

            // ── Krok 2: initialize() czyta już gotowy config ──
            AppConfig.initialize();

            // Parsowanie --minimized / -m
            for (String arg : args) {
                // Case-insensitive match on --minimized or -m. The first match ends the scan and
                // every other argument is ignored.
                if ("--minimized".equalsIgnoreCase(arg) || "-m".equalsIgnoreCase(arg)) {
                    minimizedStart = true;
                    break;
                }
            }

            // The directory that contains the config file becomes the frame's data directory,
            // which logout later uses to find config.properties again.
            start2(AppConfig.config, AppConfig.configFile.getParentFile());
        } catch (Exception e) {
            // Shows only the exception message. The process is not exited here, so whatever
            // non-daemon threads already exist decide whether the JVM stays alive.
            JOptionPane.showMessageDialog(null, "Błąd startu:\n" + e.getMessage(),
                "KsefMonitor", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Ustawia AppUserModelID dla bieżącego procesu (Windows) przez JNA,
     * jeśli biblioteka jest dostępna.
     */
    private static void setAppUserModelId(String appId) {
        // Any OS name containing "win" qualifies. On every other system the call returns at once
        // without logging.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return;
        try {
            // Reflection keeps JNA optional. If its classes are missing, the catch below only logs
            // a warning and startup continues with the default taskbar identity.
            Class<?> shell32 = Class.forName("com.sun.jna.platform.win32.Shell32");
            Object inst = shell32.getField("INSTANCE").get(null);
            // Wywołaj SetCurrentProcessExplicitAppUserModelID(appId) przez JNA
            Class<?> wstrClass = Class.forName("com.sun.jna.WString");
            Object wstr = wstrClass.getConstructor(String.class).newInstance(appId);
            // Invokes the static-instance method with a WString built above. It must run before
            // the first window is created, as the caller's comment requires.
            shell32.getMethod("SetCurrentProcessExplicitAppUserModelID", wstrClass)
                    .invoke(inst, wstr);
            AppLogger.info("[KsefMonitor] AppUserModelID = " + appId);
        } catch (Throwable t) {
            // JNA niedostępne — tylko ostrzeżenie w logu
            AppLogger.warn("[KsefMonitor] Nie udalo sie ustawic AppUserModelID: " + t.getMessage());
        }
    }

    /**
     * Krok 1 startu: jeśli config.properties nie istnieje lub db.mode jest puste,
     * pokazuje FirstRunDialog i zapisuje wybrane ustawienia bazy danych.
     *
     * Wywoływane PRZED AppConfig.initialize().
     */
    private static void ensureConfig() {
        // Without APPDATA the method returns at once, so no first-run dialog appears and
        // AppConfig.initialize gets no file from here.
        String appData = System.getenv("APPDATA");
        if (appData == null) return;

        File configFile = new File(appData, "KsefMonitor/config.properties");
        java.util.Properties cfg = new java.util.Properties();

        // Wczytaj istniejący config
        if (configFile.exists()) {
            try (java.io.InputStream fis = new java.io.FileInputStream(configFile)) {
                // Read as UTF-8. An unreadable or corrupt file is silently treated as empty, which
                // leaves db.mode blank and so brings up the first-run dialog.
                cfg.load(new java.io.InputStreamReader(fis, "UTF-8"));
            } catch (Exception ignored) {}
        }

        // Jeśli db.mode już ustawione — config jest kompletny
        if (!cfg.getProperty("db.mode", "").trim().isEmpty()) return;

        // FlatLaf tylko gdy potrzebny jest dialog
        try { FlatIntelliJLaf.setup(); } catch (Throwable ignored) {}

        // Pokaż dialog
        FirstRunDialog dlg = new FirstRunDialog(null, cfg);
        dlg.loadIcon();
        dlg.setVisible(true);

        // Cancelling the first-run dialog ends the process with status 0 before anything is
        // written, so the next start asks again.
        if (!dlg.isConfirmed()) {
            System.exit(0);
        }

        // Zapisz config.properties — initialize() wczyta go w kroku 2
        if (!configFile.getParentFile().exists())
            configFile.getParentFile().mkdirs();
        // Written as UTF-8 to match the reader above. The same Properties object is stored, so
        // keys loaded from an older file and the dialog's additions are kept together.
        try (java.io.OutputStream fos = new java.io.FileOutputStream(configFile)) {
            try (java.io.OutputStreamWriter osw = new java.io.OutputStreamWriter(fos, "UTF-8")) {
                cfg.store(osw, "KsefMonitor — config (created by FirstRunDialog)");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,
                "Nie mozna zapisac konfiguracji do " + configFile.getAbsolutePath() + ":\n" + ex.getMessage(),
                "Blad zapisu", JOptionPane.ERROR_MESSAGE);
            // Exit code 1 separates a failed write from a user cancel, which exits with 0.
            System.exit(1);
        }
    }

    /** Buduje identyfikator instancji: ID maszyny (max 12 znaków) + ":" + 8 znaków UUID. */
    private static String buildInstanceId() {
        // 1) MachineGuid Windowsa przez reg.exe
        String guid = readWindowsMachineGuid();
        // 2) Trwały ID zapisany w %APPDATA%/KsefMonitor
        if (guid == null || guid.isEmpty()) {
            // Consulted only when the registry lookup returned null or an empty string.
            guid = readOrCreateMachineId();
        }
        // 3) Fallback — nazwa hosta
        if (guid == null || guid.isEmpty()) {
            // Last resort. If even the host name cannot be read, the literal "unknown" is used, so
            // the machine part is never null.
            try { guid = java.net.InetAddress.getLocalHost().getHostName(); }
            catch (Exception ex) { guid = "unknown"; }
        }
        // Trims the machine part to 12 characters. A 36-character UUID keeps only its first 12,
        // giving at most 12 + 1 + 8 = 21 characters in all.
        if (guid.length() > 12) guid = guid.substring(0, 12);
        // A fresh random 8-character suffix for each process, so two instances on one machine
        // still get different IDs.
        return guid + ":" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Czyta MachineGuid z rejestru Windows przez reg.exe.
     *
     * @return wartość MachineGuid lub null gdy nie udało się jej odczytać
     */
    private static String readWindowsMachineGuid() {
        // Skipped on non-Windows systems, where reg.exe does not exist.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) return null;
        try {
            // Starts "reg query" with stderr merged into stdout, so a single reader drains all
            // output and the process cannot block on a full error pipe.
            Process proc = new ProcessBuilder(
                    "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v", "MachineGuid")
                .redirectErrorStream(true)
                .start();
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(proc.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // The value line contains the type token REG_SZ. Everything after those 6
                    // characters, trimmed, is taken as the value.
                    int i = line.indexOf("REG_SZ");
                    if (i >= 0) {
                        String v = line.substring(i + 6).trim();
                        // Returns from inside the try-with-resources, so waitFor below is skipped
                        // whenever a value is found.
                        if (!v.isEmpty()) return v;
                    }
                }
            }
            // Reached only when no REG_SZ line was found. The method then falls through to return
            // null.
            proc.waitFor();
        } catch (Exception ignored) {
            // reg.exe niedostępny / brak uprawnień — zwracamy null
        }
        return null;
    }

    /**
     * Zwraca trwały ID instancji — czyta go z pliku KsefMonitor/machine.id
     * lub generuje nowy UUID i zapisuje go tam.
     */
    private static String readOrCreateMachineId() {
        String appData = System.getenv("APPDATA");
        // Without APPDATA the ID lives under ~/.config. An empty user.home gives null, and the
        // caller moves on to the host name.
        if (appData == null) { appData = System.getProperty("user.home", ""); if (appData.isEmpty()) return null; appData += "/.config"; }
        File f = new File(appData, "KsefMonitor/machine.id");
        if (f.exists()) {
            try {
                // A file that is blank after trimming counts as missing, and the code below
                // overwrites it with a new ID.
                String id = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim();
                if (!id.isEmpty()) return id;
            } catch (Exception ignored) {}
        }
        // Nie ma pliku — tworzymy nowy
        try {
            if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
            // A random UUID written once, then reused by every later start that reads the file
            // above.
            String newId = UUID.randomUUID().toString();
            java.nio.file.Files.write(f.toPath(), newId.getBytes("UTF-8"));
            return newId;
        } catch (Exception ex) {
            AppLogger.warn("[Monitor] readOrCreatePersistentMachineId: nie udalo sie zapisac "
                    + f.getAbsolutePath() + ": " + ex.getMessage());
            // Null makes buildInstanceId fall through to the host name instead of failing.
            return null;
        }
    }

    // ================================================================
    // KONSTRUKTOR
    // ================================================================

    public KsefMonitor(CompanyManager companies, File dataDir) {
        // Reads AppConfig.version, so AppConfig.initialize must already have run, as main and
        // start2 ensure.
        super("KsefMonitor  v" + AppConfig.version);

        // Kolory paska tytułu (poza Windows 7 / Vista)
        try {
            // Skipped when os.version starts with "6.", matching the comment above. The title bar
            // uses the theme's icon colour as background and the window background as text colour.
            if (!System.getProperty("os.version", "").startsWith("6.")) {
                Theme t = ThemeHolder.getActiveTheme();
                getRootPane().putClientProperty("JRootPane.titleBarBackground", t.iconColor());
                getRootPane().putClientProperty("JRootPane.titleBarForeground", t.windowBackground());
            }
        } catch (Throwable ignored) {}

        this.companies = companies;
        this.dataDir   = dataDir;
        // Słowniki z bazy danych
        this.settlementDict   = new WorkflowStatuses(RepositoryFactory.getInstance());
        this.categoryDict = new Categories(RepositoryFactory.getInstance());

        // Inicjalizuj stan dla każdej firmy
        for (KsefConfig cc : companies.getCompanies()) {
            // One state per company, keyed by NIP. The LinkedHashMap keeps company order, which
            // fetchAll, initScheduler and the tray tooltip depend on.
            companyStates.put(cc.nip, new FirmSyncState(cc));
        }

        // Inicjalizuj scheduler fetch z limitami
        initScheduler();

        // Domyślnie zaznacz pierwszą widoczną firmę
        List<KsefConfig> visible0 = visibleCompanies();
        // The default selection is the first permitted company, not the "all companies" view
        // (null).
        if (!visible0.isEmpty()) selectedCompanyId = visible0.get(0).nip;

        try {
            appIcon = loadAppIcon();
            if (appIcon != null) {
                // badgeIcon is built only when appIcon loaded. Without it, notifyNewInvoices
                // leaves the window and tray icons unchanged.
                setIconImage(appIcon);
                // Wariant ikony z plakietką — przełączany gdy są nowe faktury
                badgeIcon = addUnreadBadge(appIcon);
            }
        } catch (Exception ignored) {}

        // Must come before setupTray, restartTimers, refreshCompanyList and startupLoad, because
        // they use companyTree, consoleArea, fetchIndicator and the tables that buildUi creates.
        buildUi();
        setupTray();
        // Starts the change-marker poll and the scheduler tick. The first tick fires 0.5 s later,
        // so the scheduler is already registered by initScheduler.
        restartTimers();
        // Fills the side tree with the permitted companies, then runs the full refreshView, which
        // also starts the first invoice load.
        refreshCompanyList();
        // Logs cached invoice counts and starts the update checker. It runs after buildUi so the
        // log lines have a console to land in.
        startupLoad();

        // Trial: rozpocznij odliczanie przy pierwszym starcie
        TrialManager.ensureStarted();
        // Must follow buildUi because trialLabel is created there. It also runs after
        // TrialManager.ensureStarted so the remaining-days count exists.
        checkTrialOnStart();
    }

    // ================================================================
    // EULA / LICENCJA / TRIAL
    // ================================================================

    private void showEula() {
        // Stays null when the bundled licence text is missing or unreadable. The dialog then shows
        // only a short notice instead of the text.
        String text = null;
        try (java.io.InputStream is = getClass().getResourceAsStream("/resource/LICENCJA.txt")) {
            if (is != null) {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                text = new String(bos.toByteArray(), "UTF-8");
            }
        } catch (Exception ex) {
            AppLogger.warn("Nie mozna wczytac LICENCJA.txt: " + ex.getMessage());
        }
        if (text == null) {
            // Fallback used when the resource is missing: a plain information dialog with the EULA
            // title.
            JOptionPane.showMessageDialog(this, "https://exampleco.example/",
                    I18n.get("ksef.menu.help.eula"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JTextArea ta = new JTextArea(text);
        ta.setEditable(false);
        ta.setLineWrap(false);
        // The monospaced size scales with the UI, for example 12 × 1.5 rounds to 18 at a scale of
        // 1.5.
        ta.setFont(new Font("Monospaced", Font.PLAIN, Math.round(12 * FontSupport.uiScale())));
        ta.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(ta);
        // Preferred viewport of 720 × 520 multiplied by the UI scale, so the dialog grows with the
        // scaled fonts.
        sp.setPreferredSize(new Dimension(Math.round(720 * FontSupport.uiScale()), Math.round(520 * FontSupport.uiScale())));
        String title = I18n.get("ksef.menu.help.eula");
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^Wersja dokumentu:\\s*(.+?)\\s*$").matcher(text);
        // When the text has a line "Wersja dokumentu: …", its trimmed value is appended to the
        // dialog title after a dash.
        if (m.find()) title = title + " — " + m.group(1);
        JOptionPane.showMessageDialog(this, sp, title, JOptionPane.PLAIN_MESSAGE);
    }

    private void showLicenseDialog() {
        // autoReg is true in network (non-standalone) mode and is passed to every access check, so
        // the same key can be accepted in one mode and refused in the other.
        boolean autoReg = !AppConfig.standalone;
        LicenseData lic = LicenseManager.getLicense();
        String status;
        // Three outcomes: a valid licence shows its expiry and modules; a licence that is present
        // and unexpired but refused for this mode shows "wrong edition"; anything else shows the
        // remaining trial days or the trial-expired text.
        if (lic != null && LicenseManager.isAccessAllowed(lic, autoReg)) {
            // "never", compared case-insensitively, marks a licence without an expiry date.
            String main = "never".equalsIgnoreCase(lic.expiry)
                    ? I18n.get("ksef.license.status.never")
                    : I18n.format("ksef.license.status.active", lic.expiry);
            status = main + "\n" + I18n.format("ksef.license.status.modules",
                    lic.modules != null ? String.join(", ", lic.modules) : "-");
        } else if (lic != null && !lic.isExpired()) {
            status = I18n.get("ksef.license.status.wrong_edition");
        } else {
            int rem = TrialManager.remainingDays();
            status = rem > 0 ? I18n.format("ksef.license.status.trial", rem)
                                          : I18n.get("ksef.license.status.trial_expired");
        }
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(0, 8));
        JTextArea statusArea = new JTextArea(status);
        statusArea.setEditable(false);
        statusArea.setOpaque(false);
        statusArea.setFocusable(false);
        statusArea.setBorder(null);
        statusArea.setFont(javax.swing.UIManager.getFont("Label.font"));
        panel.add(statusArea, "North");
        javax.swing.JPanel inner = new javax.swing.JPanel(new java.awt.BorderLayout(0, 4));
        inner.add(new javax.swing.JLabel(I18n.get("ksef.license.paste.label")), "North");
        JTextArea ta = new JTextArea(3, 46);
        ta.setLineWrap(true);
        ta.setFont(FontSupport.monoFont(11f));
        inner.add(new javax.swing.JScrollPane(ta), "Center");
        panel.add(inner, "Center");
        Object[] opts = { I18n.get("ksef.license.btn.activate"),
                          I18n.get("ksef.license.btn.load"),
                          I18n.get("ksef.license.btn.close") };
        // The buttons map by position in opts: YES is Activate, NO is Load from file, CANCEL is
        // Close. Closing the window returns CLOSED_OPTION and does nothing.
        int choice = JOptionPane.showOptionDialog(this, panel,
                I18n.get("ksef.license.title"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                null, opts, opts[0]);
        if (choice == JOptionPane.YES_OPTION) {
            String key = ta.getText().trim();
            // An empty paste shows a warning and reopens this dialog recursively, so the user
            // stays in the flow until they close it.
            if (key.isEmpty()) {
                JOptionPane.showMessageDialog(this, I18n.get("ksef.license.paste.empty"),
                        I18n.get("ksef.license.title"), JOptionPane.WARNING_MESSAGE);
                showLicenseDialog();
                return;
            }
            LicenseData parsed = LicenseManager.parseLicense(key);
            // The key is installed only after validation passes, and the success message appears
            // only if installation succeeded. A failed install shows no message here.
            if (validateLicense(parsed)) { if (LicenseManager.installLicenseKey(key)) applyLicense(parsed); }
        } else if (choice == JOptionPane.NO_OPTION) {
            loadLicenseFromFile();
        }
    }

    /** Waliduje klucz i pokazuje błąd; true gdy klucz zaakceptowany. */
    private boolean validateLicense(LicenseData lic) {
        boolean autoReg = !AppConfig.standalone;
        // Checks run in this order: unparsable key, expired key, key refused for this mode. The
        // first failure shows its own message and returns false.
        if (lic == null) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.license.load.bad"),
                    I18n.get("ksef.license.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (lic.isExpired()) {
            JOptionPane.showMessageDialog(this,
                    I18n.format("ksef.license.load.expired", lic.expiry),
                    I18n.get("ksef.license.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!LicenseManager.isAccessAllowed(lic, autoReg)) {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.license.load.wrong_edition"),
                    I18n.get("ksef.license.title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /** Pokazuje komunikat sukcesu, odświeża etykietę trial. */
    private void applyLicense(LicenseData lic) {
        // Refreshes the status-bar trial label first, so the day counter disappears as soon as the
        // licence is active.
        refreshTrialLabel();
        String info = "never".equalsIgnoreCase(lic.expiry)
                ? I18n.get("ksef.license.status.never")
                : I18n.format("ksef.license.status.active", lic.expiry);
        JOptionPane.showMessageDialog(this,
                I18n.get("ksef.license.load.ok") + "\n" + info,
                I18n.get("ksef.license.title"), JOptionPane.INFORMATION_MESSAGE);
        log(I18n.get("ksef.license.load.ok") + " " + info);
    }

    private void loadLicenseFromFile() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(I18n.get("ksef.license.btn.load"));
        // The file filter accepts .key and .txt files, described as "license.key".
        fc.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "license.key", "key", "txt"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        java.io.File src = fc.getSelectedFile();
        LicenseData lic = LicenseManager.parseLicenseFile(src);
        // The file is parsed and validated before it is installed, so an invalid file is never
        // copied into place.
        if (!validateLicense(lic)) return;
        if (LicenseManager.installLicenseFile(src)) {
            applyLicense(lic);
        } else {
            JOptionPane.showMessageDialog(this, I18n.get("ksef.license.load.copy_error"),
                    I18n.get("ksef.license.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Wywoływane przy starcie aplikacji — sprawdza trial. */
    private void checkTrialOnStart() {
        refreshTrialLabel();
        // A licensed install skips both the log line and the expiry warning.
        if (TrialManager.isLicensed()) return;
        int rem = TrialManager.remainingDays();
        if (rem <= 0) {
            log(I18n.get("ksef.trial.expired.status"));
            // Queued behind the current EDT task. Because start2 builds the frame inside an
            // invokeLater and calls setVisible right after, the warning appears once the frame is
            // already on screen.
            javax.swing.SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(this,
                    I18n.get("ksef.trial.expired.msg"),
                    I18n.get("ksef.trial.expired.title"),
                    JOptionPane.WARNING_MESSAGE));
        } else {
            log(I18n.format("ksef.trial.days_left", rem));
        }
    }

    /**
     * Odświeża etykietę trial w status barze.
     * - Licencja aktywna: pusta
     * - Trial: liczba pozostałych dni (kolor akcentu)
     * - Trial minął: komunikat o wygaśnięciu (kolor ostrzegawczy)
     */
    private void refreshTrialLabel() {
        // Guard for calls made before buildUi has created the label.
        if (trialLabel == null) return;
        String text;  Color color;
        if (TrialManager.isLicensed()) {
            text = ""; color = null; // aktywna licencja — nic nie wyświetlamy
        } else {
            int rem = TrialManager.remainingDays();
            if (rem <= 0) {
                text  = I18n.get("ksef.trial.expired.status");
                color = ThemeHolder.getActiveTheme().dangerColor();
            } else {
                text  = I18n.format("ksef.trial.days_left", rem);
                color = ThemeHolder.getActiveTheme().accent();
            }
        }
        // Updates the label only when the text changes, so the frequent calls from
        // updateStatusIndicator cause no relayout.
        if (!text.equals(trialLabel.getText())) {
            trialLabel.setText(text);
            // A null colour (licensed) keeps the previous foreground, which does not matter
            // because the text is then empty.
            if (color != null) trialLabel.setForeground(color);
            java.awt.Container p = trialLabel.getParent();
            if (p != null) { p.revalidate(); p.repaint(); }
        }
    }

    // ── Budowanie UI ─────────────────────────────────────────────────────────

    private void buildUi() {
        // The frame never closes on its own. The window listener built with this frame decides
        // what a close request does.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new MainWindowListener(this));

        // ── Rozmiar okna — domyślny max 1460×840, minimum max 1080×640 ──
        {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // Example for a 1920 × 1080 screen: defW = min(1460, 1728) = 1460, defH = min(840,
            // 918) = 840, minW = min(1080, 1344) = 1080, minH = min(640, 648) = 640. On smaller
            // screens the percentages take over.
            int defW    = Math.min(1460, (int)(screen.width  * 0.90));
            int defH    = Math.min(840,  (int)(screen.height * 0.85));
            int minW    = Math.min(1080, (int)(screen.width  * 0.70));
            int minH    = Math.min(640,  (int)(screen.height * 0.60));
            setSize(defW, defH);
            setMinimumSize(new Dimension(minW, minH));
        }
        // Centres the default size first. restoreWindowGeometry, called next, may replace both
        // position and size.
        setLocationRelativeTo(null);

        // Przywróć zapamiętaną geometrię okna (jeśli jest zapisana i mieści się na ekranie)
        restoreWindowGeometry();

        // The menu is built once, with the permissions cached at this moment. A permission change
        // only shows after logout builds a new frame.
        setJMenuBar(buildMenuBar());

        sessionLabel = new JLabel(I18n.get("ksef.session.none"));
        sessionLabel.setFont(FontSupport.uiFont(11f));
        sessionLabel.setForeground(ThemeHolder.getActiveTheme().textSecondary());
        // Wskaźnik pobierania (pokazywany w status barze)
        fetchIndicator = new NoRevalidateLabel(this, "");

        // Panel firm
        companyTree = new FilterPanel(
            config -> selectCompany(config.nip),
            month -> selectMonth(month));
        // A preferred width of 280. The divider location set later decides the width actually
        // shown.
        companyTree.setPreferredSize(new Dimension(280, 0));

        // Pasek aktywnych filtrów nad tabelą
        filterBar = new InvoiceBreadcrumbPanel();

        invoiceModel = new InvoiceTableModel();
        // The model gets the settlement dictionary plus a writer built around this frame;
        // categories are attached separately on the next line.
        invoiceModel.setDictionaries(settlementDict, new FirmWorkflowWriter(this));
        invoiceModel.setCategories(categoryDict);
        // Przeładowanie listy od pierwszej strony na żądanie modelu
        invoiceModel.setRefreshAction(() -> { page = 0; reloadInvoices(); });
        // Must be created before createPinnedTable, which copies this table's column model after
        // columns have been hidden and reordered.
        invoiceTable = createMainTable();
        JScrollPane scroll = new JScrollPane(invoiceTable);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(Color.WHITE);
        // The vertical scrollbar is always shown, so the fixed scrollbar-width strip beside the
        // footer matches the table's right edge.
        scroll.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Przypięta tabela z sumami na dole — kolumny zsynchronizowane z główną tabelą
        pinnedTable = createPinnedTable(invoiceTable);

        // Stopka z sumami + odstęp o szerokości scrollbara, żeby kolumny
        // stopki były w linii z kolumnami tabeli (pionowy scrollbar jest zawsze widoczny).
        int scrollBarW = javax.swing.UIManager.get("ScrollBar.width") != null
                ? ((Integer) javax.swing.UIManager.get("ScrollBar.width")).intValue() : 17;
        tablePanel = new MonitorPanel(this, new BorderLayout());
        tablePanel.setOpaque(false);
        tablePanel.add(pinnedTable, BorderLayout.CENTER);
        // The strip takes the look-and-feel's ScrollBar.width, falling back to 17 px when the key
        // is absent.
        tablePanel.add(Box.createRigidArea(new Dimension(scrollBarW, 1)), BorderLayout.EAST);

        // Pasek wyszukiwania (domyślnie ukryty, CTRL+F pokazuje/ukrywa)
        JPanel searchBar = buildSearchBar();
        // Hidden at start. The field reference below lets the close button, Escape and Ctrl+F find
        // the bar later.
        searchBar.setVisible(false);
        this.searchBar = searchBar;
        JPanel bulkBar = buildBulkBar();

        // Used only by the magnifier button. Ctrl+F goes through ShowSearchAction, which is bound
        // separately in buildSearchBar.
        ActionListener searchToggleAction = e -> {
            boolean show = !searchBar.isVisible();
            searchBar.setVisible(show);
            java.awt.Container p = searchBar.getParent();
            if (p != null) { p.revalidate(); p.repaint(); }
            // Focuses the field and selects the old text, so typing replaces the previous search.
            if (show && searchField != null) { searchField.requestFocusInWindow(); searchField.selectAll(); }
        };

        // searchToggle is created by buildBulkBar, which already ran above, so the null check only
        // matters if that order changes.
        if (searchToggle != null) searchToggle.addActionListener(searchToggleAction);

        // Górna sekcja tabeli: searchBar + bulkBar (NORTH), scroll (CENTER), stopka (SOUTH)
        JPanel belowToolbar = new JPanel();
        belowToolbar.setLayout(new BoxLayout(belowToolbar, BoxLayout.Y_AXIS));
        belowToolbar.add(searchBar);
        belowToolbar.add(bulkBar);

        JPanel tableArea = new JPanel(new BorderLayout());
        tableArea.add(belowToolbar, BorderLayout.NORTH);
        tableArea.add(scroll, BorderLayout.CENTER);
        JPanel totalContainer = new JPanel(new BorderLayout());
        totalContainer.add(tablePanel, BorderLayout.SOUTH);
        tableArea.add(totalContainer, BorderLayout.SOUTH);

        // Any model change, such as new rows or toggled checkboxes, refreshes the selection count
        // and the enabled state of the bulk buttons.
        invoiceModel.addTableModelListener(e -> updateBulkBar());

        // Initial call so the bulk buttons start disabled before any data arrives.
        updateBulkBar();

        // Aktualizacja podsumowania w pasku filtrów przy zmianie danych tabeli
        invoiceModel.addTableModelListener(e -> {
            // Keeps the filter bar summary in step with every model change, using the view title
            // stored in searchText.
            if (filterBar != null)
                filterBar.updateSummary(searchText, invoiceModel.getSummary());
        });

        // Pasek filtrów nad tabelą + tabela ze stopką
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(filterBar, BorderLayout.NORTH);
        contentPanel.add(tableArea, BorderLayout.CENTER);

        // Konsola (dolna część pionowego splitta)
        invoiceOverlay = new InvoiceDetailPanel(settlementDict, categoryDict, RepositoryFactory.getInstance(), new MonitorRowListener(this));
        // Five visible rows. Zero columns lets the scroll pane decide the width.
        consoleArea = new JTextArea(5, 0);
        consoleArea.setEditable(false);
        consoleArea.setFont(FontSupport.monoFont(11f));
        Theme th = ThemeHolder.getActiveTheme();
        consoleArea.setBackground(th.statusBarBackground());
        consoleArea.setForeground(th.tooltipText());
        consoleArea.setCaretColor(th.tooltipText());
        consoleArea.setSelectionColor(th.selectionText());
        consoleArea.setSelectedTextColor(Color.WHITE);
        consoleArea.setMargin(new Insets(5, 10, 5, 10));
        JScrollPane consoleScroll = new JScrollPane(consoleArea);
        consoleScroll.setBorder(BorderFactory.createEmptyBorder());

        // Header konsoli: ikona ▼/▶ + tytuł; klik zwija/rozwija
        consoleTitle = new JLabel(consoleTitleText(true));
        consoleTitle.setForeground(th.tabInactiveText());
        consoleTitle.setFont(FontSupport.uiBoldFont(12f));
        // Starts with the down arrow, but the console is collapsed on the first layout pass below,
        // which switches it to the play arrow.
        setConsoleArrow(true); // rozwinięta → ▼

        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.setOpaque(false);
        titlePanel.add(consoleTitle);

        consoleHeader = new JPanel(new BorderLayout(8, 0));
        consoleHeader.setOpaque(true);
        consoleHeader.setBackground(th.toolbarBackground());
        consoleHeader.setBorder(new javax.swing.border.CompoundBorder(
                new javax.swing.border.MatteBorder(1, 0, 1, 0, th.borderColor()),
                new EmptyBorder(4, 12, 4, 8)));
        consoleHeader.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        consoleHeader.setToolTipText(I18n.get("ksef.console.tooltip"));
        consoleHeader.add(titlePanel, BorderLayout.WEST);

        // Klik zwija/rozwija konsolę
        ConsoleToggleClickListener toggleListener = new ConsoleToggleClickListener(this);
        // Registered on the header, the title and the title panel, so a click on any of them
        // toggles the console rather than being taken by the child component.
        consoleHeader.addMouseListener(toggleListener);
        consoleTitle.addMouseListener(toggleListener);
        titlePanel.addMouseListener(toggleListener);

        consolePanel = new JPanel(new BorderLayout());
        consolePanel.add(consoleHeader, BorderLayout.NORTH);
        consolePanel.add(consoleScroll, BorderLayout.CENTER);

        // ── Strzałka + etykieta zwijania panelu firm ──

        sideToggleArrow = new JLabel("◄");
        sideToggleArrow.setHorizontalAlignment(SwingConstants.CENTER);
        sideToggleArrow.setForeground(th.accent());
        sideToggleArrow.setFont(sideToggleArrow.getFont().deriveFont(java.awt.Font.BOLD, 14f));
        sideToggleArrow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        sideToggleArrow.setToolTipText("Zwiń/rozwiń panel firm");

        sideToggleLabel = new SideToggleLabel();
        sideToggleLabel.setLabelText(I18n.get("ksef.side.toggle.collapse"));
        sideToggleLabel.setForeground(th.tabInactiveText());
        sideToggleLabel.setFont(FontSupport.uiBoldFont(11f));
        sideToggleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // North: strzałka; Center: etykieta
        JPanel sideStrip = new JPanel(new BorderLayout());
        // A fixed 26 px strip, so setting the divider to that width leaves only the strip visible.
        sideStrip.setPreferredSize(new Dimension(SIDE_COLLAPSED_WIDTH, 0));
        sideStrip.setBackground(th.toolbarBackground());
        JPanel northWrap = new JPanel(new BorderLayout());
        northWrap.setOpaque(false);
        northWrap.setBorder(new EmptyBorder(8, 0, 4, 0));
        northWrap.add(sideToggleArrow, BorderLayout.CENTER);
        sideStrip.add(northWrap, BorderLayout.NORTH);
        sideStrip.add(sideToggleLabel, BorderLayout.CENTER);
        sideStrip.setBorder(javax.swing.BorderFactory.createMatteBorder(
                0, 0, 0, 1, th.borderColor()));
        sideStrip.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Podświetlenie tła pod myszą
        HoverBackgroundListener hoverListener = new HoverBackgroundListener(this, sideStrip, th);
        // The same hover listener sits on the strip and both children, so the highlight follows
        // the pointer across them.
        sideStrip.addMouseListener(hoverListener);
        sideToggleArrow.addMouseListener(hoverListener);
        sideToggleLabel.addMouseListener(hoverListener);

        // Pełny panel (sideStrip | drzewo firm)
        JPanel fullSidePanel = new JPanel(new BorderLayout());
        fullSidePanel.add(sideStrip, BorderLayout.WEST);
        fullSidePanel.add(companyTree, BorderLayout.CENTER);
        // Minimum width of 26 + 280 = 306 px for the full panel, the same floor toggleSidePanel
        // uses when expanding.
        fullSidePanel.setMinimumSize(new Dimension(SIDE_COLLAPSED_WIDTH + 280, 0));

        // ── Splitter poziomy: panel firm | tabela ────────────────────────────
        mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                fullSidePanel, contentPanel);
        mainSplit.setBorder(BorderFactory.createEmptyBorder());
        mainSplit.setDividerSize(4);
        mainSplit.setResizeWeight(0.00);   // panel firm nie zmienia szerokości przy resize okna
        // Przywróć zapamiętaną szerokość panelu firm (domyślnie 260)
        int initialSideW = 260;
        // A missing or non-numeric saved width keeps the 260 default.
        try { initialSideW = Integer.parseInt(
            AppConfig.config.getProperty("app.layout.companies_width", "260").trim());
        } catch (Exception ignored) {}
        // The stored value excludes the strip, so 26 is added back: a saved 260 puts the divider
        // at 286.
        savedSideWidth = initialSideW + SIDE_COLLAPSED_WIDTH;
        mainSplit.setDividerLocation(savedSideWidth);

        // Klik w dowolne miejsce paska zwija/rozwija panel
        MonitorToggleClickListener stripClickListener = new MonitorToggleClickListener(this);
        // The same click listener on the strip and its children means a click anywhere on the
        // strip toggles the panel.
        sideStrip.addMouseListener(stripClickListener);
        sideToggleArrow.addMouseListener(stripClickListener);
        sideToggleLabel.addMouseListener(stripClickListener);

        // Listener myszy na dividerze
        try {
            // The cast works only with Basic-derived split pane UIs. With any other UI the catch
            // leaves the divider without the double-click listener.
            javax.swing.plaf.basic.BasicSplitPaneUI splitUi =
                    (javax.swing.plaf.basic.BasicSplitPaneUI) mainSplit.getUI();
            splitUi.getDivider().addMouseListener(new MonitorDoubleClickListener(this));
        } catch (Throwable ignored) {}
        // Zapis szerokości panelu po krótkim debounce — nie przy każdym px ruchu
        javax.swing.Timer layoutSaveTimer = new javax.swing.Timer(800, e -> {
            // Runs 800 ms after the last divider move and reads the location at that moment.
            int loc = mainSplit.getDividerLocation();
            // Ignores the collapsed panel and locations of 46 px (26 + 20) or less, so collapsing
            // never overwrites the user's width.
            if (sidePanelExpanded && loc > SIDE_COLLAPSED_WIDTH + 20) {
                savedSideWidth = loc;
                AppConfig.config.setProperty("app.layout.companies_width",
                        String.valueOf(loc - SIDE_COLLAPSED_WIDTH));
                AppConfig.saveConfig();
            }
        });
        layoutSaveTimer.setRepeats(false);
        // Every divider move restarts the 800 ms timer, so only the resting position is written to
        // the config.
        mainSplit.addPropertyChangeListener(
                javax.swing.JSplitPane.DIVIDER_LOCATION_PROPERTY,
                e -> layoutSaveTimer.restart());

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(mainSplit, BorderLayout.CENTER);

        // ── Splitter pionowy: góra (firmy+tabela) | dół: konsola ─────
        consoleSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                topPanel, consolePanel);
        consoleSplit.setResizeWeight(1.0);   // góra dostaje całe dodatkowe miejsce
        consoleSplit.setBorder(BorderFactory.createEmptyBorder());
        consoleSplit.setDividerSize(4);
        // A zero minimum lets the divider go down until only the console header shows.
        consolePanel.setMinimumSize(new Dimension(0, 0));
        topPanel.setMinimumSize(new Dimension(0, 100));
        // Konsola zaczyna zwinięta
        savedConsoleHeight = -1;
        // Together with savedConsoleHeight = -1, this makes the first expand use toggleConsole's
        // 30 % fallback.
        consoleExpanded = false;
        // Zwiń po layoucie (consoleSplit musi mieć getHeight > 0)
        javax.swing.SwingUtilities.invokeLater(this::collapseConsole);

        // ── Status bar ───────────────────────────────────────────────────────
        JPanel statusBar = new JPanel(new BorderLayout(10, 0));
        statusBar.setBackground(th.toolbarBackground());
        statusBar.setBorder(new EmptyBorder(5, 10, 5, 10));

        statusLabel = new JLabel(I18n.get("ksef.status.ready"));
        statusLabel.setForeground(th.tabInactiveText());

        // Status workera pobierania
        workerStatusLabel = new JLabel("");
        workerStatusLabel.setForeground(th.tabInactiveText());
        workerStatusLabel.setFont(workerStatusLabel.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
        workerStatusLabel.setToolTipText(I18n.get("ksef.worker.status.tooltip"));

        // Licznik dni trial (pusty gdy licencja aktywna)
        trialLabel = new JLabel("");
        trialLabel.setFont(trialLabel.getFont().deriveFont(java.awt.Font.BOLD, 11f));

        // Etykieta zalogowanego użytkownika; tooltip oznacza administratora
        PermissionCache pc = PermissionCache.getInstance();
        // The login is empty when no user is cached. The user label and its separator are then
        // left out of the status bar.
        String userLogin = pc.hasUser() ? pc.getUser().getLogin() : "";
        JLabel userLabel = new JLabel(userLogin.isEmpty() ? "" : userLogin);
        if (!userLogin.isEmpty()) {
            userLabel.setIcon(IconFactory.user(13, th.tabInactiveText()));
            userLabel.setIconTextGap(4);
        }
        userLabel.setForeground(th.tabInactiveText());
        userLabel.setFont(userLabel.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
        if (pc.isAdmin()) {
            userLabel.setToolTipText("Zalogowany jako: " + userLogin + " [Administrator]");
        } else {
            userLabel.setToolTipText("Zalogowany jako: " + userLogin);
        }
        fetchIndicator.setIcon(IconFactory.refreshTinted(12, th.placeholderText()));
        fetchIndicator.setIconTextGap(3);
        fetchIndicator.setForeground(th.placeholderText());
        fetchIndicator.setFont(FontSupport.uiFont(11f));

        // Ścieżka do bazy danych
        dbInfoLabel = new JLabel("");
        dbInfoLabel.setForeground(th.placeholderText());
        dbInfoLabel.setFont(FontSupport.uiFont(11f));

        // Lewa grupa: [worker] [trial] | [pobieranie] [sesja] | [użytkownik] | [baza]
        JPanel leftStatus = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        leftStatus.setBackground(th.toolbarBackground());
        leftStatus.add(workerStatusLabel);
        leftStatus.add(trialLabel);
        leftStatus.add(createSeparator(th));
        leftStatus.add(fetchIndicator);
        leftStatus.add(sessionLabel);
        // The user label appears only when someone is logged in, so the separators stay balanced
        // either way.
        if (!userLogin.isEmpty()) {
            leftStatus.add(createSeparator(th));
            leftStatus.add(userLabel);
        }
        leftStatus.add(createSeparator(th));
        leftStatus.add(dbInfoLabel);

        statusBar.add(statusLabel, BorderLayout.EAST);
        statusBar.add(leftStatus,  BorderLayout.WEST);
        // Called after dbInfoLabel exists. It returns early otherwise.
        refreshDbInfo();

        // ── Warstwa nakładki — overlay nad całym widokiem ────────────────
        JLayeredPane layeredPane = new JLayeredPane();
        // With a null layout nothing sizes the split, shield or overlay by itself. The component
        // listener added below receives the pane and the split to handle that on resize.
        layeredPane.setLayout(null); // ręczne zarządzanie wymiarami
        layeredPane.add(consoleSplit, JLayeredPane.DEFAULT_LAYER);
        // Przezroczysta warstwa absorbująca kliknięcia pod overlayem
        clickShield = new OverlayPanel(() -> hideOverlay());
        // Layer order: content at DEFAULT, shield at PALETTE, overlay at MODAL. The shield
        // therefore sits between them and catches clicks outside the overlay.
        layeredPane.add(clickShield, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(invoiceOverlay, JLayeredPane.MODAL_LAYER);

        layeredPane.addComponentListener(new ResizeListener(this, layeredPane, consoleSplit));

        setLayout(new BorderLayout());
        add(layeredPane, BorderLayout.CENTER);
        add(statusBar,   BorderLayout.SOUTH);
    }

    /** Otwiera nakładkę ze szczegółami faktury. */
    void showInvoicePreview(InvoiceQuery inv) {
        // Guard for calls made before buildUi has created the overlay.
        if (invoiceOverlay == null) return;
        // The shield becomes visible together with the overlay. hideOverlay reverses both steps.
        clickShield.setVisible(true);
        invoiceOverlay.setInvoice(inv);
    }

    /** Zamyka nakładkę. */
    final void hideOverlay() {
        // Both null checks let this run from the shield callback or selectCompany at any time,
        // even with no overlay built.
        if (invoiceOverlay != null) invoiceOverlay.hideInvoice();
        if (clickShield != null) clickShield.setVisible(false);
    }

    // ── Menu bar: Plik / Ustawienia / Język / Pomoc ───────────────────

    private JMenuBar buildMenuBar() {
        JMenuBar mb = new JMenuBar();
        mb.setBorder(new EmptyBorder(2, 4, 2, 4));

        // ── Plik: eksport (wg uprawnień), zwinięcie do traya, wyjście ──
        JMenu fileMenu = createMenu(I18n.get("ksef.menu.file"));
        PermissionCache pcMenu = PermissionCache.getInstance();
        // Export entries appear only for admins or holders of "eksportowanie". They are evaluated
        // once, when the menu is built.
        if (pcMenu.isAdmin() || pcMenu.hasPermission(null, "eksportowanie")) {
            fileMenu.addSeparator();
            // "Selected" exports only checked rows, and warns when none are checked. "All" exports
            // every row currently loaded in the model.
            fileMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.file.export_selected"),
                IconFactory.file(16), e -> exportInvoices(true)));
            fileMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.file.export_all"),
                IconFactory.file(16), e -> exportInvoices(false)));
        }
        fileMenu.addSeparator();
        // Without a tray icon, minimizeToTray exits the application instead of hiding the window.
        fileMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.file.tray"), (Icon)null,
            e -> minimizeToTray()));
        fileMenu.addSeparator();
        fileMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.file.exit"), (Icon)null,
            e -> exitApp()));
        mb.add(fileMenu);

        // ── Ustawienia ──────────────────────────────────────────────
        // Admin widzi wszystkie pozycje; pozostali tylko te, do których mają
        // uprawnienie. Ustawienia ogólne i wylogowanie są zawsze dostępne.
        JMenu setMenu = createMenu(I18n.get("ksef.menu.settings"));
        PermissionCache pc = PermissionCache.getInstance();
        // Each settings entry follows the same rule: admins see everything, others need the named
        // permission. General settings and logout are added unconditionally.
        if (pc.isAdmin() || pc.hasPermission(null, "ustawienia_firm"))
            setMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.settings.companies"),
                IconFactory.grid(16), e -> showCompanySettings()));
        setMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.settings.general"),
            IconFactory.star(16), e -> showGeneralSettings()));
        // The database entry reopens the first-run database dialog with this frame as owner.
        if (pc.isAdmin() || pc.hasPermission(null, "baza_danych"))
            setMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.settings.database"),
                IconFactory.star(16), e -> FirstRunDialog.showFirstRun(this)));
        if (pc.isAdmin() || pc.hasPermission(null, "narzedzia"))
            setMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.settings.repair"),
                IconFactory.edit(16), e -> showRepairDialog()));
        if (pc.isAdmin() || pc.hasPermission(null, "slowniki")) {
            setMenu.addSeparator();
            setMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.settings.dict"),
                IconFactory.file(16), e -> showDictionaryEditor()));
        }
        if (pc.isAdmin() || pc.hasPermission(null, "uzytkownicy")) {
            setMenu.addSeparator();
            setMenu.add(createMenuItemWithIcon(I18n.get("auth.users.title"),
                IconFactory.star(16), e -> showUsersDialog()));
        }
        setMenu.addSeparator();
        setMenu.add(createMenuItemWithIcon(I18n.get("auth.logout.menu"),
            IconFactory.info(16), e -> logout()));
        mb.add(setMenu);

        // ── Język ────────────────────────────────────────────────────
        JMenu langMenu = createMenu(I18n.get("menu.language"));
        for (String[] lang : new String[][]{
                {"pl","Polski"}, {"en","English"},
                {"de","Deutsch"}, {"fr","Français"}}) {
            final String code = lang[0];
            JMenuItem item = new JMenuItem(lang[1]);
            // Pogrubienie dla bieżącego języka
            if (code.equals(I18n.getLanguage()))
                item.setFont(item.getFont().deriveFont(java.awt.Font.BOLD));
            // Only stores the chosen language and tells the user. Nothing here rebuilds the menus
            // or labels that already exist.
            item.addActionListener(e -> {
                I18n.setLanguage(code);
                JOptionPane.showMessageDialog(this,
                    I18n.get("lang.changed"),
                    I18n.get("lang.changed.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            });
            langMenu.add(item);
        }
        mb.add(langMenu);

        // ── Pomoc ───────────────────────────────────────────────────
        JMenu helpMenu = createMenu(I18n.get("ksef.menu.help"));
        helpMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.help.about"),
            IconFactory.info(16), e -> showAbout()));
        // Guarded because updateChecker is created later, in startupLoad.
        helpMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.help.updates"),
            IconFactory.refresh(16),
            e -> { if (updateChecker != null) updateChecker.checkNow(); }));
        helpMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.help.license"),
            IconFactory.eyeOff2(16, ThemeHolder.getActiveTheme().tabInactiveText()),
            e -> showLicenseDialog()));
        helpMenu.add(createMenuItemWithIcon(I18n.get("ksef.menu.help.eula"),
            IconFactory.document(16),
            e -> showEula()));
        mb.add(helpMenu);

        return mb;
    }

    /** Tworzy menu z domyślnymi stylami (font, padding). */
    private JMenu createMenu(String text) {
        JMenu m = new JMenu(text);
        m.setFont(FontSupport.uiFont(12f));
        m.setBorder(new EmptyBorder(4, 10, 4, 10));
        return m;
    }

    private JMenuItem createMenuItem(String text, String emoji, ActionListener action) {
        // Format: "[prefix]  [text]" — prefix pusty = sam tekst.
        String fullText = (emoji != null ? emoji + "  " : "") + text;
        JMenuItem item = new JMenuItem(fullText);
        item.setFont(FontSupport.uiFont(12f));
        item.addActionListener(action);
        return item;
    }

    /** Tworzy JMenuItem z ikoną Icon. */
    private JMenuItem createMenuItemWithIcon(String text, Icon icon, ActionListener action) {
        JMenuItem item = new JMenuItem(text, icon);
        item.setFont(FontSupport.uiFont(12f));
        item.setIconTextGap(8);
        item.addActionListener(action);
        return item;
    }

    // ── Search bar (CTRL+F) ────────────────────────────────────────────────────

    private JPanel buildSearchBar() {
        Theme th = ThemeHolder.getActiveTheme();
        JPanel bar = new JPanel(new BorderLayout(8, 0));
        bar.setBackground(th.cardBackground());
        bar.setBorder(new javax.swing.border.CompoundBorder(
                new javax.swing.border.MatteBorder(0, 0, 1, 0, th.dividerColor()),
                new EmptyBorder(6, 12, 6, 12)));
        // A fixed 38 px height, so the BoxLayout column above the table does not stretch the bar.
        bar.setMinimumSize(new Dimension(0, 38));
        bar.setPreferredSize(new Dimension(0, 38));

        JLabel label = new JLabel(I18n.get("ksef.search.label"));
        label.setFont(FontSupport.uiBoldFont(11f));
        label.setForeground(th.tabInactiveText());
        label.setIcon(IconFactory.refreshTinted(12, th.tabInactiveText()));
        label.setIconTextGap(6);
        bar.add(label, BorderLayout.WEST);

        searchField = new JTextField();
        searchField.setFont(FontSupport.uiFont(12f));
        searchField.setBorder(new javax.swing.border.CompoundBorder(
                new LineBorder(th.dividerColor(), 1, true),
                new EmptyBorder(4, 8, 4, 8)));
        searchField.setToolTipText(I18n.get("ksef.search.tooltip"));
        searchField.getDocument().addDocumentListener(new DocumentChangeListener(this));
        bar.add(searchField, BorderLayout.CENTER);

        // Przycisk × — czyści i chowa pasek
        JButton closeBtn = new JButton(IconFactory.close(12));
        closeBtn.setToolTipText(I18n.get("ksef.search.clear"));
        closeBtn.setFocusPainted(false);
        closeBtn.setBorderPainted(false);
        closeBtn.setContentAreaFilled(false);
        closeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clears the field, hides the bar and returns focus to the table, so keyboard work
        // continues there.
        closeBtn.addActionListener(e -> {
            searchField.setText("");
            // The parent is revalidated so the table area reclaims the bar's 38 px at once.
            if (searchBar != null) { searchBar.setVisible(false); java.awt.Container p = searchBar.getParent(); if (p != null) { p.revalidate(); p.repaint(); } }
            if (invoiceTable != null) invoiceTable.requestFocusInWindow();
        });
        bar.add(closeBtn, BorderLayout.EAST);

        // CTRL+F — pokazuje/ukrywa pasek
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "ksef.searchToggle");
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW, so Ctrl+F works from any component
        // in the frame.
        getRootPane().getActionMap().put("ksef.searchToggle", new ShowSearchAction(this));

        // ESC w polu wyszukiwania
        searchField.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ksef.searchClose");
        // Escape is bound only while the search field has focus, so it does not interfere with
        // table editing.
        searchField.getActionMap().put("ksef.searchClose", new ClearSearchAction(this));

        return bar;
    }

    /** Uruchamia debounce wyszukiwania (150 ms). */
    final void scheduleSearch() {
        // Stops the pending timer and starts a new one, so only the last keystroke within 150 ms
        // reaches the model.
        if (searchDebounce != null) searchDebounce.stop();
        searchDebounce = new javax.swing.Timer(150, e -> {
            // Reads the field when the timer fires, not when it was scheduled, so the latest text
            // is always used.
            invoiceModel.setSearchText(searchField.getText());
        });
        searchDebounce.setRepeats(false);
        searchDebounce.start();
    }

    // ================================================================
    // EXPORT CSV (do Excela)
    // ================================================================

    private void exportInvoices(boolean checkedOnly) {
        List<InvoiceQuery> invoices = new ArrayList<>();
        // checkedOnly takes only checked rows and warns when there are none. Otherwise every row
        // loaded in the model is collected.
        if (checkedOnly) {
            invoices.addAll(invoiceModel.getCheckedInvoices());
            if (invoices.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        I18n.get("ksef.export.no_selection"),
                        I18n.get("ksef.export.title"),
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        } else {
            // Eksportuj wszystko, co aktualnie pokazane w tabeli
            int rows = invoiceModel.getRowCount();
            // Null rows are skipped, so the export count can be lower than the model's row count.
            for (int i = 0; i < rows; i++) {
                InvoiceQuery inv = invoiceModel.getInvoiceAt(i);
                if (inv != null) invoices.add(inv);
            }
        }
        // The second emptiness check covers the "all" case when the table has no rows.
        if (invoices.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    I18n.get("ksef.export.empty"),
                    I18n.get("ksef.export.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JFileChooser fc = new JFileChooser();
        // The default file name carries today's date in yyyy-MM-dd form.
        String stamp = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date());
        fc.setSelectedFile(new File("ksef-faktury-" + stamp + ".csv"));
        fc.setFileFilter(new FileNameExtensionFilter(
                "CSV (Excel) (.csv)", "csv"));
        fc.setDialogTitle(I18n.get("ksef.export.title"));
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File out = fc.getSelectedFile();
        // Appends .csv when the chosen name lacks it. The check is case-insensitive, so a name
        // ending in ".CSV" is kept as typed.
        if (!out.getName().toLowerCase().endsWith(".csv")) {
            out = new File(out.getAbsolutePath() + ".csv");
        }

        try {
            // Nagłówki w odpowiednim języku
            String[] headers = "pl".equals(I18n.getLanguage())
                ? CsvExporter.polishHeaders()
                : CsvExporter.englishHeaders();
            // Returns the number of rows written, which is used in both the log line and the
            // success dialog.
            int n = CsvExporter.exportInvoices(
                invoices, out, headers, settlementDict, categoryDict);
            log("[Eksport] " + n + " faktur -> " + out.getName());
            JOptionPane.showMessageDialog(this,
                    I18n.format("ksef.export.ok", n, out.getAbsolutePath()),
                    I18n.get("ksef.export.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            // otwórz w domyślnej aplikacji
            try {
                // A failure to open the file is only logged, because the export itself has already
                // succeeded.
                if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(out);
            } catch (Exception openEx) {
                AppLogger.warn("[Eksport] Nie udalo sie otworzyc pliku: " + openEx.getMessage());
            }
        } catch (Exception ex) {
            AppLogger.logError("[Eksport] Blad", ex);
            JOptionPane.showMessageDialog(this,
                    I18n.format("ksef.export.error", ex.getMessage()),
                    I18n.get("ksef.error.title"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Usuwa kolumnę z widoku tabeli (po indeksie modelu). Model pozostaje bez zmian. */
    private static void removeColumnAt(JTable t, int modelIdx) {
        // convertColumnIndexToView returns -1 for a column no longer in the view, so repeated
        // removals do nothing.
        int viewIdx = t.convertColumnIndexToView(modelIdx);
        if (viewIdx < 0) return;
        javax.swing.table.TableColumnModel cm = t.getColumnModel();
        // Only the view column is removed. The model index stays valid for renderers, tooltips and
        // saved widths.
        cm.removeColumn(cm.getColumn(viewIdx));
    }

    /** Przestawia kolumnę identyfikowaną po indeksie modelu na docelową pozycję w widoku. */
    private static void moveColumnTo(JTable t, int modelIdx, int desiredViewIdx) {
        int viewIdx = t.convertColumnIndexToView(modelIdx);
        if (viewIdx < 0) return;
        int viewMax = t.getColumnModel().getColumnCount() - 1;
        // Target positions outside the current view are ignored, as are columns that were already
        // removed.
        if (desiredViewIdx < 0 || desiredViewIdx > viewMax) return;
        if (viewIdx != desiredViewIdx) {
            t.getColumnModel().moveColumn(viewIdx, desiredViewIdx);
        }
    }

    // ── Przypięty widok podsumowania (read-only JTable w dolnej części) ─────

    /** Buduje przypiętą tabelę sum; kolumny zsynchronizowane z główną tabelą. */
    private JTable createPinnedTable(JTable main) {
        InvoiceTableModel m = invoiceModel;
        // The footer rows come from FooterTableModel, built over the same invoice model and this
        // frame.
        AbstractTableModel pinnedModel = new FooterTableModel(this, m);
        // Colours for issued and received totals, handed to HighlightedTable. The same values are
        // created again below for the footer renderer.
        Color cIssued = new Color(0, 120, 45);
        Color cRecv   = new Color(160, 110, 0);
        // Kopia modelu kolumn głównej tabeli
        javax.swing.table.DefaultTableColumnModel customCM = new javax.swing.table.DefaultTableColumnModel();
        // Copies the main table's columns in view order. Because createMainTable has already
        // hidden and reordered columns, footer position i matches main position i.
        for (int i = 0; i < main.getColumnCount(); i++) {
            TableColumn mc = main.getColumnModel().getColumn(i);
            // Keeps the model index, so the footer model answers for the same column as the main
            // table.
            TableColumn pc = new TableColumn(mc.getModelIndex());
            pc.setPreferredWidth(mc.getPreferredWidth());
            pc.setWidth(mc.getWidth());
            pc.setMinWidth(mc.getMinWidth());
            pc.setMaxWidth(mc.getMaxWidth());
            pc.setHeaderValue(mc.getHeaderValue());
            // Reuses the main column's renderer, but the table's default renderer set below
            // applies wherever this is null.
            pc.setCellRenderer(mc.getCellRenderer());
            customCM.addColumn(pc);
        }
        // The listener receives both the main table and the copied column model, so later width
        // changes can be mirrored after this copy.
        main.getColumnModel().addColumnModelListener(new ColumnWidthSyncListener(this, main, customCM));
        JTable table = new HighlightedTable(this, pinnedModel, customCM, cIssued, cRecv);

        // Bez nagłówka, bez selekcji — tylko do odczytu
        table.setTableHeader(null);
        // AUTO_RESIZE_OFF makes the footer keep exactly the widths copied from the main table.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowSelectionAllowed(false);
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // A fixed 22 px row height, separate from the main table's 26 px.
        table.setRowHeight(22);
        table.setFocusable(false);
        table.setOpaque(true);
        table.setBackground(ThemeHolder.getActiveTheme().cardBackground());
        table.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ThemeHolder.getActiveTheme().dividerColor()));

        Color cIssued2 = new Color(0, 120, 45);
        Color cRecv2   = new Color(160, 110, 0);
        FooterCellRenderer footerR = new FooterCellRenderer(this, cIssued2, cRecv2);
        table.setDefaultRenderer(Object.class, footerR);

        // Synchronizacja z modelem głównym: zmiana liczby wierszy → pełne odświeżenie
        int[] lastRowCount = {pinnedModel.getRowCount()};
        // A full data change only when the footer's row count changes; otherwise the cheaper
        // rows-updated event covers every existing row.
        m.addTableModelListener(ev -> {
            AbstractTableModel pm = (AbstractTableModel) table.getModel();
            int want = pm.getRowCount();
            if (want != lastRowCount[0]) {
                pm.fireTableDataChanged();
                lastRowCount[0] = want;
                table.repaint();
            } else {
                // Math.max keeps the last index at 0 when the footer has no rows.
                pm.fireTableRowsUpdated(0, Math.max(0, want - 1));
            }
        });

        return table;
    }

    /** Instaluje renderer nagłówka z ikoną, opakowujący domyślny renderer. */
    private static void installHeaderRenderer(JTable table) {
        // Wraps whatever header renderer is current, so it must run after SortHeaderCellRenderer
        // is installed, as createMainTable does at its end.
        TableCellRenderer base = table.getTableHeader().getDefaultRenderer();
        ImageIcon imgIcon = IconFactory.infoTinted(10, ThemeHolder.getActiveTheme().placeholderText());
        table.getTableHeader().setDefaultRenderer(new IconCellRenderer(base, imgIcon));
    }

    /**
     * Zwraca tooltip dla kolumny (po indeksie modelu).
     * Null = brak tooltipa na tej kolumnie.
     */
    static String tooltipForColumn(int col) {
        // Keys are model indices, so the tooltips stay correct however the view columns are
        // reordered.
        switch (col) {
            case 0:  return I18n.get("ksef.col.check.tooltip");
            case 12: return I18n.get("ksef.col.data_platnosci.tooltip");
            case 13: return I18n.get("ksef.col.rozliczenie.tooltip");
            case 14: return I18n.get("ksef.col.przypisano.tooltip");
            case 15: return I18n.get("ksef.col.kategoria.tooltip");
            case 16: return I18n.get("ksef.col.notatka.tooltip");
            case 17: return I18n.get("ksef.col.kierunek.tooltip");
            default: return null;
        }
    }

    /** Faktury zaznaczone (checkbox) lub wszystkie wiersze, jeśli nic nie jest zaznaczone. */
    final List<InvoiceQuery> selectedInvoices() {
        // Checked rows take priority. With none checked, every loaded row counts, so the sums
        // cover the whole view.
        if (invoiceModel == null) return Collections.emptyList();
        if (invoiceModel.getCheckedCount() > 0) return invoiceModel.getCheckedInvoices();
        List<InvoiceQuery> all = new ArrayList<>();
        int n = invoiceModel.getRowCount();
        for (int i = 0; i < n; i++) {
            InvoiceQuery inv = invoiceModel.getInvoiceAt(i);
            if (inv != null) all.add(inv);
        }
        return all;
    }

    /** Suma netto/VAT/brutto dla kolumny (9/10/11) — wszystkie faktury. */
    double sumColumn(int modelCol) {
        return sumByColumn(modelCol, null);
    }

    /**
     * Suma netto/VAT/brutto dla kolumny (9/10/11) z filtrem kierunku:
     * true = tylko wystawione (direction == 1), false = pozostałe,
     * null = wszystkie faktury.
     */
    double sumByColumn(int modelCol, Boolean filter) {
        // Sums over selectedInvoices, so it follows the same checked-or-all rule.
        double sum = 0;
        for (InvoiceQuery inv : selectedInvoices()) {
            if (filter != null) {
                // Direction 1 marks an issued invoice. Every other value counts as not issued when
                // a filter is given.
                boolean isIssued = inv.roleCode == 1;
                if (filter != isIssued) continue;
            }
            // Any column other than 9, 10 or 11 adds nothing, so the result stays 0.
            switch (modelCol) {
                case 9:  sum += inv.netAmount;   break; // netto
                case 10: sum += inv.vatAmount;   break; // VAT
                case 11: sum += inv.grossAmount; break; // brutto
            }
        }
        return sum;
    }

    /** Liczba faktur danego kierunku (issued=true = wystawione). */
    int countChecked(boolean issued) {
        int n = 0;
        // Counts direction 1 as issued. With issued false, every other direction value is counted.
        for (InvoiceQuery inv : selectedInvoices()) if ((inv.roleCode == 1) == issued) n++;
        return n;
    }

    /** Buduje główną tabelę faktur. */
    private JTable createMainTable() {
        Theme th = ThemeHolder.getActiveTheme();
        // SelectionHighlightTable is built with this frame and the shared model.
        JTable t = new SelectionHighlightTable(this, invoiceModel);
        t.setRowHeight(26);
        // Selekcja wierszy wyłączona
        t.setRowSelectionAllowed(false);
        t.setColumnSelectionAllowed(false);
        t.setGridColor(th.gridLine());
        t.setShowVerticalLines(false);
        t.setIntercellSpacing(new Dimension(0, 1));
        t.setBackground(th.cardForeground());
        // AUTO_RESIZE_NEXT_COLUMN: dragging a border takes width from the right neighbour and
        // keeps the total width fixed.
        t.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        t.setFont(FontSupport.uiFont(12f));
        t.setSelectionBackground(th.highlightBackground());
        t.setSelectionForeground(th.buttonText());
        t.getTableHeader().setReorderingAllowed(false);
        t.getTableHeader().setResizingAllowed(true);
        t.getTableHeader().setBackground(th.headerBackground());
        t.getTableHeader().setForeground(th.headerText());
        t.getTableHeader().setFont(FontSupport.uiBoldFont(11f));
        // Tooltipy nagłówka i komórek
        ToolTipManager.sharedInstance().registerComponent(t.getTableHeader());
        ToolTipManager.sharedInstance().registerComponent(t);
        // These delays are set on the shared ToolTipManager, so they apply to tooltips across the
        // whole application, not just this table.
        ToolTipManager.sharedInstance().setInitialDelay(1000);
        ToolTipManager.sharedInstance().setDismissDelay(15000);
        ToolTipManager.sharedInstance().setReshowDelay(0);

        // Kliknięcie nagłówka
        t.getTableHeader().addMouseListener(new HeaderClickListener(this, t));
        // Set before installHeaderRenderer, which later wraps this renderer to add the info icon.
        t.getTableHeader().setDefaultRenderer(new SortHeaderCellRenderer(this));

        // Renderery kolumn
        t.setDefaultRenderer(Object.class, new InvoiceRowCellRenderer(this));
        InvoiceCellRenderer2 ctrTxt = new InvoiceCellRenderer2(false);
        InvoiceCellRenderer2 ctrTxtIcon = new InvoiceCellRenderer2(true);
        new AccentCellRenderer(false);
        AccentCellRenderer rtTxtIcon = new AccentCellRenderer(true);
        // Kolumny finansowe
        StyledCellRenderer moneyNet   = new StyledCellRenderer(false, th.clay());
        StyledCellRenderer moneyVat   = new StyledCellRenderer(false, th.sand());
        StyledCellRenderer moneyGross = new StyledCellRenderer(true, th.bronze());
        // Renderers are attached by model index before any column is hidden or moved, so at this
        // point view index and model index are still equal.
        t.getColumnModel().getColumn(2).setCellRenderer(rtTxtIcon);
        t.getColumnModel().getColumn(3).setCellRenderer(ctrTxtIcon);
        t.getColumnModel().getColumn(4).setCellRenderer(ctrTxt);
        t.getColumnModel().getColumn(5).setCellRenderer(ctrTxt);
        t.getColumnModel().getColumn(6).setCellRenderer(rtTxtIcon);
        t.getColumnModel().getColumn(7).setCellRenderer(ctrTxt);
        t.getColumnModel().getColumn(8).setCellRenderer(rtTxtIcon);
        t.getColumnModel().getColumn(18).setCellRenderer(ctrTxt);
        t.getColumnModel().getColumn(19).setCellRenderer(rtTxtIcon);
        t.getColumnModel().getColumn(9).setCellRenderer(moneyNet);    // netto
        t.getColumnModel().getColumn(10).setCellRenderer(moneyVat);   // VAT
        t.getColumnModel().getColumn(11).setCellRenderer(moneyGross); // brutto
        t.getColumnModel().getColumn(17).setCellRenderer(new DirectionCellRenderer());  // kierunek
        t.getColumnModel().getColumn(12).setCellRenderer(new InvoiceCellRenderer());   // data płatności
        // Kolumny edytowalne: rozliczenie, przypisano, kategoria, notatka
        JComboBox<String> settCombo = new JComboBox<>(settlementDict.getStatuses());
        // The combo items come from the dictionary at build time. refreshComboModels swaps the
        // combo models after a dictionary change.
        settCombo.setFont(FontSupport.uiFont(11f));
        DefaultCellEditor settEditor = new ItemChangeCellEditor(this, settCombo, settCombo);
        // One click starts editing instead of the default two.
        settEditor.setClickCountToStart(1);
        t.getColumnModel().getColumn(13).setCellEditor(settEditor);
        t.getColumnModel().getColumn(13).setCellRenderer(new StatusCellRenderer(settlementDict));
        JComboBox<String> assignCombo = new JComboBox<>(settlementDict.getAssignees());
        assignCombo.setFont(FontSupport.uiFont(11f));
        DefaultCellEditor assignEditor = new ItemChangeCellEditorB(this, assignCombo, assignCombo);
        assignEditor.setClickCountToStart(1);
        t.getColumnModel().getColumn(14).setCellEditor(assignEditor);
        JComboBox<String> catCombo = new JComboBox<>(categoryDict.getCategories());
        catCombo.setFont(FontSupport.uiFont(11f));
        DefaultCellEditor catEditor = new ItemChangeCellEditorC(this, catCombo, catCombo);
        catEditor.setClickCountToStart(1);
        t.getColumnModel().getColumn(15).setCellEditor(catEditor);

        // Notatka: edytor w komórce
        t.getColumnModel().getColumn(16).setCellEditor(new NoteCellEditor(t));

        // Szerokości kolumn — z properties (poprzednia sesja) lub domyślne
        int[] defaults = {32, 100, 180, 110, 82, 130, 84, 130, 84, 82, 70, 82, 92, 105, 90, 70, 160, 44, 180, 84, 30};
        // Sets widths by index before columns are hidden or moved, so i is both view and model
        // index. For example, without a saved "app.table.colwidth.9", column 9 gets 82.
        for (int i = 0; i < defaults.length && i < t.getColumnModel().getColumnCount(); i++) {
            // parseIntOr covers both a missing key (null) and a malformed value, falling back to
            // the default width.
            int w = parseIntOr(AppConfig.config.getProperty("app.table.colwidth." + i), defaults[i]);
            t.getColumnModel().getColumn(i).setPreferredWidth(w);
        }

        // Szerokość checkboxa
        TableColumn chkCol = t.getColumnModel().getColumn(0);
        // The checkbox column is fixed between 28 and 40 px and cannot be resized by the user.
        chkCol.setMinWidth(28);
        chkCol.setMaxWidth(40);
        chkCol.setResizable(false);
        // Kolumna podglądu — wyśrodkowana ikona
        TableColumn eyeCol = t.getColumnModel().getColumn(20);
        {
            // One shared renderer draws the same centred eye icon and tooltip in every row of the
            // preview column.
            DefaultTableCellRenderer eyeRenderer = new DefaultTableCellRenderer();
            eyeRenderer.setHorizontalAlignment(SwingConstants.CENTER);
            eyeRenderer.setIcon(IconFactory.eye(14, ThemeHolder.getActiveTheme().tabInactiveText()));
            eyeRenderer.setToolTipText(I18n.get("ksef.col.podglad.tooltip"));
            eyeCol.setCellRenderer(eyeRenderer);
        }
        // The preview column is held between 26 and 34 px.
        eyeCol.setMinWidth(26);
        eyeCol.setMaxWidth(34);

        eyeCol.setResizable(false);

        // Ukryte kolumny (usunięte tylko z widoku)
        removeColumnAt(t, 1);
        // Removal is by model index, so the order of these calls does not matter. Model columns 1,
        // 8, 2, 6, 5, 7 and 19 stay in the model and leave 14 columns in view.
        removeColumnAt(t, 8);
        removeColumnAt(t, 2);
        removeColumnAt(t, 6);
        removeColumnAt(t, 5);
        removeColumnAt(t, 7);
        removeColumnAt(t, 19);
        // Kolejność widocznych kolumn
        moveColumnTo(t, 17, 0);         // kierunek
        // The moves run one after another on the current view. Moving a column into position
        // shifts the ones between, so later moves can push earlier ones along.
        moveColumnTo(t,  4, 1);
        moveColumnTo(t, 18, 2);
        moveColumnTo(t,  3, 3);
        moveColumnTo(t,  9, 4);         // netto
        moveColumnTo(t, 10, 5);         // VAT
        moveColumnTo(t, 11, 6);         // brutto

        moveColumnTo(t, 12, 7);         // termin płatności
        moveColumnTo(t, 13, 8);         // rozliczenie
        moveColumnTo(t, 15, 9);         // kategoria
        moveColumnTo(t, 14, 10);        // przypisano

        moveColumnTo(t, 16, 11);        // notatka

        // Traced through all moves, the final view order by model index is 0, 17, 4, 18, 20, 3, 9,
        // 10, 11, 12, 13, 15, 14, 16. The checkbox moved to 0 shifts everything right, and the
        // preview then lands at position 4.
        moveColumnTo(t,  0, 0);         // checkbox
        moveColumnTo(t, 20, 4);         // podgląd
        // Runs last, so it wraps the sort header renderer set earlier.
        installHeaderRenderer(t);

        // Zatwierdź edycję gdy zmienia się zaznaczony wiersz
        t.getSelectionModel().addListSelectionListener(ev -> {
            // Commits a pending cell edit when the selected row moves away from the edited one, so
            // the value is written before another row takes over.
            if (!ev.getValueIsAdjusting()
                    && t.isEditing()
                    && t.getEditingRow() != t.getSelectedRow()) {
                t.getCellEditor().stopCellEditing();
            }
        });

        // Click, cursor and popup handling live in separate listeners that each receive this frame
        // and the table.
        t.addMouseListener(new MonitorTableClickListener(this, t));
        t.addMouseMotionListener(new TableCursorListener(this, t));
        t.addMouseListener(new TablePopupListener(this, t));

        return t;
    }

    /**
     * Pokazuje popup menu z operacjami grupowymi na zaznaczonych fakturach
     * albo na wierszu pod kursorem, gdy nic nie jest zaznaczone.
     */
    void showContextMenu(JTable t, java.awt.event.MouseEvent e) {
        // Acts only on the platform's popup trigger; which mouse event carries it, press or
        // release, differs between systems.
        if (!e.isPopupTrigger()) return;
        int vRow = t.rowAtPoint(e.getPoint());
        if (vRow < 0) return;
        // Converts the view row to a model row so the correct record is used even if the view
        // order differs from the model.
        int mRow = t.convertRowIndexToModel(vRow);
        InvoiceQuery inv = invoiceModel.getInvoiceAt(mRow);
        // Zaznaczone checkboxy mają priorytet; inaczej wiersz pod kursorem.
        List<InvoiceQuery> targets = invoiceModel.getCheckedInvoices();
        // With no checked rows only the row under the cursor is affected. Clicks below the last
        // row were already rejected above.
        if (targets.isEmpty()) {
            if (inv == null) return;
            targets = Collections.singletonList(inv);
        }
        // The menu is built fresh for each click from the current dictionaries.
        JPopupMenu popup = buildBulkMenu(targets);
        popup.show(t, e.getX(), e.getY());
    }

    /** Buduje popup menu z grupowymi operacjami. */
    private JPopupMenu buildBulkMenu(List<InvoiceQuery> targets) {
        Theme th = ThemeHolder.getActiveTheme();
        JPopupMenu popup = new JPopupMenu();
        popup.setBackground(th.cardForeground());
        popup.setOpaque(true);

        // Nagłówek z liczbą faktur
        List<InvoiceQuery> checked = invoiceModel.getCheckedInvoices();
        // Checked rows are read again here, so the menu targets them whenever any exist, as in
        // showContextMenu.
        List<InvoiceQuery> effective = checked.isEmpty() ? targets : checked;
        int count = effective.size();
        JMenuItem header = new JMenuItem(
            I18n.format("ksef.bulk.header", count));
        header.setEnabled(false);
        header.setFont(FontSupport.uiBoldFont(11f));
        styleMenuItem(header);
        popup.add(header);
        popup.addSeparator();

        // ── Ustaw ROZLICZENIE ─────────────────────────────────
        JMenu setStatus = styleMenu(new JMenu(I18n.get("ksef.bulk.set_rozliczenie")));
        setStatus.setIcon(IconFactory.star(14));
        String[] statuses = settlementDict.getStatuses();
        for (int i = 0; i < statuses.length; i++) {
            // The index is captured per item, and applyBulkValue stores that index, not the text.
            // The third status, for example, stores 2.
            int idx = i;
            JMenuItem mi = new JMenuItem(statuses[i]);
            // The list captured in effective is used, even if the checked rows change while the
            // menu is open.
            mi.addActionListener(e -> applyBulkValue(effective, "rozliczenie", idx));
            styleMenuItem(mi);
            setStatus.add(mi);
        }
        popup.add(setStatus);

        // ── Ustaw KATEGORIĘ ────────────────────────────────────
        JMenu setCategory = styleMenu(new JMenu(I18n.get("ksef.bulk.set_kategoria")));
        setCategory.setIcon(IconFactory.file(14));
        String[] cats = categoryDict.getCategories();
        for (int i = 0; i < cats.length; i++) {
            int idx = i;
            JMenuItem mi = new JMenuItem(cats[i]);
            mi.addActionListener(e -> applyBulkValue(effective, "kategoria", idx));
            styleMenuItem(mi);
            setCategory.add(mi);
        }
        popup.add(setCategory);

        // ── Ustaw PRZYPISANO ───────────────────────────────────
        JMenu setAssign = styleMenu(new JMenu(I18n.get("ksef.bulk.set_przypisano")));
        setAssign.setIcon(IconFactory.grid(14));
        String[] names = settlementDict.getAssignees();
        for (int i = 0; i < names.length; i++) {
            int idx = i;
            JMenuItem mi = new JMenuItem(names[i]);
            mi.addActionListener(e -> applyBulkValue(effective, "przypisano", idx));
            styleMenuItem(mi);
            setAssign.add(mi);
        }
        popup.add(setAssign);

        return popup;
    }

    /** Ustala kolor tła/tekstu pozycji popupu. */
    private static void styleMenuItem(JMenuItem m) {
        Theme th = ThemeHolder.getActiveTheme();
        m.setOpaque(true);
        m.setBackground(th.cardForeground());
        m.setForeground(th.inputText());
    }

    /** Styluje JMenu i dodaje listener menu; zwraca to samo JMenu (do chainingu). */
    private JMenu styleMenu(JMenu m) {
        // Applies the shared popup colours first, then adds a listener built with this frame for
        // the submenu's own popup.
        styleMenuItem(m);
        m.addMenuListener(new MenuPopupColorListener(this, m));
        return m;
    }

    /**
     * Pasek nad tabelą. Pokazuje:
     *  - checkbox "zaznacz wszystkie" + liczbę zaznaczonych
     *  - przyciski operacji grupowych (rozliczenie / kategoria / przypisano)
     *  - przycisk filtra kierunku
     *  - searchToggle (ikona lupy, z prawej) — pokazuje/ukrywa searchBar
     */
    private JPanel buildBulkBar() {
        Theme th = ThemeHolder.getActiveTheme();
        JPanel bar = new JPanel(new BorderLayout(0, 0));
        bar.setOpaque(true);
        bar.setBackground(th.toolbarBackground());
        bar.setBorder(new javax.swing.border.CompoundBorder(
                new javax.swing.border.MatteBorder(0, 0, 1, 0, th.borderColor()),
                new EmptyBorder(4, 4, 4, 4)));

        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        west.setOpaque(false);

        // Zaznacz/odznacz wszystkie
        selectAllBox = new JCheckBox();
        selectAllBox.setOpaque(false);
        // Checks or unchecks every loaded row. The model listener then refreshes the counter and
        // the buttons.
        selectAllBox.addActionListener(e -> {
            if (selectAllBox.isSelected()) invoiceModel.checkAll();
            else invoiceModel.uncheckAll();
        });
        west.add(selectAllBox);
        west.add(Box.createHorizontalStrut(8));

        selectionLabel = new JLabel(" ");
        selectionLabel.setFont(FontSupport.uiFont(12f));
        west.add(selectionLabel);
        west.add(Box.createHorizontalStrut(12));

        settlementButton = new JButton(I18n.get("ksef.bulk.bar.btn_rozliczenie"));
        settlementButton.setFont(FontSupport.uiFont(11f));
        settlementButton.setIcon(IconFactory.star(14));
        settlementButton.setToolTipText(I18n.get("ksef.bulk.bar.btn_rozliczenie.tooltip"));
        settlementButton.addActionListener(e -> showBulkMenu(settlementButton, "rozliczenie"));
        west.add(settlementButton);
        west.add(Box.createHorizontalStrut(6));

        categoryButton = new JButton(I18n.get("ksef.bulk.bar.btn_kategoria"));
        categoryButton.setFont(FontSupport.uiFont(11f));
        categoryButton.setIcon(IconFactory.file(14));
        categoryButton.setToolTipText(I18n.get("ksef.bulk.bar.btn_kategoria.tooltip"));
        categoryButton.addActionListener(e -> showBulkMenu(categoryButton, "kategoria"));
        west.add(categoryButton);
        west.add(Box.createHorizontalStrut(6));

        assignButton = new JButton(I18n.get("ksef.bulk.bar.btn_przypisano"));
        assignButton.setFont(FontSupport.uiFont(11f));
        assignButton.setIcon(IconFactory.grid(14));
        assignButton.setToolTipText(I18n.get("ksef.bulk.bar.btn_przypisano.tooltip"));
        assignButton.addActionListener(e -> showBulkMenu(assignButton, "przypisano"));
        west.add(assignButton);

        // Przycisk filtra kierunku
        west.add(Box.createHorizontalStrut(20));
        // The label starts at -2 ("received + issued"). It changes only when the user picks a
        // direction from showDirectionMenu.
        directionButton = new JButton(directionLabel(-2)); // domyślnie: otrzymane + wystawione
        directionButton.setFont(FontSupport.uiFont(11f));
        directionButton.setToolTipText(I18n.get("ksef.filter.direction.tooltip"));
        directionButton.addActionListener(e -> showDirectionMenu());
        west.add(directionButton);

        bar.add(west, BorderLayout.WEST);

        // Z prawej: lupa (pokazuje/ukrywa searchBar)
        searchToggle = new JButton(IconFactory.search(15));
        searchToggle.setBorder(new javax.swing.border.EmptyBorder(2, 6, 2, 6));
        searchToggle.setContentAreaFilled(false);
        searchToggle.setFocusPainted(false);
        searchToggle.setOpaque(false);
        searchToggle.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        searchToggle.setToolTipText(I18n.get("ksef.search.tooltip"));

        bar.add(searchToggle, BorderLayout.EAST);
        return bar;
    }

    /** Etykieta przycisku filtra kierunku (-2 = otrzymane + wystawione). */
    private static String directionLabel(int d) {
        // Any value other than -2, 0, 1, 2 or 3 falls back to the "all" label.
        String key;
        switch (d) {
            case -2: key = "ksef.filter.direction.recv_issued"; break;
            case 0:  key = "ksef.filter.direction.received";    break;
            case 1:  key = "ksef.filter.direction.issued";      break;
            case 2:  key = "ksef.filter.direction.third";       break;
            case 3:  key = "ksef.filter.direction.authorized";  break;
            default: key = "ksef.filter.direction.all";         break;
        }
        return I18n.get("ksef.filter.direction") + ": " + I18n.get(key);
    }

    /** Pokazuje popup z opcjami kierunku pod przyciskiem filtra. */
    private void showDirectionMenu() {
        JPopupMenu pop = new JPopupMenu();
        pop.setBackground(ThemeHolder.getActiveTheme().cardForeground());
        pop.setOpaque(true);
        // In the same order as keys below. The "all" label from directionLabel has no entry in
        // this menu.
        int[] opts = { -2, 0, 1, 2, 3 };
        String[] keys = {
            "ksef.filter.direction.recv_issued",
            "ksef.filter.direction.received",
            "ksef.filter.direction.issued",
            "ksef.filter.direction.third",
            "ksef.filter.direction.authorized"
        };
        for (int i = 0; i < opts.length; i++) {
            final int d = opts[i];
            JMenuItem mi = new JMenuItem(I18n.get(keys[i]));
            styleMenuItem(mi);
            mi.addActionListener(e -> {
                // Sets the model's direction filter first, then updates the button text to match.
                invoiceModel.setDirection(d);
                directionButton.setText(directionLabel(d));
            });
            pop.add(mi);
        }
        pop.show(directionButton, 0, directionButton.getHeight());
    }

    /** Pokazuje popup menu z wartościami słownika dla danego typu operacji. */
    private void showBulkMenu(JButton owner, String type) {
        List<InvoiceQuery> checked = invoiceModel.getCheckedInvoices();
        // Does nothing with no checked rows, though the buttons are disabled in that state anyway.
        if (checked.isEmpty()) return;
        JPopupMenu pop = new JPopupMenu();
        pop.setBackground(ThemeHolder.getActiveTheme().cardForeground());
        pop.setOpaque(true);
        String[] items;
        switch (type) {
            case "rozliczenie":  items = settlementDict.getStatuses();   break;
            case "przypisano": items = settlementDict.getAssignees(); break;
            case "kategoria":  items = categoryDict.getCategories(); break;
            // An unknown type shows no menu at all.
            default: return;
        }
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            JMenuItem mi = new JMenuItem(items[i]);
            styleMenuItem(mi);
            // Applies to the list captured when the menu opened.
            mi.addActionListener(e -> applyBulkValue(checked, type, idx));
            pop.add(mi);
        }
        pop.show(owner, 0, owner.getHeight());
    }

    /** Aktualizuje stan bulkBar (licznik zaznaczonych + aktywność przycisków). */
    private void updateBulkBar() {
        if (selectionLabel == null) return;
        // total is the number of loaded rows, not the total across all pages.
        int total = invoiceModel.getRowCount();
        int checked = invoiceModel.getCheckedCount();
        boolean anyChecked = checked > 0;
        if (anyChecked) {
            selectionLabel.setText(I18n.format("ksef.bulk.bar.selected", checked));
            selectionLabel.setForeground(ThemeHolder.getActiveTheme().inputText());
        } else {
            selectionLabel.setText("");
        }
        settlementButton.setEnabled(anyChecked);
        assignButton.setEnabled(anyChecked);
        categoryButton.setEnabled(anyChecked);
        // Ticked only when every loaded row is checked: with 25 rows, 25 checked ticks it, while
        // 24 leaves it unticked and the label still reads 24.
        selectAllBox.setSelected(anyChecked && checked == total && total > 0);
        selectAllBox.setEnabled(total > 0);
        selectAllBox.setToolTipText(
            anyChecked
                ? I18n.get("ksef.bulk.bar.uncheck")
                : I18n.get("ksef.bulk.bar.check_all"));
    }

    /** Aplikuje wybraną wartość do wszystkich podanych faktur. */
    private void applyBulkValue(List<InvoiceQuery> faktury, String type, int value) {
        // Counts records updated, including ones with no KSeF number that change only in memory.
        int applied = 0;
        try {
            Repository repo = RepositoryFactory.getInstance();
            for (InvoiceQuery inv : faktury) {
                // value is the dictionary index chosen in the menu.
                switch (type) {
                    case "rozliczenie":  inv.statusIndex = value; break;
                    case "przypisano": inv.assigneeIndex = value;         break;
                    case "kategoria":  inv.categoryIndex = value;         break;
                    // An unknown type skips the record without saving or counting it.
                    default: continue;
                }
                // Natychmiastowy zapis do bazy
                if (repo != null && inv.ksefNumber != null) {
                    // With a company NIP, updateUserFieldsForCompany keys the write by number and NIP. Otherwise
                    // saveInvoiceStatus keys it by number alone.
                    if (inv.firmNip != null && !inv.firmNip.isEmpty()) {
                        // All four user fields are written together, so the fields that were not
                        // changed keep their in-memory values in the database.
                        repo.updateUserFieldsForCompany(inv.ksefNumber, inv.firmNip,
                            inv.statusIndex, inv.assigneeIndex, inv.categoryIndex, inv.note);
                    } else {
                        repo.saveInvoiceStatus(inv.ksefNumber,
                            inv.statusIndex, inv.assigneeIndex, inv.categoryIndex, inv.note);
                    }
                }
                applied++;
            }
            log("[Bulk] Zaktualizowano " + applied + " faktur ("
                + type + " -> " + value + ")");
            // Fired once after the loop, not per record, so the table redraws a single time.
            invoiceModel.fireTableDataChanged();
            invoiceTable.repaint();
        } catch (Exception ex) {
            // A failure partway through leaves the earlier records already saved and changed, and
            // skips the summary log line.
            AppLogger.logError("[Bulk] applyBulk", ex);
            JOptionPane.showMessageDialog(this,
                I18n.format("ksef.bulk.error", ex.getMessage()),
                I18n.get("ksef.error.title"),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    // ================================================================
    // OBSŁUGA AKCJI
    // ================================================================

    private void selectCompany(String nip) {
        // Selecting the current company again does nothing, and so does choosing null while "all
        // companies" is already shown.
        if (Objects.equals(nip, selectedCompanyId)) return;
        // Wyczyść zaznaczenia przy zmianie firmy
        if (invoiceModel != null) invoiceModel.uncheckAll();
        // The month and page reset with the company, so the new view starts at the first page of
        // all months.
        selectedCompanyId = nip;
        selectedMonth     = null;
        page              = 0;   // nowa firma — od strony 1
        updateSideTooltip();
        // Zeruj licznik nowych faktur wybranej firmy
        if (this.companyTree != null) {
            // Clears the new-invoice counter shown for this company in the tree.
            this.companyTree.setNewCount(nip, 0);
        }
        hideOverlay();
        // Wyczyść oczekujące numery nowych faktur tej firmy
        if (nip != null) newInvoiceIds.remove(nip);
        // refreshView reloads counters, months and the invoice list for the new selection.
        refreshView();
        // Liczba faktur i data ostatniej synchronizacji w pasku statusu
        FirmSyncState st = companyStates.get(nip);
        // Null ("all companies") has no state, so the status label keeps its previous text.
        if (st != null) {
            java.util.Date last = st.getLastSyncDate();
            String dateStr = last != null
                    ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(last)
                    : "—";
            Repository repo = RepositoryFactory.getInstance();
            // Counts through the repository on the EDT. Without a repository it shows 0.
            int repoCount = repo != null ? repo.countByCompany(nip) : 0;
            statusLabel.setText(I18n.format("ksef.status.company", st.config.getEffectiveName(), repoCount, dateStr));
        }
    }

    private void selectMonth(String yyyyMm) {
        // Selecting the same month is ignored. A new month reloads only the invoice list, not the
        // counters.
        if (Objects.equals(yyyyMm, selectedMonth)) return;
        if (invoiceModel != null) invoiceModel.uncheckAll();
        selectedMonth = yyyyMm;
        page          = 0;   // nowy miesiąc — od strony 1
        reloadInvoices();
    }

    // ================================================================
    // PODGLĄD I NOTATKI
    // ================================================================

    /** Podgląd faktury w dialogu. */
    void openOverlayForInvoice(InvoiceQuery inv) {
        // Faktura oznaczona jako przeczytana
        inv.isNew = false;
        invoiceTable.repaint();
        // Faktury w nieobsługiwanym schemacie nie są otwierane
        if (!DictionaryCache.isSupported(inv.formCode)) {
            AppLogger.warn("[KsefMonitor] Podgląd zablokowany — nieobsługiwany schemat: "
                    + inv.formCode + " (" + inv.ksefNumber + ")");
            JOptionPane.showMessageDialog(this,
                    "<html><b>Nie można otworzyć podglądu tej faktury.</b><br><br>"
                            + "Faktura została wystawiona w schemacie <b>" + inv.formCode + "</b>,<br>"
                            + "który nie jest obsługiwany przez tę wersję aplikacji.<br><br>"
                            + "Obsługiwane schematy: patrz tabela <b>ksef_def_schema</b> "
                            + "(supported=1).<br><br>Zaktualizuj aplikację do nowszej wersji.</html>",
                    "KsefMonitor — nieobsługiwany schemat faktury",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        FirmSyncState st = companyStates.get(inv.firmNip);
        // Uses the API client of the invoice's company, or null when the company is unknown. The
        // view also gets the repository and the settlement dictionary.
        KsefApiClient api = st != null ? st.apiClient : null;
        Repository repo = RepositoryFactory.getInstance();
        new InvoiceView(this, inv, api, settlementDict, repo).setVisible(true);
    }

    void openInvoiceXml(InvoiceQuery inv) {
        openOverlayForInvoice(inv);
    }

    /** Dialog notatki — JTextArea z Zapisz/Anuluj. */
    private void editNote(InvoiceQuery inv) {
        if (inv == null) return;
        // The dialog title uses the translation unless the lookup returned a text starting with
        // "ksef.", which is treated as the untranslated key.
        javax.swing.JDialog dlg = new javax.swing.JDialog(this,
            I18n.get("ksef.col.notatka") != null && !I18n.get("ksef.col.notatka").startsWith("ksef.")
                ? I18n.get("ksef.col.notatka") : "Notatka", true);
        dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
        dlg.setLayout(new java.awt.BorderLayout(0, 0));

        // A null note shows as empty. The area prefers 10 rows by 50 columns.
        JTextArea area = new JTextArea(inv.note != null ? inv.note : "", 10, 50);
        area.setFont(FontSupport.uiFont(12f));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setMargin(new java.awt.Insets(8, 10, 8, 10));
        JScrollPane sp = new JScrollPane(area);
        sp.setBorder(new javax.swing.border.EmptyBorder(10, 10, 6, 10));
        dlg.add(sp, java.awt.BorderLayout.CENTER);
        JPanel south = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 8));
        south.setBorder(new javax.swing.border.EmptyBorder(0, 10, 6, 10));
        JButton saveBtn   = new javax.swing.JButton(translateOrDefault("ksef.btn.save",   "Zapisz"));
        JButton cancelBtn = new javax.swing.JButton(translateOrDefault("ksef.btn.cancel", "Anuluj"));
        saveBtn.setFont(FontSupport.uiBoldFont(11f));
        cancelBtn.setFont(FontSupport.uiFont(11f));
        south.add(cancelBtn);
        south.add(saveBtn);
        dlg.add(south, java.awt.BorderLayout.SOUTH);

        saveBtn.addActionListener(e -> {
            String txt = area.getText();
            inv.note = txt;
            // The note is persisted through the company's sync state together with all user
            // fields. Without a state it changes only in memory.
            FirmSyncState st = companyStates.get(inv.firmNip);
            if (st != null) {
                st.updateUserFields(
                    inv.ksefNumber,
                    inv.statusIndex,
                    inv.assigneeIndex,
                    inv.categoryIndex,
                    txt);
            }
            // The overlay refreshes only if it shows this invoice number; the table repaints
            // either way.
            if (invoiceOverlay != null) invoiceOverlay.refreshForNumber(inv.ksefNumber);
            if (invoiceTable != null) invoiceTable.repaint();
            dlg.dispose();
        });
        cancelBtn.addActionListener(e -> dlg.dispose());

        // Ctrl+Enter = Zapisz
        KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
        // Ctrl+Enter is bound on the text area's focused input map, so it works while typing.
        area.getInputMap().put(ctrlEnter, "save");
        area.getActionMap().put("save", new ButtonDoClickAction(this, saveBtn));
        // Escape = Anuluj
        KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape is bound on the scroll pane for any focused descendant, so it cancels from inside
        // the text area too.
        sp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
          .put(esc, "cancel");
        sp.getActionMap().put("cancel", new ButtonDoClickAltAction(this, cancelBtn));

        dlg.setSize(560, 360);
        dlg.setLocationRelativeTo(this);
        // Focus and selection are requested before setVisible, which blocks because the dialog is
        // modal.
        area.requestFocusInWindow();
        area.selectAll();
        dlg.setVisible(true);
    }

    /** Zwraca tłumaczenie lub fallback, gdy brak klucza w bundle. */
    private static String translateOrDefault(String key, String fallback) {
        try {
            // Any exception from the lookup also yields the fallback text.
            String v = I18n.get(key);
            // brak tłumaczenia = zwrócony sam klucz
            return (v == null || v.startsWith("ksef.")) ? fallback : v;
        } catch (Exception e) { return fallback; }
    }

    // ================================================================
    // ODŚWIEŻENIE UI
    // ================================================================

    private void refreshCompanyList() {
        // The tree gets only the permitted companies, then the full view refresh runs.
        companyTree.setCompanies(visibleCompanies());
        refreshView();
    }

    /**
     * Zwraca listę firm widoczną dla aktualnego użytkownika wg
     * {@link PermissionCache}:
     *   - admin → wszystkie firmy z {@link CompanyManager};
     *   - pozostali → tylko firmy, do których mają jakiekolwiek uprawnienie.
     */
    private List<KsefConfig> visibleCompanies() {
        PermissionCache pc = PermissionCache.getInstance();
        // Admins get the manager's list as it is; others get a filtered copy.
        if (pc.isAdmin()) return companies.getCompanies();
        List<KsefConfig> out = new java.util.ArrayList<>();
        for (KsefConfig c : companies.getCompanies()) {
            // Keeps CompanyManager's order, dropping companies for which the user has no
            // permission at all.
            if (pc.hasAnyPermission(c.nip)) out.add(c);
        }
        return out;
    }

    /**
     * Odświeża panel firm i pasek filtrów danymi z bazy
     * (liczniki per firma, podsumowania per miesiąc), a następnie listę faktur.
     */
    final void refreshView() {
        // Without a repository the maps below are empty, and the tree and filter bar show nothing.
        Repository repo = RepositoryFactory.getInstance();

        // 1. Liczniki per firma
        Map<String, double[]> idByFirmMonth = (repo != null)
                ? repo.getFirmSums() : new HashMap<>();

        // 2. Podsumowania miesięcy per firma
        Map<String, List<InvoiceSummary>> invoicesByFirmMonth = (repo != null)
                ? repo.getFirmMonthStats()
                : new HashMap<>();

        // 2b. Filtrowanie wg uprawnień (admin widzi wszystko)
        PermissionCache pc = PermissionCache.getInstance();
        // Non-admins get filtered copies in place of these maps. The repository's own objects are
        // not changed.
        if (!pc.isAdmin()) {
            idByFirmMonth    = filterSummaries(idByFirmMonth, pc);
            invoicesByFirmMonth = filterInvoices(invoicesByFirmMonth, pc);
        }

        // 3. Miesiące dla wybranej firmy lub scalone ze wszystkich firm
        List<InvoiceSummary> monthlyLabels;
        // With a company selected, its month list is used as loaded, or an empty list when it has
        // none.
        if (selectedCompanyId != null) {
            monthlyLabels = invoicesByFirmMonth.getOrDefault(selectedCompanyId, new ArrayList<>());
        } else {
            // For "all companies" months are merged by key across firms. Order follows the first
            // firm's months, with months that only later firms have appended. For example, firm A
            // with 3 in one month and firm B with 2 in the same month give one entry with 5.
            Map<String, InvoiceSummary> merged = new java.util.LinkedHashMap<>();
            for (List<InvoiceSummary> list : invoicesByFirmMonth.values()) {
                for (InvoiceSummary inv : list) {
                    // invoiceNumber holds the month key in these summaries, which is why
                    // formatMonth is applied to it below.
                    InvoiceSummary acc = merged.computeIfAbsent(inv.month, k -> {
                        InvoiceSummary x = new InvoiceSummary();
                        x.month = k;
                        return x;
                    });
                    // Every numeric field is added up, including issuedGross and receivedGross.
                    acc.invoiceCount += inv.invoiceCount;
                    acc.netTotal   += inv.netTotal;
                    acc.vatTotal  += inv.vatTotal;
                    acc.grossTotal += inv.grossTotal;
                    acc.issuedCount   += inv.issuedCount;
                    acc.issuedGross += inv.issuedGross;
                    acc.receivedCount += inv.receivedCount;
                    acc.receivedGross += inv.receivedGross;
                }
            }
            monthlyLabels = new ArrayList<>(merged.values());
        }

        // Etykiety miesięcy (np. "Styczeń 2026")
        for (InvoiceSummary m : monthlyLabels) {
            // The display label is stored in the currency field. A key with month 3 and year Y
            // becomes the "month.3" text followed by Y.
            m.monthLabel = formatMonth(m.month);
        }
        // Labels are also set on each per-company list handed to the tree, not only on the merged
        // list.
        for (List<InvoiceSummary> lst : invoicesByFirmMonth.values()) {
            for (InvoiceSummary m : lst) {
                m.monthLabel = formatMonth(m.month);
            }
        }
        // Counters, months per NIP, month data and the selected NIP go to the tree in that order
        // before the list reload.
        companyTree.setCounters(idByFirmMonth);
        companyTree.setMonthsByNip(invoicesByFirmMonth);
        companyTree.setMonthData(monthlyLabels, Collections.emptyList());
        companyTree.setSelectedNip(selectedCompanyId);

        // Pasek filtrów — firmy i miesiące
        if (filterBar != null) {
            // The filter bar gets the same selectCompany and selectMonth callbacks as the tree, so
            // both controls lead to one code path.
            filterBar.setOptions(visibleCompanies(), selectedCompanyId,
                    monthlyLabels, selectedMonth,
                    this::selectCompany, this::selectMonth);
        }

        // Lista faktur
        reloadInvoices();
    }

    // ================================================================
    // Asynchroniczne przeładowanie listy faktur
    // ================================================================

    /** Numer ostatniego zlecenia — worker porównuje go, by pominąć nieaktualne wyniki. */
    volatile long fetchSeq = 0L;

    /**
     * Buduje zapytanie z bieżących filtrów (firma, miesiąc, stan modelu,
     * uprawnienia) i uruchamia worker pobierający faktury w tle.
     */
    private void reloadInvoices() {
        // A new query object for each reload, so the worker never sees later changes to the
        // selection.
        ImportFilter q = new ImportFilter();
        q.companyNip   = selectedCompanyId;
        q.month        = selectedMonth;
        // Search text, direction and sort are read from the model, which is where the search
        // field, direction menu and header clicks put them.
        q.searchText   = invoiceModel.getSearchText();
        q.direction    = invoiceModel.getDirection();
        q.sortColumn   = invoiceModel.getSortColumn();
        q.sortAscending = invoiceModel.isSortAscending();
        // Użytkownik bez roli admina widzi tylko firmy i poziomy z PermissionCache
        PermissionCache pcPerm = PermissionCache.getInstance();
        // Admins send no restriction. Everyone else is limited to the NIPs they can see.
        if (!pcPerm.isAdmin()) {
            Set<String> nips = new java.util.LinkedHashSet<String>();
            for (KsefConfig c : visibleCompanies()) nips.add(c.nip);
            q.allowedNips = nips;
            // Wszystkie firmy: suma poziomów; null u którejkolwiek = bez ograniczeń
            if (selectedCompanyId == null) {
                Set union = new java.util.LinkedHashSet();
                for (KsefConfig c : visibleCompanies()) {
                    Set r = pcPerm.getLevels(c.nip);
                    // A null level set for any company means no restriction, so the whole union
                    // becomes null. For example A → {1} and B → {2} give {1, 2}, while A → {1} and
                    // B → null give null.
                    if (r == null) { union = null; break; }
                    union.addAll(r);
                }
                q.allowedLevels = union;
            } else {
                // With one company selected, that company's levels are used, which may be null for
                // no restriction.
                q.allowedLevels = pcPerm.getLevels(selectedCompanyId);
            }
        }

        final ImportFilter qfinal   = q;
        // Incremented on the EDT before the worker starts. A worker whose number no longer equals
        // fetchSeq has been overtaken by a newer request.
        final long         seq      = ++fetchSeq;
        // The worker gets the frame, the frozen query and its sequence number.
        new FirmFetchRecordsWorker(this, qfinal, seq).execute();
    }

    /** Odświeżenie widoku z opóźnieniem 600 ms (kolejne wywołania restartują timer). */
    private javax.swing.Timer refreshDebounce;

    /**
     * A single lazily created timer. restart drops any pending run, so a burst of calls gives one
     * refreshView 600 ms after the last call.
     */
    final void scheduleRefresh() {
        if (refreshDebounce == null) {
            refreshDebounce = new javax.swing.Timer(600, e -> refreshView());
            refreshDebounce.setRepeats(false);
        }
        refreshDebounce.restart();
    }

    /** Aplikuje wyniki workera do tabeli. */
    void applyFetchResult(List<InvoiceQuery> rows) {
        // Rows first, then the pager, the tree's month, the title and the summary, which all read
        // the model state just set.
        invoiceModel.setInvoices(rows);
        updatePager();
        companyTree.setSelectedMonth(selectedMonth);
        // searchText stores the view title, not the search query, and feeds the filter bar
        // summary.
        searchText    = currentTitle();
        filterBar.setSelectedValues(selectedCompanyId, selectedMonth);
        filterBar.updateSummary(searchText, invoiceModel.getSummary());
    }

    // ================================================================
    // PAGER (prev/next + liczniki)
    // ================================================================

    /** Buduje panel prev/next + nr strony/suma. */
    private javax.swing.JPanel buildPager() {
        Theme th = ThemeHolder.getActiveTheme();
        javax.swing.JPanel p = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 6, 3));
        p.setBackground(th.toolbarBackground());
        Color iconColor = th.tabInactiveText();
        prevButton = new javax.swing.JButton(IconFactory.arrowLeft(14, iconColor));
        nextButton = new javax.swing.JButton(IconFactory.arrowRight(14, iconColor));
        pageLabel  = new javax.swing.JLabel(I18n.format("ksef.paging.page", "1", "1", "0"));
        prevButton.setToolTipText(I18n.get("ksef.paging.prev"));
        nextButton.setToolTipText(I18n.get("ksef.paging.next"));
        pageLabel.setFont(FontSupport.uiFont(11f));
        pageLabel.setForeground(th.tabInactiveText());
        java.awt.Insets btnM = new java.awt.Insets(2, 5, 2, 5);
        prevButton.setMargin(btnM);
        nextButton.setMargin(btnM);
        prevButton.setFocusPainted(false);
        nextButton.setFocusPainted(false);
        prevButton.setBorderPainted(false);
        nextButton.setBorderPainted(false);
        prevButton.setContentAreaFilled(false);
        nextButton.setContentAreaFilled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);

        // Page changes go straight to reloadInvoices. updatePager disables the buttons at the
        // first and last page.
        prevButton.addActionListener(e -> { page -= 1; reloadInvoices(); });
        nextButton.addActionListener(e -> { page += 1; reloadInvoices(); });

        p.add(prevButton);
        p.add(pageLabel);
        p.add(nextButton);
        return p;
    }

    /** Aktualizuje etykietę strony i aktywność przycisków (25 faktur na stronę). */
    private void updatePager() {
        // Returns at once while the pager has not been built.
        if (pageLabel == null) return;   // pager niezbudowany
        final int ps = 25;
        int total  = totalCount;
        // 25 rows per page: 60 rows gives ceil(60 / 25) = 3 pages, and 0 rows still shows one
        // page.
        int pages  = total == 0 ? 1 : (int) Math.ceil((double) total / ps);
        pageLabel.setText(I18n.format("ksef.paging.page",
                String.valueOf(page + 1), String.valueOf(pages), String.valueOf(total)));
        boolean prevOk = page > 0;
        // With 3 pages, next is enabled on page indices 0 and 1.
        boolean nextOk = page < pages - 1;
        prevButton.setEnabled(prevOk);
        nextButton.setEnabled(nextOk);
        // Nieaktywne strzałki w kolorze wyszarzonym
        Theme th = ThemeHolder.getActiveTheme();
        prevButton.setIcon(IconFactory.arrowLeft(14, prevOk ? th.tabInactiveText() : th.placeholderText()));
        nextButton.setIcon(IconFactory.arrowRight(14, nextOk ? th.tabInactiveText() : th.placeholderText()));
        // Hides the whole pager panel when everything fits on one page, that is 25 rows or fewer.
        if (prevButton.getParent() != null) prevButton.getParent().setVisible(total > ps || pages > 1);
    }

    // ──────────────────────────────────────────────────────────────
    // Filtrowanie wg uprawnień per firma
    // ──────────────────────────────────────────────────────────────

    /**
     * Filtruje liczniki per firma wg uprawnień. Firmy bez uprawnień są pomijane.
     * Bez prawa do faktur wystawionych zerowane są pozycje [4] i [5],
     * bez prawa do otrzymanych — [6] i [7]; sumy [0] i [3] są przeliczane.
     */
    private static Map<String, double[]> filterSummaries(
            Map<String, double[]> in, PermissionCache ul) {
        Map<String, double[]> out = new HashMap<String, double[]>();
        for (Map.Entry<String, double[]> e : in.entrySet()) {
            String nip = e.getKey();
            if (!ul.hasAnyPermission(nip)) continue;
            double[] src = e.getValue();
            // Arrays shorter than 8 are passed through unfiltered.
            if (src == null || src.length < 8) { out.put(nip, src); continue; }
            boolean canIssue = ul.canIssue(nip);
            // Received-side slots are kept when the user may see received, third-party or
            // authorised invoices.
            boolean canRecv = ul.canReceive(nip)
                       || ul.hasThirdParty(nip)
                       || ul.hasAuthorizedUser(nip);
            // The copy keeps the repository's array intact.
            double[] c = src.clone();
            if (!canIssue) { c[4] = 0; c[5] = 0; }
            if (!canRecv) { c[6] = 0; c[7] = 0; }
            // Totals are rebuilt from the slots that remain. With [4] = 10, [6] = 5 and no receive
            // right, [6] becomes 0 and [0] = 10 + 0 = 10.
            c[0] = c[4] + c[6];
            c[3] = c[5] + c[7];
            out.put(nip, c);
        }
        return out;
    }

    /**
     * Filtruje podsumowania miesięcy per firma wg uprawnień. Firmy bez uprawnień
     * są pomijane; dla pozostałych tworzone są kopie z wyzerowanymi polami,
     * do których użytkownik nie ma dostępu.
     */
    private static Map<String, List<InvoiceSummary>> filterInvoices(
            Map<String, List<InvoiceSummary>> in, PermissionCache ul) {
        Map<String, List<InvoiceSummary>> out = new LinkedHashMap<String, List<InvoiceSummary>>();
        for (Map.Entry<String, List<InvoiceSummary>> e : in.entrySet()) {
            String nip = e.getKey();
            if (!ul.hasAnyPermission(nip)) continue;
            boolean canIssue = ul.canIssue(nip);
            boolean canRecv = ul.canReceive(nip)
                       || ul.hasThirdParty(nip)
                       || ul.hasAuthorizedUser(nip);
            List<InvoiceSummary> filteredLabels = new ArrayList<InvoiceSummary>();
            for (InvoiceSummary mm : e.getValue()) {
                // Kopia — oryginały pozostają niezmienione
                InvoiceSummary mcopy = new InvoiceSummary();
                mcopy.month = mm.month;
                mcopy.monthLabel      = mm.monthLabel;
                // The issued fields follow the issue right, the received fields follow
                // the receive right. With issuedCount 4, receivedCount 3 and no issue right,
                // invoiceCount becomes 0 + 3 = 3.
                mcopy.issuedCount     = canIssue ? mm.issuedCount     : 0;
                mcopy.issuedGross   = canIssue ? mm.issuedGross   : 0;
                mcopy.receivedCount      = canRecv ? mm.receivedCount  : 0;
                mcopy.receivedGross   = canRecv ? mm.receivedGross  : 0;
                // The count and net total are rebuilt from the kept fields, while the VAT and
                // gross totals of the copy are set to 0.
                mcopy.invoiceCount  = mcopy.issuedCount + mcopy.receivedCount;
                mcopy.netTotal    = mcopy.issuedGross + mcopy.receivedGross;
                mcopy.vatTotal = 0;
                mcopy.grossTotal = 0;
                filteredLabels.add(mcopy);
            }
            out.put(nip, filteredLabels);
        }
        return out;
    }

    /** Tytuł bieżącego widoku (firma lub "wszystkie", opcjonalnie z miesiącem). */
    private String currentTitle() {
        if (selectedCompanyId != null) {
            FirmSyncState st = companyStates.get(selectedCompanyId);
            // Falls back to the raw NIP when no sync state exists for the selected company.
            String crow = st != null ? st.config.getEffectiveName() : selectedCompanyId;
            return selectedMonth != null
                ? crow + " · " + formatMonth(selectedMonth)
                : crow;
        } else {
            return selectedMonth != null
                ? I18n.get("ksef.months.all") + " · " + formatMonth(selectedMonth)
                : I18n.get("ksef.months.all");
        }
    }

    /**
     * Parses the year from characters 0–3 and the month from characters 5–6. Any failure (null,
     * short or non-numeric key) returns the input unchanged.
     */
    private static String formatMonth(String ym) {
        try {
            int y = Integer.parseInt(ym.substring(0, 4));
            int m = Integer.parseInt(ym.substring(5, 7));
            return I18n.get("month." + m) + " " + y;
        } catch (Exception e) { return ym; }
    }

    private void fetchAll() {
        // fetchPending above 0 means a batch is still running, so a second call does nothing.
        if (fetchPending > 0) return;
        fetchPending = 0;
        int total = companyStates.size();
        // With no companies there is nothing to log or fetch.
        if (total == 0) return;
        log(I18n.format("ksef.log.fetch_all_start", total));
        for (FirmSyncState st : companyStates.values()) {
            // false means each company fetches from its computed start date rather than its full
            // history.
            doFetchFirmForce(st, false);
        }
    }

    void doFetchFirmForce(FirmSyncState st, boolean fullHistory) {
        // A company that is already fetching is skipped without being counted.
        if (st.running) return;
        // Czy API firmy jest chwilowo zablokowane (limit KSeF)?
        if (st.isBlocked()) {
            int remaining = st.secondsUntilUnblocked();
            // Splits the wait into minutes and seconds: 125 s is logged as 2 min 5 sec.
            int min = remaining / 60;
            int sec = remaining % 60;
            log("[" + st.config.getEffectiveName() + "] Pominieto: limit KSeF API, odblokowanie za " + min + " min " + sec + " sek");
            return;
        }
        // Set on the EDT before the worker starts, so a second call in the same event is rejected
        // by the check above.
        st.running = true;
        fetchPending++;
        // Stan ładowania w panelu firm
        companyTree.setFetching(st.config.nip, true);
        java.util.Date fetchFrom = st.computeFetchFrom();
        // A null start date means full history, logged with the "all months" text.
        String fromStr = fetchFrom != null
            ? new java.text.SimpleDateFormat("yyyy-MM-dd").format(fetchFrom)
            : I18n.get("ksef.months.all");
        // The worker receives the state, the display date and the actual start date.
        new FirmFetchWorker(this, st, fromStr, fetchFrom).execute();
    }

    final void showFetching() {
        // Zatrzymaj timer odliczania, jeśli działa
        if (cooldownTimer != null) { cooldownTimer.cancel(); cooldownTimer = null; }
        // A plain "..." replaces any countdown text.
        fetchIndicator.setText("...");
        fetchIndicator.setToolTipText(I18n.get("ksef.session.fetching"));
    }

    /** Zlicza faktury we wszystkich firmach w bazie. */
    final int countCachedInvoices() {
        // Returns 0 without a repository.
        Repository repo = RepositoryFactory.getInstance();
        if (repo == null) return 0;
        int total = 0;
        for (FirmSyncState st : companyStates.values()) {
            // One count query per company, run on the calling thread.
            total += repo.countByCompany(st.config.nip);
        }
        return total;
    }

    /** Tworzy scheduler pobierania i rejestruje w nim wszystkie firmy. */
    private void initScheduler() {
        // The scheduler gets the same companyStates map instance that the rest of the frame uses.
        Repository repo = RepositoryFactory.getInstance();
        scheduler = new FetchScheduler(repo, companyStates);
        for (Map.Entry<String, FirmSyncState> entry : companyStates.entrySet()) {
            String nip = entry.getKey();
            Date from = entry.getValue().computeFetchFrom();
            // Companies with no known start date begin at defaultFetchDate: one year back, never
            // earlier than AppConfig.fixedDate.
            if (from == null) from = defaultFetchDate();
            scheduler.initFirm(nip, from);
        }
        // The listener is set after every company has been registered.
        scheduler.setListener(new FetchProgressListener(this));
        if (!AppConfig.standalone) {
            consoleVisible = true;
            setConsoleVisible(false);
        }
        AppLogger.info("[Monitor] FetchScheduler zainicjalizowany dla " + companyStates.size() + " firm");
    }

    /**
     * Aktualizuje etykietę statusu workera: aktywny na tym komputerze,
     * aktywny na innej instancji albo brak. Od tego zależy też widoczność
     * wskaźnika pobierania i konsoli.
     */
    void updateStatusIndicator() {
        // Needs both the scheduler and the label. Before buildUi, or after logout clears the
        // scheduler, it does nothing.
        final FetchScheduler sched = scheduler;
        if (sched != null && workerStatusLabel != null) {
            // The body runs on the EDT, so this method can be called from timer threads.
            SwingUtilities.invokeLater(() -> {
                String text;
                Color color;
                String tooltip;
                boolean active;
                // Standalone mode shows no status text but counts as active, so the indicator and
                // console stay visible.
                if (AppConfig.standalone) {
                    text = "";
                    color = ThemeHolder.getActiveTheme().tabInactiveText();
                    tooltip = null;
                    active = true;
                } else if (sched.isWorkerLockHeld()) {
                    text = "● " + I18n.get("ksef.worker.status.active");
                    color = new Color(3046706);
                    tooltip = I18n.get("ksef.worker.status.active_tooltip");
                    active = true;
                } else {
                    InvoiceRecord lock = sched.getWorkerLockInfo();
                    // Another instance holds the worker lock, and its holder name is shown in the
                    // text and tooltip.
                    if (lock != null && lock.isHeld() && lock.isOtherInstance()) {
                        text = "● " + I18n.format("ksef.worker.status.other", lock.holder);
                        color = new Color(7697781);
                        tooltip = I18n.format("ksef.worker.status.other_tooltip", lock.holder);
                    } else {
                        text = "";
                        color = ThemeHolder.getActiveTheme().tabInactiveText();
                        tooltip = null;
                    }
                    active = false;
                }
                // The fetch indicator is shown only where fetching happens in this instance.
                if (fetchIndicator != null) {
                    fetchIndicator.setVisible(active);
                }
                // The console follows the same active flag as the indicator.
                setConsoleVisible(active);
                // A relayout happens only when the text changes; a colour-only change just updates
                // the label.
                if (!text.equals(workerStatusLabel.getText())) {
                    workerStatusLabel.setText(text);
                    workerStatusLabel.setForeground(color);
                    workerStatusLabel.setToolTipText(tooltip);
                    Container parent = workerStatusLabel.getParent();
                    if (parent != null) {
                        parent.revalidate();
                        parent.repaint();
                    }
                } else if (!color.equals(workerStatusLabel.getForeground())) {
                    workerStatusLabel.setForeground(color);
                    workerStatusLabel.setToolTipText(tooltip);
                }
                // Re-checks the trial on each status update, so an expiry during the session shows
                // up in the label.
                refreshTrialLabel();
            });
        }
    }

    /** Uruchamia timer ticków schedulera (start po 0,5 s, potem co 15 s). */
    private void startTickTimer() {
        // The previous tick timer is always cancelled first, so restarts never stack ticks.
        if (tickTimer != null) {
            tickTimer.cancel();
            tickTimer = null;
        }
        if (scheduler == null) return;
        tickTimer = new Timer("ksef-scheduler-tick", true);
        // First tick after 500 ms, then every 15 000 ms on the timer's own thread.
        tickTimer.schedule(new PeriodicRefreshTask(this), 500L, 15000L);
        AppLogger.info("[Monitor] Scheduler tick timer uruchomiony (co 15s, start 0.5s)");
    }

    /** Restartuje wszystkie timery (po zmianie ustawień). */
    private void restartTimers() {
        // Cancels the fetch and countdown timers, then restarts sync polling and the scheduler
        // tick with the current settings.
        if (fetchTimer != null) {
            fetchTimer.cancel();
            fetchTimer = null;
        }
        if (cooldownTimer != null) {
            cooldownTimer.cancel();
            cooldownTimer = null;
        }
        startSyncTimer();
        startTickTimer();
    }

    /** Uruchamia cykliczne wykrywanie zmian w bazie (interwał z ustawień, min. 5 s; 0 = wyłączone). */
    private void startSyncTimer() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        // Interval in seconds from AppSettings, default 15. Zero or negative disables polling, and
        // values from 1 to 4 are raised to 5.
        int interval = AppSettings.getInstance().getInt("ksef.sync.interval", 15);
        if (interval <= 0) return;
        if (interval < 5) interval = 5;
        try {
            Repository repo = RepositoryFactory.getInstance();
            // A baseline of markers is read now, so the first poll reports only later changes. A
            // failure keeps the previous map.
            if (repo != null) lastSyncMarkers = repo.getChangeWatermarks();
            // Baseline of invoice numbers per company, so the first poll reports only new ones.
            if (repo != null) for (String nip : companyStates.keySet()) knownInvoiceIds.put(nip, repo.getKsefNrs(nip));
        } catch (Exception ignored) {}
        // An interval of 15 gives a first delay and period of 15 000 ms.
        int ms = interval * 1000;
        syncTimer = new Timer("ksef-sync", true);
        // Fixed-rate scheduling: if a run is delayed, later runs catch up instead of drifting. The
        // daemon thread does not keep the JVM alive.
        syncTimer.scheduleAtFixedRate(new SyncTickTask(this), ms, ms);
        AppLogger.info("[Monitor] Auto-sync wlaczony, interval=" + interval + "s");
    }

    /** True gdy użytkownik jest w trakcie pracy (edycja komórki, otwarte menu lub modalny dialog). */
    private boolean isUserBusy() {
        // Checks Swing state from the calling thread. Any exception counts as "not busy", so
        // polling never stops because of it.
        try {
            if (invoiceTable != null && invoiceTable.isEditing()) return true;
            MenuElement[] selectedPath = MenuSelectionManager.defaultManager().getSelectedPath();
            // A non-empty selection path means a menu or popup is open.
            if (selectedPath != null && selectedPath.length > 0) return true;
            for (Window window : Window.getWindows()) {
                // Any visible modal dialog, from this application or another window in the JVM,
                // counts as busy.
                if (window instanceof Dialog && window.isVisible() && ((Dialog) window).isModal()) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Porównuje markery zmian z bazy z ostatnio znanymi i przekazuje zmienione klucze do EDT. */
    final void checkForChanges() {
        Repository repo = RepositoryFactory.getInstance();
        if (repo == null) return;
        // Skipped while the user is busy. The baseline stays unchanged, so the same change is
        // still reported on a later poll.
        if (isUserBusy()) return;
        Map<String, String> markers = repo.getChangeWatermarks();
        if (markers != null && !markers.isEmpty()) {
            Set<String> changed = new HashSet<>();
            for (Map.Entry<String, String> entry : markers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A key missing from the previous map counts as changed, so new companies or
                // dictionaries are reported too.
                String prev = lastSyncMarkers.get(key);
                if (prev != null && prev.equals(value)) continue;
                changed.add(key);
            }
            if (changed.isEmpty()) return;
            // The baseline is replaced only when something changed.
            lastSyncMarkers = markers;
            // The set of changed keys is handed to the EDT, where applyChanges touches Swing
            // state.
            SwingUtilities.invokeLater(() -> applyChanges(changed));
        }
    }

    /** Przeładowuje dane wskazane przez zmienione markery (słowniki, faktury, ustawienia, firmy). */
    private void applyChanges(Set<String> changed) {
        boolean dictChanged = false;
        boolean dataChanged = false;
        for (String key : changed) {
            if (key == null) continue;
            // For "dict:<name>", "kategoria" reloads the categories and any other name reloads the
            // settlement dictionary.
            if (key.startsWith("dict:")) {
                String dict = key.substring("dict:".length());
                try {
                    if ("kategoria".equals(dict)) {
                        categoryDict.reload();
                    } else {
                        settlementDict.reload();
                    }
                    dictChanged = true;
                } catch (Exception ex) {
                    AppLogger.warn("[Monitor] reload dict " + dict + ": " + ex.getMessage());
                }
                continue;
            }
            if (key.startsWith("invoices:")) {
                String nip = key.substring("invoices:".length());
                FirmSyncState st = companyStates.get(nip);
                if (st != null) {
                    try {
                        Repository repo = RepositoryFactory.getInstance();
                        // Numbers seen at the previous poll; a company without a baseline yet only
                        // records one.
                        Set<String> known = knownInvoiceIds.get(nip);
                        if (repo != null) {
                            Set<String> current = repo.getKsefNrs(nip);
                            knownInvoiceIds.put(nip, current);
                            int added = 0;
                            String first = null;
                            for (String id : current) {
                                if (known != null && !known.contains(id)) {
                                    newInvoiceIds.computeIfAbsent(nip, k -> new HashSet<>()).add(id);
                                    if (first == null) first = id;
                                    added++;
                                }
                            }
                            if (added > 0) {
                                showPendingNewCount(nip);
                                notifyNewInvoices(st.config.getEffectiveName(), added);
                                AppLogger.info("[Monitor] sync wykryl " + added + " nowych faktur dla " + nip);
                            }
                        }
                        // Marks the data as changed for this company even when no new invoice was
                        // counted.
                        dataChanged = true;
                    } catch (Exception ex) {
                        AppLogger.warn("[Monitor] reload firma " + nip + ": " + ex.getMessage());
                    }
                }
                continue;
            }
            // Reloads user-edited fields for every company. A company that fails is skipped.
            if ("user_fields".equals(key)) {
                for (FirmSyncState st : companyStates.values()) {
                    try {
                        st.reloadUserFields();
                    } catch (Exception ignored) {}
                }
                dataChanged = true;
                continue;
            }
            // New global settings: reload them, restart the timers with the new interval, then
            // check for a network update.
            if ("app_settings".equals(key)) {
                try {
                    AppSettings.getInstance().reloadFromRepo();
                    AppLogger.info("[Monitor] Wykryto zmiane globalnych ustawien – restart timerow");
                    restartTimers();
                    if (updateChecker != null) updateChecker.checkNetworkUpdate();
                } catch (Exception ex) {
                    AppLogger.warn("[Monitor] reload app_settings: " + ex.getMessage());
                }
            }
            // New companies get a sync state and are registered with the scheduler; the tree shows
            // only the companies this user may see.
            if ("companies".equals(key)) {
                try {
                    companies.loadCompanies();
                    reloadCompanies();
                    companyTree.setCompanies(visibleCompanies());
                    AppLogger.info("[Monitor] Wykryto zmianę firm – przeładowano listę");
                } catch (Exception ex) {
                    AppLogger.warn("[Monitor] reload companies: " + ex.getMessage());
                }
            }
        }
        // After a dictionary reload the counts are written back, the combo models are rebuilt, and
        // the view is refreshed as for a data change.
        if (dictChanged) {
            try {
                saveSelectionCounts();
            } catch (Exception ignored) {}
            try {
                refreshComboModels();
            } catch (Exception ignored) {}
            dataChanged = true;
        }
        if (dataChanged) {
            int checked = invoiceModel != null ? invoiceModel.getCheckedCount() : 0;
            // With any row checked the refresh is skipped, so a reload does not clear the user's
            // checked rows.
            if (checked > 0) {
                AppLogger.info("[Monitor] auto-sync: pominieto refreshView (checkbox=" + checked
                        + " zaznaczonych — chronimy prace usera)");
            } else {
                try {
                    refreshView();
                } catch (Exception ignored) {}
            }
        }
    }

    final void startCountdown() {
        // Anuluj poprzedni timer, jeśli istnieje
        if (cooldownTimer != null) { cooldownTimer.cancel(); cooldownTimer = null; }

        // A fixed 30 minutes, stored as 1800 seconds.
        int intervalSec = 30 * 60;
        cooldownSeconds = intervalSec;
        cooldownElapsed = 0;

        // Odliczanie co sekundę
        cooldownTimer = new Timer(true);
        // Ticks every 1000 ms, starting 1000 ms from now, on a daemon thread.
        cooldownTimer.scheduleAtFixedRate(new RefreshCountdownTask(this), 1000, 1000);
    }

    /** Restartuje odliczanie. */
    final void restartCountdown() {
        startCountdown();
    }

    // ================================================================
    // TRAY
    // ================================================================

    private void setupTray() {
        // Without system tray support the tray fields stay null, and minimizeToTray then exits
        // instead.
        if (!SystemTray.isSupported()) return;
        try {
            // Uses the application icon when it can be loaded, otherwise a drawn 16 × 16 icon.
            Image icon = createFallbackTrayIcon();
            String tooltip = trayTooltip();

            PopupMenu popup = new PopupMenu();
            MenuItem     showItem = new MenuItem(I18n.get("ksef.tray.menu.show"));
            MenuItem     exitItem = new MenuItem(I18n.get("ksef.tray.menu.exit"));
            showItem.addActionListener(e -> restoreFromTray());
            exitItem.addActionListener(e -> exitApp());
            popup.add(showItem);
            popup.addSeparator();
            popup.add(exitItem);

            // The last argument is the icon's own action listener, which restores the window.
            trayController = new NotificationManager(icon, tooltip, popup, e -> restoreFromTray());
            trayIcon = trayController.getTrayIcon();
        } catch (Exception ex) {
            AppLogger.warn("[Monitor] setupTray failed: " + ex.getMessage());
            trayIcon = null;
        }
    }

    private Image createFallbackTrayIcon() {
        Image img2 = loadAppIcon();
        if (img2 != null) return img2;
        // rysowana ikona zastępcza, gdy brak zasobów
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ThemeHolder.getActiveTheme().iconColor());
        g.fillRoundRect(0, 0, 16, 16, 4, 4);
        g.setColor(Color.WHITE);
        g.setFont(FontSupport.uiBoldFont(10f));
        g.drawString("K", 4, 12);
        g.dispose();
        return img;
    }

    /**
     * Zwraca ikonę aplikacji, próbując w kolejności:
     *   1. app.png z katalogu aplikacji
     *   2. app.ico z katalogu aplikacji
     *   3. /resource/app.png z classpath
     *   4. /resource/download-square-color-blue-icon256.png z classpath
     * Zwraca null, gdy nic nie znaleziono.
     */

    private Image loadAppIcon() {
        // Files next to the application are tried before classpath resources, so a file placed
        // there overrides the bundled icon.
        try {
            // 1. app.png z katalogu aplikacji
            File ico = new java.io.File(AppConfig.getAppDir(), "app.png");
            if (ico.exists() && ico.isFile()) {
                javax.swing.ImageIcon ic = new javax.swing.ImageIcon(ico.getAbsolutePath());
                Image img = ic.getImage();
                // A width above 0 rejects images that failed to load. ImageIcon waits for loading,
                // so the width is known here.
                if (img != null && img.getWidth(null) > 0) return img;
            }
        } catch (Exception e) { AppLogger.logError("[Monitor] loadAppIcon PNG file", e); }

        try {
            // 2. app.ico z katalogu aplikacji
            File pngFile = new java.io.File(AppConfig.getAppDir(), "app.ico");
            if (pngFile.exists() && pngFile.isFile()) {
                javax.swing.ImageIcon ic = new javax.swing.ImageIcon(pngFile.getAbsolutePath());
                Image img = ic.getImage();
                if (img != null && img.getWidth(null) > 0) return img;
            }
        } catch (Exception e) { AppLogger.logError("[Monitor] loadAppIcon ICO file", e); }
        try {
            // 3. classpath /resource/app.png
            java.net.URL u = KsefMonitor.class.getResource("/resource/app.png");
            if (u != null) {
                javax.swing.ImageIcon ic = new javax.swing.ImageIcon(u);
                Image img = ic.getImage();
                if (img != null && img.getWidth(null) > 0) return img;
            }
        } catch (Exception e) { AppLogger.logError("[Monitor] loadAppIcon classpath PNG", e); }
        try {
            // 4. zapasowa ikona z classpath
            java.net.URL u = KsefMonitor.class.getResource("/resource/download-square-color-blue-icon256.png");
            // The last source is returned without the width check.
            if (u != null) return new javax.swing.ImageIcon(u).getImage();
        } catch (Exception ignored) {}
        AppLogger.warn("[Monitor] loadAppIcon: nic nie znaleziono, zwracam null");
        return null;
    }

    private void minimizeToTray() {
        // Without a tray icon, hiding would leave no way back, so the application exits instead.
        if (trayIcon == null) { exitApp(); return; }
        inTray = true;
        setVisible(false);
        log(I18n.get("ksef.log.tray"));
    }

    private void restoreFromTray() {
        setVisible(true);
        setState(JFrame.NORMAL);
        // Clears the iconified bit in case setState left it set.
        if ((getExtendedState() & JFrame.ICONIFIED) != 0) {
            setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
        }
        // Chwilowe alwaysOnTop wysuwa okno na wierzch; potem przywracamy poprzedni stan.
        boolean prior = isAlwaysOnTop();
        // The window is on top only briefly; finally always restores the previous flag.
        try {
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
        } finally {
            setAlwaysOnTop(prior);
        }
        inTray = false;
        // Bringing the window back counts as seeing the new invoices, so the badge and counter
        // reset.
        clearNewBadge();
    }

    /** Powiadomienie w trayu o pojedynczej fakturze. */
    public void notifyInvoice(FirmSyncState st,
                                 InvoiceQuery inv,
                                 boolean incoming) {
        if (trayController == null) return;
        String company = st != null && st.config != null
                ? st.config.getEffectiveName() : "?";
        trayController.notifyInvoice(company, inv, incoming);
    }

    /** Pokazuje testowe powiadomienie względem tego okna. */
    public void sendTestProgressMarker() {
        showTestProgressMarker(this);
    }

    /** Pokazuje testowe powiadomienie na podstawie pierwszej faktury bieżącej firmy (lub przykładowej). */
    public void showTestProgressMarker(Component lockingFrame) {
        // Uses the selected company's state when one is selected.
        FirmSyncState st = selectedCompanyId != null
                ? companyStates.get(selectedCompanyId) : null;
        // Falls back to the first company when none, or an unknown one, is selected.
        if (st == null && !companyStates.isEmpty()) {
            st = companyStates.values().iterator().next();
        }
        InvoiceQuery inv = null;
        if (st != null) {
            Repository repo = RepositoryFactory.getInstance();
            if (repo != null) {
                ImportFilter f = new ImportFilter();
                f.companyNip = st.config.nip;
                // Queries with only the NIP set and takes the first result.
                List<InvoiceQuery> list = repo.loadInvoicesByFilter(f);
                if (!list.isEmpty()) inv = list.get(0);
            }
        }
        // With no company or no invoices, a sample record is built for the preview.
        if (inv == null) {
            inv = new InvoiceQuery();
            inv.invoiceNumber = "FV/2026/00123";
            inv.issuerName = I18n.get("ksef.test.notification.issuer");
            inv.grossAmount = 1234.56;
        }
        String company = st != null && st.config != null
                ? st.config.getEffectiveName() : "?";
        if (trayController != null) {
            // The preview is placed relative to the given component, or to this frame when it is
            // null.
            trayController.showTestNotification(lockingFrame != null ? lockingFrame : this, inv, company);
        } else {
            JOptionPane.showMessageDialog(lockingFrame != null ? lockingFrame : this,
                    I18n.get("ksef.config.notify.test.error"),
                    I18n.get("ksef.error.title"),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Shows in the tree how many new invoices of the company wait until it is opened. */
    void showPendingNewCount(String nip) {
        companyTree.setNewCount(nip, newInvoiceIds.getOrDefault(nip, Set.of()).size());
    }

    private void notifyNewInvoices(String nipLabel, int count) {
        I18n.format("ksef.tray.notify.new_invoices_firm", nipLabel, count);
        AppLogger.info("[Monitor] notifyNewInvoices: " + nipLabel + " count="
                + count + " iconNew=" + (badgeIcon != null) + " trayIcon=" + (trayIcon != null)
                + " inTray=" + inTray + " iconified=" + ((getExtendedState() & JFrame.ICONIFIED) != 0));

        // 1) Ikona z plakietką — okno, pasek zadań i tray
        updateTrayUnreadTooltip(nipLabel, count);

        // 2) Powiadomienie w trayu
        if (trayController != null) trayController.notifyNewInvoices(nipLabel, count);

        // 3) Okno w trayu lub zminimalizowane — prośba o uwagę na pasku zadań;
        //    okno widoczne — błysk w nagłówku i (najwyżej co 5 s) toFront().
        boolean hidden = inTray || (getExtendedState() & JFrame.ICONIFIED) != 0;
        // Hidden means in the tray or iconified. In that case only the taskbar attention request
        // is made.
        if (hidden) {
            requestTaskbarAttention();
        } else if (isVisible()) {
            flashNewBadge(newInvoiceCount);
            long now = System.currentTimeMillis();
            // toFront at most once per 5000 ms. Two batches arriving 3 s apart raise the window
            // only once.
            if (now - lastToFrontMillis > 5_000) {
                toFront();
                lastToFrontMillis = now;
            }
        }
    }

    /** Tooltip traya: NIP gdy jest jedna firma, inaczej liczba firm. */
    private String trayTooltip() {
        return I18n.format("ksef.tray.tooltip",
            companies.getCount() == 1
                ? companies.getCompany(0).nip
                : companies.getCount() + " firm");
    }

    /** Plakietka na ikonie i tooltip traya z liczbą nowych faktur (bez toasta i błysku). */
    final void updateTrayUnreadTooltip(String nipLabel, int count) {
        newInvoiceCount += count;
        // The badge icon goes to both the window and the tray whenever it exists.
        if (badgeIcon != null) {
            setIconImage(badgeIcon);
            if (trayIcon != null) trayIcon.setImage(badgeIcon);
        }
        // The tooltip shows the running total of new invoices, not just this batch.
        if (trayIcon != null) {
            trayIcon.setToolTip(trayTooltip() + " – "
                + I18n.format("ksef.tray.notify.new_count", newInvoiceCount));
        }
    }

    /**
     * Pokazuje „● N …!" na pasku stanu (sessionLabel) przez 8 s,
     * potem przywraca poprzedni tekst, kolor i font.
     */
    private void flashNewBadge(int total) {
        if (sessionLabel == null) return;
        String orig  = sessionLabel.getText();
        Color  origC = sessionLabel.getForeground();
        Font   origF = sessionLabel.getFont();
        sessionLabel.setText("● " + I18n.format("ksef.tray.notify.new_count", total) + " !");
        sessionLabel.setForeground(ThemeHolder.getActiveTheme().amber());
        // Bold and 1 pt larger than the current font.
        sessionLabel.setFont(origF.deriveFont(Font.BOLD, origF.getSize2D() + 1f));
        AppLogger.info("[Monitor] flashNewBadgeInHeader total=" + total);
        javax.swing.Timer t = new javax.swing.Timer(8_000, e -> {
            // Przywróć tylko, jeśli etykieta nadal pokazuje błysk
            if (sessionLabel.getText().startsWith("●")) {
                sessionLabel.setText(orig);
                sessionLabel.setForeground(origC);
                sessionLabel.setFont(origF);
            }
        });
        t.setRepeats(false);
        t.start();
    }

    /** Usuwa plakietkę z ikony aplikacji i zeruje licznik nowych faktur. */
    final void clearNewBadge() {
        // Nothing to undo when no new invoices were counted.
        if (newInvoiceCount == 0) return;
        newInvoiceCount = 0;
        if (appIcon != null) {
            setIconImage(appIcon);
            if (trayIcon != null) trayIcon.setImage(appIcon);
        }
        if (trayIcon != null) trayIcon.setToolTip(trayTooltip());
    }

    /** Prosi pasek zadań o zwrócenie uwagi (java.awt.Taskbar przez refleksję; brak — bez efektu). */
    private void requestTaskbarAttention() {
        try {
            // Reflection lets this run on Java versions without java.awt.Taskbar. Any failure is
            // ignored.
            Class<?> taskbarClass = Class.forName("java.awt.Taskbar");
            Object   taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
            // Passes (true, false) to the two boolean parameters; how the request is shown depends
            // on the platform.
            taskbarClass.getMethod("requestUserAttention", boolean.class, boolean.class)
               .invoke(taskbar, true, false);
        } catch (Throwable ignored) {
            // Taskbar niedostępny
        }
    }

    /** Zwraca kopię ikony z czerwoną kropką w prawym górnym rogu. */
    private Image addUnreadBadge(Image base) {
        // Without a base image there is no badge, and callers keep the plain icon.
        if (base == null) return null;
        // Poczekaj na pełne załadowanie obrazka, żeby getWidth/getHeight były znane
        try {
            // MediaTracker blocks until the image is loaded, so width and height are known below.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(base, 0);
            tracker.waitForAll();
        } catch (Exception ignored) {}

        int w = base.getWidth(null);
        int h = base.getHeight(null);
        // An unknown size falls back to 64 × 64.
        if (w <= 0 || h <= 0) {
            // Rozmiar nieznany — fallback 64×64
            w = 64;
            h = 64;
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(base, 0, 0, w, h, null);

        // Średnica kropki ~42% szerokości (min. 10 px)
        int dia = Math.max(10, (int)(w * 0.42));
        int gap = Math.max(1, w / 32);               // odstęp od krawędzi
        int x   = w - dia - gap;
        int y   = Math.max(1, h / 32);
        g.setColor(ThemeHolder.getActiveTheme().dangerColor());
        g.fillOval(x, y, dia, dia);
        // The outline is w / 64 wide: 4 px at 256 px, never thinner than 1 px.
        g.setStroke(new BasicStroke(Math.max(1f, w / 64f)));
        g.setColor(Color.WHITE);
        g.drawOval(x, y, dia, dia);
        g.dispose();
        return bi;
    }

    // ================================================================
    // PRZEŁADOWANIE FIRM
    // ================================================================

    private void reloadCompanies() {
        // Zachowaj stan istniejących firm, zaktualizuj konfiguracje
        Map<String, FirmSyncState> newStates = new LinkedHashMap<>();
        // Walks the manager's current list, so companies no longer listed are left out of the new
        // map.
        for (KsefConfig cc : companies.getCompanies()) {
            if (companyStates.containsKey(cc.nip)) {
                // Istniejąca firma — zachowaj stan, zaktualizuj konfig
                FirmSyncState st = companyStates.get(cc.nip);
                // The existing state keeps its sync progress. Its config is replaced, and its API
                // client only when the token changed, so a live KSeF session is kept otherwise.
                boolean tokenChanged = !Objects.equals(st.config.token, cc.token);
                st.config = cc;
                if (tokenChanged) st.apiClient = new KsefApiClient(cc.token, cc.nip);
                newStates.put(cc.nip, st);
            } else {
                // Nowa firma — dodaj stan
                newStates.put(cc.nip, new FirmSyncState(cc));
                log(I18n.format("ksef.company.added", cc.getEffectiveName()));
                // Zarejestruj nową firmę w schedulerze
                if (scheduler != null) {
                    // New companies are registered with the scheduler using the same start-date
                    // rule as initScheduler.
                    FirmSyncState fs = newStates.get(cc.nip);
                    Date from = fs != null ? fs.computeFetchFrom() : null;
                    if (from == null) from = defaultFetchDate();
                    scheduler.initFirm(cc.nip, from);
                }
            }
        }
        // Replaces the map's contents rather than the map, keeping the instance that was handed to
        // the scheduler in initScheduler.
        companyStates.clear();
        companyStates.putAll(newStates);
        // If the selected company was removed, the view falls back to "all companies".
        if (selectedCompanyId != null && !companyStates.containsKey(selectedCompanyId)) {
            selectedCompanyId = null;
        }
    }

    /**
     * One year before now, moved forward to AppConfig.fixedDate when it would fall earlier.
     */
    private Date defaultFetchDate() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -1);
        Date d = cal.getTime();
        if (d.before(AppConfig.fixedDate)) d = AppConfig.fixedDate;
        return d;
    }

    private Map companyWrappers() {
        // A raw map of NIP to handle, in company order, for ConfigDialog.
        Map map = new LinkedHashMap();
        for (Map.Entry<String, FirmSyncState> e : companyStates.entrySet()) {
            final FirmSyncState st = e.getValue();
            map.put(e.getKey(), new FirmSyncContext(this, st));
        }
        return map;
    }

    /**
     * Model columns 13 to 15 are settlement status, assignee and category. The table event then
     * forces renderers and editors to redraw.
     */
    private void refreshComboModels() {
        updateComboModel(13, settlementDict.getStatuses());
        updateComboModel(14, settlementDict.getAssignees());
        updateComboModel(15, categoryDict.getCategories());
        invoiceTable.tableChanged(new TableModelEvent(invoiceModel));
        invoiceTable.revalidate();
        invoiceTable.repaint();
    }

    private void updateComboModel(int col, String[] values) {
        try {
            // The editors are found through the view index. A column removed from the view is
            // skipped.
            int viewCol = invoiceTable.convertColumnIndexToView(col);
            if (viewCol < 0) return;
            TableCellEditor ed = invoiceTable.getColumnModel().getColumn(viewCol).getCellEditor();
            // Only combo-based DefaultCellEditors are updated; any other editor is left alone.
            if (ed instanceof DefaultCellEditor) {
                Component c = ((DefaultCellEditor) ed).getComponent();
                if (c instanceof JComboBox) {
                    ((JComboBox) c).setModel(new DefaultComboBoxModel<>(values));
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[KsefMonitor] updateComboModel col=" + col, e);
        }
    }

    // ================================================================
    // MENU AKCJE
    // ================================================================

    /** Otwiera zarządzanie użytkownikami (UserManagementDialog). */
    private void showUsersDialog() {
        // The dialog gets the repository and the company manager.
        UserManagementDialog dlg = new UserManagementDialog(this,
            RepositoryFactory.getInstance(), companies);
        dlg.setVisible(true);
    }

    /**
     * Otwiera zakładkę COMPANIES ConfigDialog.
     */
    private void showCompanySettings() {
        // The dialog gets a handle for every company, built by companyWrappers.
        ConfigDialog dlg = new ConfigDialog(this, AppConfig.config, settlementDict, companies,
                companyWrappers(), Tab.COMPANIES);
        dlg.setVisible(true);
        // Only a saved dialog reloads the states, the list and the combo models.
        if (dlg.isSaved()) {
            reloadCompanies();
            refreshCompanyList();
            refreshComboModels();
        }
    }

    /** Otwiera zakładkę GENERAL ConfigDialog. */
    private void showGeneralSettings() {
        ConfigDialog dlg = new ConfigDialog(this, AppConfig.config, settlementDict, companies,
                companyWrappers(), Tab.GENERAL);
        dlg.setVisible(true);
        // General settings may change intervals, so the timers restart after a save.
        if (dlg.isSaved()) { restartTimers(); refreshCompanyList(); }
    }

    /** Otwiera zakładkę REPAIR ConfigDialog. */
    private void showRepairDialog() {
        ConfigDialog dlg = new ConfigDialog(this, AppConfig.config, settlementDict, companies,
                companyWrappers(), Tab.REPAIR);
        dlg.setVisible(true);
        // The repair tab refreshes the list whether or not anything was saved.
        refreshCompanyList();
    }

    /** Otwiera pełny ConfigDialog. */
    private void showFullSettings() {
        // A full save reloads companies, the list, the timers and the combo models.
        ConfigDialog dlg = new ConfigDialog(this, AppConfig.config, settlementDict, companies, companyWrappers());
        dlg.setVisible(true);
        if (dlg.isSaved()) {
            reloadCompanies();
            refreshCompanyList();
            restartTimers();
            refreshComboModels();
        }
    }

    private void saveSelectionCounts() {
        // Negative counts are clamped to 0 before they are written with clampDictIndices.
        int nSett     = Math.max(0, settlementDict.getStatusCount());
        int nAssign = Math.max(0, settlementDict.getAssigneeCount());
        int nCat  = Math.max(0, categoryDict.getCategoryCount());
        Repository repo = RepositoryFactory.getInstance();
        if (repo != null) repo.clampDictIndices(nSett, nAssign, nCat);
    }

    /** Zwija/rozwija panel firm. */
    final void toggleSidePanel() {
        // Guard for calls made before buildUi.
        if (mainSplit == null || sideToggleArrow == null) return;
        if (sidePanelExpanded) {
            int cur = mainSplit.getDividerLocation();
            // A width above 46 px is remembered before collapsing.
            if (cur > SIDE_COLLAPSED_WIDTH + 20) savedSideWidth = cur;
            mainSplit.setDividerLocation(SIDE_COLLAPSED_WIDTH);
            sideToggleArrow.setText("►");
            if (sideToggleLabel != null) sideToggleLabel.setLabelText(I18n.get("ksef.side.toggle.expand"));
            sidePanelExpanded = false;
        } else {
            int target = savedSideWidth;
            // Expanding never goes below 306 px (26 + 280). A remembered 200, for example, opens
            // at 306.
            if (target < SIDE_COLLAPSED_WIDTH + 280) target = SIDE_COLLAPSED_WIDTH + 280;
            mainSplit.setDividerLocation(target);
            sideToggleArrow.setText("◄");
            if (sideToggleLabel != null) sideToggleLabel.setLabelText(I18n.get("ksef.side.toggle.collapse"));
            sidePanelExpanded = true;
        }
        updateSideTooltip();
    }

    private void updateSideTooltip() {
        if (sideToggleArrow == null) return;
        // Collapsed with a company selected, the tooltip names that company because the tree is
        // hidden.
        if (!sidePanelExpanded && selectedCompanyId != null) {
            FirmSyncState st = companyStates.get(selectedCompanyId);
            String name = st != null ? st.config.getEffectiveName() : selectedCompanyId;
            sideToggleArrow.setToolTipText(
                    I18n.format("ksef.side.tooltip.collapsed", "Panel firm") + ": " + name);
        } else {
            sideToggleArrow.setToolTipText(
                    I18n.format("ksef.side.toggle.tooltip", "Zwiń/rozwiń panel firm"));
        }
    }

    /**
     * Pokazuje lub ukrywa cały panel konsoli w {@link #consoleSplit}
     * (zależnie od statusu workera). Po pokazaniu konsola jest zwinięta.
     */
    private void setConsoleVisible(boolean visible) {
        // Guard for calls made before buildUi, when the split and panel do not exist yet.
        if (consoleSplit == null || consolePanel == null) return;
        // A call with the state already recorded does nothing.
        if (visible == consoleVisible) return;
        consoleVisible = visible;
        if (visible) {
            consolePanel.setVisible(true);
            consoleSplit.setDividerSize(4);
            collapseConsole();
        } else {
            // Zapamiętaj wysokość rozwiniętej konsoli i ukryj panel
            if (consoleExpanded) {
                int cur = consoleSplit.getDividerLocation();
                // Only a location strictly inside the split is remembered: above 0 and more than 5
                // px above the bottom.
                if (cur > 0 && cur < consoleSplit.getHeight() - 5) savedConsoleHeight = cur;
                consoleExpanded = false;
            }
            consolePanel.setVisible(false);
            // A divider size of 0 leaves no handle. Showing the console again restores 4 and
            // starts it collapsed.
            consoleSplit.setDividerSize(0);
            consoleSplit.revalidate();
        }
    }

    /** Zwija lub rozwija konsolę przez zmianę położenia dividera. */
    final void toggleConsole() {
        // Guard for calls made before buildUi.
        if (consoleSplit == null || consolePanel == null) return;

        if (consoleExpanded) {
            // Zwiń: zapamiętaj wysokość, zostaw widoczny tylko header konsoli
            int cur = consoleSplit.getDividerLocation();
            if (cur > 0 && cur < consoleSplit.getHeight() - 5) savedConsoleHeight = cur;
            int headerH = consoleHeader.getPreferredSize().height;
            int totalH = consoleSplit.getHeight();
            // Leaves exactly the header visible. With total 600, header 30 and divider 4, the
            // location is 566.
            consoleSplit.setDividerLocation(totalH - headerH - consoleSplit.getDividerSize());
            consoleTitle.setText(consoleTitleText(false));
            setConsoleArrow(false);
            consoleExpanded = false;
        } else {
            // Rozwiń: przywróć savedConsoleHeight, fallback na 30% wysokości
            int target = savedConsoleHeight;
            int total = consoleSplit.getHeight();
            // With no valid saved location, the console height is max(180, 30 % of total), capped
            // at total − 100. For total 800: h = 240 and target = 800 − 240 − 4 = 556.
            if (target <= 0 || target >= total) {
                int h = Math.max(180, total * 30 / 100);
                if (h > total - 100) h = total - 100;
                target = total - h - consoleSplit.getDividerSize();
            }
            // The divider never goes closer than 50 px to the top.
            if (target < 50) target = 50;
            consoleSplit.setDividerLocation(target);
            consoleTitle.setText(consoleTitleText(true));
            setConsoleArrow(true);
            consoleExpanded = true;
        }
    }

    /** Zwija konsolę do samego headera. */
    private void collapseConsole() {
        if (consoleSplit == null || consoleHeader == null) return;
        int headerH = consoleHeader.getPreferredSize().height;
        // Assumes 30 px when the header has no preferred height yet.
        if (headerH <= 0) headerH = 30;
        int totalH = consoleSplit.getHeight();
        // Before layout the split has height 0, so the call queues itself again on the EDT until a
        // height exists.
        if (totalH <= 0) {
            // Ponów, gdy komponent będzie miał rzeczywistą wysokość
            javax.swing.SwingUtilities.invokeLater(this::collapseConsole);
            return;
        }
        consoleSplit.setDividerLocation(totalH - headerH - consoleSplit.getDividerSize());
        consoleTitle.setText(consoleTitleText(false));
        setConsoleArrow(false);
        consoleExpanded = false;
    }

    /** Tytuł nagłówka konsoli (ten sam dla obu stanów). */
    private String consoleTitleText(boolean expanded) {
        // The expanded flag is not used; only the arrow icon shows the state.
        return I18n.get("ksef.console.title");
    }

    /** Tworzy separator „|" w status barze. */
    private JLabel createSeparator(Theme th) {
        JLabel l = new JLabel("|");
        l.setForeground(th.placeholderText());
        l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f));
        return l;
    }

    /** Pokazuje ścieżkę bazy danych z bieżącego Repository w status barze. */
    private void refreshDbInfo() {
        // Guard for calls made before the label exists.
        if (dbInfoLabel == null) return;
        try {
            Repository repo = RepositoryFactory.getInstance();
            if (repo == null) { dbInfoLabel.setText(""); dbInfoLabel.setToolTipText(null); return; }
            String path = repo.getPath();
            dbInfoLabel.setText(path);
            dbInfoLabel.setToolTipText(path);
        } catch (Throwable ignored) {
            dbInfoLabel.setText("");
            dbInfoLabel.setToolTipText(null);
        }
    }

    private void setConsoleArrow(boolean expanded) {
        if (consoleTitle == null) return;
        // One fixed colour for both arrow icons, independent of the theme.
        Color gray = new Color(60, 70, 100);
        // Ikony trójkątów zamiast znaków tekstowych
        consoleTitle.setIcon(expanded
                ? IconFactory.caretDown(10, gray)
                : IconFactory.play(10, gray));
        consoleTitle.setIconTextGap(8);
    }

    /** Otwiera edytor słowników (DictionariesDialog). */
    private void showDictionaryEditor() {
        // The callback gets three id arrays and runs in order: save them, write the counts,
        // rebuild the combos, redraw the rows.
        new DictionariesDialog(this, settlementDict, categoryDict, (settIds, assIds, catIds) -> {
            saveDictionaries(settIds, assIds, catIds);
            saveSelectionCounts();
            refreshComboModels();
            invoiceModel.fireTableDataChanged();
        }).setVisible(true);
    }

    /** Zapisuje zmiany słowników do bazy danych. */
    private void saveDictionaries(int[] settIds, int[] assIds, int[] catIds) {
        Repository repo = RepositoryFactory.getInstance();
        // Without a repository the changes are not stored.
        if (repo != null) repo.remapDictIndices(settIds, assIds, catIds);
    }

    private void showAbout() {
        // HTML z linkami otwieranymi w przeglądarce
        String html = "<html><body style='font-family:sans-serif;'>"
                + "<b>KsefMonitor&nbsp; v" + AppConfig.version + "</b><br><br>"
                + I18n.get("ksef.app.build") + "<br><br>"
                + I18n.format("ksef.about.companies", companies.getCount()) + "<br><br>"
                + "<a href='" + "https://exampleco.example/" + "'>" + "https://exampleco.example/" + "</a><br>"
                + "<a href='mailto:" + "info@exampleco.example" + "'>"
                + "info@exampleco.example" + "</a><br><br>"
                + "(c) " + "2026" + " " + "ExampleCo"
                + "</body></html>";
        // The HTML pane renders the links, and the hyperlink listener below opens them.
        javax.swing.JEditorPane ep = new javax.swing.JEditorPane("text/html", html);
        ep.setEditable(false);
        ep.setOpaque(false);
        ep.setBorder(null);
        ep.setFont(javax.swing.UIManager.getFont("Label.font"));
        // HONOR_DISPLAY_PROPERTIES makes the HTML use the label font set just above.
        ep.putClientProperty(javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        ep.addHyperlinkListener(e -> {
            // Only activation opens a link. Hover enter and exit events are ignored.
            if (e.getEventType() != javax.swing.event.HyperlinkEvent.EventType.ACTIVATED) return;
            try {
                if (java.awt.Desktop.isDesktopSupported()
                        && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                    // When the event has no URL, the raw link text is parsed as a URI instead.
                    java.awt.Desktop.getDesktop().browse(
                            e.getURL() != null ? e.getURL().toURI() : new java.net.URI(e.getDescription()));
                }
            } catch (Exception ex) {
                AppLogger.warn("Nie mozna otworzyc linku: " + e.getDescription()
                        + " — " + ex.getMessage());
            }
        });
        JOptionPane.showMessageDialog(this, ep, I18n.get("menu.help.about"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Wylogowuje aktualnego użytkownika i pokazuje ekran logowania bez restartu aplikacji.
     *
     * Kroki:
     *   1. Potwierdzenie (z opcją usunięcia zapamiętanego logowania, jeśli istnieje).
     *   2. Zatrzymanie timerów, schedulera i sprawdzania aktualizacji.
     *   3. Usunięcie ikony z traya.
     *   4. Wyczyszczenie PermissionCache i zamknięcie okna.
     *   5. LoginDialog — jeśli anulowany, zakończenie aplikacji.
     *   6. Po zalogowaniu: nowe okno monitora.
     */
    private void logout() {
        File configFile = new File(dataDir, "config.properties");
        // A remembered login gives a third choice: log out and clear it, or log out and keep it.
        if (LoginDialog.hasRememberedCredentials(configFile)) {
            String msg = "<html>" + I18n.get("auth.logout.confirm") + "<br><br><b>"
                    + I18n.get("auth.logout.clear_remember") + "</b></html>";
            Object[] opts = { I18n.get("auth.logout.btn.yes_clear"),
                              I18n.get("auth.logout.btn.yes_keep"),
                              I18n.get("ksef.btn.cancel") };
            int choice = JOptionPane.showOptionDialog(this, msg,
                    I18n.get("auth.logout.title"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, opts, opts[0]);
            // Button index 2 (Cancel) or closing the dialog aborts the logout.
            if (choice == 2 || choice == JOptionPane.CLOSED_OPTION) return;
            if (choice == 0) LoginDialog.clearSavedCredentials(configFile);
        } else if (JOptionPane.showConfirmDialog(this,
                I18n.get("auth.logout.confirm"),
                I18n.get("auth.logout.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }

        // Stop timery + scheduler + update checker
        if (fetchTimer  != null) { fetchTimer.cancel();  fetchTimer  = null; }
        if (cooldownTimer != null) { cooldownTimer.cancel(); cooldownTimer = null; }
        if (syncTimer != null) { syncTimer.cancel(); syncTimer = null; }
        if (tickTimer  != null) { tickTimer.cancel();  tickTimer  = null; }
        // The scheduler is shut down and cleared before the window goes away.
        if (scheduler  != null) { scheduler.shutdown(); scheduler = null; }
        if (updateChecker != null) { updateChecker.stop(); updateChecker = null; }
        if (trayIcon   != null) {
            // trayIcon is set to null only when removal succeeded.
            try { SystemTray.getSystemTray().remove(trayIcon); trayIcon = null; }
            catch (Exception ex) { /* ignore */ }
        }

        // Uprawnienia poprzedniego użytkownika nie mogą przejść na następnego
        PermissionCache.getInstance().clear();

        // The frame is disposed before the login dialog, so the old window cannot be used
        // meanwhile.
        dispose();

        // Logowanie — anulowanie kończy aplikację
        LoginDialog login = new LoginDialog(null,
            RepositoryFactory.getInstance(), configFile);
        // The dialog is shown only if the user is not already logged in after construction. Still
        // not logged in after closing ends the process with 0.
        if (!login.isLoggedIn()) {
            login.setVisible(true);
            if (!login.isLoggedIn()) System.exit(0);
        }

        // Nowe okno monitora
        final File dirPath = dataDir;
        // A new CompanyManager and frame are built on the EDT, so menus and visible companies
        // reflect the new user.
        SwingUtilities.invokeLater(() -> {
            CompanyManager cmng = new CompanyManager(RepositoryFactory.getInstance());
            new KsefMonitor(cmng, dirPath).setVisible(true);
        });
    }

    // ================================================================
    // ZAPAMIĘTANIE UKŁADU OKNA
    // ================================================================

    /**
     * Wczytuje zapamiętaną geometrię okna z config.properties i ustawia ją,
     * jeśli jest kompletna i okno przecina co najmniej jeden ekran.
     * W przeciwnym razie zostaje rozmiar domyślny z buildUi.
     */
    private void restoreWindowGeometry() {
        try {
            // MIN_VALUE marks a missing coordinate, because 0 and negative values are valid on
            // multi-monitor setups.
            int x = parseIntOr(AppConfig.config.getProperty("app.window.x"), Integer.MIN_VALUE);
            int y = parseIntOr(AppConfig.config.getProperty("app.window.y"), Integer.MIN_VALUE);
            int w = parseIntOr(AppConfig.config.getProperty("app.window.w"), 0);
            int h = parseIntOr(AppConfig.config.getProperty("app.window.h"), 0);
            boolean maximized = "true".equalsIgnoreCase(
                AppConfig.config.getProperty("app.window.maximized"));

            // Needs both coordinates and a size larger than 200 × 150.
            if (w > 200 && h > 150 && x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                Rectangle bounds = new Rectangle(x, y, w, h);
                // Okno musi przecinać co najmniej jeden ekran
                // (np. po zmianie konfiguracji monitorów).
                boolean onScreen = false;
                for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
                    if (gd.getDefaultConfiguration().getBounds().intersects(bounds)) {
                        onScreen = true; break;
                    }
                }
                // Saved bounds that touch no screen are ignored, keeping the centred default.
                if (onScreen) setBounds(bounds);
            }
            // The maximised state is applied even when the saved bounds were rejected.
            if (maximized) setExtendedState(getExtendedState() | JFrame.MAXIMIZED_BOTH);
        } catch (Throwable th) {
            AppLogger.warn("[Monitor] restoreWindowGeometry: " + th.getMessage());
        }
    }

    private static int parseIntOr(String s, int def) {
        // A null input throws on trim and returns the default, just like bad text.
        try { return Integer.parseInt(s.trim()); }
        catch (Exception ex) { return def; }
    }

    /** Zapisuje geometrię okna i szerokości kolumn tabeli do config.properties. */
    private void saveWindowGeometry() {
        try {
            // Szerokości kolumn — klucz wg indeksu modelu
            if (invoiceTable != null) {
                // Widths are saved per model index of the visible columns. Hidden columns keep
                // whatever value was stored before.
                javax.swing.table.TableColumnModel tm = invoiceTable.getColumnModel();
                for (int i = 0; i < tm.getColumnCount(); i++) {
                    javax.swing.table.TableColumn tc = tm.getColumn(i);
                    AppConfig.config.setProperty("app.table.colwidth." + tc.getModelIndex(),
                        String.valueOf(tc.getWidth()));
                }
            }
            int state = getExtendedState();
            boolean max = (state & JFrame.MAXIMIZED_BOTH) != 0;
            AppConfig.config.setProperty("app.window.maximized", String.valueOf(max));
            // A maximised window's bounds are not saved, so the last normal size and position
            // survive.
            if (!max) {
                // Pozycja i rozmiar tylko dla okna niezmaksymalizowanego
                Rectangle b = getBounds();
                AppConfig.config.setProperty("app.window.x", String.valueOf(b.x));
                AppConfig.config.setProperty("app.window.y", String.valueOf(b.y));
                AppConfig.config.setProperty("app.window.w", String.valueOf(b.width));
                AppConfig.config.setProperty("app.window.h", String.valueOf(b.height));
            }
            AppConfig.saveConfig();
        } catch (Throwable th) {
            AppLogger.warn("[Monitor] saveWindowGeometry: " + th.getMessage());
        }
    }

    /** Zamyka aplikację: zapisuje układ okna, zatrzymuje timery i zamyka repozytorium. */
    final void exitApp() {
        // Geometry is saved first, while the table and frame still exist.
        saveWindowGeometry();
        if (fetchTimer  != null) fetchTimer.cancel();
        if (cooldownTimer != null) cooldownTimer.cancel();
        if (syncTimer  != null) syncTimer.cancel();
        if (trayIcon   != null) {
            try { SystemTray.getSystemTray().remove(trayIcon); } catch (Exception ignored) {}
        }
        if (updateChecker != null) updateChecker.stop();
        if (tickTimer != null) { tickTimer.cancel(); tickTimer = null; }
        if (scheduler  != null) { scheduler.shutdown(); scheduler = null; }
        try {
            Repository repo2 = RepositoryFactory.getInstance();
            // A failure to close the repository is only logged, so the exit still happens.
            if (repo2 != null) repo2.disconnect();
        } catch (Throwable th) {
            // Błąd zamknięcia nie przerywa wyjścia
            AppLogger.warn("[Monitor] exitApp repo.close: " + th.getMessage());
        }
        dispose();
        // dispose comes before System.exit, so the window is gone even if exit is delayed.
        System.exit(0);
    }

    // ================================================================
    // STARTUP
    // ================================================================

    private void startupLoad() {
        // Without a repository every count is 0 and no cache lines are logged.
        Repository repo = RepositoryFactory.getInstance();

        // ── Informacja o fakturach zapisanych w bazie przy starcie ────────
        for (FirmSyncState st : companyStates.values()) {
            // Only companies with cached invoices are logged; the XML count is appended when above
            // 0.
            int cnt = (repo != null) ? repo.countByCompany(st.config.nip) : 0;
            if (cnt > 0) {
                java.util.Date last = st.getLastSyncDate();
                String dateStr = last != null
                    ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(last)
                    : "—";
                int invCount = st.getInvoiceCount();
                log(I18n.format("ksef.log.cache_loaded_firm", st.config.getEffectiveName(), cnt, dateStr)
                    + (invCount > 0 ? " [XML: " + invCount + "]" : ""));
            }
        }

        log(I18n.get("ksef.log.click_hint"));

        // Sprawdzanie aktualizacji
        updateChecker = new SelfUpdater(this);
        // Started after buildUi, so update notices have a frame to attach to.
        updateChecker.startChecks();

        // W trybie sieciowym — dodatkowo aktualizacja przez bazę
        if (AppConfig.isNetworkMode()) {
            // In network mode the latest version is remembered in the shared settings before the
            // network update check.
            AppSettings.getInstance().rememberLatestVersion();
            updateChecker.checkNetworkUpdate();
        }
    }

    // ================================================================
    // POMOCNICZE
    // ================================================================

    final void log(String msg) {
        // The console append is posted to the EDT, so log can be called from worker and timer
        // threads. The file log is written directly from the calling thread.
        SwingUtilities.invokeLater(() -> {
            consoleArea.append("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + msg + "\n");
            // Moving the caret to the end keeps the newest line in view.
            consoleArea.setCaretPosition(consoleArea.getDocument().getLength());
        });
        AppLogger.info("[KsefMonitor] " + msg);
    }

    private static void styleButton(JButton btn) {
        ButtonStyles.styleButton(btn);
    }

    private static JButton createButton(String text, Color bg) {
        return ButtonStyles.createButton(text, bg);
    }

    /**
     * Zwraca komunikat najgłębszej przyczyny w łańcuchu wyjątków, który ma komunikat;
     * gdy żadnego nie ma — nazwę klasy wyjątku.
     */
    static String getErrorMessage(Exception e) {
        // Walks the whole cause chain, and the last non-null message wins. A wrapper saying "load
        // failed" caused by "timeout" returns "timeout".
        Throwable t = e;
        String best = e.getMessage();
        while (t.getCause() != null) {
            t = t.getCause();
            if (t.getMessage() != null) best = t.getMessage();
        }
        return best != null ? best : e.getClass().getSimpleName();
    }

    // ================================================================
    // LOGOWANIE I START OKNA
    // ================================================================

    /**
     * Pokazuje LoginDialog; okno monitora otwiera się dopiero po poprawnym zalogowaniu.
     * Anulowanie logowania kończy aplikację.
     * Gdy nie ma jeszcze żadnej firmy — od razu otwiera ustawienia firm.
     */
    public static void start2(java.util.Properties cfg, File dir) {
        // The company count is checked before login; an empty list marks the first run.
        CompanyManager companies = new CompanyManager(RepositoryFactory.getInstance());
        boolean firstRun = companies.getCount() == 0;

        File configFile = new File(dir, "config.properties");
        // The config file lives in the data directory, the same place logout looks for remembered
        // logins.
        LoginDialog login = new LoginDialog(null, RepositoryFactory.getInstance(), configFile);
        if (!login.isLoggedIn()) {
            login.setVisible(true);
            if (!login.isLoggedIn()) System.exit(0);
        }

        // Po poprawnym zalogowaniu — otwórz okno
        SwingUtilities.invokeLater(() -> {
            // The frame is built on the EDT with the manager created before login.
            KsefMonitor gui = new KsefMonitor(companies, dir);
            if (firstRun) {
                // Pierwsze uruchomienie: okno + ustawienia firm
                gui.setVisible(true);
                // Company settings open in a later EDT task, after the frame is visible.
                SwingUtilities.invokeLater(() -> gui.showCompanySettings());
            } else if (minimizedStart) {
                // Start z --minimized: pokaż okno, potem schowaj do traya
                gui.setVisible(true);
                // The window is shown first, then hidden to the tray in the next EDT task. Without
                // tray support minimizeToTray exits the application.
                SwingUtilities.invokeLater(gui::minimizeToTray);
            } else {
                gui.setVisible(true);
            }
        });
    }
}
