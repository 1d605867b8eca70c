/*
 * Builds a user's PermissionCache for one active context set by walking the group inheritance
 * graph breadth-first, starting from the user's own nodes. applyHolder folds each holder's nodes
 * into shared maps and prefix/suffix trackers, and each holder carries a numeric priority; a
 * higher priority wins. The user is applied first. Groups reached through inheritance nodes are
 * queued with a depth, and each gets priority effective weight × 1000 − depth. After the walk the
 * maps are frozen into the cache, together with the sorted group names, the chosen primary group
 * and the earliest expiry seen.
 */
package dev.ixbetor.perms.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Собирает {@link PermissionCache} для юзера в заданном контексте. Обходит BFS
 * по дереву наследования (parent'ы — это {@link NodeType#INHERITANCE} узлы), вычисляет
 * приоритет каждого холдера и сливает узлы: побеждает значение с наибольшим приоритетом
 * (при равенстве — запрет); для чат-мета — узел с наибольшим весом мета, затем приоритетом холдера.
 */
public final class Resolver {

    /** Приоритет личных узлов юзера — выше приоритета групп при обычных весах. */
    private static final long USER_PRIORITY = 1L << 40;

    private Resolver() {}

    /**
     * One merged entry: a tristate value for permissions or a text for meta, plus the priority of
     * the holder that supplied it, which later offers must beat.
     */
    private record Candidate(Tristate value, String text, long priority) {
        static Candidate ofValue(Tristate v, long p) { return new Candidate(v, null, p); }
        static Candidate ofText(String t, long p) { return new Candidate(Tristate.UNDEFINED, t, p); }
    }

    /**
     * Tracks the best prefix or suffix seen so far. It starts below any real weight, so the first
     * non-null offer wins, and it stays "" when nothing is offered.
     */
    private static final class ChatMetaBest {
        private int metaWeight = Integer.MIN_VALUE;
        private long holderPriority = Long.MIN_VALUE;
        private String text = "";

        void offer(int weight, long priority, String value) {
            if (value == null) return;
            // Meta weight decides first, and holder priority decides only on equal weight. The
            // comparisons are strict, so an earlier offer keeps a full tie; the user is offered
            // before any group.
            if (weight > metaWeight || (weight == metaWeight && priority > holderPriority)) {
                metaWeight = weight;
                holderPriority = priority;
                text = value;
            }
        }
    }

    public static PermissionCache resolve(PermsData data, User user, ContextSet active, int maxInheritanceDepth) {
        // now is in epoch seconds, the scale compared against node expiries. nextExpiry is a
        // one-element array so applyHolder can lower it in place.
        long now = System.currentTimeMillis() / 1000L;
        long[] nextExpiry = {Long.MAX_VALUE};

        Map<String, Candidate> perms = new HashMap<>();
        Map<String, Candidate> metaValues = new HashMap<>();
        ChatMetaBest bestPrefix = new ChatMetaBest();
        ChatMetaBest bestSuffix = new ChatMetaBest();

        // Прямые родители юзера — для выбора первичной группы.
        List<String> directParents = new ArrayList<>();
        for (Node n : user.nodes()) {
            // Only enabled, unexpired inheritance nodes whose contexts fit the active set count
            // here. Names are kept as written and are used only for the primary group choice
            // below.
            if (n.type() == NodeType.INHERITANCE && n.value() && !n.isExpired(now) && n.contexts().isSatisfiedBy(active)) {
                directParents.add(n.inheritedGroup());
            }
        }

        // BFS. Личные узлы кладём с самым высоким приоритетом — личное переопределяет группы.
        Map<String, Integer> groupDepth = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        // The user is applied first with the fixed priority 1,099,511,627,776, and the user's
        // parents enter the queue at depth 0.
        applyHolder(user, USER_PRIORITY, active, now, perms, metaValues, bestPrefix, bestSuffix, nextExpiry,
                parent -> enqueue(groupDepth, queue, parent, 0));

        // guard caps processed groups at 10,000. It grows only for groups within the depth limit;
        // once exceeded, the rest of the queue is drained without applying anything.
        int guard = 0;
        while (!queue.isEmpty()) {
            String groupName = queue.poll();
            int depth = groupDepth.getOrDefault(groupName, 0);
            // A group past maxInheritanceDepth is not applied, so its own parents are never
            // queued.
            if (depth > maxInheritanceDepth || ++guard > 10_000) continue;
            Group group = data.group(groupName);
            // A name with no stored group is skipped here but stays in groupDepth; it drops out
            // again when the group list is built.
            if (group == null) continue;
            // Глубже = ниже в цепочке = ниже приоритет; weight масштабирует его вверх.
            long priority = effectiveWeight(group, active, now) * 1000L - depth;
            int childDepth = depth + 1;
            applyHolder(group, priority, active, now, perms, metaValues, bestPrefix, bestSuffix, nextExpiry,
                    parent -> enqueue(groupDepth, queue, parent, childDepth));
        }

        // Фолбэк: нет групп вовсе → "default", если она существует.
        if (groupDepth.isEmpty()) {
            // This is reached only when the user had no applicable inheritance node. The default
            // group uses its base weight rather than effectiveWeight, and the no-op sink ignores
            // its parents.
            Group def = data.group("default");
            if (def != null) {
                groupDepth.put("default", 0);
                applyHolder(def, def.weight() * 1000L, active, now, perms, metaValues, bestPrefix, bestSuffix,
                        nextExpiry, parent -> {});
            }
        }

        // --- Сборка кэша ---
        Map<String, Tristate> resolvedPerms = new HashMap<>(perms.size() * 2);
        perms.forEach((k, v) -> resolvedPerms.put(k, v.value));

        Map<String, String> meta = new LinkedHashMap<>();
        metaValues.forEach((k, v) -> meta.put(k, v.text));

        List<Group> resolvedGroups = new ArrayList<>();
        for (String name : groupDepth.keySet()) {
            Group g = data.group(name);
            if (g != null) resolvedGroups.add(g);
        }
        // Sorted heaviest base weight first, with ties broken by name, so index 0 serves as the
        // fallback primary.
        resolvedGroups.sort(Comparator.comparingInt(Group::weight).reversed().thenComparing(Group::name));
        List<String> groupNames = new ArrayList<>(resolvedGroups.size());
        for (Group g : resolvedGroups) groupNames.add(g.name());

        // Первичная группа: самый высокий вес среди прямых родителей юзера
        // > сохранённая у юзера, если она среди разрешённых > лучшая из разрешённых > "default".
        String primary = null;
        int bestWeight = Integer.MIN_VALUE;
        // Picks the highest base weight among direct parents; on equal weights the first one
        // listed keeps the spot. Names without a stored group are ignored.
        for (String name : directParents) {
            Group candidate = data.group(name);
            if (candidate != null && candidate.weight() > bestWeight) {
                bestWeight = candidate.weight();
                primary = candidate.name();
            }
        }
        if (primary == null) {
            String stored = user.primaryGroup();
            // The stored primary is used only if it was among the resolved groups. Otherwise the
            // heaviest resolved group is used, or "default" when none resolved.
            primary = (stored != null && groupNames.contains(stored)) ? stored
                    : (groupNames.isEmpty() ? "default" : groupNames.get(0));
        }
        Group primaryGroup = data.group(primary);
        // The weight is 0 when the chosen primary has no stored group, for example the "default"
        // fallback when that group does not exist.
        int weight = primaryGroup == null ? 0 : primaryGroup.weight();

        // nextExpiry[0] stays Long.MAX_VALUE when no applied node has an expiry.
        return new PermissionCache(
                Collections.unmodifiableMap(resolvedPerms),
                bestPrefix.text, bestSuffix.text,
                Collections.unmodifiableMap(meta),
                Collections.unmodifiableList(groupNames),
                primary, weight, active, nextExpiry[0], data.version());
    }

    /**
     * Names are keyed in lowercase. A name already recorded at the same or a smaller depth is not
     * queued again, which stops inheritance cycles and repeat visits.
     */
    private static void enqueue(Map<String, Integer> depths, Deque<String> queue, String name, int depth) {
        if (name == null) return;
        String lower = name.toLowerCase(Locale.ROOT);
        Integer existing = depths.get(lower);
        if (existing != null && existing <= depth) return;
        depths.put(lower, depth);
        queue.add(lower);
    }

    /**
     * Base weight is raised to the largest active WEIGHT node value and is never lowered. Example:
     * base 10 with active weight nodes 5 and 40 gives 40.
     */
    private static int effectiveWeight(Group group, ContextSet active, long now) {
        int weight = group.weight();
        for (Node n : group.nodes()) {
            if (n.type() == NodeType.WEIGHT && n.value() && !n.isExpired(now) && n.contexts().isSatisfiedBy(active)) {
                weight = Math.max(weight, n.weightValue());
            }
        }
        return weight;
    }

    private static void applyHolder(
            PermissionHolder holder, long priority, ContextSet active, long now,
            Map<String, Candidate> perms, Map<String, Candidate> metaValues,
            ChatMetaBest bestPrefix, ChatMetaBest bestSuffix, long[] nextExpiry,
            Consumer<String> inheritSink) {
        for (Node node : holder.nodes()) {
            // Expired nodes and nodes outside the active context are ignored entirely, including
            // for expiry tracking.
            if (node.isExpired(now) || !node.contexts().isSatisfiedBy(active)) continue;
            // Any applied node with an expiry, whatever its type or value, can lower the cache's
            // next expiry.
            if (node.hasExpiry() && node.expiry() < nextExpiry[0]) nextExpiry[0] = node.expiry();

            switch (node.type()) {
                case INHERITANCE -> { if (node.value()) inheritSink.accept(node.inheritedGroup()); }
                case PREFIX -> { if (node.value()) bestPrefix.offer(node.chatMetaPriority(), priority, node.chatMetaValue()); }
                case SUFFIX -> { if (node.value()) bestSuffix.offer(node.chatMetaPriority(), priority, node.chatMetaValue()); }
                case META -> {
                    if (node.value()) {
                        String key = node.metaKey();
                        // This break leaves the switch, so a meta node without a key is skipped.
                        if (key == null) break;
                        Candidate existing = metaValues.get(key);
                        // Only a strictly higher priority replaces a value; on a tie, the holder
                        // applied earlier keeps its meta value.
                        if (existing == null || priority > existing.priority) {
                            metaValues.put(key, Candidate.ofText(node.metaValue(), priority));
                        }
                    }
                }
                // WEIGHT обработан в effectiveWeight; DISPLAY_NAME здесь не участвует.
                case WEIGHT, DISPLAY_NAME -> {}
                default -> {
                    // Every remaining node type is treated as a permission keyed by node.key().
                    String key = node.key();
                    Candidate existing = perms.get(key);
                    Tristate value = Tristate.of(node.value());
                    // At equal priority FALSE replaces the existing value, so a deny beats an
                    // allow from holders with the same priority, for example two weight-50 groups
                    // both at depth 1.
                    if (existing == null || priority > existing.priority
                            || (priority == existing.priority && value == Tristate.FALSE)) {
                        perms.put(key, Candidate.ofValue(value, priority));
                    }
                }
            }
        }
    }
}
