/*
 * Checks a Snapshot parsed from a paste against structural rules and the configured limits, and
 * collects problems in a Result instead of throwing. validate runs its checks in a fixed order:
 * schema version, group count, group names and nodes, inheritance targets and cycles, users,
 * tracks, then tab and chat formats. Snapshot-level failures return at once; later problems are
 * all collected, so one pass can report many errors. The first group pass fills the name set that
 * the inheritance and track checks read, so it must run before them.
 */
package dev.ixbetor.perms.paste;

import dev.ixbetor.perms.settings.IxbetorConfig;
import dev.ixbetor.perms.storage.Snapshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Строгая проверка сущностей из paste.
 */
public final class SchemaValidator {

    /**
     * Names are lowercased before matching, so "Admin" passes as "admin"; only a-z, digits,
     * underscore, dot and hyphen are allowed, 1 to 64 characters.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("^[a-z0-9_.\\-]{1,64}$");
    private static final Pattern TRACK_NAME = Pattern.compile("^[a-z0-9_.\\-]{1,64}$");
    // запрещённые управляющие символы в нодах
    private static final Pattern FORBIDDEN = Pattern.compile("[\\p{Cntrl}]");

    private SchemaValidator() {}

    /**
     * Only errors make ok() false; warnings never block. firstError gives null when the error list
     * is empty.
     */
    public static final class Result {
        public final List<String> errors = new ArrayList<>();
        public final List<String> warnings = new ArrayList<>();
        public boolean ok() { return errors.isEmpty(); }
        public String firstError() { return errors.isEmpty() ? null : errors.get(0); }
    }

    /** Полная проверка снимка. */
    public static Result validate(Snapshot snap, IxbetorConfig config) {
        Result r = new Result();
        if (snap == null) {
            r.errors.add("Пустой пейлоад");
            return r;
        }
        // A zero or negative version is treated as 1 and written back into the caller's snapshot.
        if (snap.schema_version <= 0) {
            snap.schema_version = 1;
        }
        if (snap.schema_version > Snapshot.CURRENT_SCHEMA) {
            r.errors.add("Формат данных v" + snap.schema_version
                    + " новее, чем понимает мод (v" + Snapshot.CURRENT_SCHEMA + ")");
            return r;
        }
        if (snap.groups == null || snap.groups.isEmpty()) {
            r.errors.add("В конфигурации нет ни одной группы");
            return r;
        }
        // The limit is inclusive: exactly maxGroups groups passes. Null entries count toward the
        // total too.
        if (snap.groups.size() > config.limits.maxGroups) {
            r.errors.add("Слишком много групп: " + snap.groups.size()
                    + " (лимит " + config.limits.maxGroups + ")");
            return r;
        }

        Set<String> groupNames = new HashSet<>();
        boolean hasDefault = false;
        for (Snapshot.GroupDto g : snap.groups) {
            if (g == null || g.name == null) {
                r.errors.add("Группа без имени");
                continue;
            }
            // Duplicate checks use the lowercased name, so "Mod" and "mod" collide. A duplicate
            // still has its nodes validated.
            String n = g.name.toLowerCase(Locale.ROOT);
            // A rejected name is never added to groupNames, so a parent or track naming it later
            // only draws a warning.
            if (!GROUP_NAME.matcher(n).matches()) {
                r.errors.add("Недопустимое имя группы: " + g.name);
                continue;
            }
            if (!groupNames.add(n)) {
                r.errors.add("Дубликат группы: " + n);
            }
            // default is detected only by its lowercased name. If it is missing, that is a
            // warning, not an error.
            if (n.equals("default")) {
                hasDefault = true;
            }
            if (g.displayName != null && g.displayName.length() > config.limits.maxPrefixLength) {
                r.errors.add("Слишком длинное display-name у группы " + n);
            }
            validateNodes(g.nodes, "группы " + n, config, r);
        }
        if (!hasDefault) {
            r.warnings.add("В конфигурации нет группы default — она будет создана автоматически");
        }

        // inherit-ноды: существование целей + цикл наследования
        Map<String, List<String>> parents = new HashMap<>();
        for (Snapshot.GroupDto g : snap.groups) {
            if (g == null || g.name == null) {
                continue;
            }
            List<String> ps = new ArrayList<>();
            if (g.nodes != null) {
                for (Snapshot.NodeDto nd : g.nodes) {
                    if (nd == null || nd.key == null) {
                        continue;
                    }
                    String k = nd.key.toLowerCase(Locale.ROOT);
                    // Only nodes whose value is true count as inheritance. For example,
                    // "Group.Admin" set to true gives the parent "admin", while "group.admin" set
                    // to false is ignored.
                    if (k.startsWith("group.") && nd.value) {
                        String parent = k.substring("group.".length());
                        ps.add(parent);
                        // default is exempt because a missing default group is created
                        // automatically.
                        if (!groupNames.contains(parent) && !parent.equals("default")) {
                            r.warnings.add("Группа " + g.name + " наследует несуществующую "
                                    + parent);
                        }
                    }
                }
            }
            // With duplicate names, the later group overwrites the earlier one, so only its
            // parents enter cycle detection.
            parents.put(g.name.toLowerCase(Locale.ROOT), ps);
        }
        // A missing parent is only a warning, but a cycle, or a chain longer than the step budget,
        // is an error.
        String cycle = findCycle(parents, config.maxInheritanceDepth);
        if (cycle != null) {
            r.errors.add("Цикл наследования групп: " + cycle);
        }

        if (snap.users != null) {
            Set<String> uuids = new HashSet<>();
            for (Snapshot.UserDto u : snap.users) {
                if (u == null || u.uuid == null) {
                    r.errors.add("Игрок без UUID");
                    continue;
                }
                try {
                    // The parse only checks the format. The stored string is kept as written.
                    UUID.fromString(u.uuid);
                } catch (IllegalArgumentException ex) {
                    r.errors.add("Некорректный UUID: " + u.uuid);
                    continue;
                }
                // Duplicates are compared on the lowercased text, so one UUID in upper and lower
                // case counts twice.
                if (!uuids.add(u.uuid.toLowerCase(Locale.ROOT))) {
                    r.errors.add("Дубликат игрока: " + u.uuid);
                }
                // The 32-character nickname cap is fixed here and does not come from config.
                if (u.username != null && u.username.length() > 32) {
                    r.errors.add("Слишком длинный ник: " + u.username);
                }
                validateNodes(u.nodes, "игрока " + (u.username == null ? u.uuid : u.username),
                        config, r);
            }
        }

        if (snap.tracks != null) {
            for (Snapshot.TrackDto t : snap.tracks) {
                // A null track, a null name or a name that fails the pattern gets one error, and
                // its groups are then skipped.
                if (t == null || t.name == null
                        || !TRACK_NAME.matcher(t.name.toLowerCase(Locale.ROOT)).matches()) {
                    r.errors.add("Недопустимое имя трека: " + (t == null ? "null" : t.name));
                    continue;
                }
                if (t.groups != null) {
                    for (String tg : t.groups) {
                        // Unknown or null group entries only warn. A null entry appears as "null"
                        // in the message.
                        if (tg == null || !groupNames.contains(tg.toLowerCase(Locale.ROOT))) {
                            r.warnings.add("Трек " + t.name + " ссылается на неизвестную группу "
                                    + tg);
                        }
                    }
                }
            }
        }

        if (snap.tab != null) {
            // Below 50 ms the interval is raised in place. For example, 20 becomes 50 and adds a
            // warning.
            if (snap.tab.updateIntervalMillis < 50) {
                r.warnings.add("Интервал обновления таба меньше 50 мс — поднят до 50");
                snap.tab.updateIntervalMillis = 50;
            }
            if (snap.tab.nameFormat != null && snap.tab.nameFormat.length() > 512) {
                r.errors.add("Слишком длинный формат имени в табе");
            }
        }
        if (snap.chat != null && snap.chat.defaultFormat != null
                && snap.chat.defaultFormat.length() > 512) {
            r.errors.add("Слишком длинный формат чата");
        }
        return r;
    }

    private static void validateNodes(List<Snapshot.NodeDto> nodes, String owner,
                                      IxbetorConfig config, Result r) {
        if (nodes == null) {
            return;
        }
        // Over the limit, the holder gets a single error and no per-node checks run.
        if (nodes.size() > config.limits.maxNodesPerHolder) {
            r.errors.add("Слишком много нод у " + owner + ": " + nodes.size());
            return;
        }
        for (Snapshot.NodeDto nd : nodes) {
            // isBlank also rejects keys made only of whitespace.
            if (nd == null || nd.key == null || nd.key.isBlank()) {
                r.errors.add("Пустая нода у " + owner);
                continue;
            }
            if (nd.key.length() > config.limits.maxNodeLength) {
                r.errors.add("Слишком длинная нода у " + owner + ": "
                        + nd.key.substring(0, Math.min(40, nd.key.length())) + "…");
                continue;
            }
            if (FORBIDDEN.matcher(nd.key).find()) {
                r.errors.add("Управляющие символы в ноде у " + owner);
                continue;
            }
            // Zero is allowed. A negative expiry is reported, but the remaining checks on that
            // node still run.
            if (nd.expiry < 0) {
                r.errors.add("Отрицательный срок действия ноды у " + owner);
            }
            String lk = nd.key.toLowerCase(Locale.ROOT);
            // The whole key is measured, "prefix." included, with 16 characters allowed over
            // maxPrefixLength. For example, a limit of 32 allows keys up to 48 characters.
            if ((lk.startsWith("prefix.") || lk.startsWith("suffix."))
                    && nd.key.length() > config.limits.maxPrefixLength + 16) {
                r.errors.add("Слишком длинный префикс/суффикс у " + owner);
            }
            if (nd.contexts != null && nd.contexts.length() > 512) {
                r.errors.add("Слишком длинный набор контекстов у " + owner);
            }
        }
    }

    /** Обход родителей от каждой группы; возвращает цепочку цикла или null. */
    private static String findCycle(Map<String, List<String>> parents, int maxDepth) {
        // Every group is tried as a start, and each start has its own visited set, so a cycle is
        // found from any of its members.
        for (String start : parents.keySet()) {
            // итеративный DFS
            Set<String> gray = new HashSet<>();
            Deque<String> stack = new ArrayDeque<>();
            stack.push(start);
            int steps = 0;
            while (!stack.isEmpty()) {
                String node = stack.pop();
                // The budget counts pops, not chain length. For example, maxDepth 10 allows 640
                // pops before the walk gives up and reports an over-deep chain.
                if (++steps > maxDepth * 64) {
                    return start + " → … (слишком глубокая цепочка)";
                }
                // A group reached twice by another path (a diamond) is walked once; only a path
                // back to the start is a cycle.
                if (!gray.add(node)) continue;
                for (String p : parents.getOrDefault(node, List.of())) {
                    // The reported chain names only the start and the group that points back to
                    // it. For example, a→b→c→a found from a gives "a → c → a".
                    if (p.equals(start)) {
                        return start + " → " + node + " → " + start;
                    }
                    stack.push(p);
                }
            }
        }
        // Null means no start reached itself within the step budget.
        return null;
    }
}
