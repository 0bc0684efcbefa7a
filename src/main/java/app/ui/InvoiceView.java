/*
 * Shows one invoice in a modal dialog with two switchable cards: a Swing preview built from the
 * parsed invoice, and an HTML view rendered from the invoice XML. The HTML view is shown in a
 * JavaFX WebView, or on Windows 7 it is written to a temporary file that the system browser opens.
 * The constructor builds the layout first, then takes the XML from the cache or has it fetched
 * through the session. Parsed XML feeds setRenderedView, and the raw XML feeds renderKsefXml,
 * which adds CSS and an internal-details section before showHtml. The footer switches cards and
 * offers print, XML save and close, and currentCard decides which view print uses.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.w3c.dom.Document;

import app.log.AppLogger;
import app.log.FontSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.invoices.InvoiceQuery;
import app.solsatra.InvoiceDocument;
import app.solsatra.InvoiceParser;
import app.solsatra.KsefApiClient;
import app.solsatra.KsefRenderer;
import main.AppConfig;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

import static app.ui.Styles.*;

/**
 * Widok faktury — dwa tryby:
 *
 * 1. Zakładka "Podgląd" (domyślna) — JScrollPane z InvoicePreview (Swing)
 * 2. Zakładka "Podgląd KSeF" — WebView z HTML renderowanym przez KsefRenderer
 *    (na Windows 7 — plik HTML otwierany w przeglądarce systemowej)
 */
public class InvoiceView extends JDialog {

    static {
        // Runtime JavaFX ma działać dalej po zamknięciu ostatniego okna JavaFX
        try { Platform.setImplicitExit(false); } catch (Throwable ignore) {}
    }

    // ---- Paleta kolorów ----
    static       Color  selectedColor    = ThemeHolder.getActiveTheme().borderStrong();
    /**
     * Like the other palette fields, this is evaluated once when the class initializes, so it
     * keeps the colour of the theme that was active at that moment.
     */
    private static Color  accentButtonColor = ThemeHolder.getActiveTheme().borderStrong();
    private static Color  headerColor       = ThemeHolder.getActiveTheme().warningText();
    private static Color  secondaryColor    = ThemeHolder.getActiveTheme().panelBackground();
    static       Color  webViewBackground= ThemeHolder.getActiveTheme().cardForeground();
    static       Color  tertiaryColor    = ThemeHolder.getActiveTheme().inputText();
    static       Color  lightButtonBorderColor = ThemeHolder.getActiveTheme().statusBarBackground();
    static       Color  mutedColor       = ThemeHolder.getActiveTheme().cardBackground();
    static       Color  toolbarBackground= ThemeHolder.getActiveTheme().menuBackground();
    static       Color  linkColor       = ThemeHolder.getActiveTheme().cream();
    static       Color  tabBackground   = ThemeHolder.getActiveTheme().cardBackground();

    /**
     * Row the dialog was opened for; its ksefNumber drives every cache lookup, fetch and QR link,
     * and a null ksefNumber turns off fetching and downloading.
     */
    final InvoiceQuery invoice;
    /**
     * May be null; the fetch and download paths check it and isAuthenticated before any use.
     */
    final KsefApiClient session;
    /**
     * Never null after construction, because the constructor builds a WorkflowStatuses when none
     * is passed.
     */
    private final WorkflowStatuses statuses;
    /**
     * Sits in the swing card; setContent puts each InvoicePreview into contentPanel inside it.
     */
    JScrollPane contentScrollPane;
    private JPanel contentPanel;
    /**
     * Placeholder text shown in contentPanel until the first setContent call clears the panel.
     */
    JLabel statusLabel;
    JButton downloadButton;
    private JButton printButton;
    /**
     * Stays null until parsed XML reaches setRenderedView; renderKsefXml reads it to choose the
     * seller NIP and issue date.
     */
    InvoiceDocument currentDocument = null;
    /**
     * Optional XML store keyed by ksefNumber; the shorter constructors pass null, and every use
     * checks for it.
     */
    final Repository xmlCache;

    // ---- CardLayout: podgląd Swing / widok KSeF ----
    private static final String CARD_SWING = "swing";
    private static final String CARD_KSEF  = "ksef";
    /**
     * Updated by showCard on each toggle, so print follows the card the user last chose.
     */
    private String currentCard = CARD_SWING;
    private JPanel cardPanel;
    private CardLayout cardLayout;
    private JToggleButton previewButton;
    private JToggleButton ksefPreviewButton;

    // ---- JavaFX WebView ----
    JFXPanel fxPanel;
    WebView webView;
    /**
     * Written on the JavaFX thread once the scene is set and read on the Swing thread in showHtml,
     * which is why it is volatile.
     */
    volatile boolean webViewReady = false;
    /**
     * Holds the latest HTML that showHtml could not load yet; a later call replaces it.
     */
    volatile String pendingHtml = null;
    /**
     * One temporary file per dialog, created on the first load and overwritten by each later load.
     */
    File tempHtmlFile = null;
    /**
     * Makes the diagnostic PNG snapshot happen only once per dialog.
     */
    boolean snapshotTaken = false;
    /**
     * Must be true together with webViewReady before showHtml loads HTML straight away.
     */
    volatile boolean pageLoaded = false;

    // ---- Windows 7 — przeglądarka zamiast WebView ----
    final boolean isWindows7;
    private JLabel prepLabel;
    private JButton openBrowserButton;
    private JPanel windows7Panel;
    /**
     * Created on the first write and reused, so the browser and the button always open the newest
     * HTML.
     */
    File browserFile = null;
    /**
     * Set before the first automatic open, so a failing open is not retried automatically; the
     * button stays available for manual retries.
     */
    private boolean openedInBrowser = false;  // auto-open tylko raz przy kliknięciu "Podgląd KSeF"

    /**
     * Works only when initLayout has run before any content call, because setRenderedView,
     * showLoading and renderKsefXml use the panels and buttons it creates.
     */
    public InvoiceView(Frame owner, InvoiceQuery invoice, KsefApiClient session,
                       WorkflowStatuses statuses, Repository xmlCache) {
        // The title comes from firstNonBlank of the invoice number and KSeF number, and the last
        // argument makes the dialog modal.
        super(owner, firstNonBlank(invoice.invoiceNumber, invoice.ksefNumber), true);

        this.invoice  = invoice;
        this.session  = session;
        // Falls back to statuses read from the shared repository, so buildDetailsHtml and
        // InvoicePreview can rely on a non-null value.
        this.statuses = (statuses != null) ? statuses : new WorkflowStatuses(RepositoryFactory.getInstance());
        this.xmlCache = xmlCache;
        // Windows 7 (os.version 6.1): widok KSeF otwierany w przeglądarce zamiast WebView
        this.isWindows7 = System.getProperty("os.name", "").toLowerCase().contains("windows")
                && System.getProperty("os.version", "").startsWith("6.1");
        if (isWindows7)
            AppLogger.info("[InvoiceView] Win 7 wykryte -> uzywam JEditorPane fallback (zamiast WebView)");

        // Closing disposes the dialog and does not only hide it.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Adaptacyjne rozmiary — maks. 1200×900, dopasowane do ekranu
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Each size is 85% of the screen, capped at 1200×900, and the minimum is 65%, capped at
        // 900×700; for example a 1366×768 screen gives 1161×652 with a minimum of 887×499.
        int w = Math.min(1200, (int)(screen.width  * 0.85));
        int h = Math.min(900,  (int)(screen.height * 0.85));
        int minW = Math.min(900, (int)(screen.width * 0.65));
        int minH = Math.min(700, (int)(screen.height * 0.65));
        setSize(w, h);
        setMinimumSize(new Dimension(minW, minH));
        setLocationRelativeTo(owner);

        // Registered before any content is built, so it covers the whole life of the dialog.
        addWindowListener(new ViewWindowCloseListener(this));

        // Buduj layout
        initLayout();

        // Pobierz XML z bazy cache
        String xml = (xmlCache != null && invoice.ksefNumber != null)
                ? xmlCache.getXml(invoice.ksefNumber) : null;
        // setRenderedView must run before renderKsefXml, because rendering reads currentDocument
        // for the seller NIP and issue date; a parse failure leaves the empty preview and no KSeF
        // view.
        if (xml != null) {
            try {
                InvoiceDocument fromBase = InvoiceParser.parse(xml);
                setRenderedView(fromBase);
                renderKsefXml(xml);
                // Cached XML can be saved without a session, so the button is enabled whatever
                // buildFooter decided.
                downloadButton.setEnabled(true);
            } catch (Exception parseEx) {
                AppLogger.logError("[InvoiceView] cached XML render", parseEx);
                showLoading();
            }
        } else if (session != null && session.isAuthenticated() && invoice.ksefNumber != null) {
            // Only reached with no cached XML; the fetch goes to a worker, so the dialog can be
            // shown before the XML arrives.
            fetchInvoiceXml();
        } else {
            // With neither a cache hit nor an authenticated session, the preview shows only the
            // data of the invoice row.
            showLoading();
        }
    }

    /**
     * Convenience constructor with no XML cache, so the XML comes only from the session.
     */
    public InvoiceView(Frame owner, InvoiceQuery invoice, KsefApiClient session, WorkflowStatuses statuses) {
        this(owner, invoice, session, statuses, null);
    }

    /**
     * Convenience constructor with default statuses and no cache.
     */
    public InvoiceView(Frame owner, InvoiceQuery invoice, KsefApiClient session) {
        this(owner, invoice, session, null, null);
    }

    // ===========================================================
    // BUILD MAIN LAYOUT
    // ===========================================================

    private void initLayout() {
        setLayout(new BorderLayout());
        // panelBackground and borderColor come from the static import of Styles.
        getContentPane().setBackground(panelBackground);

        // --- Zakładka Podgląd ---
        contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(panelBackground);

        // setContent replaces this label, so it is visible only until the first preview is set.
        statusLabel = new JLabel("⟳  Pobieranie XML faktury...", SwingConstants.CENTER);
        statusLabel.setFont(FontSupport.uiFont(13f));
        statusLabel.setForeground(ThemeHolder.getActiveTheme().tabInactiveText());
        contentPanel.add(statusLabel, BorderLayout.CENTER);

        // Horizontal scrolling is off because each preview is given the viewport width through
        // setPageWidth.
        contentScrollPane = new JScrollPane(contentPanel,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        contentScrollPane.setBorder(BorderFactory.createEmptyBorder());
        contentScrollPane.getViewport().setBackground(panelBackground);
        // Twenty pixels per wheel notch; the default unit scrolls too slowly for a long invoice.
        contentScrollPane.getVerticalScrollBar().setUnitIncrement(20);

        // No JFXPanel is created on this branch, so fxPanel and webView stay null there.
        if (isWindows7) {
            // Win 7: cardPanel zawiera podgląd Swing + panel z przyciskiem
            // przeglądarki.
            buildWindows7Panel();

            cardLayout = new CardLayout();
            cardPanel = new JPanel(cardLayout);
            cardPanel.add(contentScrollPane, CARD_SWING);
            cardPanel.add(windows7Panel,      CARD_KSEF);
            cardLayout.show(cardPanel, CARD_SWING);
            add(cardPanel, BorderLayout.CENTER);
            add(buildFooter(), BorderLayout.SOUTH);
            // The early return skips all JavaFX setup below; the card names and footer are kept
            // the same so showCard and print work in both modes.
            return;
        }

        // JavaFX WebView w osobnym JFXPanel — tworzone na JavaFX thread
        fxPanel = new JFXPanel();
        fxPanel.setBackground(webViewBackground);

        // Reakcja na zmianę rozmiaru JFXPanel
        fxPanel.addComponentListener(new ViewResizeListener(this));

        // Creating the JFXPanel above starts the JavaFX runtime that runLater needs. The WebView
        // and scene are built later on the JavaFX thread while this method goes on, so the panel
        // size may still be zero here.
        Platform.runLater(() -> {
            try {
                webView = new WebView();
                AppLogger.info("[InvoiceView] os.name=" + System.getProperty("os.name")
                        + " os.version=" + System.getProperty("os.version")
                        + " prism.order=" + System.getProperty("prism.order")
                        + " prism.pipeline=" + System.getProperty("prism.pipeline", "?"));

                // Diag: który prism pipeline JavaFX faktycznie załadował.
                try {
                    // Reads an internal JavaFX class by reflection only to log the graphics
                    // pipeline; any failure is just logged and does not stop WebView setup.
                    Class<?> pipeCls = Class.forName("com.sun.prism.GraphicsPipeline");
                    Object pipeInst = pipeCls.getMethod("getPipeline").invoke(null);
                    AppLogger.info("[InvoiceView] prism active pipeline = "
                            + (pipeInst == null ? "NULL" : pipeInst.getClass().getName()));
                } catch (Throwable ex) {
                    AppLogger.info("[InvoiceView] prism pipeline detect failed: " + ex);
                }

                // Load errors are only logged; the view keeps whatever page it last showed.
                webView.getEngine().getLoadWorker().exceptionProperty().addListener((obs, old, ext) -> {
                    if (ext != null) AppLogger.logError("[InvoiceView] WebView loadWorker", ext);
                });

                // Fires for every load, including the placeholder page; all work below runs only
                // on SUCCEEDED and is wrapped so a diagnostic failure cannot break the view.
                webView.getEngine().getLoadWorker().stateProperty().addListener((obs, old, st) -> {
                    AppLogger.info("[InvoiceView] loadWorker state: " + old + " -> " + st);
                    if (st == Worker.State.SUCCEEDED) {
                        try {
                            // Log stanu DOM (czy HTML rzeczywiście się zarenderował)
                            String title = webView.getEngine().getTitle();
                            Document doc = webView.getEngine().getDocument();
                            // Gives -1 when the engine has no document or root element, which
                            // tells an empty load apart from an empty page in the log.
                            int rootChildren = (doc != null && doc.getDocumentElement() != null)
                                    ? doc.getDocumentElement().getChildNodes().getLength()
                                    : -1;
                            AppLogger.info("[InvoiceView] po SUCCEEDED: title='" + title
                                    + "' docRootChildren=" + rootChildren
                                    + " webViewSize=" + (int)webView.getWidth() + "x" + (int)webView.getHeight()
                                    + " fxPanelSize=" + fxPanel.getWidth() + "x" + fxPanel.getHeight());

                            // Wymuś przebieg CSS i layoutu
                            webView.applyCss();
                            webView.requestLayout();

                            // Jednorazowy zrzut sceny do PNG w katalogu tymczasowym (diagnostyka)
                            if (!snapshotTaken) {
                                // The flag is set before the attempt, so a failed snapshot is not
                                // retried; the first successful load is normally the placeholder
                                // page.
                                snapshotTaken = true;
                                try {
                                    javafx.scene.image.WritableImage snap = webView.getScene().snapshot(null);
                                    BufferedImage bi = SwingFXUtils.fromFXImage(snap, null);
                                    // Fixed file name in the temp directory, so each dialog
                                    // overwrites the snapshot of the one before.
                                    File out = new File(System.getProperty("java.io.tmpdir"), "ksef-snapshot.png");
                                    ImageIO.write(bi, "PNG", out);
                                    AppLogger.info("[InvoiceView] snapshot scene -> " + out.getAbsolutePath()
                                            + " (rozmiar bufora: " + bi.getWidth() + "x" + bi.getHeight() + ")");
                                } catch (Throwable snapEx) {
                                    AppLogger.logError("[InvoiceView] snapshot failed", snapEx);
                                }
                            }

                            // Opóźniony (200 ms) repaint JFXPanel po załadowaniu strony
                            Timer swingRepaintTimer = new Timer(200, ev -> {
                                fxPanel.invalidate();
                                fxPanel.revalidate();
                                fxPanel.repaint();
                                AppLogger.info("[InvoiceView] delayed repaint fired");
                            });
                            // One shot: one repaint per finished load, 200 ms later.
                            swingRepaintTimer.setRepeats(false);
                            swingRepaintTimer.start();
                        } catch (Throwable t) {
                            AppLogger.info("[InvoiceView] post-SUCCEEDED diag failed: " + t);
                        }
                    }
                });

                // The placeholder page is requested before the scene exists; its completion goes
                // through the listeners registered above.
                webView.getEngine().loadContent(loadingHtml());
                // StackPane + setScene(explicit size) — żeby webView dostał dokładne bounds
                StackPane root = new StackPane();
                root.getChildren().add(webView);
                // Before the panel is laid out its size can be 0, so the scene starts at least
                // 100×100 and the resize listener adjusts it later.
                int sceneW = Math.max(fxPanel.getWidth(), 100);
                int sceneH = Math.max(fxPanel.getHeight(), 100);
                Scene scene = new Scene(root, sceneW, sceneH);
                // Wymuś rozmiar webView
                webView.setMinSize(0, 0);
                webView.setPrefSize(sceneW, sceneH);
                webView.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
                fxPanel.setScene(scene);
                // Set last, so the Swing thread sees the flag only after webView and the scene
                // exist; any exception above leaves it false, and showHtml then keeps HTML in
                // pendingHtml.
                webViewReady = true;
            } catch (Throwable t) {
                AppLogger.logError("[InvoiceView] WebView init", t);
            }
        });

        // Ustaw początkową kartę — podgląd Swing.
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        cardPanel.add(contentScrollPane, CARD_SWING);
        // Both cards exist from the start, so switching is only a CardLayout show and the WebView
        // keeps its page between switches.
        cardPanel.add(fxPanel,            CARD_KSEF);
        cardLayout.show(cardPanel, CARD_SWING);

        add(cardPanel, BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);
    }

    /**
     * Shown in the WebView until the rendered invoice HTML replaces it.
     */
    private String loadingHtml() {
        return "<html><body style='font-family:Segoe UI,Arial; padding:40px; "
             + "color:#888; text-align:center;'>"
             + "<div style='font-size:13px;'>⟳ Ładowanie widoku KSeF...</div>"
             + "</body></html>";
    }

    /**
     * Must run before any content is set, because downloadButton and printButton are created here
     * and used by the constructor and setRenderedView.
     */
    private JPanel buildFooter() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(new MatteBorder(1, 0, 0, 0, borderColor));
        p.setBackground(ThemeHolder.getActiveTheme().cardBackground());

        // Lewa — toggle buttons (Podgląd | Podgląd KSeF)
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 8));
        leftPanel.setOpaque(false);

        // The group keeps only one toggle selected, and each change fires the item listeners that
        // restyle both buttons.
        ButtonGroup tabGroup = new ButtonGroup();
        previewButton = createToggleButton("Podgląd", true);
        ksefPreviewButton = createToggleButton("Podgląd KSeF", false);
        tabGroup.add(previewButton);
        tabGroup.add(ksefPreviewButton);

        previewButton.addActionListener(e -> showCard(CARD_SWING));
        ksefPreviewButton.addActionListener(e -> showCard(CARD_KSEF));

        leftPanel.add(previewButton);
        leftPanel.add(ksefPreviewButton);

        // Prawa
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        actions.setOpaque(false);

        Theme _theme = ThemeHolder.getActiveTheme();
        downloadButton = createFlatButton(I18n.get("ksef.btn.xml"), _theme.accent());
        printButton = createFlatButton(I18n.get("ksef.btn.print"), _theme.borderStrong());
        Color _sc = _theme.textSecondary();
        // Mean of the RGB channels as a rough brightness; for example textSecondary (230,230,230)
        // gives 230, which is above 200, so a light colour gets the bordered button with
        // inverseText so the label stays readable.
        int _sl = (_sc.getRed()+_sc.getGreen()+_sc.getBlue())/3;
        JButton closeButton = (_sl > 200)
                ? createBorderedButton(I18n.get("ksef.btn.close"), _theme.textSecondary(), _theme.inverseText())
                : createFlatButton(I18n.get("ksef.btn.close"), _theme.textSecondary());

        actions.add(downloadButton);
        actions.add(printButton);
        actions.add(closeButton);

        closeButton.addActionListener(e -> dispose());
        printButton.addActionListener(e -> print());
        downloadButton.addActionListener(e -> downloadXml());

        // Enabled when the XML can be fetched live or is already cached, the same two sources
        // downloadXml tries.
        downloadButton.setEnabled((session != null && session.isAuthenticated()
                && invoice.ksefNumber != null)
                || (xmlCache != null && invoice.ksefNumber != null
                && xmlCache.hasXml(invoice.ksefNumber)));

        p.add(leftPanel, BorderLayout.WEST);
        p.add(actions, BorderLayout.EAST);
        return p;
    }

    /**
     * Restyles on every selection change instead of relying on the look-and-feel colours.
     */
    private JToggleButton createToggleButton(String text, boolean selected) {
        JToggleButton btn = new JToggleButton(text, selected);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setMargin(new Insets(6, 14, 6, 14));
        btn.setOpaque(true);
        btn.setBorderPainted(false);

        // Kolory w stylu bazowym
        Runnable updateStyle = () -> {
            // Bold white on selectedColor marks the active card; inactive buttons use toolbar
            // colours read from the theme at each restyle.
            if (btn.isSelected()) {
                btn.setBackground(selectedColor);
                btn.setForeground(Color.WHITE);
                btn.setFont(FontSupport.uiBoldFont(12f));
            } else {
                btn.setBackground(ThemeHolder.getActiveTheme().toolbarBackground());
                btn.setForeground(ThemeHolder.getActiveTheme().tabInactiveText());
                btn.setFont(FontSupport.uiFont(12f));
            }
        };

        // Item listeners fire only on changes, so the first style is applied by hand.
        updateStyle.run();

        // An ItemEvent fires for both selection and deselection, so when the group clears the
        // other button it restyles too.
        btn.addItemListener(e -> updateStyle.run());

        return btn;
    }

    // ===========================================================
    // PRZEŁĄCZANIE KART
    // ===========================================================

    private void showCard(String card) {
        // currentCard is recorded so print knows which view to print.
        currentCard = card;
        // On the WebView path the HTML may still be loading; the card shows whatever page the
        // WebView holds.
        cardLayout.show(cardPanel, card);
        if (CARD_KSEF.equals(card)) {
            // Windows 7 fallback: automatycznie otwórz fakturę w przeglądarce
            // przy pierwszym kliknięciu "Podgląd KSeF".
            if (isWindows7 && !openedInBrowser && browserFile != null) {
                openedInBrowser = true;
                openInBrowser();
                if (prepLabel != null) {
                    prepLabel.setText("Faktura otwarta w przeglądarce.");
                }
            }
        }
    }

    /**
     * setSelected changes the toggle and its style but fires no ActionEvent, so the card is
     * switched directly.
     */
    public void showKsefPreview() {
        if (ksefPreviewButton != null) ksefPreviewButton.setSelected(true);
        showCard(CARD_KSEF);
    }

    /**
     * Does nothing while the button is disabled, including during a running download, when
     * downloadXml has disabled it.
     */
    public void downloadIfAvailable() {
        if (downloadButton != null && downloadButton.isEnabled()) {
            downloadXml();
        }
    }

    // ===========================================================
    // POBIERANIE I PARSOWANIE XML
    // ===========================================================

    private void fetchInvoiceXml() {
        statusLabel.setText("⟳  Pobieranie XML faktury z KSeF...");
        // Runs the fetch through XmlLoadWorker with this view, leaving the Swing thread free.
        new XmlLoadWorker(this).execute();
    }

    // ===========================================================
    // WYŚWIETLANIE PREVIEW SWING
    // ===========================================================

    final void showLoading() {
        // A preview with a null document shows only the invoice row data.
        setContent(new InvoicePreview(invoice, null, statuses));
    }

    /**
     * Stores the document before building the preview, so a later renderKsefXml can use its seller
     * NIP and issue date.
     */
    void setRenderedView(InvoiceDocument data) {
        currentDocument = data;
        setContent(new InvoicePreview(invoice, data, statuses));
        printButton.setEnabled(true);
    }

    // ===========================================================
    // WYŚWIETLANIE WIDOKU KSeF
    // ===========================================================

    /**
     * Renderuje widok KSeF z XML faktury i przekazuje gotowy HTML do wyświetlenia.
     */
    final void renderKsefXml(String xml) {
        // Any exception in rendering or post-processing turns into an error page in the same KSeF
        // card and is not thrown to the caller.
        try {
            // The QR link takes the seller's NIP and the issue date (P_1) of the parsed invoice;
            // without one, the row's issuer NIP and issue date (invoice.issueDate) are used. If the
            // date is not a yyyy-MM-dd date, parseIssueDate returns the current date.
            boolean parsed = currentDocument != null;
            Date issueDate = parseIssueDate(parsed ? currentDocument.issueDate : invoice.issueDate);
            String html = KsefRenderer.renderWithVerification(
                xml, parsed ? currentDocument.sellerNip : invoice.issuerNip, issueDate, invoice.ksefNumber);
            // Style goes into the head first and details go before the closing body tag second;
            // both only insert text, so the order does not change the result.
            html = injectStyle(html);
            html = appendDetails(html);
            showHtml(html);
        } catch (Exception e) {
            AppLogger.logError("[InvoiceView] renderKsefView", e);
            // The message passes through errorHtml, which escapes it before putting it into
            // markup.
            showHtml(errorHtml("Błąd renderowania widoku KSeF: " + e.getMessage()));
        }
    }

    /**
     * Wstrzykuje CSS normalizujący rozmiary czcionek i odstępy do HTML
     * wyrenderowanego przez KsefRenderer.
     */
    private String injectStyle(String html) {
        // Every rule uses !important, so it overrides the renderer's own inline and sheet styles.
        String style =
            "<style type='text/css'>" +
            // Base — font Segoe UI, 10px
            "  html, body { margin: 0 !important; padding: 0 !important; }" +
            "  body {" +
            "    font-family: 'Segoe UI', Calibri, Arial, sans-serif !important;" +
            "    font-size: 10px !important;" +
            "    line-height: 1.25 !important;" +
            "    padding: 8px 12px !important;" +
            "    color: #1a1a1a;" +
            "  }" +
            // Tabela — na całą szerokość strony
            "  table {" +
            "    border-collapse: collapse !important;" +
            "    width: 100% !important;" +
            "    table-layout: auto !important;" +
            "    margin: 2px 0 !important;" +
            "    font-size: 10px !important;" +
            "  }" +
            // Komórki — kompaktowy padding
            "  td, th {" +
            "    padding: 2px 4px !important;" +
            "    font-size: 10px !important;" +
            "    line-height: 1.25 !important;" +
            "    word-wrap: break-word !important;" +
            "    overflow-wrap: break-word !important;" +
            "    vertical-align: top !important;" +
            "  }" +
            // Tekst
            "  b, strong { font-size: 10px !important; }" +
            "  p { margin: 2px 0 !important; font-size: 10px !important; line-height: 1.3 !important; }" +
            // Nagłówki — 12px
            "  h1, h2, h3, h4 {" +
            "    font-size: 12px !important;" +
            "    margin: 8px 0 4px 0 !important;" +
            "    padding: 0 !important;" +
            "  }" +
            // Separatory
            "  hr { margin: 6px 0 !important; }" +
            // Cyfry liczbowe — right-align w komórkach + tabular-nums, żeby
            // cyfry o różnej szerokości nie rozjeżdżały się w kolumnie.
            "  td[align='right'] { text-align: right !important; font-variant-numeric: tabular-nums; }" +
            // Zawijanie tekstu w komórkach
            "  td { white-space: normal !important; }" +
            "</style>";

        // Wstrzyknij przed </head>
        int headEnd = html.indexOf("</head>");
        // Only the lowercase and uppercase forms are checked; a mixed-case tag drops through to
        // the body fallbacks.
        if (headEnd < 0) headEnd = html.indexOf("</HEAD>");
        // Requires an index above 0; for "<html><head></head>" the tag is at 12, so the style
        // lands right before it.
        if (headEnd > 0) {
            return html.substring(0, headEnd) + style + html.substring(headEnd);
        }
        // Fallback: wstaw zaraz po znaczniku <body>
        int bodyStart = html.indexOf("<body");
        if (bodyStart > 0) {
            // If no '>' follows, indexOf returns -1, bodyEnd becomes 0 and the style ends up at
            // the very start.
            int bodyEnd = html.indexOf(">", bodyStart) + 1;
            return html.substring(0, bodyEnd) + style + html.substring(bodyEnd);
        }
        // Last-resort: prepend
        return style + html;
    }

    /**
     * Dołącza pod HTML renderowanym przez KsefRenderer sekcję:
     * status rozliczenia, przypisanie, kategoria, notatka.
     * Honoruje ksef.print.* w config.
     */
    private String appendDetails(String html) {
        // Uses lastIndexOf, so the section goes before the final closing body tag even if that
        // text also appears earlier.
        String detailsHtml = buildDetailsHtml();
        // No enabled fields with values means the HTML is returned unchanged.
        if (detailsHtml.isEmpty()) return html;
        int end = html.lastIndexOf("</body>");
        if (end < 0) end = html.lastIndexOf("</BODY>");
        if (end > 0) {
            return html.substring(0, end) + detailsHtml + html.substring(end);
        }
        return html + detailsHtml;
    }

    /**
     * May be called from any thread; the Windows 7 write hands itself to the Swing thread and
     * WebView loads go to the JavaFX thread.
     */
    final void showHtml(String html) {
        if (isWindows7) {
            writeHtmlToBrowserFile(html);
            return;
        }
        // Ładuj od razu tylko gdy WebView gotowy i strona startowa załadowana;
        // inaczej zapamiętaj HTML w pendingHtml.
        if (webViewReady && pageLoaded) {
            // WebEngine may only be used on the JavaFX thread, hence runLater.
            Platform.runLater(() -> loadHtmlInWebView(html));
        } else {
            // Only the newest HTML is kept; an earlier pending page is dropped.
            pendingHtml = html;
        }
    }

    /**
     * Windows 7: buduje panel z przyciskiem otwierającym HTML faktury
     * w domyślnej przeglądarce systemowej.
     */
    private void buildWindows7Panel() {
        // A single GridBag column with rows 0, 1 and 2, centred in the card.
        windows7Panel = new JPanel(new GridBagLayout());
        windows7Panel.setBackground(panelBackground);
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0; gc.gridy = 0;
        gc.insets = new Insets(0, 0, 12, 0);

        prepLabel = new JLabel("⟳ Przygotowywanie faktury...", SwingConstants.CENTER);
        prepLabel.setFont(FontSupport.uiFont(14f));
        prepLabel.setForeground(ThemeHolder.getActiveTheme().tabInactiveText());
        windows7Panel.add(prepLabel, gc);

        gc.gridy = 1;
        openBrowserButton = ButtonStyles.createButton("Otwórz w przeglądarce", ThemeHolder.getActiveTheme().borderStrong());
        // Stays disabled until writeHtmlToBrowserFile has a file to open.
        openBrowserButton.setEnabled(false);
        openBrowserButton.addActionListener(e -> openInBrowser());
        windows7Panel.add(openBrowserButton, gc);

        gc.gridy = 2;
        gc.insets = new Insets(20, 0, 0, 0);
        JLabel info = new JLabel("<html><div style='text-align:center; color:#888; font-size:11px;'>"
                + "Na Windows 7 faktura otwiera się w domyślnej przeglądarce systemowej<br>"
                + "(Edge, Chrome, Firefox lub Internet Explorer)."
                + "</div></html>", SwingConstants.CENTER);
        windows7Panel.add(info, gc);
    }

    /**
     * Windows 7: zapisuje HTML do pliku tymczasowego i włącza przycisk
     * "Otwórz w przeglądarce". Działa na EDT.
     */
    private void writeHtmlToBrowserFile(String html) {
        // Each call overwrites the same file in UTF-8, then enables the button and updates the
        // label; on failure the label shows the error and the button stays as it was.
        Runnable write = () -> {
            try {
                File f = browserFile;
                if (f == null) {
                    f = File.createTempFile("ksef-invoice-", ".html");
                    // The file is removed when the JVM exits, not when the dialog closes, so an
                    // open browser tab can still read it.
                    f.deleteOnExit();
                    this.browserFile = f;
                }
                try (OutputStreamWriter w = new OutputStreamWriter(
                        new FileOutputStream(f), StandardCharsets.UTF_8)) {
                    w.write(html);
                }
                AppLogger.info("[InvoiceView] showHtmlInBrowser: " + html.length()
                        + " znakow -> " + f.getAbsolutePath() + " (zapisano, czeka na klik Podglad KSeF)");
                if (prepLabel != null)
                    prepLabel.setText("Faktura gotowa — kliknij \"Podgląd KSeF\" aby otworzyć.");
                if (openBrowserButton != null)
                    openBrowserButton.setEnabled(true);
            } catch (Throwable t) {
                AppLogger.logError("[InvoiceView] showHtmlInBrowser", t);
                if (prepLabel != null)
                    prepLabel.setText("Błąd otwarcia faktury w przeglądarce: " + t.getMessage());
            }
        };
        // The labels and button must be changed on the Swing thread, so calls from other threads
        // are queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            write.run();
        } else {
            SwingUtilities.invokeLater(write);
        }
    }

    /** Otwiera zapisany plik HTML faktury w domyślnej przeglądarce. */
    private void openInBrowser() {
        // A missing or deleted file only logs a warning; neither auto-open nor the button shows an
        // error dialog for it.
        File f = browserFile;
        if (f == null || !f.exists()) {
            AppLogger.warn("[InvoiceView] openLastHtmlInBrowser: brak pliku HTML");
            return;
        }
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(f.toURI());
            } else {
                // Used when Desktop browsing is not supported; start reads its first quoted
                // argument as a window title, hence the empty string before the path.
                Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "", f.getAbsolutePath()});
            }
        } catch (Throwable t) {
            AppLogger.logError("[InvoiceView] openLastHtmlInBrowser", t);
            JOptionPane.showMessageDialog(this,
                "Nie można otworzyć faktury w przeglądarce:\n" + t.getMessage()
                    + "\n\nPlik: " + f.getAbsolutePath(),
                "Błąd", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Must run on the JavaFX thread; a null webView or HTML makes it a no-op.
     */
    final void loadHtmlInWebView(String html) {
        if (webView == null || html == null) return;
        try {
            // Zapisz HTML do pliku tymczasowego i załaduj przez file:// URL.
            if (tempHtmlFile == null) {
                tempHtmlFile = File.createTempFile("ksef-invoice-", ".html");
                tempHtmlFile.deleteOnExit();
            }
            try (OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(tempHtmlFile), StandardCharsets.UTF_8)) {
                w.write(html);
            }
            // Loading through a file URL gives the page a base location, which loadContent lacks.
            String url = tempHtmlFile.toURI().toURL().toString();
            AppLogger.info("[InvoiceView] loadHtmlViaTempFile: " + html.length()
                    + " znakow -> " + url);
            webView.getEngine().load(url);
        } catch (Throwable t) {
            AppLogger.logError("[InvoiceView] loadHtmlViaTempFile", t);
            // Fallback: loadContent, gdy zapis pliku się nie powiódł
            try {
                // Reached only if writing or loading the temp file threw; the HTML is then handed
                // to the engine directly.
                webView.getEngine().loadContent(html, "text/html");
            } catch (Throwable t2) {
                AppLogger.logError("[InvoiceView] loadHtmlViaTempFile fallback", t2);
            }
        }
    }

    /**
     * Escapes the message, so text from exceptions cannot add markup to the page.
     */
    final String errorHtml(String message) {
        return "<html><body style='font-family:Segoe UI,Arial; padding:40px; "
             + "color:#a00; text-align:center;'>"
             + "<div style='font-size:13px;'>" + escapeHtml(message) + "</div>"
             + "</body></html>";
    }

    /**
     * Buduje sekcję HTML z danymi wewnętrznymi aplikacji (status rozliczenia, przypisanie,
     * kategoria, notatka) — honoruje ksef.print.* config.
     */
    private String buildDetailsHtml() {
        // A field shows when its setting is missing or equals "true" ignoring case; "TRUE" shows
        // it, "yes" or "1" hides it.
        boolean showRozl = "true".equalsIgnoreCase(AppConfig.config.getProperty("ksef.print.rozliczenie", "true"));
        boolean showPrz  = "true".equalsIgnoreCase(AppConfig.config.getProperty("ksef.print.przypisano", "true"));
        boolean showKat  = "true".equalsIgnoreCase(AppConfig.config.getProperty("ksef.print.kategoria", "true"));
        boolean showNote = "true".equalsIgnoreCase(AppConfig.config.getProperty("ksef.print.notatka", "true"));

        StringBuilder rows = new StringBuilder();
        if (showRozl) {
            // A blank status gives an empty string, and the row is skipped.
            String s = firstNonBlank(statuses.getStatus(invoice.statusIndex), "");
            if (!s.isEmpty()) appendRow(rows, "Status rozliczenia:", escapeHtml(s));
        }
        if (showPrz) {
            String s = firstNonBlank(statuses.getAssignee(invoice.assigneeIndex), "");
            if (!s.isEmpty()) appendRow(rows, "Przypisanie:", escapeHtml(s));
        }
        // Index 0 or below counts as no category; a failing lookup is swallowed, so the row is
        // simply left out.
        if (showKat && invoice.categoryIndex > 0) {
            try {
                String c = new Categories(RepositoryFactory.getInstance()).getCategory(invoice.categoryIndex);
                if (c != null && !c.isEmpty()) appendRow(rows, "Kategoria:", escapeHtml(c));
            } catch (Exception ignore) {}
        }
        if (showNote && invoice.note != null && !invoice.note.trim().isEmpty()) {
            // pre-wrap keeps the note's line breaks and spacing after escaping.
            appendRow(rows, "Notatka:",
                "<span style='white-space:pre-wrap;'>" + escapeHtml(invoice.note) + "</span>");
        }
        // An empty string tells appendDetails to leave the page unchanged.
        if (rows.length() == 0) return "";
        return "<div style='page-break-inside:avoid; max-width:700px; margin:30px auto 10px auto; " +
               "padding:14px 18px; background:#fafbfd; border:1px solid #d0d6e0; " +
               "border-radius:4px; font-family:Segoe UI,Arial,sans-serif; font-size:11px;'>" +
               "<div style='font-size:13px; font-weight:600; color:#1f497d; "
               + "margin-bottom:10px; padding-bottom:6px; border-bottom:1px solid #d0d6e0;'>"
               + I18n.format("ksef.view.section.internal", "KsefMonitor")
               + "</div>" +
               "<table style='width:100%; border-collapse:collapse;'>" + rows + "</table>" +
               "</div>";
    }

    /**
     * Escapes only the label; callers must pass a value that is already escaped HTML, as every
     * call here does.
     */
    private void appendRow(StringBuilder sb, String label, String value) {
        sb.append("<tr>")
          .append("<td style='padding:4px 8px 4px 0; color:#666; ")
          .append("width:140px; vertical-align:top;'>")
          .append(escapeHtml(label)).append("</td>")
          .append("<td style='padding:4px 0; color:#1a1a1a;'>")
          .append(value).append("</td></tr>");
    }

    /** Podstawowy HTML escape dla bezpiecznego HTML w WebView. */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        // & is replaced first, so the entities produced by the later replacements are not escaped
        // again; "a<b & c" becomes "a&lt;b &amp; c".
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Date parseIssueDate(String mc) {
        if (mc != null && !mc.isEmpty()) {
            try {
                // Longer text such as a timestamp is cut to its first ten characters, the length
                // of a yyyy-MM-dd date.
                String str = mc.length() >= 10 ? mc.substring(0, 10) : mc;
                return new SimpleDateFormat("yyyy-MM-dd").parse(str);
            } catch (Exception e) { /* fall through */ }
        }
        // Null, empty or unparsable input gives the current time, so the renderer always gets a
        // date.
        return new Date();
    }

    private void setContent(InvoicePreview panel) {
        // The contents are replaced, so contentPanel holds one InvoicePreview at component index
        // 0, which print relies on.
        contentPanel.removeAll();
        // Replaces the BorderLayout set in initLayout; vertical boxing lets the preview take its
        // own height with glue underneath.
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

        // Keeps the preview width in step with the viewport when the dialog is resized.
        contentScrollPane.getViewport().addComponentListener(
                new ViewportResizeListener(this, panel));
        // Before the first layout the viewport width can still be 0.
        panel.setPageWidth(contentScrollPane.getViewport().getWidth());

        contentPanel.add(panel);
        // The glue takes the leftover height, so a short preview stays at the top.
        contentPanel.add(Box.createVerticalGlue());
        contentPanel.revalidate();
        contentPanel.repaint();
        // A new preview always starts scrolled to the top.
        contentScrollPane.getVerticalScrollBar().setValue(0);
    }

    // ===========================================================
    // DRUKOWANIE
    // ===========================================================

    private void print() {
        // On the KSeF card, Windows 7 hands printing to the browser, and the WebView path prints
        // through JavaFX; with no webView it falls through to Swing printing.
        if (CARD_KSEF.equals(currentCard)) {
            if (isWindows7) {
                // Windows 7: otwórz HTML w przeglądarce → user naciska Ctrl+P.
                openInBrowser();
                JOptionPane.showMessageDialog(this,
                    "Faktura otwarta w przeglądarce.\n"
                        + "Naciśnij Ctrl+P aby wydrukować.",
                    "Drukowanie", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Widok KSeF (WebView) → PrinterJob z JavaFX WebEngine
            if (webView != null) {
                // The job and engine.print must run on the JavaFX thread; showPrintDialog gets no
                // owner window.
                Platform.runLater(() -> {
                    try {
                        PrinterJob job = PrinterJob.createPrinterJob();
                        if (job != null && job.showPrintDialog(null)) {
                            webView.getEngine().print(job);
                            job.endJob();
                        }
                    } catch (Throwable t) {
                        AppLogger.logError("[InvoiceView] print KSeF", t);
                        // Error dialogs are Swing components, so the message goes back to the
                        // Swing thread.
                        SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(this,
                                I18n.format("ksef.error.print", t.getMessage()),
                                I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE));
                    }
                });
                return;
            }
        }

        // Widok Podgląd → Swing PrinterJob
        InvoicePreview layout = (contentPanel.getComponentCount() > 0
                && contentPanel.getComponent(0) instanceof InvoicePreview)
                ? (InvoicePreview) contentPanel.getComponent(0) : null;
        // Nothing is printed until contentPanel holds an InvoicePreview.
        if (layout == null) return;

        java.awt.print.PrinterJob job = java.awt.print.PrinterJob.getPrinterJob();
        PageFormat pf  = job.defaultPage();
        Paper paper = new Paper();
        double m = 36;
        // A new Paper is US Letter, 612×792 points, so 36-point (half-inch) margins leave 540×720
        // points to print on.
        paper.setImageableArea(m, m, paper.getWidth() - 2 * m, paper.getHeight() - 2 * m);
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT);
        // The preview's print method serves as the Printable, so page splitting is left to
        // InvoicePreview.
        job.setPrintable(layout::print, pf);
        // Printing starts only if the user confirms the dialog; cancelling does nothing.
        if (job.printDialog()) {
            try { job.print(); }
            catch (PrinterException e) {
                JOptionPane.showMessageDialog(this,
                        I18n.format("ksef.error.print", e.getMessage()),
                        I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ===========================================================
    // POBIERANIE I ZAPIS XML
    // ===========================================================

    private void downloadXml() {
        // Without a KSeF number there is nothing to look up or fetch.
        if (invoice.ksefNumber == null) return;
        // Sprawdź cache najpierw
        if (xmlCache != null && xmlCache.hasXml(invoice.ksefNumber)) {
            String cachedXml = xmlCache.getXml(invoice.ksefNumber);
            // A cache that reports the XML but returns null falls through to the live fetch.
            if (cachedXml != null) { saveXml(cachedXml); return; }
        }
        if (session == null || !session.isAuthenticated()) {
            JOptionPane.showMessageDialog(this,
                    I18n.get("ksef.error.no_session"),
                    I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Disabled while loading, which also stops downloadIfAvailable from starting a second
        // fetch; the worker gets this view to finish the job.
        downloadButton.setEnabled(false);
        downloadButton.setText("⟳ Pobieranie...");
        new TextLoadWorker(this).execute();
    }

    /**
     * Called with XML from the cache or the fetch; a cancelled chooser saves nothing.
     */
    final void saveXml(String xml) {
        JFileChooser fc = new JFileChooser();
        fc.setSelectedFile(new File(
                firstNonBlank(invoice.invoiceNumber, invoice.ksefNumber)
                        .replaceAll("[/\\\\:*?\"<>|]", "_") + ".xml"));
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Creates or truncates the chosen file and writes the XML as UTF-8.
            try (PrintWriter pw = new PrintWriter(fc.getSelectedFile(), "UTF-8")) {
                pw.print(xml);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Błąd zapisu: " + ex.getMessage(),
                        I18n.get("ksef.error.title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ===========================================================
    // PRZYCISKI
    // ===========================================================

    private static JButton createFlatButton(String text, Color bg) {
        // Normal fill and border painting are off and the colour is stored with setBackground, so
        // the visible button shape comes from RoundedButton.
        JButton btn = new RoundedButton(text);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setFont(FontSupport.uiBoldFont(12f));
        btn.setBackground(bg);
        btn.setForeground(Color.WHITE);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setOpaque(false);
        btn.setBorder(new EmptyBorder(8, 18, 8, 18));
        return btn;
    }

    /** Obramowany przycisk z konfigurowalnym kolorem tła. */
    private static JButton createBorderedButton(String text, Color bg, Color fg) {
        JButton btn = new JButton(text);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setFont(FontSupport.uiBoldFont(12f));
        btn.setBackground(bg);
        btn.setForeground(fg);
        btn.setOpaque(true);
        // One pixel of rounded line plus 7/17 padding matches the 8/18 padding of
        // createFlatButton, so both kinds of button are the same size.
        btn.setBorder(new CompoundBorder(
                new LineBorder(fg, 1, true),
                new EmptyBorder(7, 17, 7, 17)));
        return btn;
    }
}
