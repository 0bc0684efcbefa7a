/*
 * Builds a verification link from the seller NIP, an issue date and a SHA-256 hash of the invoice
 * XML. It also renders any URL as a QR image returned as Base64 PNG text, optionally with a
 * caption strip under the code. buildVerificationUrl returns null when any input is null.
 * generateQrBase64 declares no checked exceptions, yet rethrows every failure unchanged through
 * sneakyThrow.
 */
package app.solsatra;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

// ============================================================
// QR CODES
// ============================================================

public class VerificationLinks {

    private static final String INVOICE_URL_BASE = "https://qr.ksef.mf.gov.pl/invoice";
    /**
     * Side of the square QR image in pixels; a caption adds height but never width.
     */
    private static final int QR_SIZE = 280;

    // ── URL buildery ──────────────────────────────────────────────────────────

    public static String buildVerificationUrl(String ksefNumber, Date issueDate, String xmlContent) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (ksefNumber == null || issueDate == null || xmlContent == null) return null;

        // The date is day-first, zero-padded and dash-separated, formatted in the JVM default time
        // zone. The same instant can therefore give a different day on another machine.
        String dateStr = new SimpleDateFormat("dd-MM-yyyy").format(issueDate);
        // The hash covers the exact UTF-8 bytes of the XML, so any change in whitespace or text
        // gives a different link.
        String hash = sha256UrlSafe(xmlContent.getBytes("UTF-8"));

        return INVOICE_URL_BASE + "/" + ksefNumber + "/" + dateStr + "/" + hash;
    }

    // ── QR PNG base64 ─────────────────────────────────────────────────────────

    public static String generateQrBase64(String url, String label) {
        try {

            // 1. Generowanie matrycy QR
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Level M error correction is used. MARGIN 1 keeps a one-module quiet zone, and the
            // writer scales the modules to fill QR_SIZE.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(url, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
            BufferedImage qrImg = MatrixToImageWriter.toBufferedImage(matrix);

            // 2. Etykieta (opcjonalna)
            BufferedImage out = qrImg;
            if (label != null && !label.isEmpty()) {
                int labelH = 22, totalH = QR_SIZE + labelH;
                // New RGB pixels start black, so the canvas is filled white before the QR is drawn
                // on top.
                out = new BufferedImage(QR_SIZE, totalH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = out.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, QR_SIZE, totalH);
                g2.drawImage(qrImg, 0, 0, null);
                g2.setColor(Color.BLACK);
                g2.setFont(new Font("SansSerif", Font.BOLD, 11));
                int tw = g2.getFontMetrics().stringWidth(label);
                // x centres the measured text, and baseline 295 sits in the 22-pixel strip below
                // the code. A caption wider than 280 pixels gives a negative x and is cut off on
                // both sides.
                g2.drawString(label, (QR_SIZE - tw) / 2, QR_SIZE + 15);
                g2.dispose();
            }

            // 3. Konwersja do base64
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(out, "PNG", bos);

            return Base64.getEncoder().encodeToString(bos.toByteArray());

        } catch (Throwable e) {
            // sneakyThrow never returns; the throw statement only lets Java see that this path
            // ends.
            throw sneakyThrow(e);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String sha256UrlSafe(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The URL-safe alphabet without '=' padding turns the 32-byte digest into 43 characters
        // that fit in one path segment.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(md.digest(data));
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at the call, and the cast is unchecked at run time, so
        // checked exceptions pass through untouched.
        throw (T) t;
    }
}
