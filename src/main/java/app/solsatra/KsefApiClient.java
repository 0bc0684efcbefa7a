package app.solsatra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.invoices.InvoiceQuery;
import app.repo.Repository;
import main.JobStatus;
import main.SyncJob;

/**
 * Klient KSeF API 2.0 dla jednej firmy (token KSeF + NIP kontekstu).
 * <p>
 * Logowanie tokenem: challenge → token|timestampMs zaszyfrowany RSA-OAEP (SHA-256) kluczem MF →
 * status uwierzytelnienia → access/refresh token. Pobieranie: zapytania o metadane ze
 * stronicowaniem i high-water mark (PermanentStorage), eksport paczek szyfrowanych AES kluczem
 * klienta, XML faktury po numerze KSeF. HTTP 429 niesie Retry-After (RateLimitException),
 * HTTP 401 odświeża access token raz, potem zgłasza "HTTP 401 ...".
 * <p>
 * Adres API: ustawienie {@code ksef.api.url} (config.properties lub -Dksef.api.url).
 */
public class KsefApiClient
{
    /** Klucz ustawienia z adresem API (config.properties / -D). */
    public static final String API_URL_KEY = "ksef.api.url";
    /** Publiczne API KSeF 2.0 (produkcja). */
    public static final String DEFAULT_API_URL = "https://api.ksef.mf.gov.pl/v2";

    private static final int  PAGE_SIZE     = 100;
    private static final long POLL_DELAY_MS = 1_000;
    private static final long DEFAULT_BACK_DAYS = 90;
    /** Zapas przy sprawdzaniu ważności access tokenu. */
    private static final long TOKEN_MARGIN_MS = 60_000;
    private static final String[] SUBJECTS = {"Subject1", "Subject2", "Subject3", "SubjectAuthorized"};

    private final String token;
    private final String nip;

    private volatile String accessToken;
    private volatile long   accessValidUntil;
    private volatile String refreshToken;
    private volatile long   refreshValidUntil;

    /** Klucze publiczne MF: do tokenu KSeF i do klucza symetrycznego eksportu. */
    private volatile PublicKey tokenKey;
    private volatile PublicKey symmetricKey;

    private final boolean[] subjectFlags = {true, true, false, false};

    private volatile boolean rateLimited;
    private volatile int     rateLimitSeconds;

    /** Bez I/O – tylko zapamiętuje token i NIP. */
    public KsefApiClient(String token, String nip)
    {
        this.token = token;
        this.nip = nip;
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Sesja
    // ═══════════════════════════════════════════════════════════════════════

    /** Sesja jest (access token i ważny refresh token) – bez I/O. */
    public boolean isAuthenticated()
    {
        return accessToken != null && refreshValidUntil > System.currentTimeMillis();
    }

    /** Access token ważny jeszcze co najmniej minutę. */
    public boolean isTokenValid()
    {
        return accessToken != null && accessValidUntil > System.currentTimeMillis() + TOKEN_MARGIN_MS;
    }

    public void authenticate()
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        authenticate2();
    }

    /** Pełne logowanie tokenem KSeF (challenge, RSA-OAEP, status, redeem). */
    public synchronized void authenticate2()
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (token == null || token.isBlank() || nip == null || nip.isBlank())
            throw new IllegalStateException("Brak tokenu KSeF lub NIP w konfiguracji firmy");
        try
        {
            loadPublicKeys();
            JSONObject ch = json(expect2xx(send("POST", apiUrl() + "/auth/challenge", null, "{}")));
            String challenge = ch.getString("challenge");
            long ts = ch.has("timestampMs") ? ch.getLong("timestampMs")
                    : OffsetDateTime.parse(ch.getString("timestamp")).toInstant().toEpochMilli();

            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, tokenKey, new OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            String encryptedToken = Base64.getEncoder().encodeToString(
                    rsa.doFinal((token.trim() + "|" + ts).getBytes(StandardCharsets.UTF_8)));

            JSONObject req = new JSONObject()
                    .put("challenge", challenge)
                    .put("contextIdentifier", new JSONObject().put("type", "Nip").put("value", nip.trim()))
                    .put("encryptedToken", encryptedToken);
            JSONObject init = json(expect2xx(send("POST", apiUrl() + "/auth/ksef-token", null, req.toString())));
            String ref = init.getString("referenceNumber");
            String authToken = init.getJSONObject("authenticationToken").getString("token");

            // Status uwierzytelnienia: 100 = w toku, 200 = gotowe, >= 400 = odmowa.
            for (int i = 0; ; i++)
            {
                JSONObject st = json(expect2xx(send("GET", apiUrl() + "/auth/" + enc(ref), authToken, null)))
                        .getJSONObject("status");
                int code = st.optInt("code");
                if (code == 200) break;
                if (code >= 400 || i >= ApiConstants.MAX_POLL_ATTEMPTS)
                    throw new IllegalStateException("Uwierzytelnienie KSeF odrzucone (" + code + "): "
                            + st.optString("description") + detailsOf(st));
                sleep(POLL_DELAY_MS);
            }

            JSONObject tokens = json(expect2xx(send("POST", apiUrl() + "/auth/token/redeem", authToken, null)));
            setAccess(tokens.getJSONObject("accessToken"));
            JSONObject rt = tokens.getJSONObject("refreshToken");
            refreshValidUntil = parseMillis(rt.optString("validUntil", null), Long.MAX_VALUE);
            refreshToken = rt.getString("token");
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("KSeF: " + e.getMessage(), e);
        }
    }

    /** Odświeża access token refresh tokenem; gdy się nie da – pełne logowanie. */
    public synchronized void reauthenticate()
        throws RateLimitException, InvalidAlgorithmParameterException, InvalidKeyException,
               NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        try
        {
            if (refreshAccessToken()) return;
            authenticate2();
        }
        catch (IllegalStateException e)
        {
            if (e.getCause() instanceof RateLimitException) throw (RateLimitException) e.getCause();
            throw e;
        }
    }

    /** POST /auth/token/refresh. False, gdy brak refresh tokenu albo KSeF go nie przyjął. */
    private synchronized boolean refreshAccessToken()
    {
        String rt = refreshToken;
        if (rt == null || refreshValidUntil <= System.currentTimeMillis()) return false;
        try
        {
            ApiResponse r = send("POST", apiUrl() + "/auth/token/refresh", rt, null);
            if (r.statusCode / 100 != 2)
            {
                refreshToken = null;
                return false;
            }
            setAccess(json(r).getJSONObject("accessToken"));
            return true;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("KSeF: " + e.getMessage(), e);
        }
    }

    private void setAccess(JSONObject at)
    {
        accessValidUntil = parseMillis(at.optString("validUntil", null), Long.MAX_VALUE);
        accessToken = at.getString("token");
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Pobieranie faktur
    // ═══════════════════════════════════════════════════════════════════════

    /** Które subjectType pobiera syncWithHwm: Subject1, Subject2, Subject3, SubjectAuthorized. */
    public void setSubjectFlags(boolean issued, boolean received, boolean third, boolean authorized)
    {
        subjectFlags[0] = issued;
        subjectFlags[1] = received;
        subjectFlags[2] = third;
        subjectFlags[3] = authorized;
    }

    /**
     * Metadane od dateFrom (null = zapamiętany HWM subjectu albo 90 dni wstecz) po
     * PermanentStorage dla włączonych subjectów; faktury bez XML w bazie: pobiera XML, zapisuje
     * wiersz i XML, woła cb po każdym XML. Po pełnym przebiegu zapisuje HWM subjectu. Na 429
     * ustawia flagę (isRateLimited) i zwraca to, co pobrano.
     */
    public List<InvoiceQuery> syncWithHwm(String dateFrom, Repository repo, ProgressListener cb)
    {
        rateLimited = false;
        rateLimitSeconds = 0;
        List<InvoiceQuery> all = new ArrayList<>();
        try
        {
            for (int s = 0; s < SUBJECTS.length; s++)
            {
                if (!subjectFlags[s]) continue;
                String subject = SUBJECTS[s];
                String from = dateFrom;
                if (from == null)
                {
                    Date hwm = repo.findDate(nip, subject);
                    from = iso(hwm != null ? hwm : daysBack(DEFAULT_BACK_DAYS));
                }
                String hwm = null;
                List<InvoiceQuery> rows = new ArrayList<>();
                while (true)
                {
                    boolean truncated = false;
                    String lastStorage = null;
                    for (int page = 0; ; page++)
                    {
                        JSONObject body = new JSONObject()
                                .put("subjectType", subject)
                                .put("dateRange", new JSONObject()
                                        .put("dateType", "PermanentStorage").put("from", from));
                        JSONObject res = json(call("POST", "/invoices/query/metadata?pageOffset=" + page
                                + "&pageSize=" + PAGE_SIZE + "&sortOrder=Asc", body.toString()));
                        JSONArray list = res.optJSONArray("invoices");
                        for (int i = 0; list != null && i < list.length(); i++)
                        {
                            JSONObject m = list.getJSONObject(i);
                            rows.add(toRow(m, subject));
                            lastStorage = m.optString("permanentStorageDate", lastStorage);
                        }
                        truncated = res.optBoolean("isTruncated");
                        hwm = res.optString("permanentStorageHwmDate", hwm);
                        if (!res.optBoolean("hasMore")) break;
                    }
                    // Obcięty wynik: kolejne zapytanie od ostatniej daty PermanentStorage.
                    if (!truncated || lastStorage == null || lastStorage.equals(from)) break;
                    from = lastStorage;
                }

                List<InvoiceQuery> missing = new ArrayList<>();
                for (InvoiceQuery row : rows)
                    if (row.ksefNumber != null && !repo.hasXml(row.ksefNumber)) missing.add(row);
                for (int i = 0; i < missing.size(); i++)
                {
                    InvoiceQuery row = missing.get(i);
                    String xml = downloadXml(row.ksefNumber);
                    applyPayment(row, xml);
                    saveWithXml(repo, row, xml);
                    if (cb != null) cb.onProgress(i + 1, missing.size(), row);
                }
                all.addAll(rows);
                if (hwm != null)
                {
                    Date d = parseDate(hwm);
                    if (d != null) repo.setDateFor(nip, subject, d);
                }
            }
        }
        catch (IllegalStateException e)
        {
            if (!(e.getCause() instanceof RateLimitException)) throw e;
            rateLimited = true;
            rateLimitSeconds = ((RateLimitException) e.getCause()).retryAfterSeconds;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("KSeF: " + e.getMessage(), e);
        }
        return all;
    }

    /**
     * Eksport jednego subjectu firmy (job.subjectType) za zakres job.nextFrom .. job.chunkTo (null =
     * do teraz): paczka szyfrowana kluczem AES klienta, części pobrane, odszyfrowane i rozpakowane,
     * wiersze i XML zapisane do store.
     */
    public ExportResult fetchSubjectExport(SyncJob job, Repository store, ProgressListener l)
        throws RateLimitException
    {
        try
        {
            if (symmetricKey == null) loadPublicKeys();
            SessionKeys keys = CryptoUtils.encryptSessionKey(symmetricKey);
            JSONObject range = new JSONObject()
                    .put("dateType", "PermanentStorage")
                    .put("from", iso(job.nextFrom != null ? job.nextFrom : daysBack(DEFAULT_BACK_DAYS)))
                    .put("restrictToPermanentStorageHwmDate", true);
            if (job.chunkTo != null) range.put("to", iso(job.chunkTo));
            JSONObject body = new JSONObject()
                    .put("encryption", new JSONObject()
                            .put("encryptedSymmetricKey", keys.encryptedKey)
                            .put("initializationVector", keys.ivBase64))
                    .put("filters", new JSONObject().put("subjectType", job.subjectType).put("dateRange", range));
            String ref = json(call("POST", "/invoices/exports", body.toString())).getString("referenceNumber");

            store.updateJobStatus(job.nip, job.subjectType, JobStatus.POLLING, null, null, null);
            JSONObject res;
            for (int i = 0; ; i++)
            {
                res = json(call("GET", "/invoices/exports/" + enc(ref), null));
                JSONObject st = res.getJSONObject("status");
                int code = st.optInt("code");
                if (code == 200) break;
                if (code >= 400 || i >= ApiConstants.MAX_POLL_ATTEMPTS)
                    throw new IllegalStateException("Eksport KSeF nieudany (" + code + "): "
                            + st.optString("description") + detailsOf(st));
                sleep(POLL_DELAY_MS);
            }

            store.updateJobStatus(job.nip, job.subjectType, JobStatus.DOWNLOADING, null, null, null);
            JSONObject pkg = res.getJSONObject("package");
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            JSONArray parts = pkg.optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++)
            {
                byte[] encrypted = download(parts.getJSONObject(i).getString("url"));
                zip.write(CryptoUtils.decryptAes(encrypted, keys.aesKey, keys.iv));
            }

            store.updateJobStatus(job.nip, job.subjectType, JobStatus.SAVING, null, null, null);
            Map<String, String> xmls = new LinkedHashMap<>();
            JSONArray meta = new JSONArray();
            if (zip.size() > 0)
            {
                try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray())))
                {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; )
                    {
                        String text = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
                        if (e.getName().equals("_metadata.json"))
                            meta = new JSONObject(text).optJSONArray("invoices");
                        else if (e.getName().endsWith(".xml"))
                            xmls.put(e.getName().substring(0, e.getName().length() - 4), text);
                    }
                }
            }
            ExportResult result = new ExportResult();
            List<InvoiceQuery> rows = new ArrayList<>();
            for (int i = 0; meta != null && i < meta.length(); i++)
            {
                InvoiceQuery row = toRow(meta.getJSONObject(i), job.subjectType);
                String xml = xmls.get(row.ksefNumber);
                if (xml != null) applyPayment(row, xml);
                saveWithXml(store, row, xml);
                rows.add(row);
                if (l != null) l.onProgress(i + 1, meta.length(), row);
            }
            result.invoices = rows;
            result.truncated = pkg.optBoolean("isTruncated");
            result.complete = !result.truncated;
            result.highWaterMark = pkg.optString("lastPermanentStorageDate", null);
            result.cursor = pkg.optString("permanentStorageHwmDate", null);
            return result;
        }
        catch (IllegalStateException e)
        {
            if (e.getCause() instanceof RateLimitException) throw (RateLimitException) e.getCause();
            throw e;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("KSeF: " + e.getMessage(), e);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("KSeF: szyfrowanie eksportu: " + e.getMessage(), e);
        }
    }

    /** XML faktury po numerze KSeF (UTF-8). */
    public String downloadXml(String ksefNumber)
    {
        try
        {
            return call("GET", "/invoices/ksef/" + enc(ksefNumber), null).body;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("KSeF: " + e.getMessage(), e);
        }
    }

    /**
     * Naprawa: faktury firmy z bazy (from/to = data wystawienia, null = wszystkie) bez zapisanego
     * XML – pobiera XML i zapisuje go, cb po każdej fakturze. Na 429 przerywa (isRateLimited).
     */
    public List<InvoiceQuery> fetchInvoicesWithXml(String from, String to, Repository repo, ProgressListener cb)
    {
        rateLimited = false;
        rateLimitSeconds = 0;
        List<InvoiceQuery> rows = (from == null && to == null)
                ? repo.loadInvoices(nip) : repo.loadInvoicesByPeriod(nip, from, to);
        List<InvoiceQuery> missing = new ArrayList<>();
        for (InvoiceQuery q : rows)
            if (q.ksefNumber != null && !repo.hasXml(q.ksefNumber)) missing.add(q);
        List<InvoiceQuery> done = new ArrayList<>();
        try
        {
            for (int i = 0; i < missing.size(); i++)
            {
                InvoiceQuery row = missing.get(i);
                repo.saveXml(row.ksefNumber, nip, downloadXml(row.ksefNumber));
                done.add(row);
                if (cb != null) cb.onProgress(i + 1, missing.size(), row);
            }
        }
        catch (IllegalStateException e)
        {
            if (!(e.getCause() instanceof RateLimitException)) throw e;
            rateLimited = true;
            rateLimitSeconds = ((RateLimitException) e.getCause()).retryAfterSeconds;
        }
        return done;
    }

    /** Ostatni sync/naprawa trafił na HTTP 429. */
    public boolean isRateLimited() { return rateLimited; }

    /** Retry-After (s) z ostatniego 429. */
    public int getRateLimitSeconds() { return rateLimitSeconds; }

    // ═══════════════════════════════════════════════════════════════════════
    //  Wiersze
    // ═══════════════════════════════════════════════════════════════════════

    /** InvoiceMetadata → wiersz (nazwy pól jak czyta je repozytorium i UI). */
    private InvoiceQuery toRow(JSONObject m, String subject)
    {
        InvoiceQuery q = new InvoiceQuery();
        q.ksefNumber = m.optString("ksefNumber", null);
        q.invoiceNumber = m.optString("invoiceNumber", null);
        String issue = m.optString("issueDate", null);
        q.issueDate = issue;                                        // data_wyst
        q.month = issue != null && issue.length() >= 7 ? issue.substring(0, 7) : null;
        String ksefDate = m.optString("acquisitionDate", m.optString("permanentStorageDate", null));
        q.ksefDate = localTimestamp(ksefDate);                   // data_ksef
        JSONObject seller = m.optJSONObject("seller");
        if (seller != null)
        {
            q.issuerNip = seller.optString("nip", null);
            q.issuerName = seller.optString("name", null);
        }
        JSONObject buyer = m.optJSONObject("buyer");
        if (buyer != null)
        {
            JSONObject id = buyer.optJSONObject("identifier");
            q.recipientNip = id != null ? id.optString("value", null) : null;
            q.recipientName = buyer.optString("name", null);
        }
        q.netAmount = m.optDouble("netAmount", 0);
        q.vatAmount = m.optDouble("vatAmount", 0);
        q.grossAmount = m.optDouble("grossAmount", 0);
        q.currency = m.optString("currency", "PLN");
        q.setRoleFromString(subject);
        // Vat/Kor/KorZal → VAT/KOR/KOR_ZAL (kody RodzajFaktury)
        String type = m.optString("invoiceType", "");
        q.documentKind = type.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
        q.isCorrection = type.startsWith("Kor");
        JSONObject form = m.optJSONObject("formCode");
        if (form != null) q.formCode = form.optString("systemCode", "").replace(" ", "");
        q.hasAttachments = m.optBoolean("hasAttachment");
        q.firmNip = nip;
        return q;
    }

    /** Płatność z XML faktury: termin, rachunek, forma, opis, data zapłaty. */
    private static void applyPayment(InvoiceQuery q, String xml)
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            NodeList pl = doc.getElementsByTagNameNS("*", "Platnosc");
            if (pl.getLength() == 0) return;
            Element p = (Element) pl.item(0);
            q.dueDate = text(p, "TerminPlatnosci", "Termin");        // termin_platnosci
            q.bankAccount = text(p, "RachunekBankowy", "NrRB");            // nr_rachunku
            q.paymentForm = text(p, "FormaPlatnosci");                // forma_platnosci
            q.paymentDescription = text(p, "OpisPlatnosci");                      // opis_platnosci
            q.paymentDate = text(p, "DataZaplaty");                   // data_zaplaty
        }
        catch (Exception e)
        {
            // XML bez czytelnej sekcji Platnosc – wiersz zostaje z samymi metadanymi.
        }
    }

    private static String text(Element parent, String... path)
    {
        Element cur = parent;
        for (String name : path)
        {
            NodeList nl = cur.getElementsByTagNameNS("*", name);
            if (nl.getLength() == 0) return null;
            cur = (Element) nl.item(0);
        }
        return cur.getTextContent().trim();
    }

    /** Wiersz przed XML: repozytorium wiąże XML z istniejącym wierszem faktury. */
    private void saveWithXml(Repository repo, InvoiceQuery row, String xml)
    {
        List<InvoiceQuery> one = new ArrayList<>();
        one.add(row);
        repo.saveAll(one, nip);
        if (xml != null) repo.saveXml(row.ksefNumber, nip, xml);
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  HTTP
    // ═══════════════════════════════════════════════════════════════════════

    /** Adres API: -Dksef.api.url, potem config.properties, potem publiczne API KSeF. */
    static String apiUrl()
    {
        String u = System.getProperty(API_URL_KEY);
        if (u == null || u.isBlank()) u = main.AppConfig.config.getProperty(API_URL_KEY);
        if (u == null || u.isBlank()) u = DEFAULT_API_URL;
        u = u.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /** Klucze publiczne MF (certyfikat DER X.509 albo sam SubjectPublicKeyInfo). */
    private void loadPublicKeys() throws IOException
    {
        JSONArray certs = new JSONArray(expect2xx(send("GET", apiUrl() + "/security/public-key-certificates", null, null)).body);
        for (int i = 0; i < certs.length(); i++)
        {
            JSONObject c = certs.getJSONObject(i);
            byte[] der = Base64.getDecoder().decode(c.getString("certificate"));
            PublicKey key;
            try
            {
                key = CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
            }
            catch (Exception notCert)
            {
                try { key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)); }
                catch (GeneralSecurityException e) { throw new IllegalStateException("KSeF: nieczytelny klucz publiczny", e); }
            }
            String usage = String.valueOf(c.opt("usage"));
            if (usage.contains("KsefTokenEncryption")) tokenKey = key;
            if (usage.contains("SymmetricKeyEncryption")) symmetricKey = key;
        }
        if (tokenKey == null || symmetricKey == null)
            throw new IllegalStateException("KSeF: brak klucza publicznego do szyfrowania tokenu/klucza");
    }

    /** Wywołanie z access tokenem; 401 → jeden refresh i ponowienie, potem "HTTP 401 ...". */
    private ApiResponse call(String method, String path, String json) throws IOException
    {
        for (int attempt = 0; ; attempt++)
        {
            String tok = accessToken;
            if (tok == null) throw new IllegalStateException("Brak sesji KSeF – najpierw authenticate()");
            ApiResponse r = send(method, apiUrl() + path, tok, json);
            try
            {
                if (r.statusCode == 401) throw new SessionExpiredException();
                return expect2xx(r);
            }
            catch (SessionExpiredException e)
            {
                if (attempt > 0 || !refreshAccessToken())
                {
                    accessToken = null;
                    throw new IllegalStateException(httpError(r), e);
                }
            }
        }
    }

    private static ApiResponse expect2xx(ApiResponse r)
    {
        if (r.statusCode / 100 != 2) throw new IllegalStateException(httpError(r));
        return r;
    }

    private static String httpError(ApiResponse r)
    {
        return "HTTP " + r.statusCode + ": " + (r.errorMessage != null ? r.errorMessage : "")
                + (r.errorCode != null ? " (" + r.errorCode + ")" : "");
    }

    /**
     * Jedno żądanie HTTP. 429 → IllegalStateException z przyczyną RateLimitException
     * (Retry-After); pozostałe kody wracają w ApiResponse (z polami błędu KSeF).
     */
    private static ApiResponse send(String method, String url, String bearer, String json) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(ApiConstants.CONNECT_TIMEOUT_MS);
        c.setReadTimeout(ApiConstants.READ_TIMEOUT_MS);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", "application/json, application/xml");
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        if (json != null || "POST".equals(method))
        {
            byte[] out = (json != null ? json : "").getBytes(StandardCharsets.UTF_8);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(out); }
        }
        ApiResponse r = new ApiResponse();
        try
        {
            r.statusCode = c.getResponseCode();
            InputStream in = r.statusCode >= 400 ? c.getErrorStream() : c.getInputStream();
            r.body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (r.statusCode == 429)
            {
                int sec = 60;
                try { sec = Integer.parseInt(c.getHeaderField("Retry-After").trim()); } catch (Exception ignored) {}
                throw new IllegalStateException("HTTP 429: Too Many Requests – retry after " + sec + "s",
                        new RateLimitException(sec));
            }
            if (r.statusCode / 100 != 2) readError(r);
            return r;
        }
        finally
        {
            c.disconnect();
        }
    }

    /** Błąd KSeF: {"exception":{"exceptionDetailList":[{exceptionCode, exceptionDescription}], referenceNumber}}. */
    private static void readError(ApiResponse r)
    {
        r.retryable = r.statusCode >= 500;
        try
        {
            JSONObject o = new JSONObject(r.body);
            JSONObject ex = o.optJSONObject("exception");
            if (ex != null)
            {
                r.requestId = ex.optString("referenceNumber", null);
                JSONArray list = ex.optJSONArray("exceptionDetailList");
                for (int i = 0; list != null && i < list.length(); i++)
                {
                    JSONObject d = list.getJSONObject(i);
                    if (i == 0)
                    {
                        r.errorCode = d.has("exceptionCode") ? String.valueOf(d.get("exceptionCode")) : null;
                        r.errorMessage = d.optString("exceptionDescription", null);
                    }
                    r.errors.add(d.optString("exceptionDescription"));
                }
            }
            else if (o.optJSONObject("status") != null)
                r.errorMessage = o.getJSONObject("status").optString("description", null);
        }
        catch (Exception notJson)
        {
            r.errorMessage = r.body.length() > 200 ? r.body.substring(0, 200) : r.body;
        }
    }

    /** Część paczki eksportu – bez nagłówka Authorization. */
    private static byte[] download(String url) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(ApiConstants.CONNECT_TIMEOUT_MS);
        c.setReadTimeout(ApiConstants.LONG_TIMEOUT_MS);
        try
        {
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IllegalStateException("HTTP " + code + ": pobranie części eksportu");
            try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
        }
        finally
        {
            c.disconnect();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    //  Pomocnicze
    // ═══════════════════════════════════════════════════════════════════════

    private static JSONObject json(ApiResponse r) { return new JSONObject(r.body); }

    private static String detailsOf(JSONObject status)
    {
        JSONArray d = status.optJSONArray("details");
        return d != null && d.length() > 0 ? " – " + d.join("; ").replace("\"", "") : "";
    }

    private static String enc(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String iso(Date d)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static Date daysBack(long days)
    {
        return new Date(System.currentTimeMillis() - days * 86_400_000L);
    }

    private static Date parseDate(String iso)
    {
        long ms = parseMillis(iso, -1);
        return ms < 0 ? null : new Date(ms);
    }

    private static long parseMillis(String iso, long fallback)
    {
        if (iso == null || iso.isEmpty()) return fallback;
        try { return OffsetDateTime.parse(iso).toInstant().toEpochMilli(); }
        catch (Exception e) { return fallback; }
    }

    /** Data KSeF (ISO z przesunięciem) → "yyyy-MM-dd HH:mm:ss" w strefie lokalnej. */
    private static String localTimestamp(String iso)
    {
        Date d = parseDate(iso);
        return d == null ? iso : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static void sleep(long ms)
    {
        try { Thread.sleep(ms); }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("KSeF: przerwano oczekiwanie", e);
        }
    }
}
