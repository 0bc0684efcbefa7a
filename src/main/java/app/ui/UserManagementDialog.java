/*
 * Modal admin dialog with three tabs for users, groups and per-group permissions, all read from
 * and written through Repository. After every change the users or groups list is reloaded in full
 * and the matching table is rebuilt in the same order, because table row indices are used directly
 * as list indices. The permissions tab rebuilds a grid of checkboxes for the group chosen in the
 * combo. Each checkbox carries a company id and a permission name as client properties, which
 * savePermissions collects back out of the component tree. The constructor calls initTabs before
 * refreshAll, because the refresh methods fill the models, combo and panel that initTabs creates.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import app.auth.AuthService;
import app.auth.Choice;
import app.auth.Company;
import app.auth.Permissions;
import app.auth.UserGrant;
import app.invoices.KsefConfig;
import app.log.FontSupport;
import app.log.Theme;
import app.log.ThemeHolder;
import app.repo.Repository;
import main.CompanyManager;
import main.I18n;

public class UserManagementDialog extends JDialog {

    private final Repository repository;
    private final AuthService controller;
    /**
     * Supplies the company list that forms the rows of the company permission grid.
     */
    private final CompanyManager context;

    // Users tab
    private DefaultTableModel userModel;
    private JTable userTable;
    /**
     * Holds the user records in the same order as the userModel rows, so a selected row index
     * picks its record directly.
     */
    private List<Company> users = new ArrayList<>();

    // Groups tab
    private DefaultTableModel groupModel;
    private JTable groupTable;
    /**
     * Holds the groups in the same order as the groupModel rows and the groupCombo items.
     */
    private List<Choice> groups = new ArrayList<>();

    // Permissions tab
    private JComboBox<Choice> groupCombo;
    /**
     * Emptied and refilled on every refreshPermissions. savePermissions reads the checked boxes
     * straight from its components.
     */
    private JPanel permissionPanel;

    public UserManagementDialog(Frame parent, Repository repository, CompanyManager context) {
        super(parent, I18n.get("auth.users.title"), true);
        this.repository = repository;
        this.context = context;
        this.controller = new AuthService(repository);

        initTabs();
        // Fills the user table, the group table, the group combo and the permission panel from the
        // repository.
        refreshAll();

        setSize(700, 520);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    private void initTabs() {
        Theme theme = ThemeHolder.getActiveTheme();

        JTabbedPane tabs = new JTabbedPane();
        tabs.setFont(FontSupport.uiFont(12f));

        tabs.addTab(I18n.get("auth.users.tab.users"), buildUsersTab(theme));
        tabs.addTab(I18n.get("auth.users.tab.groups"), buildGroupsTab(theme));
        tabs.addTab(I18n.get("auth.users.tab.perms"), buildPermissionsTab(theme));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.setBackground(theme.surfaceAlt());
        JButton closeBtn = ButtonStyles.createButton(I18n.get("auth.users.btn.close"), theme.textSecondary());
        closeBtn.addActionListener(e -> dispose());
        buttons.add(closeBtn);

        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    // ══════════════════════════════════════════════════════════════════
    //  TAB 1: Uzytkownicy
    // ══════════════════════════════════════════════════════════════════

    private JPanel buildUsersTab(Theme theme) {
        String[] cols = {I18n.get("auth.users.col.username"), I18n.get("auth.users.col.fullname"), I18n.get("auth.users.col.active")};
        // UserTableModel is read-only and reports column 2 as Boolean, so the enabled flag renders
        // as a checkbox.
        userModel = new UserTableModel(this, cols, 0);
        userTable = new JTable(userModel);
        userTable.setFont(FontSupport.uiFont(12f));
        userTable.setRowHeight(22);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.getColumnModel().getColumn(2).setMaxWidth(60);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.setBackground(theme.surfaceAlt());
        buttons.add(createButton(theme, I18n.get("auth.users.btn.add"), e -> addUser()));
        buttons.add(createButton(theme, I18n.get("auth.users.btn.edit"), e -> editUser()));
        buttons.add(createButton(theme, I18n.get("auth.users.btn.delete"), e -> deleteUser()));

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setBackground(theme.surfaceAlt());
        panel.add(new JScrollPane(userTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    // ══════════════════════════════════════════════════════════════════
    //  TAB 2: Grupy
    // ══════════════════════════════════════════════════════════════════

    private JPanel buildGroupsTab(Theme theme) {
        String[] cols = {I18n.get("auth.users.col.groupname"), I18n.get("auth.users.col.system")};
        groupModel = new GroupTableModel(this, cols, 0);
        groupTable = new JTable(groupModel);
        groupTable.setFont(FontSupport.uiFont(12f));
        groupTable.setRowHeight(22);
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Narrow cap for the system-flag column, which only shows a checkbox.
        groupTable.getColumnModel().getColumn(1).setMaxWidth(80);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        buttons.setBackground(theme.surfaceAlt());
        buttons.add(createButton(theme, I18n.get("auth.users.btn.add"), e -> addGroup()));
        buttons.add(createButton(theme, I18n.get("auth.users.btn.rename"), e -> renameGroup()));
        buttons.add(createButton(theme, I18n.get("auth.users.btn.delete"), e -> deleteGroup()));

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setBackground(theme.surfaceAlt());
        panel.add(new JScrollPane(groupTable), BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    // ══════════════════════════════════════════════════════════════════
    //  TAB 3: Uprawnienia
    // ══════════════════════════════════════════════════════════════════

    private JPanel buildPermissionsTab(Theme theme) {
        groupCombo = new JComboBox<>();
        groupCombo.setFont(FontSupport.uiFont(12f));
        // Any selection change in the combo rebuilds the permission grid. This includes changes
        // made while refreshGroups repopulates the combo.
        groupCombo.addActionListener(e -> refreshPermissions());

        permissionPanel = new JPanel();
        permissionPanel.setBackground(theme.surfaceAlt());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.setBackground(theme.surfaceAlt());
        top.add(new JLabel(I18n.get("auth.users.lbl.group")));
        top.add(groupCombo);

        JButton saveBtn = ButtonStyles.createButton(I18n.get("auth.users.btn.save_perms"), theme.accent());
        saveBtn.addActionListener(e -> savePermissions());

        JPanel bottomBar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomBar.setBackground(theme.surfaceAlt());
        bottomBar.add(saveBtn);

        JPanel panel = new JPanel(new BorderLayout(0, 4));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setBackground(theme.surfaceAlt());
        panel.add(top, BorderLayout.NORTH);
        panel.add(new JScrollPane(permissionPanel), BorderLayout.CENTER);
        panel.add(bottomBar, BorderLayout.SOUTH);
        return panel;
    }


    // ══════════════════════════════════════════════════════════════════
    //  DATA REFRESH
    // ══════════════════════════════════════════════════════════════════

    private void refreshAll() {
        refreshUsers();
        refreshGroups();
    }

    private void refreshUsers() {
        // Reloads every user and rebuilds the table rows in list order, which keeps row index i
        // pointing at users.get(i).
        users = repository.getAllUsers();
        userModel.setRowCount(0);
        for (Company u : users)
            userModel.addRow(new Object[]{u.name, u.fullName, u.enabled});
    }

    private void refreshGroups() {
        groups = repository.getAllGroups();
        groupModel.setRowCount(0);

        // The current choice is captured before removeAllItems clears it, so it can be restored
        // after the reload.
        Choice prev = (Choice) groupCombo.getSelectedItem();
        groupCombo.removeAllItems();

        // One pass fills the table and the combo, so both follow the order of the groups list.
        for (Choice g : groups) {
            groupModel.addRow(new Object[]{g.label, g.isSystem});
            groupCombo.addItem(g);
        }

        // Restore selection
        if (prev != null) {
            for (int i = 0; i < groupCombo.getItemCount(); i++) {
                // Restores the selection by group index, because the reloaded Choice objects are
                // new instances. If the group no longer exists, the combo keeps whatever addItem
                // selected.
                if (groupCombo.getItemAt(i).index == prev.index) {
                    groupCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // Rebuilds the grid for the final selection. With no groups, the selection is null and the
        // panel is left empty.
        refreshPermissions();
    }

    private void refreshPermissions() {
        // Children are cleared first, so each exit path below leaves no checkboxes from a previous
        // group.
        permissionPanel.removeAll();
        Choice selected = (Choice) groupCombo.getSelectedItem();
        if (selected == null) {
            permissionPanel.revalidate();
            permissionPanel.repaint();
            return;
        }

        // A system group shows only an explanatory label and no checkboxes, and savePermissions
        // refuses system groups as well.
        if (selected.isSystem) {
            // System group - brak edycji
            permissionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            JLabel lbl = new JLabel(I18n.get("auth.users.lbl.system_group"));
            lbl.setFont(FontSupport.uiFont(12f));
            permissionPanel.add(lbl);
            permissionPanel.revalidate();
            permissionPanel.repaint();
            return;
        }

        // Wczytaj istniejace uprawnienia
        List<UserGrant> existing = repository.getPermissionsForGroup(selected.index);
        // Granted permissions become "companyId::permission" strings built by permissionKey. For
        // example, company 5 with permission P gives "5::P", which each checkbox below is looked
        // up against.
        Set<String> granted = new HashSet<>();
        for (UserGrant f : existing)
            granted.add(permissionKey(f.companyId, f.permission));

        // Each company becomes one grid row, with one checkbox per entry in INVOICE_PERMISSIONS.
        List<KsefConfig> companies = context.getCompanies();

        Theme theme = ThemeHolder.getActiveTheme();
        // Vertical BoxLayout stacks the company header, company grid, menu header and menu grid.
        permissionPanel.setLayout(new BoxLayout(permissionPanel, BoxLayout.Y_AXIS));

        // ── Firmy section ──
        JPanel firmyHeader = new JPanel(new BorderLayout(8, 0));
        firmyHeader.setBackground(theme.surfaceAlt());
        firmyHeader.setBorder(new EmptyBorder(6, 6, 4, 6));
        // The height cap keeps BoxLayout from stretching the header row to fill spare vertical
        // space.
        firmyHeader.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        firmyHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel firmyLabel = new JLabel(I18n.get("auth.users.lbl.firm_perms"));
        firmyLabel.setFont(FontSupport.uiFont(11f).deriveFont(Font.BOLD));
        firmyLabel.setForeground(theme.tabInactiveText());
        firmyHeader.add(firmyLabel, BorderLayout.WEST);
        firmyHeader.add(new JSeparator(), BorderLayout.CENTER);
        permissionPanel.add(firmyHeader);

        JPanel firmyGrid = new JPanel(new GridBagLayout());
        firmyGrid.setBackground(theme.surfaceAlt());
        firmyGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 6, 2, 6);
        gc.anchor = GridBagConstraints.WEST;

        // Header row
        gc.gridy = 0; gc.gridx = 0;
        // An empty label at grid cell (0,0) sits above the column of company names.
        firmyGrid.add(new JLabel(""), gc);
        for (int p = 0; p < Permissions.INVOICE_PERMISSIONS.length; p++) {
            gc.gridx = 1 + p;
            // Column headers use the short permission names, and the full names appear as
            // tooltips.
            JLabel hdr = new JLabel(Permissions.translateShortPermission(Permissions.INVOICE_PERMISSIONS[p]));
            hdr.setFont(FontSupport.uiFont(10f));
            hdr.setForeground(theme.tabInactiveText());
            hdr.setToolTipText(Permissions.translatePermission(Permissions.INVOICE_PERMISSIONS[p]));
            firmyGrid.add(hdr, gc);
        }

        // Company rows
        for (int c = 0; c < companies.size(); c++) {
            KsefConfig company = companies.get(c);
            // Company c goes in grid row 1+c, because row 0 holds the column headers.
            gc.gridy = 1 + c; gc.gridx = 0;
            JLabel nameLbl = new JLabel(company.getEffectiveName());
            nameLbl.setFont(FontSupport.uiFont(11f));
            nameLbl.setToolTipText("NIP: " + company.nip + " (id=" + company.id + ")");
            firmyGrid.add(nameLbl, gc);

            for (int p = 0; p < Permissions.INVOICE_PERMISSIONS.length; p++) {
                String perm = Permissions.INVOICE_PERMISSIONS[p];
                gc.gridx = 1 + p;
                JCheckBox cb = new JCheckBox();
                cb.setBackground(theme.surfaceAlt());
                cb.setSelected(granted.contains(permissionKey(company.id, perm)));
                // These two client properties are all that collectPermissions uses to turn a
                // ticked box back into a grant.
                cb.putClientProperty("cid", company.id);
                cb.putClientProperty("perm", perm);
                firmyGrid.add(cb, gc);
            }
        }

        permissionPanel.add(firmyGrid);

        // ── Menu section ──
        JPanel menuHeader = new JPanel(new BorderLayout(8, 0));
        menuHeader.setBackground(theme.surfaceAlt());
        menuHeader.setBorder(new EmptyBorder(12, 6, 6, 6));
        // The extra top border separates the menu section from the company grid.
        menuHeader.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        menuHeader.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel menuLabel = new JLabel(I18n.get("auth.users.lbl.menu_perms"));
        menuLabel.setFont(FontSupport.uiFont(11f).deriveFont(Font.BOLD));
        menuLabel.setForeground(theme.tabInactiveText());
        menuHeader.add(menuLabel, BorderLayout.WEST);
        menuHeader.add(new JSeparator(), BorderLayout.CENTER);
        permissionPanel.add(menuHeader);

        JPanel menuGrid = new JPanel(new GridBagLayout());
        menuGrid.setBackground(theme.surfaceAlt());
        menuGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints mgc = new GridBagConstraints();
        mgc.insets = new Insets(3, 6, 3, 10);
        mgc.anchor = GridBagConstraints.WEST;

        // Each admin permission gets one row with its translated name in column 0 and a checkbox
        // in column 1. Only the label column takes extra width.
        for (int p = 0; p < Permissions.ADMIN_PERMISSIONS.length; p++) {
            String perm = Permissions.ADMIN_PERMISSIONS[p];
            mgc.gridy = p; mgc.gridx = 0; mgc.weightx = 1;
            JLabel lbl = new JLabel(Permissions.translatePermission(perm));
            lbl.setFont(FontSupport.uiFont(11f));
            menuGrid.add(lbl, mgc);

            mgc.gridx = 1; mgc.weightx = 0;
            JCheckBox cb = new JCheckBox();
            cb.setBackground(theme.surfaceAlt());
            // Menu permissions are looked up and tagged with company id 0.
            cb.setSelected(granted.contains(permissionKey(0, perm)));
            cb.putClientProperty("cid", 0);
            cb.putClientProperty("perm", perm);
            menuGrid.add(cb, mgc);
        }

        permissionPanel.add(menuGrid);
        // The panel is already on screen, so after its children are replaced it needs a revalidate
        // and repaint to lay out and draw the new grid.
        permissionPanel.revalidate();
        permissionPanel.repaint();
    }

    private void savePermissions() {
        Choice selected = (Choice) groupCombo.getSelectedItem();
        // Does nothing when no group is selected or the group is a system group.
        if (selected == null || selected.isSystem) return;

        List<UserGrant> nowe = new ArrayList<>();
        // Collects one grant for each ticked checkbox, taken from the company grid first and then
        // from the menu grid.
        collectPermissions(permissionPanel, selected.index, nowe);

        // The list passed holds exactly the ticked boxes, so unticked permissions are not
        // included.
        repository.setPermissionsForGroup(selected.index, nowe);
        JOptionPane.showMessageDialog(this, I18n.get("auth.users.msg.saved"), "OK", JOptionPane.INFORMATION_MESSAGE);
    }

    private static void collectPermissions(Container parent, int groupId, List<UserGrant> out) {
        // Walks the component tree depth-first.
        for (Component comp : parent.getComponents()) {
            // JCheckBox is itself a Container, so it is tested before the Container branch to stop
            // the walk from descending into it.
            if (comp instanceof JCheckBox) {
                JCheckBox cb = (JCheckBox) comp;
                if (cb.isSelected()) {
                    Object cid = cb.getClientProperty("cid");
                    String perm = (String) cb.getClientProperty("perm");
                    // Checkboxes without a perm property are skipped.
                    if (perm != null) {
                        UserGrant f = new UserGrant();
                        f.groupId = groupId;
                        // A missing or non-Integer company id is stored as 0.
                        f.companyId = cid instanceof Integer ? (Integer) cid : 0;
                        f.permission = perm;
                        out.add(f);
                    }
                }
            } else if (comp instanceof Container) {
                collectPermissions((Container) comp, groupId, out);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  USER CRUD
    // ══════════════════════════════════════════════════════════════════

    private void addUser() {
        // Passes the current groups list, so the dialog's checkboxes match the groups shown in the
        // groups tab.
        UserEditDialog dlg = new UserEditDialog(this, null, groups);
        dlg.setVisible(true);
        if (dlg.isConfirmed()) {
            UserForm form = dlg.readForm();
            // Only the hex digest produced by AuthService.md5Hex is handed to the repository.
            String hash = AuthService.md5Hex(form.password);
            int id = repository.insertUser(form.login, hash, form.fullName);
            // Group links are saved only when insertUser returns a positive id. The table is
            // refreshed either way.
            if (id > 0) {
                repository.setUserGroups(id, form.groupIds);
            }
            // Only the users table needs reloading, because group data did not change.
            refreshUsers();
        }
    }

    private void editUser() {
        int row = userTable.getSelectedRow();
        if (row < 0) return;
        // The row index maps straight into users, because refreshUsers fills the table and the
        // list in the same order and the table has no sorter.
        Company u = users.get(row);
        // Current memberships are fetched by the user's rowId and applied with selectGroups before
        // the dialog opens.
        List<Choice> formGroups = repository.getGroupsForUser(u.rowId);
        UserEditDialog dlg = new UserEditDialog(this, u, groups);
        dlg.selectGroups(formGroups);
        dlg.setVisible(true);
        if (dlg.isConfirmed()) {
            UserForm form = dlg.readForm();
            // An empty password field keeps the stored hash. Otherwise the new password is hashed.
            String hash = form.password.isEmpty() ? u.passwordMd5 : AuthService.md5Hex(form.password);
            // The login is not passed, so editing cannot rename a user.
            repository.updateUser(u.rowId, hash, form.fullName, form.active);
            repository.setUserGroups(u.rowId, form.groupIds);
            refreshUsers();
        }
    }

    private void deleteUser() {
        int row = userTable.getSelectedRow();
        if (row < 0) return;
        Company u = users.get(row);
        int ans = JOptionPane.showConfirmDialog(this, I18n.format("auth.users.msg.del_user", u.name), I18n.get("auth.users.msg.confirm"), JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the prompt, cancels the deletion.
        if (ans != JOptionPane.YES_OPTION) return;
        repository.deleteUser(u.rowId);
        refreshUsers();
    }

    // ══════════════════════════════════════════════════════════════════
    //  GROUP CRUD
    // ══════════════════════════════════════════════════════════════════

    private void addGroup() {
        String name = JOptionPane.showInputDialog(this, I18n.get("auth.users.msg.new_group"), I18n.get("auth.users.msg.add_group"), JOptionPane.PLAIN_MESSAGE);
        // A null result means the input dialog was cancelled. Blank names are ignored, and the
        // name is trimmed before insertion.
        if (name == null || name.trim().isEmpty()) return;
        repository.insertGroup(name.trim());
        // Refreshing the groups also rebuilds the combo and the permission grid.
        refreshGroups();
    }

    private void renameGroup() {
        int row = groupTable.getSelectedRow();
        if (row < 0) return;
        Choice g = groups.get(row);
        // System groups cannot be renamed, and the user gets a warning instead.
        if (g.isSystem) {
            JOptionPane.showMessageDialog(this, I18n.get("auth.users.msg.system_err"), I18n.get("auth.users.msg.err"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The input field starts with the current group name.
        String name = JOptionPane.showInputDialog(this, I18n.get("auth.users.msg.rename_group"), g.label);
        if (name == null || name.trim().isEmpty()) return;
        repository.updateGroupName(g.index, name.trim());
        refreshGroups();
    }

    private void deleteGroup() {
        int row = groupTable.getSelectedRow();
        if (row < 0) return;
        Choice g = groups.get(row);
        if (g.isSystem) {
            JOptionPane.showMessageDialog(this, I18n.get("auth.users.msg.system_err"), I18n.get("auth.users.msg.err"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        int ans = JOptionPane.showConfirmDialog(this, I18n.format("auth.users.msg.del_group", g.label), I18n.get("auth.users.msg.confirm"), JOptionPane.YES_NO_OPTION);
        if (ans != JOptionPane.YES_OPTION) return;
        repository.deleteGroup(g.index);
        refreshGroups();
    }

    // ══════════════════════════════════════════════════════════════════
    //  Helpers
    // ══════════════════════════════════════════════════════════════════

    private static String permissionKey(int cid, String perm) { return cid + "::" + perm; }

    /**
     * Builds a tab action button in the theme's borderStrong colour and attaches the given
     * listener.
     */
    private JButton createButton(Theme theme, String text, ActionListener action) {
        JButton btn = ButtonStyles.createButton(text, theme.borderStrong());
        btn.addActionListener(action);
        return btn;
    }
}
