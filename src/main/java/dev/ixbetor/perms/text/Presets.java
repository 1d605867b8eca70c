package dev.ixbetor.perms.text;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Ready-made prefixes for {@code /perms group <g> meta preset <id>}: the default groups' gradients. */
public final class Presets {

    public record Preset(String id, String name, String prefix) {}

    private static final Map<String, Preset> ALL = new LinkedHashMap<>();

    static {
        add("owner", "Owner", "<gradient:#FF1744:#FF9100><bold>[OWNER]</bold></gradient> ");
        add("admin", "Admin", "<gradient:#F50057:#FF4081><bold>[ADMIN]</bold></gradient> ");
        add("mod", "Moderator", "<gradient:#00B0FF:#18FFFF><bold>[MOD]</bold></gradient> ");
        add("helper", "Helper", "<gradient:#00E676:#B2FF59>[HELPER]</gradient> ");
        add("vip", "VIP", "<gradient:#FFD700:#FFA500><bold>[VIP]</bold></gradient> ");
    }

    private Presets() {}

    private static void add(String id, String name, String prefix) {
        ALL.put(id, new Preset(id, name, prefix));
    }

    /** Every preset by id, in a fixed order. */
    public static Map<String, Preset> all() {
        return Collections.unmodifiableMap(ALL);
    }

    /** The preset with this id, or null. */
    public static Preset get(String id) {
        return ALL.get(id);
    }
}
