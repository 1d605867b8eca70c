// Stand-in for Minecraft's Stat (1.20.1): a stat type and its value.
package net.minecraft.stats;

/** One per type and value (StatType keeps them), so a counter can key on it. */
public class Stat<T> {
    Stat() {
    }
}
