/*
 * Runs KsefApiClient against the local KSeF stub server, which one static KsefStub started in
 * @BeforeAll serves to all tests; the client finds it through the KsefApiClient.API_URL_KEY system
 * property. Each test gets a new SQLite file in its own @TempDir and an open repository that the
 * client saves rows and XML into. withStub points the property at a second stub with other
 * settings for one test body and points it back afterwards. The clients in those bodies are
 * created after the switch.
 */
package app.solsatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.invoices.InvoiceQuery;
import app.repo.Repository;
import app.repo.SqliteRepository;
import main.SyncJob;

/**
 * KsefApiClient against the KSeF stand-in (stubs/ksef) started in this JVM, saving into the program's
 * SQLite repository on a temporary file.
 */
class KsefApiClientTest
{
    /**
     * The NIP and token that the stub's data accepts.
     */
    static final String NIP = KsefStub.NIP;
    static final String TOKEN = KsefStub.TOKEN;

    static KsefStub stub;
    /**
     * Injected per test instance, so each test starts with an empty database file.
     */
    @TempDir Path dir;
    Repository repo;

    @BeforeAll
    static void startStub() throws Exception
    {
        stub = KsefStub.start(new Properties());
        // Set before any client is built, so every client in this class talks to the local stub.
        System.setProperty(KsefApiClient.API_URL_KEY, stub.url());
    }

    @AfterAll
    static void stopStub() throws Exception
    {
        stub.stop();
        // Cleared after stopping, so later test classes do not pick up the address of a stopped
        // server.
        System.clearProperty(KsefApiClient.API_URL_KEY);
    }

    @BeforeEach
    void openRepository() throws Exception
    {
        // connect() must run before the repository is used.
        repo = new SqliteRepository(dir.resolve("ksef.db").toString());
        repo.connect();
    }

    @AfterEach
    void closeRepository() { repo.disconnect(); }

    @Test
    void loginThenMetadataAndXmlAreSaved() throws Exception
    {
        KsefApiClient c = new KsefApiClient(TOKEN, NIP);
        assertFalse(c.isAuthenticated());
        c.authenticate2();
        assertTrue(c.isAuthenticated());
        assertTrue(c.isTokenValid());

        List<String> progress = new ArrayList<>();
        // The flags are expected to select both Subject1 and Subject2, since both get a high-water
        // mark below.
        c.setSubjectFlags(true, true, false, false);
        // The callback gets index, total and row once per saved invoice, so three rows give three
        // progress entries.
        List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00", repo,
                (i, n, row) -> progress.add(i + "/" + n + " " + row.invoiceNumber));

        assertEquals(3, rows.size());               // 2 issued (VAT + KOR) + 1 received
        assertEquals(3, repo.loadInvoices(NIP).size());
        assertEquals(3, progress.size());
        assertFalse(c.isRateLimited());
        InvoiceQuery received = rows.stream().filter(r -> "ZK/17/11/2026".equals(r.invoiceNumber)).findFirst().get();
        // The received invoice is identified by its number, since row order is not checked.
        assertEquals(InvoiceQuery.ROLE_RECEIVED, received.roleCode);
        assertEquals("9532003009", received.issuerNip);
        assertEquals(650.0, received.netAmount, 0.001);
        assertEquals(762.0, received.grossAmount, 0.001);
        assertEquals("2026-11-20", received.issueDate);          // data_wyst
        assertEquals("2026-12-04", received.dueDate);          // termin_platnosci from the XML
        // The full XML is stored beside the metadata, keyed by KSeF number.
        assertTrue(repo.getXml(received.ksefNumber).contains("<P_2>ZK/17/11/2026</P_2>"));
        assertEquals("KOR", rows.stream().filter(r -> r.isCorrection).findFirst().get().documentKind);
        // After the sync, each fetched subject has a high-water mark.
        assertNotNull(repo.findDate(NIP, "Subject1"));
        assertNotNull(repo.findDate(NIP, "Subject2"));

        // the preview's download: one XML by its KSeF number
        assertTrue(c.downloadXml(received.ksefNumber).contains("Hurtownia Gamma"));
    }

    @Test
    void exportIsDecryptedAndSaved() throws Exception
    {
        KsefApiClient c = new KsefApiClient(TOKEN, NIP);
        // The plain authenticate() is used here; either login path must work for the export.
        c.authenticate();
        SyncJob job = new SyncJob();
        job.nip = NIP;
        job.subjectType = "Subject1";
        // The epoch start makes the job ask for everything of Subject1.
        job.nextFrom = new Date(0);
        // The third argument is left null here.
        ExportResult r = c.fetchSubjectExport(job, repo, null);

        // Two Subject1 invoices, matching the two issued ones of the sync test, with no truncation
        // and both a cursor and a high-water mark returned.
        assertEquals(2, r.invoices.size());
        assertFalse(r.truncated);
        assertNotNull(r.cursor);
        assertNotNull(r.highWaterMark);
        List<InvoiceQuery> saved = repo.loadInvoices(NIP);
        assertEquals(2, saved.size());
        InvoiceQuery vat = saved.stream().filter(q -> "FV/2026/11/001".equals(q.invoiceNumber)).findFirst().get();
        assertTrue(repo.getXml(vat.ksefNumber).contains("<P_2>FV/2026/11/001</P_2>"));
        assertEquals("11102010260000000000000001", vat.bankAccount);   // nr_rachunku from the decrypted XML
    }

    @Test
    void wrongTokenIsRefusedWith401()
    {
        // An unknown token makes authenticate2 throw IllegalStateException with the status in its
        // message, and the client stays unauthenticated.
        KsefApiClient c = new KsefApiClient("not-a-known-token", NIP);
        IllegalStateException e = assertThrows(IllegalStateException.class, c::authenticate2);
        assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
        assertFalse(c.isAuthenticated());
    }

    /**
     * Lets the body throw checked exceptions, which Runnable does not allow.
     */
    interface StubBody { void run() throws Exception; }

    /** Runs body against a second stand-in started with the given settings. */
    static void withStub(Properties settings, StubBody body) throws Exception
    {
        // The second stub starts on its own free port beside the shared one.
        KsefStub other = KsefStub.start(settings);
        System.setProperty(KsefApiClient.API_URL_KEY, other.url());
        try { body.run(); }
        finally
        {
            // Runs even when an assertion fails, so later tests always get the shared stub back.
            System.setProperty(KsefApiClient.API_URL_KEY, stub.url());
            other.stop();
        }
    }

    @Test
    void expiredAccessTokenIsRefreshedOnce() throws Exception
    {
        Properties p = new Properties();
        // Access tokens expire after 1 s, and the sleep below waits 1.5 s so the one obtained at
        // login has certainly expired.
        p.setProperty("accessTokenSeconds", "1");
        withStub(p, () -> {
            KsefApiClient c = new KsefApiClient(TOKEN, NIP);
            c.authenticate2();
            Thread.sleep(1500);                          // the stand-in now answers 401 to this access token
            assertFalse(c.isTokenValid());
            assertTrue(c.isAuthenticated());             // the refresh token still holds
            // The sync still returns all three rows, so the client must refresh the access token
            // and retry.
            List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00", repo, null);
            assertEquals(3, rows.size());
        });
    }

    @Test
    void requestBudgetExceededGives429WithRetryAfter() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("requestBudget", "5");          // login takes exactly 5 requests
        // The budget window is 120 s, which bounds the Retry-After value checked below.
        p.setProperty("budgetWindowSeconds", "120");
        withStub(p, () -> {
            KsefApiClient c = new KsefApiClient(TOKEN, NIP);
            c.authenticate2();
            List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00", repo, null);
            // syncWithHwm reports the limit through state rather than throwing: it returns no rows
            // and sets the rate-limited flag.
            assertTrue(rows.isEmpty());
            assertTrue(c.isRateLimited());
            assertTrue(c.getRateLimitSeconds() > 60 && c.getRateLimitSeconds() <= 120);   // the stand-in's Retry-After, not a default

            SyncJob job = new SyncJob();
            job.nip = NIP;
            job.subjectType = "Subject2";
            // fetchSubjectExport instead throws RateLimitException carrying a positive retry
            // delay.
            RateLimitException rle = assertThrows(RateLimitException.class,
                    () -> c.fetchSubjectExport(job, repo, null));
            assertTrue(rle.retryAfterSeconds > 0);
        });
    }
}
