// Stand-in for Minecraft's ServerPlayerGameMode (1.20.1): the player's game mode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    /** getGameModeForPlayer. */
    public GameType m_9290_() {
        return gameModeForPlayer;
    }

    public void changeGameModeForPlayer(GameType type) {
        gameModeForPlayer = type;
    }
}
