package dev.ixbetor.perms.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ixbetor.perms.core.ContextSet;
import dev.ixbetor.perms.core.Node;
import dev.ixbetor.perms.core.NodeType;
import dev.ixbetor.perms.core.PermissionCache;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Track;
import dev.ixbetor.perms.core.Tristate;
import dev.ixbetor.perms.core.User;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * <b>Редактирование игрока</b>:
 * <ul>
 *   <li>{@code info} — карточка игрока;</li>
 *   <li>{@code permission}: set / settemp / unset / check — с авто-дополнением нод и контекстов;</li>
 *   <li>{@code parent}: add / addtemp / remove + <b>set</b> (единственная группа: все прежние
 *       наследования снимаются);</li>
 *   <li>{@code meta}: chat.prefix/suffix с весом (+add); любой ключ set/unset;</li>
 *   <li>{@code promote} / {@code demote} — шаг по треку;</li>
 *   <li>{@code clear} — сброс личных нод.</li>
 * </ul>
 */
public final class UserSubcommand {

    /** Разрешение на правку игроков. */
    private static final String PERM = "ixbetor.admin.user.edit";

    /**
     * Holder of static builders only and never instantiated.
     */
    private UserSubcommand() {
    }

    /**
     * Собирает литеральную ветку {@code user <игрок>} со всеми подветками.
     *
     * @return готовое дерево команд под {@code user}
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The permission requirement on this literal gates every subcommand under it.
        return Commands.m_82127_("user")
                .requires(src -> PermsCommand.perm(src, PERM))
                .then(Commands.m_82129_("target", StringArgumentType.word())
                        .suggests(Suggestions.USERS)
                        .then(Commands.m_82127_("info").executes(UserSubcommand::info))
                        .then(permissionBranch())
                        .then(parentBranch())
                        .then(metaBranch())
                        .then(Commands.m_82127_("promote")
                                .then(Commands.m_82129_("track", StringArgumentType.word())
                                        .suggests(Suggestions.TRACKS)
                                        .executes(ctx -> move(ctx, true))))
                        .then(Commands.m_82127_("demote")
                                .then(Commands.m_82129_("track", StringArgumentType.word())
                                        .suggests(Suggestions.TRACKS)
                                        .executes(ctx -> move(ctx, false))))
                        .then(Commands.m_82127_("clear")
                                .executes(UserSubcommand::clear)));
    }

    // ---------------------------------------------------------------- permission

    /**
     * Ветка {@code user <t> permission} с действиями
     * {@code set}/{@code settemp}/{@code unset}/{@code check}.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> permissionBranch() {
        return Commands.m_82127_("permission")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("node", StringArgumentType.string())
                                .suggests(Suggestions.NODES)
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> setPermission(ctx, ContextSet.empty(), Node.NO_EXPIRY))
                                        .then(Commands.m_82129_("contexts", StringArgumentType.greedyString())
                                                .suggests(Suggestions.CONTEXTS)
                                                .executes(ctx -> setPermission(ctx,
                                                        ContextSet.parse(StringArgumentType.getString(ctx, "contexts")),
                                                        Node.NO_EXPIRY))))))
                .then(Commands.m_82127_("settemp")
                        .then(Commands.m_82129_("node", StringArgumentType.string())
                                .suggests(Suggestions.NODES)
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .then(Commands.m_82129_("duration", StringArgumentType.word())
                                                .suggests(Suggestions.DURATIONS)
                                                .executes(ctx -> setTemp(ctx, ContextSet.empty()))
                                                .then(Commands.m_82129_("contexts", StringArgumentType.greedyString())
                                                        .suggests(Suggestions.CONTEXTS)
                                                        .executes(ctx -> setTemp(ctx,
                                                                ContextSet.parse(
                                                                        StringArgumentType.getString(ctx, "contexts")))))))))
                .then(Commands.m_82127_("unset")
                        .then(Commands.m_82129_("node", StringArgumentType.string())
                                .suggests(Suggestions.NODES)
                                .executes(ctx -> unsetPermission(ctx, ContextSet.empty()))
                                .then(Commands.m_82129_("contexts", StringArgumentType.greedyString())
                                        .suggests(Suggestions.CONTEXTS)
                                        .executes(ctx -> unsetPermission(ctx,
                                                ContextSet.parse(StringArgumentType.getString(ctx, "contexts")))))))
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("node", StringArgumentType.string())
                                .suggests(Suggestions.NODES)
                                .executes(UserSubcommand::check)));
    }

    /**
     * Проверяет и добавляет игроку личную ноду: ключ {@code node} и значение {@code value}
     * из аргументов команды.
     *
     * @param ctx      контекст выполнения команды
     * @param contexts контекст-ключи ноды
     * @param expiry   эпоха-секунды истечения ({@code 0} = вечная)
     * @return 1 при успехе
     */
    private static int setPermission(CommandContext<CommandSourceStack> ctx, ContextSet contexts, long expiry)
            throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        String node = StringArgumentType.getString(ctx, "node");
        boolean value = BoolArgumentType.getBool(ctx, "value");
        // Validation runs before mutate, so an invalid node never reaches the user.
        PermsCommand.validateNode(ctx, node);
        engine.mutate(() -> user.addNode(Node.of(node, value, expiry, contexts)));
        // markUserDirty is called outside mutate, after the change has been applied.
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "Игроку " + user.username() + " задана нода " + node + " = " + value
                + (contexts.isEmpty() ? "" : " в контексте " + contexts)
                + (expiry > 0 ? " на " + DurationParser.format(expiry - now()) : ""));
        return 1;
    }

    /**
     * Парсит срок и делегирует в {@link #setPermission}; при нераспознанном
     * сроке шлёт ошибку и отдаёт {@code 0}.
     *
     * @param ctx      контекст выполнения команды
     * @param contexts контекст-ключи ноды
     * @return количество изменённых записей (0/1)
     */
    private static int setTemp(CommandContext<CommandSourceStack> ctx, ContextSet contexts)
            throws CommandSyntaxException {
        long seconds = DurationParser.parseSeconds(StringArgumentType.getString(ctx, "duration"));
        // Zero and negative results are both treated as an unparsed duration. Returning 0 aborts
        // before any node is built.
        if (seconds <= 0) {
            Feedback.error(ctx.getSource(), "Не понял срок. Пример: 1d2h3m, 60s, 30d");
            return 0;
        }
        // The expiry is absolute epoch seconds. Example: now() = 1 000 000 and duration "1h" (3600
        // s) give expiry 1 003 600.
        return setPermission(ctx, contexts, now() + seconds);
    }

    /**
     * Снимает личную ноду игрока по ключу и контекстам.
     *
     * @param ctx      контекст выполнения команды
     * @param contexts контекст-ключи ноды
     * @return 1 при успехе; 0 — такой ноды нет
     */
    private static int unsetPermission(CommandContext<CommandSourceStack> ctx, ContextSet contexts)
            throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        String node = StringArgumentType.getString(ctx, "node");
        // A one-element array is used because the lambda cannot assign a captured local variable.
        boolean[] removed = {false};
        engine.mutate(() -> removed[0] = user.removeNode(Node.of(node, true, Node.NO_EXPIRY, contexts)));
        // The user is marked dirty and the change announced only when a node was actually removed.
        if (!removed[0]) {
            Feedback.error(ctx.getSource(), "У игрока нет такой ноды: " + node);
            return 0;
        }
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "У игрока " + user.username() + " снята нода " + node);
        return 1;
    }

    /**
     * Печатает результат проверки узла: для онлайн-игрока — через его
     * {@link PermissionCache#get}, для оффлайна — по данным без мировых контекстов.
     */
    private static int check(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        User user = PermsCommand.resolveUser(ctx);
        String node = StringArgumentType.getString(ctx, "node");
        PermissionEngine engine = PermissionEngine.get();
        // Для онлайна берём кэш игрока, для оффлайна — проверку по данным без мирового контекста.
        ServerPlayer online = engine.server().m_6846_().m_11259_(user.uuid());
        Tristate result = online != null
                ? engine.cache(online).get(node)
                : engine.checkOffline(user.uuid(), node);
        // The switch expression over the enum has no default, so adding a Tristate constant will
        // not compile until it is handled here.
        ChatFormatting color = switch (result) {
            case TRUE -> ChatFormatting.GREEN;
            case FALSE -> ChatFormatting.RED;
            case UNDEFINED -> ChatFormatting.GRAY;
        };
        MutableComponent line = Feedback.prefix()
                .m_7220_(Component.m_237113_(user.username() + " → " + node + " = ")
                        .m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(result.name()).m_130940_(color))
                .m_7220_(online == null
                        ? Component.m_237113_(" (оффлайн, без мировых контекстов)").m_130940_(ChatFormatting.DARK_GRAY)
                        : Component.m_237119_());
        Feedback.raw(ctx.getSource(), line);
        return 1;
    }

    // ---------------------------------------------------------------- parent

    /**
     * Ветка {@code user <t> parent} с действиями {@code add}/{@code addtemp}/
     * {@code remove}/{@code set} (последнее делает группу единственной основной).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> parentBranch() {
        return Commands.m_82127_("parent")
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .suggests(Suggestions.GROUPS)
                                .executes(ctx -> parent(ctx, ParentAction.ADD, ContextSet.empty(), Node.NO_EXPIRY))
                                .then(Commands.m_82129_("contexts", StringArgumentType.greedyString())
                                        .suggests(Suggestions.CONTEXTS)
                                        .executes(ctx -> parent(ctx, ParentAction.ADD,
                                                ContextSet.parse(StringArgumentType.getString(ctx, "contexts")), Node.NO_EXPIRY)))))
                .then(Commands.m_82127_("addtemp")
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .suggests(Suggestions.GROUPS)
                                .then(Commands.m_82129_("duration", StringArgumentType.word())
                                        .suggests(Suggestions.DURATIONS)
                                        .executes(ctx -> {
                                            long seconds = DurationParser.parseSeconds(StringArgumentType.getString(ctx, "duration"));
                                            if (seconds <= 0) {
                                                Feedback.error(ctx.getSource(), "Не понял срок. Пример: 7d");
                                                return 0;
                                            }
                                            // addtemp accepts no contexts argument, so temporary
                                            // parents are always global.
                                            return parent(ctx, ParentAction.ADD, ContextSet.empty(), now() + seconds);
                                        }))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .suggests(Suggestions.GROUPS)
                                .executes(ctx -> parent(ctx, ParentAction.REMOVE, ContextSet.empty(), Node.NO_EXPIRY))
                                .then(Commands.m_82129_("contexts", StringArgumentType.greedyString())
                                        .suggests(Suggestions.CONTEXTS)
                                        .executes(ctx -> parent(ctx, ParentAction.REMOVE,
                                                ContextSet.parse(StringArgumentType.getString(ctx, "contexts")), Node.NO_EXPIRY)))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("group", StringArgumentType.word())
                                .suggests(Suggestions.GROUPS)
                                .executes(ctx -> parent(ctx, ParentAction.SET, ContextSet.empty(), Node.NO_EXPIRY))));
    }

    /**
     * Only ADD uses a non-zero expiry, and SET always gets empty contexts.
     */
    private enum ParentAction {
        ADD, REMOVE, SET
    }

    /**
     * Выполняет {@link ParentAction} над наследованием игрока.
     *
     * @param ctx      контекст выполнения команды
     * @param action   добавить/убрать/{@code set} — единственная основная группа
     * @param contexts контекст-ключи ноды
     * @param expiry   эпоха-секунды истечения ({@code 0} = вечная)
     * @return 1 при успехе; 0 — группа не найдена
     */
    private static int parent(CommandContext<CommandSourceStack> ctx, ParentAction action,
                              ContextSet contexts, long expiry) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        // Group names are lower-cased with Locale.ROOT so the result does not depend on the server
        // locale. The existence check also applies to REMOVE, so an inheritance of a group missing
        // from data cannot be removed here.
        String groupName = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        if (engine.data().group(groupName) == null) {
            Feedback.error(ctx.getSource(), "Группа не найдена: " + groupName);
            return 0;
        }
        Node node = Node.of("group." + groupName, true, expiry, contexts);
        switch (action) {
            case ADD -> engine.mutate(() -> user.addNode(node));
            case REMOVE -> engine.mutate(() -> user.removeNode(node));
            // Removal runs before the add, so the new inheritance node is not swept away by its
            // own filter. Every inheritance goes, including temporary and contextual ones, and SET
            // always gets empty contexts and expiry 0.
            case SET -> engine.mutate(() -> {
                // single-group: убираем все наследования, ставим одну
                user.removeNodesIf(n -> n.type() == NodeType.INHERITANCE);
                user.addNode(node);
                user.setPrimaryGroup(groupName);
            });
        }
        engine.markUserDirty(user.uuid());
        String verb = switch (action) {
            case ADD -> expiry > 0
                    ? "добавлена группа " + groupName + " на " + DurationParser.format(expiry - now())
                    : "добавлена группа " + groupName;
            case REMOVE -> "убрана группа " + groupName;
            case SET -> "установлена единственная группа " + groupName;
        };
        PermsCommand.announce(ctx, "Игроку " + user.username() + " " + verb);
        return 1;
    }

    // ---------------------------------------------------------------- meta

    /**
     * Ветка {@code user <t> meta} — префикс/суффикс чата с весом (set/add)
     * и произвольные мета-ключи (set/unset).
     */
    private static LiteralArgumentBuilder<CommandSourceStack> metaBranch() {
        return Commands.m_82127_("meta")
                .then(chatMeta("setprefix", NodeType.PREFIX, true))
                .then(chatMeta("addprefix", NodeType.PREFIX, false))
                .then(chatMeta("setsuffix", NodeType.SUFFIX, true))
                .then(chatMeta("addsuffix", NodeType.SUFFIX, false))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .suggests(Suggestions.META_KEYS)
                                .then(Commands.m_82129_("value", StringArgumentType.string())
                                        .executes(UserSubcommand::metaSet))))
                .then(Commands.m_82127_("unset")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .suggests(Suggestions.META_KEYS)
                                .executes(UserSubcommand::metaUnset)));
    }

    /**
     * Строит ветку {@code setprefix}/{@code addprefix} (или суффикса), где при
     * {@code replace} прежние ноды того же типа на игроке убираются (&laquo;set&raquo;),
     * иначе новая нода просто добавляется к ним (&laquo;add&raquo;).
     *
     * @param name    имя под-команды ({@code setprefix}/{@code addprefix}/{@code setsuffix}/{@code addsuffix})
     * @param type    {@link NodeType#PREFIX} или {@link NodeType#SUFFIX}
     * @param replace {@code true} — заменить прежний префикс/суффикс целиком
     * @return литерал под-команды
     */
    private static LiteralArgumentBuilder<CommandSourceStack> chatMeta(String name, NodeType type, boolean replace) {
        return Commands.m_82127_(name)
                .then(Commands.m_82129_("weight", IntegerArgumentType.integer(-10_000, 10_000))
                        .then(Commands.m_82129_("text", StringArgumentType.string())
                                .executes(ctx -> {
                                    PermissionEngine engine = PermissionEngine.get();
                                    User user = PermsCommand.resolveUser(ctx);
                                    int weight = IntegerArgumentType.getInteger(ctx, "weight");
                                    String text = StringArgumentType.getString(ctx, "text");
                                    // A failed text check returns 0 before any mutation or dirty
                                    // mark.
                                    if (!PermsCommand.validateText(ctx, text)) {
                                        return 0;
                                    }
                                    engine.mutate(() -> {
                                        // Replace drops every node of this type regardless of
                                        // weight or contexts, and does so before the add so the
                                        // new node survives.
                                        if (replace) {
                                            user.removeNodesIf(n -> n.type() == type);
                                        }
                                        user.addNode(type == NodeType.PREFIX
                                                ? Node.prefix(weight, text)
                                                : Node.suffix(weight, text));
                                    });
                                    engine.markUserDirty(user.uuid());
                                    PermsCommand.announce(ctx, "Игроку " + user.username() + " задан "
                                            + (type == NodeType.PREFIX ? "префикс" : "суффикс")
                                            + " (вес " + weight + "): " + text);
                                    return 1;
                                })));
    }

    /**
     * Снимает все предыдущие ноды-мета под этим ключом и ставит новую с указанным
     * значением.
     *
     * @param ctx контекст выполнения команды
     * @return 1 при успехе
     */
    private static int metaSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        // The key is lower-cased so set and unset match regardless of the typed case, while the
        // value is stored as typed.
        String key = StringArgumentType.getString(ctx, "key").toLowerCase(Locale.ROOT);
        String value = StringArgumentType.getString(ctx, "value");
        engine.mutate(() -> {
            // Remove-then-add keeps at most one meta node for this key on the user after the call.
            user.removeNodesIf(n -> n.type() == NodeType.META && key.equals(n.metaKey()));
            user.addNode(Node.meta(key, value));
        });
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "Игроку " + user.username() + " задана мета " + key + " = " + value);
        return 1;
    }

    /**
     * Удаляет все ноды-мета указанного ключа.
     *
     * @param ctx контекст выполнения команды
     * @return количество удалённых записей
     */
    private static int metaUnset(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        String key = StringArgumentType.getString(ctx, "key").toLowerCase(Locale.ROOT);
        int[] removed = {0};
        // removeNodesIf returns how many nodes it dropped, and that count becomes the command
        // result, 0 when the key was absent.
        engine.mutate(() -> removed[0] = user.removeNodesIf(
                n -> n.type() == NodeType.META && key.equals(n.metaKey())));
        // The dirty mark happens even when nothing was removed.
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "У игрока " + user.username() + " снято мета-ключей: " + removed[0]);
        return removed[0];
    }

    // ---------------------------------------------------------------- track

    /**
     * Сдвигает игрока по треку: промоут (+1) или демоут (−1) — находит текущую
     * группу трека, снимает её наследование, ставит соседнюю и делает её основной.
     *
     * @param ctx контекст выполнения команды
     * @param up  {@code true} — продвинуть к более старшей группе трека
     * @return 1 при успехе; 0 если трек/группа не найдены или некуда двигать
     */
    private static int move(CommandContext<CommandSourceStack> ctx, boolean up) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        String trackName = StringArgumentType.getString(ctx, "track");
        // The track name is looked up exactly as typed, unlike group names, which are lower-cased.
        Track track = engine.data().track(trackName);
        if (track == null) {
            Feedback.error(ctx.getSource(), "Трек не найден: " + trackName);
            return 0;
        }
        if (track.groups().isEmpty()) {
            Feedback.error(ctx.getSource(), "В треке " + trackName + " нет групп");
            return 0;
        }

        // текущая позиция игрока в треке = самая «старшая» из его наследований на этом треке
        String current = null;
        int bestIndex = -1;
        for (Node n : user.nodes()) {
            if (n.type() == NodeType.INHERITANCE && n.value()) {
                int idx = track.indexOf(n.inheritedGroup());
                if (idx > bestIndex) {
                    bestIndex = idx;
                    current = n.inheritedGroup();
                }
            }
        }

        // current stays null when no inheritance of the user lies on the track, and that null goes
        // to next/previous as is.
        String target = up ? track.next(current) : track.previous(current);
        if (target == null) {
            Feedback.error(ctx.getSource(), up
                    ? "Игрок уже на вершине трека " + trackName
                    : "Игрок уже в самом низу трека " + trackName);
            return 0;
        }
        // The target group is checked before anything is mutated, so a track naming a missing
        // group leaves the user unchanged.
        if (engine.data().group(target) == null) {
            Feedback.error(ctx.getSource(), "Группа из трека не существует: " + target);
            return 0;
        }

        String from = current;
        engine.mutate(() -> {
            // Only the highest track group found above is removed, so lower groups of the same
            // track that the user also inherits stay in place.
            if (from != null) {
                user.removeNode(Node.inheritance(from));
            }
            user.addNode(Node.inheritance(target));
            // The new track group also becomes the primary group, replacing whatever was primary
            // before.
            user.setPrimaryGroup(target);
        });
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "Игрок " + user.username() + ": "
                + (from == null ? "—" : from) + " → " + target + " (трек " + trackName + ")");
        return 1;
    }

    // ---------------------------------------------------------------- misc

    /**
     * Очищает все личные ноды игрока и заново выдаёт ему группу {@code default}
     * как основную.
     *
     * @param ctx контекст выполнения команды
     * @return 1 при успехе
     */
    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        engine.mutate(() -> {
            // Clearing comes first so the default inheritance added next is not wiped. The
            // existence of "default" is not checked here.
            user.clearNodes();
            user.addNode(Node.inheritance("default"));
            user.setPrimaryGroup("default");
        });
        engine.markUserDirty(user.uuid());
        PermsCommand.announce(ctx, "Все личные ноды игрока " + user.username() + " удалены");
        return 1;
    }

    // ------------------------------------------------------------------ info

    /** Лимит строк нод в info: дальше — подсказка про редактор. */
    static final int INFO_LIMIT = 60;

    /**
     * Печатает подробную карточку игрока: основная группа и все группы (из кэша),
     * префикс/суффикс/вес, online/offline и список личных нод (не больше
     * {@link #INFO_LIMIT}) со сроками, контекстами и кнопками удаления; снизу —
     * кнопка открытия редактора.
     *
     * @param ctx контекст выполнения команды
     * @return 1 — карточка напечатана
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        User user = PermsCommand.resolveUser(ctx);
        ServerPlayer online = engine.server().m_6846_().m_11259_(user.uuid());
        // группы, вес и префиксы берём из кэша, а не из личных нод игрока
        PermissionCache cache = online != null ? engine.cache(online) : engine.cacheOffline(user.uuid());

        Feedback.raw(ctx.getSource(), Feedback.header("Игрок " + user.username()));
        Feedback.raw(ctx.getSource(), line("UUID", user.uuid().toString()));
        // These values come from the cache, i.e. after inheritance is resolved, while the node
        // list below shows only the user's own nodes.
        Feedback.raw(ctx.getSource(), line("Основная группа", cache.primaryGroup()));
        Feedback.raw(ctx.getSource(), line("Все группы", String.join(", ", cache.groups())));
        Feedback.raw(ctx.getSource(), line("Вес", String.valueOf(cache.weight())));
        Feedback.raw(ctx.getSource(), line("Префикс", cache.prefix().isEmpty() ? "—" : cache.prefix()));
        Feedback.raw(ctx.getSource(), line("Суффикс", cache.suffix().isEmpty() ? "—" : cache.suffix()));
        Feedback.raw(ctx.getSource(), line("Статус", online != null ? "в сети" : "оффлайн"));

        // The header shows the full node count even when the list below is cut at INFO_LIMIT.
        List<Node> nodes = user.nodes();
        Feedback.raw(ctx.getSource(),
                Component.m_237113_("Личные ноды (" + nodes.size() + "):").m_130940_(ChatFormatting.AQUA));
        // One timestamp serves all rows so every expiry badge is measured from the same base.
        long nowSeconds = now();
        int shown = 0;
        for (Node n : nodes) {
            // The counter is bumped before the check, so the 61st node prints the remainder line
            // instead of itself. Example: with 75 nodes, 60 are shown, then "… ещё 15".
            if (++shown > INFO_LIMIT) {
                Feedback.raw(ctx.getSource(), Component.m_237113_("  … ещё " + (nodes.size() - INFO_LIMIT)
                        + ". Открой в редакторе: /perms editor").m_130940_(ChatFormatting.DARK_GRAY));
                break;
            }
            // The key is quoted because the node argument is StringArgumentType.string(). The
            // contexts are appended in their string form, which must be what ContextSet.parse
            // accepts for the button to address the same node.
            Feedback.raw(ctx.getSource(), nodeLine(n, nowSeconds,
                    "/perms user " + user.username() + " permission unset \"" + n.key() + "\""
                            + (n.contexts().isEmpty() ? "" : " " + n.contexts())));
        }

        Feedback.raw(ctx.getSource(), Feedback.runButton("[Открыть в редакторе]", "/perms editor",
                "Сгенерировать ссылку на сайт-редактор", ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** Строка «Метка: значение». */
    static MutableComponent line(String key, String value) {
        return Component.m_237113_("  " + key + ": ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(value).m_130940_(ChatFormatting.WHITE));
    }

    /** Строка ноды с бейджами срока/контекстов и кнопкой удаления. */
    static MutableComponent nodeLine(Node node, long nowSeconds, String unsetCommand) {
        MutableComponent line = Component.m_237113_("  • ").m_130940_(ChatFormatting.DARK_GRAY)
                .m_7220_(Component.m_237113_(node.key())
                        .m_130940_(node.value() ? ChatFormatting.GREEN : ChatFormatting.RED));
        if (node.hasExpiry()) {
            // The remaining time is zero or negative once a node's expiry has passed but the node
            // is still stored.
            line.m_7220_(Component.m_237113_(" [" + DurationParser.format(node.expiry() - nowSeconds) + "]")
                    .m_130940_(ChatFormatting.GOLD));
        }
        if (!node.contexts().isEmpty()) {
            line.m_7220_(Component.m_237113_(" {" + node.contexts() + "}").m_130940_(ChatFormatting.DARK_AQUA));
        }
        return line.m_7220_(Feedback.deleteButton(unsetCommand));
    }

    /**
     * Текущее время в wall-clock эпоха-секундах — общая база для expiry.
     *
     * @return секунды от unix-эпохи
     */
    private static long now() {
        // Integer division truncates milliseconds. Example: 1 000 000 999 ms gives 1 000 000 s.
        // Being wall-clock time, a system clock change shifts every expiry comparison.
        return System.currentTimeMillis() / 1000L;
    }
}
