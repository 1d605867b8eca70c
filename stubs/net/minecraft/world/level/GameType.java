// Stand-in for Minecraft's GameType (1.20.1): the four game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL("survival", "Survival Mode"),
    CREATIVE("creative", "Creative Mode"),
    ADVENTURE("adventure", "Adventure Mode"),
    SPECTATOR("spectator", "Spectator Mode");

    private final String name;
    private final String longName;

    GameType(String name, String longName) {
        this.name = name;
        this.longName = longName;
    }

    /** getName: "survival", "creative", ... */
    public String m_46405_() {
        return name;
    }

    /** The English text of getLongDisplayName, e.g. "Creative Mode". */
    public String getLongDisplayName() {
        return longName;
    }
}
