package dev.ixbetor.perms.display;

import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.TabSettings;
import dev.ixbetor.perms.text.ColorParser;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.Team;

/**
 * Manages fake per-player scoreboard {@link PlayerTeam}s. Each player gets exactly one team whose
 * prefix/suffix is rendered above their head; the teams live entirely inside a shadow
 * {@link Scoreboard} this class owns, so the vanilla main scoreboard is never modified. The teams
 * reach clients only through packets.
 */
public final class TeamManager {

    /** A shadow scoreboard — our teams only ever exist here, never on the vanilla main one. */
    private final Scoreboard shadowScoreboard = new Scoreboard();
    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Keeps the built team and the values refresh compares against.
     */
    private static final class Entry {
        PlayerTeam team;
        String teamName;
        String prefix = "";
        String suffix = "";
        ChatFormatting color = ChatFormatting.WHITE;
        Team.Visibility visibility = Team.Visibility.ALWAYS;
    }

    /** Create (and broadcast) the team for a newly-joined player. */
    public void onJoin(ServerPlayer player, TabSettings settings) {
        // The entry is stored before the existing-team loop, whose skip check keeps it from being
        // sent twice.
        Entry entry = build(player, settings);
        entries.put(player.m_20148_(), entry);
        broadcast(ClientboundSetPlayerTeamPacket.m_179332_(entry.team, true));
        // Send the joining player every existing team (so old nametags render correctly).
        for (Map.Entry<UUID, Entry> other : entries.entrySet()) {
            // The joiner's own team was just passed to broadcast above.
            if (other.getKey().equals(player.m_20148_())) continue;
            player.f_8906_.m_9829_(ClientboundSetPlayerTeamPacket.m_179332_(other.getValue().team, true));
        }
    }

    public void onQuit(ServerPlayer player) {
        Entry entry = entries.remove(player.m_20148_());
        if (entry != null) {
            broadcast(ClientboundSetPlayerTeamPacket.m_179326_(entry.team));
        }
    }

    /**
     * Re-evaluate a player's team. Recreates it (remove + add) only when its name changes, and
     * otherwise updates the team's parameters in place.
     */
    public boolean refresh(ServerPlayer player, TabSettings settings) {
        Entry old = entries.get(player.m_20148_());
        // An unknown player is treated as a join.
        if (old == null) {
            onJoin(player, settings);
            return true;
        }
        Entry fresh = build(player, settings);
        // The name comes from the sort key, so a sort change alters the name. Since the name
        // identifies the team, the old team is removed and the new one added.
        boolean nameChanged = !fresh.teamName.equals(old.teamName);
        boolean contentChanged = !fresh.prefix.equals(old.prefix)
                || !fresh.suffix.equals(old.suffix)
                || fresh.color != old.color
                || fresh.visibility != old.visibility;
        if (!nameChanged && !contentChanged) return false;

        // The entry is replaced before any packet is sent.
        entries.put(player.m_20148_(), fresh);
        if (nameChanged) {
            broadcast(ClientboundSetPlayerTeamPacket.m_179326_(old.team));
            broadcast(ClientboundSetPlayerTeamPacket.m_179332_(fresh.team, true));
        } else {
            broadcast(ClientboundSetPlayerTeamPacket.m_179332_(fresh.team, false));
        }
        return true;
    }

    /** Rebuild every team and resend (used after the tab settings change). */
    public void resyncAll(TabSettings settings) {
        PermissionEngine engine = PermissionEngine.get();
        // With no engine nothing is removed, and the old entries stay.
        if (engine == null) return;
        // Remove old teams.
        for (Entry entry : entries.values()) {
            // Every old team is removed before the map is cleared, so nothing lingers under an old
            // name.
            broadcast(ClientboundSetPlayerTeamPacket.m_179326_(entry.team));
        }
        entries.clear();
        // Rebuild from online players. Each new team is broadcast once, so every player gets each
        // team once; onJoin would also send a later player the earlier teams a second time.
        engine.forEachOnline(player -> {
            Entry entry = build(player, settings);
            entries.put(player.m_20148_(), entry);
            broadcast(ClientboundSetPlayerTeamPacket.m_179332_(entry.team, true));
        });
    }

    public void clear() {
        for (Entry entry : entries.values()) {
            broadcast(ClientboundSetPlayerTeamPacket.m_179326_(entry.team));
        }
        entries.clear();
    }

    private Entry build(ServerPlayer player, TabSettings settings) {
        PermissionEngine engine = PermissionEngine.get();
        PermissionCache cache = engine == null ? null : engine.cache(player);
        Entry entry = new Entry();
        entry.teamName = uniqueTeamName(player, SortingEngine.sortKey(player, settings));

        // Null nametag settings fall back to defaults.
        TabSettings.Nametags tags = settings.nametags == null ? new TabSettings.Nametags() : settings.nametags;
        // hideAll, hideInSneak while the player crouches, or holding "ixbetor.tab.hidden" all hide
        // the nametag.
        boolean hidden = tags.hideAll
                || (tags.hideInSneak && player.m_6047_())
                || (cache != null && cache.has("ixbetor.tab.hidden"));

        // Hidden or disabled nametags get empty prefix and suffix. Hidden also forces NEVER
        // visibility below.
        entry.prefix = tags.enabled && !hidden ? PlaceholderRegistry.apply(tags.prefix, player) : "";
        entry.suffix = tags.enabled && !hidden ? PlaceholderRegistry.apply(tags.suffix, player) : "";
        entry.color = colorOf(cache);
        entry.visibility = hidden ? Team.Visibility.NEVER : visibilityOf(tags.visibility);

        // Built on the shadow scoreboard, never the main one.
        PlayerTeam team = new PlayerTeam(shadowScoreboard, entry.teamName);
        team.m_83360_(ColorParser.parse(entry.prefix));
        team.m_83365_(ColorParser.parse(entry.suffix));
        team.m_83351_(entry.color);
        team.m_83346_(entry.visibility);
        team.m_83344_(collisionOf(tags.collision));
        team.m_83353_(Component.m_237113_(entry.teamName));
        team.m_83355_(true);
        team.m_83362_(false);
        // The player's profile name is the team's only entry.
        team.m_6809_().add(player.m_36316_().getName());
        entry.team = team;
        return entry;
    }

    /**
     * A team name for this player: the sort key (at most 12 characters) followed by up to three
     * base-36 characters of the player's UUID hash, so that players with equal sort keys still
     * get distinct teams.
     */
    private static String uniqueTeamName(ServerPlayer player, String sortKey) {
        // Example: a hashCode of 123456 is "2n9c" in base 36, cut to "2n9". With sort key "900"
        // the team name is "9002n9".
        String hash = Integer.toString(Math.abs(player.m_20148_().hashCode()), 36);
        if (hash.length() > 3) hash = hash.substring(0, 3);
        String key = sortKey.length() > 12 ? sortKey.substring(0, 12) : sortKey;
        String name = key + hash;             // at most 12 + 3 = 15 ≤ 16-char team name limit
        return name.length() > 16 ? name.substring(0, 16) : name;
    }

    private static ChatFormatting colorOf(PermissionCache cache) {
        if (cache == null) return ChatFormatting.WHITE;
        String raw = cache.meta("nick-color");
        if (raw == null || raw.isBlank()) return ChatFormatting.WHITE;
        String value = raw.trim();
        // Accepts "&c" or "§c" form, case-insensitive, but only when the code is a colour.
        if (value.length() == 2 && (value.charAt(0) == '&' || value.charAt(0) == '§')) {
            ChatFormatting format = ChatFormatting.m_126645_(Character.toLowerCase(value.charAt(1)));
            if (format != null && format.m_126664_()) return format;
        }
        // Otherwise the uppercased value, such as "red" becoming "RED", is looked up by name.
        // Anything rejected becomes WHITE.
        ChatFormatting byName = ChatFormatting.m_126657_(value.toUpperCase(Locale.ROOT));
        return byName != null && byName.m_126664_() ? byName : ChatFormatting.WHITE;
    }

    private static Team.Visibility visibilityOf(String raw) {
        if (raw == null) return Team.Visibility.ALWAYS;
        // Case-insensitive and without underscores, e.g. "hideForOtherTeams". Null or unknown
        // values give ALWAYS.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "hideforotherteams" -> Team.Visibility.HIDE_FOR_OTHER_TEAMS;
            case "hideforownteam" -> Team.Visibility.HIDE_FOR_OWN_TEAM;
            case "never" -> Team.Visibility.NEVER;
            default -> Team.Visibility.ALWAYS;
        };
    }

    private static Team.CollisionRule collisionOf(String raw) {
        if (raw == null) return Team.CollisionRule.ALWAYS;
        // Same matching as visibilityOf. Null or unknown values give ALWAYS.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "never" -> Team.CollisionRule.NEVER;
            case "pushotherteams" -> Team.CollisionRule.PUSH_OTHER_TEAMS;
            case "pushownteam" -> Team.CollisionRule.PUSH_OWN_TEAM;
            default -> Team.CollisionRule.ALWAYS;
        };
    }

    private void broadcast(Packet<?> packet) {
        PermissionEngine engine = PermissionEngine.get();
        // Without a server the packet is dropped silently.
        if (engine == null || engine.server() == null) return;
        for (ServerPlayer target : engine.server().m_6846_().m_11314_()) {
            target.f_8906_.m_9829_(packet);
        }
    }
}
