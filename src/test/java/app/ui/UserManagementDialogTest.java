/*
 * Builds one SQLite database shared by both tests, holding two companies, one group and one user
 * in that group. A single OptionPanes watcher answers message boxes until the class ends.
 * dialogOnGroup opens the users dialog on the event thread with the group selected. permissionBox
 * finds a permission checkbox by its "perm" and "cid" client properties. One test saves group
 * rights and checks them three ways: in the repository, in a reopened dialog, and through a login.
 * The other opens the user editor from a helper thread and checks that the group stays ticked and
 * stored.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.auth.AuthService;
import app.auth.Choice;
import app.auth.PermissionCache;
import app.auth.Permissions;
import app.auth.UserGrant;
import app.invoices.KsefConfig;
import app.repo.Repository;
import app.repo.RepositoryFactory;
import main.AppConfig;
import main.CompanyManager;
import main.I18n;

/** Users, groups and permissions (UserManagementDialog) on a real SQLite database. Needs a display. */
class UserManagementDialogTest {

    /**
     * Two companies, so rights granted to one can be checked as absent for the other.
     */
    static final String NIP_A = "1111111111";
    static final String NIP_B = "2222222222";

    static Repository repo;
    static CompanyManager companies;
    static int groupId;
    static int userId;
    static OptionPanes panes;

    @BeforeAll
    static void open() throws Exception {
        Path dir = Files.createTempDirectory("ksef-users-test");
        System.setProperty("user.home", dir.toString());
        AppConfig.config.setProperty("db.mode", "sqlite");
        AppConfig.config.setProperty("db.sqlite.path", dir.resolve("ksef.db").toString());
        repo = RepositoryFactory.create(AppConfig.config);
        companies = new CompanyManager(repo);
        for (String nip : new String[]{NIP_A, NIP_B}) {
            KsefConfig c = new KsefConfig();
            c.nip = nip;
            c.displayName = "Firma " + nip;
            companies.addCompany(c);
        }
        // The group id is kept to select the group in the combo box and to read its permissions
        // back.
        groupId = repo.insertGroup("Księgowość");
        // The password is stored as AuthService.md5Hex of the plain text, so the later login with
        // the plain password can match.
        userId = repo.insertUser("jan", AuthService.md5Hex("haslo"), "Jan Kowalski");
        List<Integer> g = new ArrayList<>();
        g.add(groupId);
        repo.setUserGroups(userId, g);
        // One watcher for the whole class, stopped in close.
        panes = new OptionPanes();
    }

    @AfterAll
    static void close() {
        panes.stop();
        repo.disconnect();
    }

    static UserManagementDialog dialogOnGroup() throws Exception {
        UserManagementDialog[] d = new UserManagementDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            d[0] = new UserManagementDialog(null, repo, companies);
            // The first combo box is used as the group selector. Its items are Choice objects
            // whose index holds the group id.
            JComboBox<?> combo = OptionPanes.all(d[0].getContentPane(), JComboBox.class).get(0);
            for (int i = 0; i < combo.getItemCount(); i++) {
                // If no item carries the group id, the selection stays as it was and later
                // checkbox lookups refer to another group.
                if (((Choice) combo.getItemAt(i)).index == groupId) combo.setSelectedIndex(i);
            }
        });
        return d[0];
    }

    /**
     * Looks a box up by the permission code stored under "perm" and the company id stored under
     * "cid". Company id 0 is used here for the dictionaries right.
     */
    static JCheckBox permissionBox(UserManagementDialog d, int companyId, String perm) {
        for (JCheckBox cb : OptionPanes.all(d.getContentPane(), JCheckBox.class)) {
            // Calling equals on the boxed id also copes with a box that has no "cid" property,
            // since it returns false for null.
            if (perm.equals(cb.getClientProperty("perm")) && Integer.valueOf(companyId).equals(cb.getClientProperty("cid"))) return cb;
        }
        throw new AssertionError("no box " + companyId + " " + perm);
    }

    @Test
    void groupPermissionsAreSavedAndTheUserSeesOnlyItsCompany() throws Exception {
        int idA = companies.findByNip(NIP_A).id;
        UserManagementDialog d = dialogOnGroup();
        SwingUtilities.invokeAndWait(() -> {
            // setSelected changes the box's state without firing an action event; the save button
            // is clicked afterwards.
            permissionBox(d, idA, Permissions.ISSUED).setSelected(true);
            permissionBox(d, 0, Permissions.DICTIONARIES).setSelected(true);
            OptionPanes.button(d.getContentPane(), I18n.get("auth.users.btn.save_perms")).doClick();
            d.dispose();
        });

        Set<String> saved = new HashSet<>();
        // Each grant is reduced to "companyId:permission", so the set comparison ignores order and
        // duplicates.
        for (UserGrant g : (List<UserGrant>) repo.getPermissionsForGroup(groupId)) saved.add(g.companyId + ":" + g.permission);
        // The set must match exactly, so no other right may have been stored for the group.
        assertEquals(Set.of(idA + ":" + Permissions.ISSUED, "0:" + Permissions.DICTIONARIES), saved);

        // the group's rights are shown again when the dialog is reopened
        UserManagementDialog again = dialogOnGroup();
        // The other company's box must stay clear, showing that rights are loaded per company.
        assertTrue(permissionBox(again, idA, Permissions.ISSUED).isSelected());
        assertFalse(permissionBox(again, companies.findByNip(NIP_B).id, Permissions.ISSUED).isSelected());
        SwingUtilities.invokeAndWait(again::dispose);

        // the group's member logs in and gets exactly these rights
        assertNotNull(new AuthService(repo).login("jan", "haslo"));
        // The permission cache is a shared instance queried after the login and cleared at the end
        // of the test.
        PermissionCache pc = PermissionCache.getInstance();
        assertTrue(pc.canIssue(NIP_A));
        assertFalse(pc.hasAnyPermission(NIP_B));
        // Asked without a company, this matches the dictionaries right saved under company id 0.
        assertTrue(pc.hasPermission(null, Permissions.DICTIONARIES));
        pc.clear();
    }

    @Test
    void editingAUserShowsAndKeepsItsGroups() throws Exception {
        UserManagementDialog d = dialogOnGroup();
        List<Boolean> shown = new ArrayList<>();
        // Pressing edit opens the user editor while the event thread is inside invokeAndWait, so
        // this thread inspects and confirms it. It uses invokeAndWait itself, so the box state is
        // recorded before OK is clicked.
        Thread confirm = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof UserEditDialog && w.isShowing()) {
                        try {
                            SwingUtilities.invokeAndWait(() -> {
                                for (JCheckBox cb : OptionPanes.all(((UserEditDialog) w).getContentPane(), JCheckBox.class)) {
                                    // Only the box labelled with the group name is recorded, so
                                    // exactly one entry is expected.
                                    if ("Księgowość".equals(cb.getText())) shown.add(cb.isSelected());
                                }
                                OptionPanes.button(((UserEditDialog) w).getContentPane(), "OK").doClick();
                            });
                        } catch (Exception e) { throw new RuntimeException(e); }
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        confirm.start();
        SwingUtilities.invokeAndWait(() -> {
            // The first table is taken as the user list, with the login name in column 0.
            JTable users = OptionPanes.all(d.getContentPane(), JTable.class).get(0);
            for (int r = 0; r < users.getRowCount(); r++) {
                if ("jan".equals(users.getValueAt(r, 0))) users.setRowSelectionInterval(r, r);
            }
            OptionPanes.button(d.getContentPane(), I18n.get("auth.users.btn.edit")).doClick();
            d.dispose();
        });
        // Joining ensures the helper has finished before shown is read.
        confirm.join();

        assertEquals(List.of(true), shown);
        // After OK the user must still belong to exactly that one group.
        List<Choice> groups = repo.getGroupsForUser(userId);
        assertEquals(1, groups.size());
        assertEquals(groupId, groups.get(0).index);
    }
}
