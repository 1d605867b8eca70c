// Stand-in for Minecraft's ClientboundPlayerInfoUpdatePacket (1.20.1): only UPDATE_DISPLAY_NAME.
package net.minecraft.network.protocol.game;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final String name;
    private final Component displayName;

    /** Takes the player's tab-list display name as it is now. */
    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        // action is ignored here; Minecraft's packet stores it and captures the player's whole
        // entry.
        this.name = player.m_36316_().getName();
        this.displayName = player.getTabListDisplayName();
    }

    @Override
    public String describe(Function<Component, String> text) {
        return "player-info display-name " + name + "=" + (displayName == null ? "null" : text.apply(displayName));
    }

    @Override
    public String toString() {
        return describe(Component::getString);
    }

    public enum Action {
        UPDATE_DISPLAY_NAME
    }
}
