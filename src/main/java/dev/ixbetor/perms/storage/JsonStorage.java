/*
 * Keeps permission groups, tracks, users and tab/chat settings as JSON files under one root
 * directory, reading them once into memory and writing changes back later. load() reads meta,
 * groups, tracks, the sharded user files and the settings, and falls back to the newest backup
 * when a file is unreadable or no groups exist. The loaded objects become the live state that all
 * later writes serialize. The mark*Dirty methods record what changed and schedule one debounced
 * pass on a single IO thread, which writes only those parts plus meta and an hourly backup.
 * writeDirty and writeAll are synchronized, so passes never overlap.
 */
package dev.ixbetor.perms.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ixbetor.perms.core.Group;
import dev.ixbetor.perms.core.Node;
import dev.ixbetor.perms.core.PermsData;
import dev.ixbetor.perms.core.Track;
import dev.ixbetor.perms.core.User;
import dev.ixbetor.perms.settings.ChatSettings;
import dev.ixbetor.perms.settings.TabSettings;
import dev.ixbetor.perms.settings.IxbetorConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Основное JSON-хранилище.
 *
 * Раскладка файлов:
 *   meta.json, groups.json, tracks.json, tab.json, chat.json, backups/, users/XX/UUID.json
 *
 * Чтение и парсинг — один раз при загрузке; дальше данные живут в памяти. Запись —
 * асинхронно, с дебаунсом, батчится (сохраняем только изменённое), атомарно.
 *
 * Надёжность: при битом или пустом основном хранилище подцепляется свежий бэкап.
 */
public final class JsonStorage implements StorageBackend {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    /**
     * Pretty printing keeps the files readable by hand, and with HTML escaping off, characters
     * such as <, > and & in names or prefixes are stored as they are instead of as unicode
     * escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path root;
    private final IxbetorConfig config;
    private final Backups backups;

    /**
     * One daemon thread runs every scheduled pass, so passes run one after another and a queued
     * write does not keep the JVM alive on exit.
     */
    private final ScheduledExecutorService writer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IxbetorPerms-IO");
        t.setDaemon(true);
        return t;
    });

    /** Дорожки записи (батчинг): флажки + грязные UUID пользователей. */
    private final Set<UUID> dirtyUsers = ConcurrentHashMap.newKeySet();
    /**
     * The mark methods set these flags from any thread and writeDirty clears them on the IO
     * thread, hence volatile.
     */
    private volatile boolean dirtyGroups;
    private volatile boolean dirtyTracks;
    private volatile boolean dirtySettings;
    /**
     * The last scheduled pass; schedule() inspects it to decide whether a new one is needed.
     */
    private volatile ScheduledFuture<?> pending;
    /**
     * Starts at zero, so the first pass after start-up makes a backup when hourly backups are
     * enabled.
     */
    private volatile long lastHourlyBackup;

    // Привязанные живые объекты — держим ссылки для записи.
    private PermsData data;
    /**
     * Filled by load() and replaceable through bindSettings; writeSettings and the hourly backup
     * serialize whatever these references hold at that moment.
     */
    private TabSettings tab;
    private ChatSettings chat;

    public JsonStorage(Path root, IxbetorConfig config) {
        this.root = root;
        this.config = config;
        // Backups live in the backups subfolder of the same root, with the rotation count taken
        // from config.
        this.backups = new Backups(root.resolve("backups"), config.storage.backupRotation);
    }

    public Path root() { return root; }

    public Backups backups() { return backups; }

    @Override
    public void init() throws IOException {
        Files.createDirectories(root);
        Files.createDirectories(root.resolve("users"));
        Files.createDirectories(root.resolve("backups"));
    }

    @Override
    public StorageBackend.Loaded load() throws IOException {
        // Creating the directories first lets a first run on an empty root load as a fresh
        // install.
        init();
        PermsData loadedData = new PermsData();
        boolean recovered = false;

        // meta — версия схемы.
        Meta meta = readJson(root.resolve("meta.json"), Meta.class);
        // A schema newer than this code knows stops the load before anything is applied; a missing
        // or unreadable meta.json skips this check.
        if (meta != null && meta.schema_version > Snapshot.CURRENT_SCHEMA) {
            throw new IOException("Данные записаны схемой v" + meta.schema_version + ", мод понимает только v" + Snapshot.CURRENT_SCHEMA);
        }

        // groups.json
        GroupsFile groupsFile = readJson(root.resolve("groups.json"), GroupsFile.class);
        // readJson returns null for a missing, blank or unparsable file, so a null result for an
        // existing file marks it as broken; a blank groups.json therefore counts as broken too.
        if (groupsFile == null && Files.exists(root.resolve("groups.json"))) {
            recovered = true;
        }
        if (groupsFile != null && groupsFile.groups != null) {
            for (Snapshot.GroupDto g : groupsFile.groups) {
                // Entries without a name are skipped silently and do not count as damage.
                if (g == null || g.name == null) continue;
                loadedData.putGroup(SnapshotCodec.fromDto(g));
            }
        }

        // tracks.json
        TracksFile tracksFile = readJson(root.resolve("tracks.json"), TracksFile.class);
        if (tracksFile == null && Files.exists(root.resolve("tracks.json"))) {
            recovered = true;
        }
        if (tracksFile != null && tracksFile.tracks != null) {
            for (Snapshot.TrackDto t : tracksFile.tracks) {
                if (t == null || t.name == null) continue;
                loadedData.putTrack(SnapshotCodec.fromDto(t));
            }
        }

        // users/*.json
        int badUsers = loadUsers(loadedData);
        // Each user file that is unreadable, lacks a uuid or is rejected counts here; a single bad
        // file is enough to trigger backup recovery.
        if (badUsers > 0) recovered = true;

        // settings
        TabSettings loadedTab = readJson(root.resolve("tab.json"), TabSettings.class);
        ChatSettings loadedChat = readJson(root.resolve("chat.json"), ChatSettings.class);
        // A broken tab.json or chat.json takes its settings from the backup; the data stays.
        boolean brokenSettings = (loadedTab == null && Files.exists(root.resolve("tab.json")))
                || (loadedChat == null && Files.exists(root.resolve("chat.json")));

        // Авто-восстановление: основные файлы битые ИЛИ пусты — поднимаем
        // состояние и настройки из свежего бэкапа.
        if (recovered || brokenSettings || loadedData.groups().isEmpty()) {
            // When no backup exists or the newest one cannot be read, nothing changes and the
            // partly loaded data is kept.
            Path newest = backups.newest();
            if (newest != null) {
                Snapshot snap = backups.read(newest);
                if (snap != null) {
                    LOG.warn("[IxbetorPerms] Основные файлы повреждены или пусты — восстанавливаю из {}", newest);
                    // Broken settings alone restore only tab and chat; the data is replaced only
                    // when a data file was broken or no groups loaded. applySnapshotInto clears
                    // loadedData first, so groups and users that did load are dropped in favour of
                    // the snapshot, and its migration can throw an unchecked exception for a newer
                    // backup schema.
                    if (recovered || loadedData.groups().isEmpty()) applySnapshotInto(loadedData, snap);
                    // If the snapshot carries no settings these stay null and fall through to the
                    // defaults below.
                    if (loadedTab == null) loadedTab = snap.tab;
                    if (loadedChat == null) loadedChat = snap.chat;
                    recovered = true;
                }
            }
        }

        // Настройки по умолчанию — только при самой первой установке (групп нет). Если
        // группы уже есть, а сохранённых настроек нет — берём пустые настройки.
        boolean freshInstall = loadedData.groups().isEmpty();
        // freshInstall is checked after recovery, so a restored backup that has groups but no
        // settings gets blank settings rather than defaults.
        if (loadedTab == null) loadedTab = freshInstall ? TabSettings.defaults() : new TabSettings();
        if (loadedChat == null) loadedChat = freshInstall ? ChatSettings.defaults() : new ChatSettings();

        // These references become the live state that writeDirty, writeAll and the hourly backup
        // serialize.
        this.data = loadedData;
        this.tab = loadedTab;
        this.chat = loadedChat;
        return new StorageBackend.Loaded(loadedData, loadedTab, loadedChat, recovered);
    }

    private int loadUsers(PermsData target) {
        Path usersDir = root.resolve("users");
        if (!Files.isDirectory(usersDir)) return 0;
        int bad = 0;
        // Only files one directory deep are read, matching the users/XX/UUID.json layout built by
        // userFile; JSON files placed directly in users/ are ignored.
        try (Stream<Path> shards = Files.list(usersDir)) {
            for (Path shard : shards.filter(Files::isDirectory).toList()) {
                try (Stream<Path> files = Files.list(shard)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                        Snapshot.UserDto u = readJson(file, Snapshot.UserDto.class);
                        if (u == null || u.uuid == null) { bad++; continue; }
                        try {
                            target.putUser(SnapshotCodec.fromDto(u));
                        } catch (IllegalArgumentException e) {
                            bad++;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure is logged and the count so far is returned, so load continues with
            // the users already read.
            LOG.error("[IxbetorPerms] Ошибка чтения каталога игроков", e);
        }
        return bad;
    }

    /** Перезаписать содержимое target из снепшота. */
    public static void applySnapshotInto(PermsData target, Snapshot snap) {
        // Migration runs before target is cleared, so a snapshot with a newer schema throws and
        // leaves target as it was; after that the contents are replaced, not merged.
        Migrations.migrate(snap);
        target.clear();
        if (snap.groups != null) {
            for (Snapshot.GroupDto g : snap.groups) {
                if (g != null && g.name != null) target.putGroup(SnapshotCodec.fromDto(g));
            }
        }
        if (snap.users != null) {
            for (Snapshot.UserDto u : snap.users) {
                if (u == null || u.uuid == null) continue;
                try {
                    target.putUser(SnapshotCodec.fromDto(u));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        if (snap.tracks != null) {
            for (Snapshot.TrackDto t : snap.tracks) {
                if (t != null && t.name != null) target.putTrack(SnapshotCodec.fromDto(t));
            }
        }
        target.bumpVersion();
    }

    // ---------- Запись (грязные дорожки + дебаунс) ----------

    @Override
    public void markGroupsDirty() { dirtyGroups = true; schedule(); }

    @Override
    public void markTracksDirty() { dirtyTracks = true; schedule(); }

    @Override
    public void markUserDirty(UUID uuid) {
        if (uuid != null) { dirtyUsers.add(uuid); schedule(); }
    }

    @Override
    public void markSettingsDirty() { dirtySettings = true; schedule(); }

    private void schedule() {
        // While a save is queued and not yet running, new marks only set flags or add UUIDs. The
        // queued pass picks them up, so a burst of changes produces one write. A mark during a
        // running save queues the next pass.
        if (pending != null && !pending.isDone() && pending.getDelay(TimeUnit.NANOSECONDS) > 0) return;
        // Negative settings are clamped to zero, giving an immediate pass. For example, with a
        // 5-second debounce, marks at 0 s, 2 s and 4 s produce one pass at 5 s.
        int delay = Math.max(0, config.storage.saveDebounceSeconds);
        pending = writer.schedule(this::writeDirty, delay, TimeUnit.SECONDS);
    }

    @Override
    public void flushNow() {
        ScheduledFuture<?> p = pending;
        // cancel(false) does not interrupt a pass that is already running; the direct call below
        // waits on writeDirty's monitor until that pass ends.
        if (p != null) p.cancel(false);
        writeDirty();
    }

    private synchronized void writeDirty() {
        // Nothing is written before load() has set the live state.
        if (data == null) return;
        try {
            // Each flag is cleared before its file is written, so a mark arriving mid-write sets
            // it again and the next pass picks it up.
            if (dirtyGroups) { dirtyGroups = false; writeGroups(); }
            if (dirtyTracks) { dirtyTracks = false; writeTracks(); }
            if (dirtySettings) { dirtySettings = false; writeSettings(); }
            if (!dirtyUsers.isEmpty()) {
                // Copying the set and then removing only the copied UUIDs keeps any UUID added
                // during the loop for the next pass.
                List<UUID> batch = new ArrayList<>(dirtyUsers);
                dirtyUsers.removeAll(batch);
                for (UUID id : batch) writeUser(id);
            }
            // meta.json is rewritten on every pass, even when nothing was dirty, for example after
            // flushNow.
            writeMeta();
            maybeHourlyBackup();
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Ошибка записи данных", e);
        }
    }

    private void maybeHourlyBackup() {
        if (!config.storage.hourlyBackup) return;
        long now = System.currentTimeMillis();
        // For example, if a pass at minute 0 made a backup, a pass at minute 40 skips it, and the
        // first pass at or after minute 60 makes the next one.
        if (now - lastHourlyBackup < TimeUnit.HOURS.toMillis(1)) return;
        lastHourlyBackup = now;
        Snapshot snap = SnapshotCodec.capture(data, true);
        // The snapshot carries the current settings too, so a restore in load() can bring them
        // back.
        snap.tab = tab;
        snap.chat = chat;
        backups.create(snap, "auto");
    }

    private void writeGroups() throws IOException {
        GroupsFile file = new GroupsFile();
        // Groups are written in the order that groupsByWeight returns.
        for (Group g : data.groupsByWeight()) file.groups.add(SnapshotCodec.toDto(g));
        AtomicIO.writeString(root.resolve("groups.json"), GSON.toJson(file));
    }

    private void writeTracks() throws IOException {
        TracksFile file = new TracksFile();
        for (Track t : data.tracks().values()) {
            // Tracks are turned into DTOs here, keeping only the name and a copy of the group
            // list.
            Snapshot.TrackDto d = new Snapshot.TrackDto();
            d.name = t.name();
            d.groups = new ArrayList<>(t.groups());
            file.tracks.add(d);
        }
        AtomicIO.writeString(root.resolve("tracks.json"), GSON.toJson(file));
    }

    private void writeSettings() throws IOException {
        AtomicIO.writeString(root.resolve("tab.json"), GSON.toJson(tab));
        AtomicIO.writeString(root.resolve("chat.json"), GSON.toJson(chat));
    }

    private void writeUser(UUID uuid) throws IOException {
        User u = data.user(uuid);
        Path file = userFile(uuid);
        // A UUID marked dirty but no longer present in data means the user was removed, so its
        // file is deleted instead of written.
        if (u == null) { AtomicIO.deleteQuietly(file); return; }
        AtomicIO.writeString(file, GSON.toJson(SnapshotCodec.toDto(u)));
    }

    private void writeMeta() throws IOException {
        Meta m = new Meta();
        m.schema_version = Snapshot.CURRENT_SCHEMA;
        // Seconds since the epoch, the same unit as Snapshot.generated.
        m.lastSave = System.currentTimeMillis() / 1000L;
        m.groups = data.groups().size();
        m.users = data.users().size();
        AtomicIO.writeString(root.resolve("meta.json"), GSON.toJson(m));
    }

    private Path userFile(UUID uuid) {
        String s = uuid.toString();
        // Files are sharded by the first two characters of the UUID string, so 3f2a...-... goes to
        // users/3f/3f2a...-....json, the layout that loadUsers scans.
        return root.resolve("users").resolve(s.substring(0, 2)).resolve(s + ".json");
    }

    /** Полное принудительное сохранение всего состояния. */
    public synchronized void writeAll() {
        if (data == null) return;
        try {
            writeGroups();
            writeTracks();
            writeSettings();
            // Base names of every live user file, used below to decide which files to delete.
            Set<String> alive = new LinkedHashSet<>();
            for (User u : data.users().values()) {
                alive.add(u.uuid().toString());
                writeUser(u.uuid());
            }
            // Убираем файлы пользователей, которых больше нет.
            Path usersDir = root.resolve("users");
            if (Files.isDirectory(usersDir)) {
                try (Stream<Path> shards = Files.list(usersDir)) {
                    for (Path shard : shards.filter(Files::isDirectory).toList()) {
                        try (Stream<Path> files = Files.list(shard)) {
                            for (Path f : files.toList()) {
                                String name = f.getFileName().toString();
                                // Subtracting 5 strips the .json suffix; any .json file whose base
                                // name is not a current UUID string is removed, including files
                                // that are not user files at all.
                                if (name.endsWith(".json") && !alive.contains(name.substring(0, name.length() - 5))) {
                                    AtomicIO.deleteQuietly(f);
                                }
                            }
                        }
                    }
                }
            }
            // The dirty flags and the dirty user set are left untouched, so a queued pass may
            // write the same data again.
            writeMeta();
        } catch (IOException e) {
            LOG.error("[IxbetorPerms] Ошибка полной записи данных", e);
        }
    }

    @Override
    public void shutdown() {
        // Pending changes are written on the calling thread before the executor stops; a pass that
        // is still running then gets up to 10 seconds.
        flushNow();
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Привязать живые настройки, чтобы storage мог их писать. Вызывать после load(). */
    public void bindSettings(TabSettings tabSettings, ChatSettings chatSettings) {
        // Call this after load(), because load() replaces these references with the loaded ones.
        this.tab = tabSettings;
        this.chat = chatSettings;
    }

    private <T> T readJson(Path file, Class<T> type) {
        // Missing, blank and unparsable files all return null; callers use Files.exists to tell a
        // missing file from a broken one.
        if (!Files.exists(file)) return null;
        try {
            String raw = AtomicIO.readString(file);
            if (raw.isBlank()) return null;
            return GSON.fromJson(raw, type);
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Битый файл {} — попробую восстановиться из бэкапа", file, e);
            return null;
        }
    }

    /** Узел снепшота → Node (для применения прав). */
    public static Node parseNode(String key, boolean value) {
        return Node.of(key, value);
    }

    // ---------- Файлы ----------

    private static final class GroupsFile {
        /**
         * Field names are the JSON keys, so renaming them changes the file format.
         */
        List<Snapshot.GroupDto> groups = new ArrayList<>();
    }

    private static final class TracksFile {
        List<Snapshot.TrackDto> tracks = new ArrayList<>();
    }

    private static final class Meta {
        /**
         * The snake_case name is the JSON key that load() compares against CURRENT_SCHEMA.
         */
        int schema_version = Snapshot.CURRENT_SCHEMA;
        long lastSave;
        int groups;
        int users;
    }
}
