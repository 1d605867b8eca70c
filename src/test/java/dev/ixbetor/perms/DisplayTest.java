package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.display.SortingEngine;
import dev.ixbetor.perms.display.TabListManager;
import dev.ixbetor.perms.settings.TabSettings;

import net.minecraft.server.level.ServerPlayer;

class DisplayTest {

    private static ServerPlayer player(TestServer s, String name) {
        return s.host().server().m_6846_().m_11255_(name);
    }

    private static String key(ServerPlayer p, String... rules) {
        TabSettings t = new TabSettings();
        t.sorting = List.of(rules);
        return SortingEngine.sortKey(p, t);
    }

    private static String team(String out, String name) {
        Matcher m = Pattern.compile("team add (\\S+) .*members=\\[" + name + "]").matcher(out);
        String last = null;
        while (m.find()) last = m.group(1);
        return last;
    }

    @Test
    void tabNameTeamAndHeaderFollowGroup(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("join Alice", "/perms user Alice meta set nick-color red",
                    "/perms user Alice parent add admin", "wait 30");
            assertTrue(out.contains("[Alice] player-info display-name Alice="), out);
            // PlayerMixin returns this name from getTabListDisplayName()
            assertEquals("[ADMIN] Alice", TabListManager.displayNameFor(player(s, "Alice").m_20148_()).getString());
            assertTrue(Pattern.compile("\\[Alice] team add 100\\S+ prefix=\\[ADMIN]  suffix= color=red "
                    + "visibility=always .*members=\\[Alice]").matcher(out).find(), out);
            List<String> headers = out.lines().filter(l -> l.startsWith("[Alice] tablist header=")).toList();
            assertTrue(headers.get(headers.size() - 1).matches("\\[Alice] tablist header= {4,}N E X U S.*"
                    + "footer= +Твоя группа: Admin.*"), out);
            assertTrue(headers.stream().map(h -> h.split(" footer=")[0]).distinct().count() >= 2, "animated: " + out);
        }
    }

    @Test
    void sortKeys(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "/perms user Alice parent add admin", "/perms user Bob parent add vip",
                    "/perms user Alice meta set rank Go-ld!", "/perms user Bob permission set ixbetor.sort.20 true",
                    "/perms user Bob permission set ixbetor.sort.7 true", "/perms user Bob permission set x.b true");
            ServerPlayer a = player(s, "Alice");
            ServerPlayer b = player(s, "Bob");
            assertEquals("100", key(a, "GROUP_WEIGHT"));
            assertEquals("700", key(b, "GROUP_WEIGHT"));
            assertEquals("100", key(a));
            assertEquals("100", key(a, "NOPE"));
            assertEquals("000", key(a, "GROUPS:admin,vip"));
            assertEquals("001", key(b, "GROUPS:admin,vip"));
            assertEquals("999", key(b, "GROUPS:owner"));
            assertEquals("007", key(b, "PERMISSION"));
            assertEquals("999", key(a, "PERMISSION"));
            assertEquals("001", key(b, "PERMISSION:x.a,x.b"));
            assertTrue(key(a, "PLACEHOLDER:%meta_rank%").startsWith("go-l"));
            assertEquals("zzzzbob!!!", key(b, "PLACEHOLDER:%meta_rank%", "NICK_ALPHABET"));
            assertTrue(key(a, "NICK_ALPHABET").startsWith("alice"));
            assertTrue(key(a, "GROUP_WEIGHT", "PLACEHOLDER:%meta_rank%", "NICK_ALPHABET").startsWith("100go-lalice"));
            assertEquals(12, key(a, "NICK_ALPHABET", "NICK_ALPHABET", "NICK_ALPHABET").length());
        }
    }

    @Test
    void teamNamesSortByWeightThenNick(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("join Bob", "join Bobby", "join Carl", "/perms user Carl parent add vip", "wait 5");
            String bob = team(out, "Bob");
            String bobby = team(out, "Bobby");
            String carl = team(out, "Carl");
            assertTrue(carl.compareTo(bob) < 0, carl + " " + bob);
            assertTrue(bob.compareTo(bobby) < 0, "Bob before Bobby: " + bob + " " + bobby);
        }
    }
}
