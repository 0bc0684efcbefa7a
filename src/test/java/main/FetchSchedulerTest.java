package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.invoices.FirmSyncState;
import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import license.TrialManager;

/** The background sync: FetchScheduler with the SQLite repository against the KSeF stand-in (stubs/ksef). */
class FetchSchedulerTest
{
    static final String NIP = "5261040828";

    @TempDir Path tmp;
    Class<?> stubClass;
    Object stub;
    Repository repo;
    FetchScheduler scheduler;

    @BeforeEach
    void setUp() throws Exception
    {
        Path out = Files.createDirectories(tmp.resolve("stub-classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.toString(), "stubs/ksef/KsefStubServer.java"));
        stubClass = new URLClassLoader(new URL[]{out.toUri().toURL()}).loadClass("KsefStubServer");
        stub = stubClass.getMethod("start", int.class, Path.class, Properties.class)
                .invoke(null, 0, Paths.get("stubs/ksef/data"), new Properties());
        System.setProperty("ksef.api.url", "http://localhost:" + stubClass.getMethod("port").invoke(stub) + "/v2");

        Properties p = new Properties();
        p.setProperty("db.mode", "sqlite");
        p.setProperty("db.sqlite.path", tmp.resolve("ksef.db").toString());
        repo = RepositoryFactory.create(p);

        KsefConfig cfg = new KsefConfig();
        cfg.nip = NIP;
        cfg.token = "STUB-20261201-ALFA-0001|nip-5261040828|stubtoken";
        cfg.displayName = "Alfa";
        Map<String, FirmSyncState> firms = new LinkedHashMap<>();
        firms.put(NIP, new FirmSyncState(cfg));
        scheduler = new FetchScheduler(repo, firms);
        scheduler.initFirm(NIP, new GregorianCalendar(2026, 9, 1).getTime());
    }

    @AfterEach
    void tearDown() throws Exception
    {
        scheduler.shutdown();
        repo.disconnect();
        stubClass.getMethod("stop").invoke(stub);
        System.clearProperty("ksef.api.url");
    }

    /** Ticks like the main window's timer until the company has n invoices with XML (at most maxTicks). */
    List<InvoiceQuery> tickUntil(int n, int maxTicks) throws InterruptedException
    {
        List<InvoiceQuery> rows = repo.loadInvoices(NIP);
        for (int i = 0; i < maxTicks && (rows.size() < n || !rows.stream().allMatch(r -> repo.existsRow(r.ksefNumber))); i++)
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
        List<InvoiceQuery> rows = tickUntil(3, 30);
        assertEquals(3, rows.size());                 // issued VAT + KOR, received
        assertTrue(rows.stream().allMatch(r -> repo.existsRow(r.ksefNumber)));
        assertEquals(JobKind.LIVE, repo.findEntry(NIP, "Subject1").kind);
        assertTrue(repo.lastModified(NIP) != null);   // the status bar's "last sync"
    }

    @Test
    void expiredTrialFetchesNothing() throws Exception
    {
        AppSettings.getInstance().setString(TrialManager.TRIAL_START_KEY, "2020-01-01");
        assertTrue(TrialManager.isTrialExpired());
        List<InvoiceQuery> rows = tickUntil(1, 4);
        assertEquals(0, rows.size());
    }
}
