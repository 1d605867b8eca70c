/*
 * Builds the styled chat components that the /perms commands send back. prefix() supplies the
 * bracketed gradient brand, which success, info and error put in front of coloured text. The
 * button helpers attach click and hover events to labels, and callers chain them onto a prefix and
 * send them through raw.
 */
package dev.ixbetor.perms.command;

import dev.ixbetor.perms.text.ColorParser;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/** Consistent, brand-tinted message formatting for the {@code /perms} command tree. */
public final class Feedback {

    private Feedback() {}

    /**
     * Builds a new component on every call. Callers append to the result, so sharing one instance
     * would stack up text.
     */
    public static MutableComponent prefix() {
        return Component.m_237113_("[").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(ColorParser.parse("<gradient:#00E5FF:#7C4DFF><bold>IxbetorPerms</bold></gradient>"))
                .m_7220_(Component.m_237113_("] ").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * The message is wrapped in a supplier, so the component is only built when the source asks
     * for it.
     */
    public static void success(CommandSourceStack source, String message) {
        source.m_288197_(() -> prefix()
                .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.GREEN)), false);
    }

    public static void info(CommandSourceStack source, String message) {
        source.m_288197_(() -> prefix()
                .m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.GRAY)), false);
    }

    /** Deliver an already-built component. */
    public static void raw(CommandSourceStack source, Component component) {
        // Sent as given, with no prefix added. Callers that want the brand prepend prefix()
        // themselves.
        source.m_288197_(() -> component, false);
    }

    public static void error(CommandSourceStack source, String message) {
        // Unlike success and info, the component here is built eagerly and handed over directly
        // rather than through a supplier.
        source.m_81352_(prefix().m_7220_(Component.m_237113_(message).m_130940_(ChatFormatting.RED)));
    }

    /** Styled section divider header, e.g. {@code ── TITLE ───────────}. */
    public static MutableComponent header(String title) {
        // The dash run is 34 minus the title length, with a minimum of 4. A five-letter title gets
        // 29 dashes, and a 40-letter title gets 4. The title is spliced into the markup string, so
        // any tags inside it are parsed as well.
        return Component.m_237113_("\n")
                .m_7220_(Component.m_237113_("── ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(ColorParser.parse("<gradient:#00E5FF:#7C4DFF><bold>" + title + "</bold></gradient>"))
                .m_7220_(Component.m_237113_(" " + "─".repeat(Math.max(4, 34 - title.length())))
                        .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** A hoverable + suggest-clickable action button. */
    public static MutableComponent button(String label, String command, String hover, ChatFormatting color) {
        // SUGGEST_COMMAND fills the player's input with the command without running it, so the
        // player can still edit it.
        return Component.m_237113_(label).m_130938_(s -> s.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY))));
    }

    /** A hoverable + run-on-click button — fires the command immediately. */
    public static MutableComponent runButton(String label, String command, String hover, ChatFormatting color) {
        // RUN_COMMAND sends the command as soon as the label is clicked.
        return Component.m_237113_(label).m_130938_(s -> s.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY))));
    }

    /** A hoverable + copy-to-clipboard button. */
    public static MutableComponent copyButton(String label, String value, String hover, ChatFormatting color) {
        // The value is copied to the clipboard, not executed. The hover text uses the same gray
        // style as the other buttons.
        return Component.m_237113_(label).m_130938_(s -> s.m_131140_(color)
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, value))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hover).m_130940_(ChatFormatting.GRAY))));
    }

    /** Red delete button wired to an {@code unset …} command. */
    public static MutableComponent deleteButton(String unsetCommand) {
        // The leading space separates the mark from the text it is appended after.
        return runButton(" ✖", unsetCommand, "Удалить ноду", ChatFormatting.RED);
    }
}
