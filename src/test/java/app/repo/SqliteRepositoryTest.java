/*
 * Runs the SQLite data layer end to end on one database file in a temporary folder, shared by
 * every test through the static repo field. open() points user.home and the db settings of
 * AppConfig.config at that folder before RepositoryFactory.create builds the repository. reopen()
 * disconnects and builds a new one on the same file, so tests can check what survives a restart.
 * Tests write through Repository methods and read back through others, while fingerprint()
 * bypasses the repository with plain JDBC. Each invoice-saving test uses its own company NIP, so
 * its counts do not depend on what other tests saved.
 */
package app.repo;

import static org.junit.jupiter.api.Assertions.*;

import app.auth.AuthService;
import app.auth.Choice;
import app.auth.Company;
import app.auth.PermissionCache;
import app.auth.Permissions;
import app.auth.UserGrant;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import main.AppConfig;
import main.JobStatus;
import main.SyncJob;
import main.SyncMode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQLite data layer against a real database file in a temporary folder, opened through
 * RepositoryFactory with AppConfig.config as the program does at start-up.
 */
class SqliteRepositoryTest {

    /**
     * Company tax numbers that keep the tests' invoices apart; invoice() also puts NIP_A on the
     * own side of every invoice, whichever NIP saveAll files it under.
     */
    static final String NIP_A = "1111111111";
    static final String NIP_B = "2222222222";
    static final String NIP_W = "4444444444";
    static final String NIP_K = "7777777777";

    /**
     * Static because the database outlives single tests; dbFile is the same file that both the
     * repository and fingerprint() open.
     */
    static Path dir;
    static File dbFile;
    static Repository repo;

    @BeforeAll
    static void open() throws Exception {
        // A fresh directory per run, so the first test always sees a database that
        // RepositoryFactory has just created.
        dir = Files.createTempDirectory("ksef-repo-test");
        // AppConfig.getUserDir (backups) lives under user.home when APPDATA is not set.
        System.setProperty("user.home", dir.toString());
        // Kept as a File so fingerprint() can open a second JDBC connection on exactly the path
        // the repository uses.
        dbFile = dir.resolve("ksef.db").toFile();
        // Both settings must be in AppConfig.config before create() runs, and they stay there,
        // because reopen() reads the same object again.
        AppConfig.config.setProperty("db.mode", "sqlite");
        AppConfig.config.setProperty("db.sqlite.path", dbFile.getAbsolutePath());
        // The static field is replaced by reopen(), so tests must always go through repo and never
        // keep their own reference.
        repo = RepositoryFactory.create(AppConfig.config);
    }

    @AfterAll
    static void close() {
        // repo stays null if open() failed before create() returned, and calling disconnect on it
        // would hide the original error.
        if (repo != null) repo.disconnect();
    }

    /**
     * Disconnecting first lets the new repository run its start-up work on an existing file; the
     * first test expects that work to change no counts and not the schema version.
     */
    static Repository reopen() throws Exception {
        repo.disconnect();
        repo = RepositoryFactory.create(AppConfig.config);
        return repo;
    }

    /**
     * Builds a fully filled invoice row: role 1 makes NIP_A the issuer and a "Klient" the buyer,
     * role 0 makes a supplier named after the KSeF number the issuer. Month is the first seven
     * characters of issueDate, for example "2026-03-05" gives "2026-03", and gross is net plus
     * VAT, for example 100 + 23 = 123. A null ksef still builds a row, with invoiceNumber
     * "FV/null".
     */
    static InvoiceQuery invoice(String ksef, int role, String issueDate, double net, double vat) {
        InvoiceQuery q = new InvoiceQuery();
        q.ksefNumber = ksef;
        q.invoiceNumber = "FV/" + ksef;
        q.issueDate = issueDate;
        q.ksefDate = issueDate + "T10:00:00";
        q.month = issueDate.substring(0, 7);
        q.roleCode = role;
        // The names carry the KSeF number, which lets the search test find B-1 by its buyer name
        // "Klient B-1".
        q.issuerName = role == 1 ? "Firma A" : "Dostawca " + ksef;
        q.issuerNip = role == 1 ? NIP_A : "5555555555";
        q.recipientName = role == 1 ? "Klient " + ksef : "Firma A";
        q.recipientNip = role == 1 ? "6666666666" : NIP_A;
        q.netAmount = net;
        q.vatAmount = vat;
        q.grossAmount = net + vat;
        q.currency = "PLN";
        q.documentKind = "VAT";
        q.formCode = "FA(3)";
        q.dueDate = "2026-04-30";
        q.bankAccount = "PL61109010140000071219812874";
        q.paymentForm = "6";
        return q;
    }

    /** Row counts of every table plus the schema version. */
    static Map<String, Integer> fingerprint() throws Exception {
        // TreeMap keeps keys sorted, so a failed comparison prints the tables in name order.
        Map<String, Integer> m = new TreeMap<>();
        // A separate connection beside the repository's own, so the counts come from the file
        // itself and not from repository methods that could hide rows.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
             Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            // Views are listed too, and internal SQLite tables appear here if the schema created
            // them, so every table is counted.
            try (ResultSet rs = st.executeQuery("SELECT name FROM sqlite_master WHERE type IN ('table','view')")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String t : tables) {
                // COUNT(*) always returns exactly one row, so an empty table gives 0 and not a
                // missing key.
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + t)) {
                    m.put(t, rs.getInt(1));
                }
            }
            // The leading # keeps this key apart from any table name; -1 marks a version table
            // with no row.
            try (ResultSet rs = st.executeQuery("SELECT version FROM app_schema_version")) {
                m.put("#version", rs.next() ? rs.getInt(1) : -1);
            }
        }
        return m;
    }

    @Test
    void newDatabaseHasSchemaSeedsAndAdminAndReopeningChangesNothing() throws Exception {
        // Taken before any login, so the comparison after reopen() covers everything the start-up
        // created.
        Map<String, Integer> first = fingerprint();
        assertEquals(4, first.get("#version"), "fresh database starts at the latest schema version");
        assertTrue(first.get("ksef_def_waluty") > 0);
        assertTrue(first.get("app_dictionaries") > 0, "workflow dictionaries seeded");

        // A fresh database is expected to hold an admin account with this password, and logging in
        // fills the PermissionCache singleton with admin rights.
        Company admin = new AuthService(repo).login("admin", "admin");
        assertNotNull(admin);
        assertTrue(PermissionCache.getInstance().isAdmin());
        // A wrong password gives null rather than an exception.
        assertNull(new AuthService(repo).login("admin", "wrong"));

        // Reopening an existing file must add no seed rows twice and must not bump the version:
        // every count and the version must match.
        reopen();
        assertEquals(first, fingerprint());
    }

    @Test
    void savedInvoicesComeBackFilteredSortedPagedAndInTotals() throws Exception {
        // NIP_A gets two March invoices (one issued, 123 gross; one received, 246 gross) and one
        // from February.
        repo.saveAll(Arrays.asList(
                invoice("A-1", 1, "2026-03-05", 100, 23),
                invoice("A-2", 0, "2026-03-10", 200, 46),
                invoice("A-3", 0, "2026-02-01", 50, 11.5)), NIP_A);
        // B-1 is filed under NIP_B even though invoice() names NIP_A as its issuer, so the NIP
        // filters below select by the saving NIP.
        repo.saveAll(Arrays.asList(invoice("B-1", 1, "2026-03-07", 1000, 230)), NIP_B);

        ImportFilter f = new ImportFilter();
        f.companyNip = NIP_A;
        // All three NIP_A rows, across both months; none of NIP_B's.
        assertEquals(3, repo.countInvoices(f));
        f.month = "2026-03";
        // The month filter drops A-3 from February.
        assertEquals(2, repo.countInvoices(f));
        f.sortColumn = 11;              // kwota_brutto
        f.sortAscending = false;
        // With one row per page, the last argument 0 and then 1 steps through the two March rows
        // in descending gross order: 246 (A-2) first, then 123 (A-1).
        List<InvoiceQuery> page = repo.loadInvoicesPage(f, 1, 0);
        assertEquals(1, page.size());
        InvoiceQuery top = page.get(0);
        assertEquals("A-2", top.ksefNumber);
        // firmNip comes back as the NIP passed to saveAll, while the other fields round-trip as
        // invoice() set them.
        assertEquals(NIP_A, top.firmNip);
        assertEquals("2026-03-10", top.issueDate);
        assertEquals(246.0, top.grossAmount, 0.001);
        assertEquals("Dostawca A-2", top.issuerName);
        assertEquals("PL61109010140000071219812874", top.bankAccount);
        assertEquals("VAT", top.documentKind);
        assertEquals(0, top.roleCode);
        assertEquals("A-1", repo.loadInvoicesPage(f, 1, 1).get(0).ksefNumber);

        // Only A-1 has roleCode 1, so direction 1 leaves one March row.
        f.direction = 1;
        assertEquals(1, repo.countInvoices(f));
        ImportFilter search = new ImportFilter();
        // The lowercase text still finds "Klient B-1", so the test expects matching to ignore
        // case; allowedNips limits the search to rows filed under those NIPs.
        search.searchText = "klient b-1";
        search.allowedNips = new HashSet<>(Arrays.asList(NIP_A, NIP_B));
        assertEquals(Arrays.asList("B-1"), ksefNumbers(repo.loadInvoicesByFilter(search)));
        // B-1 is filed under NIP_B, so allowing only NIP_A hides it.
        search.allowedNips = new HashSet<>(Arrays.asList(NIP_A));
        assertTrue(repo.loadInvoicesByFilter(search).isEmpty());

        // The first summary for NIP_A is March, so the test expects the newest month first.
        InvoiceSummary march = repo.getFirmMonthStats().get(NIP_A).get(0);
        assertEquals("2026-03", march.month);
        // Totals add A-1 and A-2: net 100 + 200 = 300, VAT 23 + 46 = 69, gross 123 + 246 = 369,
        // split by role into one issued and one received.
        assertEquals(2, march.invoiceCount);
        assertEquals(300.0, march.netTotal, 0.001);
        assertEquals(69.0, march.vatTotal, 0.001);
        assertEquals(369.0, march.grossTotal, 0.001);
        assertEquals(1, march.issuedCount);
        assertEquals(123.0, march.issuedGross, 0.001);
        assertEquals(1, march.receivedCount);
        assertEquals(246.0, march.receivedGross, 0.001);
        // Per-NIP sums as an array: index 0 holds the invoice count, index 3 the gross total, 1000
        // + 230 = 1230 for B-1.
        double[] sums = repo.getFirmSums().get(NIP_B);
        assertEquals(1, sums[0], 0.001);
        assertEquals(1230.0, sums[3], 0.001);
        // countByCompany ignores the month and counts all three NIP_A rows.
        assertEquals(3, repo.countByCompany(NIP_A));
    }

    @Test
    void aBatchRolledBackAfterAddingACurrencyLeavesLaterSavesWorking() {
        String nip = "9999999999";
        // The currency is set to NOK, which this batch is the first to use.
        InvoiceQuery nok = invoice("N-1", 0, "2026-05-04", 10, 2.3);
        nok.currency = "NOK";
        // the second invoice has no KSeF number, which the table requires: the batch rolls back
        repo.saveAll(Arrays.asList(nok, invoice(null, 0, "2026-05-05", 1, 0)), nip);
        // Nothing is kept, not even the valid first invoice: the whole batch rolls back together.
        assertEquals(0, repo.countByCompany(nip));
        // Saving the same NOK invoice alone must now succeed, so the rolled-back currency row must
        // not be assumed to exist.
        repo.saveAll(Arrays.asList(nok), nip);
        assertEquals(1, repo.countByCompany(nip));
    }

    @Test
    void workflowMarksAndNoteSurviveARefetch() {
        repo.saveAll(Arrays.asList(invoice("W-1", 0, "2026-01-15", 10, 2.3)), NIP_W);
        // Sets status 2, assignee 1, category 3 and a note on W-1 of NIP_W, the values read back
        // below.
        repo.updateUserFieldsForCompany("W-1", NIP_W, 2, 1, 3, "zapłacone gotówką");
        // the same invoice fetched again must not reset the user's marks
        repo.saveAll(Arrays.asList(invoice("W-1", 0, "2026-01-15", 10, 2.3)), NIP_W);

        // Read back after the second save; each user field must still hold what was set before it.
        InvoiceQuery row = find(repo.loadInvoices(NIP_W), "W-1");
        assertEquals(2, row.statusIndex);
        assertEquals(1, row.assigneeIndex);
        assertEquals(3, row.categoryIndex);
        assertEquals("zapłacone gotówką", row.note);
        // countNew counts only rows not yet stored for the NIP: the stored W-1 gives 0, the unseen
        // W-2 gives 1.
        assertEquals(0, repo.countNew(Arrays.asList(row), NIP_W), "known invoice is not new");
        assertEquals(1, repo.countNew(Arrays.asList(invoice("W-2", 0, "2026-01-16", 1, 0)), NIP_W));
    }

    @Test
    void syncJobsCyclesAndLocks() {
        String nip = "3333333333";
        // touch is expected to create the sync entries for both subjects; Subject1 starts READY.
        repo.touch(nip, new Date());
        SyncJob job = repo.findEntry(nip, "Subject1");
        assertNotNull(job);
        assertEquals(JobStatus.READY, job.status);
        // The null arguments leave the other job fields unset; the message records the failure
        // text.
        repo.updateJobStatus(nip, "Subject2", JobStatus.ERROR, null, null, "HTTP 500");
        assertEquals(JobStatus.ERROR, repo.findEntry(nip, "Subject2").status);
        // the last fetch time is written beside each subject's high-water mark, not over it
        Date hwm = new Date(1_780_000_000_000L);
        repo.setDateFor(nip, "Subject2", hwm);
        // Written after the high-water mark; findDate must still return the mark and not this
        // time.
        repo.setLastFetch(nip, new Date());
        assertEquals(hwm, repo.findDate(nip, "Subject2"));

        java.util.Set<String> keys = new HashSet<>(Arrays.asList(nip + "/Subject1", nip + "/Subject2"));
        // Keys are "nip/subject"; only Subject1 counts, because Subject2 is in ERROR.
        assertEquals(1, repo.countEligibleJobs(keys));
        long cycle = repo.createCycle(SyncMode.LIVE);
        // The cycle takes the one eligible job, and its ready list then holds Subject1.
        assertEquals(1, repo.assignJobsToCycle(cycle, SyncMode.LIVE, keys));
        assertEquals("Subject1", ((SyncJob) repo.getCycleReadyJobs(cycle, 10).get(0)).subjectType);

        // per-NIP fetch lock: one holder at a time
        assertTrue(repo.acquireFetchLock(nip, "hostA:1", 90));
        // A refused acquire does not change the holder, which the heartbeat and getFetchLock calls
        // confirm.
        assertFalse(repo.acquireFetchLock(nip, "hostB:2", 90));
        assertTrue(repo.heartbeatFetchLock(nip, "hostA:1"));
        assertEquals("hostA:1", repo.getFetchLock(nip).owner);
        repo.releaseFetchLock(nip, "hostA:1");
        assertTrue(repo.acquireFetchLock(nip, "hostB:2", 90));

        // worker lock; lease times are read back as the instants SQLite wrote (UTC)
        TimeZone tz = TimeZone.getDefault();
        // A default zone other than UTC makes any misread lease time shift by one or two hours,
        // which the 30 to 46 second window below would catch; the finally block restores the
        // previous zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            // After these calls the worker lock must read as held by hostA, so the second call did
            // not take it over.
            assertTrue(repo.hasPair("hostA:1", "hostA"));
            assertFalse(repo.hasPair("hostB:2", "hostB"));
            InvoiceRecord lock = repo.getWorkerLockInfo();
            assertEquals("hostA", lock.holder);
            assertTrue(lock.isHeld());
            assertEquals("hostA:1", lock.ownerId, "owner id, which FetchScheduler compares with its own");
            // With a lease of about 45 s, the remaining time must lie between 30,000 and 46,000
            // ms; a one-hour zone error would be off by 3,600,000 ms.
            long leaseLeft = lock.leaseUntil.getTime() - System.currentTimeMillis();
            assertTrue(leaseLeft > 30_000 && leaseLeft <= 46_000, "lease ~45 s ahead: " + leaseLeft);
            // Releasing by the owner id clears the lock, so isHeld turns false.
            repo.releaseWorkerLock("hostA:1");
            assertFalse(repo.getWorkerLockInfo().isHeld());
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    void nonAdminSeesOnlyCompaniesOfItsGroups() {
        KsefConfig a = company(NIP_A, "Firma A");
        KsefConfig b = company(NIP_B, "Firma B");
        // Both companies must get a positive generated id, which the grant below refers to.
        a.id = repo.insertCompany(a, 0);
        b.id = repo.insertCompany(b, 1);
        assertTrue(a.id > 0);

        int group = repo.insertGroup("Księgowość");
        // The password is stored as md5Hex of the plain text; login with the plain text succeeds,
        // so it hashes the same way.
        int user = repo.insertUser("jan", AuthService.md5Hex("tajne"), "Jan Kowalski");
        repo.setUserGroups(user, Arrays.asList(group));
        UserGrant grant = new UserGrant();
        grant.companyId = a.id;
        grant.permission = Permissions.RECEIVED;
        // The group gets only the RECEIVED permission, and only on company A.
        repo.setPermissionsForGroup(group, Arrays.asList(grant));

        List<Choice> groups = repo.getGroupsForUser(user);
        assertEquals("Księgowość", groups.get(0).label);
        // A group created by insertGroup is not a system group.
        assertFalse(groups.get(0).isSystem);

        // Logging in as this user replaces the admin rights left in the PermissionCache singleton
        // with the group's grants.
        assertNotNull(new AuthService(repo).login("jan", "tajne"));
        PermissionCache pc = PermissionCache.getInstance();
        assertFalse(pc.isAdmin());
        assertTrue(pc.hasAnyPermission(NIP_A));
        assertTrue(pc.canReceive(NIP_A));
        assertFalse(pc.canIssue(NIP_A));
        assertFalse(pc.hasAnyPermission(NIP_B));

        // The last argument false marks the user inactive, and login then returns null even with
        // the right password.
        repo.updateUser(user, AuthService.md5Hex("tajne"), "Jan Kowalski", false);
        assertNull(new AuthService(repo).login("jan", "tajne"), "inactive user cannot log in");
    }

    @Test
    void backupThenRestore() throws Exception {
        repo.saveAll(Arrays.asList(invoice("K-1", 1, "2025-12-01", 1, 0)), NIP_K);
        reopen();   // closing checkpoints the WAL, so the backup's data is in its main file
        // The backup lands under the temporary folder because user.home was redirected in open().
        File backup = DatabaseBackup.createBackup();
        assertTrue(backup.getParentFile().toPath().startsWith(dir), backup.toString());
        // K-2 exists only after the backup, so the restore must drop it.
        repo.saveAll(Arrays.asList(invoice("K-2", 1, "2025-12-02", 1, 0)), NIP_K);

        // The repository is reopened after the restore, so it reads the restored file and not
        // state from before.
        DatabaseBackup.restoreFrom(backup);
        reopen();
        List<String> numbers = ksefNumbers(repo.loadInvoices(NIP_K));
        assertTrue(numbers.contains("K-1"));
        assertFalse(numbers.contains("K-2"));
    }

    /**
     * Only the fields that insertCompany is given in this test; the token is a placeholder value.
     */
    static KsefConfig company(String nip, String name) {
        KsefConfig c = new KsefConfig();
        c.nip = nip;
        c.displayName = name;
        c.token = "t";
        c.fetchFrom = "2026-01-01";
        return c;
    }

    /**
     * Returns null when the number is absent, so a missing row fails the test at its first field
     * access.
     */
    static InvoiceQuery find(List<InvoiceQuery> list, String ksef) {
        for (InvoiceQuery q : list) if (ksef.equals(q.ksefNumber)) return q;
        return null;
    }

    /**
     * Keeps the list order, though the tests only compare as a set or a one-element list.
     */
    static List<String> ksefNumbers(List<InvoiceQuery> list) {
        List<String> out = new ArrayList<>();
        for (InvoiceQuery q : list) out.add(q.ksefNumber);
        return out;
    }
}
