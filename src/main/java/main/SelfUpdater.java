/*
 * Checks an update server for newer releases and offers them in a banner at the top of the main
 * window. Accepting the offer installs either a replacement JAR or a Windows installer. Automatic
 * checks run on a daemon Timer thread, and their results are handed to the event thread before
 * handleResponse builds any Swing components. The fields updatePanel and networkPanel track the
 * two kinds of banner, so repeated offers replace or skip an existing banner and stop can remove
 * them. download, computeSha256, replaceJar and openInstaller are package-level helpers for the
 * download and install stage run by the worker classes.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import app.log.AppLogger;
import app.log.Theme;
import app.log.ThemeHolder;
import license.LicenseManager;

/**
 * Aktualizacje programu: pyta &lt;base&gt;/update.php?version=&amp;nip=&amp;licenseHash= na kolejnych adresach
 * z app.update.url (domyślnie AppConfig.updateUrls), pokazuje pasek z ofertą aktualizacji i przekazuje
 * pobieranie do JarDownloadWorker (łatka JAR) lub ExeDownloadWorker (pełny instalator).
 */
public class SelfUpdater {

    /**
     * Sent as the version query parameter and in the User-Agent header, and shown as the current
     * version in both banners.
     */
    static String appVersion = AppConfig.version;

    /** Okres automatycznego sprawdzania (pierwsze po 10 s od startu). */
    private static final long CHECK_PERIOD_MS = 6L * 60 * 60 * 1000;

    /**
     * owner and frame hold the same object; frame is the JFrame view that banners and dialogs
     * attach to. The null checks on frame let banners be built without being shown.
     */
    final KsefMonitor owner;
    final JFrame frame;
    /** Pasek "nowa wersja w sieci" (tryb sieciowy); zamyka go NetworkUpdateWorker. */
    JPanel networkPanel;
    /** Pasek z ofertą aktualizacji z serwera. */
    private JPanel updatePanel;
    private Timer timer;

    SelfUpdater(KsefMonitor owner) {
        this.owner = owner;
        this.frame = owner;
    }

    /** Automatyczne, ciche sprawdzanie w tle; oferta pojawia się jako pasek nad oknem. */
    void startChecks() {
        // A daemon timer thread does not keep the JVM alive on exit. Timer.schedule with a period
        // is fixed-delay: the first check runs after 10 s, and each later one starts 21,600,000 ms
        // (6 h) after the previous one ran.
        timer = new Timer("ksef-update-check", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Map info = new UpdateCheckWorker(SelfUpdater.this).fetchUpdateInfo();
                // The fetch runs on the timer thread. A null result means there is nothing to
                // show, and the response goes to the event thread because handleResponse creates
                // and adds Swing components.
                if (info != null) SwingUtilities.invokeLater(() -> handleResponse(info));
            }
        }, 10_000L, CHECK_PERIOD_MS);
    }

    /** Pomoc → Sprawdź aktualizacje. */
    void checkNow() {
        new UpdateCheckWorker(this).execute();
    }

    /** Tryb sieciowy: inna stacja uruchomiła już nowszą wersję (AppSettings network.latest_version). */
    void checkNetworkUpdate() {
        // Re-posts itself to the event thread, so networkPanel is only read and written there.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::checkNetworkUpdate);
            return;
        }
        String latest = AppSettings.getInstance().getLatestVersion();
        // A null latest version means no newer version has been recorded. An existing networkPanel
        // prevents a second banner. No manual URL is passed, so this banner has only the install
        // and later buttons.
        if (latest == null || networkPanel != null) return;
        AppLogger.info("[KsefUpdater] W sieci jest nowsza wersja: " + latest);
        networkPanel = showBanner(I18n.format("ksef.updater.network_available", latest, appVersion),
                () -> new NetworkUpdateWorker(this).execute(), null);
    }

    void stop() {
        // Cancelling stops future runs only. Banner removal is posted to the event thread because
        // stop may be called from any thread.
        if (timer != null) timer.cancel();
        timer = null;
        SwingUtilities.invokeLater(() -> {
            removeBanner(updatePanel);
            removeBanner(networkPanel);
            updatePanel = null;
            networkPanel = null;
        });
    }

    /** Adresy bazowe serwera aktualizacji: app.update.url lub AppConfig.updateUrls, rozdzielone ";". */
    List<String> getUpdateUrls() {
        // A blank setting falls back to the built-in list. Entries are trimmed, trailing slashes
        // are cut so "/update.php" can be appended cleanly, and empty entries are dropped: "x/;
        // y// ;;" gives [x, y].
        String setting = AppConfig.config.getProperty("app.update.url", "").trim();
        String all = setting.isEmpty() ? AppConfig.updateUrls : setting;
        List<String> urls = new ArrayList<>();
        for (String u : all.split(";")) {
            u = u.trim().replaceAll("/+$", "");
            if (!u.isEmpty()) urls.add(u);
        }
        return urls;
    }

    /** Odpowiedź update.php jako mapa; null gdy serwer nie odpowiedział 200. */
    Map<String, String> fetchUpdateInfo(String baseUrl) throws Exception {
        // Uses the tax number of the first company, or an empty string when there is no owner, no
        // company list or no company.
        String nip = owner != null && owner.companies != null && owner.companies.getCount() > 0
                ? owner.companies.getCompany(0).nip : "";
        String url = baseUrl + "/update.php?version=" + enc(appVersion) + "&nip=" + enc(nip)
                + "&licenseHash=" + enc(LicenseManager.getLicenseHash());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A 5 s connect timeout and a 10 s read timeout keep an unreachable server from blocking
        // the calling thread for long.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("User-Agent", "KsefMonitor/" + appVersion);
        try {
            // A non-200 status returns null instead of throwing. The caller can then tell a server
            // refusal apart from a connection failure, which throws.
            if (conn.getResponseCode() != 200) {
                AppLogger.warn("[KsefUpdater] " + baseUrl + " HTTP " + conn.getResponseCode());
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return parseJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on both the null and the parsed path, and also when reading or parsing throws.
            conn.disconnect();
        }
    }

    private static String enc(String s) {
        // Turns null into an empty string first, because URLEncoder.encode rejects null.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /** Płaski obiekt JSON → mapa tekstów (true/false i liczby jako tekst, null jako null). */
    Map<String, String> parseJson(String json) {
        // Only top-level keys are read. {"hasUpdate":true,"size":5} becomes hasUpdate→"true" and
        // size→"5". A nested object is stored as its JSON text, JSON null becomes Java null, and
        // malformed input throws from the JSONObject constructor.
        JSONObject o = new JSONObject(json);
        Map<String, String> map = new HashMap<>();
        for (String key : o.keySet()) {
            map.put(key, o.isNull(key) ? null : String.valueOf(o.get(key)));
        }
        return map;
    }

    /** Oferta aktualizacji, gdy serwer podał hasUpdate=true. */
    void handleResponse(Map info) {
        // The value must be the string "true", which is also what a JSON boolean true becomes in
        // parseJson. A missing key, null or "false" ends here with no banner.
        if (!"true".equals(info.get("hasUpdate"))) return;
        String version = (String) info.get("version");
        String downloadUrl = (String) info.get("downloadUrl");
        String sha256 = (String) info.get("sha256");
        String exeUrl = (String) info.get("exeDownloadUrl");
        String exeSha256 = (String) info.get("exeSha256");
        // Only updateType "jar" chooses the JAR patch. Any other value, or none, runs the
        // installer with downloadUrl and sha256.
        boolean jar = "jar".equals(info.get("updateType"));
        AppLogger.info("[KsefUpdater] Dostepna wersja " + version + " (" + (jar ? "jar" : "exe") + ")");
        // Removes a banner left by an earlier check, so periodic checks do not stack offers.
        removeBanner(updatePanel);
        // The manual-download button opens exeDownloadUrl when it is non-empty, otherwise
        // downloadUrl. If both are missing the URL is null and the button is left out.
        updatePanel = showBanner(I18n.format("ksef.updater.available", version, appVersion), () -> {
            // The banner is removed before the download starts, so the install button cannot start
            // a second download.
            removeBanner(updatePanel);
            updatePanel = null;
            if (jar) downloadJarPatch(version, downloadUrl, sha256, exeUrl, exeSha256);
            else downloadInstaller(version, downloadUrl, sha256);
        }, exeUrl != null && !exeUrl.isEmpty() ? exeUrl : downloadUrl);
    }

    /** Pasek nad oknem: tekst + Zainstaluj / Pobierz ręcznie (gdy jest adres) / Później. */
    private JPanel showBanner(String text, Runnable install, String manualUrl) {
        Theme t = ThemeHolder.getActiveTheme();
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(t.warningBackground());
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, t.gridLine()));
        JLabel label = new JLabel(text);
        label.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        label.setForeground(t.inputText());
        bar.add(label, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
        buttons.setOpaque(false);
        JButton btnInstall = new JButton(I18n.get("ksef.updater.btn_install"));
        btnInstall.addActionListener(e -> install.run());
        buttons.add(btnInstall);
        if (manualUrl != null) {
            JButton btnManual = new JButton(I18n.get("ksef.updater.btn_manual"));
            btnManual.addActionListener(e -> {
                try {
                    // A failure to open the browser is only logged; the banner stays.
                    Desktop.getDesktop().browse(new URI(manualUrl));
                } catch (Exception ex) {
                    AppLogger.logError("[KsefUpdater] browse " + manualUrl, ex);
                }
            });
            buttons.add(btnManual);
        }
        JButton btnLater = new JButton(I18n.get("ksef.updater.btn_later"));
        buttons.add(btnLater);
        bar.add(buttons, BorderLayout.EAST);
        // Clears whichever tracking field points at this bar, so a later check can show a banner
        // of that kind again.
        btnLater.addActionListener(e -> {
            removeBanner(bar);
            if (bar == updatePanel) updatePanel = null;
            if (bar == networkPanel) networkPanel = null;
        });
        if (frame != null) {
            frame.getContentPane().add(bar, BorderLayout.NORTH);
            frame.getContentPane().revalidate();
        }
        return bar;
    }

    void removeBanner(JPanel bar) {
        // Accepts null so callers can pass the tracking fields unchecked. The repaint clears the
        // area the bar used.
        if (bar == null || frame == null) return;
        frame.getContentPane().remove(bar);
        frame.getContentPane().revalidate();
        frame.getContentPane().repaint();
    }

    void downloadJarPatch(String version, String url, String sha256, String exeUrl, String exeSha256) {
        AppLogger.info("[KsefUpdater] Pobieram JAR " + version + ": " + url);
        JProgressBar bar = new JProgressBar(0, 100);
        // The dialog is non-modal, so setVisible returns at once and the worker, already started,
        // keeps running.
        JDialog dlg = progressDialog(bar);
        new JarDownloadWorker(this, url, sha256, bar, dlg, exeUrl, exeSha256, version).execute();
        dlg.setVisible(true);
    }

    void downloadInstaller(String version, String url, String sha256) {
        AppLogger.info("[KsefUpdater] Pobieram instalator " + version + ": " + url);
        JProgressBar bar = new JProgressBar(0, 100);
        JDialog dlg = progressDialog(bar);
        new ExeDownloadWorker(this, url, sha256, bar, dlg).execute();
        dlg.setVisible(true);
    }

    private JDialog progressDialog(JProgressBar bar) {
        JDialog dlg = new JDialog(frame, I18n.get("ksef.updater.check_title"), false);
        bar.setStringPainted(true);
        bar.setString("0%");
        JPanel p = new JPanel(new BorderLayout(0, 8));
        p.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        p.add(new JLabel(I18n.get("ksef.updater.downloading")), BorderLayout.NORTH);
        p.add(bar, BorderLayout.CENTER);
        dlg.setContentPane(p);
        dlg.setSize(380, 110);
        dlg.setLocationRelativeTo(frame);
        return dlg;
    }

    private static boolean isWindows() {
        // A missing os.name property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /** JAR, z którego działa program; null gdy uruchomiony z katalogu klas. */
    private static File runningJar() {
        try {
            // When the code source is a directory of classes, isFile is false and the result is
            // null; any failure resolving the location also gives null.
            File f = new File(SelfUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.isFile() && f.getName().endsWith(".jar") ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Podmienia JAR programu na pobrany i uruchamia program ponownie. */
    void replaceJar(File newJar) {
        File target = runningJar();
        // Without a running JAR there is nothing to replace, so the user is only told where the
        // downloaded file is.
        if (target == null) {
            AppLogger.warn("[KsefUpdater] Program nie dziala z pliku JAR, pobrany plik: " + newJar);
            JOptionPane.showMessageDialog(frame, I18n.format("ksef.updater.not_jar", newJar.getAbsolutePath()),
                    I18n.get("ksef.updater.check_title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Ponowne uruchomienie tym samym poleceniem: java, opcje JVM (-D...), classpath, klasa główna.
        List<String> cmd = new ArrayList<>();
        // The restart command is the current java executable, or java.home/bin/java if unknown,
        // followed by the JVM options. Program arguments of the current run are not included, and
        // the main class is fixed.
        cmd.add(ProcessHandle.current().info().command()
                .orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("main.KsefMonitor");
        try {
            ProcessBuilder restart;
            if (isWindows()) {
                // Windows blokuje plik działającego JAR-a: podmienia go skrypt PowerShell po zamknięciu programu.
                File ps = File.createTempFile("KsefMonitor-update-", ".ps1");
                // The script waits for this process id to exit, then unblocks, copies and deletes
                // the new JAR and starts the program again. Single quotes are doubled, as
                // PowerShell single-quoted strings require, and lines end in CRLF.
                String script = "Wait-Process -Id " + ProcessHandle.current().pid() + " -ErrorAction SilentlyContinue\r\n"
                        + "Unblock-File -Path '" + newJar.getAbsolutePath().replace("'", "''") + "'\r\n"
                        + "Copy-Item -Force -Path '" + newJar.getAbsolutePath().replace("'", "''") + "' -Destination '" + target.getAbsolutePath().replace("'", "''") + "'\r\n"
                        + "Remove-Item -Force -Path '" + newJar.getAbsolutePath().replace("'", "''") + "'\r\n"
                        + "Start-Process -FilePath '" + cmd.get(0).replace("'", "''") + "' -ArgumentList " + psArgs(cmd.subList(1, cmd.size())) + "\r\n";
                Files.write(ps.toPath(), script.getBytes(StandardCharsets.UTF_8));
                restart = new ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                        "-WindowStyle", "Hidden", "-File", ps.getAbsolutePath());
            } else {
                // Kopia obok docelowego pliku, potem atomowa podmiana; działający proces czyta dalej stary plik.
                File part = new File(target.getParentFile(), target.getName() + ".new");
                // Copies the file into the target's own directory first, so the final move stays
                // on one file system and can be atomic. If atomic moves are unsupported,
                // Files.move throws and the error dialog is shown.
                Files.copy(newJar.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                newJar.delete();
                restart = new ProcessBuilder(cmd).inheritIO();
            }
            AppLogger.info("[KsefUpdater] Podmiana " + target + " <- " + newJar);
            // This modal message blocks until the user confirms, so the restart starts only
            // afterwards.
            JOptionPane.showMessageDialog(frame, I18n.get("ksef.updater.restart"),
                    I18n.get("ksef.updater.check_title"), JOptionPane.INFORMATION_MESSAGE);
            restart.start();
            // On Windows the script copies the JAR only once this process has exited; the pause
            // gives the child process a moment to start first.
            Thread.sleep(1000);
            System.exit(0);
        } catch (Exception e) {
            AppLogger.logError("[KsefUpdater] Podmiana JAR", e);
            JOptionPane.showMessageDialog(frame, I18n.format("ksef.updater.error_download", e.getMessage()),
                    I18n.get("ksef.updater.error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Argumenty dla Start-Process -ArgumentList: każdy w cudzysłowie, apostrofy podwojone. */
    private static String psArgs(List<String> args) {
        // Each argument becomes a single-quoted PowerShell literal that contains double quotes, so
        // arguments with spaces stay whole. For example, [-Xmx1g, it's] gives
        // '"-Xmx1g"','"it''s"'.
        StringBuilder sb = new StringBuilder();
        for (String a : args) {
            if (sb.length() > 0) sb.append(',');
            sb.append("'\"").append(a.replace("'", "''")).append("\"'");
        }
        return sb.toString();
    }

    /** Uruchamia pobrany instalator (Windows) i zamyka program. */
    void openInstaller(File exe) {
        // Outside Windows the installer is not run; the user only gets its path.
        if (!isWindows()) {
            JOptionPane.showMessageDialog(frame, I18n.format("ksef.updater.installer_windows_only", exe.getAbsolutePath()),
                    I18n.get("ksef.updater.check_title"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try {
            // Podpowiedź dla okna SmartScreen ("Więcej informacji" → "Uruchom mimo to").
            URL img = SelfUpdater.class.getResource(AppConfig.smartScreenPath);
            JOptionPane.showMessageDialog(frame, I18n.get("ksef.updater.smartscreen_hint"),
                    I18n.get("ksef.updater.check_title"), JOptionPane.INFORMATION_MESSAGE,
                    img != null ? new ImageIcon(img) : null);
            // Unblock-File clears the download mark before Start-Process runs the installer. The
            // program then exits 1.5 s later.
            new ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command",
                    "Unblock-File -Path '" + exe.getAbsolutePath() + "'; Start-Process -FilePath '" + exe.getAbsolutePath() + "'")
                    .start();
            Thread.sleep(1500);
            System.exit(0);
        } catch (Exception e) {
            AppLogger.logError("[KsefUpdater] Uruchomienie instalatora", e);
            JOptionPane.showMessageDialog(frame, I18n.format("ksef.updater.error_download", e.getMessage()),
                    I18n.get("ksef.updater.error_title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Zapisuje odpowiedź połączenia do pliku tmp, zgłaszając postęp w procentach; przy błędzie usuwa tmp. */
    static void download(HttpURLConnection conn, File tmp, IntConsumer progress) throws Exception {
        // getContentLength returns -1 when the length is unknown or too large for an int, and then
        // no progress is reported. The percentage is computed in long: 5,000,000 of 20,000,000
        // bytes gives 25, whereas downloaded*100 in int would overflow above about 21.4 million
        // bytes.
        int total = conn.getContentLength();
        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[32768];
            int read;
            int downloaded = 0;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                downloaded += read;
                if (total > 0) progress.accept((int) ((long) downloaded * 100 / total));
            }
        } catch (Exception e) {
            // A partial file is deleted and the exception is rethrown; on success the file is left
            // for the caller.
            tmp.delete();
            throw e;
        }
    }

    /** SHA-256 pliku jako hex (małe litery). */
    static String computeSha256(File file) throws Exception {
        // The file is hashed in 32 KiB chunks, so it is never held in memory whole.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[32768];
            int read;
            while ((read = in.read(buf)) != -1) md.update(buf, 0, read);
        }
        StringBuilder sb = new StringBuilder();
        // %02x prints each byte, negative ones included, as two lowercase hex digits, giving 64
        // characters for SHA-256.
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
