/*
 * Keeps groups and tracks in concurrent maps keyed by lower-case name, and users keyed by UUID,
 * plus a lower-case username index that userOrCreate, putUser and removeUser keep in step. A
 * version counter that starts at 1 and only grows lets cached permission snapshots detect changes:
 * bumpVersion raises it, and PermissionCache.isStale compares against it. wouldCreateCycle walks
 * the existing positive inheritance nodes to reject a parent link that would loop back to the
 * child.
 */
package dev.ixbetor.perms.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Единое хранилище всех данных плагина: группы, пользователи, трэки.
 * <p>
 * Версия данных поднимается через {@link #bumpVersion()}; по её расхождению
 * кэш разрешений узнаёт, что устарел.
 */
public final class PermsData {

    /** Версия данных. Растёт на каждое изменение, сигнализирует кэшу о протухании. */
    private final AtomicLong version = new AtomicLong(1L);

    /** Все группы по имени (нижний регистр). */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    /** Все пользователи по UUID. */
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    /** Все трэки по имени (нижний регистр). */
    private final Map<String, Track> tracks = new ConcurrentHashMap<>();

    /** Индекс username (нижний регистр) → uuid. */
    private final Map<String, UUID> nameIndex = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ version

    public long version() {
        return version.get();
    }

    public long bumpVersion() {
        // Returns the new value; for example, the first bump after construction gives 2.
        return version.incrementAndGet();
    }

    // ------------------------------------------------------------------ groups

    public Group group(String name) {
        return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT));
    }

    public Group groupOrCreate(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), Group::new);
    }

    public boolean groupExists(String name) {
        return name != null && groups.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public Group removeGroup(String name) {
        return groups.remove(name.toLowerCase(Locale.ROOT));
    }

    /** Кладёт готовую группу, заменяя существующую. */
    public void putGroup(Group group) {
        // Keyed by group.name() as it stands, while lookups lower-case their argument, so name()
        // must already be lower-case for group() to find the group.
        groups.put(group.name(), group);
    }

    public Map<String, Group> groups() {
        return groups;
    }

    /** Группы, упорядоченные по убыванию веса, затем по имени. */
    public List<Group> groupsByWeight() {
        List<Group> list = new ArrayList<>(groups.values());
        // Sorts by descending weight, then by name; for example admin 100, vip 10 and helper 10
        // give admin, helper, vip.
        list.sort(Comparator.comparingInt(Group::weight).reversed().thenComparing(Group::name));
        return list;
    }

    public Group defaultGroup() {
        // Creates the group if it is missing, so this never returns null.
        return groupOrCreate("default");
    }

    // ------------------------------------------------------------------- users

    public User user(UUID uuid) {
        return users.get(uuid);
    }

    /**
     * Возвращает пользователя, создавая его при первом обращении.
     * Свежесозданный пользователь сразу состоит в группе {@code default}.
     */
    public User userOrCreate(UUID uuid, String username) {
        // Only a newly created user receives the default inheritance node; an existing user is
        // returned unchanged.
        User user = users.computeIfAbsent(uuid, id -> {
            User u = new User(id, username);
            u.addNode(Node.inheritance("default"));
            return u;
        });

        // A null username keeps the stored name. A new one moves the index, so renaming Steve to
        // Alex removes the steve key and adds alex.
        if (username != null && !username.equals(user.username())) {
            String old = user.username();
            if (old != null) {
                nameIndex.remove(old.toLowerCase(Locale.ROOT));
            }
            user.setUsername(username);
        }
        if (user.username() != null) {
            // Written on every call, even when the name did not change, so an entry lost from the
            // index is restored; if another user held the same name, the index now points here.
            nameIndex.put(user.username().toLowerCase(Locale.ROOT), uuid);
        }
        return user;
    }

    public User userByName(String name) {
        if (name == null) return null;
        UUID uuid = nameIndex.get(name.toLowerCase(Locale.ROOT));
        // The index can name a UUID that has no user, and in that case the result is null.
        return uuid == null ? null : users.get(uuid);
    }

    public void putUser(User user) {
        users.put(user.uuid(), user);
        if (user.username() != null) {
            nameIndex.put(user.username().toLowerCase(Locale.ROOT), user.uuid());
        }
    }

    public User removeUser(UUID uuid) {
        User u = users.remove(uuid);
        if (u != null && u.username() != null) {
            nameIndex.remove(u.username().toLowerCase(Locale.ROOT));
        }
        return u;
    }

    public Map<UUID, User> users() {
        return users;
    }

    public Map<String, UUID> nameIndex() {
        return nameIndex;
    }

    // ------------------------------------------------------------------ tracks

    public Track track(String name) {
        return name == null ? null : tracks.get(name.toLowerCase(Locale.ROOT));
    }

    public Track trackOrCreate(String name) {
        return tracks.computeIfAbsent(name.toLowerCase(Locale.ROOT), Track::new);
    }

    public Track removeTrack(String name) {
        return tracks.remove(name.toLowerCase(Locale.ROOT));
    }

    public void putTrack(Track track) {
        tracks.put(track.name(), track);
    }

    public Map<String, Track> tracks() {
        return tracks;
    }

    // ----------------------------------------------------------------- служебные

    /** Полная очистка всех данных. */
    public void clear() {
        groups.clear();
        users.clear();
        tracks.clear();
        // The version is not reset or bumped, so cached snapshots do not become stale from clear
        // alone.
        nameIndex.clear();
    }

    /**
     * Проверка, не создаст ли добавление наследования {@code child -> parent} цикл.
     * Обход BFS по уже существующим связям.
     */
    public boolean wouldCreateCycle(String child, String parent) {
        String childLower = child.toLowerCase(Locale.ROOT);
        String parentLower = parent.toLowerCase(Locale.ROOT);
        if (childLower.equals(parentLower)) {
            // A group inheriting itself is the shortest cycle.
            return true;
        }

        ArrayDeque<String> queue = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        // The search starts at the proposed parent; reaching the child means the child is already
        // an ancestor of the parent. For example, if admin inherits mod, the call (mod, admin)
        // goes admin to mod and returns true.
        queue.add(parentLower);

        while (!queue.isEmpty()) {
            String current = queue.poll();
            // The seen set ends loops that already exist in the data, so the walk stops.
            if (!seen.add(current)) continue;
            if (current.equals(childLower)) return true;

            Group g = group(current);
            // Inheritance pointing at a group that does not exist is a dead end, not an error.
            if (g == null) continue;
            for (Node n : g.nodes()) {
                // Negated inheritance is skipped, while context and expiry are ignored, so links
                // that apply only in different contexts still count as a cycle.
                if (n.type() == NodeType.INHERITANCE && n.value()) {
                    queue.add(n.inheritedGroup());
                }
            }
        }
        return false;
    }
}
