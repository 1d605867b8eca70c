/*
 * Builds the admin command tree for editing tracks, which are ordered lists of groups, and handles
 * each action. Every handler reads the lowercased track name from the shared "track" argument and
 * checks its input against PermissionEngine data. It then makes the change inside engine.mutate,
 * calls markTracksDirty and announces the result. A failure sends an error and returns 0 before
 * anything is marked dirty. The track and name helpers keep lookup in one place, so handlers only
 * check for null, and a success returns 1, or the group count for info.
 */
package dev.ixbetor.perms.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Track;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** Подкоманда track — управление треками. */
public final class TrackSubcommand {

    /**
     * Checked once on the root literal, so it gates every action below it.
     */
    private static final String PERM = "ixbetor.admin.track.edit";

    private TrackSubcommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Every action hangs under the track-name argument; insert's position is limited to
        // 1..1000 by its argument type and is 1-based as the user types it.
        return Commands.m_82127_("track")
                .requires(src -> PermsCommand.perm(src, PERM))
                .then(Commands.m_82129_("track", StringArgumentType.word()).suggests(Suggestions.TRACKS)
                        .then(Commands.m_82127_("create").executes(TrackSubcommand::create))
                        .then(Commands.m_82127_("delete").executes(TrackSubcommand::delete))
                        .then(Commands.m_82127_("info").executes(TrackSubcommand::info))
                        .then(Commands.m_82127_("append")
                                .then(Commands.m_82129_("group", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                                        .executes(TrackSubcommand::append)))
                        .then(Commands.m_82127_("insert")
                                .then(Commands.m_82129_("group", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                                        .then(Commands.m_82129_("position", IntegerArgumentType.integer(1, 1000))
                                                .executes(TrackSubcommand::insert))))
                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("group", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                                        .executes(TrackSubcommand::remove))));
    }

    private static int create(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        String name = name(ctx);
        // Checked after name() has lowercased the input, so "Staff" passes as "staff"; the
        // argument is a single word, so spaces never reach this check.
        if (!name.matches("[a-z0-9_.\\-]{1,64}")) {
            Feedback.error(ctx.getSource(), "Имя трека: только a-z, 0-9, _ . - (до 64 символов)");
            return 0;
        }
        // An existing track gives an error here instead of reaching trackOrCreate.
        if (engine.data().track(name) != null) {
            Feedback.error(ctx.getSource(), "Трек уже существует: " + name);
            return 0;
        }
        // The edit runs through engine.mutate, and tracks are marked dirty only after it, once
        // every check has passed.
        engine.mutate(() -> engine.data().trackOrCreate(name));
        engine.markTracksDirty();
        PermsCommand.announce(ctx, "Трек создан: " + name);
        return 1;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        String name = name(ctx);
        // Delete needs only the name, so it looks the track up directly instead of going through
        // track().
        if (engine.data().track(name) == null) {
            Feedback.error(ctx.getSource(), "Трек не найден: " + name);
            return 0;
        }
        engine.mutate(() -> engine.data().removeTrack(name));
        engine.markTracksDirty();
        PermsCommand.announce(ctx, "Трек удалён: " + name);
        return 1;
    }

    private static int append(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Track track = track(ctx);
        if (track == null) return 0;
        // Lowercased to match stored group names, since the Group constructor lowercases its name.
        String group = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        if (!engine.data().groupExists(group)) {
            Feedback.error(ctx.getSource(), "Группа не найдена: " + group);
            return 0;
        }
        // A one-element array lets the lambda hand back the result of Track.append; it is read
        // right after mutate returns, so this relies on the action having run by then. A false
        // result is reported as the group already being in the track.
        boolean[] ok = {false};
        engine.mutate(() -> ok[0] = track.append(group));
        if (!ok[0]) {
            Feedback.error(ctx.getSource(), "Группа уже есть в треке: " + group);
            return 0;
        }
        engine.markTracksDirty();
        PermsCommand.announce(ctx, "В трек " + track.name() + " добавлена группа " + group);
        return 1;
    }

    private static int insert(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Track track = track(ctx);
        if (track == null) return 0;
        String group = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        // Already range-checked to 1..1000 by the argument type.
        int position = IntegerArgumentType.getInteger(ctx, "position");
        if (!engine.data().groupExists(group)) {
            Feedback.error(ctx.getSource(), "Группа не найдена: " + group);
            return 0;
        }
        int[] ok = {0};
        // Turns the 1-based position into the 0-based index that insert takes: position 1 becomes
        // index 0, the head of the track.
        engine.mutate(() -> ok[0] = track.insert(group, position - 1) ? 1 : 0);
        if (ok[0] == 0) {
            // A false result from insert stands for either failure, so the message cannot say
            // which one happened.
            Feedback.error(ctx.getSource(), "Не получилось вставить: позиция вне диапазона или группа уже в треке");
            return 0;
        }
        engine.markTracksDirty();
        PermsCommand.announce(ctx, "В трек " + track.name() + " на позицию " + position + " вставлена группа " + group);
        return 1;
    }

    private static int remove(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Track track = track(ctx);
        if (track == null) return 0;
        String group = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        // Unlike append and insert, there is no groupExists check, so a group that no longer
        // exists can still be removed from the track by name.
        boolean[] ok = {false};
        engine.mutate(() -> ok[0] = track.remove(group));
        if (!ok[0]) {
            Feedback.error(ctx.getSource(), "Группы нет в треке: " + group);
            return 0;
        }
        engine.markTracksDirty();
        PermsCommand.announce(ctx, "Из трека " + track.name() + " убрана группа " + group);
        return 1;
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        Track track = track(ctx);
        if (track == null) return 0;
        Feedback.raw(ctx.getSource(), Feedback.header("Трек " + track.name()));
        // An empty track still prints the header, then returns 0.
        if (track.groups().isEmpty()) {
            Feedback.info(ctx.getSource(), "Трек пуст");
            return 0;
        }
        // Groups are shown in track order joined by arrows, for example "default  →  vip  →  mod".
        Feedback.raw(ctx.getSource(), Component.m_237113_("  " + String.join("  →  ", track.groups()))
                .m_130940_(ChatFormatting.WHITE));
        // The command result is the number of groups, for example 4 for a track of four groups.
        return track.groups().size();
    }

    /**
     * Sends the not-found error itself, so callers only return 0 on null.
     */
    private static Track track(CommandContext<CommandSourceStack> ctx) {
        Track track = PermissionEngine.get().data().track(name(ctx));
        if (track == null) Feedback.error(ctx.getSource(), "Трек не найден: " + name(ctx));
        return track;
    }

    /**
     * Every handler gets the lowercased track name from here.
     */
    private static String name(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "track").toLowerCase(Locale.ROOT);
    }
}
