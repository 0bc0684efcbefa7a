/*
 * Turns KSeF invoice XML into HTML through XSLT, choosing between two classpath stylesheets by
 * whether the XML text contains a fixed namespace string, then inserting a CSS block that scales
 * fonts to the UI scale. render does the transform and the zoom step. renderWithVerification calls
 * render and then adds a block with a QR image and a link built by VerificationLinks, or returns
 * the plain HTML when no URL comes back. The default Transformer is built once at class load and
 * the FA(2) one on first need; each instance is shared by all callers, so every transform holds a
 * lock on the instance used.
 */
package app.solsatra;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import app.log.AppLogger;
import app.log.FontSupport;

/**
 * Renderer faktur KSeF — XSL → HTML, opcjonalnie z dołączoną sekcją
 * weryfikacyjną (kod QR + link weryfikacyjny).
 */
public class KsefRenderer {

    // Przestrzeń nazw faktur FA(2) — dla nich używany jest styl_fa2.xsl
    private static final String namespace = "crd.gov.pl/wzor/2023/06/29/12648";

    /**
     * Set once in the static initializer and null when styl.xsl is missing or fails to compile. In
     * that case render throws IllegalStateException for every invoice that does not get the FA(2)
     * sheet.
     */
    private static final Transformer defaultStylesheet;
    /**
     * Read and written only inside the synchronized getFa2Stylesheet, which is what makes the
     * plain static fields consistent across threads.
     */
    private static Transformer fa2Stylesheet;
    /**
     * Records that a load was attempted, not that it succeeded.
     */
    private static boolean fa2Loaded = false;

    static {
        defaultStylesheet = loadStylesheet("/resource/ksef/styl.xsl");
    }

    /**
     * Never throws: returns the compiled Transformer, or null after logging a warning when the
     * resource is absent or an error for any exception, such as a stylesheet that does not
     * compile.
     */
    private static Transformer loadStylesheet(String resourcePath) {
        try {
            InputStream xslStream = KsefRenderer.class.getResourceAsStream(resourcePath);
            if (xslStream != null) {
                TransformerFactory factory = TransformerFactory.newInstance();
                try {
                    // Blokuje zewnętrzne DTD i encje w przetwarzanych dokumentach
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                } catch (IllegalArgumentException ignored) {
                    // implementacja bez obsługi tego atrybutu
                }
                // The whole stylesheet is compiled here, once per resource, so each later render
                // only runs the transform.
                return factory.newTransformer(
                        new StreamSource(xslStream));
            }
            AppLogger.warn("[XslRenderer] Brak zasobu: " + resourcePath);
        } catch (Exception e) {
            AppLogger.logError("[XslRenderer] init " + resourcePath, e);
        }
        return null;
    }

    /**
     * Synchronized on the class so that two threads meeting an FA(2) invoice at the same time
     * cannot both load the sheet.
     */
    private static synchronized Transformer getFa2Stylesheet() {
        if (!fa2Loaded) {
            // The flag is set before the load, so a missing or broken styl_fa2.xsl is tried only
            // once. Every later call returns null straight away without logging again, and the
            // caller falls back to the default sheet.
            fa2Loaded = true;
            fa2Stylesheet = loadStylesheet("/resource/ksef/styl_fa2.xsl");
        }
        return fa2Stylesheet;
    }

    /**
     * Detection is a plain substring search over the whole XML text, so the string matches
     * wherever it appears. Null input or no match yields the default sheet, which may itself be
     * null.
     */
    private static Transformer selectStylesheet(String xml) {
        if (xml != null && xml.contains(namespace)) {
            Transformer t = getFa2Stylesheet();
            if (t != null) return t;
            // Logged on every FA(2) invoice while the FA(2) sheet is unavailable, because the
            // one-time load does not suppress this warning.
            AppLogger.warn("[XslRenderer] Faktura FA(2), brak styl_fa2.xsl — fallback FA(3)");
        }
        return defaultStylesheet;
    }

    /**
     * Konwertuje XML KSeF na HTML (bez QR) i stosuje skalowanie interfejsu.
     */
    public static String render(String ksefXml) throws TransformerException {
        // May return the FA(2) sheet even when the default one failed to load, so FA(2) invoices
        // can still render in that state.
        Transformer xslt = selectStylesheet(ksefXml);
        if (xslt == null) {
            throw new IllegalStateException("Brak /resource/ksef/styl.xsl w classpath");
        }
        StringWriter writer = new StringWriter();
        // Transformer nie jest thread-safe, a instancja jest współdzielona.
        synchronized (xslt) {
            xslt.transform(new StreamSource(new StringReader(ksefXml)),
                           new StreamResult(writer));
        }
        // The zoom CSS is added to every result of render, so renderWithVerification also gets it.
        return injectZoomStyle(writer.toString());
    }

    /**
     * Wstrzykuje do HTML styl skalujący czcionkę według skali interfejsu.
     * '!important' nadpisuje style z arkusza XSL.
     */
    private static String injectZoomStyle(String html) {
        // FontSupport.uiScale() is read on each call, so a scale change affects the next render
        // without restarting.
        float zoom = FontSupport.uiScale();
        // Scales within 0.05 of 1 leave the HTML unchanged. For example, 0.96 gives a difference
        // of 0.04 and returns early, while 1.25 goes on.
        if (Math.abs(zoom - 1.0f) < 0.05f) return html;  // nic nie robimy

        // Worked for zoom 1.25: font-size is 16 × 1.25 = 20.0px, body zoom is 1.25, and
        // text-size-adjust is (int)125.0 = 125%. The float is concatenated directly, so the pixel
        // value keeps its ".0".
        String zoomCss = "<style>"
            + "html { font-size: " + (16f * zoom) + "px !important; }"
            + "body { zoom: " + zoom + "; -webkit-text-size-adjust: "
                + (int)(zoom*100) + "%; }"
            + "</style>";

        // Only all-lowercase and all-uppercase closing head tags are found. A mixed-case tag falls
        // through to the body search.
        int head = html.indexOf("</head>");
        if (head < 0) head = html.indexOf("</HEAD>");
        // A tag at index 0 is treated like a missing one, so the style is then placed after the
        // body opening tag or at the very start.
        if (head > 0) {
            return html.substring(0, head) + zoomCss
                   + html.substring(head);
        }
        // Matches any tag beginning with "<body", including attributes, and the search for its
        // closing '>' starts there.
        int body = html.indexOf("<body");
        if (body > 0) {
            // If no '>' follows, indexOf returns -1 and close becomes 0, so the style ends up at
            // the very start of the HTML.
            int close = html.indexOf(">", body) + 1;
            return html.substring(0, close) + zoomCss
                   + html.substring(close);
        }
        // With neither a head nor a body tag found, the style is simply prefixed, which still
        // applies when the HTML is displayed.
        return zoomCss + html;
    }

    /**
     * Generuje HTML faktury z dołączoną sekcją weryfikacyjną QR.
     *
     * @param ksefXml XML faktury KSeF
     * @param ksefNumber NIP sprzedawcy (Podmiot1) — używany do budowy URL weryfikacyjnego
     * @param issueDate data wystawienia faktury
     * @param displayNumber tekst pokazywany nad kodem QR ('OFFLINE', gdy pusty)
     */
    public static String renderWithVerification(String ksefXml, String ksefNumber,
                                                Date issueDate, String displayNumber)
        throws UnsupportedEncodingException, NoSuchAlgorithmException, TransformerException {

        // Rendering happens first, so a missing stylesheet or a transform error is thrown before
        // any verification URL or QR code is built.
        String html = render(ksefXml);
        // A null URL means no verification section, and the caller gets the zoomed invoice HTML
        // alone.
        String verifyUrl = VerificationLinks.buildVerificationUrl(ksefNumber, issueDate, ksefXml);
        if (verifyUrl == null) return html;

        // Both null and empty display text fall back to the fixed label shown above the QR code.
        String showNumber = (displayNumber != null && !displayNumber.isEmpty())
            ? displayNumber : "OFFLINE";
        // The base64 result goes straight into a data URI without escaping, while the display text
        // and URL below pass through escapeHtml because they can contain quotes or angle brackets.
        String qrBase64 = VerificationLinks.generateQrBase64(verifyUrl, null);

        // The block carries its own style element, so it works in documents without a head
        // section. The page-break rule puts it on a separate printed page.
        String verifyBlock =
            "<style>" +
            "  .ksef-verify-page {" +
            "    page-break-before: always;" +
            "    margin-top: 20px;" +
            "    padding: 20px 20px;" +
            "    text-align: center;" +
            "    font-family: 'Segoe UI', Arial, sans-serif;" +
            "    border-top: 1px solid #ddd;" +
            "  }" +
            "  .ksef-verify-page h2 {" +
            "    color: #1f497d;" +
            "    font-size: 18px;" +
            "    font-weight: normal;" +
            "    margin: 0 0 8px 0;" +
            "  }" +
            "  .ksef-verify-page .ksef-num {" +
            "    font-family: 'Consolas', 'Courier New', monospace;" +
            "    font-size: 14px;" +
            "    color: #333;" +
            "    margin-bottom: 25px;" +
            "    letter-spacing: 0.5px;" +
            "  }" +
            "  .ksef-verify-page .ksef-qr-img {" +
            "    display: inline-block;" +
            "    padding: 12px;" +
            "    background: white;" +
            "    border: 1px solid #e0e0e0;" +
            "    border-radius: 4px;" +
            "  }" +
            "  .ksef-verify-page .ksef-hint {" +
            "    margin: 25px auto 12px auto;" +
            "    font-size: 12px;" +
            "    color: #555;" +
            "    max-width: 480px;" +
            "    line-height: 1.5;" +
            "  }" +
            "  .ksef-verify-page .ksef-link {" +
            "    display: inline-block;" +
            "    margin: 8px auto;" +
            "    padding: 10px 16px;" +
            "    background: #f5f7fa;" +
            "    border: 1px solid #d0d6e0;" +
            "    border-radius: 4px;" +
            "    font-family: 'Consolas', 'Courier New', monospace;" +
            "    font-size: 11px;" +
            "    color: #1f497d;" +
            "    text-decoration: none;" +
            "    word-break: break-all;" +
            "    max-width: 520px;" +
            "  }" +
            "  .ksef-verify-page .ksef-link:hover { background: #eef1f6; }" +
            "</style>" +
            "<div class='ksef-verify-page'>" +
            "  <h2 style='display:none'>Sprawdź, czy Twoja faktura znajduje się w KSeF!</h2>" +
            "  <div class='ksef-num'>" + escapeHtml(showNumber) + "</div>" +
            "  <div class='ksef-qr-img'>" +
            "    <img src='data:image/png;base64," + qrBase64 + "' alt='QR weryfikacja KSeF' />" +
            "  </div>" +
            "  <div class='ksef-hint' style='display:none'>" +
            "    Nie możesz zeskanować kodu z obrazka? Kliknij w link weryfikacyjny" +
            "    i przejdź do weryfikacji faktury!" +
            "  </div>" +
            "  <a style='display:none' class='ksef-link' href='" + escapeHtml(verifyUrl) + "' target='_blank'>" +
                escapeHtml(verifyUrl) +
            "</a>" +
            "</div>";

        // Wstrzyknij sekcję weryfikacyjną przed </body> (jeśli istnieje)
        int idx = html.lastIndexOf("</body>");
        // lastIndexOf targets the final closing body tag, so the block lands after all the invoice
        // content even if that tag text appears earlier.
        if (idx < 0) idx = html.lastIndexOf("</BODY>");
        // As with the zoom style, a tag at index 0 does not count as found, and the block is then
        // appended.
        if (idx > 0) {
            return html.substring(0, idx) + verifyBlock + html.substring(idx);
        }
        // Appending after the closing html tag still places the block in the rendered page,
        // because HTML parsers move trailing content into the body.
        return html + verifyBlock;
    }

    /** Alternatywny styl CSS (Calibri, linie pod wierszami) — obecnie nieużywany. */
    private static String injectDefaultStyle(String html) {
        // The style is built as one string constant and placed with the same
        // head-then-body-then-prefix search that injectZoomStyle uses.
        String css = "<style>"
            + "  body {"
            + "     font-family: 'Calibri', 'Segoe UI', Arial, sans-serif !important;"
            + "     font-size: 11px !important;"
            + "     color: #1a1a1a !important;"
            + "     background: white !important;"
            + "     line-height: 1.2 !important;"
            + "     padding: 15px 15px !important;"
            + "     max-width: 1100px;"
            + "     margin: 0 auto;"
            + "   }"
            + "  /* Nagłówek dokumentu (Krajowy System e-Faktur) */"
            + "  body > p:first-of-type {"
            + "     font-size: 18px !important;"
            + "     font-weight: 600 !important;"
            + "     color: #1a1a1a !important;"
            + "     border: none !important;"
            + "     margin: 0 0 25px 0 !important;"
            + "     padding: 0 !important;"
            + "     background: transparent !important;"
            + "   }"
            + "  /* Wszystkie tabele — bez tła, bez ramek wokół */"
            + "  table {"
            + "     border-collapse: collapse !important;"
            + "     width: 100% !important;"
            + "     margin: 4px 0 !important;"
            + "     background: transparent !important;"
            + "     border: none !important;"
            + "   }"
            + "  /* Nagłówki kolumn — z linią pod spodem */"
            + "  th, tr[bgcolor]:first-child td, td[bgcolor] {"
            + "     background: transparent !important;"
            + "     color: #555 !important;"
            + "     font-weight: 600 !important;"
            + "     font-size: 10px !important;"
            + "     padding: 8px 10px 6px 10px !important;"
            + "     border: none !important;"
            + "     border-bottom: 1.5px solid #333 !important;"
            + "     text-align: left !important;"
            + "     line-height: 1.3 !important;"
            + "     vertical-align: bottom;"
            + "   }"
            + "  /* Komórki danych — tylko delikatna linia separująca */"
            + "  td {"
            + "     padding: 6px 10px !important;"
            + "     border: none !important;"
            + "     border-bottom: 1px solid #e8e8e8 !important;"
            + "     font-size: 11px !important;"
            + "     color: #1a1a1a !important;"
            + "     background: transparent !important;"
            + "     vertical-align: top;"
            + "   }"
            + "  /* Etykiety w komórkach (NIP:, Nazwa:, Adres) — drobne, szare */"
            + "  b, strong {"
            + "     color: #777 !important;"
            + "     font-weight: 400 !important;"
            + "     font-size: 10px !important;"
            + "   }"
            + "  /* Akapity — tytuły sekcji to zwykle wytłuszczone p */"
            + "  p {"
            + "     margin: 5px 0 !important;"
            + "     font-size: 11px !important;"
            + "   }"
            + "  /* Sekcje główne (Sprzedawca, Nabywca, Szczegóły, Pozycje, Płatność) */"
            + "  /* w XSL MF to zwykle <p><b>Sprzedawca</b></p> */"
            + "  p > b:only-child, p > strong:only-child {"
            + "     font-size: 14px !important;"
            + "     font-weight: 600 !important;"
            + "     color: #1a1a1a !important;"
            + "     display: inline-block;"
            + "     padding: 18px 0 6px 0;"
            + "   }"
            + "  /* Linki */"
            + "  a { color: #2c5282 !important; text-decoration: none; }"
            + "  a:hover { text-decoration: underline; }"
            + "  /* HR — niewidoczne, mamy własne separatory */"
            + "  hr {"
            + "     border: none !important;"
            + "     border-top: 2px solid #1a1a1a !important;"
            + "     margin: 20px 0 12px 0 !important;"
            + "   }"
            + "  /* Kwoty — wyrównanie do prawej */"
            + "  td[align='right'] {"
            + "     text-align: right !important;"
            + "     font-variant-numeric: tabular-nums;"
            + "   }"
            + "  /* Puste komórki — niewidoczne */"
            + "  td:empty { background: transparent !important; border: none !important; }"
            + "  /* Tabela bez bgcolor (zwykle pozycje faktury) — pierwsza linia jako header */"
            + "  table tr:first-child td {"
            + "     border-bottom: 1.5px solid #333 !important;"
            + "     color: #555 !important;"
            + "     font-weight: 600 !important;"
            + "     font-size: 10px !important;"
            + "     padding: 8px 10px 6px 10px !important;"
            + "   }"
            + "  /* Kwota należności ogółem — duża, wyróżniona */"
            + "  body p:has(b:contains('należności')),"
            + "   body p:has(strong:contains('należności')) {"
            + "     font-size: 14px !important;"
            + "     font-weight: 600 !important;"
            + "     margin: 20px 0 !important;"
            + "     padding: 12px 0;"
            + "     border-top: 2px solid #1a1a1a;"
            + "     border-bottom: 1px solid #ccc;"
            + "   }"
            + "</style>";

        // Same insertion rules as injectZoomStyle: only lowercase or uppercase closing head tags,
        // and index 0 counts as not found.
        int idx = html.indexOf("</head>");
        if (idx < 0) idx = html.indexOf("</HEAD>");
        if (idx > 0) return html.substring(0, idx) + css + html.substring(idx);

        int body = html.indexOf("<body");
        if (body > 0) {
            // If no '>' follows the body tag, close is 0 and the style goes to the start of the
            // HTML.
            int close = html.indexOf(">", body) + 1;
            return html.substring(0, close) + css + html.substring(close);
        }
        return css + html;
    }

    /** Alternatywny styl CSS (Segoe UI, jasne ramki) — obecnie nieużywany. */
    private static String injectPlainStyle(String html) {
        // Same string-building approach as injectDefaultStyle. It differs only in the rules, such
        // as bordered cells and smaller grey column headers.
        String css = "<style>"
            + "  body {"
            + "     font-family: 'Segoe UI', -apple-system, Arial, sans-serif !important;"
            + "     font-size: 12px !important;"
            + "     color: #1a1a1a !important;"
            + "     background: white !important;"
            + "     line-height: 1.5 !important;"
            + "     padding: 25px 35px !important;"
            + "     max-width: 1200px;"
            + "     margin: 0 auto;"
            + "   }"
            + "  /* Tabele — czyste linie zamiast tła */"
            + "  table {"
            + "     border-collapse: collapse !important;"
            + "     width: 100% !important;"
            + "     margin: 6px 0 !important;"
            + "     background: white !important;"
            + "   }"
            + "  /* Nagłówki kolumn — DROBNE, SZARE, PODRZĘDNE */"
            + "  th, td[bgcolor], tr[bgcolor] td {"
            + "     background: white !important;"
            + "     color: #999 !important;"
            + "     font-weight: 400 !important;"
            + "     font-size: 9px !important;"
            + "     text-transform: none !important;"
            + "     padding: 4px 8px !important;"
            + "     border: 1px solid #e8e8e8 !important;"
            + "     text-align: left !important;"
            + "     line-height: 1.3 !important;"
            + "     vertical-align: bottom !important;"
            + "   }"
            + "  /* Komórki danych — WIĘKSZE, CZYTELNE */"
            + "  td {"
            + "     padding: 8px 10px !important;"
            + "     border: 1px solid #e8e8e8 !important;"
            + "     font-size: 12px !important;"
            + "     color: #1a1a1a !important;"
            + "     background: white !important;"
            + "     vertical-align: top;"
            + "   }"
            + "  /* Etykiety opisowe (b/strong) — drobne, szare */"
            + "  b, strong {"
            + "     color: #888 !important;"
            + "     font-weight: 400 !important;"
            + "     font-size: 10px !important;"
            + "   }"
            + "  /* Etykiety w komórkach z dwiema liniami (label+value) */"
            + "  td b + br + *, td strong + br + * {"
            + "     color: #1a1a1a !important;"
            + "     font-size: 13px !important;"
            + "   }"
            + "  /* Główne nagłówki sekcji (FAKTURA PODSTAWOWA) — bez fanfar */"
            + "  body > p:first-of-type {"
            + "     font-size: 14px !important;"
            + "     font-weight: 500 !important;"
            + "     color: #555 !important;"
            + "     letter-spacing: 0.5px;"
            + "     border-bottom: 1px solid #ddd;"
            + "     padding-bottom: 8px;"
            + "     margin: 20px 0 15px 0 !important;"
            + "     background: transparent !important;"
            + "     text-align: left !important;"
            + "   }"
            + "  /* Linki — bez koloru */"
            + "  a { color: #444 !important; text-decoration: none; }"
            + "  a:hover { text-decoration: underline; }"
            + "  /* Akapity */"
            + "  p {"
            + "     margin: 4px 0 !important;"
            + "     font-size: 12px !important;"
            + "   }"
            + "  /* HR — delikatne */"
            + "  hr {"
            + "     border: none !important;"
            + "     border-top: 1px solid #eee !important;"
            + "     margin: 18px 0 !important;"
            + "   }"
            + "  /* Kwoty — wyrównanie do prawej */"
            + "  td[align='right'] {"
            + "     text-align: right !important;"
            + "     font-variant-numeric: tabular-nums;"
            + "   }"
            + "  /* Puste komórki — niewidoczne */"
            + "  td:empty { background: white !important; border-color: #f0f0f0 !important; }"
            + "</style>";

        // Insertion repeats the head-then-body-then-prefix search used by the other two style
        // methods.
        int idx = html.indexOf("</head>");
        if (idx < 0) idx = html.indexOf("</HEAD>");
        if (idx > 0) {
            return html.substring(0, idx) + css + html.substring(idx);
        }
        int body = html.indexOf("<body");
        if (body > 0) {
            // A missing '>' after the body tag gives close = 0, which places the style at the
            // start.
            int close = html.indexOf(">", body) + 1;
            return html.substring(0, close) + css + html.substring(close);
        }
        return css + html;
    }

    private static String escapeHtml(String s) {
        // Null becomes an empty string, so a missing display text or URL adds nothing to the
        // markup instead of the text "null".
        if (s == null) return "";
        // The ampersand is replaced first so that the entities produced by the later replacements
        // are not escaped a second time; for example, "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
