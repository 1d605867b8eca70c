package dev.ixbetor.perms.storage;

import dev.ixbetor.perms.settings.ChatSettings;
import dev.ixbetor.perms.settings.TabSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Единый формат снепшота полного состояния. Используется для бэкапов и импорта.
 *
 * Такие же по смыслу сущности лежат в отдельных JSON-файлах основного хранилища
 * ({@code groups.json}, {@code tracks.json}, {@code users/XX/UUID.json}).
 */
public final class Snapshot {

    /**
     * Data with a higher schema_version is rejected by JsonStorage.load and Migrations.migrate.
     */
    public static final int CURRENT_SCHEMA = 1;

    public int schema_version = CURRENT_SCHEMA;
    /**
     * Seconds since the epoch, taken when the object is constructed.
     */
    public long generated = System.currentTimeMillis() / 1000L;
    /**
     * LuckPermsImporter overwrites this with "luckperms-import".
     */
    public String source = "yurussperms";
    public List<GroupDto> groups = new ArrayList<>();
    public List<UserDto> users = new ArrayList<>();
    public List<TrackDto> tracks = new ArrayList<>();
    /** Настройки таба и чата (опционально — если null, берутся текущие/дефолтные). */
    public TabSettings tab;
    public ChatSettings chat;

    /** Дополнительно: известные ключи прав; необязательно. */
    public List<String> knownNodes = new ArrayList<>();

    /** Дополнительно: пресеты. */
    public List<PresetDto> presets = new ArrayList<>();

    public static final class GroupDto {
        public String name;
        public String displayName;
        /**
         * A missing weight stays 0.
         */
        public int weight;
        public List<NodeDto> nodes = new ArrayList<>();
    }

    public static final class UserDto {
        /**
         * Kept as a string. Parsing and validation happen when the DTO is converted.
         */
        public String uuid;
        public String username;
        public String primaryGroup;
        public long lastSeen;
        public List<NodeDto> nodes = new ArrayList<>();
    }

    public static final class TrackDto {
        public String name;
        public List<String> groups = new ArrayList<>();
    }

    public static final class NodeDto {
        public String key;
        public boolean value = true;
        public long expiry;          // 0 = бессрочно
        public String contexts = ""; // "k=v;k=v" или пусто

        /**
         * The no-arg constructor keeps the field defaults, so a JSON node without "value" stays
         * granted and one without "contexts" gets "".
         */
        public NodeDto() {}

        public NodeDto(String key, boolean value, long expiry, String contexts) {
            this.key = key;
            this.value = value;
            this.expiry = expiry;
            this.contexts = contexts;
        }
    }

    /** Готовый пресет. */
    public static final class PresetDto {
        public String id;
        public String name;
        public String prefix;

        public PresetDto() {}

        public PresetDto(String id, String name, String prefix) {
            this.id = id;
            this.name = name;
            this.prefix = prefix;
        }
    }
}
