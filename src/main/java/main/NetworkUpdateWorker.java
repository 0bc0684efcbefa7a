/*
 * Checks for an update in the background and, if one exists, starts the matching download without
 * asking further. The update URLs from SelfUpdater are tried in order until one returns a response
 * map. done then reads string fields from that map, removes the network banner and calls either
 * downloadJarPatch or downloadInstaller. When no server answers or no update exists, a dialog
 * reports that instead.
 */
package main;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import app.log.AppLogger;

class NetworkUpdateWorker extends SwingWorker {

        NetworkUpdateWorker(SelfUpdater updater) {
            super();
            this.updater = updater;
        }

        final SelfUpdater updater;

        @Override
        protected Map doInBackground() {
            return fetchUpdateInfo();
        }

        Map fetchUpdateInfo() {
            List urls = updater.getUpdateUrls();
            // The first non-null response wins; an exception from one URL is swallowed so the next
            // can be tried, and the result is null when all fail.
            for (int i = 0; i < urls.size(); i++) {
                try {
                    Map result = updater.fetchUpdateInfo((String) urls.get(i));
                    if (result != null) return result;
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                Map info = (Map) get();
                if (info == null) {
                    JOptionPane.showMessageDialog(updater.frame,
                            I18n.get("ksef.updater.no_server"),
                            I18n.get("ksef.updater.check_title"),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                // Only the exact string "true" counts; a missing key or a Boolean value is treated
                // as up to date.
                if (!"true".equals(info.get("hasUpdate"))) {
                    JOptionPane.showMessageDialog(updater.frame,
                            I18n.format("ksef.updater.up_to_date", "KsefMonitor", AppConfig.version),
                            I18n.get("ksef.updater.check_title"),
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                String version = (String) info.get("version");
                String downloadUrl = (String) info.get("downloadUrl");
                String sha256 = (String) info.get("sha256");
                String updateType = (String) info.get("updateType");
                String exeDownloadUrl = (String) info.get("exeDownloadUrl");
                String exeSha256 = (String) info.get("exeSha256");
                // A missing updateType defaults to the installer, and any value other than exactly
                // "jar" also takes the installer path.
                if (updateType == null) updateType = "exe";

                // zamknij banner sieciowy jesli byl pokazany
                if (updater.networkPanel != null) {
                    updater.removeBanner(updater.networkPanel);
                    // The field is cleared after removal so it no longer points at a banner that
                    // is gone.
                    updater.networkPanel = null;
                }

                if ("jar".equals(updateType)) {
                    // The EXE URL and hash are passed along as the fallback that the JAR worker
                    // offers if patching fails.
                    updater.downloadJarPatch(version, downloadUrl, sha256, exeDownloadUrl, exeSha256);
                } else {
                    updater.downloadInstaller(version, downloadUrl, sha256);
                }

            } catch (Exception e) {
                AppLogger.logError("[KsefUpdater] Blad startInstallFromNetworkBar", e);
                JOptionPane.showMessageDialog(updater.frame,
                        I18n.format("ksef.updater.error_check", e.getMessage()),
                        I18n.get("ksef.updater.error_title"), JOptionPane.ERROR_MESSAGE);
            }
        }

    }
