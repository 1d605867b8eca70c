/*
 * Builds the "perms" command tree, with an optional "lp" redirect, and runs its top-level
 * subcommands: listings, search, node tree, editor snapshot, export/import, undo, reload and
 * verbose. It also holds static helpers that the user, group and track subcommands call: a
 * permission gate, argument resolvers, input validators and announce, which confirms a change and
 * adds an audit entry. Each node's requirement goes through perm, which asks the live
 * PermissionEngine first and only then checks permission level 4. Most handlers call
 * PermissionEngine.get() without a null check, so they need the engine to exist whenever a command
 * runs; perm and announce also work without it. Export, import and the editor all use exportPath
 * and writeSnapshot, which keep file names inside an "export" folder under the config directory.
 */
package dev.ixbetor.perms.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.ixbetor.perms.EditorInstaller;
import dev.ixbetor.perms.IxbetorPerms;
import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.Node;
import dev.ixbetor.perms.core.NodeType;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.Track;
import dev.ixbetor.perms.core.Tristate;
import dev.ixbetor.perms.core.User;
import dev.ixbetor.perms.core.VerboseHandler;
import dev.ixbetor.perms.core.WildcardTree;
import dev.ixbetor.perms.forge.NodeCatalog;
import dev.ixbetor.perms.paste.PasteManager;
import dev.ixbetor.perms.paste.SchemaValidator;
import dev.ixbetor.perms.settings.IxbetorConfig;
import dev.ixbetor.perms.storage.AtomicIO;
import dev.ixbetor.perms.storage.LuckPermsImporter;
import dev.ixbetor.perms.storage.Snapshot;
import dev.ixbetor.perms.text.ColorParser;
import dev.ixbetor.perms.text.MiniTags;
import dev.ixbetor.perms.text.Presets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Root command registration plus the shared permission gate and resolvers. */
public final class PermsCommand {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Built once and reused. Each throw site calls create(), which gives a fresh exception, and
     * Brigadier shows its message to the source as a command error.
     */
    private static final SimpleCommandExceptionType UNKNOWN_USER =
            new SimpleCommandExceptionType(Component.m_237113_(
                    "Игрок не найден. Укажи ник онлайн-игрока или UUID."));
    private static final SimpleCommandExceptionType UNKNOWN_GROUP =
            new SimpleCommandExceptionType(Component.m_237113_("Группа не найдена."));

    private PermsCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, IxbetorConfig config) {
        // One expression builds the whole tree. The root requires ixbetor.admin, so no child can
        // be reached without it, and editor, export/import, undo, reload and verbose each add a
        // second, narrower node. Import and export share ixbetor.admin.export. "search" parses a
        // quotable string, so a needle with spaces must be quoted. "tree" without an argument
        // passes "" for the whole catalog. The verbose filter is greedy and takes the rest of the
        // line.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("perms")
                .requires(src -> perm(src, "ixbetor.admin"))
                .executes(PermsCommand::help)
                .then(Commands.m_82127_("help").executes(PermsCommand::help))
                .then(UserSubcommand.build())
                .then(GroupSubcommand.build())
                .then(TrackSubcommand.build())
                .then(PasteCommand.build())
                .then(Commands.m_82127_("listgroups").executes(PermsCommand::listGroups))
                .then(Commands.m_82127_("listtracks").executes(PermsCommand::listTracks))
                .then(Commands.m_82127_("presets").executes(PermsCommand::listPresets))
                .then(Commands.m_82127_("search").then(Commands.m_82129_("node", StringArgumentType.string())
                        .suggests(Suggestions.NODES)
                        .executes(PermsCommand::search)))
                .then(Commands.m_82127_("tree")
                        .executes(ctx -> tree(ctx, ""))
                        .then(Commands.m_82129_("root", StringArgumentType.word())
                                .suggests(Suggestions.NODES)
                                .executes(ctx -> tree(ctx, StringArgumentType.getString(ctx, "root")))))
                .then(Commands.m_82127_("editor").requires(src -> perm(src, "ixbetor.admin.editor"))
                        .executes(PermsCommand::editor))
                .then(Commands.m_82127_("export").requires(src -> perm(src, "ixbetor.admin.export"))
                        .then(Commands.m_82129_("file", StringArgumentType.word()).executes(PermsCommand::export)))
                .then(Commands.m_82127_("import").requires(src -> perm(src, "ixbetor.admin.export"))
                        .then(Commands.m_82129_("file", StringArgumentType.word()).executes(ctx -> importFile(ctx, false)))
                        .then(Commands.m_82127_("luckperms")
                                .then(Commands.m_82129_("file", StringArgumentType.word())
                                        .executes(ctx -> importFile(ctx, true)))))
                .then(Commands.m_82127_("undo").requires(src -> perm(src, "ixbetor.admin.undo"))
                        .executes(PermsCommand::undo))
                .then(Commands.m_82127_("reload").requires(src -> perm(src, "ixbetor.admin.reload"))
                        .executes(PermsCommand::reload))
                .then(Commands.m_82127_("verbose").requires(src -> perm(src, "ixbetor.admin.verbose"))
                        .then(Commands.m_82127_("on").executes(ctx -> verbose(ctx, true, ""))
                                .then(Commands.m_82129_("filter", StringArgumentType.greedyString())
                                        .executes(ctx -> verbose(ctx, true, StringArgumentType.getString(ctx, "filter")))))
                        .then(Commands.m_82127_("off").executes(ctx -> verbose(ctx, false, ""))));

        // register returns the built root node, and the alias below needs it as its redirect
        // target, so the root must be registered first.
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(root);
        if (config.enableLpAlias) {
            // The alias repeats the admin requirement because that requirement guards the alias
            // node itself. A bare "/lp" runs help, and anything after it goes on parsing under the
            // perms node's children.
            dispatcher.register(Commands.m_82127_("lp")
                    .requires(src -> perm(src, "ixbetor.admin"))
                    .executes(PermsCommand::help)
                    .redirect(node));
        }
    }

    /** Permission gate: the engine's verdict when it defines one, otherwise vanilla op level 4. */
    public static boolean perm(CommandSourceStack source, String node) {
        // Only players are looked up. Console, command blocks and non-player sources always go to
        // the level check.
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null && source.m_81373_() instanceof ServerPlayer player) {
            Tristate t = engine.cache(player).get(node);
            // An undefined verdict means no node decided it, so the code falls through. An
            // explicit FALSE denies even an operator, and an explicit TRUE admits a player whose
            // level is below 4.
            if (t.isDefined()) {
                return t == Tristate.TRUE;
            }
        }
        return source.m_6761_(4);
    }

    /** Resolves a player argument: online name, known stored name, or UUID string. */
    public static User resolveUser(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        PermissionEngine engine = PermissionEngine.get();
        // Reads the argument named "target", so every subcommand that calls this must declare its
        // player argument under that name.
        String raw = StringArgumentType.getString(ctx, "target");
        try {
            // The input is parsed as a UUID first. Any text that is not a UUID throws
            // IllegalArgumentException, and the catch block handles name lookups.
            UUID uuid = UUID.fromString(raw);
            User user = engine.data().user(uuid);
            // An unknown but well-formed UUID gets a new record with no name, so UUID input always
            // resolves, even for a player never seen before.
            if (user == null) {
                user = engine.data().userOrCreate(uuid, null);
            }
            return user;
        } catch (IllegalArgumentException notUuid) {
            // An exact online name comes before stored names, and userOrCreate also receives the
            // player's current profile name.
            ServerPlayer online = ctx.getSource().m_81377_().m_6846_().m_11255_(raw);
            if (online != null) {
                return engine.data().userOrCreate(online.m_20148_(), online.m_36316_().getName());
            }
            // An offline name resolves only if a stored user already has it; nothing is created
            // here.
            User known = engine.data().userByName(raw);
            if (known != null) {
                return known;
            }
            throw UNKNOWN_USER.create();
        }
    }

    public static Group resolveGroup(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Reads the "group" argument and lowercases it with Locale.ROOT, so "Admin" looks up the
        // same key as "admin" whatever the server locale.
        String name = StringArgumentType.getString(ctx, "group").toLowerCase(Locale.ROOT);
        Group group = PermissionEngine.get().data().group(name);
        if (group == null) {
            throw UNKNOWN_GROUP.create();
        }
        return group;
    }

    /** Shared mutation tail: confirmation to the source plus an audit trail entry. */
    public static void announce(CommandContext<CommandSourceStack> ctx, String message) {
        // The confirmation is sent first, so the source still sees it if the engine is null; in
        // that case no audit entry is written. The audit records the source's name with the same
        // message text.
        Feedback.success(ctx.getSource(), message);
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) {
            engine.audit(ctx.getSource().m_81368_(), message);
        }
    }

    /**
     * Throws instead of returning, so a bad node stops the command before any change. The limit is
     * inclusive: with maxNodeLength 64, a 64-character node passes and a 65-character one is
     * rejected. Any ISO control character, such as a newline or tab, rejects the node.
     */
    public static void validateNode(CommandContext<CommandSourceStack> ctx, String node)
            throws CommandSyntaxException {
        var config = PermissionEngine.get().config();
        if (node.length() > config.limits.maxNodeLength) {
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Слишком длинная нода (лимит " + config.limits.maxNodeLength + ")")).create();
        }
        if (node.chars().anyMatch(Character::isISOControl)) {
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "В ноде есть управляющие символы")).create();
        }
    }

    /**
     * Unlike validateNode, this reports the error itself and returns false, so callers must check
     * the result and stop. Any text is measured against maxPrefixLength. MiniTags.isBalanced
     * rejects text with an unclosed tag such as an open <gradient>.
     */
    public static boolean validateText(CommandContext<CommandSourceStack> ctx, String text) {
        var config = PermissionEngine.get().config();
        if (text.length() > config.limits.maxPrefixLength) {
            Feedback.error(ctx.getSource(), "Слишком длинный текст (лимит "
                    + config.limits.maxPrefixLength + " символов)");
            return false;
        }
        if (!MiniTags.isBalanced(text)) {
            Feedback.error(ctx.getSource(), "Незакрытые теги в тексте — проверь <gradient>…</gradient>");
            return false;
        }
        return true;
    }

    // ---- commands ----------------------------------------------------------

    private static int help(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Feedback.raw(src, Feedback.header("IxbetorPerms"));
        Feedback.raw(src, Component.m_237113_(
                "  Права, группы, префиксы, таблист и чат — в одном моде.")
                .m_130940_(ChatFormatting.GRAY));

        // Each row is {command, description}. The first column is both the button label and the
        // text the button fills into chat.
        String[][] rows = {
            {"/perms user <ник> info", "всё про игрока"},
            {"/perms user <ник> permission set <нода> <true|false>", "выдать/забрать право"},
            {"/perms user <ник> parent add <группа>", "добавить группу"},
            {"/perms user <ник> promote <трек>", "повысить по треку"},
            {"/perms group <имя> info", "всё про группу"},
            {"/perms group <имя> meta addprefix <вес> \"<текст>\"", "префикс группы"},
            {"/perms group <имя> meta preset <id>", "готовый градиентный префикс"},
            {"/perms listgroups", "список групп"},
            {"/perms editor", "открыть сайт-редактор"},
            {"/perms export snapshot", "выгрузить состояние для сайта"},
            {"/perms undo", "откатить последнее применение"},
            {"/perms verbose on", "видеть все проверки прав"}
        };
        for (String[] row : rows) {
            // Clicking a line suggests its command in the chat box and does not run it, so
            // placeholders like <ник> can be replaced first.
            Feedback.raw(src, Feedback.button("  " + row[0], row[0], "Нажми, чтобы подставить в чат",
                    ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_("  — " + row[1]).m_130940_(ChatFormatting.DARK_GRAY)));
        }
        return 1;
    }

    private static int listGroups(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Feedback.raw(ctx.getSource(), Feedback.header("Группы"));
        // Groups are listed in groupsByWeight order. Each line shows the rendered prefix, name,
        // weight and a button that runs that group's info command.
        for (Group g : engine.data().groupsByWeight()) {
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(ColorParser.parse(prefixOf(g)))
                    .m_7220_(Component.m_237113_(g.name()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("  вес " + g.weight()).m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Feedback.runButton("  [инфо]", "/perms group " + g.name() + " info",
                            "Показать ноды группы", ChatFormatting.AQUA));
            Feedback.raw(ctx.getSource(), line);
        }
        // The result is the total number of groups, which Brigadier reports as the command's
        // result.
        return engine.data().groups().size();
    }

    /**
     * Returns the value of the active PREFIX node with the highest chatMetaPriority. Because the
     * comparison is strict, a tie keeps the first node seen. Example: priorities 10 and 50 give
     * the 50 node's text. A group with no active prefix gives "", which renders as nothing.
     */
    private static String prefixOf(Group group) {
        int best = Integer.MIN_VALUE;
        String prefix = "";
        for (Node n : group.nodes()) {
            if (n.type() == NodeType.PREFIX && n.value() && n.chatMetaPriority() > best) {
                best = n.chatMetaPriority();
                prefix = n.chatMetaValue();
            }
        }
        return prefix;
    }

    private static int listTracks(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Feedback.raw(ctx.getSource(), Feedback.header("Треки"));
        // An empty track set returns 0 and prints a creation hint instead of an empty list.
        if (engine.data().tracks().isEmpty()) {
            Feedback.info(ctx.getSource(), "Треков нет. Создай: /perms track staff create");
            return 0;
        }
        for (Track t : engine.data().tracks().values()) {
            // Group names are joined with arrows in the track's own order, which shows the
            // promotion path.
            Feedback.raw(ctx.getSource(), Component.m_237113_("  " + t.name() + ": ")
                    .m_130940_(ChatFormatting.WHITE)
                    .m_7220_(Component.m_237113_(String.join(" → ", t.groups())).m_130940_(ChatFormatting.GRAY)));
        }
        return engine.data().tracks().size();
    }

    private static int listPresets(CommandContext<CommandSourceStack> ctx) {
        Feedback.raw(ctx.getSource(), Feedback.header("Пресеты префиксов"));
        // Each preset is shown with its prefix rendered as in chat, followed by its id, which is
        // the value "meta preset" takes.
        for (Presets.Preset preset : Presets.all().values()) {
            Feedback.raw(ctx.getSource(), Component.m_237113_("  ")
                    .m_7220_(ColorParser.parse(preset.prefix()))
                    .m_7220_(Component.m_237113_(" " + preset.id()).m_130940_(ChatFormatting.DARK_GRAY)));
        }
        Feedback.info(ctx.getSource(), "Применить: /perms group <имя> meta preset <id>");
        return Presets.all().size();
    }

    private static int search(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        // The match is a case-insensitive substring check on node keys, so "fly" finds
        // "essentials.fly" and "FLY.speed".
        String needle = StringArgumentType.getString(ctx, "node").toLowerCase(Locale.ROOT);
        Feedback.raw(ctx.getSource(), Feedback.header("Поиск: " + needle));
        int found = 0;
        // Groups are scanned in full, and the match cap is not checked inside this loop.
        for (Group g : engine.data().groupsByWeight()) {
            for (Node n : g.nodes()) {
                if (n.key().toLowerCase(Locale.ROOT).contains(needle)) {
                    Feedback.raw(ctx.getSource(), Component.m_237113_("  группа " + g.name() + ": ")
                            .m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_(n.toString()).m_130940_(
                                    n.value() ? ChatFormatting.GREEN : ChatFormatting.RED)));
                    found++;
                }
            }
        }
        for (var user : engine.data().users().values()) {
            for (Node n : user.nodes()) {
                if (n.key().toLowerCase(Locale.ROOT).contains(needle)) {
                    Feedback.raw(ctx.getSource(), Component.m_237113_("  игрок " + user.username() + ": ")
                            .m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_(n.toString()).m_130940_(
                                    n.value() ? ChatFormatting.GREEN : ChatFormatting.RED)));
                    found++;
                }
            }
            // The cap is checked only after a whole user has been scanned, so the count can pass
            // 100. Example: 98 matches, then a user with 5 more, gives 103 lines before the scan
            // stops.
            if (found > 100) {
                Feedback.info(ctx.getSource(), "… слишком много совпадений, уточни запрос");
                break;
            }
        }
        if (found == 0) {
            Feedback.info(ctx.getSource(), "Ничего не найдено");
        }
        // Returns the number of matches printed, 0 when nothing was found.
        return found;
    }

    private static int tree(CommandContext<CommandSourceStack> ctx, String rootPath) {
        WildcardTree tree = NodeCatalog.tree();
        // find("") is used for the whole catalog. An unknown branch returns null and is reported
        // instead of printing an empty tree.
        WildcardTree node = tree.find(rootPath);
        if (node == null) {
            Feedback.error(ctx.getSource(), "Ветка не найдена: " + rootPath);
            return 0;
        }
        Feedback.raw(ctx.getSource(), Feedback.header("Дерево нод" + (rootPath.isEmpty() ? "" : ": " + rootPath)));
        // Each rendered line is sent as its own gray message. An empty root is labelled with a
        // fixed placeholder instead of the path.
        for (String line : node.render(rootPath.isEmpty() ? "(корень)" : rootPath, 80)) {
            Feedback.raw(ctx.getSource(), Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
        }
        Feedback.info(ctx.getSource(), "Всего известных нод: " + NodeCatalog.all().size());
        return 1;
    }

    private static int editor(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Path configDir = IxbetorPerms.get().configDir();
        Path editor = EditorInstaller.editorPath(configDir);
        // The editor always reads export/snapshot.json, and that file is rewritten on every call
        // so the page gets the current state.
        Path snapshot = exportPath(configDir, "snapshot");
        try {
            // If the snapshot cannot be written, the steps are not printed, because they would
            // point at a stale or missing file.
            writeSnapshot(engine, snapshot);
        } catch (Exception e) {
            Feedback.error(ctx.getSource(), "Не удалось выгрузить снапшот: " + e.getMessage());
            return 0;
        }
        Feedback.raw(ctx.getSource(), Feedback.header("Сайт-редактор"));
        // Absolute paths are shown as copy buttons, since the files must be opened outside the
        // game.
        Feedback.raw(ctx.getSource(), Component.m_237113_("  1. Открой файл (двойным кликом): ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Feedback.copyButton(editor.toAbsolutePath().toString(),
                        editor.toAbsolutePath().toString(), "Скопировать путь в буфер обмена",
                        ChatFormatting.AQUA)));
        Feedback.raw(ctx.getSource(), Component.m_237113_("  2. Перетащи на страницу снапшот: ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Feedback.copyButton(snapshot.toAbsolutePath().toString(),
                        snapshot.toAbsolutePath().toString(), "Скопировать путь в буфер обмена",
                        ChatFormatting.AQUA)));
        Feedback.raw(ctx.getSource(), Component.m_237113_(
                "  3. Нажми «СОХРАНИТЬ» и вставь команды в чат.")
                .m_130940_(ChatFormatting.GRAY));
        // Address and port come from the config, and the token is deliberately not printed in
        // chat.
        if (engine.config().http.enabled) {
            Feedback.info(ctx.getSource(), "Включён прямой режим: http://"
                    + engine.config().http.bind + ":" + engine.config().http.port + " (токен в config.json)");
        }
        return 1;
    }

    private static void writeSnapshot(PermissionEngine engine, Path file) throws Exception {
        // Adds the known node catalog and the presets to the captured state so the editor can
        // offer completions and preset choices. Both are copied into new lists.
        Snapshot snapshot = engine.capture(true);
        snapshot.knownNodes = new ArrayList<>(NodeCatalog.all());
        snapshot.presets = new ArrayList<>();
        for (Presets.Preset preset : Presets.all().values()) {
            snapshot.presets.add(new Snapshot.PresetDto(preset.id(), preset.name(), preset.prefix()));
        }
        AtomicIO.writeString(file, GSON.toJson(snapshot));
    }

    private static Path exportPath(Path configDir, String name) {
        // Any character other than letters, digits, "_", "." and "-" becomes "_", and ".json" is
        // added when missing. Example: "my backup/1" becomes "my_backup_1.json", while "snap.json"
        // stays as is. The result is always resolved under config/export.
        String safe = name.replaceAll("[^A-Za-z0-9_.\\-]", "_");
        if (!safe.endsWith(".json")) {
            safe = safe + ".json";
        }
        return configDir.resolve("export").resolve(safe);
    }

    private static int export(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        Path file = exportPath(IxbetorPerms.get().configDir(), StringArgumentType.getString(ctx, "file"));
        try {
            writeSnapshot(engine, file);
        } catch (Exception e) {
            Feedback.error(ctx.getSource(), "Ошибка экспорта: " + e.getMessage());
            return 0;
        }
        // A successful export goes through announce, so it is audited like any other change.
        announce(ctx, "Экспорт готов: " + file.toAbsolutePath());
        return 1;
    }

    private static int importFile(CommandContext<CommandSourceStack> ctx, boolean luckperms) {
        PermissionEngine engine = PermissionEngine.get();
        // LuckPerms files are also looked up through exportPath, so they must be in the export
        // folder and named with ".json".
        Path file = exportPath(IxbetorPerms.get().configDir(), StringArgumentType.getString(ctx, "file"));
        if (!Files.exists(file)) {
            Feedback.error(ctx.getSource(), "Файл не найден: " + file.toAbsolutePath());
            return 0;
        }
        // Steps run in a fixed order: parse, validate, back up, replace, flush. A file that fails
        // to parse or validate changes nothing.
        try {
            Snapshot snapshot = luckperms
                    ? LuckPermsImporter.parse(file)
                    : GSON.fromJson(AtomicIO.readString(file), Snapshot.class);
            SchemaValidator.Result validation = SchemaValidator.validate(snapshot, engine.config());
            if (!validation.ok()) {
                Feedback.error(ctx.getSource(), "Импорт отклонён: " + validation.firstError());
                return 0;
            }
            // Back up the current state before replacing it.
            engine.storage().backups().create(engine.capture(true), "before-import");
            // The tab and chat settings come from the same snapshot, so an import replaces them
            // together with groups and users.
            engine.replaceData(snapshot, snapshot.tab, snapshot.chat);
            // The imported state is written out at once, before the command returns.
            engine.flushNow();
            announce(ctx, "Импортировано групп: " + snapshot.groups.size()
                    + ", игроков: " + (snapshot.users == null ? 0 : snapshot.users.size()));
            return 1;
        } catch (Exception e) {
            Feedback.error(ctx.getSource(), "Ошибка импорта: " + e.getMessage());
            return 0;
        }
    }

    private static int undo(CommandContext<CommandSourceStack> ctx) {
        // Undo delegates to the paste manager's rollback. Only a successful rollback is announced
        // and audited; a failure is shown to the caller alone.
        PasteManager.ApplyResult result = IxbetorPerms.get().pasteManager().rollback();
        if (result.ok()) {
            announce(ctx, result.message());
            return 1;
        }
        Feedback.error(ctx.getSource(), result.message());
        return 0;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        PermissionEngine engine = PermissionEngine.get();
        try {
            // The display is refreshed with the reloaded tab settings only after the reload
            // succeeds, and only when a display object exists.
            engine.reloadFromDisk();
            if (IxbetorPerms.get().display() != null) {
                IxbetorPerms.get().display().onSettingsChanged(engine.tab());
            }
            // The counts are read after the reload, so they describe the state loaded from disk.
            announce(ctx, "Перезагружено: " + engine.data().groups().size() + " групп, "
                    + engine.data().users().size() + " игроков");
            return 1;
        } catch (Exception e) {
            Feedback.error(ctx.getSource(), "Ошибка перезагрузки: " + e.getMessage());
            return 0;
        }
    }

    private static int verbose(CommandContext<CommandSourceStack> ctx, boolean enable, String filter) {
        // Only players can use this because verbose output goes to the player's chat. Console and
        // other sources get an error and result 0.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            Feedback.error(ctx.getSource(), "Verbose доступен только игроку — вывод идёт в чат");
            return 0;
        }
        if (enable) {
            // A blank filter is passed as it is. "off" always passes "", which disable does not
            // receive.
            VerboseHandler.enable(player, filter);
            Feedback.success(ctx.getSource(), "Verbose включён"
                    + (filter.isBlank() ? "" : " с фильтром: " + filter));
        } else {
            VerboseHandler.disable(player);
            Feedback.success(ctx.getSource(), "Verbose выключен");
        }
        return 1;
    }

    /** Names of online players; empty when there is no server. */
    static List<String> onlineNames(CommandSourceStack source) {
        // A source with no server gives an empty immutable list. Otherwise the names array is
        // copied into an immutable list.
        return source.m_81377_() == null ? List.of() : List.of(source.m_81377_().m_7641_());
    }
}
