/*
 * Defines the storage contract behind the application: invoices and their XML, fetch and worker
 * locks, sync jobs grouped into cycles, KSeF dictionaries, companies, users, groups and grants,
 * and backend details. RepositoryFactory builds one implementation, calls connect before handing
 * it out, and keeps it as the shared instance. AuthService chains findUserByCredentials,
 * getGroupsForUser and getPermissionsForGroup to fill PermissionCache. DictionaryCache.refresh
 * reads loadKsefDict and loadFaSchemas and treats an empty map as no data. DatabaseBackup compares
 * getVersion with "SQLite" and calls disconnect before overwriting the file.
 */
package app.repo;

import app.auth.Choice;
import app.auth.Company;
import app.auth.UserGrant;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import main.JobKind;
import main.JobStatus;
import main.SyncJob;
import main.SyncMode;

/**
 * Warstwa dostępu do danych KSeF Monitor.
 *
 * Wybierana przez {@link RepositoryFactory} na podstawie
 * {@code db.mode} w config.properties:
 *   - "sqlite" → SqliteRepository
 *   - "mssql"  → MssqlInvoiceRepo
 */
public interface Repository {

    // ── Lifecycle ──────────────────────────────────────────────────────────

    void connect() throws ClassNotFoundException, SQLException;
    /**
     * DatabaseBackup.restoreFrom calls this before replacing the SQLite file and swallows any
     * exception it throws.
     */
    void disconnect();

    // ── Faktury ────────────────────────────────────────────────────────────

    List<InvoiceQuery> loadInvoices(String nip);

    List<InvoiceQuery> loadInvoicesByPeriod(String nip, String from, String to);

    List<InvoiceQuery> loadInvoicesByFilter(ImportFilter filter);

    List<InvoiceQuery> loadInvoicesPage(ImportFilter filter, int limit, int offset);

    int countInvoices(ImportFilter filter);

    Map<String, List<InvoiceSummary>> getFirmMonthStats();

    Map<String, double[]> getFirmSums();

    int countByCompany(String nip);

    int countXml(String nip);

    Set<String> getKsefNrs(String nip);

    void saveInvoice(InvoiceQuery invoice, String nip);

    void saveAll(List<InvoiceQuery> invoices, String nip);

    void saveInvoiceMeta(String ksefNumber, int statusIndex, int assigneeIndex, String note);

    void saveInvoiceStatus(String ksefNumber, int statusIndex, int assigneeIndex, int categoryIndex, String note);

    void clampDictIndices(int statusCount, int assigneeCount, int categoryCount);

    void remapDictIndices(int[] statusRemap, int[] assigneeRemap, int[] categoryRemap);

    void updateUserFieldsForCompany(String ksefNumber, String nip, int statusIndex, int assigneeIndex, int categoryIndex, String note);

    int countNew(List<InvoiceQuery> invoices, String nip);

    // ── Wartości według klucza ─────────────────────────────────────────────

    String getXml(String key);

    void saveXml(String ksefNumber, String nip, String xml);

    boolean hasXml(String ksefNumber);

    int countMissingXml(String nip);

    Date getLastFetch(String key);

    void touch(String key, Date date);

    void bumpWatermark(String key);

    Date findDate(String nip, String subject);

    void setDateFor(String nip, String subject, Date point);

    boolean acquireFetchLock(String nip, String owner, int staleAfterSeconds);

    boolean heartbeatFetchLock(String nip, String owner);

    void releaseFetchLock(String nip, String owner);

    /**
     * Returns the lock as an InvoiceRef carrying owner, lock time and heartbeat time.
     */
    InvoiceRef getFetchLock(String key);

    Map<String, String> getChangeWatermarks();

    void archive(String key);

    Map<String, String> getAllAppSettings();

    void setAppSetting(String key, String value);

    void setAppSettings(Map<String, String> items);

    int deleteInvoicesUpTo(String key, Date since);

    int deleteAllForCompany(String nip);

    List<String> getDictionary(String type);

    void saveDictionary(String type, List<String> items);

    boolean heartbeatWorkerLock(String key);

    List<SyncJob> getReadyJobs(int maxRows);

    // ── Zadania synchronizacji ─────────────────────────────────────────────

    SyncJob findEntry(String nip, String subjectType);

    void upsertJob(SyncJob job);

    void updateJobStatus(String nip, String subjectType, JobStatus status, String cursor, Date nextPollAt, String error);

    void updateJobCheckpoint(String nip, String subjectType, Date nextFrom, JobKind kind, Date notBefore, int chunkDays);

    void setLastFetch(String key, Date date);

    void clearFetchState(String nip);

    int recoverStuckJobs();

    void resetOrphanedCycleIds();

    boolean hasPair(String ownerId, String ownerName);

    boolean isDictionaryEmpty(String type);

    /**
     * InvoiceRecord derives isHeld (owner present and leaseUntil after now) and isOtherInstance
     * from the returned fields.
     */
    InvoiceRecord getWorkerLockInfo();

    void releaseWorkerLock(String key);

    long createCycle(SyncMode mode);

    int countEligibleJobs(Set<String> nips);

    int assignJobsToCycle(long cycleId, SyncMode mode, Set<String> nips);

    List<SyncJob> getCycleReadyJobs(long cycleId, int limit);

    void incrementCycleDoneCount(long id);

    boolean isCycleFinished(long cycleId);

    void alignCycleJobsNextEligible(long id, Date date);

    void closeCycle(long id);

    // ── Słowniki ───────────────────────────────────────────────────────────

    Map<String, String> loadKsefDict(String table);

    /**
     * Maps schema name to KindFlags; DictionaryCache.refresh stores code as the schema code and
     * adds it to the enabled set when flagged, e.g. "FA(3)" → (2, true) makes FA(3) supported; an
     * empty map, like an empty loadKsefDict result, leaves its cached values unchanged.
     */
    Map<String, KindFlags> loadFaSchemas();

    short getOrCreateFaSchemaId(String field);

    // ── Firmy i użytkownicy ────────────────────────────────────────────────

    List<KsefConfig> loadCompanies();

    int insertCompany(KsefConfig company, int sortOrder);

    void updateCompany(KsefConfig company, int sortOrder);

    void deleteCompany(int id);

    /**
     * AuthService passes the lowercase hex MD5 of the password, or the caller's hash as given when
     * isMD5 is true; a null result makes login return null.
     */
    Company findUserByCredentials(String login, String hash);

    List<Company> getAllUsers();

    List<Choice> getAllGroups();

    /**
     * Called with Company.rowId; any returned Choice with isSystem set makes the login an
     * administrator, and each Choice.index is passed on to getPermissionsForGroup.
     */
    List<Choice> getGroupsForUser(int userId);

    int insertUser(String login, String passwordMd5, String fullName);

    void updateUser(int userId, String passwordMd5, String fullName, boolean active);

    void deleteUser(int userId);

    int insertGroup(String groupName);

    void updateGroupName(int groupId, String groupName);

    void deleteGroup(int groupId);

    void setUserGroups(int userId, List<Integer> groupIds);

    /**
     * Each UserGrant's companyId and permission go into PermissionCache's level map; AuthService
     * skips this call for administrators.
     */
    List<UserGrant> getPermissionsForGroup(int groupId);

    void setPermissionsForGroup(int groupId, List<UserGrant> grants);

    // ── Informacje o backendzie ────────────────────────────────────────────

    String  getVersion();
    String  getPath();
    boolean isOpen();
}
