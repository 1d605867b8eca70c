/*
 * Covers the /perms command tree as a whole: which subcommands a player may see and run, help
 * text, listings, node search and tree views, and tab completion. A line starting with as Alice
 * runs the command as that player, and her replies come back prefixed with [Alice]. A line
 * starting with complete prints the suggestions for a partial command.
 */
package dev.ixbetor.perms.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.TestServer;

/** Gates, help, listings, search/tree and tab completion of the /perms tree. */
class TreeCommandTest {

    @Test
    void gatesUseEngineVerdictThenOpLevel4(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            // With no node and no op, Alice gets no help listing.
            assertFalse(s.run("as Alice /perms help").contains("/perms listgroups"));
            s.run("/perms user Alice permission set ixbetor.admin true");
            // ixbetor.admin opens help and listgroups only. user and reload stay out of her
            // completions until their own nodes apply.
            assertTrue(s.run("as Alice /perms help").contains("[Alice]   /perms listgroups"));
            String branches = s.run("complete as Alice /perms ");
            assertTrue(branches.contains("listgroups") && !branches.contains("user") && !branches.contains("reload"));
            assertFalse(s.run("as Alice /perms user Alice info").contains("UUID:"));
            // user info needs the deeper ixbetor.admin.user.edit node.
            s.run("/perms user Alice permission set ixbetor.admin.user.edit true");
            assertTrue(s.run("as Alice /perms user Alice info").contains("[Alice]   UUID:"));
            assertFalse(s.run("as Alice /perms track staff info").contains("→"));
            // Once Alice is op, branches with no node set for her open up, such as track info.
            s.run("/op Alice");
            assertTrue(s.run("as Alice /perms track staff info").contains("[Alice]   default  →  vip"));
            // An explicit false beats op: group info is refused and reload drops out of
            // completion, while verbose and undo stay offered.
            s.run("/perms user Alice permission set ixbetor.admin.group.edit false",
                    "/perms user Alice permission set ixbetor.admin.reload false");
            assertFalse(s.run("as Alice /perms group vip info").contains("Вес"));
            branches = s.run("complete as Alice /perms ");
            assertTrue(branches.contains("verbose") && branches.contains("undo") && !branches.contains("reload"));
        }
    }

    @Test
    void helpListsCommandsForRootAndAlias(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            // /perms alone and the /lp alias print the same help list.
            String help = s.run("/perms help");
            assertTrue(help.contains("/perms user <ник> info  — всё про игрока"));
            assertTrue(help.contains("/perms undo  — откатить последнее применение"));
            assertTrue(s.run("/perms").contains("/perms listgroups  — список групп"));
            assertTrue(s.run("/lp").contains("/perms listgroups  — список групп"));
            assertTrue(s.run("/lp listtracks").contains("staff: default → vip → mod → admin"));
        }
    }

    @Test
    void listGroupsTracksAndPresets(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("/perms group builder create", "/perms group builder setweight 800");
            String groups = s.run("/perms listgroups");
            // Groups are listed from highest weight down, so builder at 800 lands between admin at
            // 900 and mod at 700.
            int builder = groups.indexOf("builder  вес 800");
            assertTrue(groups.indexOf("admin  вес 900") < builder && builder < groups.indexOf("mod  вес 700"));
            // A group with a display name shows it in front of its name.
            assertTrue(groups.contains("[VIP] vip  вес 300  [инфо]") && groups.contains("default  вес 0"));
            assertTrue(s.run("/perms listtracks").contains("staff: default → vip → mod → admin"));
            s.run("/perms track staff delete");
            assertTrue(s.run("/perms listtracks").contains("Треков нет"));
            String presets = s.run("/perms presets");
            assertTrue(presets.contains("[OWNER]  owner") && presets.contains("[VIP]  vip"));
            assertTrue(presets.contains("/perms group <имя> meta preset <id>"));
        }
    }

    @Test
    void searchAndTree(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice permission set Chat.Colorful false");
            // Search ignores case and matches parts of node names. So CHAT.COLOR finds
            // ixbetor.chat.color in groups and Alice's chat.colorful, printed with a minus because
            // it is false.
            String found = s.run("/perms search CHAT.COLOR");
            assertTrue(found.contains("группа admin: ixbetor.chat.color") && found.contains("группа vip: ixbetor.chat.color"));
            assertTrue(found.contains("игрок Alice: -chat.colorful"));
            assertFalse(found.contains("группа owner"));
            assertTrue(s.run("/perms search zzz").contains("Ничего не найдено"));
            String tree = s.run("/perms tree");
            // The full tree marks top-level segments it collapses with …. Asking for one branch
            // prints it expanded and leaves out others such as minecraft.
            assertTrue(tree.contains("(корень)") && tree.contains("├─ ixbetor …") && tree.contains("└─ perms"));
            String branch = s.run("/perms tree ixbetor.admin");
            assertTrue(branch.contains("\nixbetor.admin\n") && branch.contains("│  └─ edit") && branch.contains("└─ verbose"));
            assertFalse(branch.contains("minecraft"));
            assertTrue(s.run("/perms tree nosuch").contains("Ветка не найдена: nosuch"));
        }
    }

    @Test
    void tabCompletion(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "quit Bob", "join Carl");
            // Groups come in the order owner, admin, mod, helper, vip, default; admin, mod, vip
            // and default follow their weights 900, 700, 300 and 0.
            assertTrue(s.run("complete /perms group ").contains("Suggestions: owner, admin, mod, helper, vip, default"));
            // Bob has quit, so he comes after the online Alice and Carl.
            assertTrue(s.run("complete /perms user ").contains("Suggestions: Alice, Carl, Bob"));
            // The prefix match ignores case, so b finds Bob.
            assertTrue(s.run("complete /perms user b").contains("Suggestions: Bob\n"));
            assertTrue(s.run("complete /perms user Alice promote ").contains("Suggestions: staff\n"));
            assertTrue(s.run("complete /perms track s").contains("Suggestions: staff\n"));
            assertTrue(s.run("complete /perms user Alice parent add h").contains("Suggestions: helper\n"));
            assertTrue(s.run("complete /perms group vip meta preset a").contains("Suggestions: admin\n"));
            assertTrue(s.run("complete /perms group vip meta set chat").contains("Suggestions: chat-color, chat-format\n"));
            // Durations are offered as fixed examples rather than completed from the typed 1.
            assertTrue(s.run("complete /perms user Alice parent addtemp vip 1").contains("Suggestions: 10m, 1h, 1d, 1d12h\n"));
            // After the value, context keys such as world, gamemode and server are suggested.
            String ctx = s.run("complete /perms group vip permission set x true ");
            assertTrue(ctx.contains("world=the_nether") && ctx.contains("gamemode=creative") && ctx.contains("server=global"));
            assertTrue(s.run("complete /perms user Alice permission check ixbetor.admin.u")
                    .contains("ixbetor.admin.user.edit"));
            assertTrue(s.run("complete /perms user Alice permission set minecraft.command.g")
                    .contains("minecraft.command.gamemode"));
            assertTrue(s.run("complete /perms search ixbetor.chat.").contains("ixbetor.chat.color"));
            // documented in Suggestions: "typing ixbetor.admin.pa suggests ixbetor.admin.*"
            assertTrue(s.run("complete /perms user Alice permission set ixbetor.admin.pa").contains("ixbetor.admin.*"));
        }
    }
}
