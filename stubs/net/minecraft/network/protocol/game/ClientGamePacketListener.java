// Stand-in for Minecraft's ClientGamePacketListener (1.20.1): the type parameter of the game packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
