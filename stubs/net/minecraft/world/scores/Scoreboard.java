// Stand-in for Minecraft's Scoreboard (1.20.1): the mod only owns one to build its teams on.
package net.minecraft.world.scores;

public class Scoreboard {
}
