/*
 * Cell editor for a combo box that ends the edit the moment the user picks an item. A flag that is
 * true only between handing out the editor and stopping it keeps item events outside an edit from
 * committing anything.
 */
package main;

import java.awt.Component;
import java.awt.event.ItemEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

// ── Combo box support ─────────────────────────────────────────────────────

class ItemChangeCellEditorB extends DefaultCellEditor {
    private boolean editing = false;
    final JComboBox comboBox;
    final KsefMonitor monitor;

    /**
     * super receives the comboBox argument, but the listener that commits on selection is added to
     * the cb argument.
     */
    ItemChangeCellEditorB(KsefMonitor monitor, JComboBox comboBox, JComboBox cb) {
        super(comboBox);
        this.monitor = monitor;
        this.comboBox = cb;
        this.comboBox.addItemListener(e -> {
            // Only the SELECTED half of a selection change stops editing; the paired DESELECTED
            // event is ignored.
            if (editing && e.getStateChange() == ItemEvent.SELECTED) {
                stopCellEditing();
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col) {
        Component c = super.getTableCellEditorComponent(table, value, isSelected, row, col);
        // Raised only after super has set the cell value into the combo box, so the item events
        // from that setup do not stop the edit immediately.
        editing = true;
        return c;
    }

    @Override
    public boolean stopCellEditing() { editing = false; return super.stopCellEditing(); }
}
