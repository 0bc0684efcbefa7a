/*
 * STAND-IN for the KSeF API 2.0 (Krajowy System e-Faktur) — for local runs and tests only.
 * It is NOT the Ministry of Finance service. A small HTTP server (JDK com.sun.net.httpserver) that
 * speaks the subset of KSeF API 2.0 that app.solsatra.KsefApiClient uses, under the base path /v2:
 *
 *   GET  /v2/security/public-key-certificates     RSA key (cert from <data>/keystore.p12, else generated)
 *   POST /v2/auth/challenge                       challenge + timestampMs
 *   POST /v2/auth/ksef-token                      RSA-OAEP(SHA-256) "token|timestampMs" checked against
 *                                                 <data>/tokens.properties (NIP=token); wrong token → 401
 *   GET  /v2/auth/{ref}                           status 200
 *   POST /v2/auth/token/redeem | /auth/token/refresh   access / refresh tokens
 *   POST /v2/invoices/query/metadata              filtered by subjectType, dateRange and the caller's NIP;
 *                                                 pageOffset/pageSize paging, isTruncated, permanentStorageHwmDate
 *   GET  /v2/invoices/ksef/{ksefNumber}           the invoice XML (404 if not visible for the caller's NIP)
 *   POST /v2/invoices/exports, GET /v2/invoices/exports/{ref}, GET /v2/_parts/{id}
 *                                                 ZIP (<ksefNumber>.xml + _metadata.json) encrypted with
 *                                                 AES-256-CBC under the key the client sent (RSA-OAEP)
 *
 * Invoices are the FA(3) XML files in <data>/invoices; NIPs, names, dates, amounts come from them.
 * PermanentStorage date = Naglowek/DataWytworzeniaFa for files present at start, the time the file
 * was first seen for files added later. Bearer tokens missing/unknown/expired → 401. More than
 * requestBudget requests per budgetWindowSeconds → 429 with Retry-After.
 * Settings: <data>/stub.properties, overridden by -Dksef.stub.<name>=value.
 *
 * Run:  java stubs/ksef/KsefStubServer.java [port=8089] [datadir=stubs/ksef/data]
 * Then set ksef.api.url=http://localhost:<port>/v2 in config.properties (or -Dksef.api.url=...).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KsefStubServer
{
    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/ksef/data");
        KsefStubServer s = start(port, dir, new Properties());
        System.out.println("KSeF stand-in on http://localhost:" + s.port() + "/v2  (data: " + dir.toAbsolutePath() + ")");
    }

    /** Starts the server on localhost (port 0 = any free port). */
    public static KsefStubServer start(int port, Path dataDir, Properties overrides) throws Exception
    {
        KsefStubServer s = new KsefStubServer(dataDir, overrides);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ── state ────────────────────────────────────────────────────────────────
    private HttpServer server;
    private final Path dataDir;
    private final Properties settings = new Properties();
    private final PrivateKey privateKey;
    private final String certificateB64;
    private final Instant startedAt = Instant.now();
    private final Set<String> initialFiles = new HashSet<>();
    private final Map<String, Instant> firstSeen = new ConcurrentHashMap<>();
    private final Map<String, Long> challenges = new ConcurrentHashMap<>();
    private final Map<String, Session> authOps = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Export> exports = new ConcurrentHashMap<>();
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long windowStart = System.currentTimeMillis();
    private int windowCount = 0;

    static final class Session { String nip; long expires; boolean redeemed; }
    static final class Export { String nip; int polls; Map<String, Object> pkg; }
    static final class Inv
    {
        String file, ksefNumber, number, issueDate, sellerNip, sellerName, buyerNip, buyerName,
               currency, kind, systemCode, schemaVersion, formValue, authorizedNip, hash;
        List<String> thirdNips = new ArrayList<>();
        double net, vat, gross;
        boolean attachment;
        Instant storage;
        byte[] xml;
    }

    private KsefStubServer(Path dataDir, Properties overrides) throws Exception
    {
        this.dataDir = dataDir;
        Path props = dataDir.resolve("stub.properties");
        if (Files.exists(props)) try (InputStream in = Files.newInputStream(props)) { settings.load(in); }
        settings.putAll(overrides);
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("ksef.stub.")) settings.setProperty(k.substring(10), System.getProperty(k));

        Path ks = dataDir.resolve("keystore.p12");
        if (Files.exists(ks))
        {
            char[] pw = setting("keystorePassword", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) { store.load(in, pw); }
            String alias = store.aliases().nextElement();
            privateKey = (PrivateKey) store.getKey(alias, pw);
            certificateB64 = Base64.getEncoder().encodeToString(store.getCertificate(alias).getEncoded());
        }
        else
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            privateKey = kp.getPrivate();
            // Without keystore.p12, the "certificate" field sent by publicKeys holds only the
            // encoded RSA public key, not an X.509 certificate as KSeF publishes. Its validity
            // dates are made up as one year either side of the current time.
            certificateB64 = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        }
        try (Stream<Path> files = listXml()) { files.forEach(p -> initialFiles.add(p.getFileName().toString())); }
    }

    private String setting(String name, String def) { return settings.getProperty(name, def).trim(); }
    private int intSetting(String name, int def) { return Integer.parseInt(setting(name, String.valueOf(def))); }

    // ── dispatch ─────────────────────────────────────────────────────────────
    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/v2/")) { error(ex, 404, 21000, "Nieznany adres: " + path); return; }
            path = path.substring(3);
            String m = ex.getRequestMethod();
            if (path.startsWith("/_parts/") && m.equals("GET")) { part(ex, path.substring(8)); return; }
            if (overBudget(ex)) return;
            if (m.equals("GET") && path.equals("/security/public-key-certificates")) publicKeys(ex);
            else if (m.equals("POST") && path.equals("/auth/challenge")) challenge(ex);
            else if (m.equals("POST") && path.equals("/auth/ksef-token")) ksefToken(ex);
            else if (m.equals("POST") && path.equals("/auth/token/redeem")) redeem(ex);
            else if (m.equals("POST") && path.equals("/auth/token/refresh")) refresh(ex);
            else if (m.equals("GET") && path.startsWith("/auth/")) authStatus(ex, path.substring(6));
            else if (m.equals("POST") && path.equals("/invoices/query/metadata")) metadata(ex);
            else if (m.equals("GET") && path.startsWith("/invoices/ksef/")) invoiceXml(ex, path.substring(15));
            else if (m.equals("POST") && path.equals("/invoices/exports")) startExport(ex);
            else if (m.equals("GET") && path.startsWith("/invoices/exports/")) exportStatus(ex, path.substring(18));
            else error(ex, 404, 21000, "Nieznany adres: " + path);
        }
        catch (Exception e)
        {
            error(ex, 400, 21405, "Błąd żądania: " + e);
        }
        finally
        {
            ex.close();
        }
    }

    /** requestBudget requests per budgetWindowSeconds; above it 429 with Retry-After. */
    private synchronized boolean overBudget(HttpExchange ex) throws IOException
    {
        int budget = intSetting("requestBudget", 300);
        long window = intSetting("budgetWindowSeconds", 60) * 1000L;
        long now = System.currentTimeMillis();
        if (now - windowStart >= window) { windowStart = now; windowCount = 0; }
        if (budget <= 0 || ++windowCount <= budget) return false;
        long retry = Math.max(1, (windowStart + window - now + 999) / 1000);
        ex.getResponseHeaders().set("Retry-After", String.valueOf(retry));
        send(ex, 429, map("status", map("code", 429, "description", "Too Many Requests",
                "details", List.of("Przekroczono limit " + budget + " żądań na " + window / 1000 + " s"))));
        return true;
    }

    // ── auth ─────────────────────────────────────────────────────────────────
    private void publicKeys(HttpExchange ex) throws IOException
    {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        send(ex, 200, List.of(map("certificate", certificateB64, "validFrom", now.minusYears(1).toString(),
                "validTo", now.plusYears(1).toString(),
                "usage", List.of("KsefTokenEncryption", "SymmetricKeyEncryption"))));
    }

    private void challenge(HttpExchange ex) throws IOException
    {
        long ts = System.currentTimeMillis();
        String ch = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now()) + "-CR-" + hex(16);
        challenges.put(ch, ts);
        send(ex, 200, map("challenge", ch, "timestamp", Instant.ofEpochMilli(ts).atOffset(ZoneOffset.UTC).toString(),
                "timestampMs", ts, "clientIp", ex.getRemoteAddress().getAddress().getHostAddress()));
    }

    private void ksefToken(HttpExchange ex) throws Exception
    {
        Map<String, Object> req = body(ex);
        Long ts = challenges.remove(String.valueOf(req.get("challenge")));
        if (ts == null) { error(ex, 400, 21401, "Nieznany lub zużyty challenge"); return; }
        Map<String, Object> ctx = obj(req.get("contextIdentifier"));
        // Only the "value" of contextIdentifier is read and its "type" is ignored, so every
        // context is treated as a NIP. KSeF also accepts other identifier types, such as an
        // internal identifier or a NIP-VAT-UE pair.
        String nip = ctx == null ? null : String.valueOf(ctx.get("value"));
        String plain;
        try { plain = new String(rsa(Base64.getDecoder().decode(String.valueOf(req.get("encryptedToken")))), StandardCharsets.UTF_8); }
        catch (Exception e) { error(ex, 400, 21402, "Nie można odszyfrować tokenu"); return; }
        int bar = plain.lastIndexOf('|');
        if (bar < 0 || !plain.substring(bar + 1).equals(String.valueOf(ts)))
        { error(ex, 400, 21403, "Znacznik czasu nie pasuje do challenge"); return; }
        if (nip == null || !knownToken(nip, plain.substring(0, bar)))
        { error(ex, 401, 21301, "Nieprawidłowy token KSeF dla NIP " + nip); return; }
        Session s = new Session();
        s.nip = nip;
        s.expires = System.currentTimeMillis() + 15 * 60_000L;
        String ref = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now()) + "-AU-" + hex(8);
        String authToken = "auth-" + hex(24);
        authOps.put(ref, s);
        authOps.put("tok:" + authToken, s);
        send(ex, 202, map("referenceNumber", ref,
                "authenticationToken", map("token", authToken, "validUntil", iso(s.expires))));
    }

    private boolean knownToken(String nip, String token) throws IOException
    {
        Properties p = new Properties();
        Path f = dataDir.resolve("tokens.properties");
        if (Files.exists(f)) try (InputStream in = Files.newInputStream(f)) { p.load(in); }
        for (String t : p.getProperty(nip.trim(), "").split(","))
            if (!t.isBlank() && t.trim().equals(token)) return true;
        return false;
    }

    private void authStatus(HttpExchange ex, String ref) throws IOException
    {
        Session s = bearer(ex, "tok:");
        if (s == null) return;
        if (authOps.get(ref) != s) { error(ex, 404, 21404, "Nieznana operacja uwierzytelnienia " + ref); return; }
        // This authentication status answers 200 "success" on the very first query. KSeF processes
        // authentication asynchronously and may report code 100 (in progress) first, so a client
        // loop that waits for 200 is never made to wait here.
        send(ex, 200, map("startDate", iso(s.expires - 15 * 60_000L), "authenticationMethod", "Token",
                "status", map("code", 200, "description", "Uwierzytelnianie zakończone sukcesem")));
    }

    private void redeem(HttpExchange ex) throws IOException
    {
        Session op = bearer(ex, "tok:");
        if (op == null) return;
        if (op.redeemed) { error(ex, 400, 21406, "Tokeny zostały już pobrane"); return; }
        op.redeemed = true;
        Session access = session(op.nip, intSetting("accessTokenSeconds", 900));
        Session refresh = session(op.nip, intSetting("refreshTokenSeconds", 7 * 24 * 3600));
        String at = "acc-" + hex(24), rt = "ref-" + hex(24);
        accessTokens.put(at, access);
        refreshTokens.put(rt, refresh);
        send(ex, 200, map("accessToken", map("token", at, "validUntil", iso(access.expires)),
                "refreshToken", map("token", rt, "validUntil", iso(refresh.expires))));
    }

    private void refresh(HttpExchange ex) throws IOException
    {
        String tok = bearerToken(ex);
        Session r = tok == null ? null : refreshTokens.get(tok);
        if (r == null || r.expires < System.currentTimeMillis())
        { error(ex, 401, 21304, "Nieprawidłowy lub wygasły refresh token"); return; }
        Session access = session(r.nip, intSetting("accessTokenSeconds", 900));
        String at = "acc-" + hex(24);
        accessTokens.put(at, access);
        send(ex, 200, map("accessToken", map("token", at, "validUntil", iso(access.expires))));
    }

    private static Session session(String nip, int seconds)
    {
        Session s = new Session();
        s.nip = nip;
        s.expires = System.currentTimeMillis() + seconds * 1000L;
        return s;
    }

    private static String bearerToken(HttpExchange ex)
    {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    /** Session of the Bearer token (prefix "tok:" = authentication token), or 401 sent and null. */
    private Session bearer(HttpExchange ex, String prefix) throws IOException
    {
        String tok = bearerToken(ex);
        Session s = tok == null ? null : (prefix.isEmpty() ? accessTokens.get(tok) : authOps.get(prefix + tok));
        if (s == null || s.expires < System.currentTimeMillis())
        {
            error(ex, 401, 21304, tok == null ? "Brak tokenu dostępu" : "Nieprawidłowy lub wygasły token dostępu");
            return null;
        }
        return s;
    }

    // ── invoices ─────────────────────────────────────────────────────────────
    private void metadata(HttpExchange ex) throws Exception
    {
        Session s = bearer(ex, "");
        if (s == null) return;
        Map<String, Object> req = body(ex);
        Map<String, String> q = query(ex);
        int page = Integer.parseInt(q.getOrDefault("pageOffset", "0"));
        int size = Math.max(10, Math.min(250, Integer.parseInt(q.getOrDefault("pageSize", "10"))));
        boolean desc = "Desc".equalsIgnoreCase(q.get("sortOrder"));
        Map<String, Object> range = obj(req.get("dateRange"));
        String dateType = range == null ? "PermanentStorage" : String.valueOf(range.getOrDefault("dateType", "PermanentStorage"));
        Instant hwm = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        List<Inv> found = select(s.nip, String.valueOf(req.get("subjectType")), range, dateType, null);
        if (desc) java.util.Collections.reverse(found);
        int max = intSetting("maxQueryResults", 10000);
        boolean truncated = found.size() > max;
        if (truncated) found = found.subList(0, max);
        List<Object> out = new ArrayList<>();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) out.add(meta(found.get(i)));
        send(ex, 200, map("hasMore", (page + 1) * size < found.size(), "isTruncated", truncated,
                "permanentStorageHwmDate", hwm.atOffset(ZoneOffset.UTC).toString(), "invoices", out));
    }

    private void invoiceXml(HttpExchange ex, String ksefNumber) throws Exception
    {
        Session s = bearer(ex, "");
        if (s == null) return;
        for (Inv inv : invoices())
            if (inv.ksefNumber.equals(ksefNumber) && visible(inv, s.nip))
            {
                ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
                ex.sendResponseHeaders(200, inv.xml.length);
                ex.getResponseBody().write(inv.xml);
                return;
            }
        error(ex, 404, 21164, "Faktura o numerze KSeF " + ksefNumber + " nie istnieje");
    }

    private void startExport(HttpExchange ex) throws Exception
    {
        Session s = bearer(ex, "");
        if (s == null) return;
        Map<String, Object> req = body(ex);
        Map<String, Object> enc = obj(req.get("encryption"));
        Map<String, Object> filters = obj(req.get("filters"));
        byte[] key, iv;
        try
        {
            key = rsa(Base64.getDecoder().decode(String.valueOf(enc.get("encryptedSymmetricKey"))));
            iv = Base64.getDecoder().decode(String.valueOf(enc.get("initializationVector")));
            if (key.length != 32 || iv.length != 16) throw new IllegalArgumentException();
        }
        catch (Exception e) { error(ex, 400, 21410, "Nieprawidłowe dane szyfrowania eksportu"); return; }
        Map<String, Object> range = obj(filters.get("dateRange"));
        String dateType = String.valueOf(range.getOrDefault("dateType", "PermanentStorage"));
        Instant hwm = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Instant cap = Boolean.TRUE.equals(range.get("restrictToPermanentStorageHwmDate")) ? hwm : null;
        List<Inv> found = select(s.nip, String.valueOf(filters.get("subjectType")), range, dateType, cap);
        int max = intSetting("exportMaxInvoices", 10000);
        boolean truncated = found.size() > max;
        if (truncated) found = found.subList(0, max);

        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        List<Object> meta = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes))
        {
            for (Inv inv : found)
            {
                zip.putNextEntry(new ZipEntry(inv.ksefNumber + ".xml"));
                zip.write(inv.xml);
                zip.closeEntry();
                meta.add(meta(inv));
            }
            zip.putNextEntry(new ZipEntry("_metadata.json"));
            zip.write(Json.write(map("invoices", meta)).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(zipBytes.toByteArray());
        String partId = hex(16);
        parts.put(partId, encrypted);

        String ref = DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now()) + "-EX-" + hex(8);
        Export e = new Export();
        e.nip = s.nip;
        String host = ex.getRequestHeaders().getFirst("Host");
        Map<String, Object> part = map("ordinalNumber", 1, "partName", ref + "-part1.zip.aes", "method", "GET",
                "url", "http://" + host + "/v2/_parts/" + partId, "partSize", zipBytes.size(),
                "partHash", sha256b64(zipBytes.toByteArray()), "encryptedPartSize", encrypted.length,
                "encryptedPartHash", sha256b64(encrypted),
                "expirationDate", OffsetDateTime.now(ZoneOffset.UTC).plusDays(7).toString());
        e.pkg = map("invoiceCount", found.size(), "size", zipBytes.size(), "parts", List.of(part),
                "isTruncated", truncated,
                "lastPermanentStorageDate", found.isEmpty() ? null : found.get(found.size() - 1).storage.atOffset(ZoneOffset.UTC).toString(),
                "permanentStorageHwmDate", hwm.atOffset(ZoneOffset.UTC).toString());
        exports.put(ref, e);
        send(ex, 201, map("referenceNumber", ref));
    }

    private void exportStatus(HttpExchange ex, String ref) throws IOException
    {
        Session s = bearer(ex, "");
        if (s == null) return;
        Export e = exports.get(ref);
        if (e == null || !e.nip.equals(s.nip)) { error(ex, 404, 21175, "Nieznany eksport " + ref); return; }
        // The first poll answers "in progress", as the real service does while it builds the package.
        if (e.polls++ == 0) { send(ex, 200, map("status", map("code", 100, "description", "Eksport w toku"))); return; }
        send(ex, 200, map("status", map("code", 200, "description", "Eksport zakończony sukcesem"),
                "completedDate", OffsetDateTime.now(ZoneOffset.UTC).toString(), "package", e.pkg));
    }

    private void part(HttpExchange ex, String id) throws IOException
    {
        byte[] data = parts.get(id);
        if (data == null) { error(ex, 404, 21000, "Nieznana część"); return; }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    /** Invoices visible for nip in the given role, inside the date range, sorted by that date. */
    private List<Inv> select(String nip, String subject, Map<String, Object> range, String dateType, Instant cap) throws Exception
    {
        Instant from = range != null && range.get("from") != null ? OffsetDateTime.parse(String.valueOf(range.get("from"))).toInstant() : Instant.EPOCH;
        Instant to = range != null && range.get("to") != null ? OffsetDateTime.parse(String.valueOf(range.get("to"))).toInstant() : null;
        if (cap != null && (to == null || to.isAfter(cap))) to = cap;
        List<Inv> out = new ArrayList<>();
        for (Inv inv : invoices())
        {
            boolean role = switch (subject)
            {
                case "Subject1" -> nip.equals(inv.sellerNip);
                case "Subject2" -> nip.equals(inv.buyerNip);
                case "Subject3" -> inv.thirdNips.contains(nip);
                case "SubjectAuthorized" -> nip.equals(inv.authorizedNip);
                default -> throw new IllegalArgumentException("subjectType " + subject);
            };
            Instant d = dateOf(inv, dateType);
            if (role && !d.isBefore(from) && (to == null || !d.isAfter(to))) out.add(inv);
        }
        out.sort(Comparator.comparing((Inv i) -> dateOf(i, dateType)).thenComparing(i -> i.ksefNumber));
        return out;
    }

    private static Instant dateOf(Inv inv, String dateType)
    {
        return "Issue".equals(dateType) ? LocalDate.parse(inv.issueDate).atStartOfDay().toInstant(ZoneOffset.UTC) : inv.storage;
    }

    private static boolean visible(Inv inv, String nip)
    {
        return nip.equals(inv.sellerNip) || nip.equals(inv.buyerNip) || inv.thirdNips.contains(nip) || nip.equals(inv.authorizedNip);
    }

    private static Map<String, Object> meta(Inv inv)
    {
        String storage = inv.storage.atOffset(ZoneOffset.UTC).toString();
        StringBuilder type = new StringBuilder();
        for (String w : inv.kind.split("_")) type.append(w.charAt(0)).append(w.substring(1).toLowerCase());
        // Several metadata fields are fixed rather than taken from the invoice. invoicingMode is
        // always "Online", isSelfInvoicing is always false, and the buyer identifier type is
        // always "Nip", even when Podmiot2 has no NIP. invoicingDate, acquisitionDate and
        // permanentStorageDate all carry the same storage instant. In KSeF these values follow
        // each invoice and the three dates can differ.
        return map("ksefNumber", inv.ksefNumber, "invoiceNumber", inv.number, "issueDate", inv.issueDate,
                "invoicingDate", storage, "acquisitionDate", storage, "permanentStorageDate", storage,
                "seller", map("nip", inv.sellerNip, "name", inv.sellerName),
                "buyer", map("identifier", map("type", "Nip", "value", inv.buyerNip), "name", inv.buyerName),
                "netAmount", inv.net, "vatAmount", inv.vat, "grossAmount", inv.gross, "currency", inv.currency,
                "invoicingMode", "Online", "invoiceType", type.toString(),
                "formCode", map("systemCode", inv.systemCode, "schemaVersion", inv.schemaVersion, "value", inv.formValue),
                "isSelfInvoicing", false, "hasAttachment", inv.attachment, "invoiceHash", inv.hash);
    }

    // ── FA(3) files ──────────────────────────────────────────────────────────
    private Stream<Path> listXml() throws IOException
    {
        Path d = dataDir.resolve("invoices");
        if (!Files.isDirectory(d)) return Stream.empty();
        return Files.list(d).filter(p -> p.toString().endsWith(".xml")).sorted();
    }

    /** Re-reads the folder on each call, so files added while running appear. */
    private List<Inv> invoices() throws Exception
    {
        List<Inv> out = new ArrayList<>();
        try (Stream<Path> files = listXml())
        {
            for (Path p : (Iterable<Path>) files::iterator) out.add(parse(p));
        }
        return out;
    }

    private Inv parse(Path file) throws Exception
    {
        Inv inv = new Inv();
        inv.file = file.getFileName().toString();
        inv.xml = Files.readAllBytes(file);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(inv.xml));
        Element root = doc.getDocumentElement();
        Element form = child(root, "Naglowek", "KodFormularza");
        inv.systemCode = form.getAttribute("kodSystemowy");
        inv.schemaVersion = form.getAttribute("wersjaSchemy");
        inv.formValue = form.getTextContent().trim();
        inv.sellerNip = text(root, "Podmiot1", "DaneIdentyfikacyjne", "NIP");
        inv.sellerName = text(root, "Podmiot1", "DaneIdentyfikacyjne", "Nazwa");
        inv.buyerNip = text(root, "Podmiot2", "DaneIdentyfikacyjne", "NIP");
        inv.buyerName = text(root, "Podmiot2", "DaneIdentyfikacyjne", "Nazwa");
        NodeList thirds = root.getElementsByTagNameNS("*", "Podmiot3");
        for (int i = 0; i < thirds.getLength(); i++)
        {
            String n = text((Element) thirds.item(i), "DaneIdentyfikacyjne", "NIP");
            if (n != null) inv.thirdNips.add(n);
        }
        inv.authorizedNip = text(root, "PodmiotUpowazniony", "DaneIdentyfikacyjne", "NIP");
        Element fa = child(root, "Fa");
        inv.currency = text(fa, "KodWaluty");
        inv.issueDate = text(fa, "P_1");
        inv.number = text(fa, "P_2");
        inv.kind = text(fa, "RodzajFaktury");
        inv.gross = Double.parseDouble(text(fa, "P_15"));
        for (Element e = firstElement(fa); e != null; e = nextElement(e))
        {
            String n = e.getLocalName();
            if (n.matches("P_13_\\d+")) inv.net += Double.parseDouble(e.getTextContent().trim());
            else if (n.matches("P_14_\\d+")) inv.vat += Double.parseDouble(e.getTextContent().trim());
        }
        inv.net = Math.round(inv.net * 100) / 100.0;
        inv.vat = Math.round(inv.vat * 100) / 100.0;
        inv.attachment = root.getElementsByTagNameNS("*", "Zalacznik").getLength() > 0;
        Instant created = OffsetDateTime.parse(text(root, "Naglowek", "DataWytworzeniaFa")).toInstant();
        inv.storage = initialFiles.contains(inv.file) ? created
                : firstSeen.computeIfAbsent(inv.file, k -> Instant.now().truncatedTo(ChronoUnit.MILLIS));
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(inv.xml);
        inv.hash = Base64.getEncoder().encodeToString(sha);
        StringBuilder hx = new StringBuilder();
        for (int i = 0; i < 6; i++) hx.append(String.format("%02X", sha[i]));
        String base = inv.sellerNip + "-" + DateTimeFormatter.ofPattern("yyyyMMdd").format(inv.storage.atOffset(ZoneOffset.UTC)) + "-" + hx;
        inv.ksefNumber = base + "-" + String.format("%02X", crc8(base.getBytes(StandardCharsets.US_ASCII)));
        return inv;
    }

    private static int crc8(byte[] data)
    {
        int crc = 0;
        for (byte b : data)
        {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }

    private static Element child(Element parent, String... path)
    {
        Element cur = parent;
        for (String name : path)
        {
            Element next = null;
            for (Element e = firstElement(cur); e != null && next == null; e = nextElement(e))
                if (name.equals(e.getLocalName())) next = e;
            if (next == null) return null;
            cur = next;
        }
        return cur;
    }

    private static String text(Element parent, String... path)
    {
        Element e = parent == null ? null : child(parent, path);
        return e == null ? null : e.getTextContent().trim();
    }

    private static Element firstElement(Element e)
    {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    private static Element nextElement(Element e)
    {
        for (org.w3c.dom.Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        return null;
    }

    // ── helpers ──────────────────────────────────────────────────────────────
    private byte[] rsa(byte[] data) throws Exception
    {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return c.doFinal(data);
    }

    private String hex(int bytes)
    {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static String sha256b64(byte[] data) throws Exception
    {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String iso(long ms) { return Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).toString(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    private static Map<String, Object> map(Object... kv)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> body(HttpExchange ex) throws IOException
    {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> m = obj(s.isBlank() ? null : Json.parse(s));
        return m != null ? m : new LinkedHashMap<>();
    }

    private static Map<String, String> query(HttpExchange ex)
    {
        Map<String, String> m = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String kv : q.split("&"))
            {
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(kv.substring(0, eq), java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException
    {
        byte[] b = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void error(HttpExchange ex, int http, int code, String description) throws IOException
    {
        send(ex, http, map("exception", map("exceptionDetailList",
                List.of(map("exceptionCode", code, "exceptionDescription", description)),
                "referenceNumber", UUID.randomUUID().toString(),
                "timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString())));
    }

    /** Minimal JSON reader/writer (objects → LinkedHashMap, arrays → List, numbers → Double/Long). */
    static final class Json
    {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text)
        {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("JSON: nadmiarowe znaki");
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value()
        {
            ws();
            char c = s.charAt(i);
            if (c == '{')
            {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true)
                {
                    ws();
                    String k = (String) value();
                    ws(); expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[')
            {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true)
                {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"')
            {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"')
                {
                    char ch = s.charAt(i++);
                    if (ch != '\\') { sb.append(ch); continue; }
                    char e = s.charAt(i++);
                    switch (e)
                    {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> sb.append(e);
                    }
                }
                i++;
                return sb.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("JSON: nieoczekiwany znak '" + c + "'");
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        private void expect(char c)
        {
            if (s.charAt(i) != c) throw new IllegalArgumentException("JSON: oczekiwano '" + c + "'");
            i++;
        }

        static String write(Object o)
        {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object o)
        {
            if (o == null || o instanceof Boolean || o instanceof Integer || o instanceof Long) sb.append(o);
            else if (o instanceof Number) sb.append(java.math.BigDecimal.valueOf(((Number) o).doubleValue()).toPlainString());
            else if (o instanceof Map)
            {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            }
            else if (o instanceof List)
            {
                sb.append('[');
                for (int k = 0; k < ((List<?>) o).size(); k++)
                {
                    if (k > 0) sb.append(',');
                    write(sb, ((List<?>) o).get(k));
                }
                sb.append(']');
            }
            else
            {
                sb.append('"');
                for (char c : o.toString().toCharArray())
                {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
