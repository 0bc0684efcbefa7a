package app.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import app.invoices.InvoiceQuery;
import main.Categories;
import main.I18n;
import main.WorkflowStatuses;

/**
 * Eksport faktur do CSV dla Excela: UTF-8 z BOM, separator ";", kwoty z przecinkiem dziesiętnym.
 * Słownikowe pola obsługi (rozliczenie, przypisano, kategoria) są zapisywane nazwami, nie indeksami.
 */
public final class CsvExporter {

    private CsvExporter() {}

    /** Nagłówki kolumn po polsku — ta sama kolejność co wartości w exportInvoices. */
    public static String[] polishHeaders() {
        return new String[] { "Firma", "Numer KSeF", "Numer faktury", "Data wystawienia", "Kierunek",
                "Wystawca", "NIP wystawcy", "Nabywca", "NIP nabywcy", "Netto", "VAT", "Brutto", "Waluta",
                "Termin płatności", "Rozliczenie", "Przypisano", "Kategoria", "Notatka" };
    }

    /** Nagłówki kolumn po angielsku. */
    public static String[] englishHeaders() {
        return new String[] { "Company", "KSeF number", "Invoice number", "Issue date", "Direction",
                "Seller", "Seller NIP", "Buyer", "Buyer NIP", "Net", "VAT", "Gross", "Currency",
                "Payment due", "Settlement", "Assigned to", "Category", "Note" };
    }

    /**
     * Zapisuje nagłówki i po jednym wierszu na fakturę.
     *
     * @return liczba zapisanych faktur
     */
    public static int exportInvoices(List<InvoiceQuery> rows, File out, String[] headers,
                                     WorkflowStatuses statuses, Categories categories) throws IOException {
        int n = 0;
        try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
            w.write('\uFEFF');
            writeLine(w, (Object[]) headers);
            for (InvoiceQuery inv : rows) {
                if (inv == null) continue;
                writeLine(w, inv.firmName, inv.ksefNumber, inv.invoiceNumber, inv.issueDate, directionName(inv.roleCode),
                        inv.issuerName, inv.issuerNip, inv.recipientName, inv.recipientNip,
                        amount(inv.netAmount), amount(inv.vatAmount), amount(inv.grossAmount), inv.currency,
                        inv.dueDate,
                        statuses != null ? statuses.getStatus(inv.statusIndex) : "",
                        statuses != null ? statuses.getAssignee(inv.assigneeIndex) : "",
                        categories != null ? categories.getCategory(inv.categoryIndex) : "",
                        inv.note);
                n++;
            }
        }
        return n;
    }

    private static String directionName(int roleCode) {
        switch (roleCode) {
            case 0:  return I18n.get("ksef.filter.direction.received");
            case 1:  return I18n.get("ksef.filter.direction.issued");
            case 2:  return I18n.get("ksef.filter.direction.third");
            case 3:  return I18n.get("ksef.filter.direction.authorized");
            default: return "";
        }
    }

    private static String amount(double v) {
        return String.format(Locale.ROOT, "%.2f", v).replace('.', ',');
    }

    private static void writeLine(Writer w, Object... values) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(';');
            String v = values[i] != null ? values[i].toString() : "";
            // Pola z separatorem, cudzysłowem lub końcem linii idą w cudzysłowie (cudzysłów podwojony).
            if (v.indexOf(';') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
                v = '"' + v.replace("\"", "\"\"") + '"';
            }
            sb.append(v);
        }
        sb.append("\r\n");
        w.write(sb.toString());
    }
}
