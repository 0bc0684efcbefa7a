/*
 * Runs a background pass over the given firms: for each firm with invoices whose XML the
 * repository lacks, it authenticates the API client if needed and downloads invoices with XML. Log
 * lines travel through publish and process, which appends them to the dialog on the event thread,
 * while the progress bar is updated through invokeLater from the download callback. done clears
 * the running flag, re-enables both repair buttons, logs the final count and refreshes the repair
 * list, whether the pass succeeded or threw.
 */
package app.ui;

import app.invoices.InvoiceQuery;
import app.repo.Repository;
import app.repo.RepositoryFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import main.I18n;

/**
 * Фоновый поток для восстановления пропущенных XML-деталей счетов.
 * Сравнение выполняется по полю KSeF-номер (ksefNumber).
 */
class RepairWorker extends SwingWorker<Integer, String> {
    int processed = 0;
    final java.util.List<FirmSource> firms;
    final int total;
    final ConfigDialog panel;

    RepairWorker(ConfigDialog panel, java.util.List<FirmSource> firms, int total) {
        this.panel = panel;
        this.firms = firms;
        this.total = total;
    }

    @Override
    protected Integer doInBackground() {
        // Without a repository nothing can be checked, so the worker logs once and returns 0.
        Repository repo = RepositoryFactory.getInstance();
        if (repo == null) {
            publish(I18n.get("ksef.repair.log.no_firms"));
            return 0;
        }

        for (FirmSource firm : firms) {
            // ── Считаем недостающие записи по ksefNumber ──────────────────
            int missing = 0;
            // Only invoices with a KSeF number are counted; a firm whose invoices all have XML is
            // skipped with no log line and no API call.
            for (InvoiceQuery q : firm.getInvoices()) {
                if (q.ksefNumber == null) continue;
                if (!repo.hasXml(q.ksefNumber)) { missing++; }
            }
            if (missing == 0) continue;

            publish(I18n.format("ksef.repair.log.firm_header",
                    firm.getItem().getEffectiveName(), missing));

            // A firm without an API client is logged and skipped; the others still run.
            if (firm.getApiClient() == null) {
                publish(I18n.format("ksef.repair.log.no_api", firm.getItem().getEffectiveName()));
                continue;
            }

            // ── Аутентификация ────────────────────────────────────────────
            if (!firm.getApiClient().isAuthenticated()) {
                publish(I18n.format("ksef.repair.log.auth", firm.getItem().getEffectiveName()));
                try {
                    // A failed authentication skips only this firm; the loop goes on with the
                    // next.
                    firm.getApiClient().authenticate2();
                    publish(I18n.get("ksef.repair.log.auth_ok"));
                } catch (Exception ex) {
                    publish(I18n.format("ksef.repair.log.auth_err", ex.getMessage()));
                    continue;
                }
            }

            // ── Основная работа: загрузка счетов с XML, прогресс через колбэк ─
            firm.getApiClient().fetchInvoicesWithXml(null, null, repo, (idx, tot, row) -> {
                // processed counts across all firms and is shown against the caller's total, so
                // the third downloaded row overall logs as [3/total].
                processed++;
                publish("  [" + processed + "/" + total + "] " + ConfigDialog.firstNonEmpty(row.invoiceNumber, row.ksefNumber));
                // Copied to a local so the event-thread update shows this call's count rather than
                // whatever processed has reached when it runs.
                int current = processed;
                SwingUtilities.invokeLater(() -> {
                    panel.repairProgress.setValue(current);
                    panel.repairProgress.setString(current + " / " + total);
                });
            });
        }

        return processed;
    }

    @Override protected void process(java.util.List<String> chunks) {
        for (String msg : chunks) panel.appendLog(msg);
    }

    @Override protected void done() {
        panel.running = false;
        panel.activeRepairButton.setEnabled(true);
        panel.allRepairButton.setEnabled(true);
        try {
            // get rethrows any exception from doInBackground, which lands in the catch and shows
            // the error text in place of the count.
            int p = get();
            String now = new SimpleDateFormat("HH:mm:ss").format(new Date());
            panel.appendLog(I18n.format("ksef.repair.log.done", p, total, now));
            panel.repairProgress.setString(I18n.format("ksef.repair.progress.done", p, total));
        } catch (Exception e) {
            panel.appendLog(I18n.format("ksef.repair.log.error", e.getMessage()));
            panel.repairProgress.setString(I18n.get("ksef.repair.progress.error"));
        }
        panel.refreshRepairList();
    }
}
