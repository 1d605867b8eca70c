/*
 * Checks placeholder substitution. Built-in placeholders are rendered in the tab header for a
 * player in the admin group with a rank meta value. PlaceholderRegistry.apply is held to its rules
 * on case, escapes, unknown names and empty results, and BuiltinPlaceholders.formatDuration to its
 * duration text.
 */
package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.placeholder.BuiltinPlaceholders;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;

import net.minecraft.server.level.ServerPlayer;

class PlaceholderTest {

    @Test
    void builtinsInTheTabHeader(@TempDir Path dir) throws Exception {
        Path tab = dir.resolve("world/data/yurussperms/tab.json");
        Files.createDirectories(tab.getParent());
        // The single-frame animation with a 60 s interval shows F on every render, so the expected
        // header is fixed.
        Files.writeString(tab, "{\"centerHeaderFooter\":false,\"header\":[\"%player%|%group%|%group_display%|%prefix%|"
                + "%weight%|%online%|%max%|%tps%|%meta_rank%|%anim:a%|%gamemode%|%world%|%dimension%|%nope%\"],"
                + "\"animations\":{\"a\":{\"intervalMillis\":60000,\"frames\":[\"F\"]}}}");
        try (TestServer s = TestServer.start(dir)) {
            List<String> headers = s.run("join Alice", "/perms user Alice parent add admin",
                    "/perms user Alice meta set rank Gold", "wait 25").lines().filter(l -> l.startsWith("[Alice] tablist")).toList();
            // Only the last header line reflects the state after parent add, meta set and the
            // wait.
            String last = headers.get(headers.size() - 1);
            // %tps% is matched as digits with one decimal, since its value varies; %nope% is
            // unknown and stays literal.
            assertTrue(last.matches("\\[Alice] tablist header=Alice\\|admin\\|Admin\\|\\[ADMIN] \\|900\\|1\\|20\\|"
                    + "\\d+\\.\\d\\|Gold\\|F\\|survival\\|overworld\\|minecraft:overworld\\|%nope% footer=.*"), last);
        }
    }

    @Test
    void applyKeepsUnknownAndEscapes(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice meta set rank Gold");
            ServerPlayer a = s.host().server().m_6846_().m_11255_("Alice");
            // Names match case-insensitively (%PLAYER%, %meta_Rank%), %% gives one %, unknown
            // names and stray % stay as written, and a missing meta key gives empty text.
            assertEquals("Alice 100% %nope% Gold||%a%b% 50% x%",
                    PlaceholderRegistry.apply("%PLAYER% 100%% %nope% %meta_Rank%|%meta_none%|%a%b% 50% x%", a));
            // An unknown animation and a rel_ placeholder both render as empty text, not
            // literally.
            assertEquals("", PlaceholderRegistry.apply("%anim:none%%rel_x%", a));
            // Output starts at the largest non-zero unit and shows it with the next one down:
            // 90061 s is 1 day 1 h 1 min 1 s, shown as days, hours and minutes, while 3600 shows
            // hours and minutes and 61 shows minutes and seconds.
            assertEquals("1д 1ч 1м", BuiltinPlaceholders.formatDuration(90061));
            assertEquals("1ч 0м", BuiltinPlaceholders.formatDuration(3600));
            assertEquals("1м 1с", BuiltinPlaceholders.formatDuration(61));
            assertEquals("59с", BuiltinPlaceholders.formatDuration(59));
        }
    }
}
