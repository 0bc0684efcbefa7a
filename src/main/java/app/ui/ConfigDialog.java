package app.ui;

import java.awt.Frame;
import java.util.Map;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

import main.CompanyManager;
import main.WorkflowStatuses;

/**
 * Okno ustawien: zakladki firm, ustawien ogolnych i naprawy brakujacych XML.
 */
public class ConfigDialog extends JDialog {

    private boolean saved = false;

    // Naprawa (RepairWorker)
    final JProgressBar repairProgress = new JProgressBar();
    final JButton activeRepairButton = new JButton();
    final JButton allRepairButton = new JButton();
    boolean running = false;

    public ConfigDialog(Frame owner, Properties config, WorkflowStatuses statuses,
                        CompanyManager companyManager, Map firms) {
        this(owner, config, statuses, companyManager, firms, Tab.ALL);
    }

    public ConfigDialog(Frame owner, Properties config, WorkflowStatuses statuses,
                        CompanyManager companyManager, Map firms, Tab tab) {
        super(owner, true);
        setSize(820, 700);
        setLocationRelativeTo(owner);
    }

    public boolean isSaved() { return saved; }

    void appendLog(String msg) {}

    void refreshRepairList() {}

    static String firstNonEmpty(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }
}
