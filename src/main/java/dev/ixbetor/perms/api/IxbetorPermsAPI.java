package dev.ixbetor.perms.api;

import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Tristate;
import dev.ixbetor.perms.forge.NodeCatalog;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * Публичный API для других модов.
 *
 * <p>Использование:</p>
 * <pre>{@code
 * if (dev.ixbetor.perms.api.IxbetorPermsAPI.has(player, "myshop.open")) { ... }
 * String prefix = dev.ixbetor.perms.api.IxbetorPermsAPI.prefix(player);
 * }</pre>
 *
 * <p>Если движок недоступен, методы возвращают значения по умолчанию.</p>
 */
public final class IxbetorPermsAPI {

    private IxbetorPermsAPI() {
    }

    /** true — движок IxbetorPerms создан. */
    public static boolean isAvailable() {
        return PermissionEngine.get() != null;
    }

    public static Tristate check(ServerPlayer player, String node) {
        PermissionEngine e = PermissionEngine.get();
        // Without an engine, check gives UNDEFINED and has gives false.
        return e == null ? Tristate.UNDEFINED : e.check(player, node);
    }

    public static boolean has(ServerPlayer player, String node) {
        PermissionEngine e = PermissionEngine.get();
        return e != null && e.has(player, node);
    }

    /**
     * Works by UUID, so the player does not need to be online.
     */
    public static Tristate checkOffline(UUID player, String node) {
        PermissionEngine e = PermissionEngine.get();
        return e == null ? Tristate.UNDEFINED : e.checkOffline(player, node);
    }

    /** Префикс игрока (уже резолвленный). */
    public static String prefix(ServerPlayer player) {
        // With no engine or a null player, these getters give defaults: empty prefix or suffix,
        // "default" group, empty list, weight 0, or the caller's fallback.
        PermissionCache c = cache(player);
        return c == null ? "" : c.prefix();
    }

    /** Суффикс игрока (уже резолвленный). */
    public static String suffix(ServerPlayer player) {
        PermissionCache c = cache(player);
        return c == null ? "" : c.suffix();
    }

    /** Основная группа игрока. */
    public static String primaryGroup(ServerPlayer player) {
        PermissionCache c = cache(player);
        return c == null ? "default" : c.primaryGroup();
    }

    /** Группы игрока. */
    public static List<String> groups(ServerPlayer player) {
        PermissionCache c = cache(player);
        return c == null ? List.of() : c.groups();
    }

    public static int weight(ServerPlayer player) {
        PermissionCache c = cache(player);
        return c == null ? 0 : c.weight();
    }

    public static String meta(ServerPlayer player, String key, String fallback) {
        PermissionCache c = cache(player);
        return c == null ? fallback : c.meta(key, fallback);
    }

    /** Применить плейсхолдеры. */
    public static String placeholders(String template, ServerPlayer player) {
        // Does not go through the engine, so it is not guarded by engine availability.
        return PlaceholderRegistry.apply(template, player);
    }

    /**
     * Зарегистрировать свой плейсхолдер.
     *
     * @param name           например {@code %mymod_coins%}
     * @param refreshMillis  интервал кэширования
     * @param resolver       резолвер по игроку
     */
    public static void registerPlaceholder(String name, long refreshMillis,
                                           Function<ServerPlayer, String> resolver) {
        // The registry keys names without the surrounding '%', as apply() looks them up.
        PlaceholderRegistry.register(name.replace("%", ""), refreshMillis, resolver);
    }

    /** Зарегистрировать ноду в каталоге. */
    public static void registerNode(String node, String description) {
        NodeCatalog.register(node, description);
    }

    private static PermissionCache cache(ServerPlayer player) {
        PermissionEngine e = PermissionEngine.get();
        // A null player yields null here, unlike check/has, which pass the player straight to the
        // engine.
        return (e == null || player == null) ? null : e.cache(player);
    }
}
