/*
 * Creates seven secondary indexes as schema version 3: five single-column ones on ksef_invoices
 * and two on ksef_invoice_contexts, one of them composite. Both dialect methods issue the same
 * definitions in the same order. They skip any index whose name already exists, so a rerun after a
 * partial failure creates only the rest.
 */
package app.db.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * M003: indeksy wydajnościowe na SQLite i MSSQL.
 * Idempotentne: tworzone tylko, gdy jeszcze nie istnieją.
 */
public class IndexesMigration extends Migration {

    /**
     * SchemaMigrator runs this only when the stored version is below 3. A fresh database is
     * stamped 4 and never runs it, so a fresh schema has these indexes only if they are built
     * elsewhere.
     */
    @Override public int getVersion() { return 3; }

    @Override public String getDescription() {
        return "Indeksy wydajnościowe (wystawca, nabywca, nr_faktury, kierunek)";
    }

    @Override public void applySqlite(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            // IF NOT EXISTS matches on the index name alone, so an existing index of that name
            // over other columns is left as it is.
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_wystawca     ON ksef_invoices(wystawca)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nabywca      ON ksef_invoices(nabywca)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nabywca_nip  ON ksef_invoices(nabywca_nip)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_inv_nr_faktury   ON ksef_invoices(nr_faktury)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_kierunek     ON ksef_invoice_contexts(kierunek)");
            // The leading column firma_nip lets this index serve lookups by firma_nip alone as
            // well as by firma_nip and kierunek together.
            st.execute("CREATE INDEX IF NOT EXISTS idx_ctx_miesiac      ON ksef_invoice_contexts(firma_nip, kierunek)");
        }
    }

    @Override public void applyMssql(Connection cx) throws SQLException {
        try (Statement st = cx.createStatement()) {
            // The check pairs the index name with OBJECT_ID of its table, because index names in
            // sys.indexes are unique only per table.
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca'     AND object_id=OBJECT_ID('ksef_invoices')) CREATE INDEX idx_inv_wystawca     ON ksef_invoices(wystawca)");
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca'      AND object_id=OBJECT_ID('ksef_invoices')) CREATE INDEX idx_inv_nabywca      ON ksef_invoices(nabywca)");
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_wystawca_nip' AND object_id=OBJECT_ID('ksef_invoices')) CREATE INDEX idx_inv_wystawca_nip ON ksef_invoices(wystawca_nip)");
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nabywca_nip'  AND object_id=OBJECT_ID('ksef_invoices')) CREATE INDEX idx_inv_nabywca_nip  ON ksef_invoices(nabywca_nip)");
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_inv_nr_faktury'   AND object_id=OBJECT_ID('ksef_invoices')) CREATE INDEX idx_inv_nr_faktury   ON ksef_invoices(nr_faktury)");
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_kierunek'     AND object_id=OBJECT_ID('ksef_invoice_contexts')) CREATE INDEX idx_ctx_kierunek     ON ksef_invoice_contexts(kierunek)");
            // Each statement commits or fails on its own. After an error the version is not
            // advanced, so the next start reruns this migration and skips the indexes already
            // made.
            st.execute("IF NOT EXISTS (SELECT 1 FROM sys.indexes WHERE name='idx_ctx_miesiac'      AND object_id=OBJECT_ID('ksef_invoice_contexts')) CREATE INDEX idx_ctx_miesiac      ON ksef_invoice_contexts(firma_nip, kierunek)");
        }
    }
}
