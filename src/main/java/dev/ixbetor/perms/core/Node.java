package dev.ixbetor.perms.core;

import java.util.Locale;
import java.util.Objects;

public final class Node implements Comparable<Node> {

    /** Срок «навсегда». */
    public static final long NO_EXPIRY = 0L;

    private final String key;
    private final boolean value;
    /** Unix-время в секундах; 0 = без срока. */
    private final long expiry;
    private final ContextSet contexts;
    private final NodeType type;

    private Node(String key, boolean value, long expiry, ContextSet contexts) {
        this.key = key;
        this.value = value;
        this.expiry = expiry;
        this.contexts = contexts == null ? ContextSet.empty() : contexts;
        this.type = detectType(key);
    }

    public static Node of(String key, boolean value) {
        return of(key, value, NO_EXPIRY, ContextSet.empty());
    }

    public static Node of(String key, boolean value, long expiry, ContextSet contexts) {
        String normalized = normalizeKey(key);
        return new Node(normalized, value, expiry <= 0L ? NO_EXPIRY : expiry, contexts);
    }

    /** Парсит «key» / «-key» (запрет). */
    public static Node parse(String raw, long expiry, ContextSet contexts) {
        String s = raw.trim();
        boolean value = true;
        if (s.startsWith("-")) {
            value = false;
            s = s.substring(1);
        }
        return of(s, value, expiry, contexts);
    }

    public static Node inheritance(String groupName) {
        return of("group." + groupName.toLowerCase(Locale.ROOT), true);
    }

    public static Node prefix(int weight, String text) {
        return of("prefix." + weight + "." + text, true);
    }

    public static Node suffix(int weight, String text) {
        return of("suffix." + weight + "." + text, true);
    }

    public static Node meta(String key, String value) {
        // Dots inside the key are escaped, so a key such as a Forge node name stays whole.
        return of("meta." + key.replace(".", "\\.") + "." + value, true);
    }

    /** Ключ прав — в нижнем регистре, кроме meta/prefix/suffix/displayname (там регистр важен). */
    private static String normalizeKey(String key) {
        String k = key.trim();
        String lower = k.toLowerCase(Locale.ROOT);
        if (lower.startsWith("prefix.") || lower.startsWith("suffix.")
                || lower.startsWith("meta.") || lower.startsWith("displayname.")) {
            return key.stripLeading();
        }
        return lower;
    }

    private static NodeType detectType(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.startsWith("group.")) return NodeType.INHERITANCE;
        if (lower.startsWith("prefix.")) return NodeType.PREFIX;
        if (lower.startsWith("suffix.")) return NodeType.SUFFIX;
        if (lower.startsWith("meta.")) return NodeType.META;
        if (lower.startsWith("displayname.")) return NodeType.DISPLAY_NAME;
        if (lower.startsWith("weight.")) return NodeType.WEIGHT;
        return NodeType.PERMISSION;
    }

    public String key() {
        return key;
    }

    public boolean value() {
        return value;
    }

    public long expiry() {
        return expiry;
    }

    public boolean hasExpiry() {
        return expiry != NO_EXPIRY;
    }

    public boolean isExpired(long nowSeconds) {
        return expiry != NO_EXPIRY && expiry <= nowSeconds;
    }

    public ContextSet contexts() {
        return contexts;
    }

    public NodeType type() {
        return type;
    }

    public String inheritedGroup() {
        return type == NodeType.INHERITANCE ? key.substring("group.".length()) : null;
    }

    public int chatMetaPriority() {
        if (!type.isChatMeta()) return 0;
        String[] parts = splitLimit(key, 3);
        if (parts.length < 3) return 0;
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String chatMetaValue() {
        if (!type.isChatMeta()) return null;
        String[] parts = splitLimit(key, 3);
        return parts.length < 3 ? "" : parts[2];
    }

    public String metaKey() {
        if (type != NodeType.META) return null;
        String[] parts = key.split(META_SPLIT, 3);
        return parts.length < 2 ? null : parts[1].replace("\\.", ".").toLowerCase(Locale.ROOT);
    }

    public String metaValue() {
        if (type != NodeType.META) return null;
        String[] parts = key.split(META_SPLIT, 3);
        return parts.length < 3 ? "" : parts[2];
    }

    public String displayNameValue() {
        return type == NodeType.DISPLAY_NAME ? key.substring("displayname.".length()) : null;
    }

    public int weightValue() {
        if (type != NodeType.WEIGHT) return 0;
        try {
            return Integer.parseInt(key.substring("weight.".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A dot that no backslash escapes: meta keys may hold escaped dots. */
    private static final String META_SPLIT = "(?<!\\\\)\\.";

    private static String[] splitLimit(String s, int limit) {
        return s.split("\\.", limit);
    }

    public String identityKey() {
        return key + "\u0000" + contexts;
    }

    public Node withValue(boolean newValue) {
        return new Node(key, newValue, expiry, contexts);
    }

    public Node withExpiry(long newExpiry) {
        return new Node(key, value, newExpiry <= 0L ? NO_EXPIRY : newExpiry, contexts);
    }

    public Node withContexts(ContextSet newContexts) {
        return new Node(key, value, expiry, newContexts);
    }

    @Override
    public int compareTo(Node o) {
        int c = key.compareToIgnoreCase(o.key);
        if (c != 0) return c;
        return contexts.toString().compareTo(o.contexts.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof Node n
                && value == n.value
                && expiry == n.expiry
                && key.equals(n.key)
                && contexts.equals(n.contexts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, expiry, contexts);
    }

    @Override
    public String toString() {
        return (value ? "" : "-") + key
                + (hasExpiry() ? " (до " + expiry + ")" : "")
                + (contexts.isEmpty() ? "" : " {" + contexts + "}");
    }
}
