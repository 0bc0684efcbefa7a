/*
 * Stores companies and reads KSeF invoices and their aggregates through one SQLite connection held
 * by the object. Company methods write app_companies directly, while every invoice read goes to
 * view_ksef_invoices. Filtered reads run buildFilterClause to get a WHERE fragment plus a matching
 * ordered parameter list, then buildOrderClause, then bindParameters. Nearly every method catches
 * its own exceptions, logs them, and returns 0, an empty collection or whatever rows were already
 * read, so callers never see an SQLException.
 */
package app.repo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.invoices.KsefConfig;
import app.log.AppLogger;

/**
 * Implementacja {@link Repository} oparta na SQLite.
 */
public class SqliteRepository implements Repository {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Shared by every method; disconnect closes it, after which the other methods fail inside
     * their try blocks and return their fallback values.
     */
    private Connection connection;
    private final Map cache = new HashMap<>();
    private final Map altCache = new HashMap<>();

    /**
     * Returns the generated row id, or 0 when the insert fails or no key comes back, so 0 means
     * nothing was added.
     */
    @Override
    public int insertCompany(KsefConfig cfg, int sortOrder) {
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO app_companies (nip, name, token, fetch_from, fetch_subject1, fetch_subject2, fetch_subject3, fetch_authorized, sort_order) VALUES (?,?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, cfg.nip);
            ps.setString(2, cfg.displayName);
            ps.setString(3, cfg.token);
            ps.setString(4, cfg.fetchFrom);
            // The four sync flags are stored as 1 or 0 integers in the fetch_subject1..3 and
            // fetch_authorized columns, in that order.
            ps.setInt(5, cfg.syncIssued ? 1 : 0);
            ps.setInt(6, cfg.syncReceived ? 1 : 0);
            ps.setInt(7, cfg.syncThird ? 1 : 0);
            ps.setInt(8, cfg.syncAuthorized ? 1 : 0);
            ps.setInt(9, sortOrder);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getInt(1);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] insertCompany: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Overwrites every column of the row whose id equals cfg.id; if no row has that id, nothing
     * changes and nothing is reported.
     */
    @Override
    public void updateCompany(KsefConfig cfg, int sortOrder) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE app_companies SET nip=?, name=?, token=?, fetch_from=?, fetch_subject1=?, fetch_subject2=?, fetch_subject3=?, fetch_authorized=?, sort_order=? WHERE id=?")) {
            ps.setString(1, cfg.nip);
            ps.setString(2, cfg.displayName);
            ps.setString(3, cfg.token);
            ps.setString(4, cfg.fetchFrom);
            ps.setInt(5, cfg.syncIssued ? 1 : 0);
            ps.setInt(6, cfg.syncReceived ? 1 : 0);
            ps.setInt(7, cfg.syncThird ? 1 : 0);
            ps.setInt(8, cfg.syncAuthorized ? 1 : 0);
            ps.setInt(9, sortOrder);
            ps.setInt(10, cfg.id);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] updateCompany: " + e.getMessage());
        }
    }

    @Override
    public void removeById(int id) {
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM app_companies WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (Exception e) {
            AppLogger.warn("[SqliteRepo] deleteCompany: " + e.getMessage());
        }
    }

    /**
     * Safe to call when the connection is null or already closed; the info line is logged in every
     * case that doesn't throw.
     */
    @Override
    public void disconnect() {
        try {
            if (connection != null && !connection.isClosed()) {
                try (Statement st = connection.createStatement()) {
                    // TRUNCATE writes the WAL contents back into the main database file and
                    // empties the WAL. A failure here is only logged, so the close below still
                    // runs.
                    st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                } catch (Exception e) {
                    AppLogger.warn("[SqliteRepo] wal_checkpoint przy close: " + e.getMessage());
                }
                connection.close();
            }
            AppLogger.info("[SqliteRepo] Połączenie zamknięte.");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] Błąd zamknięcia", e);
        }
    }

    // --- Queries ---

    @Override
    public List loadInvoices(String nip) {
        // The company NIP goes through digitsOnly before binding; results are newest first by
        // data_wyst.
        return queryInvoices(
                "SELECT * FROM view_ksef_invoices WHERE nip = ? ORDER BY data_wyst DESC",
                digitsOnly(nip), null, null);
    }

    @Override
    public List loadInvoicesByPeriod(String nip, String month, String year) {
        // month and year are passed to queryInvoices together with SQL whose two date placeholders
        // are the lower and upper bounds on data_wyst.
        return queryInvoices(
                "SELECT * FROM view_ksef_invoices WHERE nip = ? AND data_wyst >= ? AND data_wyst <= ? ORDER BY data_wyst DESC",
                digitsOnly(nip), month, year);
    }

    /**
     * A limit of -1 turns paging off, so every matching row is returned.
     */
    @Override
    public List loadInvoicesByFilter(ImportFilter f) {
        return loadInvoicesPage(f, -1, 0);
    }

    /**
     * limit <= 0 means no LIMIT/OFFSET clause is added and offset is ignored.
     */
    @Override
    public List loadInvoicesPage(ImportFilter f, int limit, int offset) {
        // An empty (non-null) set would yield "IN ()", so the query is skipped and an empty result
        // returned; null sets mean no restriction.
        if (f.includedIds != null && f.includedIds.isEmpty()) return new ArrayList<>();
        if (f.excludedIds != null && f.excludedIds.isEmpty()) return new ArrayList<>();

        List params = new ArrayList<>();
        String where = buildFilterClause(f, params);
        String order = buildOrderClause(f);

        String sql = "SELECT * FROM view_ksef_invoices WHERE " + where + " " + order;
        if (limit > 0) sql += " LIMIT ? OFFSET ?";

        List invoices = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Filter values take placeholders 1..n in the order buildFilterClause added them.
            bindParameters(ps, params, 1);
            if (limit > 0) {
                // The paging values follow the filter values. For example, 2 included ids, 2
                // excluded ids, endDate, a fixed pageSize and a search text give 2+2+1+1+12 = 18
                // parameters, so LIMIT binds at 19 and OFFSET at 20.
                ps.setInt(params.size() + 1, limit);
                ps.setInt(params.size() + 2, offset);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InvoiceQuery inv = readInvoiceRecord(rs);
                    // Each record also gets the row's nip, because a filter can span several
                    // companies.
                    inv.companyNip = rs.getString("nip");
                    invoices.add(inv);
                }
            }
        } catch (Exception e) {
            // An exception part way through the loop still returns the rows collected so far.
            AppLogger.logError("[SqliteRepo] getInvoices(filter)", e);
        }
        return invoices;
    }

    /**
     * Uses the same WHERE clause as loadInvoicesPage, so the count matches the total number of
     * rows those pages can return.
     */
    @Override
    public int countInvoices(ImportFilter f) {
        if (f.includedIds != null && f.includedIds.isEmpty()) return 0;
        if (f.excludedIds != null && f.excludedIds.isEmpty()) return 0;

        List params = new ArrayList<>();
        String where = buildFilterClause(f, params);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT COUNT(*) FROM view_ksef_invoices WHERE " + where)) {
            bindParameters(ps, params, 1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] countInvoices(filter)", e);
        }
        return 0;
    }

    /**
     * Appends to params in exactly the order the placeholders appear, which bindParameters relies
     * on. Starting from "1=1" lets every condition be added with a plain " AND".
     */
    private String buildFilterClause(ImportFilter f, List params) {
        StringBuilder sb = new StringBuilder("1=1");
        if (f.startDate != null) {
            sb.append(" AND nip=?");
            // When startDate is set, its digitsOnly value is compared with nip and includedIds is
            // ignored.
            params.add(digitsOnly(f.startDate));
        } else if (f.includedIds != null) {
            sb.append(" AND nip IN (");
            boolean first = true;
            // One placeholder per element. The unchecked cast means a set holding anything but
            // String fails here with a ClassCastException, which the caller's catch logs.
            for (String id : (Set<String>) f.includedIds) {
                if (!first) sb.append(",");
                sb.append("?");
                params.add(digitsOnly(id));
                first = false;
            }
            sb.append(")");
        }
        // Dozwolone kierunki faktur.
        if (f.excludedIds != null) {
            // Integer elements are bound with setInt by bindParameters.
            sb.append(" AND kierunek IN (");
            boolean first = true;
            for (Integer id : (Set<Integer>) f.excludedIds) {
                if (!first) sb.append(",");
                sb.append("?");
                params.add(id);
                first = false;
            }
            sb.append(")");
        }
        // endDate is matched exactly against miesiac, not as a range.
        if (f.endDate != null) {
            sb.append(" AND miesiac=?");
            params.add(f.endDate);
        }
        // Filtr kierunku: -2 = oba kierunki (0 i 1), >= 0 = konkretny kierunek.
        if (f.pageSize == -2) {
            // The 0 and 1 are written straight into the SQL, so no parameter is added in this
            // branch. Values below -2, and -1, add no direction condition.
            sb.append(" AND kierunek IN (").append(0)
                    .append(",").append(1).append(")");
        } else if (f.pageSize >= 0) {
            sb.append(" AND kierunek=?");
            params.add(f.pageSize);
        }
        // Wyszukiwanie tekstowe (LIKE) po kolumnach tekstowych i kwotach.
        if (f.invoiceType != null && !f.invoiceType.trim().isEmpty()) {
            // The original text, not the trimmed one, is lowercased and wrapped in %, so
            // surrounding spaces stay in the pattern. A % or _ typed by the user still works as a
            // LIKE wildcard.
            String pat = "%" + f.invoiceType.toLowerCase() + "%";
            sb.append(" AND (LOWER(ksef_nr) LIKE ?"
                    + " OR LOWER(nr_faktury) LIKE ?"
                    + " OR LOWER(wystawca) LIKE ?"
                    + " OR LOWER(wystawca_nip) LIKE ?"
                    + " OR LOWER(nabywca) LIKE ?"
                    + " OR LOWER(nabywca_nip) LIKE ?"
                    + " OR LOWER(termin_platnosci) LIKE ?"
                    + " OR LOWER(data_wyst) LIKE ?"
                    + " OR LOWER(notatka) LIKE ?"
                    + " OR LOWER(CAST(kwota_netto AS TEXT)) LIKE ?"
                    + " OR LOWER(CAST(kwota_brutto AS TEXT)) LIKE ?"
                    + " OR LOWER(CAST(kwota_vat AS TEXT)) LIKE ?"
                    + ")");
            // The same pattern is bound twelve times, once for each LIKE in the OR group above.
            for (int i = 0; i < 12; i++) params.add(pat);
        }
        return sb.toString();
    }

    private String buildOrderClause(ImportFilter f) {
        // A negative maxPages keeps the default newest-first order and ignores includeDetails.
        if (f.maxPages < 0) return "ORDER BY data_wyst DESC";
        // includeDetails picks ascending. For example, maxPages 9 with includeDetails true gives
        // "ORDER BY kwota_netto ASC".
        return "ORDER BY " + columnName(f.maxPages) + (f.includeDetails ? " ASC" : " DESC");
    }

    /**
     * Integer values use setInt and every other value is cast to String, so params may hold only
     * Integer or String. A null is passed on as a null string.
     */
    private void bindParameters(PreparedStatement ps, List params, int startIndex) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object val = params.get(i);
            if (val instanceof Integer) ps.setInt(startIndex + i, (Integer) val);
            else ps.setString(startIndex + i, (String) val);
        }
    }

    /**
     * Maps an order-by index to SQL. Column names come only from this fixed table, never from the
     * caller's input. Indexes 0, 4 and anything outside 1..19 fall back to data_wyst.
     */
    private static String columnName(int col) {
        switch (col) {
            case 1: return "nip";
            case 2: return "ksef_nr";
            case 3: return "nr_faktury";
            case 4: return "data_wyst";
            case 5: return "wystawca";
            case 6: return "wystawca_nip";
            case 7: return "nabywca";
            case 8: return "nabywca_nip";
            case 9: return "kwota_netto";
            case 10: return "kwota_vat";
            case 11: return "kwota_brutto";
            case 12: return "termin_platnosci";
            case 13: return "rozliczenie_text";
            case 14: return "przypisano_text";
            case 15: return "kategoria_text";
            case 16: return "notatka";
            case 17: return "kierunek";
            // Kontrahent: druga strona faktury względem NIP firmy.
            case 18: return "CASE WHEN nip=wystawca_nip THEN nabywca WHEN nip=nabywca_nip THEN wystawca WHEN kierunek=1 THEN nabywca ELSE wystawca END";
            // If nip matches neither party's NIP, kierunek 1 picks the buyer and any other value
            // picks the issuer. Case 19 makes the same choice for the NIP instead of the name.
            case 19: return "CASE WHEN nip=wystawca_nip THEN nabywca_nip WHEN nip=nabywca_nip THEN wystawca_nip WHEN kierunek=1 THEN nabywca_nip ELSE wystawca_nip END";
            default: return "data_wyst";
        }
    }

    // --- Aggregation queries ---

    @Override
    public Map loadCounters() {
        // Maps nip to eight doubles: count, net, VAT and gross sums, then issued count and gross
        // (kierunek=1), then received count and gross (kierunek<>1). Rows whose kierunek is NULL
        // count toward neither side.
        Map result = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT nip, COUNT(*) AS cnt, COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat, COALESCE(SUM(kwota_brutto),0) AS brutto, SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued, COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued, SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received, COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received FROM view_ksef_invoices GROUP BY nip");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The counts are read as doubles so that all eight values fit in one array.
                result.put(rs.getString("nip"), new double[]{rs.getDouble("cnt"), rs.getDouble("netto"), rs.getDouble("vat"), rs.getDouble("brutto"), rs.getDouble("cnt_issued"), rs.getDouble("brutto_issued"), rs.getDouble("cnt_received"), rs.getDouble("brutto_received")});
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getFirmSums", e);
        }
        return result;
    }

    @Override
    public Map loadLabels() {
        // Maps each nip to a list of InvoiceSummary, one per miesiac. Because rows arrive sorted
        // by nip and then miesiac descending, each list runs from the newest month to the oldest,
        // and the map keeps nip order.
        Map result = new LinkedHashMap<>();
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT nip, miesiac, COUNT(*) AS cnt, COALESCE(SUM(kwota_brutto),0) AS brutto, COALESCE(SUM(kwota_netto),0) AS netto, COALESCE(SUM(kwota_vat),0) AS vat, SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued, COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued, SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received, COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received FROM view_ksef_invoices GROUP BY nip, miesiac ORDER BY nip, miesiac DESC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String nip = rs.getString("nip");
                InvoiceSummary fms = new InvoiceSummary();
                // The miesiac value fills both invoiceNumber and currency.
                fms.invoiceNumber = rs.getString("miesiac");
                fms.currency = fms.invoiceNumber;
                fms.invoiceCount = rs.getInt("cnt");
                fms.netTotal = rs.getDouble("brutto");
                fms.vatTotal = rs.getDouble("netto");
                fms.grossTotal = rs.getDouble("vat");
                fms.paidCount = rs.getInt("cnt_issued");
                fms.minAmount = rs.getDouble("brutto_issued");
                fms.unpaidCount = rs.getInt("cnt_received");
                fms.maxAmount = rs.getDouble("brutto_received");
                ((List) result.computeIfAbsent(nip, (Function<String, List>) k -> new ArrayList<>())).add(fms);
            }
        } catch (Exception e) {
            // On failure the map holds every group read before the error.
            AppLogger.logError("[SqliteRepo] getFirmMonthStats", e);
        }
        return result;
    }

}
