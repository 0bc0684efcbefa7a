/*
 * Downloads a JAR patch to a temp file in the background, with the same progress reporting and
 * optional SHA-256 check as the installer download, then passes it to SelfUpdater.replaceJar. If
 * the download, the hash check or the replacement fails, a prompt offers the full installer
 * instead. That offer uses the fallback URL, hash and extra value captured at construction.
 */
package main;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import app.log.AppLogger;

class JarDownloadWorker extends SwingWorker {
        final String url;
        final String sha256;
        final JProgressBar progressBar;
        final JDialog dialog;
        // informacje o fallbacku do pelnego EXE
        final String fallbackUrl;
        final String fallbackSha256;
        final String fallbackExtra;
        final SelfUpdater updater;

        JarDownloadWorker(SelfUpdater updater, String url, String sha256, JProgressBar progressBar, JDialog dialog,
                String fallbackUrl, String fallbackSha256, String fallbackExtra) {
            super();
            this.updater = updater;
            this.url = url;
            this.sha256 = sha256;
            this.progressBar = progressBar;
            this.dialog = dialog;
            this.fallbackUrl = fallbackUrl;
            this.fallbackSha256 = fallbackSha256;
            this.fallbackExtra = fallbackExtra;
        }

        @Override
        protected File doInBackground() throws Exception {
            return downloadJar();
        }

        File downloadJar() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(120000);
            File tmp = File.createTempFile("KsefMonitor-patch-", ".jar");
            SelfUpdater.download(conn, tmp, pct -> publish(pct));
            // Size is logged in whole kilobytes, rounded down by integer division.
            AppLogger.info("[KsefUpdater] Pobrano JAR " + tmp.length() / 1024 + " KB");

            // SHA-256 weryfikacja (tylko jezeli serwer podal hash niepusty)
            if (sha256 != null && !sha256.isEmpty()) {
                String calculated = SelfUpdater.computeSha256(tmp);
                AppLogger.info("[KsefUpdater] JAR SHA-256 oczekiwany: " + sha256);
                AppLogger.info("[KsefUpdater] JAR SHA-256 pobrany:    " + calculated);
                if (!sha256.equalsIgnoreCase(calculated)) {
                    // The file is removed before throwing so that the rejected patch is never
                    // passed on to replaceJar.
                    tmp.delete();
                    throw new Exception(
                            "Weryfikacja SHA-256 JAR nie powiodla sie.\n"
                                    + "Oczekiwano: " + sha256 + "\n"
                                    + "Pobrano:    " + calculated);
                }
                AppLogger.info("[KsefUpdater] JAR SHA-256 OK.");
            }
            return tmp;
        }

        @Override
        protected void process(List chunks) {
            // Only the last of the coalesced percentages is shown.
            int pct = (Integer) chunks.get(chunks.size() - 1);
            progressBar.setValue(pct);
            progressBar.setString(pct + "%");
        }

        @Override
        protected void done() {
            dialog.dispose();
            try {
                File jarFile = (File) get();
                // This call sits inside the try, so an exception thrown by replaceJar also
                // triggers the fallback prompt.
                updater.replaceJar(jarFile);
            } catch (Exception e) {
                AppLogger.logError("[KsefUpdater] Blad pobierania JAR", e);
                // zaproponuj pobranie pelnego EXE jako fallback
                int choice = JOptionPane.showConfirmDialog(updater.frame,
                        I18n.format("ksef.updater.jar_fail_fallback", e.getMessage()),
                        I18n.get("ksef.updater.error_title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // The installer is offered only when the answer is YES and a fallback URL is
                // known; otherwise the failure ends here after logging.
                if (choice == JOptionPane.YES_OPTION && fallbackUrl != null) {
                    // fallbackExtra fills the parameter position that NetworkUpdateWorker fills
                    // with the version string.
                    updater.downloadInstaller(
                            fallbackExtra,
                            fallbackUrl,
                            fallbackSha256);
                }
            }
        }
    }
