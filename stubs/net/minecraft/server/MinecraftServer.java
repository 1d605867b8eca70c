// Stand-in for Minecraft's MinecraftServer (1.20.1): the members the mod calls; the host drives it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {

    /** Where the host shows what the console and each player receive. */
    public interface Output {
        void console(Component message);

        void packet(ServerPlayer to, Packet<?> packet);
    }

    private final Path worldDir;
    private final Output output;
    private final PlayerList playerList = new PlayerList(this);
    private final List<ServerLevel> levels = new ArrayList<>();
    private volatile float averageTickTime;

    /** The world lives in {@code <gameDir>/world}; the levels are overworld, the_nether, the_end. */
    public MinecraftServer(Path gameDir, Output output) {
        this.worldDir = gameDir.resolve("world");
        this.output = output;
        for (String dim : List.of("overworld", "the_nether", "the_end")) {
            levels.add(new ServerLevel(ResourceKey.create(new ResourceLocation("minecraft", dim))));
        }
    }

    public Output output() {
        return output;
    }

    /** getWorldPath. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getPlayerCount. */
    public int m_7416_() {
        return playerList.m_11314_().size();
    }

    /** getMaxPlayers. */
    public int m_7418_() {
        return 20;
    }

    /** getAverageTickTime, in ms. */
    public float m_129903_() {
        return averageTickTime;
    }

    /** Takes the length of one tick into the running average, weighted as the game does. */
    public void recordTickTime(long nanos) {
        averageTickTime = averageTickTime * 0.8F + nanos / 1_000_000.0F * 0.2F;
    }

    /** getPlayerNames. */
    public String[] m_7641_() {
        return playerList.m_11314_().stream().map(p -> p.m_36316_().getName()).toArray(String[]::new);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return levels;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    /** sendSystemMessage: to the console. */
    public void m_213846_(Component message) {
        output.console(message);
    }

    /** The console's source: op level 4, named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, "Server");
    }
}
