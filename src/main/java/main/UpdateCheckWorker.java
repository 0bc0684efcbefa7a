/*
 * Checks for updates in the background, trying each update URL in order until one yields a
 * response map. On the event thread, the map goes to SelfUpdater.handleResponse. Dialogs report an
 * unreachable server, an up-to-date version or an error.
 */
package main;

import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

class UpdateCheckWorker extends SwingWorker {
        final SelfUpdater updater;

        UpdateCheckWorker(SelfUpdater updater) {
            super();
            this.updater = updater;
        }

        @Override
        protected Map doInBackground() {
            return fetchUpdateInfo();
        }

        Map fetchUpdateInfo() {
            List urls = updater.getUpdateUrls();
            // An exception from one URL is ignored and the next is tried; a null result means none
            // answered.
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
                // handleResponse is called for every non-null response, so it also sees up-to-date
                // answers, before the dialog below.
                updater.handleResponse(info);
                // The version counts as up to date unless hasUpdate is exactly the string "true".
                if (!"true".equals(info.get("hasUpdate"))) {
                    JOptionPane.showMessageDialog(updater.frame,
                            I18n.format("ksef.updater.up_to_date", "KsefMonitor", SelfUpdater.appVersion),
                            I18n.get("ksef.updater.check_title"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(updater.frame,
                        I18n.format("ksef.updater.error_check", e.getMessage()),
                        "B\u0142\u0105d",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }
