package app.ui;

import java.awt.LayoutManager;

/**
 * Karta tabeli pozycji w InvoicePreview; jak FullWidthPanel rozciąga się tylko na szerokość.
 */
final class ItemsPanel extends FullWidthPanel {
    ItemsPanel(InvoicePreview owner, LayoutManager layout) {
        super(layout);
    }
}
