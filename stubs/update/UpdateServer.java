/*
 * STAND-IN for the KsefMonitor update server — for local runs and tests only; it is not the real
 * update service. A small HTTP server (JDK com.sun.net.httpserver) answering what main.SelfUpdater
 * and its workers ask:
 *
 *   GET <any path>/update.php?version=<running>&nip=<nip>&licenseHash=<hash>
 *       → 200 application/json
 *         {"hasUpdate":true|false,"version":"<offered>","updateType":"jar"|"exe",
 *          "downloadUrl":"http://<host>/files/<file>","sha256":"<hex of that file>",
 *          "exeDownloadUrl":...,"exeSha256":...,"forceUpdate":false}
 *       hasUpdate is true when the offered version is newer than the asked one (numeric parts split
 *       on . _ -, missing parts = 0; an unparsable asked version counts as 0).
 *   GET /files/<name>   → the file from the folder, with Content-Length (404 if absent).
 *
 * The folder holds version.txt (the offered version, e.g. 1.0.1) and the offered file: a *.jar
 * (updateType "jar"; an *.exe beside it becomes the exeDownloadUrl fallback) or only an *.exe
 * (updateType "exe"). The sha256 is computed from the file at every request.
 *
 * Run:  java stubs/update/UpdateServer.java [port=8790] [folder=stubs/update/offer]
 * Then set app.update.url=http://localhost:<port>/ksefmonitor in config.properties.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        File folder = new File(args.length > 1 ? args[1] : "stubs/update/offer");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.endsWith("/update.php")) answerUpdate(ex, folder);
                else if (path.startsWith("/files/")) sendFile(ex, new File(folder, new File(path.substring(7)).getName()));
                else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("UpdateServer on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    static void answerUpdate(HttpExchange ex, File folder) throws Exception {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String offered = new String(Files.readAllBytes(new File(folder, "version.txt").toPath()), StandardCharsets.UTF_8).trim();
        File jar = find(folder, ".jar");
        File exe = find(folder, ".exe");
        File main = jar != null ? jar : exe;
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
        boolean newer = main != null && compare(offered, q.getOrDefault("version", "")) > 0;
        StringBuilder json = new StringBuilder("{");
        json.append("\"hasUpdate\":").append(newer);
        json.append(",\"version\":\"").append(offered).append('"');
        json.append(",\"forceUpdate\":false");
        if (main != null) {
            json.append(",\"updateType\":\"").append(jar != null ? "jar" : "exe").append('"');
            json.append(",\"downloadUrl\":\"").append(base).append(main.getName()).append('"');
            json.append(",\"sha256\":\"").append(sha256(main)).append('"');
        }
        if (jar != null && exe != null) {
            json.append(",\"exeDownloadUrl\":\"").append(base).append(exe.getName()).append('"');
            json.append(",\"exeSha256\":\"").append(sha256(exe)).append('"');
        }
        json.append('}');
        System.out.println("update.php version=" + q.get("version") + " nip=" + q.get("nip") + " -> " + json);
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static File find(File folder, String ext) {
        File[] files = folder.listFiles((d, n) -> n.toLowerCase().endsWith(ext));
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Numeric comparison of a and b by parts split on . _ - (missing or non-numeric part = 0). */
    static int compare(String a, String b) {
        String[] pa = a.split("[._-]");
        String[] pb = b.split("[._-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(num(pa, i), num(pb, i));
            if (c != 0) return c;
        }
        return 0;
    }

    static long num(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(f.toPath())) {
            in.transferTo(out);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
