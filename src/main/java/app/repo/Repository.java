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
    void disconnect();

    // ── Faktury ────────────────────────────────────────────────────────────

    List<InvoiceQuery> loadInvoices(String nip);

    List<InvoiceQuery> loadInvoicesByPeriod(String nip, String from, String to);

    List<InvoiceQuery> loadInvoicesByFilter(ImportFilter filter);

    List<InvoiceQuery> loadInvoicesPage(ImportFilter filter, int limit, int offset);

    int countInvoices(ImportFilter filter);

    Map<String, List<InvoiceSummary>> loadLabels();

    Map<String, double[]> loadCounters();

    int countByCompany(String nip);

    int countRows(String nip);

    Set<String> loadPermissions(String nip);

    void saveInvoice(InvoiceQuery invoice, String nip);

    void saveAll(List<InvoiceQuery> invoices, String nip);

    void saveInvoiceMeta(String ksefNumber, int statusIndex, int assigneeIndex, String note);

    void saveInvoiceStatus(String ksefNumber, int statusIndex, int assigneeIndex, int categoryIndex, String note);

    void updateFlags(int statusCount, int assigneeCount, int categoryCount);

    void updateBatch(int[] statusRemap, int[] assigneeRemap, int[] categoryRemap);

    void saveRecord(String ksefNumber, String nip, int statusIndex, int assigneeIndex, int categoryIndex, String note);

    int deleteByIds(List<InvoiceQuery> invoices, String nip);

    // ── Wartości według klucza ─────────────────────────────────────────────

    String loadText(String key);

    void store(String ksefNumber, String nip, String xml);

    boolean existsRow(String ksefNumber);

    int countPending(String nip);

    Date lastModified(String key);

    void touch(String key, Date date);

    void deleteRow(String key);

    Date findDate(String nip, String subject);

    void setDateFor(String nip, String subject, Date point);

    boolean hasLevel(String nip, String owner, int staleAfterSeconds);

    boolean isLinked(String nip, String owner);

    void linkRows(String nip, String owner);

    InvoiceRef findRecord(String key);

    Map<String, String> loadSyncMarkers();

    void archive(String key);

    Map<String, String> loadIndex();

    void unlink(String key, String value);

    void saveMap(Map<String, String> items);

    int countSince(String key, Date since);

    int countLabeled(String nip);

    List<String> listRows(String type);

    void saveList(String type, List<String> items);

    boolean isActive(String key);

    List<SyncJob> loadByIndex(int maxRows);

    // ── Zadania synchronizacji ─────────────────────────────────────────────

    SyncJob findEntry(String nip, String subjectType);

    void saveEntry(SyncJob job);

    void saveSession(String nip, String subjectType, JobStatus status, String cursor, Date nextPollAt, String error);

    void saveRecordEvent(String nip, String subjectType, Date nextFrom, JobKind kind, Date notBefore, int chunkDays);

    void setDate(String key, Date date);

    void removeRow(String nip);

    int count();

    void vacuum();

    boolean hasPair(String ownerId, String ownerName);

    boolean isEnabled(String type);

    InvoiceRecord getMetadata();

    void markDeleted(String key);

    long nextId(SyncMode mode);

    int countIn(Set<String> nips);

    int countFiltered(long cycleId, SyncMode mode, Set<String> nips);

    List<SyncJob> loadPage(long cycleId, int limit);

    void deleteById(long id);

    boolean existsId(long cycleId);

    void setTimestamp(long id, Date date);

    void resetId(long id);

    // ── Słowniki ───────────────────────────────────────────────────────────

    Map<String, String> loadRange(String table);

    Map<String, KindFlags> loadAll();

    short readShort(String field);

    // ── Firmy i użytkownicy ────────────────────────────────────────────────

    List<KsefConfig> listAll();

    int saveCounter(KsefConfig company, int sortOrder);

    void updateCounter(KsefConfig company, int sortOrder);

    void removeById(int id);

    Company findLink(String login, String hash);

    List<Company> listRecent();

    List<Choice> listPending();

    List<Choice> loadByStatus(int userId);

    int countMatching(String login, String passwordMd5, String fullName);

    void saveFlag(int userId, String passwordMd5, String fullName, boolean active);

    void clearStatus(int userId);

    int countTotal(String groupName);

    void setLabel(int groupId, String groupName);

    void removeStatus(int groupId);

    void saveAllFor(int userId, List<Integer> groupIds);

    List<UserGrant> loadFor(int groupId);

    void replaceAll(int groupId, List<UserGrant> grants);

    // ── Informacje o backendzie ────────────────────────────────────────────

    String  getVersion();
    String  getPath();
    boolean isOpen();
}
