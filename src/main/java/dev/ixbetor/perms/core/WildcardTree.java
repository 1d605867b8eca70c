/*
 * Stores permission nodes as a trie of lowercase, dot-separated segments, where each vertex is
 * keyed by one segment and is marked terminal where an inserted node ends. insert walks or creates
 * child vertices, while find walks only existing ones and skips * segments. size, flatten and
 * render recurse over children, which a TreeMap keeps in alphabetical order.
 */
package dev.ixbetor.perms.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Дерево узлов прав по сегментам, разделённым точкой: каждый сегмент встречается одним поддеревом,
 * терминальные вершины отмечают вставленные узлы.
 */
public final class WildcardTree {

    private final String segment;
    private final Map<String, WildcardTree> children = new TreeMap<>();
    /**
     * true only where an inserted node ends; inner vertices created as path steps stay false.
     */
    private boolean terminal;

    public WildcardTree() { this(""); }

    private WildcardTree(String segment) { this.segment = segment; }

    public void insert(String node) {
        if (node == null || node.isEmpty()) return;
        WildcardTree current = this;
        for (String part : node.toLowerCase(Locale.ROOT).split("\\.")) {
            // Empty segments are skipped, so "a..b" and "a.b." land on the same vertex, and a
            // string made only of dots marks the root itself.
            if (part.isEmpty()) continue;
            current = current.children.computeIfAbsent(part, WildcardTree::new);
        }
        current.terminal = true;
    }

    public void insertAll(Collection<String> nodes) {
        nodes.forEach(this::insert);
    }

    /** Узел по пути {@code path} (сегменты {@code *} пропускаются), корень для пустого пути, или null. */
    public WildcardTree find(String path) {
        if (path == null || path.isBlank()) return this;
        WildcardTree current = this;
        for (String part : path.toLowerCase(Locale.ROOT).split("\\.")) {
            // Example: "a.*.b" resolves like "a.b". A missing segment returns null, and a blank
            // path returns this vertex.
            if (part.isEmpty() || part.equals("*")) continue;
            current = current.children.get(part);
            if (current == null) return null;
        }
        return current;
    }

    public String segment() { return segment; }

    public boolean isTerminal() { return terminal; }

    /**
     * Returns the live map, so callers can change the tree through it.
     */
    public Map<String, WildcardTree> children() { return children; }

    public int size() {
        // Counts terminal vertices in this subtree, including this one.
        int total = terminal ? 1 : 0;
        for (WildcardTree c : children.values()) total += c.size();
        return total;
    }

    /** Все терминальные пути поддерева. */
    public List<String> flatten(String prefix) {
        List<String> out = new ArrayList<>();
        collect(prefix, out);
        return out;
    }

    private void collect(String prefix, List<String> out) {
        // The root's own mark is listed only under a non-empty prefix. For example, a.b and a.c
        // give [a.b, a.c] from prefix "", or [x.a.b, x.a.c] from "x".
        if (terminal && !prefix.isEmpty()) out.add(prefix);
        children.forEach((name, child) ->
                child.collect(prefix.isEmpty() ? name : prefix + "." + name, out));
    }

    /** Текстовый рендер дерева: один сегмент на строку, ограниченная высота. */
    public List<String> render(String rootLabel, int maxLines) {
        List<String> lines = new ArrayList<>();
        lines.add(rootLabel);
        renderChildren(this, "", lines, maxLines);
        return lines;
    }

    private static void renderChildren(WildcardTree node, String indent, List<String> lines, int maxLines) {
        int i = 0, total = node.children.size();
        for (var e : node.children.entrySet()) {
            // The limit is checked before each child line; once it is reached, a truncation line
            // is added and this level stops.
            if (lines.size() >= maxLines) { lines.add(indent + "… (обрезано)"); return; }
            boolean last = ++i == total;
            lines.add(indent + (last ? "└─ " : "├─ ") + e.getKey()
                    + (e.getValue().terminal ? "" : " …"));
            // Children of a last entry are indented with spaces, and others keep the vertical bar.
            renderChildren(e.getValue(), indent + (last ? "   " : "│  "), lines, maxLines);
        }
    }
}
