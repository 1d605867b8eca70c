/*
 * Builds each player's tab header and footer by resolving placeholders in every configured line,
 * optionally centering each line, and joining them with newlines. refresh compares the combined
 * result with the last text sent to that player and sends a tab-list packet only when it differs.
 * The per-player record is dropped by onQuit or clear, so a player who returns is sent the packet
 * again.
 */
package dev.ixbetor.perms.display;

import dev.ixbetor.perms.placeholder.PlaceholderRegistry;
import dev.ixbetor.perms.settings.TabSettings;
import dev.ixbetor.perms.text.ColorParser;
import dev.ixbetor.perms.text.TextWidth;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundTabListPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds and sends the tab Header/Footer. With {@code centerHeaderFooter} every line is padded
 * to a target pixel width (see {@link TextWidth}).
 */
public final class HeaderFooter {

    /** Target pixel width for centered header/footer lines. */
    private static final int TAB_WIDTH_PIXELS = 220;

    /** Last signature sent to each player, to avoid re-sending unchanged packets. */
    private final Map<UUID, String> lastSent = new ConcurrentHashMap<>();

    public boolean refresh(ServerPlayer player, TabSettings settings) {
        if (!settings.enabled || !settings.headerFooterEnabled) return false;

        String header = join(settings.header, player, settings.centerHeaderFooter);
        String footer = join(settings.footer, player, settings.centerHeaderFooter);
        // The '\0' separator keeps header "ab" with footer "c" distinct from header "a" with
        // footer "bc"; without it both would be "abc".
        String signature = header + '\0' + footer;
        // The comparison happens before the put, so identical text on later ticks returns false
        // and sends nothing.
        if (signature.equals(lastSent.get(player.m_20148_()))) return false;
        lastSent.put(player.m_20148_(), signature);

        player.f_8906_.m_9829_(new ClientboundTabListPacket(toComponent(header), toComponent(footer)));
        return true;
    }

    public void onQuit(ServerPlayer player) {
        lastSent.remove(player.m_20148_());
    }

    public void clear() {
        lastSent.clear();
    }

    private static String join(List<String> lines, ServerPlayer player, boolean center) {
        // A null or empty list gives "", which toComponent turns into an empty component.
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            String line = PlaceholderRegistry.apply(lines.get(i), player);
            sb.append(center ? TextWidth.center(line, TAB_WIDTH_PIXELS) : line);
        }
        return sb.toString();
    }

    private static Component toComponent(String multiline) {
        if (multiline.isEmpty()) return Component.m_237119_();
        // The -1 limit keeps trailing empty lines: lines "a" and "" join to "a\n", which splits
        // back into two lines instead of one.
        String[] lines = multiline.split("\n", -1);
        MutableComponent root = Component.m_237119_();
        for (int i = 0; i < lines.length; i++) {
            // Each line is parsed on its own, and a plain newline component is inserted between
            // them.
            if (i > 0) root.m_7220_(Component.m_237113_("\n"));
            root.m_7220_(ColorParser.parse(lines[i]));
        }
        return root;
    }
}
