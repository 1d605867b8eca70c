// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (1.20.1): only UPDATE_DISPLAY_NAME.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    /** Takes the player's tab-list display name as it is now. */
    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this.actions = EnumSet.of(action);
        this.entries = List.of(new Entry(player.m_20148_(), player.m_36316_().getName(), player.getTabListDisplayName()));
    }

    public EnumSet<Action> actions() {
        return actions;
    }

    public List<Entry> entries() {
        return entries;
    }

    @Override
    public String describe(Function<Component, String> text) {
        StringBuilder sb = new StringBuilder("player-info display-name");
        for (Entry e : entries) {
            sb.append(' ').append(e.name()).append('=').append(e.displayName() == null ? "null" : text.apply(e.displayName()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return describe(Component::getString);
    }

    public enum Action {
        UPDATE_DISPLAY_NAME
    }

    public record Entry(UUID profileId, String name, Component displayName) {
    }
}
