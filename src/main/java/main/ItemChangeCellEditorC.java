/*
 * Editor that puts a combo box in a table cell and stops editing as soon as an item is selected.
 * An editing flag, set when the editor starts and cleared when it stops, limits the auto-commit to
 * an active edit.
 */
package main;

import java.awt.Component;
import java.awt.event.ItemEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

// ── Combo box support ─────────────────────────────────────────────────────

class ItemChangeCellEditorC extends DefaultCellEditor {
    private boolean editing = false;
    final JComboBox comboBox;
    final KsefMonitor monitor;

    /**
     * The editor component given to super is comboBox, while the selection listener goes on cb.
     */
    ItemChangeCellEditorC(KsefMonitor monitor, JComboBox comboBox, JComboBox cb) {
        super(comboBox);
        this.monitor = monitor;
        this.comboBox = cb;
        this.comboBox.addItemListener(e -> {
            // A change of selection fires DESELECTED then SELECTED; acting only on SELECTED
            // commits once per pick.
            if (editing && e.getStateChange() == ItemEvent.SELECTED) {
                stopCellEditing();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, col);
        // Set after super loads the value into the combo box; setting it earlier would let that
        // load's item event stop the edit it just began.
        editing = true;
        return c;
    }

    @Override
    public boolean stopCellEditing() { editing = false; return super.stopCellEditing(); }
}
