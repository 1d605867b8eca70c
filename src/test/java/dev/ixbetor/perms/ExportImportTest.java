/*
 * Exercises snapshot and backup handling through chat commands on a TestServer: the editor
 * snapshot, named export and import (including LuckPerms-shaped files), undo across a paste and
 * across another undo, and reload after hand-edited data files. Each test asserts on the text the
 * server replies with, and some also read files under config/yurussperms or the world's data
 * directory.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.paste.PayloadCodec;

class ExportImportTest {

    static String vipInfo(TestServer s) {
        return s.run("/perms group vip info");
    }

    @Test
    void editorWritesSnapshot(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("/perms editor");
            Path cfg = dir.resolve("config/yurussperms");
            Path snap = cfg.resolve("export/snapshot.json");
            assertTrue(out.contains(cfg.resolve("editor/yurussperms-editor.html").toString()), out);
            assertTrue(out.contains(snap.toString()), out);
            JsonObject json = JsonParser.parseString(Files.readString(snap)).getAsJsonObject();
            // The snapshot carries the groups, a knownNodes list that includes the plugin's own
            // editor node, and a non-empty presets list.
            assertTrue(json.get("groups").toString().contains("\"name\":\"vip\""));
            assertTrue(json.getAsJsonArray("knownNodes").contains(new JsonPrimitive("ixbetor.admin.editor")));
            assertFalse(json.getAsJsonArray("presets").isEmpty());
        }
    }

    @Test
    void exportImport(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            Path export = dir.resolve("config/yurussperms/export");
            assertTrue(s.run("/perms export keep").contains("Экспорт готов"));
            assertTrue(Files.exists(export.resolve("keep.json")));
            s.run("/perms group vip setweight 5");
            // Import replaces the live vip weight of 5 with the exported 300 and reports 6 groups
            // and 0 players.
            assertTrue(s.run("/perms import keep").contains("Импортировано групп: 6, игроков: 0"));
            assertTrue(vipInfo(s).contains("Вес: 300"));
            // Before importing, the server saves the current state as a *_before-import.json
            // backup, so that file must hold the weight 5 set just before.
            Path backup;
            try (Stream<Path> files = Files.list(s.data("backups"))) {
                backup = files.filter(p -> p.toString().endsWith("_before-import.json")).findFirst().orElseThrow();
            }
            // Whitespace is stripped so the match does not depend on how the backup is formatted.
            assertTrue(Files.readString(backup).replaceAll("\\s", "").contains("\"weight\":5,"));

            // A group name containing a space makes the whole import fail, and a name with no
            // matching file gets a "file not found" reply.
            Files.writeString(export.resolve("bad.json"), "{\"groups\":[{\"name\":\"Bad Name\"}]}");
            assertTrue(s.run("/perms import bad").contains("Импорт отклонён"));
            assertTrue(s.run("/perms import gone").contains("Файл не найден"));

            // LuckPerms layout: groups is an object keyed by name, a weight.55 node becomes the
            // group weight, and a context map becomes the {world=nether} qualifier in info output.
            Files.writeString(export.resolve("lp.json"), "{\"groups\":{\"default\":{},\"builder\":{\"nodes\":"
                    + "[{\"key\":\"weight.55\"},{\"permission\":\"build.place\",\"context\":{\"world\":\"nether\"}}]}}}");
            assertTrue(s.run("/perms import luckperms lp").contains("Импортировано групп: 2"));
            String info = s.run("/perms group builder info");
            assertTrue(info.contains("Вес: 55") && info.contains("build.place {world=nether}"), info);
            // Importing the LuckPerms file replaces the whole group set, so vip no longer exists.
            assertFalse(s.run("/perms listgroups").contains("vip"));
        }
    }

    @Test
    void undo(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Undo rolls back the setweight and reports the point it rolled back to, restoring
            // vip's weight of 300.
            s.run("/perms reload", "/perms group vip setweight 5");
            assertTrue(s.run("/perms undo").contains("Откачено к"));
            assertTrue(vipInfo(s).contains("Вес: 300"));

            String json = "{\"groups\":[{\"name\":\"default\"},{\"name\":\"vip\",\"weight\":42}]}";
            // A one-shot gzip+base64url paste replaces the groups with just default and vip. Undo
            // restores from the _before-paste backup, which brings owner back; undoing that undo
            // restores from the _before-undo backup and returns to weight 42.
            s.run("/perms paste one " + PayloadCodec.encodeBase64Url(PayloadCodec.gzip(json)));
            assertTrue(vipInfo(s).contains("Вес: 42"));
            assertTrue(s.run("/perms undo").contains("_before-paste.json"));
            assertTrue(vipInfo(s).contains("Вес: 300"));
            assertTrue(s.run("/perms listgroups").contains("owner"));
            assertTrue(s.run("/perms undo").contains("_before-undo.json"));
            assertTrue(vipInfo(s).contains("Вес: 42"));
        }
    }

    @Test
    void reload(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "/perms reload");
            Path groups = s.data("groups.json");
            // Both data files are changed directly on disk rather than through commands, which
            // reload must pick up: vip's weight in groups.json and the server address in tab.json.
            Files.writeString(groups, Files.readString(groups).replace("\"weight\": 300", "\"weight\": 301"));
            Path tab = s.data("tab.json");
            Files.writeString(tab, Files.readString(tab).replace("play.example.net", "reloaded.example"));
            String out = s.run("/perms reload");
            assertTrue(out.contains("Перезагружено: 6 групп, 2 игроков"));
            // each of the two players gets each of the two teams once
            assertEquals(4, out.lines().filter(l -> l.contains(" team add ")).count(), out);
            assertTrue(vipInfo(s).contains("Вес: 301"));
            // The new tab text shows up in the output only after the wait, when the header is sent
            // again.
            assertTrue(s.run("wait 15").contains("reloaded.example"));
        }
    }
}
