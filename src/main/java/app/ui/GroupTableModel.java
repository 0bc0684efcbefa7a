/*
 * Read-only table model for the groups table: no cell is editable, and column 1 reports Boolean so
 * it renders as a checkbox, while the other columns report String.
 */
package app.ui;

import javax.swing.table.DefaultTableModel;

class GroupTableModel extends DefaultTableModel {

    final UserManagementDialog owner;

    GroupTableModel(UserManagementDialog owner, Object[] cols, int rows) {
        super(cols, rows);
        this.owner = owner;
    }

    @Override public boolean isCellEditable(int r, int c) { return false; }

    @Override public Class<?> getColumnClass(int c) { return c == 1 ? Boolean.class : String.class; }
}
