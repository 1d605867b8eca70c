package dev.ixbetor.perms.core;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Трассировка проверок прав: помеченные игроки в реальном времени видят, в каком состоянии
 * проверяется каждый узел.
 */
public final class VerboseHandler {

    /**
     * Concurrent map so report can iterate while players enable or disable. One entry per player
     * UUID, so enabling again replaces the filter.
     */
    private static final Map<UUID, Listener> LISTENERS = new ConcurrentHashMap<>();

    private VerboseHandler() {}

    private record Listener(ServerPlayer player, String filter) {}

    /** Есть ли хоть один слушатель. */
    public static boolean isActive() { return !LISTENERS.isEmpty(); }

    public static void enable(ServerPlayer player, String filter) {
        // A null filter becomes "", which matches every node. The filter is lowercased so the
        // matching ignores case.
        LISTENERS.put(player.m_20148_(), new Listener(player, filter == null ? "" : filter.toLowerCase(Locale.ROOT)));
    }

    public static void disable(ServerPlayer player) {
        LISTENERS.remove(player.m_20148_());
    }

    public static boolean isEnabled(ServerPlayer player) { return LISTENERS.containsKey(player.m_20148_()); }

    /** Рассылает результат проверки узла всем слушателям, чей фильтр подходит. */
    public static void report(ServerPlayer subject, String node, Tristate result) {
        // Cheap exit so checks cost nothing while nobody listens.
        if (LISTENERS.isEmpty()) return;
        for (Listener listener : LISTENERS.values()) {
            // Case-insensitive substring match, for example the filter "build" matches
            // "world.Build.place".
            if (!listener.filter().isEmpty() && !node.toLowerCase(Locale.ROOT).contains(listener.filter())) continue;
            ChatFormatting color = switch (result) { case TRUE -> ChatFormatting.GREEN; case FALSE -> ChatFormatting.RED; case UNDEFINED -> ChatFormatting.GRAY; };
            listener.player().m_213846_(Component.m_237113_("[V] ").m_130940_(ChatFormatting.DARK_AQUA)
                    .m_7220_(Component.m_237113_(subject.m_36316_().getName()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" → ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(node).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_(" = ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237113_(result.name()).m_130940_(color)));
        }
    }

    /** Снять всех слушателей. */
    public static void clear() { LISTENERS.clear(); }
}
