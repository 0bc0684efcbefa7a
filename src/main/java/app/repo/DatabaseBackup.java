package app.repo;

import app.log.AppLogger;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import main.AppConfig;

/**
 * Backup/Restore dla bazy SQLite.
 * Obsługa:
 *   - createBackup()  → tworzy kopię pliku .db w folderze <user>/backups/
 *   - restoreFrom()   → przywraca wybraną kopię (bieżący plik kopiowany do .before-restore)
 *   - autoBackup()    → tworzy kopię, jeśli ostatnia kopia starsza niż 7 dni
 *
 * Backup obsługiwany TYLKO dla SQLite. Dla MSSQL metody rzucają UnsupportedOperationException.
 */
public final class DatabaseBackup {

    private DatabaseBackup() {}

    /** Wymuszony odstęp między auto-backupami w dniach. */
    public static final int BACKUP_INTERVAL_DAYS = 7;

    /** Ile plików backupu trzymać (starsze rotować). */
    public static final int MAX_BACKUPS = 10;

    /** Folder backupów: <userDir>/backups/ */
    public static File getBackupDir() {
        File dir = new File(AppConfig.getUserDir(), "backups");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Tworzy kopię pliku SQLite (wraz z plikami -wal/-shm) we wskazanej lokalizacji.
     */
    public static File backupTo(File target) throws IOException {
        Repository repo = RepositoryFactory.getInstance();
        if (repo == null || !"SQLite".equals(repo.getVersion())) {
            throw new UnsupportedOperationException(
                "Backup obslugiwany tylko dla SQLite. Aktualny tryb: "
                + (repo == null ? "?" : repo.getVersion()));
        }
        String dbPath = AppConfig.config.getProperty("db.sqlite.path");
        if (dbPath == null || dbPath.trim().isEmpty()) {
            dbPath = new File(AppConfig.getUserDir(), "ksef.db").getAbsolutePath();
        }
        File src = new File(dbPath);
        if (!src.exists()) throw new IOException("Plik SQLite nie istnieje: " + dbPath);

        Files.copy(src.toPath(), target.toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        copyIfExists(new File(dbPath + "-wal"), new File(target.getAbsolutePath() + "-wal"));
        copyIfExists(new File(dbPath + "-shm"), new File(target.getAbsolutePath() + "-shm"));

        AppLogger.info("[Backup] OK: " + src.getAbsolutePath() + " -> " + target.getAbsolutePath() + " ("+ target.length()+" B)");
        return target;
    }

    /**
     * Tworzy kopię bieżącej bazy SQLite. Plik nazywa się:
     *   ksef-backup-yyyy-MM-dd_HHmmss.db
     *
     * @return Plik kopii
     * @throws IOException jeśli kopia się nie udała
     * @throws UnsupportedOperationException dla MSSQL (brak backupu)
     */
    public static File createBackup() throws IOException {
        String ts = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
        File target = new File(getBackupDir(), "ksef-backup-" + ts + ".db");
        return backupTo(target);
    }

    /**
     * Przywraca bazę z pliku kopii. Plik bieżący jest kopiowany do
     * <dbpath>.before-restore (żeby user mógł cofnąć).
     * Po restore trzeba zrestartować aplikację.
     */
    public static void restoreFrom(File backup) throws IOException {
        Repository repo = RepositoryFactory.getInstance();
        if (repo == null || !"SQLite".equals(repo.getVersion())) {
            throw new UnsupportedOperationException(
                "Restore obslugiwany tylko dla SQLite. Aktualny tryb: "
                + (repo == null ? "?" : repo.getVersion()));
        }
        if (!backup.exists()) throw new IOException("Plik kopii nie istnieje: " + backup.getAbsolutePath());

        String dbPath = AppConfig.config.getProperty("db.sqlite.path");
        if (dbPath == null || dbPath.trim().isEmpty()) {
            dbPath = new File(AppConfig.getUserDir(), "ksef.db").getAbsolutePath();
        }
        File dst = new File(dbPath);

        // Safety net: zapisz bieżący plik jako .before-restore
        if (dst.exists()) {
            File bak = new File(dbPath + ".before-restore");
            Files.copy(dst.toPath(), bak.toPath(),
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            copyIfExists(new File(dbPath + "-wal"), new File(bak.getAbsolutePath() + "-wal"));
            copyIfExists(new File(dbPath + "-shm"), new File(bak.getAbsolutePath() + "-shm"));
            AppLogger.info("[Backup] Aktualny plik zachowany jako: " + bak.getAbsolutePath());
        }

        // Zamknij bieżące połączenie
        try { repo.disconnect(); } catch (Exception ignore) {}

        // Usuń pliki WAL/SHM bieżącej bazy (zachowane w .before-restore)
        Files.deleteIfExists(new File(dbPath + "-wal").toPath());
        Files.deleteIfExists(new File(dbPath + "-shm").toPath());

        // Skopiuj backup na miejsce docelowe
        Files.copy(backup.toPath(), dst.toPath(),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        // Pliki WAL/SHM kopii (jeśli istnieją)
        copyIfExists(new File(backup.getAbsolutePath() + "-wal"), new File(dbPath + "-wal"));
        copyIfExists(new File(backup.getAbsolutePath() + "-shm"), new File(dbPath + "-shm"));

        AppLogger.info("[Backup] Restore OK: " + backup.getAbsolutePath()
                       + " -> " + dst.getAbsolutePath() + " (RESTART wymagany)");
    }

    /** Wykonuje auto-backup jeśli ostatnia kopia jest starsza niż {@link #BACKUP_INTERVAL_DAYS}
     *  i usuwa nadmiarowe stare kopie. */
    public static void autoBackup() {
        try {
            Repository repo = RepositoryFactory.getInstance();
            if (repo == null || !"SQLite".equals(repo.getVersion())) return;

            File dir = getBackupDir();
            File newest = findLatestBackup(dir);
            long ageMs = (newest != null)
                ? (System.currentTimeMillis() - newest.lastModified())
                : Long.MAX_VALUE;

            long intervalMs = BACKUP_INTERVAL_DAYS * 24L * 60L * 60L * 1000L;
            if (ageMs < intervalMs) {
                AppLogger.info("[Backup] Auto-backup pominiety — ostatni "
                               + (ageMs / (24L * 60L * 60L * 1000L)) +" dni temu");
                return;
            }
            AppLogger.info("[Backup] Auto-backup wykonywany (ostatni starszy niz "+ BACKUP_INTERVAL_DAYS +" dni)");
            createBackup();
            pruneOldBackups(dir);
        } catch (Throwable t) {
            AppLogger.logError("[Backup] Auto-backup blad", t);
        }
    }

    // ─── Helpery ─────────────────────────────────────────────────────────

    private static File findLatestBackup(File dir) {
        if (!dir.isDirectory()) return null;
        File[] items = dir.listFiles((d, n) -> n.startsWith("ksef-backup-") && n.endsWith(".db"));
        if (items == null || items.length == 0) return null;
        File latest = items[0];
        for (File f : items) if (f.lastModified() > latest.lastModified()) latest = f;
        return latest;
    }

    private static void pruneOldBackups(File dir) {
        File[] items = dir.listFiles((d, n) -> n.startsWith("ksef-backup-") && n.endsWith(".db"));
        if (items == null || items.length <= MAX_BACKUPS) return;
        // Sortuj malejąco wg daty modyfikacji
        java.util.Arrays.sort(items, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = MAX_BACKUPS; i < items.length; i++) {
            File old = items[i];
            // Usuń też ewentualne WAL/SHM
            new File(old.getAbsolutePath() + "-wal").delete();
            new File(old.getAbsolutePath() + "-shm").delete();
            if (old.delete()) AppLogger.info("[Backup] Usunieto stary backup: " + old.getName());
        }
    }

    private static void copyIfExists(File src, File dst) throws IOException {
        if (src.exists()) {
            Files.copy(src.toPath(), dst.toPath(),
                       java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
