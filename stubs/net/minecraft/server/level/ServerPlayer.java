// Stand-in for Minecraft's ServerPlayer (1.20.1): only the members the mod and the stand-in server use.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    /** gameMode. */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    /** connection. */
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    /** latency, in ms. */
    public int f_8943_;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** getStats. */
    public ServerStatsCounter m_8951_() {
        return stats;
    }

    /** sendSystemMessage. */
    public void m_213846_(Component message) {
        f_8906_.m_9829_(new ClientboundSystemChatPacket(message));
    }

    /** The op level, read from the server's op list each time. */
    @Override
    protected int getPermissionLevel() {
        return server.m_6846_().getOpLevel(m_36316_());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getPermissionLevel(), m_36316_().getName());
    }

    /** One server tick: the play time grows by one tick. */
    public void tick() {
        stats.increment(Stats.f_12988_.m_12902_(Stats.f_144255_), 1);
    }
}
