/*
 * Tests the program's self-update against a separate process running the update server script.
 * That server offers version 1.10.0 and a jar whose contents are a known text. Three paths are
 * checked: installing the offer in a child JVM that replaces its own jar, falling back through a
 * list of update URLs, and refusing a download whose checksum differs. Every test shares the base
 * URL and a port with no listener.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Aktualizacje przez SelfUpdater i jego workery, na zastępczym serwerze stubs/update/UpdateServer.java. */
class SelfUpdaterTest {

    /**
     * Static, so one folder serves every test; it holds the files the update server offers.
     */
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
        // The socket is closed as soon as the port is read, so this port is expected to have
        // nothing listening.
        deadPort = freePort();
        // Uses the same java executable as the running tests, falling back to "java" on the path.
        String java = ProcessHandle.current().info().command().orElse("java");
        server = new ProcessBuilder(java, "stubs/update/UpdateServer.java", String.valueOf(port), offer.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Retries a connection for up to 30 seconds, stopping early if the server process has
        // already died.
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

    @Test
    void offeredJarIsDownloadedCheckedAndReplacesTheRunningJar(@TempDir Path work) throws Exception {
        // The program's classes in a jar of their own, run in another JVM: the update replaces that jar.
        Path classes = Paths.get("target/classes");
        // The jar is named KsefMonitor.jar, the same name as the file on offer.
        Path jar = work.resolve("KsefMonitor.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            // Casting the method reference to `Iterable` allows a for-each over the stream. Jar
            // entry names use '/' whatever the platform separator.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, out);
            }
        }
        // The class path has the new jar first, then the test class path without target/classes.
        // Program classes therefore come only from the jar the update replaces, while test classes
        // such as `UpdateRun` stay reachable.
        StringBuilder cp = new StringBuilder(jar.toString());
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!Paths.get(e).toAbsolutePath().equals(classes.toAbsolutePath())) cp.append(File.pathSeparator).append(e);
        }
        String java = ProcessHandle.current().info().command().orElse("java");
        // user.home points at the work folder, so files the run writes stay there.
        Process run = new ProcessBuilder(java, "-Duser.home=" + work, "-cp", cp.toString(), "main.UpdateRun", base)
                .redirectErrorStream(true).redirectOutput(work.resolve("run.log").toFile()).start();

        assertTrue(run.waitFor(60, TimeUnit.SECONDS), "update run did not end");
        // Exit 0 is required; the run log becomes the failure message.
        assertEquals(0, run.exitValue(), Files.readString(work.resolve("run.log")));
        // The jar on disk must now match the offered jar byte for byte.
        assertArrayEquals(Files.readAllBytes(offer.resolve("KsefMonitor.jar")), Files.readAllBytes(jar));
    }

    @Test
    void urlsAreTriedInOrderAndNoneAnsweringGivesNoReply() {
        AppConfig.config.setProperty("app.update.url", "http://localhost:" + deadPort + "/x; " + base + "/");
        try {
            SelfUpdater updater = new SelfUpdater(null);
            SelfUpdater.appVersion = "1.0.0";
            assertEquals("1.10.0", new UpdateCheckWorker(updater).fetchUpdateInfo().get("version"));
            AppConfig.config.setProperty("app.update.url", "http://localhost:" + deadPort + "/x");
            // With only the dead URL configured, the check returns null rather than throwing.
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
        // The expected checksum has SHA-256 hex length, but `downloadJar` must refuse the file
        // because its digest differs from it.
        JarDownloadWorker worker = new JarDownloadWorker(new SelfUpdater(null), url, "0".repeat(64),
                new JProgressBar(), null, null, null, null);
        Exception e = assertThrows(Exception.class, worker::downloadJar);
        assertTrue(e.getMessage().contains("SHA-256"), e.getMessage());
        // The same number of patch files as before shows the refused download was deleted.
        assertEquals(before, patchFiles(tmpDir));
    }

    private static int patchFiles(File dir) {
        String[] names = dir.list((d, n) -> n.startsWith("KsefMonitor-patch-"));
        // `File.list` returns null when the folder cannot be read, which counts as zero.
        return names == null ? 0 : (int) Arrays.stream(names).count();
    }
}
