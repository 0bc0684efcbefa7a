package app.ui;

import app.invoices.InvoiceQuery;
import app.invoices.KsefConfig;
import app.solsatra.KsefApiClient;

import java.util.List;

// ============================================================================
//  FirmSource — источник данных фирмы для восстановления счетов.
// ============================================================================
public interface FirmSource {
    /** Элемент списка, к которому привязан источник. */
    KsefConfig getItem();

    /** API-клиент для этой фирмы. Может быть null — тогда обработка пропускается. */
    KsefApiClient getApiClient();

    /** Список счетов фирмы. */
    List<InvoiceQuery> getInvoices();

    /** Необязательный хук; по умолчанию ничего не делает. */
    default void onReset() {}
}
