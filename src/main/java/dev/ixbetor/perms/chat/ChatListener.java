package dev.ixbetor.perms.chat;

import dev.ixbetor.perms.core.PermissionEngine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Chat-format take-over, using the contextual/weighted group formats and the colour-permission gate.
 *
 * <p>Optional: only active when {@code chat.takeOver} is enabled.
 */
public final class ChatListener {

    @SubscribeEvent
    public void onServerChat(ServerChatEvent event) {
        PermissionEngine engine = PermissionEngine.get();
        // With no engine, or with take-over disabled, the event is left untouched and normal chat
        // handling applies.
        if (engine == null || !engine.chat().takeOver) return;

        ServerPlayer player = event.getPlayer();
        if (player == null) return;

        String raw = event.getRawText();
        Component formatted = ChatFormatter.format(player, raw);

        // The event is cancelled before the formatted line is sent, so the message is not
        // delivered a second time unformatted.
        event.setCanceled(true);
        // The broadcast reaches the server console too, so chat logging keeps working.
        engine.server().m_6846_().m_240416_(formatted, false);
    }
}
