/*
 * Drives ConfigDialog on the Swing event thread against a real SQLite repository in a temporary
 * folder and the local KSeF stub, then checks what reached the database, config.properties,
 * CompanyManager or the repository. open() points user.home, the database path and
 * AppConfig.configFile at the temporary folder, and it builds the shared CompanyManager and
 * WorkflowStatuses that every dialog gets. It then starts the stub and installs OptionPanes, whose
 * messages list collects the texts the dialog shows. UI actions run inside invokeAndWait, and
 * background work is awaited with waitFor. Tests share the repository, so companies added by one
 * remain for later ones.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.util.UIScale;

import app.invoices.FirmSyncState;
import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.repo.SqliteRepository;
import app.solsatra.KsefApiClient;
import app.solsatra.KsefStub;
import license.TrialManager;
import main.AppConfig;
import main.AppSettings;
import main.CompanyManager;
import main.I18n;
import main.KsefMonitor;
import main.WorkflowStatuses;

/**
 * The settings dialog's tabs (ConfigDialog) on a real SQLite database and the KSeF stand-in
 * (stubs/ksef) started in this JVM. Needs a display (xvfb-run).
 */
class ConfigDialogTest {

    static final String NIP = KsefStub.NIP;
    static final String TOKEN = KsefStub.TOKEN;

    static Path dir;
    static Repository repo;
    static CompanyManager companies;
    static WorkflowStatuses statuses;
    static KsefStub stub;
    /**
     * Tests clear its messages before acting and then compare the whole list, so exactly the
     * expected texts must appear.
     */
    static OptionPanes panes;

    @BeforeAll
    static void open() throws Exception {
        dir = Files.createTempDirectory("ksef-config-test");
        System.setProperty("user.home", dir.toString());
        AppConfig.config.setProperty("db.mode", "sqlite");
        AppConfig.config.setProperty("db.sqlite.path", dir.resolve("ksef.db").toString());
        // Redirected, so saving writes config.properties into the temporary folder.
        AppConfig.configFile = dir.resolve("config.properties").toFile();
        repo = RepositoryFactory.create(AppConfig.config);
        companies = new CompanyManager(repo);
        statuses = new WorkflowStatuses(repo);

        stub = KsefStub.start(new Properties());
        // Set before any dialog runs a connection test, so those tests reach the local stub.
        System.setProperty(KsefApiClient.API_URL_KEY, stub.url());
        panes = new OptionPanes();
    }

    @AfterAll
    static void close() throws Exception {
        panes.stop();
        stub.stop();
        System.clearProperty(KsefApiClient.API_URL_KEY);
        repo.disconnect();
    }

    /**
     * Built on the event thread; the one-element array carries the dialog out of the lambda. firms
     * maps NIP to FirmSource, and tab picks the tab that opens.
     */
    static ConfigDialog dialog(Map<String, FirmSource> firms, Tab tab) throws Exception {
        ConfigDialog[] d = new ConfigDialog[1];
        SwingUtilities.invokeAndWait(() -> d[0] = new ConfigDialog(null, AppConfig.config, statuses, companies, firms, tab));
        return d[0];
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 s, then checks once more so a timeout fails with
     * "timed out".
     */
    static void waitFor(java.util.function.BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(cond.getAsBoolean(), "timed out");
    }

    @Test
    void generalSaveWritesTheValuesTheProgramReads() throws Exception {
        ConfigDialog d = dialog(new HashMap<>(), Tab.GENERAL);
        panes.messages.clear();
        SwingUtilities.invokeAndWait(() -> {
            // Notifications off, interval 30 and the fourth print box cleared, all changed before
            // the same Save click.
            d.chkNotifications.setSelected(false);
            d.spnSyncInterval.setValue(30);
            d.chkPrint[3].setSelected(false);
            // Buttons are found by their translated label, so a changed I18n text breaks the
            // lookup.
            OptionPanes.button(d, I18n.get("ksef.btn.save")).doClick();
        });

        assertTrue(d.isSaved());
        // Clearing the cache makes the reads below come from the database and not from values held
        // in memory.
        AppSettings.getInstance().clearCache();   // read back from the database
        // The defaults (true and 15) differ from the saved values, so passing reads can only come
        // from the save.
        assertFalse(AppSettings.getInstance().getBoolean("app.notifications.windows", true));
        assertEquals(30, AppSettings.getInstance().getInt("ksef.sync.interval", 15));
        Properties file = new Properties();   // config.properties, read at the next start
        try (java.io.Reader r = Files.newBufferedReader(AppConfig.configFile.toPath())) { file.load(r); }
        // The cleared fourth box appears as ksef.print.notatka=false while ksef.print.rozliczenie
        // stays true.
        assertEquals("false", file.getProperty("ksef.print.notatka"));
        assertEquals("true", file.getProperty("ksef.print.rozliczenie"));
        // A save of these settings shows exactly one message, the one saying no restart is needed.
        assertEquals(List.of(I18n.get("ksef.config.saved.no_restart")), panes.messages);
    }

    @Test
    void changedUiScaleIsAppliedAtOnce() throws Exception {
        // The current look and feel is kept so the finally block can restore it; FlatIntelliJLaf
        // is installed because the scale check uses FlatLaf's UIScale.
        LookAndFeel before = UIManager.getLookAndFeel();
        SwingUtilities.invokeAndWait(FlatIntelliJLaf::setup);
        try {
            ConfigDialog d = dialog(new HashMap<>(), Tab.GENERAL);
            panes.messages.clear();
            SwingUtilities.invokeAndWait(() -> {
                // Index 3 of the scale list is expected to be 1.25.
                d.cmbUiScale.setSelectedIndex(3);
                OptionPanes.button(d, I18n.get("ksef.btn.save")).doClick();
            });

            assertEquals("1.25", AppConfig.config.getProperty("app.ui.scale"));   // read by KsefMonitor.main
            // The user scale factor is already 1.25 without a restart, and the message says it was
            // applied.
            assertEquals(1.25f, UIScale.getUserScaleFactor(), 0.001f);
            assertEquals(List.of(I18n.get("ksef.config.saved.ui_scale_applied")), panes.messages);
        } finally {
            // Removes the scale property and restores the look and feel so later tests run
            // unscaled.
            System.clearProperty("flatlaf.uiScale");
            SwingUtilities.invokeAndWait(() -> {
                try { UIManager.setLookAndFeel(before); } catch (Exception ignored) { }
            });
        }
    }

    @Test
    void newCompanyIsSavedThroughCompanyManager() throws Exception {
        ConfigDialog d = dialog(new HashMap<>(), Tab.COMPANIES);
        SwingUtilities.invokeAndWait(() -> {
            OptionPanes.button(d.companiesPanel, "+" + I18n.get("ksef.company.btn.add")).doClick();
            // The text fields come in the order name, NIP, token, as filled here.
            List<JTextField> f = OptionPanes.all(d.companiesPanel, JTextField.class);
            f.get(0).setText("Alfa");
            f.get(1).setText("7771002006");
            f.get(2).setText("tok");
            OptionPanes.button(d, I18n.get("ksef.btn.save")).doClick();
        });

        assertTrue(d.isSaved());
        KsefConfig saved = null;
        // Looked up by NIP because earlier tests may have left other companies in the database.
        for (KsefConfig c : repo.loadCompanies()) if ("7771002006".equals(c.nip)) saved = c;
        assertEquals("Alfa", saved.displayName);
        assertEquals("tok", saved.token);
        assertTrue(saved.id > 0);
        // CompanyManager holds the same id as the database, so the save went through the manager.
        assertEquals(saved.id, companies.findByNip("7771002006").id);
    }

    @Test
    void cancelLeavesTheCompaniesInUseUnchanged() throws Exception {
        KsefConfig c = new KsefConfig();
        c.nip = "8133004001";
        c.displayName = "Delta";
        c.token = "old";
        // Added straight through CompanyManager, so it is the last company in the list.
        companies.addCompany(c);
        ConfigDialog d = dialog(new HashMap<>(), Tab.COMPANIES);
        SwingUtilities.invokeAndWait(() -> {
            JList<?> list = OptionPanes.all(d.companiesPanel, JList.class).get(0);
            // The last list index selects the company just added.
            list.setSelectedIndex(companies.getCount() - 1);
            // The token is changed and saved inside the panel, then the whole dialog is cancelled;
            // the company in use must keep "old".
            OptionPanes.all(d.companiesPanel, JTextField.class).get(2).setText("new");
            OptionPanes.button(d.companiesPanel, I18n.get("ksef.company.save")).doClick();
            OptionPanes.button(d, I18n.get("ksef.btn.cancel")).doClick();
        });

        assertFalse(d.isSaved());
        assertEquals("old", companies.findByNip("8133004001").token);
    }

    @Test
    void testConnectionAnswersForGoodAndBadToken() throws Exception {
        ConfigDialog d = dialog(new HashMap<>(), Tab.COMPANIES);
        // Fetched once and reused after each add click, so the same field components serve each
        // new entry.
        List<JTextField> f = OptionPanes.all(d.companiesPanel, JTextField.class);
        List<String> answers = new ArrayList<>();
        // The good token runs first, then a wrong one, each in a new entry.
        for (String token : new String[]{TOKEN, "wrong"}) {
            panes.messages.clear();
            SwingUtilities.invokeAndWait(() -> {
                OptionPanes.button(d.companiesPanel, "+" + I18n.get("ksef.company.btn.add")).doClick();
                f.get(1).setText(NIP);
                f.get(2).setText(token);
                OptionPanes.button(d.companiesPanel, I18n.get("ksef.company.test")).doClick();
            });
            // The connection test runs in the background, so the answer is awaited instead of read
            // at once.
            waitFor(() -> !panes.messages.isEmpty());
            answers.add(panes.messages.get(0));
        }
        SwingUtilities.invokeAndWait(d::dispose);
        assertEquals(I18n.format("ksef.company.test.ok.full", NIP), answers.get(0));
        // A failure message starts with the failure text formatted with an empty detail; the error
        // text follows it.
        assertTrue(answers.get(1).startsWith(I18n.format("ksef.company.test.fail.full", NIP, "")), answers.get(1));
    }

    @Test
    void emptyNipIsRefusedByTestConnection() throws Exception {
        ConfigDialog d = dialog(new HashMap<>(), Tab.COMPANIES);
        panes.messages.clear();
        SwingUtilities.invokeAndWait(() -> {
            OptionPanes.button(d.companiesPanel, "+" + I18n.get("ksef.company.btn.add")).doClick();
            // Only the token is filled and the NIP stays empty.
            OptionPanes.all(d.companiesPanel, JTextField.class).get(2).setText(TOKEN);
            OptionPanes.button(d.companiesPanel, I18n.get("ksef.company.test")).doClick();
            d.dispose();
        });
        // The test is refused at once with the missing-data message and nothing else.
        assertEquals(List.of(I18n.get("ksef.company.test.missing")), panes.messages);
    }

    /** A company whose invoices are in the database without their XML (fetched into another file). */
    static FirmSource companyWithoutXml(String nip, String token, List<InvoiceQuery> rows) throws Exception {
        // A separate file per NIP receives the synced rows together with their XML.
        Repository other = new SqliteRepository(dir.resolve("other-" + nip + ".db").toString());
        other.connect();
        KsefApiClient first = new KsefApiClient(token, nip);
        first.authenticate2();
        first.syncWithHwm("2026-11-01T00:00:00+00:00", other, null);
        // Only the rows are copied into the main repository, so there they have no XML, which is
        // the state the repair tab lists.
        rows.addAll(other.loadInvoices(nip));
        other.disconnect();
        assertFalse(rows.isEmpty());
        repo.saveAll(rows, nip);

        KsefConfig cfg = new KsefConfig();
        cfg.nip = nip;
        cfg.token = token;
        // The handle that KsefMonitor.companyWrappers() gives the dialog (package-private in main).
        Constructor<?> handle = Class.forName("main.FirmSyncContext")
                .getDeclaredConstructor(KsefMonitor.class, FirmSyncState.class);
        // Needed because the constructor is not public; the monitor argument is passed as null.
        handle.setAccessible(true);
        return (FirmSource) handle.newInstance(null, new FirmSyncState(cfg));
    }

    @Test
    void repairFetchesTheMissingXmlAndEmptiesTheList() throws Exception {
        List<InvoiceQuery> rows = new ArrayList<>();
        FirmSource firm = companyWithoutXml(NIP, TOKEN, rows);
        // The dialog gets this one company; the repair button starts enabled because its rows lack
        // XML.
        ConfigDialog d = dialog(Collections.singletonMap(NIP, firm), Tab.REPAIR);
        assertTrue(d.allRepairButton.isEnabled());

        SwingUtilities.invokeAndWait(d.allRepairButton::doClick);
        waitFor(() -> !d.running);
        // An empty task on the event thread runs only after earlier queued tasks, so the final UI
        // updates land before the checks.
        SwingUtilities.invokeAndWait(() -> { });

        // Each row now has its XML, the progress bar counts every row, and the disabled button
        // shows nothing is left.
        for (InvoiceQuery q : rows) assertTrue(repo.hasXml(q.ksefNumber), q.ksefNumber);
        assertEquals(rows.size(), d.repairProgress.getValue());
        assertFalse(d.allRepairButton.isEnabled());     // nothing left to repair
        SwingUtilities.invokeAndWait(d::dispose);
    }

    @Test
    void repairAfterTheTrialEndedStartsNoLogin() throws Exception {
        // A second company with its own token, so its rows are new to the main repository.
        String nip = "7771002006";
        List<InvoiceQuery> rows = new ArrayList<>();
        FirmSource firm = companyWithoutXml(nip, "STUB-20261201-BETA-0002|nip-7771002006|stubtoken", rows);
        ConfigDialog d = dialog(Collections.singletonMap(nip, firm), Tab.REPAIR);
        // The previous trial start is saved so the finally block can put it back for later tests.
        String start = AppSettings.getInstance().getString(TrialManager.TRIAL_START_KEY, "");
        // A start TRIAL_DAYS + 1 days ago puts the trial past its end.
        AppSettings.getInstance().setString(TrialManager.TRIAL_START_KEY,
                java.time.LocalDate.now().minusDays(TrialManager.TRIAL_DAYS + 1).toString());
        try {
            panes.messages.clear();
            SwingUtilities.invokeAndWait(d.allRepairButton::doClick);
            // running is still false right after the click, so no repair worker started.
            assertFalse(d.running);                        // no RepairWorker, so no KSeF login
            waitFor(() -> !panes.messages.isEmpty());
            assertEquals(List.of(I18n.get("ksef.trial.expired.msg")), panes.messages);
            // Nothing was repaired: the button stays enabled and no row got its XML.
            assertTrue(d.allRepairButton.isEnabled());     // the list stays
            for (InvoiceQuery q : rows) assertFalse(repo.hasXml(q.ksefNumber), q.ksefNumber);
        } finally {
            AppSettings.getInstance().setString(TrialManager.TRIAL_START_KEY, start);
            SwingUtilities.invokeAndWait(d::dispose);
        }
    }
}
