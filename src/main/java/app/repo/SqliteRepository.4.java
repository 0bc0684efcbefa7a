/*
 * Stores and reads invoice data in SQLite through one JDBC connection, spread over ksef_invoices
 * (one row per ksef_nr), ksef_invoice_contexts (one row per invoice, company NIP and kierunek) and
 * ksef_invoice_xml (gzip-compressed XML linked by invoice id), with counts and number lists read
 * from view_ksef_invoices. saveAll is the write path: in one transaction it upserts each invoice
 * row, reads back its id and upserts the matching context row. The user-edited context fields
 * (rozliczenie, przypisano, kategoria, notatka) are only initialised there. They are later changed
 * by saveRecord, updateFlags and updateBatch. Every method catches its own exceptions, logs them
 * and returns an empty, zero or null result instead of throwing.
 */
package app.repo;

import app.invoices.InvoiceQuery;
import app.log.AppLogger;
import app.log.GzipCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementacja repozytorium dla SQLite.
 */
public class SqliteRepository implements Repository {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Shared by every method. saveAll switches it out of auto-commit for its transaction and back,
     * so any other work on the same connection during that call would become part of that
     * transaction.
     */
    private Connection connection;

    private final Map cache    = new HashMap<>();
    private final Map altCache = new HashMap<>();

    @Override public int countByCompany(String nip) {
        // The NIP goes through digitsOnly before binding, as in every company-filtered method here
        // except queryInvoices. The result is 0 both when nothing matches and when the query
        // fails, so callers cannot tell the two apart.
        String sql = "SELECT COUNT(*) FROM view_ksef_invoices WHERE nip=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] countInvoices", e); }
        return 0;
    }

    @Override public int countPending(String nip) {
        // Counts the company's invoices that have no XML row yet. The correlated NOT EXISTS goes
        // through ksef_invoices by ksef_nr because ksef_invoice_xml is linked only by invoice id.
        String sql =
                "SELECT COUNT(*) FROM view_ksef_invoices v WHERE v.nip=? " +
                        "AND NOT EXISTS (" +
                        "SELECT 1 FROM ksef_invoice_xml x " +
                        "INNER JOIN ksef_invoices i ON i.id=x.invoice_id " +
                        "WHERE i.ksef_nr=v.ksef_nr" +
                        ")";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] countMissingXml", e); }
        return 0;
    }

    @Override public Set<String> loadPermissions(String nip) {
        // Being a set, repeated ksef_nr values from the view collapse to one. On a query error,
        // the values read before it are still returned.
        Set<String> result = new HashSet<>();
        String sql = "SELECT ksef_nr FROM view_ksef_invoices WHERE nip=?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, digitsOnly(nip));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(rs.getString(1));
            }
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] getKsefNrs", e); }
        return result;
    }

    @Override public void updateFlags(int rozliczeniaLen, int przypisanoLen, int kategoriaLen) {
        // Indeksy spoza zakresu slownikow sa zerowane.
        String sql =
                "UPDATE ksef_invoice_contexts SET "
                        + "rozliczenie = CASE WHEN rozliczenie >= ? THEN 0 ELSE rozliczenie END, "
                        + "przypisano  = CASE WHEN przypisano  >= ? THEN 0 ELSE przypisano  END, "
                        + "kategoria   = CASE WHEN kategoria   >= ? THEN 0 ELSE kategoria   END "
                        + "WHERE rozliczenie >= ? OR przypisano >= ? OR kategoria >= ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Each length is bound twice, once as the CASE threshold and once in the WHERE filter,
            // which matches the six placeholders in order. Example: with rozliczeniaLen 3, a row
            // holding rozliczenie 5 becomes 0, while its przypisano 1 stays as long as
            // przypisanoLen is above 1. Rows with all three indices in range are excluded by the
            // WHERE.
            ps.setInt(1, rozliczeniaLen);
            ps.setInt(2, przypisanoLen);
            ps.setInt(3, kategoriaLen);
            ps.setInt(4, rozliczeniaLen);
            ps.setInt(5, przypisanoLen);
            ps.setInt(6, kategoriaLen);
            ps.executeUpdate();
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] clampDictIndices", e); }
    }

    @Override public void updateBatch(int[] rozliczeniaRemap, int[] przypisanoRemap, int[] kategoriaRemap) {
        String sql = buildInvoiceContextUpdate(rozliczeniaRemap, przypisanoRemap, kategoriaRemap);
        // No parameters are bound, so a plain Statement runs the SQL as built. A null result means
        // there is nothing to remap, and the method returns without touching the database.
        if (sql == null) return;
        try (Statement s = connection.createStatement()) {
            int cnt = s.executeUpdate(sql);
            // Only a non-zero row count is logged.
            if (cnt > 0) AppLogger.info("[SqliteRepo] remapDictIndices zaktualizowano " + cnt + " wierszy");
        } catch (Exception e) { AppLogger.logError("[SqliteRepo] remapDictIndices", e); }
    }

    /**
     * Runs caller-supplied SQL whose first placeholder is the company NIP. When odDate is
     * non-null, the second and third placeholders are the date range, so the SQL must carry one or
     * three placeholders to match. The nip is bound as given, without digitsOnly.
     */
    private List<InvoiceQuery> queryInvoices(
            String sql, String nip, String odDate, String doDate) {

        List<InvoiceQuery> list = new ArrayList<>();

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, nip);
            if (odDate != null) {
                ps.setString(2, odDate);
                ps.setString(3, doDate);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    InvoiceQuery inv = readInvoiceRecord(rs);
                    // Records read without K get the requested nip filled in, so every returned
                    // item carries a company value.
                    if (inv.K == null) inv.K = nip;
                    list.add(inv);
                }
            }
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] getInvoices " + nip, e);
        }
        return list;
    }

    @Override public void saveCompany(InvoiceQuery inv, String nip) {
        // Delegates to saveAll, so a single record goes through the same transaction, id lookup
        // and context upsert.
        saveAll(Collections.singletonList(inv), nip);
    }

    @Override public void saveAll(List<InvoiceQuery> invoices, String nip) {
        // Null or empty input returns before any statement is prepared or auto-commit is changed.
        if (invoices == null || invoices.isEmpty()) return;
        String from = digitsOnly(nip);   // NIP firmy zachowywany do bindu na ksef_invoice_contexts.firma_nip.
        // One timestamp covers the whole batch, so every row written in this call shares it. On
        // conflict, neither upsert touches created_at, so existing rows keep their first value.
        String now = currentTimestamp();

        // Notatka: pusty string w user fields, bo saveAll tu nie dostaje user info.
        String upsertInvoiceSql =
                "INSERT INTO ksef_invoices ("
                        + "ksef_nr, nr_faktury, data_wyst, data_ksef, "
                        + "wystawca, wystawca_nip, "
                        + " nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, "
                        + "waluta_id, "
                        + " rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, "
                        + "created_at, updated_at) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        + "ON CONFLICT(ksef_nr) DO UPDATE SET "
                        + "  nr_faktury=excluded.nr_faktury, data_wyst=excluded.data_wyst, "
                        + "  data_ksef=excluded.data_ksef, wystawca=excluded.wystawca, "
                        + "  wystawca_nip=excluded.wystawca_nip, nabywca=excluded.nabywca, "
                        + "  nabywca_nip=excluded.nabywca_nip, kwota_netto=excluded.kwota_netto, "
                        + "  kwota_vat=excluded.kwota_vat, kwota_brutto=excluded.kwota_brutto, "
                        + "  waluta_id=excluded.waluta_id, rodzaj_id=excluded.rodzaj_id, "
                        + "  fa_schema_id=excluded.fa_schema_id, miesiac=excluded.miesiac, "
                        + "  czy_korekta=excluded.czy_korekta, ma_zalacznik=excluded.ma_zalacznik, "
                        + "  updated_at=excluded.updated_at";

        // On a conflict over (invoice_id, firma_nip, kierunek), only the payment metadata and
        // updated_at are replaced. The zeros and empty notatka bound below therefore reach only
        // context rows inserted for the first time.
        String upsertContextSql =
                "INSERT INTO ksef_invoice_contexts ("
                        + "invoice_id, firma_nip, kierunek, "
                        + "rozliczenie, przypisano, "
                        + " kategoria, notatka, "
                        + "termin_platnosci, nr_rachunku, "
                        + " forma_platnosci, "
                        + "opis_platnosci, data_zaplaty, "
                        + "created_at, updated_at) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        + "ON CONFLICT(invoice_id, firma_nip, kierunek) DO UPDATE SET "
                        // NIE nadpisuj user fields - tylko metadane:
                        + "  termin_platnosci=excluded.termin_platnosci, "
                        + "  nr_rachunku=excluded.nr_rachunku, "
                        + "  forma_platnosci=excluded.forma_platnosci, "
                        + "  opis_platnosci=excluded.opis_platnosci, "
                        + "  data_zaplaty=excluded.data_zaplaty, "
                        + "  updated_at=excluded.updated_at";

        try {
            try {
                // Auto-commit is off so the whole batch commits or rolls back together. An
                // exception for any one record rolls back every record in the list.
                connection.setAutoCommit(false);
                try (PreparedStatement psInv = connection.prepareStatement(upsertInvoiceSql);
                        PreparedStatement psCtx = connection.prepareStatement(upsertContextSql)) {

                    // id faktury odczytywany po upsert.
                    String findIdSql = "SELECT id FROM ksef_invoices WHERE ksef_nr = ?";
                    // psFind is prepared once and reused for each record. The id is read back by
                    // ksef_nr, so it is the same whether the upsert inserted or updated the row.
                    try (PreparedStatement psFind = connection.prepareStatement(findIdSql)) {
                        for (InvoiceQuery inv : invoices) {
                            // The currency and type ids are resolved inside the open transaction,
                            // before the binding starts.
                            short walutaId  = getOrCreateWalutaId2(inv.d);
                            short rodzajId  = getOrCreateRodzajId2(inv.v);
                            short schemaId  = readShort(inv.n);

                            int pi = 1;
                            psInv.setString(pi++, inv.a);                       // ksef_nr
                            psInv.setString(pi++, inv.b);                       // nr_faktury
                            psInv.setString(pi++, inv.e);                       // data_wyst
                            psInv.setString(pi++, inv.f);                       // data_ksef
                            psInv.setString(pi++, inv.o);                       // wystawca
                            psInv.setString(pi++, digitsOnly(inv.p));           // wystawca_nip
                            psInv.setString(pi++, inv.q);                       // nabywca
                            psInv.setString(pi++, digitsOnly(inv.r));           // nabywca_nip
                            psInv.setDouble(pi++, inv.s);                       // kwota_netto
                            psInv.setDouble(pi++, inv.u);                       // kwota_vat
                            psInv.setDouble(pi++, inv.t);                       // kwota_brutto
                            psInv.setShort(pi++, walutaId);
                            psInv.setShort(pi++, rodzajId);
                            // A schema id of 0 or less is stored as NULL, not as a number. For
                            // example, readShort giving 0 binds SMALLINT NULL for fa_schema_id.
                            if (schemaId > 0) psInv.setShort(pi++, schemaId);
                            else              psInv.setNull(pi++, java.sql.Types.SMALLINT);
                            psInv.setString(pi++, inv.c);                       // miesiac
                            psInv.setInt(pi++, inv.x ? 1 : 0);                  // czy_korekta
                            psInv.setInt(pi++, inv.m ? 1 : 0);                  // ma_zalacznik
                            psInv.setString(pi++, now);                         // created_at
                            psInv.setString(pi++, now);                         // updated_at
                            psInv.executeUpdate();

                            psFind.setString(1, inv.a);
                            long invoiceId;
                            try (ResultSet rs = psFind.executeQuery()) {
                                if (!rs.next()) {
                                    // Nie powinno sie zdarzyc po upsert.
                                    AppLogger.warn("[SqliteRepo] Brak invoice_id po UPSERT dla " + inv.a);
                                    // If the id cannot be found, only this record's context row is
                                    // skipped, with a warning. The batch goes on and still
                                    // commits.
                                    continue;
                                }
                                invoiceId = rs.getLong(1);
                            }

                            int j = 1;
                            psCtx.setLong(j++, invoiceId);
                            psCtx.setString(j++, from);                         // firma_nip
                            psCtx.setInt(j++, inv.E);                           // kierunek
                            // rozliczenie/przypisano/kategoria -> domyslny 0
                            // (user-edited flagi, saveAll je tylko inicjalizuje).
                            psCtx.setInt(j++, 0);
                            psCtx.setInt(j++, 0);
                            psCtx.setInt(j++, 0);
                            psCtx.setString(j++, "");                           // notatka
                            psCtx.setString(j++, inv.h);                        // termin_platnosci
                            psCtx.setString(j++, inv.i);                        // nr_rachunku
                            psCtx.setString(j++, inv.j);                        // forma_platnosci
                            psCtx.setString(j++, inv.k);                        // opis_platnosci
                            psCtx.setString(j++, inv.l);                        // data_zaplaty
                            psCtx.setString(j++, now);                          // created_at
                            psCtx.setString(j++, now);                          // updated_at
                            psCtx.executeUpdate();
                        }
                    }
                }
                connection.commit();
                // deleteRow is reached only after a successful commit, with the key
                // ExportRequest.keyFor builds from the normalised NIP.
                deleteRow(ExportRequest.keyFor(from));
            } catch (Exception ex) {
                AppLogger.logError("[SqliteRepo] saveInvoices " + from, ex);
                // A failed rollback is swallowed, so the logged error stays the original one.
                try { connection.rollback(); } catch (Exception ignored) {}
            }
        } finally {
            // Auto-commit is restored in finally on every path, including when
            // setAutoCommit(false) itself fails.
            try { connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes nothing and only logs a warning, because context rows are keyed by firma_nip and no
     * NIP arrives here. To store these values, callers must use saveRecord.
     */
    @Override public void saveInvoiceMeta(String ksefNr, int rozliczeniaIndex,
            int przypisanoIndex, String notatka) {
        // Schema 3-table: bez nipu nie da sie zlokalizowac (firma_id, invoice_id) w contexts.
        AppLogger.warn("[SqliteRepo] updateUserFields BEZ nipu — pomin (3-table model wymaga firma_nip). ksef_nr=" + ksefNr);
    }

    @Override public void saveInvoiceStatus(String ksefNr, int rozliczeniaIndex,
            int przypisanoIndex, int kategoriaIndex, String notatka) {
        // Like saveInvoiceMeta, this stores nothing, kategoria included.
        AppLogger.warn("[SqliteRepo] updateUserFields(full) BEZ nipu — pomin. ksef_nr=" + ksefNr);
    }

    @Override public void saveRecord(String ksefNr, String nip,
            int rozliczeniaIndex, int przypisanoIndex, int kategoriaIndex, String notatka) {
        // 3-table: UPDATE w ksef_invoice_contexts (per invoice_id+firma_nip)
        // z sub-query do ksef_invoices.id po ksef_nr.
        String sql =
                "UPDATE ksef_invoice_contexts SET "
                        + "rozliczenie=?, przypisano=?, kategoria=?, notatka=?, updated_at=? "
                        + "WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?) "
                        + "  AND firma_nip = ?";
        // The WHERE filters on invoice and company but not on kierunek, so every direction's
        // context for that company gets the same values. An unknown ksef_nr makes the sub-query
        // NULL, and then no row matches; this is not reported.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, rozliczeniaIndex);
            ps.setInt(2, przypisanoIndex);
            ps.setInt(3, kategoriaIndex);
            // A null note is stored as an empty string, the same value saveAll starts with.
            ps.setString(4, notatka != null ? notatka : "");
            ps.setString(5, currentTimestamp());
            ps.setString(6, ksefNr);
            ps.setString(7, digitsOnly(nip));
            ps.executeUpdate();
            // deleteRow runs whenever the UPDATE completes without error, even when it changed no
            // rows.
            deleteRow("user_fields");
        } catch (Exception e) {
            AppLogger.logError("[SqliteRepo] updateUserFieldsForCompany " + ksefNr + " nip=" + nip, e);
        }
    }

    @Override public int deleteByIds(List<InvoiceQuery> invoices, String nip) {
        if (invoices == null || invoices.isEmpty()) return 0;
        // Only reads. It returns how many of the given records have no context row for this
        // company yet; for example, three records of which one already has a context give 2.
        String from = digitsOnly(nip);

        // Liczy faktury, ktore nie maja jeszcze kontekstu dla tej firmy.
        int deleted = 0;
        String sql = "SELECT 1 FROM ksef_invoice_contexts c "
                + "INNER JOIN ksef_invoices i ON i.id = c.invoice_id "
                + "WHERE i.ksef_nr = ? AND c.firma_nip = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (InvoiceQuery rec : invoices) {
                // Records without a are skipped and not counted.
                if (rec.a == null) continue;
                ps.setString(1, rec.a);
                ps.setString(2, from);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) deleted++;
                }
            }
        } catch (Exception ex) { AppLogger.logError("[SqliteRepo] countNew", ex); }
        // On an error, the count reached so far is returned.
        return deleted;
    }

    @Override public String loadText(String ksefNang) {
        String sql = "SELECT x.xml_content FROM ksef_invoice_xml x "
                + "INNER JOIN ksef_invoices i ON i.id = x.invoice_id "
                + "WHERE i.ksef_nr = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, ksefNang);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the decompressed XML of the first matching row. It returns null when the
                // invoice has no XML row or when reading or decompression throws.
                if (rs.next()) {
                    // BLOB gzip -> rs.getBytes + GzipCodec.decompress.
                    return GzipCodec.decompress(rs.getBytes(1));
                }
            }
        } catch (Exception ex) {
            AppLogger.logError("[SqliteRepo] getXml " + ksefNang, ex);
        }
        return null;
    }

}
