/*
 * Runs the whole application against a temporary home and its SQLite repository, then drives the
 * main window the way a user would. `startProgram` builds the shared state once: the static home,
 * repo and monitor fields. Every test then works on that same window and database. Nothing is
 * reset between tests, so anything one test adds stays visible to the others, including the edited
 * settlement, the second company and invoice KSEF-D. Calls into Swing go through `onEdt`, and
 * asynchronous results are polled with `waitFor` until the event dispatch thread (EDT) shows the
 * expected state.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.auth.AuthService;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceTableModel;
import app.invoices.KsefConfig;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.ui.LoginDialog;
import app.ui.OptionPanes;

/**
 * Starts the program as main does after the login dialog (config template copied into a fresh
 * home, SQLite database, admin logged in, main window shown) and drives its jobs. Needs a display
 * (xvfb-run).
 */
class KsefMonitorTest {

    /**
     * The single seeded company; `invoice()` makes it the issuer for direction 1 and the recipient
     * for any other direction.
     */
    static final String NIP = "5260250274";
    static Path home;
    static Repository repo;
    static KsefMonitor monitor;
    /**
     * The real user.home, saved here so `closeWindow` can put it back for later test classes in
     * the same JVM.
     */
    static String userHome;

    @BeforeAll
    static void startProgram() throws Exception {
        home = Files.createTempDirectory("ksefmonitor-home");
        userHome = System.getProperty("user.home");
        // Without APPDATA the program keeps its files in ~/KsefMonitor; the template beside the
        // application (the project root here) is copied there.
        System.setProperty("user.home", home.toString());
        // The scheduler's KSeF calls and the update check go to this machine, where nothing answers.
        System.setProperty("ksef.api.url", "http://localhost:1");
        // Runs only after user.home and ksef.api.url are set, so the configuration it loads is the
        // copy placed in the temporary home.
        AppConfig.initialize();
        // Set after `initialize`, on the configuration it loaded, so the update check started by
        // the window also goes to a port where nothing answers.
        AppConfig.config.setProperty("app.update.url", "http://localhost:1");
        repo = RepositoryFactory.getInstance();

        // Three invoices follow. A (gross 100) and C (200) are received by Firma A; B (300) is
        // issued by it. Their gross amounts are out of order, so the sort test can see the order
        // change.
        new CompanyManager(repo).addCompany(company(NIP, "Firma A"));
        List<InvoiceQuery> rows = new ArrayList<>();
        rows.add(invoice("KSEF-A", "FV/1/2026", 0, "Alfa Sp. z o.o.", "Firma A", 100.0, "2026-01-10"));
        rows.add(invoice("KSEF-B", "FV/2/2026", 1, "Firma A", "Beta SA", 300.0, "2026-01-12"));
        rows.add(invoice("KSEF-C", "FV/3/2026", 0, "Gamma", "Firma A", 200.0, "2026-01-14"));
        repo.saveAll(rows, NIP);

        new AuthService(repo).login("admin", "admin");
        File dir = AppConfig.configFile.getParentFile();
        // `invokeAndWait` ensures monitor is assigned before the test thread reads it; building
        // the window on the EDT follows the Swing threading rule.
        SwingUtilities.invokeAndWait(() -> {
            monitor = new KsefMonitor(new CompanyManager(repo), dir);
            monitor.setVisible(true);
        });
        // Three matches the three seeded invoices; the table fills asynchronously, so the row
        // count is polled rather than read once.
        waitFor(() -> monitor.invoiceModel.getRowCount() == 3);
    }

    @AfterAll
    static void closeWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Stops the window's scheduled jobs before the window is disposed, so no KSeF poll
            // runs after the test class ends.
            monitor.scheduler.shutdown();
            monitor.scheduler = null;
            monitor.dispose();
        });
        // Restores the system properties changed in `startProgram`, so other test classes in the
        // same JVM do not inherit them.
        System.setProperty("user.home", userHome);
        System.clearProperty("ksef.api.url");
    }

    @Test
    void searchDirectionAndSortReloadTheTable() throws Exception {
        // "beta" matches only FV/2/2026, whose recipient is "Beta SA", so the search is expected
        // to ignore case.
        onEdt(() -> { monitor.invoiceModel.setSearchText("beta"); return null; });
        waitFor(() -> numbers().equals(List.of("FV/2/2026")));

        // With the search cleared, direction 0 keeps the received invoices FV/1 and FV/3 and drops
        // FV/2, the one Firma A issued. `containsAll` tolerates rows added by other tests.
        onEdt(() -> { monitor.invoiceModel.setSearchText(""); monitor.invoiceModel.setDirection(0); return null; });
        waitFor(() -> numbers().containsAll(List.of("FV/1/2026", "FV/3/2026")) && !numbers().contains("FV/2/2026"));

        // Because the wait expects FV/2/2026 back, direction -2 shows both directions. Sorting by
        // gross should give ascending order: 100, 200, 300, that is FV/1, FV/3, FV/2.
        onEdt(() -> { monitor.invoiceModel.setDirection(-2); monitor.invoiceModel.toggleSort(InvoiceTableModel.COL_GROSS); return null; });
        waitFor(() -> {
            List<Double> gross = new ArrayList<>();
            for (InvoiceQuery q : monitor.invoiceModel.getSummary()) gross.add(q.grossAmount);
            List<Double> sorted = new ArrayList<>(gross);
            // The amounts are compared with a sorted copy, so the check passes only when the table
            // is already in ascending gross order.
            java.util.Collections.sort(sorted);
            return numbers().contains("FV/2/2026") && gross.equals(sorted);
        });
    }

    @Test
    void csvExportOfTheFileMenuWritesRowsWithDictionaryNames() throws Exception {
        int count = onEdt(() -> {
            // The in-cell edit of the settlement column, as the combo editor commits it.
            monitor.invoiceModel.setValueAt(monitor.settlementDict.getStatus(1), 0, InvoiceTableModel.COL_SETTLEMENT);
            return monitor.invoiceModel.getRowCount();
        });
        File out = home.resolve("export.csv").toFile();
        JMenuItem exportAll = onEdt(() -> {
            // Casts every menu-bar element to `JMenu` and searches each popup for the item whose
            // text is the localized "export all" label.
            for (javax.swing.MenuElement m : monitor.getJMenuBar().getSubElements()) {
                JMenuItem i = find(((JMenu) m).getPopupMenu(), JMenuItem.class,
                        x -> I18n.get("ksef.menu.file.export_all").equals(x.getText()));
                if (i != null) return i;
            }
            return null;
        });
        // `invokeLater` rather than `invokeAndWait`: the click opens a modal file chooser that
        // blocks until answered, so waiting for it here would hang the test thread.
        SwingUtilities.invokeLater(exportAll::doClick);
        // The save dialog, answered as a user would, then the message that reports the export.
        JFileChooser chooser = showing(JFileChooser.class);
        // Created before the selection is approved, so the message reporting the export is
        // captured in its messages list.
        OptionPanes panes = new OptionPanes();
        onEdt(() -> { chooser.setSelectedFile(out); chooser.approveSelection(); return null; });
        waitFor(() -> !panes.messages.isEmpty());
        panes.stop();

        // Exactly one message is expected, carrying the row count and the absolute path of the
        // file written.
        assertEquals(List.of(I18n.format("ksef.export.ok", count, out.getAbsolutePath())), panes.messages);
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        // One header line plus one line per row; three rows give four lines.
        assertEquals(count + 1, lines.size());
        // `lines.get(1)` is the first data row, the one edited above. The semicolon-bounded field
        // proves the export writes the dictionary name.
        assertTrue(lines.get(1).contains(";" + monitor.settlementDict.getStatus(1) + ";"), lines.get(1));
    }

    @Test
    void changePollPicksUpCompanyAddedByAnotherInstance() throws Exception {
        Thread.sleep(1100); // change markers are kept to the second
        // Writing directly through the repository stands in for another program instance sharing
        // the database.
        new CompanyManager(repo).addCompany(company("7781234567", "Firma B"));

        // Called directly instead of waiting for the scheduler, so the test does not depend on its
        // interval.
        monitor.checkForChanges();
        waitFor(() -> monitor.companyStates.containsKey("7781234567"));
    }

    @Test
    void newInvoiceFoundByThePollRaisesANotification() throws Exception {
        monitor.checkForChanges();   // earlier changes (the settings written at start) are taken first
        // An empty task run on the EDT lets work queued by the first poll finish before the new
        // invoice is saved.
        onEdt(() -> null);
        // Puts the new invoice's change marker at least one second after the first poll.
        Thread.sleep(1100);
        repo.saveAll(List.of(invoice("KSEF-D", "FV/4/2026", 0, "Delta", "Firma A", 50.0, "2026-01-20")), NIP);

        monitor.checkForChanges();
        // `newInvoiceIds` is keyed by company NIP; a company with no new invoices counts as an
        // empty set.
        waitFor(() -> monitor.newInvoiceIds.getOrDefault(NIP, java.util.Set.of()).contains("KSEF-D"));
        // A visible window flashes the count of new invoices in its header.
        waitFor(() -> monitor.sessionLabel.getText().startsWith("●"));
    }

    @Test
    void rememberedLoginSurvivesConfigSaveAndLogoutForgetsIt() throws Exception {
        File cfg = AppConfig.configFile;
        // A freshly built dialog starts logged out because no login has been remembered yet.
        LoginDialog first = onEdt(() -> new LoginDialog(null, repo, cfg));
        assertFalse(first.isLoggedIn());
        onEdt(() -> {
            // `JPasswordField` extends `JTextField`, so it is excluded to reach the user-name
            // field.
            find(first, JTextField.class, f -> !(f instanceof JPasswordField)).setText("admin");
            find(first, JPasswordField.class, f -> true).setText("admin");
            find(first, JCheckBox.class, f -> true).setSelected(true);
            // Clicking the default button logs in at once, since `isLoggedIn` is asserted right
            // after.
            first.getRootPane().getDefaultButton().doClick();
            return null;
        });
        assertTrue(first.isLoggedIn());

        // The window saves its layout into the same file afterwards.
        AppConfig.config.setProperty("app.window.w", "1200");
        AppConfig.saveConfig();
        assertTrue(LoginDialog.hasRememberedCredentials(cfg));
        // A dialog built with the remembered credentials is already logged in when its constructor
        // returns.
        assertTrue(onEdt(() -> new LoginDialog(null, repo, cfg)).isLoggedIn());

        // Log out and forget the login, then the window saves its layout again at exit.
        LoginDialog.clearSavedCredentials(cfg);
        AppConfig.saveConfig();
        assertFalse(LoginDialog.hasRememberedCredentials(cfg));
        assertFalse(onEdt(() -> new LoginDialog(null, repo, cfg)).isLoggedIn());
    }

    @Test
    void detailOverlayShowsTheKindOfTheStoredInvoice() throws Exception {
        String xml;
        try (java.io.InputStream in = KsefMonitorTest.class.getResourceAsStream("/app/solsatra/fa3_sample.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        repo.saveXml("KSEF-A", NIP, xml);
        // Reloaded from the repository so the preview gets the stored row for KSEF-A, whose XML
        // was just saved.
        InvoiceQuery inv = repo.loadInvoices(NIP).stream().filter(q -> "KSEF-A".equals(q.ksefNumber)).findFirst().get();
        String kind = app.solsatra.InvoiceParser.extractKind(xml);

        onEdt(() -> { monitor.showInvoicePreview(inv); return null; });
        try {
            // The expected kind comes from the parser itself, so the test checks that the overlay
            // shows it, not a fixed word.
            assertTrue(onEdt(() -> find(monitor.invoiceOverlay, javax.swing.JLabel.class, l -> kind.equals(l.getText())) != null), kind);
        } finally {
            // In `finally` so the overlay is closed for the remaining tests even when the
            // assertion fails.
            onEdt(() -> { monitor.hideOverlay(); return null; });
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────

    static KsefConfig company(String nip, String name) {
        // A minimal company: NIP, a token built from it and a display name.
        KsefConfig c = new KsefConfig();
        c.nip = nip;
        c.token = "token-" + nip;
        c.displayName = name;
        return c;
    }

    static InvoiceQuery invoice(String ksef, String number, int direction, String issuer, String recipient,
                                double gross, String issueDate) {
        InvoiceQuery inv = new InvoiceQuery();
        inv.ksefNumber = ksef;
        inv.invoiceNumber = number;
        inv.roleCode = direction;
        inv.issuerName = issuer;
        // Direction 1 is an invoice issued by the seeded company; any other direction makes that
        // company the recipient.
        inv.issuerNip = direction == 1 ? NIP : "1111111111";
        inv.recipientName = recipient;
        inv.recipientNip = direction == 1 ? "2222222222" : NIP;
        inv.grossAmount = gross;
        // Net is gross divided by 1.23, rounded to cents. For example, 100 gives 81.30, and VAT is
        // the remainder, 18.70 up to floating-point error.
        inv.netAmount = Math.round(gross / 1.23 * 100) / 100.0;
        inv.vatAmount = gross - inv.netAmount;
        inv.issueDate = issueDate;
        // The first seven characters, yyyy-MM, so issueDate must be an ISO date.
        inv.month = issueDate.substring(0, 7);
        return inv;
    }

    /** Invoice numbers of the table rows; called on the EDT. */
    static List<String> numbers() {
        List<String> out = new ArrayList<>();
        for (InvoiceQuery q : monitor.invoiceModel.getSummary()) out.add(q.invoiceNumber);
        return out;
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        // Results and exceptions are carried back through references, because the callable runs on
        // the EDT. It must not be called from the EDT, where `invokeAndWait` refuses to run.
        AtomicReference<T> r = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { r.set(c.call()); } catch (Exception e) { err.set(e); }
        });
        // Rethrows the callable's own exception on the test thread. An Error thrown inside reaches
        // the caller wrapped by `invokeAndWait` instead.
        if (err.get() != null) throw err.get();
        return r.get();
    }

    /** Waits up to 10 s for the EDT to reach the state (the table reloads in a SwingWorker). */
    static void waitFor(Callable<Boolean> state) throws Exception {
        // The state is checked before the deadline, so a state reached just in time still passes.
        // Checks repeat every 50 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            if (onEdt(state)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("state not reached");
            Thread.sleep(50);
        }
    }

    /** Waits for a shown window that holds a component of the type (a modal dialog of the program). */
    static <C extends java.awt.Component> C showing(Class<C> type) throws Exception {
        AtomicReference<C> found = new AtomicReference<>();
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                // `compareAndSet` keeps the first match found, even when several windows hold one.
                if (w.isShowing()) found.compareAndSet(null, find(w, type, c -> true));
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * A depth-first search in child order that returns the first component of the type accepted by
     * the predicate, or null. Menu popups are not children of their menus, so they are not
     * searched.
     */
    static <C extends java.awt.Component> C find(java.awt.Container root, Class<C> type,
                                                  java.util.function.Predicate<C> accept) {
        for (java.awt.Component c : root.getComponents()) {
            if (type.isInstance(c) && accept.test(type.cast(c))) return type.cast(c);
            if (c instanceof java.awt.Container) {
                C inner = find((java.awt.Container) c, type, accept);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
