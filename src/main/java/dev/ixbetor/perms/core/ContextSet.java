/*
 * Holds context requirements in a form that cannot change: each lowercased key maps to one or more
 * lowercased values. Builder collects pairs into a sorted TreeMap, and build copies them into
 * unmodifiable sets, so a built set stays fixed and its hash can be cached. parse reads the same
 * "key=value;key=value" form that toString writes. isSatisfiedBy treats every key as required and
 * the values under one key as alternatives.
 */
package dev.ixbetor.perms.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ContextSet {

    /**
     * The one shared instance that empty, parse and build return for an empty result.
     */
    private static final ContextSet EMPTY = new ContextSet(Collections.emptyNavigableMap());

    private final Map<String, Set<String>> map;
    private final int hash;

    private ContextSet(Map<String, Set<String>> map) {
        this.map = map;
        // Computed once, since the map cannot change after construction.
        this.hash = map.hashCode();
    }

    public static ContextSet empty() {
        return EMPTY;
    }

    public static ContextSet of(String key, String value) {
        return builder().add(key, value).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ContextSet parse(String raw) {
        if (raw == null || raw.isBlank()) return EMPTY;
        Builder b = builder();
        // Parts are split on ';' or ','; for example "server=lobby, world=Nether" gives
        // server=[lobby] and world=[nether].
        for (String part : raw.split("[;,]")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) continue;
            int eq = trimmed.indexOf('=');
            // Skips a part with no '=', an empty key ("=x") or an empty value ("k="); any later
            // '=' stays in the value.
            if (eq <= 0 || eq == trimmed.length() - 1) continue;
            b.add(trimmed.substring(0, eq), trimmed.substring(eq + 1));
        }
        return b.build();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public Set<String> values(String key) {
        // Keys are stored lowercased, so the lookup lowercases too; a missing key gives an empty
        // set, never null.
        Set<String> v = map.get(key.toLowerCase(Locale.ROOT));
        return v == null ? Collections.emptySet() : v;
    }

    public boolean contains(String key, String value) {
        return values(key).contains(value.toLowerCase(Locale.ROOT));
    }

    public Map<String, Set<String>> asMap() {
        return map;
    }

    public boolean isSatisfiedBy(ContextSet active) {
        // No requirements means any active set matches, including an empty one.
        if (map.isEmpty()) return true;
        for (Map.Entry<String, Set<String>> e : map.entrySet()) {
            // Active keys were lowercased by the builder, so a plain get matches. Example:
            // required server=[lobby,hub] matches active server=[hub], but adding required
            // world=[end] fails unless the active set has world=end.
            Set<String> activeValues = active.map.get(e.getKey());
            if (activeValues == null) return false;
            boolean any = false;
            for (String required : e.getValue()) {
                if (activeValues.contains(required)) {
                    any = true;
                    break;
                }
            }
            if (!any) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        if (map.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Set<String>> e : map.entrySet()) {
            for (String v : e.getValue()) {
                // Writes one key=value pair per value, joined by ';', with keys in sorted order,
                // which is the form parse accepts.
                if (sb.length() > 0) sb.append(';');
                sb.append(e.getKey()).append('=').append(v);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof ContextSet other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    public static final class Builder {
        private final Map<String, Set<String>> map = new TreeMap<>();

        public Builder add(String key, String value) {
            // A null key or value, or one that is blank after trimming, is dropped without error
            // so the chain of calls goes on.
            if (key == null || value == null) return this;
            String k = key.trim().toLowerCase(Locale.ROOT);
            String v = value.trim().toLowerCase(Locale.ROOT);
            if (k.isEmpty() || v.isEmpty()) return this;
            // LinkedHashSet drops duplicate values and keeps their insertion order.
            map.computeIfAbsent(k, x -> new LinkedHashSet<>()).add(v);
            return this;
        }

        public Builder addAll(ContextSet other) {
            other.map.forEach((k, vs) -> vs.forEach(v -> add(k, v)));
            return this;
        }

        public ContextSet build() {
            if (map.isEmpty()) return EMPTY;
            Map<String, Set<String>> copy = new TreeMap<>();
            // Copies each set so that later add calls on this builder do not change instances it
            // has already built.
            map.forEach((k, v) -> copy.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));
            return new ContextSet(Collections.unmodifiableMap(copy));
        }
    }
}
