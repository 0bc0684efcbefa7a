package app.repo;

import app.invoices.InvoiceQuery;
import app.log.AppLogger;
import app.log.GzipCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

    /**
     * Repozytorium faktur na SQL Server (JDBC), model 3 tabel:
     *  - ksef_invoices: 1 wiersz na numer KSeF (dane faktury).
     *  - ksef_invoice_xml: 1 wiersz na fakture, tresc XML (invoice_id).
     *  - ksef_invoice_contexts: 1 wiersz na (invoice, firma_nip, kierunek).
     *    Stan pracy: rozliczenie/przypisano/kategoria/notatka + platnosc.
     */
    public class MssqlInvoiceRepo implements Repository
    {
        private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        private final String user;
        private final String password;
        private Connection connection;

        private final Map invoiceTypeIds = new HashMap();
        private final Map cache = new HashMap();

        @Override
        public void saveAll(List rows, String remoteHash)
        {
            // A null or empty list returns before any connection is opened or any transaction is
            // started.
            if (rows == null || rows.isEmpty())
            {
                return;
            }

            ensureConnection();

            String nip = normalizeNip(remoteHash);
            String now = nowText();

            try
            {
                // All rows are saved in one transaction. A failure on any row rolls back the whole
                // batch, and the finally block turns auto-commit back on even when the rollback
                // fails.
                connection.setAutoCommit(false);

                PreparedStatement upsertInvoice = connection.prepareStatement("MERGE ksef_invoices WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS ksef_nr) AS src ON target.ksef_nr = src.ksef_nr\n" +
                     "WHEN MATCHED THEN UPDATE SET\n" +
                     "  nr_faktury=?, data_wyst=?, data_ksef=?, wystawca=?, wystawca_nip=?,\n" +
                     "  nabywca=?, nabywca_nip=?, kwota_netto=?, kwota_vat=?, kwota_brutto=?,\n" +
                     "  waluta_id=?, rodzaj_id=?, fa_schema_id=?, miesiac=?, czy_korekta=?, ma_zalacznik=?, updated_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT\n" +
                     "  (ksef_nr, nr_faktury, data_wyst, data_ksef, wystawca, wystawca_nip,\n" +
                     "   nabywca, nabywca_nip, kwota_netto, kwota_vat, kwota_brutto, waluta_id,\n" +
                     "   rodzaj_id, fa_schema_id, miesiac, czy_korekta, ma_zalacznik, created_at, updated_at)\n" +
                     "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

                try
                {
                    // MERGE key: (invoice_id, firma_nip, kierunek).
                    PreparedStatement upsertContext = connection.prepareStatement("MERGE ksef_invoice_contexts WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS invoice_id, ? AS firma_nip, ? AS kierunek) AS src\n" +
                     "ON target.invoice_id=src.invoice_id AND target.firma_nip=src.firma_nip AND target.kierunek=src.kierunek\n" +
                     "WHEN MATCHED THEN UPDATE SET\n" +
                     "  termin_platnosci=?, nr_rachunku=?,\n" +
                     "  forma_platnosci=?, opis_platnosci=?, data_zaplaty=?, updated_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT\n" +
                     "  (invoice_id, firma_nip, kierunek, rozliczenie, przypisano,\n" +
                     "   kategoria, notatka, termin_platnosci, nr_rachunku,\n" +
                     "   forma_platnosci, opis_platnosci, data_zaplaty, created_at, updated_at)\n" +
                     "VALUES (?,?,?,0,0,0,'',?,?,?,?,?,?,?);");

                    try
                    {
                        // Id faktury po ksef_nr - do MERGE kontekstu.
                        PreparedStatement selectId = connection.prepareStatement("SELECT id FROM ksef_invoices WHERE ksef_nr = ?");

                        try
                        {
                            Iterator iterator = rows.iterator();
                            while (iterator.hasNext())
                            {
                                InvoiceQuery row = (InvoiceQuery)iterator.next();
                                String sellerNip = normalizeNip(row.sellerNip);
                                String buyerNip = normalizeNip(row.buyerNip);
                                // The ksef number is truncated to 80 characters before it is used
                                // as the MERGE key and in the id lookup, so two numbers that share
                                // their first 80 characters map to the same invoice row.
                                String ksefNr  = SchemaSql.truncate(row.ksefNumber, 80);

                                // These lookups run once per row inside the open transaction, so
                                // any rows they create are committed or rolled back with the
                                // batch.
                                short waluta_id  = getOrCreateCurrencyId(row.currency);
                                short rodzaj_id = getOrCreateInvoiceTypeId(row.invoiceType);
                                short fa_schema_id = readShort(row.faSchema);

                                // 1) UPSERT ksef_invoices
                                upsertInvoice.setString(1, ksefNr);
                                // The MERGE uses each value twice: parameters 2-18 fill the UPDATE
                                // branch and 19-37 the INSERT branch, so any new column must be
                                // bound in both runs at matching positions, or the positions shift
                                // and the wrong columns get written.
                                upsertInvoice.setString(2, SchemaSql.truncate(row.invoiceNumber, 200));
                                upsertInvoice.setString(3, SchemaSql.truncate(row.issueDate, 40));
                                upsertInvoice.setString(4, SchemaSql.truncate(row.ksefDate, 40));
                                upsertInvoice.setString(5, SchemaSql.truncate(row.sellerName, 300));
                                upsertInvoice.setString(6, sellerNip);
                                upsertInvoice.setString(7, SchemaSql.truncate(row.buyerName, 300));
                                upsertInvoice.setString(8, buyerNip);
                                upsertInvoice.setDouble(9, row.netAmount);
                                upsertInvoice.setDouble(10, row.vatAmount);
                                upsertInvoice.setDouble(11, row.grossAmount);
                                upsertInvoice.setShort(12, waluta_id);
                                upsertInvoice.setShort(13, rodzaj_id);
                                // A faSchema value of zero or below is stored as SQL NULL instead
                                // of a number, and the INSERT branch at parameter 32 follows the
                                // same rule so both branches agree.
                                if (fa_schema_id > 0) { upsertInvoice.setShort(14, fa_schema_id); } else { upsertInvoice.setNull(14, java.sql.Types.SMALLINT); }
                                upsertInvoice.setString(15, row.month);
                                upsertInvoice.setInt(16, row.correction ? 1 : 0);
                                upsertInvoice.setInt(17, row.hasAttachment ? 1 : 0);
                                // One timestamp, taken before the loop, is used for every row in
                                // the batch, so all rows saved in one call share the same
                                // updated_at and created_at.
                                upsertInvoice.setString(18, now);
                                // INSERT branch
                                upsertInvoice.setString(19, ksefNr);
                                upsertInvoice.setString(20, SchemaSql.truncate(row.invoiceNumber, 200));
                                upsertInvoice.setString(21, SchemaSql.truncate(row.issueDate, 40));
                                upsertInvoice.setString(22, SchemaSql.truncate(row.ksefDate, 40));
                                upsertInvoice.setString(23, SchemaSql.truncate(row.sellerName, 300));
                                upsertInvoice.setString(24, sellerNip);
                                upsertInvoice.setString(25, SchemaSql.truncate(row.buyerName, 300));
                                upsertInvoice.setString(26, buyerNip);
                                upsertInvoice.setDouble(27, row.netAmount);
                                upsertInvoice.setDouble(28, row.vatAmount);
                                upsertInvoice.setDouble(29, row.grossAmount);
                                upsertInvoice.setShort(30, waluta_id);
                                upsertInvoice.setShort(31, rodzaj_id);
                                if (fa_schema_id > 0) { upsertInvoice.setShort(32, fa_schema_id); } else { upsertInvoice.setNull(32, java.sql.Types.SMALLINT); }
                                upsertInvoice.setString(33, row.month);
                                upsertInvoice.setInt(34, row.correction ? 1 : 0);
                                upsertInvoice.setInt(35, row.hasAttachment ? 1 : 0);
                                upsertInvoice.setString(36, now);
                                // On insert, created_at and updated_at both get the batch time, so
                                // a newly inserted row starts with the two columns equal.
                                upsertInvoice.setString(37, now);
                                upsertInvoice.executeUpdate();

                                // 2) Pobierz invoice id (dla context MERGE)
                                selectId.setString(1, ksefNr);
                                ResultSet idRs = selectId.executeQuery();
                                try
                                {
                                    // If no id comes back after the upsert, the row is logged and
                                    // skipped: the invoice row stays in the batch, but that row
                                    // gets no context row.
                                    if (!idRs.next())
                                    {
                                        AppLogger.warn("[MssqlRepo] Brak invoice_id po UPSERT dla " + ksefNr);
                                        continue;
                                    }
                                    long invoiceId = idRs.getLong(1);

                                    // 3) UPSERT ksef_invoice_contexts (work state per firma_nip)
                                    upsertContext.setLong(1, invoiceId);
                                    // The context key uses the NIP normalized from remoteHash, not
                                    // the seller or buyer NIP, so every row in the batch is
                                    // attached to the same firm.
                                    upsertContext.setString(2, nip);
                                    upsertContext.setInt(3, row.direction); // kierunek
                                    upsertContext.setString(4, row.paymentDueDate); // termin_platnosci
                                    upsertContext.setString(5, row.bankAccount); // nr_rachunku
                                    upsertContext.setString(6, row.paymentForm); // forma_platnosci
                                    upsertContext.setString(7, row.paymentDescription); // opis_platnosci
                                    upsertContext.setString(8, row.paymentDate); // data_zaplaty
                                    // The UPDATE branch only refreshes payment fields and
                                    // updated_at. rozliczenie, przypisano, kategoria and notatka
                                    // are set to 0, 0, 0 and empty only on insert, so re-importing
                                    // an invoice keeps the work state a user has already set.
                                    upsertContext.setString(9, now);
                                    // INSERT branch
                                    upsertContext.setLong(10, invoiceId);
                                    upsertContext.setString(11, nip);
                                    upsertContext.setInt(12, row.direction);
                                    upsertContext.setString(13, row.paymentDueDate);
                                    upsertContext.setString(14, row.bankAccount);
                                    upsertContext.setString(15, row.paymentForm);
                                    upsertContext.setString(16, row.paymentDescription);
                                    upsertContext.setString(17, row.paymentDate);
                                    upsertContext.setString(18, now);
                                    upsertContext.setString(19, now);
                                    upsertContext.executeUpdate();
                                }
                                finally
                                {
                                    idRs.close();
                                }
                            }
                        }
                        finally
                        {
                            selectId.close();
                        }
                    }
                    finally
                    {
                        upsertContext.close();
                    }
                }
                finally
                {
                    upsertInvoice.close();
                }

                // Commit comes only after all three statements are closed. The scope entry for
                // this NIP is deleted only after a successful commit, so a failed save leaves it
                // in place.
                connection.commit();

                deleteRow(SchemaSql.invoiceScopeKey(nip));
            }
            catch (Exception err)
            {
                // Errors are logged and swallowed, so the caller cannot tell a rolled-back batch
                // from a successful one.
                AppLogger.logError("[MssqlRepo] saveInvoices " + nip, err);
                try
                {
                    connection.rollback();
                }
                catch (Exception rollbackErr)
                {
                }
            }
            finally
            {
                try
                {
                    connection.setAutoCommit(true);
                }
                catch (Exception setErr)
                {
                }
            }
        }

        /**
         * updateUserFields bez NIP-u - bez firma_nip nie da sie wskazac kontekstu,
         * wiec nic nie zapisuje, tylko loguje ostrzezenie.
         */
    @Override
    public void saveInvoiceMeta(String ksefInvoiceNumber, int awaitingAssignmentRequired, int assignmentRequired, String assignedInitials)
    {
        // This does nothing except log a warning. Without firma_nip no context row can be chosen,
        // so callers that need the value saved must use saveRecord.
        AppLogger.warn("[MssqlRepo] updateUserFields BEZ nipu — pomin (3-table model wymaga firma_nip). ksef_nr=" + ksefInvoiceNumber);
    }

    /** updateUserFields (full) bez NIP-u - NO-OP z ostrzezeniem. */
    @Override
    public void saveInvoiceStatus(String ksefInvoiceNumber, int awaitingAssignmentRequired, int assignmentRequired, int userLabelIdx, String assignedInitials)
    {
        AppLogger.warn("[MssqlRepo] updateUserFields(full) BEZ nipu — pomin. ksef_nr=" + ksefInvoiceNumber);
    }

    /**
     * updateUserFields dla konkretnej firmy (NIP).
     * Target tabela: ksef_invoice_contexts WHERE (invoice_id, firma_nip).
     * Jesli kontekst nie istnieje, UPDATE nic nie zmienia.
     */
    @Override
    public void saveRecord(String ksefInvoiceNumber, String nip, int awaitingAssignmentRequired, int assignmentRequired, int userLabelIdx, String assignedInitials)
    {
        ensureConnection();

        try
        {
            // The subquery matches invoices by ksef_nr alone, and the WHERE clause filters only by
            // firma_nip and not by kierunek, so every direction's context for this firm and
            // invoice gets the same values.
            PreparedStatement pstmt = connection.prepareStatement("UPDATE ksef_invoice_contexts SET rozliczenie=?, przypisano=?, kategoria=?, notatka=?, updated_at=? WHERE invoice_id = (SELECT id FROM ksef_invoices WHERE ksef_nr=?)   AND firma_nip = ?");

            try
            {
                pstmt.setInt(1, awaitingAssignmentRequired);
                pstmt.setInt(2, assignmentRequired);
                pstmt.setInt(3, userLabelIdx);
                // Null initials are stored as an empty string, so notatka never receives SQL NULL
                // from this method.
                pstmt.setString(4, (assignedInitials != null) ? assignedInitials : "");
                pstmt.setString(5, nowText());
                pstmt.setString(6, ksefInvoiceNumber);
                pstmt.setString(7, normalizeNip(nip));
                pstmt.executeUpdate();

                // "user_fields" is deleted after executeUpdate even when the UPDATE matched no
                // row.
                deleteRow("user_fields");
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            AppLogger.logError("[MssqlRepo] updateUserFieldsForCompany " + ksefInvoiceNumber + " nip=" + nip, err);
        }
    }

    /**
     * Liczy, ile z podanych ksef_nr nie ma jeszcze kontekstu w bazie DLA TEGO nipu.
     * Faktury znane tylko innym firmom licza sie jako nowe; pozycje bez ksef_nr sa pomijane.
     */
    @Override
    public int deleteByIds(List items, String nip)
    {
        if (items == null || items.isEmpty())
        {
            return 0;
        }

        ensureConnection();
        String filterNip = normalizeNip(nip);
        int newCount = 0;

        try
        {
            PreparedStatement countStmt = connection.prepareStatement("SELECT 1 FROM ksef_invoice_contexts c INNER JOIN ksef_invoices i ON i.id = c.invoice_id WHERE i.ksef_nr = ? AND c.firma_nip = ?");

            try
            {
                Iterator iterator = items.iterator();
                while (iterator.hasNext())
                {
                    InvoiceQuery row = (InvoiceQuery)iterator.next();
                    // Rows with a null ksef number are neither counted nor queried. Unlike
                    // saveAll, this lookup does not truncate the ksef number to 80 characters, so
                    // a longer number never matches and counts as new.
                    if (row.ksefNumber == null)
                    {
                        continue;
                    }

                    countStmt.setString(1, row.ksefNumber);
                    countStmt.setString(2, filterNip);

                    ResultSet rs = countStmt.executeQuery();
                    try
                    {
                        if (!rs.next())
                        {
                            // Brak rekordu = nowa faktura do pobrania
                            newCount++;
                        }
                    }
                    finally
                    {
                        rs.close();
                    }
                }
            }
            finally
            {
                countStmt.close();
            }
        }
        catch (Exception err)
        {
            // If a query fails, the count found up to that point is returned and not zero, so the
            // result may be too low.
            AppLogger.logError("[MssqlRepo] countNew", err);
        }
        return newCount;
    }

    /** Load XML body z ksef_invoice_xml (JOIN z ksef_invoices). */
    @Override
    public String loadText(String ksefInvoiceNumber)
    {
        ensureConnection();

        try
        {
            PreparedStatement pstmt = connection.prepareStatement("SELECT x.xml_content FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?");

            try
            {
                pstmt.setString(1, ksefInvoiceNumber);
                ResultSet rs = pstmt.executeQuery();

                try
                {
                    if (rs.next())
                    {
                        // The column holds gzip-compressed bytes written by saveSetting, so it
                        // must go through GzipCodec and never be read as plain text.
                        byte[] gz = rs.getBytes(1);
                        return GzipCodec.decompress(gz);
                    }
                    return null;
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            AppLogger.logError("[MssqlRepo] getXml " + ksefInvoiceNumber, err);
        }

        // Null means no stored XML or a read error. Callers cannot tell these two cases apart.
        return null;
    }

    /**
     * Save XML body do ksef_invoice_xml.
     * UPSERT przez MERGE po invoice_id.
     *
     * Workflow: lookup invoice.id by ksef_nr -> MERGE ksef_invoice_xml w invoice_id.
     */
    @Override
    public void saveSetting(String ksefInvoiceNumber, String nip, String xmlBody)
    {
        // A null or empty body returns before anything is saved, so it never overwrites XML that
        // is already stored.
        if (xmlBody == null || xmlBody.isEmpty())
        {
            return;
        }

        ensureConnection();

        try
        {
            // The invoice row must already exist, for example after saveAll. Otherwise the XML is
            // not stored and only a warning is logged. The nip parameter is not used here.
            PreparedStatement selectId = connection.prepareStatement("SELECT id FROM ksef_invoices WHERE ksef_nr = ?");

            try
            {
                selectId.setString(1, ksefInvoiceNumber);
                ResultSet rs = selectId.executeQuery();
                try
                {
                    if (!rs.next())
                    {
                        AppLogger.warn("[MssqlRepo] saveXml — brak invoice dla ksef_nr=" + ksefInvoiceNumber);
                        return;
                    }
                    long invoiceId = rs.getLong(1);

                    // The body is compressed once and the same byte array is bound to both the
                    // UPDATE and the INSERT branch.
                    byte[] body = GzipCodec.compress(xmlBody);

                    PreparedStatement mergeXml = connection.prepareStatement("MERGE ksef_invoice_xml WITH (HOLDLOCK) AS target\n" +
                     "USING (SELECT ? AS invoice_id) AS src ON target.invoice_id=src.invoice_id\n" +
                     "WHEN MATCHED THEN UPDATE SET xml_content=?, saved_at=?\n" +
                     "WHEN NOT MATCHED THEN INSERT (invoice_id, xml_content, saved_at)\n" +
                     "VALUES (?,?,?);");

                    try
                    {
                        mergeXml.setLong(1, invoiceId);
                        mergeXml.setBytes(2, body);
                        // nowText is called separately for each branch, so the two timestamps can
                        // differ by a second, but only one of them is written.
                        mergeXml.setString(3, nowText());
                        mergeXml.setLong(4, invoiceId);
                        mergeXml.setBytes(5, body);
                        mergeXml.setString(6, nowText());
                        mergeXml.executeUpdate();
                    }
                    finally
                    {
                        mergeXml.close();
                    }
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                selectId.close();
            }
        }
        catch (Exception err)
        {
            AppLogger.logError("[MssqlRepo] saveXml " + ksefInvoiceNumber, err);
        }
    }

    /** Czy dla faktury o danym ksef_nr zapisano tresc XML. */
    @Override
    public boolean hasXml(String ksefInvoiceNumber)
    {
        ensureConnection();

        try
        {
            PreparedStatement pstmt = connection.prepareStatement("SELECT 1 FROM ksef_invoice_xml x INNER JOIN ksef_invoices i ON i.id = x.invoice_id WHERE i.ksef_nr = ?");

            try
            {
                pstmt.setString(1, ksefInvoiceNumber);
                ResultSet rs = pstmt.executeQuery();

                try
                {
                    // This returns true as soon as one matching row exists. The content itself is
                    // not read or decompressed.
                    return rs.next();
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                pstmt.close();
            }
        }
        catch (Exception err)
        {
            AppLogger.logError("[MssqlRepo] hasXml " + ksefInvoiceNumber, err);
            // A query error gives the same result as a missing XML row.
            return false;
        }
    }

}
