package app.ui;

import java.awt.LayoutManager;

/**
 * Karta tabeli stawek VAT w InvoicePreview; jak FullWidthPanel rozciąga się tylko na szerokość.
 */
final class VatPanel extends FullWidthPanel {
    VatPanel(InvoicePreview owner, LayoutManager layout) {
        super(layout);
    }
}
