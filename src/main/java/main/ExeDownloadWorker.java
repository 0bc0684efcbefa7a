/*
 * Downloads an installer executable to a temp file in the background and hands it to
 * SelfUpdater.openInstaller. SelfUpdater.download streams the connection into the file and reports
 * percentages, which publish forwards to process on the event thread. When a non-empty expected
 * SHA-256 is given, the file's hash must match or the download fails. done then closes the dialog
 * and either opens the installer or shows an error.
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

class ExeDownloadWorker extends SwingWorker {
        final String url;
        final String sha256;
        final JProgressBar progressBar;
        final JDialog dialog;
        final SelfUpdater updater;

        ExeDownloadWorker(SelfUpdater updater, String url, String sha256, JProgressBar progressBar, JDialog dialog) {
            super();
            this.updater = updater;
            this.url = url;
            this.sha256 = sha256;
            this.progressBar = progressBar;
            this.dialog = dialog;
        }

        @Override
        protected File doInBackground() throws Exception {
            return downloadExe();
        }

        File downloadExe() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting must succeed within 8 s, while the 120 s read timeout applies to each
            // blocking read rather than to the whole transfer.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(120000);
            File tmp = File.createTempFile("KsefMonitor-update-", ".exe");
            SelfUpdater.download(conn, tmp, pct -> publish(pct));
            // Integer division rounds down, so a 1,500-byte file logs as 1 KB.
            AppLogger.info("[KsefUpdater] Pobrano " + tmp.length() / 1024 + " KB");

            // SHA-256 weryfikacja (tylko jezeli serwer podal hash niepusty)
            if (sha256 != null && !sha256.isEmpty()) {
                String calculated = SelfUpdater.computeSha256(tmp);
                AppLogger.info("[KsefUpdater] SHA-256 oczekiwany: " + sha256);
                AppLogger.info("[KsefUpdater] SHA-256 pobrany:    " + calculated);
                // The case-insensitive compare lets an upper-case hex hash from the server match a
                // lower-case computed one.
                if (!sha256.equalsIgnoreCase(calculated)) {
                    // The file is deleted before throwing so that a file that failed the check is
                    // neither left behind nor returned.
                    tmp.delete();
                    throw new Exception(
                            "Weryfikacja SHA-256 nie powiod\u0142a si\u0119.\n"
                                    + "Oczekiwano: " + sha256 + "\n"
                                    + "Pobrano:    " + calculated + "\n"
                                    + "Plik mo\u017Ce by\u0107 uszkodzony lub podmieniony.");
                }
                AppLogger.info("[KsefUpdater] SHA-256 OK.");
            } else {
                AppLogger.warn("[KsefUpdater] SHA-256 brak w odpowiedzi serwera \u2014 pomijam weryfikacj\u0119.");
            }
            return tmp;
        }

        @Override
        protected void process(List chunks) {
            // Published values arrive coalesced into one batch, and only the newest percentage
            // matters for the bar.
            int pct = (Integer) chunks.get(chunks.size() - 1);
            progressBar.setValue(pct);
            progressBar.setString(pct + "%");
        }

        @Override
        protected void done() {
            // Disposing first closes the progress dialog whether the download succeeded or failed.
            dialog.dispose();
            try {
                // get rethrows any background failure wrapped in an ExecutionException, which
                // lands in the catch below.
                File tmp = (File) get();
                updater.openInstaller(tmp);
            } catch (Exception e) {
                AppLogger.logError("[KsefUpdater] B\u0142\u0105d pobierania", e);
                JOptionPane.showMessageDialog(updater.frame,
                        I18n.format("ksef.updater.error_download", e.getMessage()),
                        I18n.get("ksef.updater.error_title"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }
