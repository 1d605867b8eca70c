package dev.ixbetor.perms;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.api.IxbetorPermsAPI;
import dev.ixbetor.perms.core.Tristate;

import net.minecraft.server.level.ServerPlayer;

class ApiTest {

    @Test
    void publicApi(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice parent add vip", "/perms user Alice meta set coins 7",
                    "/perms user Alice permission set api.deny false");
            ServerPlayer p = s.host().server().m_6846_().m_11255_("Alice");
            assertTrue(IxbetorPermsAPI.isAvailable());
            assertTrue(IxbetorPermsAPI.has(p, "ixbetor.chat.color"));
            assertEquals(Tristate.FALSE, IxbetorPermsAPI.check(p, "api.deny"));
            assertEquals(Tristate.UNDEFINED, IxbetorPermsAPI.check(p, "api.other"));
            assertEquals(Tristate.TRUE, IxbetorPermsAPI.checkOffline(p.m_20148_(), "ixbetor.chat.color"));
            assertTrue(IxbetorPermsAPI.prefix(p).contains("[VIP]"));
            assertEquals("", IxbetorPermsAPI.suffix(p));
            assertEquals("vip", IxbetorPermsAPI.primaryGroup(p));
            assertTrue(IxbetorPermsAPI.groups(p).containsAll(List.of("vip", "default")));
            assertEquals(300, IxbetorPermsAPI.weight(p));
            assertEquals("7", IxbetorPermsAPI.meta(p, "coins", "0"));
            assertEquals("fb", IxbetorPermsAPI.meta(p, "none", "fb"));
            assertEquals("Alice vip", IxbetorPermsAPI.placeholders("%player% %group%", p));

            IxbetorPermsAPI.registerPlaceholder("%apitest_coins%", 0, pl -> "c-" + pl.m_36316_().getName());
            assertEquals("c-Alice", IxbetorPermsAPI.placeholders("%apitest_coins%", p));
            IxbetorPermsAPI.registerNode("apitest.fly", "Fly");
            assertTrue(s.run("/perms tree apitest").contains("fly"));
        }
    }
}
