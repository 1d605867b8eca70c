package dev.ixbetor.perms.display;

import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Tristate;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.TabSettings;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/**
 * Produces the sort key that determines a player's tab-list order; lower keys sort first.
 * Rules are applied in order and their outputs are concatenated, up to 12 characters.
 *
 * <p>Supported rules:
 *
 * <ul>
 *   <li>{@code GROUP_WEIGHT} — descending group weight (higher weight sorts first).</li>
 *   <li>{@code GROUPS:group1,group2,...} — earlier groups in the list are higher priority.</li>
 *   <li>{@code PERMISSION:prefix} — {@code prefix<N>} where N is 0..99; lower N sorts
 *       first. A comma-separated list of nodes is checked in order instead.</li>
 *   <li>{@code PLACEHOLDER:%placeholder%} — sorted a→z by the resolved value.</li>
 *   <li>{@code NICK_ALPHABET} — sorted a→z by name.</li>
 * </ul>
 */
public final class SortingEngine {

    private SortingEngine() {
    }

    public static String sortKey(ServerPlayer player, TabSettings settings) {
        PermissionEngine engine = PermissionEngine.get();
        PermissionCache cache = engine == null ? null : engine.cache(player);
        StringBuilder key = new StringBuilder(16);
        List<String> rules = settings.sorting == null || settings.sorting.isEmpty()
                ? List.of("GROUP_WEIGHT") : settings.sorting;

        for (String rule : rules) {
            if (rule == null || rule.isBlank()) continue;
            String name = rule;
            String args = "";
            int colon = rule.indexOf(':');
            // colon > 0 means a rule starting with ':' keeps the whole text as its name. That
            // matches no case and adds nothing.
            if (colon > 0) {
                name = rule.substring(0, colon);
                args = rule.substring(colon + 1);
            }
            switch (name.trim().toUpperCase(Locale.ROOT)) {
                case "GROUP_WEIGHT" -> key.append(weightRule(cache));
                case "GROUPS" -> key.append(groupsRule(cache, args));
                case "PERMISSION", "PERMISSIONS" -> key.append(permissionRule(player, cache, args));
                case "PLACEHOLDER", "PLACEHOLDER_A_TO_Z" -> key.append(placeholderRule(player, args));
                case "NICK_ALPHABET" -> key.append(nickRule(player));
                default -> {}
            }
            // Stop once the key has reached its maximum length.
            if (key.length() >= 12) break;
        }
        // Only unrecognised rule names add nothing. This fallback keeps the key from ever being
        // empty.
        if (key.length() == 0) key.append(weightRule(cache));
        // Example: GROUP_WEIGHT (3) + PLACEHOLDER (4) + NICK_ALPHABET (6) = 13 characters, cut to
        // 12.
        return key.length() > 12 ? key.substring(0, 12) : key.toString();
    }

    private static String weightRule(PermissionCache cache) {
        int weight = cache == null ? 0 : cache.weight();
        // Example: weight 100 gives rank 900, shown as "900". A weight of 1000 or more gives
        // "000"; a weight of 1 or less gives "999".
        int rank = Math.max(0, Math.min(999, 1000 - weight)); // higher weight → lower rank → first
        return String.format(Locale.ROOT, "%03d", rank);
    }

    private static String groupsRule(PermissionCache cache, String args) {
        if (cache == null || args.isBlank()) return "999";
        String[] order = args.split(",");
        String primary = cache.primaryGroup();
        for (int i = 0; i < order.length; i++) {
            String candidate = order[i].trim().toLowerCase(Locale.ROOT);
            // Candidates are lowercased first, so a group only matches when primaryGroup() or
            // groups() holds it in lowercase.
            if (candidate.equals(primary) || cache.groups().contains(candidate)) {
                // The key is the list position. Unmatched players get "999" and sort after every
                // match.
                return String.format(Locale.ROOT, "%03d", Math.min(999, i));
            }
        }
        return "999";
    }

    private static String permissionRule(ServerPlayer player, PermissionCache cache, String args) {
        if (cache == null) return "999";
        // Example: with no args, the nodes "ixbetor.sort.0" through "ixbetor.sort.99" are checked. A
        // player holding sort.5 and sort.20 gets "005".
        String prefix = args.isBlank() ? "ixbetor.sort." : args.trim();
        // If args contains a comma it's a list of explicit nodes; check each in order.
        if (prefix.contains(",")) {
            String[] nodes = prefix.split(",");
            for (int i = 0; i < nodes.length; i++) {
                if (cache.get(nodes[i].trim()) == Tristate.TRUE) {
                    return String.format(Locale.ROOT, "%03d", Math.min(999, i));
                }
            }
            return "999";
        }
        // Otherwise treat as an integer suffix: "prefix0".."prefix99".
        for (int i = 0; i < 100; i++) {
            if (cache.get(prefix + i) == Tristate.TRUE) {
                return String.format(Locale.ROOT, "%03d", i);
            }
        }
        return "999";
    }

    private static String placeholderRule(ServerPlayer player, String args) {
        String value = PlaceholderRegistry.apply(args.trim(), player);
        // A blank or unusable value gives "zzzz", which sorts after values starting with a digit or
        // a letter below z, and keeps the segment 4 characters wide like any other value.
        if (value == null || value.isBlank()) return "zzzz";
        // Example: "Admin!" becomes "admi". Only letters, digits, '_' and '-' are kept,
        // lowercased, and exactly 4 are used ('!' pads a shorter value, so it sorts first).
        String cleaned = value.replaceAll("[^A-Za-z0-9_-]", "").toLowerCase(Locale.ROOT);
        if (cleaned.isEmpty()) return "zzzz";
        return (cleaned + "!!!!").substring(0, 4);
    }

    private static String nickRule(ServerPlayer player) {
        // The name is lowercased and stripped to a-z, 0-9 and '_', then cut or padded with '!' to
        // 6 characters, so the team hash after it never decides the order ("bob" before "bobby").
        String name = player.m_36316_().getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if (name.isEmpty()) return "zzzzzz";
        return (name + "!!!!!!").substring(0, 6);
    }
}
