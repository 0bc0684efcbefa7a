/*
 * Parses invoice XML with a namespace-aware SAX handler, then builds one VAT summary row per rate.
 * Alongside it sit helpers that format rates, parse numbers and map dictionary codes to text.
 * parse drives the flow: InvoiceHandler fills a document plus two rate-keyed maps, then
 * buildVatSummaries prefers those maps. When they give no row, it falls back to deriving per-rate
 * totals from the invoice lines. The number helpers return 0 on null, empty or unparsable text
 * instead of throwing.
 */
package app.solsatra;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import app.repo.DictionaryCache;

public class InvoiceParser {


    // =========================================================================
    //  VAT RATE FORMATTER
    // =========================================================================

    public static String formatVatRate(String rate) {
        if (rate == null || rate.isEmpty())
            return "—";
        rate = rate.trim();

        // Numeric rates are tried first. "23%" parses to 23, "8,5" to 8.5, and "0" to 0.
        String normalized = rate.replace(",", ".").replace("%", "").trim();

        try {
            double numericRate = Double.parseDouble(normalized);

        // Whole numbers drop the fraction, so 23.0 prints as "23%" and 8.5 as "8.5%".
        if (numericRate == Math.floor(numericRate)) {
            return (long) numericRate + "%";
        } else {
            return numericRate + "%";
        }

        } catch (NumberFormatException ignored) {

        }

        // Only text that failed to parse reaches here. Matching uses the trimmed, case-sensitive
        // rate, and unknown codes such as "?" come back unchanged.
        return switch (rate) {

            case "zw" -> "zw.";
            case "oo", "oo2" -> "oo";
            case "np", "np I" -> "np. I";
            case "np II" -> "np. II";
            case "0 KR" -> "0% KR";
            case "0 WDT" -> "0% WDT";
            case "0 EX" -> "0% EX";
            case "marża" -> "marża";
            case "XII" -> "proc. szczególna XII";

            default -> rate;
        };
    }


    // =========================================================================
    //  HELPERS: VAT / RATES
    // =========================================================================

    public static boolean isExemptRate(String rate) {
        if (rate == null)
            return false;

        rate = rate.trim();

        // Any rate starting with "np" counts, including "np I" and "np II". Comparisons are
        // case-sensitive and use the trimmed value.
        return rate.equals("zw")
                || rate.equals("oo")
                || rate.equals("oo2")
                || rate.startsWith("np")
                || rate.equals("0 KR")
                || rate.equals("0 WDT")
                || rate.equals("0 EX")
                || rate.equals("marża")
                || rate.equals("XII");
    }

    public static double parseRateFraction(String rate) {
        // Exempt codes and unparsable text give 0.0. Otherwise "23%" gives 0.23 and "5,5" gives
        // 0.055.
        if (rate == null || rate.isEmpty() || isExemptRate(rate)) return 0.0;
        try {
            return Double.parseDouble(rate.replace(",", ".").replace("%", "").trim()) / 100.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    static double parseDecimal(String v) {
        if (v == null || v.isEmpty())
            return 0.0;

        try {
            // The comma becomes a dot, so "1234,56" gives 1234.56. A grouped value such as "1
            // 234,56" fails and yields 0.0.
            return Double.parseDouble(v.replace(",", "."));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    static int parseIntOrZero(String v) {
        if (v == null || v.isEmpty())
            return 0;

        try {
            // Trims before parsing. Decimals such as "2.5" and values beyond int range also yield
            // 0.
            return Integer.parseInt(v.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static String firstNonEmpty(String a, String b) {
        // b is used only when a is null or empty; a whitespace-only a is kept.
        return a != null && !a.isEmpty() ? a : b;
    }

    // =========================================================================
    //  TŁUMACZENIA — SŁOWNIKI KSeF
    // =========================================================================

    public static String paymentFormName(String code) { return DictionaryCache.paymentFormName(code);  }
    public static String invoiceTypeName(String t) { return DictionaryCache.invoiceTypeName(t);}
    public static String correctionName(String code) { return DictionaryCache.correctionName(code); }
    public static String roleName(String code) { return DictionaryCache.roleName(code); }

    public static String formatYesNo(String val) {
        // Only "1" and "2" are mapped; anything else, including null, gives an empty string.
        if ("1".equals(val)) return "TAK";
        if ("2".equals(val)) return "NIE";
        return "";
    }

    public static String describeSubjectRole(String roleId) {
        if (roleId == null) return "";
        // Null gives an empty string, while unknown codes such as "12" are returned as they are.
        return switch (roleId) {
            case "1"  -> "Faktor";
            case "2"  -> "Odbiorca";
            case "3"  -> "Podmiot pierwotny";
            case "4"  -> "Dodatkowy nabywca";
            case "5"  -> "Wystawca faktury";
            case "6"  -> "Dokonujący płatności";
            case "7"  -> "JST – wystawca";
            case "8"  -> "JST – odbiorca";
            case "9"  -> "Członek GV – wystawca";
            case "10" -> "Członek GV – odbiorca";
            case "11" -> "Pracownik";
            default   -> roleId;
        };
    }

    // =========================================================================
    //  PARSER GŁÓWNY
    // =========================================================================

    public static InvoiceDocument parse(String xml) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        // Disabling external general and parameter entities stops the parser from reading
        // resources named in a DOCTYPE.
        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        SAXParser sp = f.newSAXParser();
        InvoiceHandler h = new InvoiceHandler();
        // The string is turned into UTF-8 bytes for the InputStream-based parse, and
        // try-with-resources closes the stream.
        try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            sp.parse(in, h);
        }

        InvoiceDocument inv = h.data;
        // Summaries need the finished handler state, so they run only after parse returns. A parse
        // error throws before any summary exists.
        buildVatSummaries(inv, h.taxAmounts, h.correctedTaxAmounts);
        return inv;
    }

    /** Rodzaj faktury (RodzajFaktury) jako tekst słownikowy; null, gdy brak XML lub błąd. */
    public static String extractKind(String xml) {
        if (xml == null || xml.isEmpty()) return null;
        try {
            return invoiceTypeName(parse(xml).formType);
        } catch (Exception e) {
            return null;
        }
    }

    private static void buildVatSummaries(InvoiceDocument inv, Map taxAmounts, Map correctedTaxAmounts) {
        // Clearing first means a repeated call rebuilds the rows instead of duplicating them.
        inv.vatSummaries.clear();

        // As used below, taxAmounts holds net and correctedTaxAmounts holds VAT per rate key. The
        // raw maps are cast to String keys and Double values, so other types throw
        // ClassCastException.
        boolean canUseLegacyAmounts = !taxAmounts.isEmpty() || !correctedTaxAmounts.isEmpty();

        if (canUseLegacyAmounts) {
            // LinkedHashSet keeps first-seen order and merges rates from both maps, so a rate
            // present only in the VAT map still gets a row.
            Set<String> rates = new LinkedHashSet<>();
            rates.addAll(taxAmounts.keySet());
            rates.addAll(correctedTaxAmounts.keySet());

            double total = 0.0;

            for (String rate : rates) {
                double net = ((Double) taxAmounts.getOrDefault(rate, 0.0)).doubleValue();
                double vat = ((Double) correctedTaxAmounts.getOrDefault(rate, 0.0)).doubleValue();
                // For example, net 100 and VAT 23 under "23" give the label "23%" and gross 123.
                // Rates where both amounts are zero are skipped.
                if (net != 0.0 || vat != 0.0) {
                    AmountSummary s = new AmountSummary();
                    s.label     = formatVatRate(rate);
                    s.netTotal  = net;
                    s.vatTotal  = vat;
                    s.grossTotal = net + vat;
                    total += s.grossTotal;
                    inv.vatSummaries.add(s);
                }
            }

            // A positive declaredTotal wins over the summed gross; zero or a negative value falls
            // back to the sum.
            inv.totalGross = inv.declaredTotal > 0 ? inv.declaredTotal : total;

            // Returns only if some row was made. If every rate summed to zero, the line-based path
            // below runs and overwrites totalGross.
            if (!inv.vatSummaries.isEmpty())
                return;
        }

        Map<String, double[]> groups = new LinkedHashMap<>(); // {net, vat, gross}
        boolean grossOnly = false;

        for (InvoiceLine line : inv.lines) {
            // Lines with no rate share the "?" group, which formatVatRate shows unchanged as "?".
            String rate = firstNonEmpty(line.vatRate, "?");
            groups.computeIfAbsent(rate, k -> new double[]{0, 0, 0});
            // rf comes from the raw rate, so a missing or exempt rate gives 0.
            double rf = parseRateFraction(line.vatRate);

            // Only positive amounts count. A line with a negative gross and no net takes the net
            // branch and adds 0.
            boolean hasGross = line.grossAmount > 0;
            boolean hasNet   = line.netAmount   > 0;

            double net, vat, gross;

            if (hasGross && !hasNet) {
                // Podana tylko kwota brutto: netto i VAT odtwarzamy ze stawki.
                grossOnly = true;
                gross = line.grossAmount;
                if (rf > 0) {
                    // For example, gross 123 at 23% gives net 123 / 1.23 = 100 and VAT 23.
                    net = gross / (1 + rf);
                    vat = gross - net;
                } else {
                    // At a zero, exempt or unknown rate, the whole gross is treated as net.
                    net = gross;
                    vat = 0.0;
                }
            } else {
                // Na podstawie netto: VAT wyliczany ze stawki.
                net = line.netAmount;
                // For example, net 100 at 8% gives VAT 8 and gross 108. When both amounts are
                // positive, the given gross is ignored.
                vat = net * rf;
                gross = net + vat;
            }

            groups.get(rate)[0] += net;
            groups.get(rate)[1] += vat;
            groups.get(rate)[2] += gross;
        }

        // This becomes true if even one line was gross-only.
        inv.grossOnly = grossOnly;

        // groups is empty only when the invoice has no lines.
        if (!groups.isEmpty()) {
            double total = 0;
            for (Map.Entry<String,double[]> e : groups.entrySet()) {
                AmountSummary s = new AmountSummary();
                s.label    = formatVatRate(e.getKey());
                s.netTotal = e.getValue()[0];
                s.vatTotal = e.getValue()[1];
                s.grossTotal = e.getValue()[2];
                total += s.grossTotal;
                inv.vatSummaries.add(s);
            }
            inv.totalGross = inv.declaredTotal > 0 ? inv.declaredTotal : total;
        } else if (inv.declaredTotal > 0) {
            // Brak pozycji — podsumowanie z declaredTotal
            AmountSummary s = new AmountSummary();
            // Without lines only the gross is known, so net and VAT are left unset. With no lines
            // and no positive declaredTotal, nothing is added and totalGross keeps its earlier
            // value.
            s.label = "—";
            s.grossTotal = inv.declaredTotal;
            inv.vatSummaries.add(s);
            inv.totalGross = inv.declaredTotal;
        }
    }
}
