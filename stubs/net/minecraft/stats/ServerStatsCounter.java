// Stand-in for Minecraft's ServerStatsCounter (1.20.1): a player's stat values, kept in memory.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    /** getValue. */
    public int m_13015_(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(Stat<?> stat, int amount) {
        values.merge(stat, amount, Integer::sum);
    }
}
