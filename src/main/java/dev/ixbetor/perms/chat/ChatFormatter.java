/*
 * Turns a player's chat line into a formatted component. It picks a template by context, then by
 * group weight, then a default. It applies placeholders to the template and splices in the message
 * text. The colour markup of the whole result is then parsed. The engine, its chat settings and
 * the player's permission cache supply every input, so the engine must exist before format is
 * called.
 */
package dev.ixbetor.perms.chat;

import dev.ixbetor.perms.core.ContextSet;
import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.ChatSettings;
import dev.ixbetor.perms.text.ColorParser;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Renders a chat format like &quot;%prefix%&f%player%&r &7» &f%message%&quot; into the final {@link Component}. */
public final class ChatFormatter {

    private ChatFormatter() {}

    /**
     * Placeholders are expanded on the template before the message is inserted. Tokens the player
     * types, such as %player%, therefore reach the output literally, while the final parse still
     * covers the whole string.
     */
    public static Component format(ServerPlayer player, String message) {
        PermissionEngine engine = PermissionEngine.get();
        ChatSettings settings = engine.chat();
        PermissionCache cache = engine.cache(player);

        String template = pickTemplate(engine, settings, cache);

        // Unless the player holds the colour permission, neutralise any colour/format they typed.
        String body = message;
        // Colour codes in the message survive only if the player's cached permissions include the
        // configured colour node.
        boolean allowColor = cache.has(settings.colorPermission);
        if (!allowColor) {
            body = escape(body);
        }

        String rendered = PlaceholderRegistry.apply(template, player);
        rendered = rendered.replace("%message%", body);
        return ColorParser.parse(rendered);
    }

    /**
     * The first stage to produce a template wins, so a matching context format hides every group
     * format.
     */
    private static String pickTemplate(PermissionEngine engine, ChatSettings settings, PermissionCache cache) {
        // 1. Context-aware formats take precedence when their ContextSet matches.
        if (settings.contextFormats != null && !settings.contextFormats.isEmpty()) {
            ContextSet active = cache.contexts();
            // The first matching entry in the map's iteration order wins. Each key is re-parsed on
            // every chat message.
            for (Map.Entry<String, String> e : settings.contextFormats.entrySet()) {
                ContextSet required = ContextSet.parse(e.getKey());
                if (required.isSatisfiedBy(active)) return e.getValue();
            }
        }
        // 2. Highest-weight group that has an explicit format.
        if (settings.groupFormats != null && !settings.groupFormats.isEmpty()) {
            // Starting at Integer.MIN_VALUE lets even a negative-weight group win. Because the
            // comparison is strict, equal weights keep whichever group cache.groups() returned
            // first. A group name with no loaded Group counts as weight 0.
            int bestWeight = Integer.MIN_VALUE;
            String best = null;
            for (String g : cache.groups()) {
                String f = settings.groupFormats.get(g);
                if (f == null) continue;
                Group group = engine.data().group(g);
                int w = group == null ? 0 : group.weight();
                if (w > bestWeight) {
                    bestWeight = w;
                    best = f;
                }
            }
            if (best != null) return best;
        }
        // 3. Default.
        return (settings.defaultFormat == null || settings.defaultFormat.isBlank())
                ? "%prefix%&f%player%&r &7» &f%message%" : settings.defaultFormat;
    }

    /** Neutralise the MiniMessage/legacy markers a player could use for colour. */
    private static String escape(String raw) {
        // For example, "&cHi <b>" becomes "\&cHi \<b>", and any § is removed entirely.
        return raw.replace("&", "\\&").replace("<", "\\<").replace("§", "");
    }
}
