package app.repo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class MssqlInvoiceRepo implements Repository {
    private Connection connection;

    private final Map<String,Short> currencyIds = new HashMap<>();
    private final Map<String,Short> invoiceTypeIds = new HashMap<>();
    private final Map<String,Short> cache = new HashMap<>();

    private void bootstrap() {
        // ── Słowniki ──────────────────────────────────────────────────────────
        String[] dictSeeds = {
                // ksef_def_schema
                "MERGE ksef_def_schema WITH(HOLDLOCK) AS t USING (SELECT 1 AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,descr,supported) VALUES(1,'FA(2)','Faktura FA(2)',1);",
                "MERGE ksef_def_schema WITH(HOLDLOCK) AS t USING (SELECT 2 AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,descr,supported) VALUES(2,'FA(3)','Faktura FA(3)',1);",

                // ksef_def_kierunki — direction
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(-1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(-1,'UNKNOWN','Nieznany',NULL);",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(0 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(0,'SPRZEDAZ','Sprzedaz','Subject1');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(1,'ZAKUP','Zakup','Subject2');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(2,'PODMIOT3','Podmiot 3','Subject3');",
                "MERGE ksef_def_kierunki WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label,subject_type) VALUES(3,'UPOWAZNIENY','Upowaznieny','SubjectAuthorized');",

                // ksef_def_waluty
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(1,'PLN');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(2,'EUR');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(3,'USD');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(4,'GBP');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(5,'CHF');",
                "MERGE ksef_def_waluty WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code) VALUES(6,'CZK');",

                // ksef_def_rodzaje_faktur
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(0 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(0,'','Nieznany');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'VAT','Faktura VAT');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'KOR','Korekta');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'ZAL','Zaliczkowa');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(4,'ROZ','Rozliczeniowa');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(5,'UPR','Uproszczona');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(6,'KOR_ZAL','Korekta zaliczkowej');",
                "MERGE ksef_def_rodzaje_faktur WITH(HOLDLOCK) AS t USING (SELECT CAST(7 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(7,'KOR_ROZ','Korekta rozliczeniowej');",

                // ksef_def_formy_platnosci
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Gotowka');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Karta');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Bon');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(4 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(4,'4','Czek');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(5 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(5,'5','Kredyt');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(6 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(6,'6','Przelew');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(7 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(7,'7','Mobilna');",
                "MERGE ksef_def_formy_platnosci WITH(HOLDLOCK) AS t USING (SELECT CAST(8 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(8,'INNA','Inna');",

                // ksef_def_typy_korekt
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Korekta zbiorcza');",
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Korekta do faktury');",
                "MERGE ksef_def_typy_korekt WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Korekta do podmiotu');",

                // ksef_def_role_pu
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(1 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(1,'1','Faktorant');",
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(2 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(2,'2','Cesjonariusz');",
                "MERGE ksef_def_role_pu WITH(HOLDLOCK) AS t USING (SELECT CAST(3 AS SMALLINT) AS id) AS s ON t.id=s.id " +
                        "WHEN NOT MATCHED THEN INSERT (id,code,label_pl) VALUES(3,'3','Inny podmiot');",
        };
        try (Statement st = connection.createStatement()) {
            for (String sql : dictSeeds)
                st.execute(sql);
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] bootstrapDicts: " + e.getMessage());
        }

        // ── Użytkownik domyślny ───────────────────────────────────────────────
        try (Statement st = connection.createStatement()) {
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_groups WHERE name='Administratorzy') " +
                            "INSERT INTO auth_groups (name, is_system, created_at) VALUES ('Administratorzy', 1, GETDATE())");
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_users WHERE username='admin') " +
                            "INSERT INTO auth_users (username, password_md5, full_name, is_active, created_at) " +
                            "VALUES ('admin', '21232f297a57a5a743894a0e4a801fc3', 'Administrator', 1, GETDATE())");
            st.execute(
                    "IF NOT EXISTS (SELECT 1 FROM auth_user_groups aug " +
                            " JOIN auth_users u ON u.id=aug.user_id JOIN auth_groups g ON g.id=aug.group_id " +
                            " WHERE u.username='admin' AND g.name='Administratorzy') " +
                            "INSERT INTO auth_user_groups (user_id, group_id) " +
                            "SELECT u.id, g.id FROM auth_users u, auth_groups g " +
                            "WHERE u.username='admin' AND g.name='Administratorzy'");
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] bootstrapAuth: " + e.getMessage());
        }
    }

    private void refreshDictCaches() {
        currencyIds.clear();
        invoiceTypeIds.clear();
        cache.clear();
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_waluty")) {
            while (rs.next())
                currencyIds.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches waluty: " + e.getMessage());
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_rodzaje_faktur")) {
            while (rs.next())
                invoiceTypeIds.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches rodzaje: " + e.getMessage());
        }
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, code FROM ksef_def_schema")) {
            while (rs.next())
                cache.put(rs.getString("code"), rs.getShort("id"));
        } catch (Exception e) {
            AppLogger.warn("[MssqlRepo] refreshDictCaches ksef_def_schema: " + e.getMessage());
        }
        CacheSync.refresh(this);
    }
}
