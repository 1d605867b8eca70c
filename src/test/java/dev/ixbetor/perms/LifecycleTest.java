/*
 * Covers server start and stop: first-run files and defaults, config handling including a broken
 * config that is left untouched, counts logged on restart, flushing debounced saves and closing
 * the HTTP port on stop, and per-player state created on join and cleared on quit. The start and
 * config helpers are shared with ForgeTest and StorageTest, to capture startup stderr and to write
 * config.json before a start.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixbetor.perms.core.VerboseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {

    /** Starts a server with System.err captured into log during the start. */
    static TestServer start(Path dir, StringBuilder log, Object... otherMods) {
        // The previous stream is put back in finally, so even a failing start leaves stderr
        // restored and its captured output appended to log.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush on each println means every message written during the start reaches buf
        // before it is read.
        System.setErr(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            return TestServer.start(dir, otherMods);
        } finally {
            System.setErr(err);
            log.append(buf.toString(StandardCharsets.UTF_8));
        }
    }

    static void config(Path dir, String json) throws IOException {
        // The directory is created first because this helper runs before any start has created it.
        Files.createDirectories(dir.resolve("config/yurussperms"));
        Files.writeString(dir.resolve("config/yurussperms/config.json"), json);
    }

    @Test
    void constructionWritesConfigInstallsEditorAndRegistersNodes(@TempDir Path dir) throws Exception {
        Path cfg = dir.resolve("config/yurussperms");
        try (TestServer s = TestServer.start(dir)) {
            // A first start writes a default config.json with backupRotation 20, copies the
            // bundled editor page byte for byte, and adds README.txt beside it.
            assertTrue(Files.readString(cfg.resolve("config.json")).contains("\"backupRotation\": 20"));
            byte[] page = getClass().getResourceAsStream("/editor/yurussperms-editor.html").readAllBytes();
            assertArrayEquals(page, Files.readAllBytes(cfg.resolve("editor/yurussperms-editor.html")));
            assertTrue(Files.exists(cfg.resolve("editor/README.txt")));
            assertTrue(s.run("/perms tree ixbetor.chat").contains("└─ color"));
        }
        // storage set to null is accepted, and serverName lobby makes the server=lobby context
        // match, so the check yields TRUE.
        config(dir, "{\"serverName\": \"lobby\", \"storage\": null}");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice permission set x.y true server=lobby");
            assertTrue(s.run("/perms user Alice permission check x.y").contains("= TRUE"));
        }
        // Malformed JSON does not stop the start, and the file is left exactly as written instead
        // of being overwritten with defaults.
        config(dir, "{\"serverName\": \"lobby\",}x");
        TestServer.start(dir).close();
        assertEquals("{\"serverName\": \"lobby\",}x", Files.readString(cfg.resolve("config.json")));
    }

    @Test
    void firstStartCreatesDefaultsAndRestartCountsThem(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String groups = s.run("/perms listgroups");
            for (String g : List.of("owner", "admin", "mod", "helper", "vip", "default")) {
                assertTrue(groups.contains(g), g);
            }
            assertTrue(s.run("/perms listtracks").contains("staff: default → vip → mod → admin"));
            s.run("join Alice");
        }
        // Data files live under the world directory, at world/data/yurussperms.
        Path data = dir.resolve("world/data/yurussperms");
        for (String f : List.of("groups.json", "tracks.json", "chat.json", "meta.json")) {
            assertTrue(Files.exists(data.resolve(f)), f);
        }
        assertTrue(Files.readString(data.resolve("tab.json")).contains("%anim:logo%"));
        StringBuilder log = new StringBuilder();
        try (TestServer s = start(dir, log)) {
            // The restart logs 6 groups from the defaults and 1 player, Alice from the first run.
            assertTrue(log.toString().contains("Загружено групп: 6, игроков: 1"), log.toString());
        }
    }

    @Test
    void stopFlushesPendingChangesAndShutsEverythingDown(@TempDir Path dir) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A 600-second save debounce keeps the change only in memory during the test, so
        // groups.json must not exist until stop writes it.
        config(dir, "{\"storage\": {\"saveDebounceSeconds\": 600}, \"http\": {\"enabled\": true, \"port\": " + port + "}}");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms group vip setweight 333");
            // The connection proves the HTTP port is open now; after the server closes, the same
            // connect must fail.
            new Socket("127.0.0.1", port).close();
            assertFalse(Files.exists(s.data("groups.json")));
            // Stop removes the team entries of the still-online Alice as part of shutting down.
            assertTrue(s.run("stop").contains("[Alice] team remove"));
            assertTrue(Files.readString(s.data("groups.json")).contains("\"weight\": 333"));
        }
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void joinCreatesSavedUserAndQuitEndsTheSession(@TempDir Path dir) throws Exception {
        Path file;
        try (TestServer s = TestServer.start(dir)) {
            // Alice turns verbose on herself, which needs the op given just before; the 1s
            // temporary permission runs out during the later wait 40.
            s.run("join Alice", "join Bob", "/op Alice", "as Alice /perms verbose on",
                    "/perms user Alice permission settemp foo.bar true 1s");
            ServerPlayer alice = s.host().server().m_6846_().m_11255_("Alice");
            String id = alice.m_20148_().toString();
            assertTrue(VerboseHandler.isEnabled(alice));
            // Quit removes Alice's team entry for Bob and clears her verbose flag.
            assertTrue(s.run("quit Alice").contains("[Bob] team remove"));
            assertFalse(VerboseHandler.isEnabled(alice));
            s.run("wait 40", "join Alice");
            // User files are sharded into folders named by the first two characters of the UUID.
            file = s.data("users/" + id.substring(0, 2) + "/" + id + ".json");
        }
        JsonObject user = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The saved user has default as primary group, a lastSeen in epoch seconds within a minute
        // of now, and only the group.default node, with the temporary node gone.
        assertEquals("default", user.get("primaryGroup").getAsString());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - user.get("lastSeen").getAsLong()) < 60);
        assertEquals("[group.default]", user.getAsJsonArray("nodes").asList().stream()
                .map(n -> n.getAsJsonObject().get("key").getAsString()).toList().toString());
    }
}
