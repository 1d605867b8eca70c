/*
 * Keeps one tab-list display name per player. refresh resolves the name template through
 * placeholders, and only when the resolved text differs from the last one does it store the parsed
 * component and broadcast UPDATE_DISPLAY_NAME to every online player. Turning the feature off
 * removes a stored name and broadcasts once.
 */
package dev.ixbetor.perms.display;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.TabSettings;
import dev.ixbetor.perms.text.ColorParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Updates the Minecraft tab-list name via {@code UPDATE_DISPLAY_NAME} (it is independent of the
 * scoreboard team's prefix/suffix).
 */
public final class TabListManager {

    /**
     * Static, so displayNameFor can read it without an instance; onQuit or clear on any instance
     * empties it for all.
     */
    private static final Map<UUID, Component> NAMES = new ConcurrentHashMap<>();

    /** The cached override name, or {@code null} if none is set. */
    public static Component displayNameFor(UUID uuid) {
        return NAMES.get(uuid);
    }

    public static void forget(UUID uuid) {
        NAMES.remove(uuid);
    }

    /**
     * Unparsed text per player, compared on each refresh so unchanged output sends no packet.
     */
    private final Map<UUID, String> lastRaw = new ConcurrentHashMap<>();

    /** Recompute (and broadcast if changed) this player's tab-list name. */
    public boolean refresh(ServerPlayer player, TabSettings settings) {
        if (!settings.enabled) {
            // The broadcast happens only if a name was stored, so repeated ticks while disabled
            // send nothing.
            if (NAMES.remove(player.m_20148_()) != null) {
                lastRaw.remove(player.m_20148_());
                broadcastUpdate(player);
                return true;
            }
            return false;
        }
        String template = settings.nameFormat == null || settings.nameFormat.isBlank()
                ? "%prefix%%player%%suffix%" : settings.nameFormat;
        String raw = PlaceholderRegistry.apply(template, player);
        String previous = lastRaw.get(player.m_20148_());
        // On a player's first refresh previous is null, so the name is stored and broadcast.
        if (raw.equals(previous)) return false;
        lastRaw.put(player.m_20148_(), raw);
        // The map is updated before the broadcast, so displayNameFor already returns the new name
        // when the packet is built.
        NAMES.put(player.m_20148_(), ColorParser.parse(raw));
        broadcastUpdate(player);
        return true;
    }

    public void onQuit(ServerPlayer player) {
        NAMES.remove(player.m_20148_());
        lastRaw.remove(player.m_20148_());
    }

    public void clear() {
        NAMES.clear();
        lastRaw.clear();
    }

    private static void broadcastUpdate(ServerPlayer player) {
        PermissionEngine engine = PermissionEngine.get();
        if (engine == null || engine.server() == null) return;
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(
                ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player);
        engine.server().m_6846_().m_11268_(packet);
    }
}
