/*
 * Checks integration with Forge's permission API. The engine's handler becomes active only when
 * forge-server.toml names it, and PermissionAPI then answers from per-user permissions and meta,
 * falls back to a node's default and answers for offline UUIDs. Nodes gathered from other mods
 * appear in /perms tree, and a vanilla command is decided by its minecraft.command node before the
 * op level.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForgeTest {

    /**
     * Writes the Forge server config selecting yurussperms:handler before starting, captures
     * startup stderr into log, and passes extra mod objects on so their event subscribers take
     * part in node gathering.
     */
    static TestServer startWithHandler(Path dir, StringBuilder log, Object... otherMods) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/forge-server.toml"), "[server]\npermissionHandler = \"yurussperms:handler\"\n");
        return LifecycleTest.start(dir, log, otherMods);
    }

    /**
     * The tests fetch the player again after a rejoin rather than reusing an earlier reference.
     */
    static ServerPlayer player(TestServer s, String name) {
        return s.host().server().m_6846_().m_11255_(name);
    }

    @Test
    void handlerChosenByConfigAnswersFromTheEngine(@TempDir Path dir) throws Exception {
        PermissionNode<Boolean> fly = new PermissionNode<>("othermod", "fly", PermissionTypes.BOOLEAN, (p, u, c) -> false);
        StringBuilder log = new StringBuilder();
        // Without the config entry the default Forge handler stays active and a notice naming it
        // reaches stderr; with the entry no notice appears and PermissionAPI reports the engine's
        // handler id.
        try (TestServer s = LifecycleTest.start(dir.resolve("plain"), log)) {
            assertTrue(log.toString().contains("Активный handler прав — forge:default_handler"), log.toString());
        }
        log.setLength(0);
        try (TestServer s = startWithHandler(dir.resolve("ours"), log)) {
            assertFalse(log.toString().contains("Активный handler прав"), log.toString());
            assertEquals(new ResourceLocation("yurussperms", "handler"), PermissionAPI.getActivePermissionHandler());
            s.run("join Alice", "/perms user Alice permission set othermod.fly true");
            // The node's default answers false, so a true result can only come from Alice's
            // explicit node.
            assertTrue(PermissionAPI.getPermission(player(s, "Alice"), fly));
        }
    }

    @Test
    void handlerFallsBackToDefaultsAnswersOfflineAndCatalogsModNodes(@TempDir Path dir) throws Exception {
        // The defaults true, 3 and "none" are what the handler must return while Alice has no
        // matching permission or meta.
        PermissionNode<Boolean> fly = new PermissionNode<>("forgetestmod", "fly", PermissionTypes.BOOLEAN, (p, u, c) -> true);
        PermissionNode<Integer> homes = new PermissionNode<>("forgetestmod", "homes", PermissionTypes.INTEGER, (p, u, c) -> 3);
        PermissionNode<String> title = new PermissionNode<>("forgetestmod", "title", PermissionTypes.STRING, (p, u, c) -> "none");
        fly.setInformation(Component.m_237113_("Fly"), Component.m_237113_("Lets a player fly"));
        Object otherMod = new Object() {
            @SubscribeEvent
            public void nodes(PermissionGatherEvent.Nodes event) {
                event.addNodes(fly, homes, title);
            }
        };
        try (TestServer s = startWithHandler(dir, new StringBuilder(), otherMod)) {
            // The integer node gathered from the extra mod is listed in the tree under its
            // namespace.
            assertTrue(s.run("/perms tree forgetestmod").contains("─ homes"));
            s.run("join Alice");
            ServerPlayer alice = player(s, "Alice");
            assertTrue(PermissionAPI.getPermission(alice, fly));
            assertEquals(3, PermissionAPI.getPermission(alice, homes));
            assertEquals("none", PermissionAPI.getPermission(alice, title));
            s.run("/perms user Alice permission set forgetestmod.fly false", "quit Alice");
            // After quit, the offline query still sees Alice's stored false, while an unknown UUID
            // falls back to the node default true.
            assertFalse(PermissionAPI.getOfflinePermission(alice.m_20148_(), fly));
            assertTrue(PermissionAPI.getOfflinePermission(UUID.randomUUID(), fly));
            // Integer and string nodes are answered from meta keys named after the node, converted
            // to the node's type: "5" becomes 5 and "Knight" stays text.
            s.run("join Alice", "/perms user Alice meta set forgetestmod.homes 5",
                    "/perms user Alice meta set forgetestmod.title Knight");
            alice = player(s, "Alice");
            assertEquals("Knight", PermissionAPI.getPermission(alice, title));
            assertEquals(5, PermissionAPI.getPermission(alice, homes));
        }
    }

    @Test
    void vanillaCommandDecidedByItsNodeElseByOpLevel(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            // The sequence shows the order of decisions: with no node and no op the command is
            // hidden, a true node grants it without op, a false node denies it even to an op, and
            // after unset the op level decides.
            assertTrue(s.run("as Alice /gamemode creative").contains("[Alice] Unknown command"));
            s.run("/perms user Alice permission set minecraft.command.gamemode true");
            assertTrue(s.run("as Alice /gamemode creative").contains("Set own game mode"));
            s.run("/op Alice", "/perms user Alice permission set minecraft.command.gamemode false");
            assertTrue(s.run("as Alice /gamemode survival").contains("[Alice] Unknown command"));
            s.run("/perms user Alice permission unset minecraft.command.gamemode");
            assertTrue(s.run("as Alice /gamemode survival").contains("Set own game mode"));
        }
    }
}
