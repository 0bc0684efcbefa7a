/*
 * Seeds a config.properties under a temporary home, then opens the database settings dialog inside
 * invokeAndWait. Because that call waits on the event thread, a helper thread has to do the
 * clicking: it waits for the dialog to show, then queues the SQLite choice and the save click back
 * onto the event thread. Afterwards the file is reloaded. db.mode must have changed while the
 * unrelated host key survives, and exactly one message about restarting must have been shown.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Settings → Database (FirstRunDialog.showFirstRun) on the user's config.properties. Needs a display. */
class FirstRunDialogTest {

    @Test
    void databaseChoiceIsWrittenToTheUsersConfig() throws Exception {
        Path dir = Files.createTempDirectory("ksef-firstrun-test");
        System.setProperty("user.home", dir.toString());   // AppConfig.getUserDir without APPDATA
        File cfg = dir.resolve("KsefMonitor/config.properties").toFile();
        // The directory has to exist before the seed file can be written.
        cfg.getParentFile().mkdirs();
        // A different mode plus an unrelated key let the test tell a merge of settings from a full
        // overwrite.
        Properties before = new Properties();
        before.setProperty("db.mode", "mssql");
        before.setProperty("db.mssql.host", "srv");
        before.setProperty("app.language", "pl");
        // Written through a UTF-8 writer, the same encoding used to read it back below.
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(cfg), StandardCharsets.UTF_8)) {
            before.store(w, null);
        }

        OptionPanes panes = new OptionPanes();
        panes.answer = JOptionPane.NO_OPTION;           // "close the application now?" → no
        Thread user = new Thread(() -> {
            // Polls up to 100 times at 100 ms intervals, about 10 seconds. If the dialog never
            // appears, the thread simply ends without clicking.
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof FirstRunDialog && w.isShowing()) {
                        // The clicks run on the event thread while the dialog is open, not on this
                        // helper thread.
                        SwingUtilities.invokeLater(() -> {
                            for (JRadioButton r : OptionPanes.all(((FirstRunDialog) w).getContentPane(), JRadioButton.class)) {
                                // Matching on the substring picks the SQLite option whatever the
                                // rest of its label says.
                                if (r.getText().contains("SQLite")) r.doClick();
                            }
                            // The save button is looked up by its literal label rather than
                            // through I18n.
                            OptionPanes.button(((FirstRunDialog) w).getContentPane(), "Zapisz i kontynuuj").doClick();
                        });
                        // Returning right after queuing means the clicks are posted only once.
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        user.start();
        SwingUtilities.invokeAndWait(() -> FirstRunDialog.showFirstRun(null));
        // Stopped only after showFirstRun has returned, so any box raised by the save has already
        // been handled.
        panes.stop();

        Properties after = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(cfg), StandardCharsets.UTF_8)) {
            after.load(r);
        }
        assertEquals("sqlite", after.getProperty("db.mode"));
        assertEquals("srv", after.getProperty("db.mssql.host"));
        // Exactly one box, and its text must mention the restart.
        assertEquals(1, panes.messages.size());
        assertTrue(panes.messages.get(0).contains("ponownego uruchomienia"));
    }
}
