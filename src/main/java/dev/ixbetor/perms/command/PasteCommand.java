/*
 * Registers /perms paste, which imports a configuration that arrives in many chat-sized pieces.
 * start opens a session that expects a number of chunks and carries a checksum. add stores each
 * indexed chunk and shows progress until all have arrived. apply hands the finished session to the
 * PasteManager. one applies a single chunk without a session. Sessions are looked up by id
 * together with the caller's owner UUID, so add and apply only find sessions opened by the same
 * player, or by the shared console owner.
 */
package dev.ixbetor.perms.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.ixbetor.perms.IxbetorPerms;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.paste.PasteManager;
import dev.ixbetor.perms.paste.PasteSession;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chunked import of a full config (ixbetor.admin.paste). {@code one} applies a single
 * self-contained chunk in one command.
 */
public final class PasteCommand {

    private PasteCommand() {}

    /**
     * The permission node checked by the requires() predicate on the whole tree.
     */
    private static final String PERM = "ixbetor.admin.paste";
    /**
     * Every non-player source maps to this one owner, so sessions opened from any console-like
     * source are interchangeable.
     */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Every subcommand requires ixbetor.admin.paste. The index limit of 19999 is one below the
        // maximum total of 20000, so an index is never out of range for the largest session.
        return Commands.m_82127_("paste")
                .requires(src -> PermsCommand.perm(src, PERM))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("session", StringArgumentType.word())
                                .then(Commands.m_82129_("total", IntegerArgumentType.integer(1, 20000))
                                        .then(Commands.m_82129_("crc", StringArgumentType.word())
                                                .executes(PasteCommand::start)))))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("session", StringArgumentType.word())
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0, 19999))
                                        .then(Commands.m_82129_("data", StringArgumentType.greedyString())
                                                .executes(PasteCommand::add)))))
                .then(Commands.m_82127_("apply")
                        .then(Commands.m_82129_("session", StringArgumentType.word()).executes(PasteCommand::apply)))
                .then(Commands.m_82127_("cancel")
                        .then(Commands.m_82129_("session", StringArgumentType.word()).executes(PasteCommand::cancel)))
                .then(Commands.m_82127_("one")
                        .then(Commands.m_82129_("data", StringArgumentType.greedyString()).executes(PasteCommand::one)))
                .then(Commands.m_82127_("status").executes(PasteCommand::status));
    }

    /**
     * A checksum that fails to parse is rejected before the manager is touched. Errors thrown by
     * pm.start come back as IllegalArgumentException, and their message is shown to the sender
     * as-is.
     */
    private static int start(CommandContext<CommandSourceStack> ctx) {
        PasteManager pm = IxbetorPerms.get().pasteManager();
        String session = StringArgumentType.getString(ctx, "session");
        int total = IntegerArgumentType.getInteger(ctx, "total");
        long crc = parseCrc(StringArgumentType.getString(ctx, "crc"));
        if (crc < 0) {
            Feedback.error(ctx.getSource(), "Некорректная контрольная сумма");
            return 0;
        }
        try {
            // The current engine config is passed along with the session id, owner, chunk count
            // and checksum.
            PasteSession s = pm.start(session, owner(ctx), total, crc, PermissionEngine.get().config());
            Feedback.raw(ctx.getSource(), Feedback.prefix()
                    .m_7220_(Component.m_237113_("Приём начат: " + s.totalChunks()
                            + " частей. Вставляй команды подряд.").m_130940_(ChatFormatting.AQUA)));
            return 1;
        } catch (IllegalArgumentException ex) {
            Feedback.error(ctx.getSource(), ex.getMessage());
            return 0;
        }
    }

    private static int add(CommandContext<CommandSourceStack> ctx) {
        PasteManager pm = IxbetorPerms.get().pasteManager();
        try {
            // The chunk text is trimmed before it is stored. A session id that does not belong to
            // this owner surfaces through the same catch block.
            PasteSession s = pm.session(StringArgumentType.getString(ctx, "session"), owner(ctx));
            s.put(IntegerArgumentType.getInteger(ctx, "index"), StringArgumentType.getString(ctx, "data").trim());
            // Progress bar every 5 chunks (and at 100%).
            if (s.received() == s.totalChunks() || s.received() % 5 == 0) {
                Feedback.raw(ctx.getSource(), Feedback.prefix()
                        .m_7220_(Component.m_237113_(s.progressBar()).m_130940_(ChatFormatting.AQUA)));
            }
            // On completion, a clickable button runs the apply subcommand for this session id.
            if (s.isComplete()) {
                Feedback.raw(ctx.getSource(), Feedback.prefix()
                        .m_7220_(Feedback.runButton("[Применить]", "/perms paste apply " + s.id(),
                                "Проверить целостность и применить конфигурацию", ChatFormatting.GREEN)));
            }
            return 1;
        } catch (IllegalArgumentException ex) {
            Feedback.error(ctx.getSource(), ex.getMessage());
            return 0;
        }
    }

    /**
     * Returns 1 only when the manager reports success, so command chains see a failed apply as 0.
     */
    private static int apply(CommandContext<CommandSourceStack> ctx) {
        PasteManager pm = IxbetorPerms.get().pasteManager();
        try {
            PasteSession s = pm.session(StringArgumentType.getString(ctx, "session"), owner(ctx));
            PasteManager.ApplyResult r = pm.applySession(s, actor(ctx));
            report(ctx, r);
            return r.ok() ? 1 : 0;
        } catch (IllegalArgumentException ex) {
            Feedback.error(ctx.getSource(), ex.getMessage());
            return 0;
        }
    }

    /** Single-command import of one self-contained chunk. */
    private static int one(CommandContext<CommandSourceStack> ctx) {
        PasteManager pm = IxbetorPerms.get().pasteManager();
        // Passes -1 where the session path would give a chunk position, together with the trimmed
        // data and the actor.
        PasteManager.ApplyResult r = pm.apply(StringArgumentType.getString(ctx, "data").trim(), -1, actor(ctx));
        report(ctx, r);
        return r.ok() ? 1 : 0;
    }

    /**
     * Cancels by session id and always answers with the same info line.
     */
    private static int cancel(CommandContext<CommandSourceStack> ctx) {
        IxbetorPerms.get().pasteManager().cancel(StringArgumentType.getString(ctx, "session"));
        Feedback.info(ctx.getSource(), "Сессия отменена");
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Reports only the count of active sessions, not their ids.
        Feedback.info(ctx.getSource(), "Активных сессий приёма: " + IxbetorPerms.get().pasteManager().activeSessions());
        return 1;
    }

    /**
     * A successful apply also offers a button that runs /perms undo.
     */
    private static void report(CommandContext<CommandSourceStack> ctx, PasteManager.ApplyResult r) {
        if (r.ok()) {
            Feedback.raw(ctx.getSource(), Feedback.prefix()
                    .m_7220_(Component.m_237113_(r.message()).m_130940_(ChatFormatting.GREEN)));
            Feedback.raw(ctx.getSource(), Feedback.prefix()
                    .m_7220_(Feedback.runButton("[Откатить]", "/perms undo", "Вернуть состояние до применения", ChatFormatting.YELLOW)));
        } else {
            Feedback.error(ctx.getSource(), r.message());
        }
    }

    /**
     * Hex is tried first, after an optional 0x is stripped, so a digits-only value such as "100"
     * reads as 256. Empty input gives -1. An unsigned value of 2^63 or more comes back as a
     * negative long, which start rejects as invalid.
     */
    private static long parseCrc(String raw) {
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("0x")) s = s.substring(2);
        try {
            return Long.parseUnsignedLong(s, 16);
        } catch (NumberFormatException e) {
            try {
                return Long.parseUnsignedLong(s, 10);
            } catch (NumberFormatException e2) {
                return -1;
            }
        }
    }

    private static UUID owner(CommandContext<CommandSourceStack> ctx) {
        // A player source maps to that player's own UUID, and any other source maps to CONSOLE.
        return ctx.getSource().m_81373_() instanceof ServerPlayer p ? p.m_20148_() : CONSOLE;
    }

    private static String actor(CommandContext<CommandSourceStack> ctx) {
        // The returned string is what applySession and apply receive as the actor.
        return ctx.getSource().m_81368_();
    }
}
