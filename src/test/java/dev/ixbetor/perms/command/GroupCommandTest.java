/*
 * Drives the group commands through the console of a started server and judges them only by the
 * printed text and the saved groups.json. The tests lean on groups and a staff track that already
 * exist before any command runs, so the weights and node counts asserted here rest on that data.
 * Alice is joined first because membership, info and permission checks are all run against her.
 * The check helper turns a node and an expected value into a match on her permission check output.
 */
package dev.ixbetor.perms.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.TestServer;

/** {@code /perms group <g> ...} as typed at the console. */
class GroupCommandTest {

    /**
     * Matches the text node = VALUE anywhere in the output, so it checks only the resolved TRUE,
     * FALSE or UNDEFINED and not the rest of the line.
     */
    private static boolean check(TestServer s, String node, String value) {
        return s.run("/perms user Alice permission check " + node).contains(node + " = " + value);
    }

    @Test
    void createDeleteRenameClone(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            // Names are stored in lower case, so the second create with builder collides with the
            // earlier Builder.
            assertTrue(s.run("/perms group Builder create").contains("Группа создана: builder"));
            assertTrue(s.run("/perms group builder create").contains("Группа уже существует: builder"));
            assertTrue(s.run("/perms group bad!name create").contains("Имя группы: только"));
            s.run("/perms group builder setweight 400", "/perms group builder permission set world.edit true",
                    "/perms user Alice parent add builder", "/perms track staff append builder");
            // Clone copies weight and nodes, as the info for copy shows below; members are not
            // checked.
            assertTrue(s.run("/perms group builder clone copy").contains("Группа builder скопирована в copy"));
            String copy = s.run("/perms group copy info");
            assertTrue(copy.contains("Вес: 400") && copy.contains("• world.edit"));
            assertTrue(s.run("/perms group builder rename vip").contains("Группа уже существует: vip"));
            // default cannot be renamed, nor deleted further down. Deleting any other group drops
            // its players back to default.
            assertTrue(s.run("/perms group default rename base").contains("переименовывать нельзя"));
            // Renaming carries every reference along. Alice's primary group and group node, the
            // staff track entry and the inherited world.edit all follow to architect, and the old
            // name no longer resolves.
            s.run("/perms group builder rename Architect");
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Основная группа: architect") && info.contains("• group.architect"));
            assertTrue(s.run("/perms track staff info").contains("admin  →  architect"));
            assertTrue(s.run("/perms group builder info").contains("Группа не найдена."));
            assertTrue(check(s, "world.edit", "TRUE"));
            // Deleting removes the group everywhere. Alice falls back to default with one personal
            // node left, world.edit turns UNDEFINED, and the staff track ends at admin again.
            assertTrue(s.run("/perms group architect delete").contains("Группа удалена: architect"));
            info = s.run("/perms user Alice info");
            assertTrue(info.contains("Основная группа: default") && info.contains("Личные ноды (1):"));
            assertTrue(check(s, "world.edit", "UNDEFINED"));
            assertTrue(s.run("/perms track staff info").contains("mod  →  admin\n"));
            assertTrue(s.run("/perms group default delete").contains("Группу default удалить нельзя"));
            // The file is read only after a wait, so this needs the save to have run by then. copy
            // stays in the file while both builder and architect are gone.
            s.run("wait 50");
            String groups = Files.readString(s.data("groups.json"));
            assertTrue(groups.contains("\"name\": \"copy\"") && !groups.contains("architect") && !groups.contains("builder"));
        }
    }

    @Test
    void infoAndListMembers(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            // Bob is added as vip and Alice as VIP, so group names match without regard to case.
            s.run("join Bob", "join Alice", "/perms user Bob parent add vip", "/perms user Alice parent add VIP");
            String info = s.run("/perms group vip info");
            assertTrue(info.contains("Отображаемое имя: VIP") && info.contains("Вес: 300") && info.contains("Родители: default"));
            assertTrue(info.contains("Ноды (4):") && info.contains("• ixbetor.chat.color"));
            assertTrue(s.run("/perms group default info").contains("Родители: —"));
            // Members are listed sorted by name with a count, not in the order they were added.
            assertTrue(s.run("/perms group vip listmembers").contains("Alice, Bob (всего 2)"));
            assertTrue(s.run("/perms group owner listmembers").contains("Никого нет"));
            assertTrue(s.run("/perms group ghost info").contains("Группа не найдена."));
        }
    }

    @Test
    void setWeightAndDisplayName(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add vip", "/perms user Alice parent add helper");
            // helper outranks vip at this point, so helper is the primary group until vip's weight
            // is raised to 600.
            assertTrue(s.run("/perms user Alice info").contains("Основная группа: helper"));
            assertTrue(s.run("/perms group vip setweight 600").contains("Вес группы vip = 600"));
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Основная группа: vip") && info.contains("Вес: 600"));
            // A weight of 20000 is refused, so no confirmation line appears; the allowed range
            // ends below that value.
            assertFalse(s.run("/perms group vip setweight 20000").contains("Вес группы"));
            assertTrue(s.run("/perms group vip setdisplayname \"&6Донатер\"").contains("Отображаемое имя группы vip = &6Донатер"));
            assertTrue(s.run("/perms group vip info").contains("Отображаемое имя: &6Донатер"));
            // During the wait the new display name is printed with its &6 colour code gone.
            assertTrue(s.run("wait 25").contains("Твоя группа: Донатер"));
            assertTrue(s.run("/perms group vip setdisplayname \"<bold>x\"").contains("Незакрытые теги"));
        }
    }

    @Test
    void permissionSetSettempUnset(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add vip");
            // The node is echoed as typed but checked in lower case, so node keys resolve without
            // regard to case.
            assertTrue(s.run("/perms group vip permission set Kit.Daily true").contains("Группе vip задана нода Kit.Daily = true"));
            assertTrue(check(s, "kit.daily", "TRUE"));
            // A context node applies only while its context matches. The nether false leaves the
            // global true in force until Alice is moved there.
            s.run("/perms group vip permission set kit.daily false world=the_nether");
            assertTrue(check(s, "kit.daily", "TRUE"));
            s.run("dim Alice the_nether");
            assertTrue(check(s, "kit.daily", "FALSE"));
            // unset with a context removes only that context node, and unset without one removes
            // only the global node. A third unset then finds nothing.
            assertTrue(s.run("/perms group vip permission unset kit.daily world=the_nether").contains("снята нода kit.daily"));
            assertTrue(check(s, "kit.daily", "TRUE"));
            s.run("/perms group vip permission unset kit.daily");
            assertTrue(check(s, "kit.daily", "UNDEFINED"));
            assertTrue(s.run("/perms group vip permission unset kit.daily").contains("У группы нет такой ноды"));
            s.run("/perms group vip permission settemp fly true 1h");
            // A temporary node resolves like a normal one, and the group info shows its expiry in
            // brackets after the node.
            assertTrue(check(s, "fly", "TRUE") && s.run("/perms group vip info").contains("• fly ["));
            // A negative duration is refused, as the parser gives -1 for it.
            assertTrue(s.run("/perms group vip permission settemp fly2 true -1h").contains("Не понял срок"));
        }
    }

    @Test
    void parentAddRemoveRefusesCycles(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            // Builds a chain a → b → c with Alice in a, so c.perm reaches her through two levels
            // of inheritance.
            s.run("join Alice", "/perms group a create", "/perms group b create", "/perms group c create",
                    "/perms user Alice parent add a", "/perms group c permission set c.perm true");
            assertTrue(s.run("/perms group a parent add b").contains("Группе a добавлен родитель b"));
            s.run("/perms group b parent add C");
            assertTrue(check(s, "c.perm", "TRUE"));
            // Any parent link that would let a group reach itself is refused, including a direct
            // self-link. A refused add leaves the parents unchanged, so c still has none.
            assertTrue(s.run("/perms group c parent add a").contains("Так получится цикл наследования: c ↔ a"));
            assertTrue(s.run("/perms group b parent add a").contains("цикл наследования"));
            assertTrue(s.run("/perms group a parent add a").contains("цикл наследования"));
            assertTrue(s.run("/perms group c info").contains("Родители: —"));
            assertTrue(s.run("/perms group a parent add ghost").contains("Группа-родитель не найдена: ghost"));
            // Removing a's only parent cuts the whole chain, so c.perm is UNDEFINED again.
            s.run("/perms group a parent remove b");
            assertTrue(check(s, "c.perm", "UNDEFINED"));
            assertTrue(s.run("/perms group a info").contains("Родители: —"));
        }
    }

    @Test
    void metaPrefixSuffixPresetKeys(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            // Prefixes are nodes of the form prefix.<priority>.<value>, and the highest priority
            // wins: 350 beats 300 for the prefix, and 2 beats 1 for the suffix. addprefix keeps
            // the older prefix node.
            s.run("join Alice", "/perms user Alice parent add vip", "/perms group vip meta setprefix 300 \"&6[V] \"");
            assertTrue(s.run("/perms user Alice info").contains("Префикс: &6[V] "));
            s.run("/perms group vip meta addprefix 350 \"&e[V+] \"", "/perms group vip meta setsuffix 1 \" A\"",
                    "/perms group vip meta addsuffix 2 \" B\"");
            String info = s.run("/perms user Alice info");
            assertTrue(info.contains("Префикс: &e[V+] ") && info.contains("Суффикс:  B"));
            assertTrue(s.run("/perms group vip info").contains("• prefix.300.&6[V] "));
            // The owner preset replaces both prefix nodes with its own at priority 300 but leaves
            // the suffixes alone.
            assertTrue(s.run("/perms group vip meta preset owner").contains("применён пресет «Owner»"));
            String group = s.run("/perms group vip info");
            assertTrue(group.contains("• prefix.300.<gradient:#FF1744:#FF9100>") && !group.contains("[V"));
            assertTrue(group.contains("• suffix.1. A") && group.contains("• suffix.2. B"));
            assertTrue(s.run("/perms group vip meta preset gold").contains("Пресет не найден: gold"));
            // The key is stored in lower case, and setting it replaces any earlier value of that
            // key, so only &d remains.
            s.run("/perms group vip meta set Chat-Color &d");
            group = s.run("/perms group vip info");
            assertTrue(group.contains("• meta.chat-color.&d") && !group.contains("meta.chat-color.&e"));
            assertTrue(s.run("/perms group vip meta unset chat-color").contains("снято мета-ключей: 1"));
            assertFalse(s.run("/perms group vip info").contains("meta.chat-color"));
        }
    }
}
