package dev.ixbetor.perms.paste;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.ixbetor.perms.settings.IxbetorConfig;
import dev.ixbetor.perms.storage.Snapshot;

class SchemaValidatorTest {

    static Snapshot.GroupDto g(String name, String... parents) {
        Snapshot.GroupDto d = new Snapshot.GroupDto();
        d.name = name;
        for (String p : parents) d.nodes.add(new Snapshot.NodeDto("group." + p, true, 0, ""));
        return d;
    }

    static Snapshot snap(Snapshot.GroupDto... groups) {
        Snapshot s = new Snapshot();
        s.groups.addAll(List.of(groups));
        return s;
    }

    static String err(Snapshot s, IxbetorConfig c) {
        return String.valueOf(SchemaValidator.validate(s, c).firstError());
    }

    @Test
    void inheritanceCyclesRefusedDiamondAccepted() {
        IxbetorConfig c = new IxbetorConfig();
        assertTrue(err(snap(g("default"), g("a", "b"), g("b", "a")), c).contains("Цикл наследования"));
        assertTrue(err(snap(g("default"), g("a", "a")), c).contains("Цикл наследования"));
        assertTrue(err(snap(g("default"), g("a", "b"), g("b", "c"), g("c", "a")), c).contains("Цикл"));

        SchemaValidator.Result diamond = SchemaValidator.validate(
                snap(g("default"), g("a", "b", "c"), g("b", "c"), g("c", "default")), c);
        assertTrue(diamond.ok(), diamond.firstError());
        assertTrue(diamond.warnings.isEmpty());

        Snapshot.GroupDto back = g("b");
        back.nodes.add(new Snapshot.NodeDto("group.a", false, 0, ""));
        SchemaValidator.Result r = SchemaValidator.validate(snap(g("a", "b", "ghost"), back), c);
        assertTrue(r.ok(), r.firstError());
        assertEquals(2, r.warnings.size());
    }

    @Test
    void namesAndLimits() {
        IxbetorConfig c = new IxbetorConfig();
        assertTrue(err(snap(), c).contains("нет ни одной группы"));
        Snapshot v2 = snap(g("default"));
        v2.schema_version = 2;
        assertTrue(err(v2, c).contains("v2"));
        assertTrue(err(snap(g("default"), g("Bad Name")), c).contains("Недопустимое имя группы"));
        assertTrue(err(snap(g("default"), g("Admin"), g("admin")), c).contains("Дубликат группы: admin"));

        Snapshot.GroupDto nodes = g("default");
        nodes.nodes.add(new Snapshot.NodeDto("x".repeat(c.limits.maxNodeLength + 1), true, 0, ""));
        assertTrue(err(snap(nodes), c).contains("Слишком длинная нода"));
        nodes.nodes.set(0, new Snapshot.NodeDto("a\u0007b", true, 0, ""));
        assertTrue(err(snap(nodes), c).contains("Управляющие символы"));
        nodes.nodes.set(0, new Snapshot.NodeDto("a.b", true, -1, ""));
        assertTrue(err(snap(nodes), c).contains("Отрицательный срок"));
        nodes.nodes.set(0, new Snapshot.NodeDto("prefix.1." + "p".repeat(c.limits.maxPrefixLength + 8), true, 0, ""));
        assertTrue(err(snap(nodes), c).contains("префикс"));

        Snapshot s = snap(g("default"));
        Snapshot.UserDto u = new Snapshot.UserDto();
        u.uuid = "not-a-uuid";
        s.users.add(u);
        assertTrue(err(s, c).contains("Некорректный UUID"));
        u.uuid = "0AB0C0D0-0000-0000-0000-000000000001";
        Snapshot.UserDto twin = new Snapshot.UserDto();
        twin.uuid = u.uuid.toLowerCase();
        s.users.add(twin);
        assertTrue(err(s, c).contains("Дубликат игрока"));

        Snapshot t = snap(g("default"));
        Snapshot.TrackDto track = new Snapshot.TrackDto();
        track.name = "bad name";
        t.tracks.add(track);
        assertTrue(err(t, c).contains("Недопустимое имя трека"));

        c.limits.maxGroups = 1;
        assertTrue(err(snap(g("default"), g("a")), c).contains("Слишком много групп"));
        c.limits.maxNodesPerHolder = 1;
        assertTrue(err(snap(g("a", "b", "c")), c).contains("Слишком много нод"));
        assertTrue(SchemaValidator.validate(snap(g("a", "b")), c).ok());
    }
}
