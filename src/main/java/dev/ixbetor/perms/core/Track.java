/*
 * Keeps a named, ordered list of distinct lowercase group names and steps forward or back along
 * it. Every method lowercases its input, so lookups ignore case.
 */
package dev.ixbetor.perms.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Именованный трек: упорядоченный список групп
 * (напр. {@code default → mod → admin → owner}).
 */
public final class Track {

    private final String name;
    private final List<String> groups = new ArrayList<>();

    public Track(String name) {
        // The name is stored in lowercase; a null name throws NullPointerException.
        this.name = name.toLowerCase(Locale.ROOT);
    }

    public String name() { return name; }

    /**
     * Returns a read-only view over the live list, so later changes show through it.
     */
    public List<String> groups() { return Collections.unmodifiableList(groups); }

    public void setGroups(List<String> newGroups) {
        groups.clear();
        // Duplicates after lowercasing are dropped and the first position is kept: ["Mod", "mod",
        // "Admin"] becomes [mod, admin].
        for (String g : newGroups) {
            String lower = g.toLowerCase(Locale.ROOT);
            if (!groups.contains(lower)) groups.add(lower);
        }
    }

    public boolean append(String group) {
        String lower = group.toLowerCase(Locale.ROOT);
        if (groups.contains(lower)) return false;
        return groups.add(lower);
    }

    public boolean insert(String group, int index) {
        String lower = group.toLowerCase(Locale.ROOT);
        // Valid indexes run from 0 to size inclusive, where size appends. A duplicate or
        // out-of-range index returns false instead of throwing.
        if (groups.contains(lower) || index < 0 || index > groups.size()) return false;
        groups.add(index, lower);
        return true;
    }

    public boolean remove(String group) {
        return groups.remove(group.toLowerCase(Locale.ROOT));
    }

    public int indexOf(String group) {
        return group == null ? -1 : groups.indexOf(group.toLowerCase(Locale.ROOT));
    }

    /** Следующая группа в треке; первая — если {@code current} не на треке; null — если последняя. */
    public String next(String current) {
        int i = indexOf(current);
        // Example with [default, mod]: the next of an unknown or null group is default, and the
        // next of mod is null. An empty track gives null.
        if (i < 0) return groups.isEmpty() ? null : groups.get(0);
        return i + 1 < groups.size() ? groups.get(i + 1) : null;
    }

    /** Предыдущая группа в треке; null — если {@code current} первая/не на треке. */
    public String previous(String current) {
        int i = indexOf(current);
        // Index 0 (first) and -1 (not on track) both give null.
        return i > 0 ? groups.get(i - 1) : null;
    }
}
