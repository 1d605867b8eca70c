package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextTest {

    @Test
    void contextualNodesFollowDimensionAndGameMode(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob",
                    "/perms user Alice permission set minecraft.command.gamemode true world=the_nether",
                    "/perms user Alice permission set minecraft.command.op true gamemode=creative;dimension=minecraft:the_nether");
            assertTrue(s.run("as Alice /gamemode creative").contains("[Alice] Unknown command"));
            s.run("dim Alice the_nether");
            assertTrue(s.run("as Alice /gamemode creative").contains("Set own game mode"));
            assertTrue(s.run("as Alice /op Bob").contains("Made Bob a server operator"));
            s.run("as Alice /gamemode survival");
            assertTrue(s.run("as Alice /op Alice").contains("[Alice] Unknown command"));
        }
    }

    @Test
    void contextualNodeOverridesTheGlobalOneOnlyWhereItMatches(@TempDir Path dir) {
        String check = "/perms user Alice permission check fly.use";
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice permission set fly.use true",
                    "/perms user Alice permission set fly.use false world=the_nether");
            assertTrue(s.run(check).contains("= TRUE"));
            s.run("dim Alice the_nether");
            assertTrue(s.run(check).contains("= FALSE"));
            s.run("/perms user Alice permission unset fly.use world=the_nether");
            assertTrue(s.run(check).contains("= TRUE"));
        }
    }
}
