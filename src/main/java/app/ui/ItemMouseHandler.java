/*
 * Handles hover and click for one company row header: unselected rows take a hover background and
 * revert to the base color on exit, while a selected row keeps its colors.
 */
package app.ui;

import app.invoices.KsefConfig;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

class ItemMouseHandler extends MouseAdapter {
    ItemMouseHandler(CompanyListPanel companyListPanel, boolean selected, JPanel header, String nip, String name){
        this.owner =companyListPanel;
        this.selected = selected;
        this.panel = header;
        this.itemKey = nip;
        this.itemValue = name;
    }
    final boolean selected;
    final JPanel panel;
    final String itemKey;
    final CompanyListPanel owner;
    final String itemValue;

    @Override
    public void mouseEntered(MouseEvent e) {
        if (!selected) {
            panel.setBackground(CompanyListPanel.SUB_BG_HOVER);
            panel.repaint();
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (!selected) {
            panel.setBackground(CompanyListPanel.BG);
            panel.repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A click on a row other than the selected one finds its company config by NIP and passes
        // it to onSelect; the action callback then runs with the item value on every click,
        // including on the already selected row.
        if (!itemKey.equals(owner.selectedKey) && owner.onSelect != null) {
            KsefConfig found = null;
            for (KsefConfig cfg : owner.companies) {
                if (itemKey.equals(cfg.nip)) {
                    found = cfg;
                    break;
                }
            }
            if (found != null) owner.onSelect.accept(found);
        }
        if (owner.onAction != null) owner.onAction.accept(itemValue);
    }
}
