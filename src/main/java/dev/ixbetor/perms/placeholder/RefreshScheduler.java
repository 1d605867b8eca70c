package dev.ixbetor.perms.placeholder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Потоко-безопасный кэш значений плейсхолдеров с настраиваемым TTL.
 * <p>
 * Ключ кэша — имя плейсхолдера + uuid игрока (или только имя для глобальных).
 */
public final class RefreshScheduler {

    private record Value(String text, long computedAt) {}

    private final Map<String, Value> cache = new ConcurrentHashMap<>();

    /**
     * @param refreshMillis 0 — кэширование отключено (всегда пересчёт)
     */
    public String get(String name, ServerPlayer player, long refreshMillis, Supplier<String> compute) {
        // The "\0" separator keeps the name apart from the uuid, and invalidate matches on that
        // suffix.
        String key = player == null ? name : name + "\0" + player.m_20148_();
        long now = System.currentTimeMillis();
        Value cached = cache.get(key);
        // A refreshMillis of 0 or less always recomputes, but the value is still stored.
        if (cached != null && refreshMillis > 0 && now - cached.computedAt() < refreshMillis) {
            return cached.text();
        }
        // Computed without locking, so concurrent callers may compute the same key twice; the last
        // put wins.
        String value = compute.get();
        cache.put(key, new Value(value, now));
        return value;
    }

    /** Сбросить кэшированные значения игрока. */
    public void invalidate(ServerPlayer player) {
        if (player == null) return;
        UUID uuid = player.m_20148_();
        String suffix = "\0" + uuid;
        // Scans every key, including global ones, which never end with the suffix.
        cache.keySet().removeIf(k -> k.endsWith(suffix));
    }

    public void clear() {
        cache.clear();
    }
}
