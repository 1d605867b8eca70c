// Stand-in for Minecraft's ServerGamePacketListenerImpl (1.20.1): a player's connection.
package net.minecraft.server.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Records every packet sent while connected and shows it through the server's output. */
public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet<?>> sent = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** send; dropped once disconnected. */
    public void m_9829_(Packet<?> packet) {
        if (!connected) return;
        sent.add(packet);
        player.getServer().output().packet(player, packet);
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> sent() {
        return sent;
    }

    public void onDisconnect() {
        connected = false;
    }
}
