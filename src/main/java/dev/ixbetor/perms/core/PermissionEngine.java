/*
 * Owns the live permission data, its storage and per-player permission snapshots, and routes
 * changes and checks through one place. start loads data through JsonStorage, falls back to an
 * empty base if loading throws, seeds defaults and drops old snapshots; reloadFromDisk and
 * replaceData later swap the data while holding the lock. mutate runs a change under a single
 * ReentrantLock, bumps the PermsData version, then clears the snapshots and calls the change
 * listener after unlocking. A check builds or reuses a PermissionCache for each online player,
 * keyed by UUID, and resolves it again when the version, the contexts or the next expiry make it
 * stale.
 */
package dev.ixbetor.perms.core;

import dev.ixbetor.perms.settings.ChatSettings;
import dev.ixbetor.perms.settings.TabSettings;
import dev.ixbetor.perms.settings.IxbetorConfig;
import dev.ixbetor.perms.storage.JsonStorage;
import dev.ixbetor.perms.storage.Snapshot;
import dev.ixbetor.perms.storage.SnapshotCodec;
import dev.ixbetor.perms.storage.StorageBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Главный фасад мода: изменения идут через него под общей блокировкой, чтобы
 * кэш разрешений не разъезжался с {@link #data() данными}.
 */
public final class PermissionEngine {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    private static final DateTimeFormatter AUDIT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by create, which replaces any earlier engine; get returns null until create has run.
     */
    private static PermissionEngine instance;

    private final IxbetorConfig config;
    private final Path configDir;
    /**
     * Serialises writers only; cache(), capture() and the accessors read without taking it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Concurrent so that readers can get and put snapshots while a mutation clears the map on
     * another thread.
     */
    private final Map<UUID, PermissionCache> caches = new ConcurrentHashMap<>();

    private PermsData data = new PermsData();
    private TabSettings tab = new TabSettings();
    private ChatSettings chat = new ChatSettings();
    private JsonStorage storage;
    private MinecraftServer server;
    private Path auditFile;
    /**
     * Volatile so a listener set from one thread is seen by the thread that runs a mutation; it is
     * never null, because setChangeListener turns null into a no-op.
     */
    private volatile Runnable changeListener = () -> {};

    private PermissionEngine(IxbetorConfig config, Path configDir) {
        this.config = config;
        this.configDir = configDir;
    }

    public static PermissionEngine create(IxbetorConfig config, Path configDir) {
        instance = new PermissionEngine(config, configDir);
        return instance;
    }

    public static PermissionEngine get() {
        return instance;
    }

    public void start(MinecraftServer server, Path storageRoot, Path logFile) {
        this.server = server;
        this.auditFile = logFile;
        // Storage is assigned before the try, so ensureDefaults can still mark files dirty when
        // loading fails.
        this.storage = new JsonStorage(storageRoot, config);
        try {
            StorageBackend.Loaded loaded = storage.load();
            this.data = loaded.data;
            this.tab = loaded.tab;
            this.chat = loaded.chat;
            // When the data was restored from a backup, writing everything back means the broken
            // files are replaced on disk.
            if (loaded.recovered) {
                // The recovered state replaces the broken files, so the next start reads it.
                storage.writeAll();
                LOG.warn("[IxbetorPerms] Данные восстановлены из бэкапа — проверь состояние групп.");
            }
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Критическая ошибка загрузки данных, стартую с пустой базой", e);
            // tab and chat keep their previous values here, which are fresh defaults on a first
            // start; ensureDefaults then sees no groups and installs the default set.
            this.data = new PermsData();
        }
        ensureDefaults();
        // Snapshots from an earlier run may carry a version number that matches the new data, so
        // they are dropped rather than trusted.
        caches.clear();
    }

    /**
     * Гарантирует существование группы {@code default} и заливает стартовый набор
     * групп, если база пуста (первый запуск).
     */
    private void ensureDefaults() {
        // The emptiness test must run before groupOrCreate, which would otherwise make the map
        // non-empty. A base holding only an auto-created default group therefore counts as fresh.
        boolean fresh = data.groups().isEmpty();
        Group def = data.groupOrCreate("default");
        if (fresh) {
            DefaultSetup.apply(data);
            // The seeded groups, tracks and settings exist only in memory until these dirty flags
            // get them written.
            storage.markGroupsDirty();
            storage.markTracksDirty();
            storage.markSettingsDirty();
            LOG.info("[IxbetorPerms] Первый запуск: создан набор групп по умолчанию.");
        } else if (def.nodes().isEmpty() && def.weight() == 0) {
            def.setWeight(0);
        }
    }

    /** Полная перезагрузка с диска. */
    public void reloadFromDisk() throws Exception {
        lock.lock();
        try {
            // Pending dirty changes are written first so that the load below does not read files
            // older than memory and discard them.
            storage.flushNow();
            StorageBackend.Loaded loaded = storage.load();
            this.data = loaded.data;
            this.tab = loaded.tab;
            this.chat = loaded.chat;
            // load produced new tab and chat objects, so storage is pointed at them before
            // anything else marks settings dirty.
            storage.bindSettings(tab, chat);
            ensureDefaults();
            // The version bump makes any snapshot that is put back between unlock and clear()
            // stale anyway.
            data.bumpVersion();
        } finally {
            lock.unlock();
        }
        // Clearing and notifying happen after unlock, so the listener never runs while the lock is
        // held.
        caches.clear();
        changeListener.run();
    }

    public void stop() {
        if (storage != null) storage.shutdown();
        caches.clear();
    }

    // ──────────────────────────────── аксессоры ────────────────────────────────

    public IxbetorConfig config() {
        return config;
    }

    public Path configDir() {
        return configDir;
    }

    public PermsData data() {
        return data;
    }

    public TabSettings tab() {
        return tab;
    }

    public ChatSettings chat() {
        return chat;
    }

    public JsonStorage storage() {
        return storage;
    }

    public MinecraftServer server() {
        return server;
    }

    public void setChangeListener(Runnable listener) {
        this.changeListener = listener == null ? () -> {} : listener;
    }

    // ──────────────────────────────── мутации ────────────────────────────────

    /**
     * Мутация данных: держит глобальную блокировку, поднимает версию
     * данных и инвалидирует все кэши.
     */
    public void mutate(Runnable action) {
        lock.lock();
        try {
            action.run();
            // Runs only if action did not throw; a failed action leaves the version and caches
            // untouched. Nothing is marked dirty here, so the caller uses the mark* methods to
            // persist.
            data.bumpVersion();
        } finally {
            lock.unlock();
        }
        // Clears every player because a group change can affect anyone who inherits from it.
        caches.clear();
        changeListener.run();
    }

    /** Атомарно читает/создаёт пользователя под блокировкой и сбрасывает его кэш. */
    public User mutateUser(UUID uuid, String username, Consumer<User> action) {
        User user;
        lock.lock();
        try {
            // Creates the user on first use, with inheritance from default, and updates the name
            // index.
            user = data.userOrCreate(uuid, username);
            action.accept(user);
        } finally {
            lock.unlock();
        }
        // Only this user's snapshot is dropped and the version is not bumped, so other players
        // keep theirs and the listener is not called.
        caches.remove(uuid);
        return user;
    }

    /** Подменяет данные содержимым снимка и сразу пишет всё на диск. */
    public void replaceData(Snapshot snapshot, TabSettings newTab, ChatSettings newChat) {
        lock.lock();
        try {
            // Unlike mutate, this writes everything to disk at once instead of marking parts
            // dirty.
            JsonStorage.applySnapshotInto(data, snapshot);
            if (newTab != null) this.tab = newTab;
            if (newChat != null) this.chat = newChat;
            // Guarantees that default exists even when the snapshot lacks it.
            data.groupOrCreate("default");
            storage.bindSettings(tab, chat);
            storage.writeAll();
        } finally {
            lock.unlock();
        }
        caches.clear();
        changeListener.run();
    }

    /** Снимок данных вместе с настройками TAB и чата. */
    public Snapshot capture(boolean includeUsers) {
        // Runs without the lock, so it can observe a mutation that is under way; tab and chat are
        // attached as references.
        Snapshot snap = SnapshotCodec.capture(data, includeUsers);
        snap.tab = tab;
        snap.chat = chat;
        return snap;
    }

    public void markGroupsDirty() {
        storage.markGroupsDirty();
    }

    public void markTracksDirty() {
        storage.markTracksDirty();
    }

    public void markUserDirty(UUID uuid) {
        storage.markUserDirty(uuid);
    }

    public void markSettingsDirty() {
        storage.bindSettings(tab, chat); // tab/chat могли пересоздаться при reload
        storage.markSettingsDirty();
    }

    public void flushNow() {
        if (storage != null) storage.flushNow();
    }

    // ──────────────────────────────── контексты ────────────────────────────────

    /** Набор контекстов игрока: server/dimension/world/gamemode. */
    public ContextSet contextsOf(ServerPlayer player) {
        ContextSet.Builder b = ContextSet.builder();
        b.add("server", config.serverName);
        // With a null player the set holds only the server entry, for example server=lobby.
        if (player != null) {
            Level level = player.m_9236_();
            ResourceLocation dim = level.m_46472_().m_135782_();
            b.add("dimension", dim.toString());
            b.add("world", dim.m_135815_());
            b.add("gamemode", player.f_8941_.m_9290_().m_46405_());
        }
        return b.build();
    }

    // ──────────────────────────────── кэш и резолв ────────────────────────────────

    /**
     * Кэш онлайн-игрока по месту, в котором он сейчас стоит. Пересобирается при
     * смене версии данных, контекстов или истечении временной записи.
     */
    public PermissionCache cache(ServerPlayer player) {
        UUID uuid = player.m_20148_();
        ContextSet contexts = contextsOf(player);
        // Seconds, to match the unix-second nextExpiry stored in each snapshot.
        long now = System.currentTimeMillis() / 1000L;

        PermissionCache cached = caches.get(uuid);
        // isStale compares the data version, this player's current contexts and the clock, so a
        // change of dimension or gamemode alone forces a rebuild.
        if (cached != null && !cached.isStale(data.version(), contexts, now)) {
            return cached;
        }

        // The first check for a player creates their user record with inheritance from default.
        User user = data.userOrCreate(uuid, player.m_36316_().getName());
        // Resolved outside the lock, and a concurrent rebuild for the same UUID simply overwrites
        // the entry.
        PermissionCache fresh = Resolver.resolve(data, user, contexts, config.maxInheritanceDepth);
        caches.put(uuid, fresh);
        return fresh;
    }

    /** Снимок <b>оффлайн</b>-пользователя только с контекстом сервера; не кэшируется. */
    public PermissionCache cacheOffline(UUID uuid) {
        User user = data.user(uuid);
        // An unknown UUID gets the empty snapshot instead of a new user: every node is UNDEFINED,
        // the prefix is blank and the primary group is default.
        if (user == null) return PermissionCache.empty();
        // Only the server context is used, because an offline player has no dimension, world or
        // gamemode.
        ContextSet contexts = ContextSet.of("server", config.serverName);
        return Resolver.resolve(data, user, contexts, config.maxInheritanceDepth);
    }

    /** Убирает пользователя из кэша. */
    public void invalidate(UUID uuid) {
        caches.remove(uuid);
    }

    /** Полная инвалидация кэша. */
    public void invalidateAll() {
        caches.clear();
    }

    // ──────────────────────────────── проверка ────────────────────────────────

    /**
     * Итоговая проверка разрешения по кэшу с отчётом в verbose.
     * OP-фолбэка здесь нет — он живёт в {@link #has(ServerPlayer, String, int)}.
     */
    public Tristate check(ServerPlayer player, String node) {
        Tristate result = cache(player).get(node);
        // Every check is reported to VerboseHandler, including each one made through has.
        VerboseHandler.report(player, node, result);
        return result;
    }

    /**
     * Проверка с фолбэком «undefined → есть ли у игрока OP нужного уровня».
     * Явное TRUE/FALSE из конфигурации перекрывает любой OP.
     */
    public boolean has(ServerPlayer player, String node, int requiredOpLevel) {
        Tristate state = check(player, node);
        // An explicit FALSE denies even a full operator; only UNDEFINED reaches the fallback.
        if (state.isDefined()) return state == Tristate.TRUE;
        if (!config.opLevelFallback) return false;
        // A requiredOpLevel of 0 or less means the configured level is used; for example 0 with
        // opFallbackLevel 2 checks level 2, while 4 checks level 4.
        int level = requiredOpLevel > 0 ? requiredOpLevel : config.opFallbackLevel;
        return player.m_20310_(level);
    }

    /** Удобная перегрузка с уровнем OP из конфигурации. */
    public boolean has(ServerPlayer player, String node) {
        return has(player, node, config.opFallbackLevel);
    }

    /** Проверка оффлайн-пользователя (без verbose и OP). */
    public Tristate checkOffline(UUID uuid, String node) {
        return cacheOffline(uuid).get(node);
    }

    /** Пишет действие в лог аудита, если он включён в конфиге. Ошибка записи не роняет команду. */
    public void audit(String actor, String action) {
        // Disabled in config or before start has set the file: nothing is written.
        if (!config.auditLog || auditFile == null) return;
        String line = "[" + LocalDateTime.now().format(AUDIT_TIME) + "] " + actor + ": " + action
                + System.lineSeparator();
        try {
            // The directory is created on every call, so a log folder deleted while running comes
            // back.
            Files.createDirectories(auditFile.getParent());
            Files.writeString(auditFile, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            // Only logged, so the command that triggered the audit still completes.
            LOG.warn("[IxbetorPerms] Не удалось записать аудит-лог", e);
        }
    }

    /** Перебор онлайн-игроков. */
    public void forEachOnline(Consumer<ServerPlayer> action) {
        // Before start has run there are no players to visit.
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            action.accept(p);
        }
    }
}
