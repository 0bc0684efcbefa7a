package app.repo;

import app.invoices.ImportFilter;
import app.invoices.InvoiceQuery;
import app.invoices.InvoiceSummary;
import app.log.AppLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MssqlInvoiceRepo implements Repository {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String host2;
    private final int port;
    private final String database;
    private final String user;
    private Connection connection;

    @Override
    public List loadInvoicesPage(ImportFilter filter, int limit, int offset) {
        ensureConnection();
        // An empty set of NIPs can match nothing, so return early rather than build "nip IN ()",
        // which is not valid SQL. A null set means no NIP filter at all.
        if (filter.nips != null && filter.nips.isEmpty()) return new ArrayList(0);
        // Same rule as for NIPs: an empty direction set returns no rows, and a null set means no
        // direction filter.
        if (filter.directions != null && filter.directions.isEmpty()) return new ArrayList(0);

        // Collects the bind values in placeholder order. buildWhereClause appends to it in the
        // same order it writes the "?" marks.
        List list = new ArrayList();
        String s = this.buildWhereClause(filter, list);
        String s1 = this.buildOrderClause(filter);

        String s2;
        if (limit > 0) {
            // SQL Server accepts OFFSET/FETCH only after an ORDER BY. buildOrderClause always
            // returns one, so this string stays valid.
            s2 = "SELECT * FROM view_ksef_invoices WHERE " + s + " " + s1 + " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
        } else {
            // A limit of zero or below loads every matching row without paging.
            s2 = "SELECT * FROM view_ksef_invoices WHERE " + s + " " + s1;
        }

        List list1 = new ArrayList();
        try {
            PreparedStatement statement = this.connection.prepareStatement(s2);
            try {
                this.bindParameters(statement, list, 1);
                if (limit > 0) {
                    // paging parameters follow the filter parameters
                    statement.setInt(list.size() + 1, offset);
                    // OFFSET comes before FETCH in the SQL text, so offset takes the lower index.
                    // For example, with 3 filter values, offset binds at 4 and limit at 5.
                    statement.setInt(list.size() + 2, limit);
                }
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        InvoiceQuery invoice = this.readInvoice(set);
                        invoice.nip = set.getString("nip");
                        list1.add(invoice);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getInvoices(filter)", e);
        }
        return list1;
    }

    @Override
    public int countInvoices2(ImportFilter filter) {
        ensureConnection();
        // Same empty-set rule as loadInvoicesPage, so the count and the page agree.
        if (filter.nips != null && filter.nips.isEmpty()) return 0;
        if (filter.directions != null && filter.directions.isEmpty()) return 0;

        ArrayList list = new ArrayList();
        String s = this.buildWhereClause(filter, list);

        try {
            PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM view_ksef_invoices WHERE " + s);
            try {
                this.bindParameters(statement, list, 1);
                ResultSet set = statement.executeQuery();
                try {
                    // The return inside try still runs both finally blocks, so the result set and
                    // statement are closed first.
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countInvoices(filter)", e);
        }
        // Returned both for a failed query and when no row comes back.
        return 0;
    }

    private String buildWhereClause(ImportFilter filter, List list) {
        // Starting with "1=1" lets every later condition begin with " AND", even when no filter is
        // set.
        StringBuilder builder = new StringBuilder("1=1");

        // A single nip takes precedence, and the nips set is ignored when both are set.
        if (filter.nip != null) {
            builder.append(" AND nip=?");
            list.add(normalizeNip(filter.nip));
        } else if (filter.nips != null) {
            builder.append(" AND nip IN (");
            // i is 1 only before the first element, so commas go between placeholders and never
            // before the first one.
            int i = 1;
            for (String s : (Set<String>) filter.nips) {
                if (i == 0) builder.append(",");
                builder.append("?");
                list.add(normalizeNip(s));
                i = 0;
            }
            builder.append(")");
        }

        if (filter.directions != null) {
            builder.append(" AND kierunek IN (");
            int i = 1;
            for (Integer integer : (Set<Integer>) filter.directions) {
                if (i == 0) builder.append(",");
                builder.append("?");
                list.add(integer);
                i = 0;
            }
            builder.append(")");
        }

        if (filter.month != null) {
            builder.append(" AND miesiac=?");
            list.add(filter.month);
        }

        // -2 selects both directions 0 and 1
        if (filter.direction == -2) {
            builder.append(" AND kierunek IN (").append(0).append(",").append(1).append(")");
        } else if (filter.direction >= 0) {
            builder.append(" AND kierunek=?");
            list.add(filter.direction);
        }

        // A blank or whitespace-only search is skipped. The pattern itself uses the untrimmed
        // text, so "ab " becomes "%ab %".
        if (filter.searchText != null && !filter.searchText.trim().isEmpty()) {
            String s = "%" + filter.searchText.toLowerCase() + "%";
            // Amounts are cast to text so a search such as "12.5" can match them. Every column is
            // lowered so the match ignores case.
            builder.append(" AND (LOWER(ksef_nr) LIKE ? OR LOWER(nr_faktury) LIKE ? OR LOWER(wystawca) LIKE ?"
                    + " OR LOWER(wystawca_nip) LIKE ? OR LOWER(nabywca) LIKE ?"
                    + " OR LOWER(nabywca_nip) LIKE ? OR LOWER(termin_platnosci) LIKE ?"
                    + " OR LOWER(data_wyst) LIKE ? OR LOWER(notatka) LIKE ?"
                    + " OR LOWER(CAST(kwota_netto AS VARCHAR(50))) LIKE ?"
                    + " OR LOWER(CAST(kwota_brutto AS VARCHAR(50))) LIKE ?"
                    + " OR LOWER(CAST(kwota_vat AS VARCHAR(50))) LIKE ?)");
            // Twelve copies, one for each LIKE placeholder above. Adding or removing a column
            // means changing this count too.
            for (int i = 0; i < 12; i++) list.add(s);
        }

        return builder.toString();
    }

    private String buildOrderClause(ImportFilter filter) {
        // A negative sortColumn means no sort was chosen, so the newest issue date comes first.
        if (filter.sortColumn < 0) return "ORDER BY data_wyst DESC";
        // Only names from sortColumnName are joined into the SQL, and an unknown index falls back
        // to data_wyst.
        return "ORDER BY " + sortColumnName(filter.sortColumn) + (filter.sortAscending ? " ASC" : " DESC");
    }

    /**
     * i is the first parameter index, and element k binds at i + k.
     */
    private void bindParameters(PreparedStatement statement, List list, int i) throws SQLException {
        for (int i1 = 0; i1 < list.size(); i1++) {
            Object o = list.get(i1);
            if (o instanceof Integer) {
                statement.setInt(i + i1, (Integer) o);
            } else {
                statement.setString(i + i1, (String) o);
            }
        }
    }

    private static String sortColumnName(int i) {
        switch (i) {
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
            // Sorts by the counterparty name. When nip is the issuer the buyer is used, and when
            // nip is the buyer the issuer is used. Otherwise kierunek decides.
            case 18: return "CASE WHEN nip=wystawca_nip THEN nabywca WHEN nip=nabywca_nip THEN wystawca WHEN kierunek=1 THEN nabywca ELSE wystawca END";
            // Same counterparty rule as case 18, applied to the NIP columns.
            case 19: return "CASE WHEN nip=wystawca_nip THEN nabywca_nip WHEN nip=nabywca_nip THEN wystawca_nip WHEN kierunek=1 THEN nabywca_nip ELSE wystawca_nip END";
            default: return "data_wyst";
        }
    }

    @Override
    public Map loadCounters() {
        ensureConnection();
        // LinkedHashMap keeps the rows in the order the query returns them.
        Map map = new LinkedHashMap();
        try {
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT nip, COUNT(*) AS cnt,"
                    + " COALESCE(SUM(kwota_netto),0) AS netto,"
                    + " COALESCE(SUM(kwota_vat),0) AS vat,"
                    + " COALESCE(SUM(kwota_brutto),0) AS brutto,"
                    + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
                    + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
                    + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
                    + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received"
                    + " FROM view_ksef_invoices GROUP BY nip");
            try {
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        // Array layout: 0 count, 1 net, 2 VAT, 3 gross, 4 issued count, 5 issued
                        // gross, 6 received count, 7 received gross. A row with a NULL kierunek is
                        // counted in neither the issued nor the received totals.
                        map.put(set.getString("nip"), new double[]{
                            set.getDouble("cnt"), set.getDouble("netto"), set.getDouble("vat"), set.getDouble("brutto"),
                            set.getDouble("cnt_issued"), set.getDouble("brutto_issued"),
                            set.getDouble("cnt_received"), set.getDouble("brutto_received")
                        });
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getFirmSums", e);
        }
        return map;
    }

    @Override
    public Map loadLabels() {
        ensureConnection();
        // Each nip maps to a list of month summaries, newest month first, as set by the ORDER BY.
        Map map = new LinkedHashMap();
        try {
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT nip, miesiac, COUNT(*) AS cnt,"
                    + " COALESCE(SUM(kwota_brutto),0) AS brutto,"
                    + " COALESCE(SUM(kwota_netto),0) AS netto,"
                    + " COALESCE(SUM(kwota_vat),0) AS vat,"
                    + " SUM(CASE WHEN kierunek=1 THEN 1 ELSE 0 END) AS cnt_issued,"
                    + " COALESCE(SUM(CASE WHEN kierunek=1 THEN kwota_brutto ELSE 0 END),0) AS brutto_issued,"
                    + " SUM(CASE WHEN kierunek<>1 THEN 1 ELSE 0 END) AS cnt_received,"
                    + " COALESCE(SUM(CASE WHEN kierunek<>1 THEN kwota_brutto ELSE 0 END),0) AS brutto_received"
                    + " FROM view_ksef_invoices GROUP BY nip, miesiac ORDER BY nip, miesiac DESC");
            try {
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        String s = set.getString("nip");
                        InvoiceSummary summary = new InvoiceSummary();
                        summary.invoiceNumber = set.getString("miesiac");
                        summary.currency = summary.invoiceNumber;
                        summary.invoiceCount = set.getInt("cnt");
                        summary.netTotal = set.getDouble("brutto");
                        summary.vatTotal = set.getDouble("netto");
                        summary.grossTotal = set.getDouble("vat");
                        summary.paidCount = set.getInt("cnt_issued");
                        summary.minAmount = set.getDouble("brutto_issued");
                        summary.unpaidCount = set.getInt("cnt_received");
                        summary.maxAmount = set.getDouble("brutto_received");
                        ((List) map.computeIfAbsent(s, s2 -> new ArrayList())).add(summary);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getFirmMonthStats", e);
        }
        return map;
    }

    @Override
    public int countByCompany(String s) {
        ensureConnection();
        try {
            PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) FROM view_ksef_invoices WHERE nip=?");
            try {
                statement.setString(1, normalizeNip(s));
                ResultSet set = statement.executeQuery();
                try {
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countInvoices", e);
        }
        return 0;
    }

    @Override
    public int countPending(String s) {
        ensureConnection();
        try {
            // Counts invoices for the NIP that have no stored XML row. The match is made by
            // ksef_nr through ksef_invoices.
            PreparedStatement statement = this.connection.prepareStatement(
                    "SELECT COUNT(*) FROM view_ksef_invoices v WHERE v.nip=? AND NOT EXISTS"
                    + " (SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id=x.invoice_id WHERE i.ksef_nr=v.ksef_nr)");
            try {
                statement.setString(1, normalizeNip(s));
                ResultSet set = statement.executeQuery();
                try {
                    if (set.next()) return set.getInt(1);
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] countMissingXml", e);
        }
        return 0;
    }

    @Override
    public Set loadPermissions(String s) {
        ensureConnection();
        // Collects ksef_nr values. A duplicate number appears once, and a query failure leaves the
        // set empty or partly filled.
        Set set = new HashSet();
        try {
            PreparedStatement statement = this.connection.prepareStatement("SELECT ksef_nr FROM view_ksef_invoices WHERE nip=?");
            try {
                statement.setString(1, normalizeNip(s));
                ResultSet set1 = statement.executeQuery();
                try {
                    while (set1.next()) set.add(set1.getString(1));
                } finally {
                    if (set1 != null) set1.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getKsefNrs", e);
        }
        return set;
    }

    @Override
    public void updateFlags(int i, int i1, int i2) {
        ensureConnection();
        try {
            // Each value at or above its limit is reset to 0. The WHERE clause touches only rows
            // where at least one column reaches its limit.
            PreparedStatement statement = this.connection.prepareStatement(
                    "UPDATE ksef_invoice_contexts SET"
                    + " rozliczenie = CASE WHEN rozliczenie >= ? THEN 0 ELSE rozliczenie END,"
                    + " przypisano  = CASE WHEN przypisano  >= ? THEN 0 ELSE przypisano  END,"
                    + " kategoria   = CASE WHEN kategoria   >= ? THEN 0 ELSE kategoria   END"
                    + " WHERE rozliczenie >= ? OR przypisano >= ? OR kategoria >= ?");
            try {
                // Indices 1 to 3 feed the SET clauses and 4 to 6 the WHERE clause, with the same
                // three limits in the same order.
                statement.setInt(1, i);
                statement.setInt(2, i1);
                statement.setInt(3, i2);
                statement.setInt(4, i);
                statement.setInt(5, i1);
                statement.setInt(6, i2);
                statement.executeUpdate();
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] clampDictIndices", e);
        }
    }

    @Override
    public void updateBatch(int[] settlementMap, int[] assignmentMap, int[] categoryMap) {
        ensureConnection();
        String s = ProgressListener.buildRemapSql(settlementMap, assignmentMap, categoryMap);
        // A null statement means there is nothing to remap, so no query runs.
        if (s == null) return;

        try {
            Statement statement = this.connection.createStatement();
            try {
                // The generated SQL runs as one plain statement with no bind parameters.
                int i = statement.executeUpdate(s);
                if (i > 0) AppLogger.info("[MssqlRepo] remapDictIndices zaktualizowano " + i + " wierszy");
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] remapDictIndices", e);
        }
    }

    private List queryInvoices(String s, String s1, String s2, String s3) {
        ensureConnection();
        List list = new ArrayList();
        try {
            PreparedStatement statement = this.connection.prepareStatement(s);
            try {
                statement.setString(1, s1);
                // s2 and s3 are bound together. s3 is bound only when s2 is not null, so the SQL
                // must then have exactly three placeholders.
                if (s2 != null) {
                    statement.setString(2, s2);
                    statement.setString(3, s3);
                }
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        InvoiceQuery invoice = this.readInvoice(set);
                        // Rows without their own nip take the one this query was filtered by.
                        if (invoice.nip == null) invoice.nip = s1;
                        list.add(invoice);
                    }
                } finally {
                    if (set != null) set.close();
                }
            } finally {
                if (statement != null) statement.close();
            }
        } catch (Exception e) {
            AppLogger.logError("[MssqlRepo] getInvoices " + s1, e);
        }
        return list;
    }

    @Override
    public void saveInvoice(InvoiceQuery invoice, String s) {
        // A single invoice goes through the batch path, so both paths behave the same.
        saveInvoices(Collections.singletonList(invoice), s);
    }
}
