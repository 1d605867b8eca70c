// Stand-in for Minecraft's ClientboundSystemChatPacket (1.20.1): a system message to one player.
package net.minecraft.network.protocol.game;

import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft's record also has an overlay flag, absent here.
 */
public record ClientboundSystemChatPacket(Component content) implements Packet<ClientGamePacketListener> {

    @Override
    public String describe(Function<Component, String> text) {
        return text.apply(content);
    }

    @Override
    public String toString() {
        return describe(Component::getString);
    }
}
