/*
 * Seeds a permission store with a ranked ladder of staff groups, the default group and a "staff"
 * track. Each ranked group gets its weight, a prefix node at that same weight, a chat-color meta
 * node and its permissions. It then gets one inheritance node to the rank below, forming owner →
 * admin → mod → helper → vip → default. The data version is bumped once, after all edits.
 */
package dev.ixbetor.perms.core;

import java.util.List;

public final class DefaultSetup {

    private DefaultSetup() {}

    public static void apply(PermsData data) {
        group(data, "owner", "Owner", 1000, "<gradient:#FF1744:#FF9100><bold>[OWNER]</bold></gradient> ",
                List.of("*"), "&c");

        group(data, "admin", "Admin", 900, "<gradient:#F50057:#FF4081><bold>[ADMIN]</bold></gradient> ",
                List.of("ixbetor.admin.*", "minecraft.command.*", "ixbetor.chat.color"), "&c");

        group(data, "mod", "Moderator", 700, "<gradient:#00B0FF:#18FFFF><bold>[MOD]</bold></gradient> ",
                List.of("minecraft.command.kick", "minecraft.command.ban", "minecraft.command.tp",
                        "minecraft.command.gamemode", "ixbetor.chat.color"), "&b");

        group(data, "helper", "Helper", 500, "<gradient:#00E676:#B2FF59>[HELPER]</gradient> ",
                List.of("minecraft.command.tp", "ixbetor.chat.color"), "&a");

        group(data, "vip", "VIP", 300, "<gradient:#FFD700:#FFA500><bold>[VIP]</bold></gradient> ",
                List.of("ixbetor.chat.color"), "&e");

        // The default group is set up inline: weight 0 but a prefix at priority 10, and no
        // inheritance node, so the chain ends here.
        Group def = data.groupOrCreate(Group.DEFAULT_NAME);
        def.setDisplayName("Игрок");
        def.setWeight(0);
        def.addNode(Node.prefix(10, "&7"));
        def.addNode(Node.meta("chat-color", "&f"));

        Track staff = data.trackOrCreate("staff");
        // Track order runs from lowest to highest rank; helper and owner are not on it.
        staff.setGroups(List.of("default", "vip", "mod", "admin"));

        data.bumpVersion();
    }

    private static void group(PermsData data, String name, String display, int weight,
                              String prefix, List<String> permissions, String chatColor) {
        Group g = data.groupOrCreate(name);
        g.setDisplayName(display);
        g.setWeight(weight);
        g.addNode(Node.prefix(weight, prefix));
        g.addNode(Node.meta("chat-color", chatColor));
        for (String p : permissions) g.addNode(Node.of(p, true));
        // Links each rank to the next lower one; any other name gets no parent.
        switch (name) {
            case "owner" -> g.addNode(Node.inheritance("admin"));
            case "admin" -> g.addNode(Node.inheritance("mod"));
            case "mod" -> g.addNode(Node.inheritance("helper"));
            case "helper" -> g.addNode(Node.inheritance("vip"));
            case "vip" -> g.addNode(Node.inheritance("default"));
            default -> {}
        }
    }
}
