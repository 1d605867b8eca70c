// Stand-in for Minecraft's PlayerList (1.20.1): the online players and the op list.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayerByName, ignoring case. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** getPlayer(UUID). */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(uuid)) return p;
        }
        return null;
    }

    /** broadcastAll. */
    public void m_11268_(Packet<?> packet) {
        for (ServerPlayer p : players) p.f_8906_.m_9829_(packet);
    }

    /** broadcastSystemMessage: the console and every player. */
    public void m_240416_(Component message, boolean overlay) {
        // The overlay flag is ignored in this stub, so players always get the message as chat;
        // Minecraft passes it on so that an overlay message shows above the hotbar.
        server.m_213846_(message);
        for (ServerPlayer p : players) p.m_213846_(message);
    }

    /**
     * This only adds the player to the list; Minecraft's placeNewPlayer also sets up the
     * connection, sends the join packets and announces the player.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** Makes the profile an operator (level 4). */
    public void op(GameProfile profile) {
        ops.put(profile.getId(), 4);
    }

    public boolean isOp(GameProfile profile) {
        return ops.containsKey(profile.getId());
    }

    public int getOpLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }
}
