/*
 * Builds the Brigadier subtree for `/perms group <group> …` and runs its handlers, each of which
 * edits one group held by PermissionEngine. Most handlers follow the same steps: resolve the group
 * through PermsCommand.resolveGroup, validate the input, apply the change inside engine.mutate,
 * then mark groups (and users or tracks, where they changed) dirty and announce the result. Delete
 * and rename also walk every group, user and track, so that inheritance nodes, primary groups and
 * track entries stop pointing at the old name. A handler returns 0 when it refuses and 1 or a
 * count on success, and Brigadier passes that back as the command result.
 */
package dev.ixbetor.perms.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ixbetor.perms.core.ContextSet;
import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.Node;
import dev.ixbetor.perms.core.NodeType;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Track;
import dev.ixbetor.perms.core.User;
import dev.ixbetor.perms.text.Presets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code /perms group <name> …} — управление группами. */
public final class GroupSubcommand {

    /**
     * Checked by the requires predicate on the "group" literal itself, so a sender without it gets
     * none of the branches below, the read-only info and listmembers included.
     */
    private static final String PERM = "ixbetor.admin.group.edit";

    /**
     * Only static builders and handlers live here, so no instance is ever made.
     */
    private GroupSubcommand() {}

    /**
     * The tree is the literal "group", then a single-word group argument with suggestions, then
     * one literal per action. The weight range -10000..10000 is enforced by Brigadier before
     * setWeight runs. The display name uses string(), so text with spaces must be quoted.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("group")
                .requires(src -> PermsCommand.perm(src, PERM))
                .then(Commands.m_82129_("group", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                // управление существованием
                .then(Commands.m_82127_("create").executes(GroupSubcommand::create))
                .then(Commands.m_82127_("delete").executes(GroupSubcommand::delete))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("newName", StringArgumentType.word()).executes(GroupSubcommand::rename)))
                .then(Commands.m_82127_("clone")
                        .then(Commands.m_82129_("newName", StringArgumentType.word()).executes(GroupSubcommand::clone_)))
                .then(Commands.m_82127_("info").executes(GroupSubcommand::info))
                .then(Commands.m_82127_("listmembers").executes(GroupSubcommand::listMembers))
                .then(Commands.m_82127_("setweight")
                        .then(Commands.m_82129_("weight", IntegerArgumentType.integer(-10000, 10000))
                                .executes(GroupSubcommand::setWeight)))
                .then(Commands.m_82127_("setdisplayname")
                        .then(Commands.m_82129_("text", StringArgumentType.string()).executes(GroupSubcommand::setDisplayName)))
                // ноды и родители
                .then(permissionBranch())
                .then(parentBranch())
                // мета / префиксы / суффиксы
                .then(metaBranch())
                );
    }

    // -------- существование --------

    private static int create(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        // Lowercased, so "VIP" and "vip" name the same group.
        String name = name(ctx);
        // Format is checked before existence, so a malformed name gets the format message rather
        // than "already exists".
        if (!validName(ctx, name)) return 0;
        if (engine.data().groupExists(name)) {
            Feedback.error(ctx.getSource(), "Группа уже существует: " + name);
            return 0;
        }
        // Uses >=, so maxGroups is the largest allowed count: with a limit of 50 and 50 groups
        // present, creation is refused.
        if (engine.data().groups().size() >= engine.config().limits.maxGroups) {
            Feedback.error(ctx.getSource(), "Достигнут лимит количества групп");
            return 0;
        }
        // Existence was ruled out above, so groupOrCreate makes a fresh group here.
        engine.mutate(() -> engine.data().groupOrCreate(name));
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группа создана: " + name);
        return 1;
    }

    /** create's name rule, shared by rename and clone; a broken name is reported to the sender. */
    private static boolean validName(CommandContext<CommandSourceStack> ctx, String name) {
        // String.matches must cover the whole string: 1 to 64 characters from a-z, 0-9,
        // underscore, dot and hyphen. "admin-2" passes, while "a b" and an empty name fail.
        // Callers lowercase first, so uppercase input never reaches this check.
        if (name.matches("[a-z0-9_.\\-]{1,64}")) return true;
        Feedback.error(ctx.getSource(), "Имя группы: только a-z, 0-9, _ . - (до 64 символов)");
        return false;
    }

    private static int delete(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        // resolveGroup declares CommandSyntaxException, which Brigadier reports to the sender, so
        // no null check follows.
        Group group = PermsCommand.resolveGroup(ctx);
        // Refused because delete falls back to "default" as every affected user's primary group.
        if (group.isDefault()) {
            Feedback.error(ctx.getSource(), "Группу default удалить нельзя — она выдаётся всем игрокам");
            return 0;
        }
        engine.mutate(() -> {
            // The group and every reference to it are removed inside one mutate call.
            engine.data().removeGroup(group.name());
            // зачистка: наследования на удалённую группу, primary у игроков и треки
            for (Group g : engine.data().groups().values()) {
                // Matches inheritance nodes regardless of value, so negated inheritance of the
                // deleted group is cleared as well.
                g.removeNodesIf(n -> n.type() == NodeType.INHERITANCE && group.name().equals(n.inheritedGroup()));
            }
            for (User u : engine.data().users().values()) {
                // removeNodesIf returns the number removed, and only users who actually lost a
                // node are marked dirty.
                if (u.removeNodesIf(n -> n.type() == NodeType.INHERITANCE && group.name().equals(n.inheritedGroup())) > 0) {
                    engine.markUserDirty(u.uuid());
                }
                // Users whose primary group was the deleted one are moved to "default", the group
                // this command refuses to delete.
                if (group.name().equals(u.primaryGroup())) {
                    u.setPrimaryGroup("default");
                    engine.markUserDirty(u.uuid());
                }
            }
            for (Track track : engine.data().tracks().values()) {
                // track.remove reports whether the track contained the name, so tracks are marked
                // dirty only on a real change.
                if (track.remove(group.name())) engine.markTracksDirty();
            }
        });
        // Marked unconditionally, since at least the deleted group itself changed.
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группа удалена: " + group.name());
        return 1;
    }

    private static int rename(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        // Lowercased the same way as the name that create checks, so the existence test below
        // compares like with like.
        String newName = StringArgumentType.getString(ctx, "newName").toLowerCase(Locale.ROOT);
        // Checked before the new name is validated, so renaming default is refused whatever the
        // new name is.
        if (group.isDefault()) {
            Feedback.error(ctx.getSource(), "Группу default переименовывать нельзя");
            return 0;
        }
        if (!validName(ctx, newName)) return 0;
        if (engine.data().groupExists(newName)) {
            Feedback.error(ctx.getSource(), "Группа уже существует: " + newName);
            return 0;
        }
        engine.mutate(() -> {
            // переносим группу под новое имя со всеми нодами
            Group renamed = new Group(newName);
            renamed.setDisplayName(group.rawDisplayName());
            renamed.setWeight(group.weight());
            renamed.setNodes(group.nodes());
            engine.data().removeGroup(group.name());
            engine.data().putGroup(renamed);
            // ссылки на старое имя — в наследования других групп/игроков, primary и tracks
            retarget(engine, group.name(), newName);
        });
        engine.markGroupsDirty();
        // group still refers to the old object, so group.name() here gives the old name.
        PermsCommand.announce(ctx, "Группа " + group.name() + " переименована в " + newName);
        return 1;
    }

    /** Перевести все ссылки с {@code oldName} на {@code newName}. */
    private static void retarget(PermissionEngine engine, String oldName, String newName) {
        for (Group g : engine.data().groups().values()) {
            // A new list is built in the original order, and setNodes is called only when
            // something changed, so groups without the reference are left untouched.
            List<Node> replacement = new ArrayList<>();
            boolean changed = false;
            for (Node n : g.nodes()) {
                if (n.type() == NodeType.INHERITANCE && oldName.equals(n.inheritedGroup())) {
                    // Only the target changes. Value, expiry and contexts are kept, so a negated,
                    // timed inheritance of "mod" in some context becomes the same negated, timed
                    // inheritance of "admin" in that context.
                    replacement.add(Node.of("group." + newName, n.value(), n.expiry(), n.contexts()));
                    changed = true;
                } else replacement.add(n);
            }
            if (changed) g.setNodes(replacement);
        }
        for (User u : engine.data().users().values()) {
            List<Node> replacement = new ArrayList<>();
            boolean changed = false;
            for (Node n : u.nodes()) {
                if (n.type() == NodeType.INHERITANCE && oldName.equals(n.inheritedGroup())) {
                    replacement.add(Node.of("group." + newName, n.value(), n.expiry(), n.contexts()));
                    changed = true;
                } else replacement.add(n);
            }
            // Users, unlike groups, are marked dirty here, once per changed node list and once per
            // changed primary group.
            if (changed) { u.setNodes(replacement); engine.markUserDirty(u.uuid()); }
            if (oldName.equals(u.primaryGroup())) { u.setPrimaryGroup(newName); engine.markUserDirty(u.uuid()); }
        }
        for (Track track : engine.data().tracks().values()) {
            // Tracks without oldName are skipped. Otherwise a copy of the list has every
            // occurrence replaced, and the copy is stored through setGroups.
            if (track.indexOf(oldName) >= 0) {
                List<String> groups = new ArrayList<>(track.groups());
                groups.replaceAll(s -> s.equals(oldName) ? newName : s);
                track.setGroups(groups);
                engine.markTracksDirty();
            }
        }
    }

    private static int clone_(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        // Same lowercasing, name check and limit check as create, since clone adds one group.
        String newName = StringArgumentType.getString(ctx, "newName").toLowerCase(Locale.ROOT);
        if (!validName(ctx, newName)) return 0;
        if (engine.data().groupExists(newName)) {
            Feedback.error(ctx.getSource(), "Группа уже существует: " + newName);
            return 0;
        }
        if (engine.data().groups().size() >= engine.config().limits.maxGroups) {
            Feedback.error(ctx.getSource(), "Достигнут лимит количества групп");
            return 0;
        }
        engine.mutate(() -> {
            // Only the copy is written: display name, weight and nodes. Users and other groups
            // that inherit the source are not made to inherit the copy.
            Group copy = engine.data().groupOrCreate(newName);
            copy.setDisplayName(group.rawDisplayName());
            copy.setWeight(group.weight());
            copy.setNodes(group.nodes());
        });
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группа " + group.name() + " скопирована в " + newName);
        return 1;
    }

    // -------- ноды --------

    private static LiteralArgumentBuilder<CommandSourceStack> permissionBranch() {
        // The node argument uses string(), so keys with characters outside the unquoted set need
        // quotes. The contexts argument is greedy, consumes the rest of the line and goes to
        // ContextSet.parse. settemp has no contexts argument, so temporary nodes always get an
        // empty ContextSet.
        return Commands.m_82127_("permission")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("node", StringArgumentType.string()).suggests(Suggestions.NODES)
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> setPermission(ctx, ContextSet.empty(), Node.NO_EXPIRY))
                                        .then(Commands.m_82129_("contexts", StringArgumentType.greedyString()).suggests(Suggestions.CONTEXTS)
                                                .executes(ctx -> setPermission(ctx,
                                                        ContextSet.parse(StringArgumentType.getString(ctx, "contexts")), Node.NO_EXPIRY))))))
                .then(Commands.m_82127_("settemp")
                        .then(Commands.m_82129_("node", StringArgumentType.string()).suggests(Suggestions.NODES)
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .then(Commands.m_82129_("duration", StringArgumentType.word()).suggests(Suggestions.DURATIONS)
                                                .executes(ctx -> {
                                                    // A result of zero or less is treated as input that
                                                    // could not be parsed.
                                                    long seconds = DurationParser.parseSeconds(StringArgumentType.getString(ctx, "duration"));
                                                    if (seconds <= 0) {
                                                        Feedback.error(ctx.getSource(), "Не понял срок. Пример: 1d2h3m");
                                                        return 0;
                                                    }
                                                    // The expiry is absolute epoch seconds: if the
                                                    // parser returns 3600 and the clock reads 1,000,000
                                                    // s, the expiry is 1,003,600.
                                                    long expiry = System.currentTimeMillis() / 1000 + seconds;
                                                    return setPermission(ctx, ContextSet.empty(), expiry);
                                                })))))
                .then(Commands.m_82127_("unset")
                        .then(Commands.m_82129_("node", StringArgumentType.string()).suggests(Suggestions.NODES)
                                .executes(ctx -> unsetPermission(ctx, ContextSet.empty()))
                                .then(Commands.m_82129_("contexts", StringArgumentType.greedyString()).suggests(Suggestions.CONTEXTS)
                                        .executes(ctx -> unsetPermission(ctx,
                                                ContextSet.parse(StringArgumentType.getString(ctx, "contexts")))))));
    }

    private static int setPermission(CommandContext<CommandSourceStack> ctx, ContextSet contexts, long expiry)
            throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        String node = StringArgumentType.getString(ctx, "node");
        boolean value = BoolArgumentType.getBool(ctx, "value");
        // Called before mutate, so anything it throws leaves the group unchanged.
        PermsCommand.validateNode(ctx, node);
        // Permanent nodes come from the set branch with Node.NO_EXPIRY, and temporary ones from
        // settemp with an absolute expiry.
        engine.mutate(() -> group.addNode(Node.of(node, value, expiry, contexts)));
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группе " + group.name() + " задана нода " + node + " = " + value +
                (contexts.isEmpty() ? "" : " в контексте " + contexts));
        return 1;
    }

    private static int unsetPermission(CommandContext<CommandSourceStack> ctx, ContextSet contexts)
            throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        String node = StringArgumentType.getString(ctx, "node");
        // A one-element array, because the lambda cannot assign a local variable and mutate's
        // return value is not used.
        boolean[] removed = {false};
        // The node is built with value true and NO_EXPIRY only to serve as a lookup key; what
        // counts as a match is decided by Group.removeNode.
        engine.mutate(() -> removed[0] = group.removeNode(Node.of(node, true, Node.NO_EXPIRY, contexts)));
        // A miss returns before anything is marked dirty.
        if (!removed[0]) {
            Feedback.error(ctx.getSource(), "У группы нет такой ноды: " + node);
            return 0;
        }
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "У группы " + group.name() + " снята нода " + node);
        return 1;
    }

    // -------- родители --------

    private static LiteralArgumentBuilder<CommandSourceStack> parentBranch() {
        // add and remove take the same single-word argument and share one handler, told apart by
        // the boolean.
        return Commands.m_82127_("parent")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("parent", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                                .executes(ctx -> parent(ctx, true))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("parent", StringArgumentType.word()).suggests(Suggestions.GROUPS)
                                .executes(ctx -> parent(ctx, false))));
    }

    private static int parent(CommandContext<CommandSourceStack> ctx, boolean add) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        // Lowercased to match stored group names.
        String parentName = StringArgumentType.getString(ctx, "parent").toLowerCase(Locale.ROOT);
        if (add) {
            // Existence is checked only on add, so removing a parent whose group is gone still
            // reaches removeNode.
            if (!engine.data().groupExists(parentName)) {
                Feedback.error(ctx.getSource(), "Группа-родитель не найдена: " + parentName);
                return 0;
            }
            // Asked before the inheritance node exists, so a rejected parent never enters the
            // graph.
            if (engine.data().wouldCreateCycle(group.name(), parentName)) {
                Feedback.error(ctx.getSource(), "Так получится цикл наследования: " + group.name() + " ↔ " + parentName);
                return 0;
            }
            engine.mutate(() -> group.addNode(Node.inheritance(parentName)));
        } else {
            engine.mutate(() -> group.removeNode(Node.inheritance(parentName)));
        }
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группе " + group.name() + (add ? " добавлен родитель " : " убран родитель ") + parentName);
        return 1;
    }

    // -------- мета, префиксы, суффиксы --------

    private static LiteralArgumentBuilder<CommandSourceStack> metaBranch() {
        // The "set" prefix and suffix literals drop every existing node of that type first, while
        // the "add" literals keep them, so several prefixes of different weights can coexist.
        return Commands.m_82127_("meta")
                .then(chatMeta("setprefix", NodeType.PREFIX, true))
                .then(chatMeta("addprefix", NodeType.PREFIX, false))
                .then(chatMeta("setsuffix", NodeType.SUFFIX, true))
                .then(chatMeta("addsuffix", NodeType.SUFFIX, false))
                .then(Commands.m_82127_("preset")
                        .then(Commands.m_82129_("preset", StringArgumentType.word()).suggests(Suggestions.PRESETS)
                                .executes(GroupSubcommand::applyPreset)))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("key", StringArgumentType.word()).suggests(Suggestions.META_KEYS)
                                .then(Commands.m_82129_("value", StringArgumentType.string())
                                        .executes(GroupSubcommand::metaSet))))
                .then(Commands.m_82127_("unset")
                        .then(Commands.m_82129_("key", StringArgumentType.word()).suggests(Suggestions.META_KEYS)
                                .executes(GroupSubcommand::metaUnset)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> chatMeta(String name, NodeType type, boolean replace) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("weight", IntegerArgumentType.integer(-10000, 10000))
                        .then(Commands.m_82129_("text", StringArgumentType.string())
                                .executes(ctx -> {
                                    PermissionEngine engine = PermissionEngine.get();
                                    Group group = PermsCommand.resolveGroup(ctx);
                                    int weight = IntegerArgumentType.getInteger(ctx, "weight");
                                    String text = StringArgumentType.getString(ctx, "text");
                                    if (!PermsCommand.validateText(ctx, text)) return 0;
                                    engine.mutate(() -> {
                                        // With replace, every node of the type goes, whatever its
                                        // weight or contexts, before the single new one is added.
                                        if (replace) group.removeNodesIf(n -> n.type() == type);
                                        // The same NodeType picks both the factory and the word in
                                        // the announcement.
                                        group.addNode(type == NodeType.PREFIX
                                                ? Node.prefix(weight, text) : Node.suffix(weight, text));
                                    });
                                    engine.markGroupsDirty();
                                    PermsCommand.announce(ctx, "Группе " + group.name() + " задан " +
                                            (type == NodeType.PREFIX ? "префикс" : "суффикс") + " (вес " + weight + "): " + text);
                                    return 1;
                                })));
    }

    private static int applyPreset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        String id = StringArgumentType.getString(ctx, "preset");
        // An unknown id yields null and is reported to the sender.
        Presets.Preset preset = Presets.get(id);
        if (preset == null) {
            Feedback.error(ctx.getSource(), "Пресет не найден: " + id);
            return 0;
        }
        // The prefix takes the group's weight, falling back to 100 only when it is 0: weight 0
        // gives 100, 20 gives 20 and -5 gives -5.
        int weight = group.weight() == 0 ? 100 : group.weight();
        engine.mutate(() -> {
            // Like setprefix, this removes all existing prefixes, so the preset's prefix is the
            // only one afterwards.
            group.removeNodesIf(n -> n.type() == NodeType.PREFIX);
            group.addNode(Node.prefix(weight, preset.prefix()));
        });
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группе " + group.name() + " применён пресет «" + preset.name() + "»");
        return 1;
    }

    private static int metaSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        // The key is lowercased both here and in metaUnset, so "Color" and "color" are the same
        // key.
        String key = StringArgumentType.getString(ctx, "key").toLowerCase(Locale.ROOT);
        String value = StringArgumentType.getString(ctx, "value");
        engine.mutate(() -> {
            // Any earlier values for the key are removed first, which keeps one META node per key
            // on this group.
            group.removeNodesIf(n -> n.type() == NodeType.META && key.equals(n.metaKey()));
            group.addNode(Node.meta(key, value));
        });
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Группе " + group.name() + " задана мета " + key + " = " + value);
        return 1;
    }

    private static int metaUnset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        String key = StringArgumentType.getString(ctx, "key").toLowerCase(Locale.ROOT);
        int[] removed = {0};
        // removeNodesIf's count becomes the return value, so the command result is the number of
        // keys removed and 0 when none matched.
        engine.mutate(() -> removed[0] = group.removeNodesIf(n -> n.type() == NodeType.META && key.equals(n.metaKey())));
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "У группы " + group.name() + " снято мета-ключей: " + removed[0]);
        return removed[0];
    }

    // -------- настройки --------

    private static int setWeight(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        int weight = IntegerArgumentType.getInteger(ctx, "weight");
        // No further checks, because the argument type has already bounded the value.
        engine.mutate(() -> group.setWeight(weight));
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Вес группы " + group.name() + " = " + weight);
        return 1;
    }

    private static int setDisplayName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        String text = StringArgumentType.getString(ctx, "text");
        // validateText returns false after reporting to the sender itself, so nothing more is sent
        // here.
        if (!PermsCommand.validateText(ctx, text)) return 0;
        engine.mutate(() -> group.setDisplayName(text));
        engine.markGroupsDirty();
        PermsCommand.announce(ctx, "Отображаемое имя группы " + group.name() + " = " + text);
        return 1;
    }

    // -------- просмотр --------

    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Group group = PermsCommand.resolveGroup(ctx);
        Feedback.raw(ctx.getSource(), Feedback.header("Группа " + group.name()));
        // Shows displayName(), the counterpart of the rawDisplayName that rename and clone copy.
        Feedback.raw(ctx.getSource(), UserSubcommand.line("Отображаемое имя", group.displayName()));
        Feedback.raw(ctx.getSource(), UserSubcommand.line("Вес", String.valueOf(group.weight())));
        List<String> parents = new ArrayList<>();
        // Only inheritance nodes with value true count as parents, so negated inheritance is left
        // out of this line but still appears in the node list below.
        for (Node n : group.nodes()) if (n.type() == NodeType.INHERITANCE && n.value()) parents.add(n.inheritedGroup());
        Feedback.raw(ctx.getSource(), UserSubcommand.line("Родители", parents.isEmpty() ? "—" : String.join(", ", parents)));

        // Epoch seconds, the same unit settemp uses for expiry, handed to nodeLine for each node.
        long now = System.currentTimeMillis() / 1000;
        List<Node> nodes = group.nodes();
        Feedback.raw(ctx.getSource(), Component.m_237113_("Ноды (" + nodes.size() + "):").m_130940_(ChatFormatting.AQUA));
        int shown = 0;
        for (Node n : nodes) {
            // Pre-increment: with an INFO_LIMIT of 10 and 15 nodes, nodes 1–10 are printed, then
            // the 11th pass prints "… ещё 5" and the loop stops.
            if (++shown > UserSubcommand.INFO_LIMIT) {
                Feedback.raw(ctx.getSource(), Component.m_237113_("  … ещё " + (nodes.size() - UserSubcommand.INFO_LIMIT) + ". Открой в редакторе: /perms editor")
                        .m_130940_(ChatFormatting.DARK_GRAY));
                break;
            }
            // Each line carries a ready unset command with the key quoted and the contexts
            // appended when present, the same form that unset's greedy contexts argument parses.
            Feedback.raw(ctx.getSource(), UserSubcommand.nodeLine(n, now,
                    "/perms group " + group.name() + " permission unset \"" + n.key() + "\""
                            + (n.contexts().isEmpty() ? "" : " " + n.contexts())));
        }
        Feedback.raw(ctx.getSource(), Feedback.runButton("[Открыть в редакторе]", "/perms editor",
                "Сгенерировать ссылку на сайт-редактор", ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    private static int listMembers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        Group group = PermsCommand.resolveGroup(ctx);
        List<String> members = new ArrayList<>();
        // Counts only users with a direct inheritance node of value true for this group. Primary
        // groups and membership gained through other groups are not consulted.
        for (User u : engine.data().users().values()) {
            for (Node n : u.nodes()) {
                if (n.type() == NodeType.INHERITANCE && n.value() && group.name().equals(n.inheritedGroup())) {
                    members.add(u.username());
                    // break stops at the first matching node, so a user is listed once even with
                    // several matching nodes.
                    break;
                }
            }
        }
        Feedback.raw(ctx.getSource(), Feedback.header("Участники группы " + group.name()));
        if (members.isEmpty()) {
            Feedback.info(ctx.getSource(), "Никого нет");
            // An empty list returns 0, so the command result is the member count in both cases.
            return 0;
        }
        // Sorted case-insensitively, so "alex" and "Bob" appear in alphabetical order regardless
        // of case.
        members.sort(String::compareToIgnoreCase);
        Feedback.info(ctx.getSource(), String.join(", ", members) + " (всего " + members.size() + ")");
        return members.size();
    }

    /**
     * Reads the raw argument without requiring the group to exist, which create needs; all other
     * handlers go through resolveGroup instead.
     */
    private static String name(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
    }
}
