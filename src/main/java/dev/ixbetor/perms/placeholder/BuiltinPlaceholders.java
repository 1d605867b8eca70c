/*
 * Fills the placeholder registry with the built-in names: per-player resolvers for the player,
 * their permission cache and their position, global server metrics, and three dynamic prefix
 * families. Call register(AnimationEngine) before applying templates that use these names. Each
 * later call overwrites the same entries and restarts the uptime clock. Resolvers reach the
 * permission engine lazily through cache() and server(), so they return fixed fallbacks when it is
 * absent. The second argument of each registration is the cache lifetime in milliseconds, and 0
 * means the value is recomputed on every use.
 */
package dev.ixbetor.perms.placeholder;

import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.display.AnimationEngine;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/**
 * Встроенные плейсхолдеры IxbetorPerms.
 *
 * Имена (без обрамляющих %):
 *  игрок: player uuid displayname prefix suffix group group_display weight
 *  игра и мир: health food level gamemode world dimension x y z ping playtime
 *  сервер: online max tps mspt uptime time date memory_used memory_max
 *  прочее: meta_<key> anim:<name>
 */
public final class BuiltinPlaceholders {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Start point for %uptime%. register overwrites this initial value, so uptime counts from the
     * last registration, not from class loading.
     */
    private static long startedAt = System.currentTimeMillis();

    private BuiltinPlaceholders() {}

    public static void register(AnimationEngine animations) {
        startedAt = System.currentTimeMillis();

        // ===== игрок =====
        register("player", 0, p -> p.m_36316_().getName());
        // A lifetime of 0 disables caching, so uuid and player are recomputed on every resolve.
        register("uuid", 0, p -> p.m_20148_().toString());
        // Without a permission cache, because the engine is unavailable or the player is null,
        // only the bare name is shown. Otherwise the prefix and suffix wrap the name with no
        // spaces added.
        register("displayname", 250, p -> {
            var c = cache(p);
            return c == null ? p.m_36316_().getName()
                    : c.prefix() + p.m_36316_().getName() + c.suffix();
        });
        register("ping", 1000, p -> String.valueOf(p.f_8943_));
        register("world", 500, p -> p.m_9236_().m_46472_().m_135782_().m_135815_());
        register("dimension", 500, p -> p.m_9236_().m_46472_().m_135782_().toString());
        register("x", 250, p -> String.valueOf(p.m_146903_()));
        register("y", 250, p -> String.valueOf(p.m_146904_()));
        register("z", 250, p -> String.valueOf(p.m_146907_()));
        register("gamemode", 1000, p -> p.f_8941_.m_9290_().m_46405_());
        // Health is rounded up to a whole number, so 19.2 displays as 20 and 0.5 displays as 1
        // rather than 0.
        register("health", 500, p -> String.valueOf((int) Math.ceil(p.m_21223_())));
        register("food", 500, p -> String.valueOf(p.m_36324_().m_38702_()));
        register("level", 500, p -> String.valueOf(p.f_36078_));
        register("playtime", 5000, p -> {
            // The statistic is converted from game ticks at 20 per second. For example, 72000
            // ticks give 3600 seconds, which is shown as "1ч 0м".
            int ticks = p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_));
            return formatDuration(ticks / 20L);
        });

        // ===== права / группы =====
        register("group", 250, p -> {
            // Players without a cache fall back to the literal group name "default".
            PermissionCache c = cache(p);
            return c == null ? "default" : c.primaryGroup();
        });
        register("group_display", 250, p -> {
            PermissionCache c = cache(p);
            if (c == null) return "default";
            // Looks up the stored group to get its display name. A primary group with no stored
            // definition shows its raw name instead.
            Group g = PermissionEngine.get().data().group(c.primaryGroup());
            return g == null ? c.primaryGroup() : g.displayName();
        });
        // A missing cache yields an empty prefix and suffix and a weight of "0", so a template
        // like %prefix%%player% reduces to just the name.
        register("prefix", 250, p -> cache(p) == null ? "" : cache(p).prefix());
        register("suffix", 250, p -> cache(p) == null ? "" : cache(p).suffix());
        register("weight", 250, p -> cache(p) == null ? "0" : String.valueOf(cache(p).weight()));

        // ===== сервер =====
        registerGlobal("online", 1000, () -> {
            MinecraftServer s = server();
            return s == null ? "0" : String.valueOf(s.m_7416_());
        });
        registerGlobal("max", 5000, () -> {
            MinecraftServer s = server();
            return s == null ? "0" : String.valueOf(s.m_7418_());
        });
        registerGlobal("tps", 1000, () -> {
            MinecraftServer s = server();
            // With no server reachable, this reports the ideal 20.0 rather than 0.
            if (s == null) return "20.0";
            double mspt = s.m_129903_();
            // Derived from the per-tick milliseconds and capped at 20: 50 ms gives 20.0 and 80 ms
            // gives 12.5. The 0.0001 floor prevents a division by zero when the reading is 0.
            double tps = Math.min(20.0, 1000.0 / Math.max(mspt, 0.0001));
            return String.format(Locale.ROOT, "%.1f", tps);
        });
        registerGlobal("mspt", 1000, () -> {
            MinecraftServer s = server();
            return s == null ? "0.0"
                    : String.format(Locale.ROOT, "%.1f", s.m_129903_());
        });
        registerGlobal("time", 1000, () -> LocalDateTime.now().format(TIME));
        // Cached for 60 s, so after midnight the new date can appear up to a minute late.
        registerGlobal("date", 60000, () -> LocalDateTime.now().format(DATE));
        registerGlobal("uptime", 1000, () -> formatDuration((System.currentTimeMillis() - startedAt) / 1000L));
        registerGlobal("memory_used", 2000, () -> {
            Runtime rt = Runtime.getRuntime();
            // Heap in use in whole mebibytes, computed as allocated minus free and integer-divided
            // twice by 1024. For example, 536870912 bytes gives 512.
            return String.valueOf((rt.totalMemory() - rt.freeMemory()) / 1024 / 1024);
        });
        registerGlobal("memory_max", 60000, () ->
                String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024));

        // ===== динамические =====
        PlaceholderRegistry.registerDynamic("meta_", (p, key) -> {
            PermissionCache c = cache(p);
            return c == null ? "" : c.meta(key, "");
        });
        // The registry does not cache dynamic values, so every resolve asks the animation engine
        // for the current frame.
        PlaceholderRegistry.registerDynamic("anim:", (p, name) -> animations.frame(name));
        // Every rel_ name resolves to an empty string instead of staying in the text as written.
        PlaceholderRegistry.registerDynamic("rel_", (p, arg) -> ""); // относительные — зарезервировано
    }

    private static void register(String name, long refresh, Function<ServerPlayer, String> fn) {
        PlaceholderRegistry.register(name, refresh, fn);
    }

    private static void registerGlobal(String name, long refresh, Supplier<String> fn) {
        PlaceholderRegistry.registerGlobal(name, refresh, fn);
    }

    private static PermissionCache cache(ServerPlayer p) {
        PermissionEngine e = PermissionEngine.get();
        return e == null || p == null ? null : e.cache(p);
    }

    private static MinecraftServer server() {
        PermissionEngine e = PermissionEngine.get();
        return e == null ? null : e.server();
    }

    /** 90061 → "1д 1ч 1м". */
    public static String formatDuration(long seconds) {
        // Shows two units starting from the largest non-zero one, and drops seconds once hours
        // appear. For example, 125 gives "2м 5с", 3725 gives "1ч 2м" and 0 gives "0с".
        long d = seconds / 86400;
        long h = (seconds % 86400) / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (d > 0) return d + "д " + h + "ч " + m + "м";
        if (h > 0) return h + "ч " + m + "м";
        if (m > 0) return m + "м " + s + "с";
        return s + "с";
    }
}
