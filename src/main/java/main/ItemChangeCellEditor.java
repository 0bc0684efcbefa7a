/*
 * Combo box cell editor that commits the edit as soon as an item is selected, instead of waiting
 * for Enter or a focus change. The editing flag is raised when the editor component is handed out
 * and cleared on stop, so item events outside an active edit do nothing.
 */
package main;

import java.awt.Component;
import java.awt.event.ItemEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

// ── Combo box support ─────────────────────────────────────────────────────

class ItemChangeCellEditor extends DefaultCellEditor {
    private boolean editing = false;
    final JComboBox comboBox;
    final KsefMonitor monitor;

    /**
     * The superclass wraps the second argument, comboBox, while the auto-commit item listener is
     * registered on the third argument, cb.
     */
    ItemChangeCellEditor(KsefMonitor monitor, JComboBox comboBox, JComboBox cb) {
        super(comboBox);
        this.monitor = monitor;
        this.comboBox = cb;
        this.comboBox.addItemListener(e -> {
            // Reacts only to SELECTED, so the DESELECTED event that accompanies a change does not
            // stop editing a second time.
            if (editing && e.getStateChange() == ItemEvent.SELECTED) {
                stopCellEditing();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, col);
        // The flag is set after super has loaded the cell value into the combo box, so item events
        // fired by that load cannot end the edit at once.
        editing = true;
        return c;
    }

    @Override
    public boolean stopCellEditing() { editing = false; return super.stopCellEditing(); }
}
