package app.repo;

import app.invoices.InvoiceQuery;
import app.log.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MssqlInvoiceRepo implements Repository {
    /**
     * Timestamps are stored and compared as text in this format. The fixed-width, zero-padded
     * fields keep string order equal to time order, which the '<' heartbeat test in the MERGE
     * needs.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final String host2;
    private final String database;
    private final String user;
    private final String password;
    private Connection connection;
    private final Map invoiceTypeIds = new HashMap();

    @Override
    public InvoiceRef findRecord(String rawNip) {
        InvoiceRef invoiceRef;
        String nip = normalizeNip(rawNip);
        if (nip.isEmpty()) {
            return null;
        }
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT locked_by, locked_at, heartbeat_at FROM ksef_fetch_lock WHERE nip=?")) {
            ps.setString(1, nip);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    invoiceRef = new InvoiceRef(rs.getString(1), parseDate(rs.getString(2)), parseDate(rs.getString(3)));
                } else {
                    invoiceRef = null;
                }
                return invoiceRef;
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getFetchLock " + nip, ex);
            return null;
        }
    }

    @Override
    public boolean acquireFetchLock(String nip, String owner, int staleAfterSeconds) {
        boolean z;
        ensureConnection();
        String nip2 = normalizeNip(nip);
        if (nip2.isEmpty() || owner == null) {
            return false;
        }
        String now = nowText();
        // Cutoff for a stale heartbeat, e.g. staleAfterSeconds=120 gives a time two minutes before
        // now. The 1000L keeps the multiplication in long arithmetic.
        String staleBefore = new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() - staleAfterSeconds * 1000L));
        String host = ownerHost(owner);
        if (!host.isEmpty()) {
            // An owner from the same host takes over a lock left behind by that host.
            try (PreparedStatement pu = this.connection.prepareStatement("UPDATE ksef_fetch_lock SET locked_by=?, locked_at=?, heartbeat_at=? WHERE nip=? AND locked_by LIKE ?")) {
                pu.setString(1, owner);
                pu.setString(2, now);
                pu.setString(3, now);
                pu.setString(4, nip2);
                // Matches ids that begin with this host followed by ':'. '%' and '_' inside host
                // would act as LIKE wildcards.
                pu.setString(5, host + ":%");
                if (pu.executeUpdate() > 0) {
                    AppLogger.info("[MssqlRepo] acquireFetchLock STEAL same-host nip=" + nip2 + " owner=" + owner + " (zabralem wlasny duch-lock)");
                    return true;
                }
            } catch (Exception ex) {
                AppLogger.logError("[MssqlRepo] acquireFetchLock STEAL same-host " + nip2, ex);
            }
        }
        // Takes the lock only if no row exists for this nip or the holder's heartbeat is older
        // than staleBefore. HOLDLOCK keeps two owners from both seeing "not matched" and inserting
        // at once. A fresh lock held by another owner changes zero rows, so the result is false.
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE ksef_fetch_lock WITH (HOLDLOCK) AS target\n        USING (SELECT ? AS nip) AS src ON target.nip = src.nip\n        WHEN MATCHED AND target.heartbeat_at < ? THEN\n            UPDATE SET locked_by = ?, locked_at = ?, heartbeat_at = ?\n        WHEN NOT MATCHED THEN INSERT (nip, locked_by, locked_at, heartbeat_at)\n            VALUES (?, ?, ?, ?);")) {
            ps.setString(1, nip2);
            ps.setString(2, staleBefore);
            ps.setString(3, owner);
            ps.setString(4, now);
            ps.setString(5, now);
            ps.setString(6, nip2);
            ps.setString(7, owner);
            ps.setString(8, now);
            ps.setString(9, now);
            if (ps.executeUpdate() > 0) {
                AppLogger.info("[MssqlRepo] acquireFetchLock nip=" + nip2 + " owner=" + owner + " OK");
                return true;
            }
            // Reads the current holder only for the log line. It can already differ from the one
            // that blocked the MERGE.
            InvoiceRef lock = findRecord(nip2);
            AppLogger.info("[MssqlRepo] acquireFetchLock nip=" + nip2 + " ZAJ\u0118TY przez " + (lock != null ? lock.number : "?") + " heartbeat=" + (lock != null ? lock.dueAt : "?"));
            z = false;
            return z;
        } catch (Exception ex2) {
            AppLogger.logError("[MssqlRepo] acquireFetchLock " + nip2, ex2);
            return false;
        }
    }

    // The host is the part of the owner id before the first ':' (58).
    private static String ownerHost(String owner) {
        if (owner == null) {
            return "";
        }
        int i = owner.indexOf(58);
        return i > 0 ? owner.substring(0, i) : owner;
    }

    @Override
    public boolean isLinked(String nip, String owner) {
        ensureConnection();
        String nip2 = normalizeNip(nip);
        if (nip2.isEmpty() || owner == null) {
            return false;
        }
        try (PreparedStatement ps = this.connection.prepareStatement("UPDATE ksef_fetch_lock SET heartbeat_at=? WHERE nip=? AND locked_by=?")) {
            ps.setString(1, nowText());
            ps.setString(2, nip2);
            ps.setString(3, owner);
            return ps.executeUpdate() > 0;
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] heartbeatFetchLock " + nip2, ex);
            return false;
        }
    }

    @Override
    public void linkRows(String nip, String owner) {
        ensureConnection();
        String nip2 = normalizeNip(nip);
        if (nip2.isEmpty() || owner == null) {
            return;
        }
        try (PreparedStatement ps = this.connection.prepareStatement("DELETE FROM ksef_fetch_lock WHERE nip=? AND locked_by=?")) {
            ps.setString(1, nip2);
            ps.setString(2, owner);
            int n = ps.executeUpdate();
            AppLogger.info("[MssqlRepo] releaseFetchLock nip=" + nip2 + " owner=" + owner + " n=" + n);
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] releaseFetchLock " + nip2, ex);
        }
    }

    /**
     * Unparseable or null values become null instead of throwing.
     */
    private Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps digits only, so formatted and plain nips map to the same lock row. Null or digit-free
     * input becomes "", which callers treat as invalid.
     */
    private static String normalizeNip(String nip) {
        if (nip == null) {
            return "";
        }
        return nip.replaceAll("[^0-9]", "");
    }

    private InvoiceQuery readInvoice(ResultSet rs) throws SQLException {
        InvoiceQuery inv = new InvoiceQuery();
        inv.ksefNumber = rs.getString("ksef_nr");
        inv.invoiceNumber = rs.getString("nr_faktury");
        inv.buyerNip = rs.getString("data_wyst");
        inv.sellerName = rs.getString("data_ksef");
        inv.dateFrom = rs.getString("termin_platnosci");
        inv.accountNumber = rs.getString("nr_rachunku");
        inv.issuerName = rs.getString("wystawca");
        inv.issuerNip = rs.getString("wystawca_nip");
        inv.recipientName = rs.getString("nabywca");
        inv.recipientNip = rs.getString("nabywca_nip");
        inv.netAmount = rs.getDouble("kwota_netto");
        inv.vatAmount = rs.getDouble("kwota_vat");
        inv.grossAmount = rs.getDouble("kwota_brutto");
        inv.currency = rs.getString("waluta");
        inv.roleCode = rs.getInt("kierunek");
        inv.kind = rs.getString("rodzaj");
        inv.sellerNip = rs.getString("miesiac");
        inv.correction = rs.getInt("czy_korekta") == 1;
        inv.hasAttachment = rs.getInt("ma_zalacznik") == 1;
        inv.settlement = rs.getInt("rozliczenie");
        inv.assigned = rs.getInt("przypisano");
        // Reads kategoria with safeGetInt, so a missing column or read error yields 0 instead of
        // failing the row. The other columns throw.
        inv.category = safeGetInt(rs, "kategoria");
        inv.note = rs.getString("notatka");
        inv.invoiceType = rs.getString("forma_platnosci");
        inv.status = rs.getString("opis_platnosci");
        inv.paidDate = rs.getString("data_zaplaty");
        return inv;
    }

    private static int safeGetInt(ResultSet rs, String col) {
        try {
            return rs.getInt(col);
        } catch (SQLException e) {
            return 0;
        }
    }

    @Override
    public List listRows(String dictionary) {
        ensureConnection();
        List items = new ArrayList();
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT idx, value FROM app_dictionaries WHERE dict_type = ? ORDER BY idx")) {
            ps.setString(1, dictionary);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    items.add(rs.getString("value"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getDictionary " + dictionary, ex);
        }
        return items;
    }

    @Override
    public void saveList(String dictionary, List items) {
        ensureConnection();
        if (dictionary == null || items == null) {
            return;
        }
        try {
            this.connection.setAutoCommit(false);
            try (PreparedStatement ps = this.connection.prepareStatement("DELETE FROM app_dictionaries WHERE dict_type = ?")) {
                ps.setString(1, dictionary);
                ps.executeUpdate();
            }
            try (PreparedStatement ps2 = this.connection.prepareStatement("INSERT INTO app_dictionaries (dict_type, idx, value) VALUES (?, ?, ?)")) {
                for (int i = 0; i < items.size(); i++) {
                    String value = (String) items.get(i);
                    if (value == null) {
                        value = "";
                    }
                    if (value.length() > 200) {
                        value = value.substring(0, 200);
                    }
                    ps2.setString(1, dictionary);
                    ps2.setInt(2, i);
                    ps2.setString(3, value);
                    ps2.addBatch();
                }
                ps2.executeBatch();
            }
            this.connection.commit();
            // Bumped only after commit, so readers never see a new watermark for rolled-back data.
            // A failed bump is only logged as a warning.
            bumpWatermark(ExportRequest.dictionaryScopeKey(dictionary));
        } catch (Exception ex) {
            // The rollback undoes the delete as well, leaving the old list in place.
            AppLogger.logError("[MssqlRepo] saveDictionary " + dictionary, ex);
            try {
                this.connection.rollback();
            } catch (Exception e) {
            }
        } finally {
            try {
                // Always restores autocommit, because the same connection is shared by every other
                // method.
                this.connection.setAutoCommit(true);
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public boolean isEnabled(String dictionary) {
        ensureConnection();
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT COUNT(*) FROM app_dictionaries WHERE dict_type = ?")) {
            ps.setString(1, dictionary);
            try (ResultSet rs = ps.executeQuery()) {
                return !rs.next() || rs.getInt(1) == 0;
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] isDictionaryEmpty " + dictionary, ex);
            return true;
        }
    }

    @Override
    public Map getMapForInvoice() {
        ensureConnection();
        Map result = new HashMap();
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT scope, last_change_at FROM app_change_watermark")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("scope"), rs.getString("last_change_at"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getChangeWatermarks", ex);
        }
        return result;
    }

    @Override
    public void bumpWatermark(String scope) {
        if (scope == null || scope.isEmpty()) {
            return;
        }
        ensureConnection();
        String now = nowText();
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE app_change_watermark WITH (HOLDLOCK) AS target USING (SELECT ? AS scope) AS src ON target.scope = src.scope WHEN MATCHED THEN UPDATE SET last_change_at = ? WHEN NOT MATCHED THEN INSERT (scope, last_change_at) VALUES (?, ?);")) {
            ps.setString(1, scope);
            ps.setString(2, now);
            ps.setString(3, scope);
            ps.setString(4, now);
            ps.executeUpdate();
        } catch (Exception ex) {
            AppLogger.warn("[MssqlRepo] bumpWatermark " + scope + ": " + ex.getMessage());
        }
    }

    @Override
    public Map loadIndex() {
        ensureConnection();
        Map result = new HashMap();
        try (PreparedStatement ps = this.connection.prepareStatement("SELECT setting_key, setting_value FROM app_settings")) {
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString("setting_key"), rs.getString("setting_value"));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] getAllAppSettings", ex);
        }
        return result;
    }

    @Override
    public void unlink(String linkKey, String value) {
        ensureConnection();
        if (linkKey == null || linkKey.isEmpty()) {
            return;
        }
        String safeValue = value != null ? value : "";
        try (PreparedStatement ps = this.connection.prepareStatement("MERGE app_settings WITH (HOLDLOCK) AS target USING (SELECT ? AS setting_key) AS src ON target.setting_key = src.setting_key WHEN MATCHED THEN UPDATE SET setting_value = ? WHEN NOT MATCHED THEN INSERT (setting_key, setting_value) VALUES (?, ?);")) {
            ps.setString(1, linkKey);
            ps.setString(2, safeValue);
            ps.setString(3, linkKey);
            ps.setString(4, safeValue);
            ps.executeUpdate();
            bumpWatermark("app_settings");
        } catch (Exception ex) {
            AppLogger.logError("[MssqlRepo] setAppSetting " + linkKey, ex);
        }
    }
}
