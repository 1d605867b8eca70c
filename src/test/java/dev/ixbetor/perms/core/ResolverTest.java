/*
 * Tests how Resolver.resolve turns a user's own nodes and inherited groups into a PermissionCache,
 * and how ContextSet parses and matches contexts. Each test builds groups through the group
 * helper, adds nodes to the user, then resolves with a context string and an inheritance depth.
 * The expiry test also drives a TestServer with console lines to watch timed nodes lapse.
 */
package dev.ixbetor.perms.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.ixbetor.perms.TestServer;

/** Permission resolution rules and context parsing. */
class ResolverTest {

    /**
     * JUnit makes a new instance per test method, so each test starts from an empty store and a
     * fresh user named u.
     */
    private final PermsData data = new PermsData();
    private final User user = data.userOrCreate(UUID.randomUUID(), "u");

    /**
     * Creates or reuses the named group, sets its weight and parses each node string with expiry 0
     * and no contexts, which these tests show always applying.
     */
    private Group group(String name, int weight, String... nodes) {
        Group g = data.groupOrCreate(name);
        g.setWeight(weight);
        for (String n : nodes) g.addNode(Node.parse(n, 0, ContextSet.empty()));
        return g;
    }

    /**
     * An empty contexts string parses to an empty set; the first test traces what depth limits.
     */
    private PermissionCache resolve(String contexts, int depth) {
        return Resolver.resolve(data, user, ContextSet.parse(contexts), depth);
    }

    @Test
    void inheritanceDepthLimitAndNearerWins() {
        group("g0", 0, "p0", "group.g1");
        group("g1", 0, "p1", "-p0", "group.g2");
        group("g2", 0, "p2", "group.g3");
        group("g3", 0, "p3");
        user.addNode(Node.inheritance("g0"));
        // Chain user -> g0 -> g1 -> g2 -> g3: depth 2 reaches g2 but not g3, so p2 is TRUE and p3
        // stays UNDEFINED until depth 3. p0 is TRUE because g0 is nearer than g1's -p0.
        PermissionCache c = resolve("", 2);
        assertEquals(Tristate.TRUE, c.get("p2"));
        assertEquals(Tristate.UNDEFINED, c.get("p3"));
        assertEquals(Tristate.TRUE, c.get("p0"));
        assertEquals(Tristate.TRUE, resolve("", 3).get("p3"));
    }

    @Test
    void heavierGroupAndUserNodesWin() {
        group("low", 10, "-fly", "build", "prefix.5.L");
        group("high", 20, "fly", "-build", "prefix.1.H", "meta.color.h");
        user.addNode(Node.inheritance("low"));
        user.addNode(Node.inheritance("high"));
        user.addNode(Node.of("build", true));
        PermissionCache c = resolve("", 32);
        // Weight 20 beats 10, so high's fly wins; build is TRUE anyway because the user's own node
        // outranks both groups.
        assertEquals(Tristate.TRUE, c.get("fly"));
        assertEquals(Tristate.TRUE, c.get("build"));
        // Prefix goes by the number in prefix.<n>.<text>, so 5 from the lighter group beats 1; the
        // meta key below is matched regardless of case.
        assertEquals("L", c.prefix());
        assertEquals("h", c.meta("COLOR"));
        // The heaviest group becomes primary and gives the weight, and groups() lists it first.
        assertEquals("high", c.primaryGroup());
        assertEquals(20, c.weight());
        assertEquals(List.of("high", "low"), c.groups().subList(0, 2));
        // A weight.50 node makes low heavier than high despite setWeight(10), so a fresh resolve
        // flips fly to FALSE.
        data.group("low").addNode(Node.of("weight.50", true));
        assertEquals(Tristate.FALSE, resolve("", 32).get("fly"));
    }

    @Test
    void denyWinsOnEqualPriority() {
        group("a", 5, "x");
        group("b", 5, "-x");
        user.addNode(Node.inheritance("a"));
        user.addNode(Node.inheritance("b"));
        User other = data.userOrCreate(UUID.randomUUID(), "v");
        other.addNode(Node.inheritance("b"));
        other.addNode(Node.inheritance("a"));
        // Equal weights with opposite values give FALSE whichever order the parents were added in.
        assertEquals(Tristate.FALSE, resolve("", 32).get("x"));
        assertEquals(Tristate.FALSE, Resolver.resolve(data, other, ContextSet.empty(), 32).get("x"));
        user.addNode(Node.of("y", true, 0, ContextSet.of("world", "overworld")));
        user.addNode(Node.of("y", false));
        // A grant limited to the current world still loses to the global deny of y.
        assertEquals(Tristate.FALSE, resolve("world=overworld", 32).get("y"));
    }

    @Test
    void wildcardsLongestMaskFirstThenRoot() {
        user.addNode(Node.of("foo.*", false));
        user.addNode(Node.of("foo.bar.*", true));
        user.addNode(Node.of("foo.bar.qux", false));
        PermissionCache c = resolve("", 32);
        // Lookup ignores case, and the longer mask foo.bar.* beats foo.*; the exact foo.bar.qux
        // node beats both.
        assertEquals(Tristate.TRUE, c.get("FOO.Bar.baz"));
        assertEquals(Tristate.FALSE, c.get("foo.bar.qux"));
        assertEquals(Tristate.FALSE, c.get("foo.other.deep"));
        // foo.* only matches past a dot, so foobar.x is untouched.
        assertEquals(Tristate.UNDEFINED, c.get("foobar.x"));
        assertEquals(Tristate.UNDEFINED, c.get("other"));
        group("root", 0, "*");
        user.addNode(Node.inheritance("root"));
        c = resolve("", 32);
        // The inherited root * fills in other.node, but foo.x keeps the FALSE from foo.*.
        assertEquals(Tristate.TRUE, c.get("other.node"));
        assertEquals(Tristate.FALSE, c.get("foo.x"));
    }

    @Test
    void contextualNodesApplyOnlyWhereTheyMatch() {
        user.addNode(Node.of("fly", true, 0, ContextSet.parse("world=the_nether")));
        user.addNode(Node.of("mine", true, 0, ContextSet.parse("world=the_nether,world=the_end")));
        user.addNode(Node.of("build", true, 0, ContextSet.parse("world=overworld;gamemode=creative")));
        group("vip", 0, "kit");
        user.addNode(Node.of("group.vip", true, 0, ContextSet.of("server", "lobby")));
        assertEquals(Tristate.UNDEFINED, resolve("world=overworld", 32).get("fly"));
        assertEquals(Tristate.TRUE, resolve("world=the_nether", 32).get("fly"));
        // Values listed under the same key are alternatives: the_end alone satisfies mine.
        assertEquals(Tristate.TRUE, resolve("world=the_end", 32).get("mine"));
        // Different keys must all match; an extra server key in the current set does no harm.
        assertEquals(Tristate.UNDEFINED, resolve("world=overworld;gamemode=survival", 32).get("build"));
        assertEquals(Tristate.TRUE, resolve("world=overworld;gamemode=creative;server=x", 32).get("build"));
        // group.vip only applies with server=lobby, so vip's kit and its place in groups() appear
        // only there.
        assertEquals(Tristate.UNDEFINED, resolve("server=global", 32).get("kit"));
        PermissionCache lobby = resolve("server=lobby", 32);
        assertEquals(Tristate.TRUE, lobby.get("kit"));
        assertTrue(lobby.groups().contains("vip"));
    }

    @Test
    void contextArgumentParsing() {
        ContextSet set = ContextSet.parse(" World=The_Nether; server=lobby ,=x,bad,k=,world=the_end");
        // Keys and values are trimmed and lowercased, pairs missing either part are dropped, ','
        // and ';' both separate, keys come out sorted and values keep input order.
        assertEquals("server=lobby;world=the_nether;world=the_end", set.toString());
        assertEquals(set, ContextSet.parse(set.toString()));
        assertTrue(set.contains("WORLD", "THE_END"));
        // size counts keys, not pairs: three pairs under two keys give 2.
        assertEquals(2, set.size());
        assertTrue(ContextSet.parse("  ").isEmpty());
        assertTrue(ContextSet.parse("=;,").isEmpty());
        // Satisfied when the current set has every key with one of its values; extra keys are
        // allowed, and an empty set is satisfied by any.
        assertTrue(set.isSatisfiedBy(ContextSet.parse("server=lobby;world=the_end;gamemode=creative")));
        assertFalse(set.isSatisfiedBy(ContextSet.parse("world=the_end")));
        assertTrue(ContextSet.empty().isSatisfiedBy(set));
    }

    @Test
    void expiredNodesStopApplying(@TempDir Path dir) {
        // Expiries are seconds since the epoch, so now - 1 has already passed.
        long now = System.currentTimeMillis() / 1000;
        user.addNode(Node.of("old", true, now - 1, ContextSet.empty()));
        user.addNode(Node.of("soon", true, now + 100, ContextSet.empty()));
        group("gone", 0, "gone.perm");
        user.addNode(Node.of("group.gone", true, now - 1, ContextSet.empty()));
        PermissionCache c = resolve("", 32);
        assertEquals(Tristate.UNDEFINED, c.get("old"));
        assertEquals(Tristate.TRUE, c.get("soon"));
        assertEquals(Tristate.UNDEFINED, c.get("gone.perm"));
        // nextExpiry reports the one still pending expiry, now + 100.
        assertEquals(now + 100, c.nextExpiry());
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "/perms user Alice permission settemp fly true 2s", "/perms user Alice parent addtemp vip 2s");
            assertTrue(s.run("/perms user Alice permission check fly").contains("fly = TRUE"));
            assertTrue(s.run("/perms user Alice permission check ixbetor.chat.color").contains("= TRUE"));
            // After the wait both timed nodes have lapsed: fly and the chat color node read
            // UNDEFINED and info shows default as primary group again.
            s.run("wait 60");
            assertTrue(s.run("/perms user Alice permission check fly").contains("fly = UNDEFINED"));
            assertTrue(s.run("/perms user Alice permission check ixbetor.chat.color").contains("= UNDEFINED"));
            assertTrue(s.run("/perms user Alice info").contains("Основная группа: default"));
        }
    }
}
