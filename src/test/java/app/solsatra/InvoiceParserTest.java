/*
 * Checks InvoiceParser.parse and KsefRenderer.renderWithVerification on one FA(3) sample read from
 * the test resources by a relative path, so the tests must run from the project root.
 */
package app.solsatra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/** Parsowanie faktury FA(3) i widok KSeF z linkiem weryfikacyjnym. */
class InvoiceParserTest {

    /**
     * Read fresh by each test; no state is shared between them.
     */
    private static String sampleXml() throws Exception {
        return Files.readString(Path.of("src/test/resources/app/solsatra/fa3_sample.xml"));
    }

    @Test
    void parsesPartiesLinesVatRowsAndTotals() throws Exception {
        InvoiceDocument doc = InvoiceParser.parse(sampleXml());

        assertEquals("FV/2026/02/0007", doc.invoiceNumber);
        assertEquals("2026-02-10", doc.issueDate);
        assertEquals("1111111111", doc.sellerNip);
        assertEquals("Sprzedawca Testowy sp. z o.o.", doc.sellerName);
        assertEquals("ul. Prosta 1, 00-001 Warszawa", doc.sellerAddress);
        assertEquals("2222222222", doc.buyerNip);
        // One extra party besides seller and buyer, kept with its label.
        assertEquals(1, doc.otherParties.size());
        assertEquals("Odbiorca", doc.otherParties.get(0).label);

        assertEquals(2, doc.lines.size());
        assertEquals("Książka", doc.lines.get(1).name);
        // The second line's net amount is twice its unit net price.
        assertEquals(50.0, doc.lines.get(1).priceNet);
        assertEquals(100.0, doc.lines.get(1).netAmount);

        // One summary per VAT rate, in order 23% then 8%; the first has 1000 net plus 230 VAT =
        // 1230 gross.
        assertEquals(2, doc.vatSummaries.size());
        AmountSummary first = doc.vatSummaries.get(0);
        assertEquals("23%", first.label);
        assertEquals(1000.0, first.netTotal);
        assertEquals(230.0, first.vatTotal);
        assertEquals(1230.0, first.grossTotal);
        assertEquals("8%", doc.vatSummaries.get(1).label);
        // 1338 minus the 1230 of the 23% row leaves 108 gross for the 8% row.
        assertEquals(1338.0, doc.totalGross);
        assertEquals("PLN", doc.currency);

        // Zwolnienie: P_19 to flaga, podstawa prawna jest w P_19A.
        assertEquals("1", doc.exemptionFlag);
        assertEquals("art. 43 ust. 1 pkt 37 ustawy o VAT", doc.exemptionReason);
    }

    @Test
    void renderedHtmlHoldsNumberAndVerificationLinkForSellerNip() throws Exception {
        String xml = sampleXml();
        InvoiceDocument doc = InvoiceParser.parse(xml);

        // The issue date is turned into a Date first, because the renderer takes a Date for the
        // verification link.
        String html = KsefRenderer.renderWithVerification(xml, doc.sellerNip,
                new SimpleDateFormat("yyyy-MM-dd").parse(doc.issueDate), "1111111111-20260210-ABCDEF-01");

        assertTrue(html.contains("FV/2026/02/0007"));
        // The link carries the seller NIP and the issue date reordered as day-month-year,
        // 2026-02-10 becoming 10-02-2026.
        assertTrue(html.contains("https://qr.ksef.mf.gov.pl/invoice/1111111111/10-02-2026/"));
        // The QR code is embedded inline as a base64 PNG data URI.
        assertTrue(html.contains("data:image/png;base64,"));
        // The verification block must come before the last closing body tag, so it is inside the
        // document body.
        assertTrue(html.indexOf("ksef-verify-page") < html.lastIndexOf("</body>"));
    }
}
