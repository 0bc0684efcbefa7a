/*
 * Keeps an ordered in-memory list of KSeF company configs that mirrors the Repository, where each
 * entry's list index is saved as its stored position. Each change edits the list first and then
 * writes to the store: entries with an id above zero are updated, and the others are inserted and
 * keep the id the store returns. Changes then rewrite the positions of stored entries and finally
 * call store.bumpWatermark("companies"). A separate static path imports companies from legacy
 * properties, but only while the store holds none.
 */
package main;

import app.invoices.KsefConfig;
import app.log.AppLogger;
import app.repo.Repository;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Manages the list of configured KSeF companies, kept in the {@link Repository}.
 */
public class CompanyManager {
    private final Repository store;
    /**
     * The list index is the position written to the store. loadCompanies swaps in a new list
     * object, so views returned earlier by getCompanies keep showing the old list.
     */
    private List<KsefConfig> companies = new ArrayList<>();

    public CompanyManager(Repository store) {
        this.store = store;
        // Loading happens during construction, so the store must already be able to answer
        // loadCompanies.
        loadCompanies();
    }

    public void loadCompanies() {
        // The result is copied into a new ArrayList so that later edits here do not change the
        // list the store returned.
        companies = new ArrayList<>(store.loadCompanies());
        AppLogger.info("[CompanyManager] Zaladowano " + companies.size() + " firm z DB.");
    }

    /** Returns unmodifiable view — write operations go through dedicated methods. */
    public List<KsefConfig> getCompanies() { return Collections.unmodifiableList(companies); }
    public int getCount() { return companies.size(); }
    /**
     * There is no bounds check, so an index outside 0..getCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public KsefConfig getCompany(int i) { return (KsefConfig) companies.get(i); }

    public void addCompany(KsefConfig config) {
        companies.add(config);
        // After the add, size() - 1 is the new company's position. The value insertCompany returns
        // is kept in config.id (positive means already stored).
        config.id = store.insertCompany(config, companies.size() - 1);
        // No call to updateOrder is needed, because appending at the end leaves every existing
        // index unchanged.
        notifyCompaniesChanged();
    }

    public void updateCompany(int index, KsefConfig config) {
        if (index >= 0 && index < companies.size()) {
            // The existing id is carried over, so the new object overwrites the old row. For
            // example, replacing index 2 whose id is 7 updates row 7 at position 2.
            config.id = ((KsefConfig) companies.get(index)).id;
            companies.set(index, config);
            if (config.id > 0) {
                store.updateCompany(config, index);
            } else {
                config.id = store.insertCompany(config, index);
            }
            // Rewrites the positions of all stored entries, which also writes the entry at index
            // again.
            updateOrder();
            notifyCompaniesChanged();
        }
    }

    public void removeCompany(int index) {
        if (index >= 0 && index < companies.size()) {
            // The id is read before removal because the entry is gone afterwards.
            int id = ((KsefConfig) companies.get(index)).id;
            companies.remove(index);
            if (id > 0) store.deleteCompany(id);
            // Removal shifts later entries down by one. With four entries, removing index 1 moves
            // the old indexes 2 and 3 to 1 and 2, so their positions must be rewritten.
            updateOrder();
            notifyCompaniesChanged();
        }
    }

    public void moveUp(int index) {
        // The guard skips index 0 and negative values; the caller must keep index below
        // getCount().
        if (index > 0) {
            Collections.swap(companies, index, index - 1);
            updateOrder();
            notifyCompaniesChanged();
        }
    }

    public void moveDown(int index) {
        // The last entry is skipped; the caller must not pass a negative index.
        if (index < companies.size() - 1) {
            Collections.swap(companies, index, index + 1);
            updateOrder();
            notifyCompaniesChanged();
        }
    }

    /** Writes the current position of every already stored company. */
    private void updateOrder() {
        for (int i = 0; i < companies.size(); i++) {
            KsefConfig c = (KsefConfig) companies.get(i);
            // Entries with id 0 or below have no row yet, so they are skipped.
            if (c.id > 0)
                store.updateCompany(c, i);
        }
    }

    /**
     * Saves all companies with their positions; companies without an id are inserted.
     */
    public void persistAll() {
        for (int i = 0; i < companies.size(); i++) {
            KsefConfig c = (KsefConfig) companies.get(i);
            if (c.id > 0) {
                store.updateCompany(c, i);
            } else {
                // The returned id is kept so that a second call updates the row instead of
                // inserting it again.
                c.id = store.insertCompany(c, i);
            }
        }
        notifyCompaniesChanged();
    }

    /**
     * Replaces the current company list and persists it by id: kept ids are updated,
     * removed ids are deleted, entries without an id are inserted.
     */
    public void replaceCompanies(List<KsefConfig> updated) {
        Set<Integer> keptIds = new HashSet<>();
        for (KsefConfig c : updated) {
            if (c.id > 0) keptIds.add(c.id);
        }

        // Remove rows that were present before but no longer exist after edit.
        for (KsefConfig old : (List<KsefConfig>) companies) {
            // Old rows missing from the new list are deleted before the upserts, while the old
            // list is still available.
            if (old.id > 0 && !keptIds.contains(old.id)) {
                store.deleteCompany(old.id);
            }
        }

        // Replace list and upsert by known id.
        companies.clear();
        for (int i = 0; i < updated.size(); i++) {
            KsefConfig c = updated.get(i);
            if (c.id > 0) {
                store.updateCompany(c, i);
            } else {
                c.id = store.insertCompany(c, i);
            }
            // The list is rebuilt with the caller's own objects, so ids assigned by inserts also
            // appear in the caller's list.
            companies.add(c);
        }
        notifyCompaniesChanged();
    }

    /** Deletes the "companies" row; failures are ignored. */
    private void notifyCompaniesChanged() {
        // Any exception from bumping the watermark is swallowed, so changes already written stay
        // written and the caller sees no error.
        try { store.bumpWatermark("companies"); } catch (Exception ignored) {}
    }

    /** Same as persistAll(). */
    public void saveCompanies() {
        persistAll();
    }

    /** Returns the first company matching the given NIP, or null if not found. */
    public KsefConfig findByNip(String nip) {
        for (KsefConfig c : (List<KsefConfig>) companies) {
            // nip must not be null because equals is called on it. Entries with a null nip just
            // don't match, and the earliest position wins.
            if (nip.equals(c.nip)) return c;
        }
        return null;
    }

    // ==================== ONE-TIME MIGRATION ====================

    /**
     * If the Repository has no companies yet but config.properties contains firm
     * definitions, imports them and strips the stale keys from the properties file.
     */
    public static void migrateFromProperties(Repository store, Properties props) {
        // Any company already in the store means migration is skipped, so it runs at most once.
        if (!store.loadCompanies().isEmpty()) return; // already migrated
        List<KsefConfig> companies = readLegacyCompanies(props);
        // If nothing was found, the properties are left untouched.
        if (companies.isEmpty()) return;
        for (int i = 0; i < companies.size(); i++) {
            // Legacy numbering starts at 1, and stored positions start at 0.
            store.insertCompany(companies.get(i), i);
        }
        AppLogger.info("[CompanyManager] Zmigrowano " + companies.size() + " firm z config.properties do DB.");
        stripLegacyProperties(props);
    }

    private static List<KsefConfig> readLegacyCompanies(Properties props) {
        List<KsefConfig> result = new ArrayList<>();
        String countStr = props.getProperty("ksef.company.count", "").trim();
        if (!countStr.isEmpty()) {
            int count = 0;
            // A count that isn't a number leaves count at 0, so no numbered entry is read and the
            // single-company keys are tried instead.
            try { count = Integer.parseInt(countStr); } catch (Exception ignored) {}
            for (int i = 1; i <= count; i++) {
                KsefConfig config = new KsefConfig();
                config.nip = props.getProperty("ksef.company." + i + ".nip", "").trim();
                config.token = props.getProperty("ksef.company." + i + ".token", "").trim();
                config.displayName = props.getProperty("ksef.company." + i + ".name", "").trim();
                config.fetchFrom = props.getProperty("ksef.company." + i + ".fetchFrom", "").trim();
                // An empty fetchFrom is stored as null rather than as "".
                if (config.fetchFrom.isEmpty()) config.fetchFrom = null;
                // A missing or blank flag defaults to true.
                config.syncIssued = parseBooleanOrDefault(props.getProperty("ksef.company." + i + ".fetch.subject1"), true);
                config.syncReceived = parseBooleanOrDefault(props.getProperty("ksef.company." + i + ".fetch.subject2"), true);
                config.syncThird = parseBooleanOrDefault(props.getProperty("ksef.company." + i + ".fetch.subject3"), true);
                config.syncAuthorized = parseBooleanOrDefault(props.getProperty("ksef.company." + i + ".fetch.subject_authorized"), true);
                // Entries that fail hasCredentials are dropped without any message.
                if (config.hasCredentials()) result.add(config);
            }
        }
        // The single-company keys are used only when no numbered entry was kept.
        if (result.isEmpty()) {
            String nip = props.getProperty("ksef.nip", "").trim();
            String token = props.getProperty("ksef.token", "").trim();
            if (!nip.isEmpty() && !token.isEmpty()) {
                KsefConfig single = new KsefConfig();
                single.nip = nip;
                single.token = token;
                single.displayName = props.getProperty("ksef.company.name", "").trim();
                result.add(single);
            }
        }
        return result;
    }

    private static void stripLegacyProperties(Properties props) {
        Set<String> toRemove = new HashSet<>();
        for (String key : props.stringPropertyNames()) {
            // The prefix also matches ksef.company.count and ksef.company.name.
            if (key.startsWith("ksef.company.") || key.equals("ksef.nip") || key.equals("ksef.token")) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) props.remove(key);
        // A failed write is only logged, leaving the old keys in the file. The next run still
        // skips migration because the store is no longer empty.
        try (OutputStream out = new FileOutputStream(AppConfig.configFile)) {
            props.store(out, "KsefMonitor config");
        } catch (Exception e) {
            AppLogger.warn("[CompanyManager] Nie mozna zapisac props po migracji: " + e.getMessage());
        }
    }

    private static boolean parseBooleanOrDefault(String value, boolean def) {
        if (value == null || value.trim().isEmpty()) return def;
        // Any value other than "true", ignoring case, gives false. For example, "yes" gives false.
        return Boolean.parseBoolean(value.trim());
    }
}
