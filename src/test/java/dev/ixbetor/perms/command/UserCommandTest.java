/*
 * Exercises the player commands at the console: info, personal nodes with and without contexts or
 * expiry, group membership, meta, promotion along a track, and clear. ALICE holds Alice's UUID so
 * tests can look her up by it and read her saved file under users/10/. Players are found by name
 * whether online or not. The saved file and the log are read only after a wait, so they depend on
 * the writes having run by then.
 */
package dev.ixbetor.perms.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.TestServer;

/** {@code /perms user <t> ...} as typed at the console. */
class UserCommandTest {

    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";

    @Test
    void info(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add vip");
            // The name is typed in lower case and still resolves to Alice.
            String on = s.run("/perms user alice info");
            assertTrue(on.contains("UUID: " + ALICE) && on.contains("Основная группа: vip"));
            // All groups lists vip before default, the prefix shown comes from vip, and the two
            // personal nodes include group.vip.
            assertTrue(on.contains("Все группы: vip, default") && on.contains("Вес: 300"));
            assertTrue(on.contains("Префикс: <gradient:#FFD700:#FFA500><bold>[VIP]</bold></gradient>"));
            assertTrue(on.contains("Статус: в сети") && on.contains("Личные ноды (2):") && on.contains("• group.vip"));
            s.run("quit Alice");
            String off = s.run("/perms user Alice info");
            // An offline player keeps her data, and both her name and her UUID find her.
            assertTrue(off.contains("Статус: оффлайн") && off.contains("Основная группа: vip"));
            assertTrue(s.run("/perms user " + ALICE + " info").contains("── Игрок Alice"));
            assertTrue(s.run("/perms user Nobody info").contains("Игрок не найден"));
        }
    }

    @Test
    void permissionSetSettempUnsetCheck(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            assertTrue(s.run("/perms user Alice permission set Fly.Use true world=the_nether")
                    .contains("задана нода Fly.Use = true в контексте world=the_nether"));
            // The context node does not apply while Alice is outside the nether.
            assertTrue(s.run("/perms user Alice permission check fly.use").contains("fly.use = UNDEFINED"));
            s.run("dim Alice the_nether");
            assertTrue(s.run("/perms user Alice permission check fly.use").contains("fly.use = TRUE"));
            // unset without a context does not touch the context node.
            assertTrue(s.run("/perms user Alice permission unset fly.use").contains("нет такой ноды"));
            assertTrue(s.run("/perms user Alice permission unset fly.use world=the_nether").contains("снята нода fly.use"));
            assertTrue(s.run("/perms user Alice permission check fly.use").contains("fly.use = UNDEFINED"));
            s.run("/perms user Alice permission settemp kit.vip false 1d12h");
            String info = s.run("/perms user Alice info");
            // Only the start 1д 1 is matched. 1d12h may print as 1д 12ч, or as 1д 11ч once a
            // second has passed.
            assertTrue(info.contains("• kit.vip [1д 1"), info);
            assertTrue(s.run("/perms user Alice permission check kit.vip").contains("kit.vip = FALSE"));
            // An unreadable duration adds nothing, as the next info shows.
            assertTrue(s.run("/perms user Alice permission settemp kit.x true soon").contains("Не понял срок"));
            assertFalse(s.run("/perms user Alice info").contains("kit.x"));
            s.run("quit Alice");
            // A check on an offline player still answers and is marked as offline.
            assertTrue(s.run("/perms user Alice permission check kit.vip").contains("kit.vip = FALSE (оффлайн"));
            s.run("wait 50");
            // The saved file keeps kit.vip and has no fly.use, which was unset before the save.
            String file = Files.readString(s.data("users/10/" + ALICE + ".json"));
            assertTrue(file.contains("\"key\": \"kit.vip\"") && !file.contains("fly.use"));
        }
    }

    @Test
    void parentAddAddtempRemoveSet(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add VIP");
            assertTrue(s.run("/perms user Alice permission check ixbetor.chat.color").contains("= TRUE"));
            // A temporary parent counts at once: mod becomes primary, and its node shows an expiry
            // in brackets.
            assertTrue(s.run("/perms user Alice parent addtemp mod 7d").contains("добавлена группа mod на 7д"));
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Основная группа: mod") && info.contains("• group.mod ["), info);
            // Zero is refused for a temporary parent even though the parser itself reads 0 as zero
            // seconds.
            assertTrue(s.run("/perms user Alice parent addtemp mod 0").contains("Не понял срок"));
            s.run("/perms user Alice parent remove mod", "/perms user Alice parent remove vip");
            assertTrue(s.run("/perms user Alice permission check ixbetor.chat.color").contains("= UNDEFINED"));
            // parent set replaces every group membership, including the admin one in the_end
            // context, leaving the single personal node group.helper.
            s.run("/perms user Alice parent add admin world=the_end", "/perms user Alice parent set helper");
            info = s.run("/perms user Alice info");
            assertTrue(info.contains("Личные ноды (1):") && info.contains("• group.helper") && info.contains("Основная группа: helper"));
            assertTrue(s.run("/perms user Alice parent add ghost").contains("Группа не найдена: ghost"));
        }
    }

    @Test
    void meta(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            // With both prefixes present, the higher priority 60 is shown, and addprefix keeps the
            // older priority-50 node.
            s.run("join Alice", "/perms user Alice meta setprefix 50 \"&a[A] \"",
                    "/perms user Alice meta addprefix 60 \"&b[B] \"");
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Префикс: &b[B] ") && info.contains("• prefix.50.&a[A] "));
            // setprefix removes all existing prefixes before adding its own, so 20 shows although
            // it is lower than 60. addsuffix keeps 5, and the higher 6 is shown.
            s.run("/perms user Alice meta setprefix 20 \"&c[C]\"", "/perms user Alice meta setsuffix 5 \" S1\"",
                    "/perms user Alice meta addsuffix 6 \" S2\"");
            info = s.run("/perms user Alice info");
            assertTrue(info.contains("Префикс: &c[C]") && !info.contains("prefix.60") && info.contains("Суффикс:  S2"));
            // Meta keys are stored lower-case, so the second set replaces the first and unset with
            // TAB-SORT still finds it.
            s.run("/perms user Alice meta set Tab-Sort 7", "/perms user Alice meta set tab-sort 8");
            info = s.run("/perms user Alice info");
            assertTrue(info.contains("• meta.tab-sort.8") && !info.contains("meta.tab-sort.7"));
            assertTrue(s.run("/perms user Alice meta unset TAB-SORT").contains("снято мета-ключей: 1"));
            // Unclosed tags and values over 128 characters are refused, and the current prefix
            // stays as it was.
            assertTrue(s.run("/perms user Alice meta setprefix 1 \"<gradient:#fff:#000>x\"").contains("Незакрытые теги"));
            assertTrue(s.run("/perms user Alice meta setprefix 1 \"" + "x".repeat(129) + "\"").contains("Слишком длинный"));
            assertTrue(s.run("/perms user Alice info").contains("Префикс: &c[C]"));
        }
    }

    @Test
    void promoteDemote(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            // Alice starts in default, so each promote moves her one step up staff. Each step
            // swaps her group node rather than adding one, leaving a single personal node.
            assertTrue(s.run("/perms user Alice promote staff").contains("Игрок Alice: default → vip (трек staff)"));
            s.run("/perms user Alice promote staff", "/perms user Alice promote staff");
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Основная группа: admin") && info.contains("Личные ноды (1):"));
            // At either end of the track, promote and demote refuse and change nothing.
            assertTrue(s.run("/perms user Alice promote staff").contains("уже на вершине трека staff"));
            assertTrue(s.run("/perms user Alice demote staff").contains("admin → mod"));
            s.run("/perms user Alice demote staff", "/perms user Alice demote staff");
            assertTrue(s.run("/perms user Alice demote staff").contains("уже в самом низу трека staff"));
            assertTrue(s.run("/perms user Alice info").contains("Основная группа: default"));
            // owner is not on staff, so promote puts her on the track's first group, shown as — →
            // default.
            s.run("/perms user Alice parent set owner");
            assertTrue(s.run("/perms user Alice promote staff").contains("Игрок Alice: — → default"));
            assertTrue(s.run("/perms user Alice promote nope").contains("Трек не найден: nope"));
        }
    }

    @Test
    void clear(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent set admin", "/perms user Alice permission set a.b true",
                    "/perms user Alice meta setprefix 5 x");
            // Clear wipes personal nodes, groups and meta, then puts Alice back in default, so she
            // still has one group node.
            assertTrue(s.run("/perms user Alice clear").contains("Все личные ноды игрока Alice удалены"));
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Личные ноды (1):") && info.contains("• group.default") && info.contains("Основная группа: default"));
            s.run("wait 50");
            String file = Files.readString(s.data("users/10/" + ALICE + ".json"));
            assertTrue(file.contains("\"primaryGroup\": \"default\"") && !file.contains("a.b") && !file.contains("admin"));
            // The action is logged exactly once, under the console's name Server.
            assertEquals(1, Files.readAllLines(dir.resolve("logs/yurussperms.log")).stream()
                    .filter(l -> l.endsWith("Server: Все личные ноды игрока Alice удалены")).count());
        }
    }
}
