/*
 * Modal form for creating or editing one user. A null user means a new user, with an editable
 * login and no active checkbox. An existing user gets a locked login, a prefilled full name and an
 * active checkbox. The dialog builds one checkbox per group in the order of the groups list.
 * Callers construct it, may call selectGroups, show it, and read the values with readForm only
 * after isConfirmed returns true.
 */
package app.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import app.auth.Choice;
import app.auth.Company;
import app.log.Theme;
import app.log.ThemeHolder;
import main.I18n;

class UserEditDialog extends JDialog {

    private JTextField loginField;
    private JTextField fullNameField;
    private JPasswordField passwordField;
    private JCheckBox activeBox;
    /**
     * Parallel to groups: the checkbox at index i stands for groups.get(i), and both selectGroups
     * and readForm rely on that pairing.
     */
    private List<JCheckBox> groupBoxes = new ArrayList<>();
    /**
     * Set only by the OK button. Cancel and closing the window leave it false.
     */
    private boolean confirmed = false;
    private final Company user;
    private final List<Choice> groups;

    UserEditDialog(Dialog parent, Company user, List<Choice> groups) {
        super(parent, user == null ? I18n.get("auth.users.dlg.new_user") : I18n.get("auth.users.dlg.edit_user"), true);
        this.user = user;
        this.groups = groups;
        buildForm();
        pack();
        // Keeps the packed height and sets a minimum width of 320 pixels.
        setMinimumSize(new Dimension(320, getHeight()));
        setLocationRelativeTo(parent);
    }

    private void buildForm() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new EmptyBorder(12, 16, 12, 16));
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(3, 0, 3, 0);
        gc.fill = GridBagConstraints.HORIZONTAL;

        gc.gridx = 0; gc.weightx = 1; gc.gridy = 0;
        panel.add(new JLabel(I18n.get("auth.users.lbl.login")), gc);
        gc.gridy = 1;
        loginField = new JTextField(user != null ? user.name : "");
        // An existing user's login cannot be edited. readForm still returns it, and the edit path
        // never saves it.
        if (user != null) loginField.setEnabled(false);
        panel.add(loginField, gc);

        gc.gridy = 2;
        panel.add(new JLabel(I18n.get("auth.users.lbl.fullname")), gc);
        gc.gridy = 3;
        fullNameField = new JTextField(user != null && user.fullName != null ? user.fullName : "");
        panel.add(fullNameField, gc);

        gc.gridy = 4;
        // For an existing user the label indicates a password change, because an empty password
        // there keeps the stored hash.
        panel.add(new JLabel(user != null ? I18n.get("auth.users.lbl.password_change") : I18n.get("auth.users.lbl.password")), gc);
        gc.gridy = 5;
        passwordField = new JPasswordField();
        panel.add(ButtonStyles.wrapWithRevealToggle(passwordField), gc);

        // The active checkbox exists only when editing, so activeBox stays null for a new user.
        if (user != null) {
            gc.gridy = 6;
            activeBox = new JCheckBox(I18n.get("auth.users.chk.active"), user.enabled);
            panel.add(activeBox, gc);
        }

        if (!groups.isEmpty()) {
            gc.gridy = 7;
            panel.add(new JLabel(I18n.get("auth.users.lbl.groups")), gc);
            for (int i = 0; i < groups.size(); i++) {
                // Group checkboxes start at grid row 8, so three groups occupy rows 8, 9 and 10.
                gc.gridy = 8 + i;
                JCheckBox cb = new JCheckBox(groups.get(i).label);
                groupBoxes.add(cb);
                panel.add(cb, gc);
            }
        }

        // Places the button row below the last group row. For example, three groups give gridy 12.
        gc.gridy = 8 + groups.size() + 1;
        gc.insets = new Insets(10, 0, 0, 0);
        JPanel bp = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        Theme theme = ThemeHolder.getActiveTheme();
        JButton ok = ButtonStyles.createButton("OK", theme.accent());
        JButton cancel = ButtonStyles.createButton(I18n.get("auth.users.btn.cancel"), theme.textSecondary());
        // The flag is set before dispose, because the modal setVisible call returns only once the
        // dialog closes and the caller then reads isConfirmed.
        ok.addActionListener(e -> { confirmed = true; dispose(); });
        cancel.addActionListener(e -> dispose());
        bp.add(cancel);
        bp.add(ok);
        panel.add(bp, gc);

        setContentPane(panel);
        // Pressing Enter in the form activates OK.
        getRootPane().setDefaultButton(ok);
    }

    /**
     * Ticks a box when its group's index appears in formGroups. Matching is by index, not by
     * object, so fresh Choice instances work, and entries not in the groups list are ignored. Must
     * run before the dialog is shown.
     */
    void selectGroups(List<Choice> formGroups) {
        Set<Integer> ids = new HashSet<>();
        for (Choice g : formGroups) ids.add(g.index);
        for (int i = 0; i < groupBoxes.size(); i++) {
            groupBoxes.get(i).setSelected(ids.contains(groups.get(i).index));
        }
    }

    boolean isConfirmed() { return confirmed; }

    UserForm readForm() {
        UserForm f = new UserForm();
        f.login = loginField.getText().trim();
        f.fullName = fullNameField.getText().trim();
        // The password is not trimmed, and an empty field yields an empty string, which the
        // editing caller treats as no change.
        f.password = new String(passwordField.getPassword());
        // A null activeBox means a new user, who is returned as active.
        f.active = activeBox == null || activeBox.isSelected();
        f.groupIds = new ArrayList<>();
        // Group ids are collected in the order the checkboxes appear.
        for (int i = 0; i < groupBoxes.size(); i++) {
            if (groupBoxes.get(i).isSelected()) f.groupIds.add(groups.get(i).index);
        }
        return f;
    }
}
