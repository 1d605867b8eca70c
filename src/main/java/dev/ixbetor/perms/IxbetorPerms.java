/*
 * Mod entry point that ties configuration, the permission engine, a display manager, a paste
 * manager with a local HTTP server, and the bundled editor into the server lifecycle. The
 * constructor loads config, registers built-in nodes, installs the editor and creates the engine
 * singleton. The engine is only started in onServerAboutToStart, once the storage path is known,
 * and the display is built there too, so earlier handlers must tolerate a null display. Player
 * events update last-seen times and invalidate cached permissions so that context changes are
 * resolved again, and the server tick drives the display.
 */
package dev.ixbetor.perms;

import dev.ixbetor.perms.chat.ChatListener;
import dev.ixbetor.perms.command.PermsCommand;
import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.core.User;
import dev.ixbetor.perms.core.VerboseHandler;
import dev.ixbetor.perms.display.DisplayManager;
import dev.ixbetor.perms.forge.NodeCatalog;
import dev.ixbetor.perms.forge.VanillaCommandOverride;
import dev.ixbetor.perms.forge.IxbetorPermissionHandler;
import dev.ixbetor.perms.paste.LocalHttpServer;
import dev.ixbetor.perms.paste.PasteManager;
import dev.ixbetor.perms.placeholder.BuiltinPlaceholders;
import dev.ixbetor.perms.settings.IxbetorConfig;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(IxbetorPerms.MOD_ID)
public final class IxbetorPerms {

    public static final String MOD_ID = "yurussperms";

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");

    /**
     * Set by the constructor so static callers can reach the mod object through get(). It is null
     * until Forge constructs the mod.
     */
    private static IxbetorPerms instance;

    private final IxbetorConfig config;
    private final Path configDir;
    private final PasteManager pasteManager = new PasteManager();
    private final LocalHttpServer httpServer = new LocalHttpServer(pasteManager);
    /**
     * Null until the server is about to start and never reset on stop, which is why each handler
     * checks it before use.
     */
    private DisplayManager display;

    public IxbetorPerms() {
        instance = this;
        this.configDir = FMLPaths.CONFIGDIR.get().resolve(MOD_ID);
        // 1. Конфигурация — самое первое.
        this.config = IxbetorConfig.load(configDir.resolve("config.json"));
        // 2. Встроенные ноды.
        NodeCatalog.registerBuiltins();
        // 3. Встроенный сайт-редактор — сразу, не дожидаясь запуска сервера.
        EditorInstaller.install(configDir);
        // 4. Движок создаётся здесь, а запускается в ServerAboutToStart.
        PermissionEngine.create(config, configDir);
        // Registers this object's @SubscribeEvent methods on the Forge bus. The chat listener is
        // registered separately as its own subscriber.
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(new ChatListener());
    }

    /** Достать инстанс после создания (для команд/слушателей). */
    public static IxbetorPerms get() {
        return instance;
    }

    public PasteManager pasteManager() {
        return pasteManager;
    }

    public DisplayManager display() {
        return display;
    }

    public Path configDir() {
        return configDir;
    }

    // ------------------------------------------------------------------
    // Permissions
    // ------------------------------------------------------------------
    @SubscribeEvent
    public void onPermissionHandlerGather(PermissionGatherEvent.Handler event) {
        // Регистрируем как обычный handler.
        event.addPermissionHandler(IxbetorPermissionHandler.IDENTIFIER, IxbetorPermissionHandler::new);
    }

    /** LOWEST, so the nodes other mods add in their own listeners are already in the event. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPermissionNodesGather(PermissionGatherEvent.Nodes event) {
        NodeCatalog.registerForgeNodes(event.getNodes());
    }

    // ------------------------------------------------------------------
    // Server lifecycle
    // ------------------------------------------------------------------
    @SubscribeEvent
    public void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Storage is the server-provided root plus data/<mod id>, while the log file goes under
        // the game directory's logs folder.
        Path storageRoot = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(MOD_ID);
        Path logFile = FMLPaths.GAMEDIR.get().resolve("logs").resolve("yurussperms.log");

        PermissionEngine engine = PermissionEngine.get();
        // The engine receives the server and both paths here because none of them is known when
        // the constructor creates the engine.
        engine.start(server, storageRoot, logFile);

        display = new DisplayManager(engine.tab());
        BuiltinPlaceholders.register(display.animations());
        // Each engine change only marks the display dirty, so the refresh happens on a later tick
        // rather than at once.
        engine.setChangeListener(() -> {
            if (display != null) display.markDirty();
        });

        httpServer.start(config);

        LOG.info("[IxbetorPerms] Загружено групп: {}, игроков: {}",
                engine.data().groups().size(), engine.data().users().size());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Shutdown runs in the reverse order of start-up: HTTP server, then display, then engine,
        // each guarded where it may be absent.
        httpServer.stop();
        if (display != null) display.shutdown();
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) engine.stop();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // LOWEST priority runs this after other listeners, so the commands they add are already in
        // the dispatcher when this and the optional vanilla override run.
        PermsCommand.register(event.getDispatcher(), config);
        if (config.overrideVanillaCommands) {
            VanillaCommandOverride.apply(event.getDispatcher());
        }
    }

    /**
     * После запуска сервера проверяем, какой обработчик прав активен. Если не наш
     * ({@code yurussperms:handler}) — предупреждаем, как его включить.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        ResourceLocation active = PermissionAPI.getActivePermissionHandler();
        // Only a warning is logged. A missing active handler and any other identifier both trigger
        // it, and the mod keeps running either way.
        if (active == null || !active.equals(IxbetorPermissionHandler.IDENTIFIER)) {
            LOG.warn("[IxbetorPerms] Активный handler прав — {}. Чтобы права из других модов "
                    + "резолвились через IxbetorPerms, пропиши в "
                    + "config/forge-server.toml: permissionHandler = \"" + MOD_ID + ":handler\"",
                    active == null ? "не выбран" : active);
        }
    }

    // ------------------------------------------------------------------
    // Player lifecycle
    // ------------------------------------------------------------------
    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PermissionEngine engine = PermissionEngine.get();
        // Timestamps are whole epoch seconds, because integer division drops the milliseconds:
        // 123456789999 ms becomes 123456789. The same value sets last-seen and decides which
        // entries count as expired.
        long now = System.currentTimeMillis() / 1000L;
        engine.mutateUser(player.m_20148_(), player.m_36316_().getName(), user -> {
            user.setLastSeen(now);
            user.purgeExpired(now);
        });
        // The user is marked dirty after the mutation. Then the display, if already built, is told
        // about the join along with the engine's tab data.
        engine.markUserDirty(player.m_20148_());
        if (display != null) display.onJoin(player, engine.tab());
    }

    @SubscribeEvent
    public void onPlayerQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) {
            // Сохраняем время последнего захода.
            User u = engine.data().user(player.m_20148_());
            if (u != null) {
                u.setLastSeen(System.currentTimeMillis() / 1000L);
                engine.markUserDirty(player.m_20148_());
            }
            // The cached permissions are dropped and verbose output is turned off, so a rejoin
            // starts with a fresh cache and verbose disabled.
            engine.invalidate(player.m_20148_());
            VerboseHandler.disable(player);
        }
        if (display != null) display.onQuit(player);
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Мир меняет контекст — сбрасываем кэш игрока.
        PermissionEngine engine = PermissionEngine.get();
        if (engine != null) engine.invalidate(event.getEntity().m_20148_());
        if (display != null) display.markDirty();
    }

    @SubscribeEvent
    public void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        PermissionEngine engine = PermissionEngine.get();
        // Game mode changes are handled like dimension changes: the cache is invalidated and the
        // display is marked dirty.
        if (engine != null) engine.invalidate(event.getEntity().m_20148_());
        if (display != null) display.markDirty();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Display work runs once per tick, in the END phase. Ticks before the server is about to
        // start are skipped because display is still null.
        if (event.phase == TickEvent.Phase.END && display != null) {
            display.tick();
        }
    }
}
