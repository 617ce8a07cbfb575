/*
 * Starts a local HTTP server that answers paths ending in .jar with fixed bytes and every other
 * path with a version text. It points the plugin's update-checker URLs at that server, then checks
 * the console log, the notice admins get on join, and the downloaded file. The version check runs
 * in the background after start. The tests therefore wait, with until or on the request counter,
 * before sending further lines.
 */
package com.syvania;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25: the update check on start, the notice for admins on join and /crate update. */
class UpdateCheckerTest {

    @TempDir
    Path dir;

    /**
     * These bytes are not a real jar. The test only compares them, byte for byte, with the file
     * written to plugins/update.
     */
    private static final byte[] JAR = "not really a jar".getBytes(StandardCharsets.UTF_8);
    /**
     * Counts incoming requests so that a test can wait until the start-up check has reached the
     * server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer http;

    private String serve(String version) throws Exception {
        // Port 0 lets the system pick a free port, and the URL returned carries the port actually
        // bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Routes by path suffix alone, so the version URL and the download URL can share one
            // context.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".jar") ? JAR : version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Stops the HTTP server after each test so that its port and threads do not outlive the test.
     * http is null when serve was never called.
     */
    @AfterEach
    void stopHttp() {
        if (http != null) {
            http.stop(0);
        }
    }

    @Test
    void newerVersionIsAnnouncedToAdminsAndDownloaded() throws Exception {
        // The first line of the body is the version and the second is extra text. The expected log
        // compares 1.10.0 against the installed 1.0.0 and names it as newer.
        String url = serve("1.10.0\nneue Features\n");
        StandIn.config(dir, "update-checker.version-url", url + "/version.txt",
                "update-checker.download-url", url + "/SyvaNia.jar");
        StandIn.Session server = StandIn.start(dir, false);
        server.until("[SyvaNia] INFO: Neue Version verfügbar: 1.10.0 (installiert: 1.0.0)");
        server.send("join Alex op", "join Bob", "crate update");
        server.until("Update heruntergeladen");
        String out = server.stop();
        assertTrue(out.contains("[to Alex] §eNeue SyvaNia-Version verfügbar: §f1.10.0"), out);
        // Bob is not op, so no line at all may be addressed to him.
        assertFalse(out.contains("[to Bob]"), out);
        assertTrue(out.contains("[console] §aUpdate heruntergeladen nach "), out);
        assertArrayEquals(JAR, Files.readAllBytes(dir.resolve("plugins/update/SyvaNia.jar")));
    }

    /** The same version announces nothing; a failed request is a warning; no URL, no download. */
    @Test
    void sameVersionAndFailuresAnnounceNothing() throws Exception {
        // A remote 1.0 against the installed 1.0.0 must count as the same version, because no
        // "Neue" line may appear.
        StandIn.config(dir, "update-checker.version-url", serve("1.0") + "/version.txt");
        StandIn.Session server = StandIn.start(dir, false);
        // Waits for the start-up check to hit the server before the join and the update command
        // are sent and the server is stopped.
        while (requests.get() == 0) {
            Thread.sleep(20);
        }
        server.send("join Alex op", "crate update");
        String same = server.stop();
        assertFalse(same.contains("Neue"), same);
        // With no download-url configured, crate update reports that instead of downloading.
        assertTrue(same.contains("[console] §cKeine Download-URL gesetzt (update-checker.download-url)."), same);

        int closed;
        // Binds a free port and releases it at once, so requests to that port find no listener and
        // both the check and the download fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        StandIn.config(dir, "update-checker.version-url", "http://127.0.0.1:" + closed + "/version.txt",
                "update-checker.download-url", "http://127.0.0.1:" + closed + "/SyvaNia.jar");
        server = StandIn.start(dir, false);
        server.until("[SyvaNia] WARNING: Update-Prüfung fehlgeschlagen");
        server.send("crate update");
        server.until("[console] §cUpdate-Download fehlgeschlagen");
        // A failed download must leave no file in plugins/update.
        assertFalse(Files.exists(dir.resolve("plugins/update/SyvaNia.jar")));
        server.stop();
    }
}
