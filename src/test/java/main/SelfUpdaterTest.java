package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aktualizacje przez SelfUpdater i jego workery, na zastępczym serwerze stubs/update/UpdateServer.java. */
class SelfUpdaterTest {

    @TempDir
    static Path offer;
    static Process server;
    static String base;
    static int deadPort;

    @BeforeAll
    static void startStandIn() throws Exception {
        Files.write(offer.resolve("version.txt"), "1.10.0".getBytes(StandardCharsets.UTF_8));
        Files.write(offer.resolve("KsefMonitor.jar"), "nowa wersja programu".getBytes(StandardCharsets.UTF_8));
        int port = freePort();
        deadPort = freePort();
        String java = ProcessHandle.current().info().command().orElse("java");
        server = new ProcessBuilder(java, "stubs/update/UpdateServer.java", String.valueOf(port), offer.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) throw new IllegalStateException("UpdateServer did not start");
                Thread.sleep(200);
            }
        }
        base = "http://localhost:" + port + "/ksefmonitor";
    }

    @AfterAll
    static void stopStandIn() {
        if (server != null) server.destroy();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Map<String, String> ask(String runningVersion) throws Exception {
        SelfUpdater.appVersion = runningVersion;
        return new SelfUpdater(null).fetchUpdateInfo(base);
    }

    @Test
    void replyIsParsedIntoTexts() {
        Map<String, String> m = new SelfUpdater(null).parseJson(
                "{\"hasUpdate\":true,\"forceUpdate\":false,\"size\":42,\"url\":\"http:\\/\\/h\\/a.jar\",\"exeSha256\":null}");
        assertEquals("true", m.get("hasUpdate"));
        assertEquals("false", m.get("forceUpdate"));
        assertEquals("42", m.get("size"));
        assertEquals("http://h/a.jar", m.get("url"));
        assertNull(m.get("exeSha256"));
    }

    @Test
    void newerOfferedVersionIsAnUpdateWithItsChecksum() throws Exception {
        Map<String, String> info = ask("1.9.3");
        assertEquals("true", info.get("hasUpdate"));
        assertEquals("1.10.0", info.get("version"));
        assertEquals("jar", info.get("updateType"));
        assertEquals(SelfUpdater.computeSha256(offer.resolve("KsefMonitor.jar").toFile()), info.get("sha256"));
    }

    @Test
    void sameOrOlderOfferedVersionIsUpToDate() throws Exception {
        assertEquals("false", ask("1.10.0").get("hasUpdate"));
    }

    @Test
    void urlsAreTriedInOrderAndNoneAnsweringGivesNoReply() {
        AppConfig.config.setProperty("app.update.url", "http://localhost:" + deadPort + "/x; " + base + "/");
        try {
            SelfUpdater updater = new SelfUpdater(null);
            SelfUpdater.appVersion = "1.0.0";
            assertEquals("1.10.0", new UpdateCheckWorker(updater).fetchUpdateInfo().get("version"));
            AppConfig.config.setProperty("app.update.url", "http://localhost:" + deadPort + "/x");
            assertNull(new UpdateCheckWorker(updater).fetchUpdateInfo());
        } finally {
            AppConfig.config.remove("app.update.url");
        }
    }

    @Test
    void jarWithWrongChecksumIsRefusedAndDeleted() throws Exception {
        SelfUpdater.appVersion = "1.0.0";
        String url = new SelfUpdater(null).fetchUpdateInfo(base).get("downloadUrl");
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        int before = patchFiles(tmpDir);
        JarDownloadWorker worker = new JarDownloadWorker(new SelfUpdater(null), url, "0".repeat(64),
                new JProgressBar(), null, null, null, null);
        Exception e = assertThrows(Exception.class, worker::downloadJar);
        assertTrue(e.getMessage().contains("SHA-256"), e.getMessage());
        assertEquals(before, patchFiles(tmpDir));
    }

    private static int patchFiles(File dir) {
        String[] names = dir.list((d, n) -> n.startsWith("KsefMonitor-patch-"));
        return names == null ? 0 : (int) Arrays.stream(names).count();
    }
}
