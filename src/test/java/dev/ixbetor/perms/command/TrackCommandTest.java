/*
 * Walks one track through its whole life at the console: creation, adding and ordering groups, a
 * promotion along it, and deletion. tracks.json is read after waits to see each change saved.
 */
package dev.ixbetor.perms.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.TestServer;

/** {@code /perms track <t> ...} as typed at the console. */
class TrackCommandTest {

    @Test
    void createAppendInsertRemoveInfoDelete(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Track names are lowered like group names, and names with characters such as ! are
            // refused.
            assertTrue(s.run("/perms track Ladder create").contains("Трек создан: ladder"));
            assertTrue(s.run("/perms track ladder create").contains("Трек уже существует: ladder"));
            assertTrue(s.run("/perms track bad!x create").contains("Имя трека: только"));
            assertTrue(s.run("/perms track ladder info").contains("Трек пуст"));
            assertTrue(s.run("/perms track ladder append VIP").contains("В трек ladder добавлена группа vip"));
            assertTrue(s.run("/perms track ladder append vip").contains("Группа уже есть в треке: vip"));
            assertTrue(s.run("/perms track ladder append ghost").contains("Группа не найдена: ghost"));
            s.run("/perms track ladder append admin");
            // Positions count from 1. After vip, admin, inserting mod at 2 gives vip, mod, admin,
            // and default at 1 goes first. Position 6 on the resulting four-group track is
            // refused.
            assertTrue(s.run("/perms track ladder insert mod 2").contains("на позицию 2 вставлена группа mod"));
            s.run("/perms track ladder insert default 1");
            assertTrue(s.run("/perms track ladder insert helper 6").contains("Не получилось вставить"));
            assertTrue(s.run("/perms track ladder info").contains("  default  →  vip  →  mod  →  admin\n"));
            assertTrue(s.run("/perms track ladder remove vip").contains("Из трека ladder убрана группа vip"));
            assertTrue(s.run("/perms track ladder remove vip").contains("Группы нет в треке: vip"));
            assertTrue(s.run("/perms track ladder info").contains("  default  →  mod  →  admin\n"));
            s.run("join Alice");
            // Promotion moves Alice from default to the next group, which is mod now that vip has
            // been removed.
            assertTrue(s.run("/perms user Alice promote ladder").contains("default → mod (трек ladder)"));
            s.run("wait 50");
            assertTrue(Files.readString(s.data("tracks.json")).contains("ladder"));
            assertTrue(s.run("/perms track ladder delete").contains("Трек удалён: ladder"));
            assertTrue(s.run("/perms track ladder info").contains("Трек не найден: ladder"));
            assertTrue(s.run("/perms track ladder delete").contains("Трек не найден: ladder"));
            // Deletion is checked in the replies and then in the file after a wait, so the save
            // must have run by then.
            s.run("wait 50");
            assertFalse(Files.readString(s.data("tracks.json")).contains("ladder"));
        }
    }
}
