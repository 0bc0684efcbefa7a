package app.repo;

import app.auth.Company;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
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

    List loadInvoices(String nip);

    List loadInvoicesByPeriod(String nip, String from, String to);

    List loadInvoicesByFilter(ImportFilter filter);

    List loadInvoicesPage(ImportFilter filter, int page, int size);

    int countInvoices(ImportFilter filter);

    Map loadLabels();

    Map loadStatuses();

    int countByNip(String nip);

    int countRows(String table);

    Set loadPermissions(String userId);

    void saveQuery(InvoiceQuery query, String nip);

    void saveInvoices(List invoices, String nip);

    void saveStatus(String key, int statusId, int level, String comment);

    void saveInvoiceStatus(String key, int statusId, int level, int userId, String comment);

    void updateFlags(int id, int statusId, int level);

    void updateBatch(int[] ids, int[] statusIds, int[] levels);

    void saveStatusHistory(String key, String nip, int statusId, int level, int userId, String comment);

    int saveAll(List items, String key);

    // ── Wartości według klucza ─────────────────────────────────────────────

    String loadText(String key);

    void saveText(String key, String value, String type);

    boolean containsKey(String key);

    int readInt(String key);

    Date lastModified(String key);

    void touch(String key, Date date);

    void deleteRow(String key);

    Date readDate(String key, String subKey);

    void saveDate(String key, String subKey, Date date);

    boolean hasValue(String key, String subKey, int value);

    boolean hasEntry(String key, String subKey);

    void deleteEntry(String key, String subKey);

    InvoiceRef findRecord(String key);

    Map loadSettings();

    void archive(String key);

    Map loadIndex();

    void saveValue(String key, String value);

    void saveMap(Map items);

    int countSince(String key, Date since);

    int countByKey(String key);

    List listByKey(String key);

    void saveList(String key, List items);

    boolean isActive(String key);

    List listByType(int type);

    // ── Zadania synchronizacji ─────────────────────────────────────────────

    SyncJob findJob(String key, String nip);

    void saveJob(SyncJob job);

    void startJob(String key, String nip, JobKind kind, String user, Date startedAt, String details);

    void finishJob(String key, String nip, Date startedAt, JobStatus status, Date finishedAt, int count);

    void setDate(String key, Date date);

    void removeJobs(String key);

    int count();

    void vacuum();

    boolean hasPair(String table, String columns);

    boolean hasTable(String name);

    InvoiceRecord getMetadata();

    void markDeleted(String key);

    long nextId(SyncMode mode);

    int countIds(Set ids);

    int saveBatch(long id, SyncMode mode, Set items);

    List listById(long id, int limit);

    void deleteById(long id);

    boolean exists(long id);

    void setTimestamp(long id, Date date);

    void resetId(long id);

    // ── Słowniki ───────────────────────────────────────────────────────────

    Map loadRange(String table);

    Map loadAll();

    short readShort(String field);

    // ── Firmy i użytkownicy ────────────────────────────────────────────────

    List listAll();

    int saveCounter(KsefConfig company, int startNumber);

    void updateCounter(KsefConfig company, int invoiceType);

    void removeById(int id);

    Company findLink(String login, String hash);

    List listUsers();

    List listGroups();

    List loadByStatus(int id);

    int createUser(String login, String hash, String name);

    void updateUser(int id, String login, String name, boolean enabled);

    void deleteUser(int id);

    int findUserId(String login);

    void setPassword(int id, String hash);

    void deleteGrants(int id);

    void saveChoices(int id, List items);

    List loadFor(int id);

    void saveGrants(int id, List grants);

    // ── Informacje o backendzie ────────────────────────────────────────────

    String  getVersion();
    String  getPath();
    boolean isOpen();
}
