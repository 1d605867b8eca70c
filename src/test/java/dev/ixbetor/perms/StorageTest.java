/*
 * Checks persistence: changes reach disk only after the save debounce, import backups are rotated
 * down to the configured count, and no .tmp files are left. Data survives a restart, and a corrupt
 * groups.json is restored from a backup on start.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    /**
     * Lists regular files as sorted paths relative to dir; try-with-resources closes the walk
     * stream and its directory handles.
     */
    static List<String> files(Path dir) throws Exception {
        try (Stream<Path> all = Files.walk(dir)) {
            return all.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString()).sorted().toList();
        }
    }

    @Test
    void changesSavedAfterDebounceAtomicallyWithRotatedBackups(@TempDir Path dir) throws Exception {
        LifecycleTest.config(dir, "{\"storage\": {\"backupRotation\": 2}}");
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "wait 60");
            String id = s.host().server().m_6846_().m_11255_("Alice").m_20148_().toString();
            Path user = s.data("users/" + id.substring(0, 2) + "/" + id + ".json");
            s.run("/perms user Alice permission set build.place true");
            // Right after the command the user file still lacks the node; only after wait 60 has
            // the debounced save written it.
            assertFalse(Files.readString(user).contains("build.place"));
            s.run("wait 60");
            assertTrue(Files.readString(user).contains("build.place"));
            // Three export/import rounds create three before-import backups, and with
            // backupRotation 2 only two are kept.
            for (int i = 0; i < 3; i++) s.run("/perms export b", "/perms import b");
            List<String> backups = files(s.data("backups"));
            assertEquals(2, backups.size(), backups.toString());
            assertTrue(backups.stream().allMatch(b -> b.endsWith("_before-import.json")), backups.toString());
            // No .tmp file is left anywhere under the data directory after the saves.
            assertTrue(files(s.data("")).stream().noneMatch(f -> f.endsWith(".tmp")));
        }
    }

    @Test
    void restartKeepsDataAndBrokenGroupsComeFromNewestBackup(@TempDir Path dir) throws Exception {
        String[] show = {"/perms group builders info", "/perms user Alice info", "/perms listtracks"};
        String before;
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "wait 60", "/perms group builders create", "/perms user Alice parent add builders",
                    "/perms group builders meta setprefix 50 \"&6[B] \"", "/perms group builders permission set build.* true",
                    "/perms track staff append builders", "quit Alice");
            before = s.run(show);
        }
        try (TestServer s = TestServer.start(dir)) {
            // The same queries after a restart must end with the same text as before.
            assertTrue(s.run(show).endsWith(before));
        }
        // Truncated JSON makes groups.json unreadable; the start logs that it is restoring from a
        // backup and then writes the file back, so builders appears in it again.
        Files.writeString(dir.resolve("world/data/yurussperms/groups.json"), "{\"groups\": [");
        StringBuilder log = new StringBuilder();
        try (TestServer s = LifecycleTest.start(dir, log)) {
            assertTrue(log.toString().contains("восстанавливаю из"), log.toString());
            assertTrue(s.run(show).endsWith(before));
        }
        assertTrue(Files.readString(dir.resolve("world/data/yurussperms/groups.json")).contains("\"builders\""));
    }
}
