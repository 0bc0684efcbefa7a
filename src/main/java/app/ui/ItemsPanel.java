package app.ui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Karta tabeli pozycji w InvoicePreview; jak FullWidthPanel rozciąga się tylko na szerokość.
 */
final class ItemsPanel extends JPanel {
    final InvoicePreview owner;

    ItemsPanel(InvoicePreview owner, LayoutManager layout) {
        super(layout);
        this.owner = owner;
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
}
