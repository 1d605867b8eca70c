/*
 * Holds a process-wide table of placeholder resolvers and expands %name% tokens in text. Named
 * entries are checked first, and their values pass through a shared RefreshScheduler using each
 * entry's lifetime. Names not found there are matched against the dynamic prefixes, whose
 * resolvers run on every call. Names and prefixes are stored in lower case and lookups lower the
 * name too, so matching ignores case. All state is static and kept in concurrent maps.
 */
package dev.ixbetor.perms.placeholder;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Реестр плейсхолдеров. Плейсхолдер — именованный резолвер {@code %name%}.
 * <p>
 * Поддерживаются:
 *  - статические плейсхолдеры (имя → резолвер с интервалом обновления);
 *  - динамические префиксы {@code <prefix>*} для параметризованных (например %meta_rank%);
 *  - {@code %rel_<argument>%} — зарезервировано.
 * <p>
 * Значения статических плейсхолдеров кэшируются через {@link RefreshScheduler}.
 */
public final class PlaceholderRegistry {

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final Map<String, BiFunction<ServerPlayer, String, String>> DYNAMIC = new ConcurrentHashMap<>();
    /**
     * One cache instance is shared by all named entries, and invalidate and clear both act on it.
     */
    private static final RefreshScheduler CACHE = new RefreshScheduler();

    private PlaceholderRegistry() {}

    /**
     * @param refreshMillis 0 — без кэша.
     */
    private record Entry(String name, long refreshMillis, Function<ServerPlayer, String> resolver, boolean global) {}

    public static void register(String name, long refreshMillis, Function<ServerPlayer, String> resolver) {
        // Re-registering a name replaces the entry, but values already cached under that name keep
        // being served until their lifetime ends.
        String key = name.toLowerCase(Locale.ROOT);
        ENTRIES.put(key, new Entry(key, refreshMillis, resolver, false));
    }

    /** Глобальные плейсхолдеры (серверные метрики) — не зависят от игрока. */
    public static void registerGlobal(String name, long refreshMillis, Supplier<String> resolver) {
        String key = name.toLowerCase(Locale.ROOT);
        // The adapter ignores the player, and resolve passes a null player as the cache key, so
        // all players share one value.
        ENTRIES.put(key, new Entry(key, refreshMillis, p -> resolver.get(), true));
    }

    /** Зарегистрировать семейство плейсхолдеров, обрабатывающее имена вида {@code <prefix>*}. */
    public static void registerDynamic(String prefix, BiFunction<ServerPlayer, String, String> resolver) {
        DYNAMIC.put(prefix.toLowerCase(Locale.ROOT), resolver);
    }

    public static boolean isRegistered(String name) {
        return ENTRIES.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the map's live key view, so later registrations appear in it.
     */
    public static Set<String> names() {
        return ENTRIES.keySet();
    }

    public static Set<String> dynamicPrefixes() {
        return DYNAMIC.keySet();
    }

    /**
     * Заменить все {@code %name%} в строке. Неизвестные плейсхолдеры остаются как есть.
     */
    public static String apply(String template, ServerPlayer player) {
        // A null template becomes an empty string, and text with no % is returned unchanged
        // without building a copy.
        if (template == null || template.isEmpty() || template.indexOf('%') < 0) return template == null ? "" : template;
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        int len = template.length();
        while (i < len) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            // A token runs to the next %. In "%foo%player%" with foo unknown, "%foo%" is kept and
            // its closing % is used up, so the trailing "player%" is unpaired and copied as is.
            int end = template.indexOf('%', i + 1);
            if (end < 0) {
                // непарный %
                out.append(template, i, len);
                break;
            }
            String name = template.substring(i + 1, end);
            // An empty name comes from "%%", which is written out as a single %.
            if (name.isEmpty()) {
                out.append('%');
                i = end + 1;
                continue;
            }
            String value = resolve(name, player);
            // Null means no entry or prefix matched, so the token is written back exactly as
            // found.
            if (value == null) {
                out.append('%').append(name).append('%');
            } else {
                out.append(value);
            }
            i = end + 1;
        }
        return out.toString();
    }

    /** Разрешить одно имя (без %). Вернёт null если не найдено. */
    public static String resolve(String rawName, ServerPlayer player) {
        // The raw name is kept alongside the lowered one so that dynamic arguments keep their
        // case.
        String name = rawName.toLowerCase(Locale.ROOT);
        Entry entry = ENTRIES.get(name);
        if (entry != null) {
            return CACHE.get(entry.name(), entry.global() ? null : player, entry.refreshMillis(),
                    () -> safe(entry.resolver(), player));
        }
        // When several prefixes match, the first in iteration order wins, and ConcurrentHashMap
        // defines no such order.
        for (var dyn : DYNAMIC.entrySet()) {
            String prefix = dyn.getKey();
            if (name.startsWith(prefix)) {
                String arg = rawName.substring(prefix.length());
                try {
                    // Dynamic results skip both the cache and the null check. A null result leaves
                    // the token literal in apply, while an exception gives an empty string.
                    return dyn.getValue().apply(player, arg);
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return null;
    }

    /**
     * Turns both a null result and any exception into an empty string. That empty value is then
     * cached like any other result.
     */
    private static String safe(Function<ServerPlayer, String> resolver, ServerPlayer player) {
        try {
            String v = resolver.apply(player);
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Drops only this player's per-player values; global values stay until clear is called.
     */
    public static void invalidate(ServerPlayer player) {
        CACHE.invalidate(player);
    }

    public static void clear() {
        CACHE.clear();
    }
}
