package app.solsatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.invoices.InvoiceQuery;
import app.repo.Repository;
import main.SyncJob;

/** KsefApiClient against the KSeF stand-in (stubs/ksef) started in this JVM on a free localhost port. */
class KsefApiClientTest
{
    static final String NIP = "5261040828";
    static final String TOKEN = "STUB-20261201-ALFA-0001|nip-5261040828|stubtoken";
    static final Path DATA = Paths.get("stubs/ksef/data");

    @TempDir static Path tmp;
    static Class<?> stubClass;
    static Object stub;

    @BeforeAll
    static void startStub() throws Exception
    {
        Path out = Files.createDirectories(tmp.resolve("stub-classes"));
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.toString(), "stubs/ksef/KsefStubServer.java");
        assertEquals(0, rc, "stand-in compiles");
        stubClass = new URLClassLoader(new URL[]{out.toUri().toURL()}).loadClass("KsefStubServer");
        stub = startStub(new Properties());
        System.setProperty(KsefApiClient.API_URL_KEY, "http://localhost:" + port(stub) + "/v2");
    }

    @AfterAll
    static void stopStub() throws Exception
    {
        stubClass.getMethod("stop").invoke(stub);
        System.clearProperty(KsefApiClient.API_URL_KEY);
    }

    static Object startStub(Properties p) throws Exception
    {
        return stubClass.getMethod("start", int.class, Path.class, Properties.class).invoke(null, 0, DATA, p);
    }

    static int port(Object s) throws Exception { return (Integer) stubClass.getMethod("port").invoke(s); }

    /** Repository that keeps what the client saves (rows, XML, high-water marks). */
    static Repository repo(List<InvoiceQuery> rows, Map<String, String> xml, Map<String, Date> hwm)
    {
        return (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(), new Class<?>[]{Repository.class},
                (p, m, a) -> {
                    switch (m.getName())
                    {
                        case "saveAll": rows.addAll((List<InvoiceQuery>) a[0]); return null;
                        case "store": xml.put((String) a[0], (String) a[2]); return null;
                        case "existsRow": return xml.containsKey(a[0]);
                        case "findDate": return hwm.get(a[1]);
                        case "setDateFor": hwm.put((String) a[1], (Date) a[2]); return null;
                        default: return m.getReturnType() == boolean.class ? false
                                : m.getReturnType() == int.class ? 0 : null;
                    }
                });
    }

    @Test
    void loginThenMetadataPagesAndXmlAreSaved() throws Exception
    {
        KsefApiClient c = new KsefApiClient(TOKEN, NIP);
        assertFalse(c.isAuthenticated());
        c.authenticate2();
        assertTrue(c.isAuthenticated());
        assertTrue(c.isTokenValid());

        List<InvoiceQuery> saved = new ArrayList<>();
        Map<String, String> xml = new HashMap<>();
        Map<String, Date> hwm = new HashMap<>();
        List<String> progress = new ArrayList<>();
        c.setSubjectFlags(true, true, false, false);
        List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00", repo(saved, xml, hwm),
                (i, n, row) -> progress.add(i + "/" + n + " " + row.invoiceNumber));

        assertEquals(3, rows.size());               // 2 issued (VAT + KOR) + 1 received
        assertEquals(3, saved.size());
        assertEquals(3, progress.size());
        assertFalse(c.isRateLimited());
        InvoiceQuery received = saved.stream().filter(r -> "ZK/17/11/2026".equals(r.invoiceNumber)).findFirst().get();
        assertEquals(InvoiceQuery.ROLE_RECEIVED, received.roleCode);
        assertEquals("9532003009", received.issuerNip);
        assertEquals(650.0, received.netAmount, 0.001);
        assertEquals(762.0, received.grossAmount, 0.001);
        assertEquals("2026-11-20", received.buyerNip);          // data_wyst
        assertEquals("2026-12-04", received.dateFrom);          // termin_platnosci from the XML
        assertTrue(xml.get(received.ksefNumber).contains("<P_2>ZK/17/11/2026</P_2>"));
        InvoiceQuery correction = saved.stream().filter(r -> r.isCorrection).findFirst().get();
        assertEquals("KOR", correction.documentKind);
        assertNotNull(hwm.get("Subject1"));
        assertNotNull(hwm.get("Subject2"));

        // the preview's download: one XML by its KSeF number
        assertTrue(c.downloadXml(received.ksefNumber).contains("Hurtownia Gamma"));
    }

    @Test
    void exportIsDecryptedAndSaved() throws Exception
    {
        KsefApiClient c = new KsefApiClient(TOKEN, NIP);
        c.authenticate();
        SyncJob job = new SyncJob();
        job.name = NIP;
        job.scope = "Subject1";
        job.nextFrom = new Date(0);
        List<InvoiceQuery> saved = new ArrayList<>();
        Map<String, String> xml = new HashMap<>();
        ExportResult r = c.fetchSubjectExport(job, repo(saved, xml, new HashMap<>()), null);

        assertEquals(2, r.invoices.size());
        assertFalse(r.truncated);
        assertNotNull(r.cursor);
        assertNotNull(r.highWaterMark);
        assertEquals(2, xml.size());
        assertTrue(xml.values().stream().anyMatch(x -> x.contains("<P_2>FV/2026/11/001</P_2>")));
        assertEquals("11102010260000000000000001", saved.get(0).dateTo);   // nr_rachunku from the decrypted XML
    }

    @Test
    void wrongTokenIsRefusedWith401()
    {
        KsefApiClient c = new KsefApiClient("not-a-known-token", NIP);
        IllegalStateException e = assertThrows(IllegalStateException.class, c::authenticate2);
        assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
        assertFalse(c.isAuthenticated());
    }

    interface StubBody { void run() throws Exception; }

    /** Runs body against a second stand-in started with the given settings. */
    static void withStub(Properties settings, StubBody body) throws Exception
    {
        Object other = startStub(settings);
        String before = System.getProperty(KsefApiClient.API_URL_KEY);
        System.setProperty(KsefApiClient.API_URL_KEY, "http://localhost:" + port(other) + "/v2");
        try { body.run(); }
        finally
        {
            System.setProperty(KsefApiClient.API_URL_KEY, before);
            stubClass.getMethod("stop").invoke(other);
        }
    }

    @Test
    void expiredAccessTokenIsRefreshedOnce() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("accessTokenSeconds", "1");
        withStub(p, () -> {
            KsefApiClient c = new KsefApiClient(TOKEN, NIP);
            c.authenticate2();
            Thread.sleep(1500);                          // the stand-in now answers 401 to this access token
            assertFalse(c.isTokenValid());
            assertTrue(c.isAuthenticated());             // the refresh token still holds
            List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00",
                    repo(new ArrayList<>(), new HashMap<>(), new HashMap<>()), null);
            assertEquals(3, rows.size());
        });
    }

    @Test
    void requestBudgetExceededGives429WithRetryAfter() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("requestBudget", "5");          // login takes exactly 5 requests
        p.setProperty("budgetWindowSeconds", "120");
        withStub(p, () -> {
            KsefApiClient c = new KsefApiClient(TOKEN, NIP);
            c.authenticate2();
            List<InvoiceQuery> rows = c.syncWithHwm("2026-11-01T00:00:00+00:00",
                    repo(new ArrayList<>(), new HashMap<>(), new HashMap<>()), null);
            assertTrue(rows.isEmpty());
            assertTrue(c.isRateLimited());
            assertTrue(c.getRateLimitSeconds() > 0 && c.getRateLimitSeconds() <= 120);

            SyncJob job = new SyncJob();
            job.name = NIP;
            job.scope = "Subject2";
            RateLimitException rle = assertThrows(RateLimitException.class,
                    () -> c.fetchSubjectExport(job, repo(new ArrayList<>(), new HashMap<>(), new HashMap<>()), null));
            assertTrue(rle.retryAfterSeconds > 0);
        });
    }
}
