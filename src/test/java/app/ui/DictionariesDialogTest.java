/*
 * Drives the dictionaries editor against a fresh SQLite database in a temporary home directory. It
 * then checks the index maps handed to the save callback, and what new reader objects get back
 * from the repository. Both edited lists are reversed, so every expected map entry follows from
 * the list length alone. The dialog is built and clicked inside invokeAndWait, so the callback's
 * arrays and the saved flag are read only after the event thread has finished the save.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.repo.Repository;
import app.repo.RepositoryFactory;
import main.AppConfig;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

/** The dictionaries editor (DictionariesDialog) on a real SQLite database. Needs a display. */
class DictionariesDialogTest {

    @Test
    void editedListsAreStoredAndTheIndexMapsReported() throws Exception {
        Path dir = Files.createTempDirectory("ksef-dict-test");
        // Pointing user.home at the temporary directory keeps any per-user files the code writes
        // out of the real home.
        System.setProperty("user.home", dir.toString());
        AppConfig.config.setProperty("db.mode", "sqlite");
        AppConfig.config.setProperty("db.sqlite.path", dir.resolve("ksef.db").toString());
        // The repository comes from the global AppConfig, so the dialog's readers and the fresh
        // readers at the end use the same database file.
        Repository repo = RepositoryFactory.create(AppConfig.config);
        WorkflowStatuses statuses = new WorkflowStatuses(repo);
        Categories categories = new Categories(repo);
        // With n entries, the entry now at position i was at position n-1-i, which is what the
        // status map is checked against.
        List<String> reversed = new ArrayList<>(Arrays.asList(statuses.getStatuses()));
        Collections.reverse(reversed);
        int n = reversed.size();
        List<String> reversedCategories = new ArrayList<>(Arrays.asList(categories.getCategories()));
        Collections.reverse(reversedCategories);
        int nc = reversedCategories.size();

        // Slots for the callback's three arrays, s, a and c. They are filled on the event thread
        // and read after invokeAndWait returns.
        int[][] reported = new int[3][];
        OptionPanes panes = new OptionPanes();
        DictionariesDialog[] d = new DictionariesDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new DictionariesDialog(null, statuses, categories, (s, a, c) -> {
                reported[0] = s; reported[1] = a; reported[2] = c;
            });
            // Text areas come in layout order: index 0 is edited as the status list and index 2 as
            // the category list, so reordering the dialog's areas breaks these lookups.
            List<JTextArea> areas = OptionPanes.all(d[0].getContentPane(), JTextArea.class);
            areas.get(0).setText(String.join("\n", reversed));
            // The added line grows the category list by one, yet the reported category map still
            // has exactly nc entries, one per category that existed before.
            areas.get(2).setText(String.join("\n", reversedCategories) + "\nLeasing");
            OptionPanes.button(d[0].getContentPane(), I18n.get("ksef.btn.save")).doClick();
        });
        panes.stop();

        assertTrue(d[0].isSaved());
        assertEquals(List.of(I18n.get("ksef.dict.saved")), panes.messages);
        // For example, with n = 3 the expected map is 2, 1, 0.
        for (int i = 0; i < n; i++) assertEquals(n - 1 - i, reported[0][i]);
        // The middle area was not touched, so its map must be the identity.
        for (int i = 0; i < reported[1].length; i++) assertEquals(i, reported[1][i]);
        assertEquals(nc, reported[2].length);
        for (int i = 0; i < nc; i++) assertEquals(nc - 1 - i, reported[2][i]);
        // stored: a fresh read from the database has the new order and the new category
        assertArrayEquals(reversed.toArray(), new WorkflowStatuses(repo).getStatuses());
        String[] cats = new Categories(repo).getCategories();
        assertEquals("Leasing", cats[cats.length - 1]);
        repo.disconnect();
    }
}
