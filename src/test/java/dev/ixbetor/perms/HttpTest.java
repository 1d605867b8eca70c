/*
 * Starts the server with its local HTTP endpoint enabled on a free loopback port and a token. It
 * checks token handling for both header and query forms, the CORS preflight, the method rule on
 * /apply, applying an edited snapshot, and the payload size limit.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest {

    @Test
    void localEndpoint(@TempDir Path dir) throws Exception {
        int port;
        // Port 0 asks the OS for a free loopback port; the socket is closed before the server
        // binds the same number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path cfg = Files.createDirectories(dir.resolve("config/yurussperms")).resolve("config.json");
        // maxPayloadBytes of 20000 is the limit the final request exceeds by one byte.
        Files.writeString(cfg, "{\"http\":{\"enabled\":true,\"bind\":\"127.0.0.1\",\"port\":" + port
                + ",\"token\":\"tok\"},\"paste\":{\"maxPayloadBytes\":20000}}");
        HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        String base = "http://127.0.0.1:" + port;
        try (TestServer s = TestServer.start(dir)) {
            // The token is accepted either as the X-Ixbetor-Token header or as a token query
            // parameter; a missing or wrong one gets 401, including on POST /apply.
            HttpResponse<String> snap = send(http, HttpRequest.newBuilder(URI.create(base + "/snapshot"))
                    .header("X-Ixbetor-Token", "tok"));
            assertEquals(200, snap.statusCode());
            assertTrue(snap.body().contains("\"weight\":300"));
            assertEquals(200, send(http, HttpRequest.newBuilder(URI.create(base + "/snapshot?token=tok"))).statusCode());
            assertEquals(401, send(http, HttpRequest.newBuilder(URI.create(base + "/snapshot"))).statusCode());
            assertEquals(401, send(http, HttpRequest.newBuilder(URI.create(base + "/apply?token=bad"))
                    .POST(BodyPublishers.ofString("{}"))).statusCode());

            // A preflight OPTIONS request needs no token and gets 204 with a wildcard origin and
            // the token header listed as allowed, which a browser requires before sending the real
            // cross-origin request.
            HttpResponse<String> pre = send(http, HttpRequest.newBuilder(URI.create(base + "/apply"))
                    .method("OPTIONS", BodyPublishers.noBody()));
            assertEquals(204, pre.statusCode());
            assertEquals("*", pre.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
            assertTrue(pre.headers().firstValue("Access-Control-Allow-Headers").orElse("").contains("X-Ixbetor-Token"));
            // A GET to /apply with a valid token is refused with 405.
            assertEquals(405, send(http, HttpRequest.newBuilder(URI.create(base + "/apply?token=tok"))).statusCode());

            // The body is the fetched snapshot with every weight of 300 changed to 55; the group
            // info check then confirms vip's weight changed.
            HttpResponse<String> apply = send(http, HttpRequest.newBuilder(URI.create(base + "/apply?token=tok"))
                    .POST(BodyPublishers.ofString(snap.body().replace("\"weight\":300", "\"weight\":55"))));
            assertEquals(200, apply.statusCode());
            assertTrue(apply.body().contains("\"ok\":true"));
            assertTrue(s.run("/perms group vip info").contains("Вес: 55"));
            // 20001 bytes is one over the limit, and the 413 is returned even though the body is
            // not JSON.
            assertEquals(413, send(http, HttpRequest.newBuilder(URI.create(base + "/apply"))
                    .header("X-Ixbetor-Token", "tok").POST(BodyPublishers.ofString("x".repeat(20001)))).statusCode());
        }
    }

    static HttpResponse<String> send(HttpClient http, HttpRequest.Builder req) throws Exception {
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }
}
