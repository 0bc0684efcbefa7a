/*
 * Runs the background fetch end to end. Each test starts a fresh KSeF stub, points ksef.api.url at
 * it, opens SQLite in a JUnit temporary directory, and registers one company with the stub's tax
 * number and token. tickUntil calls tick repeatedly and checks the repository between ticks, so a
 * test waits only as long as the fetch needs. One test expects the company's invoices with XML
 * once the trial has started; the other stores an old trial start and expects nothing. tearDown
 * closes everything in reverse order of setup.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.invoices.FirmSyncState;
import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import app.solsatra.KsefStub;
import license.TrialManager;

/** The background sync: FetchScheduler with the SQLite repository against the KSeF stand-in (stubs/ksef). */
class FetchSchedulerTest
{
    static final String NIP = KsefStub.NIP;

    @TempDir Path tmp;
    KsefStub stub;
    Repository repo;
    FetchScheduler scheduler;

    @BeforeEach
    void setUp() throws Exception
    {
        stub = KsefStub.start(new Properties());
        // A system property outlives the test, so tearDown clears it again.
        System.setProperty("ksef.api.url", stub.url());

        Properties p = new Properties();
        p.setProperty("db.mode", "sqlite");
        p.setProperty("db.sqlite.path", tmp.resolve("ksef.db").toString());
        repo = RepositoryFactory.create(p);

        KsefConfig cfg = new KsefConfig();
        cfg.nip = NIP;
        cfg.token = KsefStub.TOKEN;
        cfg.displayName = "Alfa";
        // Firms are keyed by tax number, and the scheduler receives this map together with the
        // repository.
        Map<String, FirmSyncState> firms = new LinkedHashMap<>();
        firms.put(NIP, new FirmSyncState(cfg));
        scheduler = new FetchScheduler(repo, firms);
        scheduler.initFirm(NIP, new GregorianCalendar(2026, 9, 1).getTime());
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // The scheduler is shut down before the repository it writes to is disconnected.
        scheduler.shutdown();
        repo.disconnect();
        stub.stop();
        System.clearProperty("ksef.api.url");
    }

    /** Ticks like the main window's timer until the company has n invoices with XML (at most maxTicks). */
    List<InvoiceQuery> tickUntil(int n, int maxTicks) throws InterruptedException
    {
        List<InvoiceQuery> rows = repo.loadInvoices(NIP);
        // Keeps ticking while there are fewer than n rows or any row lacks XML, for at most
        // maxTicks ticks. Each tick is followed by a 500 ms wait, so 30 ticks take up to about 15
        // seconds. The last rows are returned even if the goal was not met, so the caller's
        // asserts show the real state.
        for (int i = 0; i < maxTicks && (rows.size() < n || !rows.stream().allMatch(r -> repo.hasXml(r.ksefNumber))); i++)
        {
            scheduler.tick();
            Thread.sleep(500);
            rows = repo.loadInvoices(NIP);
        }
        return rows;
    }

    @Test
    void oneCycleBringsTheCompanysInvoicesWithXml() throws Exception
    {
        TrialManager.ensureStarted();
        // Three invoices expected, with up to 30 ticks allowed.
        List<InvoiceQuery> rows = tickUntil(3, 30);
        assertEquals(3, rows.size());                 // issued VAT + KOR, received
        assertTrue(rows.stream().allMatch(r -> repo.hasXml(r.ksefNumber)));
        // The entry for Subject1 must be of kind LIVE after the cycle.
        assertEquals(JobKind.LIVE, repo.findEntry(NIP, "Subject1").kind);
        assertTrue(repo.getLastFetch(NIP) != null);   // the status bar's "last sync"
    }

    @Test
    void expiredTrialFetchesNothing() throws Exception
    {
        // An old stored trial start makes the trial count as expired.
        AppSettings.getInstance().setString(TrialManager.TRIAL_START_KEY, "2020-01-01");
        assertTrue(TrialManager.isTrialExpired());
        // Zero rows is always below n = 1, so all 4 ticks run before the count is checked.
        List<InvoiceQuery> rows = tickUntil(1, 4);
        assertEquals(0, rows.size());
    }
}
