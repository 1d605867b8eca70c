package dev.ixbetor.perms.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ixbetor.perms.storage.AtomicIO;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * Главный конфиг Ixbetor.
 * Если файл отсутствует или пуст, создаётся со значениями по умолчанию; если не читается,
 * берутся значения по умолчанию, а файл остаётся как есть.
 */
public final class IxbetorConfig {

    /**
     * Pretty printing keeps the written file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // --- базовые ---
    public String serverName = "global";
    public boolean enableLpAlias = true;
    public boolean opLevelFallback = true;
    public int opFallbackLevel = 4;
    /**
     * normalize resets values outside 1..64 to 32.
     */
    public int maxInheritanceDepth = 32;
    public boolean overrideVanillaCommands = true;
    public boolean auditLog = true;

    // --- хранилище ---
    public Storage storage = new Storage();

    // --- paste ---
    public Paste paste = new Paste();

    // --- http/rest ---
    public Http http = new Http();

    // --- лимиты ---
    public Limits limits = new Limits();

    public static final class Storage {
        public String backend = "json";
        public int saveDebounceSeconds = 2;      // отложенное сохранение после изменений
        public int backupRotation = 20;
        public boolean hourlyBackup = true;
    }

    public static final class Paste {
        public int sessionTtlSeconds = 300;      // 5 минут
        /**
         * 2 × 1024 × 1024 = 2097152 bytes.
         */
        public int maxPayloadBytes = 2 * 1024 * 1024;
        public int maxChunks = 20000;
    }

    public static final class Http {
        public boolean enabled = false;
        public String bind = "127.0.0.1";
        public int port = 8765;
        /** По умолчанию — случайный токен. */
        public String token = UUID.randomUUID().toString().replace("-", "");
    }

    public static final class Limits {
        public int maxPrefixLength = 128;
        public int maxNodeLength = 256;
        public int maxNodesPerHolder = 5000;
        public int maxGroups = 500;
    }

    /**
     * A missing or empty file produces defaults, which are then written to the path. A read or
     * parse error also gives defaults, but leaves the file untouched for the admin to fix.
     */
    public static IxbetorConfig load(Path file) {
        try {
            if (Files.exists(file)) {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Gson returns null for empty input, which falls through to the defaults.
                IxbetorConfig cfg = GSON.fromJson(json, IxbetorConfig.class);
                if (cfg != null) {
                    // Only loaded configs are normalized; a new instance already holds valid
                    // values.
                    cfg.normalize();
                    return cfg;
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(IxbetorConfig.class)
                    .error("[IxbetorPerms] Не удалось прочитать config.json, беру значения по умолчанию", e);
            return new IxbetorConfig();
        }
        IxbetorConfig cfg = new IxbetorConfig();
        cfg.save(file);
        return cfg;
    }

    public void save(Path file) {
        try {
            // Failures are only logged, so load still returns a usable config.
            AtomicIO.writeString(file, GSON.toJson(this));
        } catch (Exception e) {
            LoggerFactory.getLogger(IxbetorConfig.class)
                    .error("[IxbetorPerms] Не удалось сохранить config.json", e);
        }
    }

    /**
     * JSON can set a section to null explicitly; each one is rebuilt here so callers never see
     * null.
     */
    private void normalize() {
        if (storage == null) storage = new Storage();
        if (paste == null) paste = new Paste();
        if (http == null) http = new Http();
        if (limits == null) limits = new Limits();
        // Values outside 1..64 fall back to 32.
        if (maxInheritanceDepth <= 0 || maxInheritanceDepth > 64) maxInheritanceDepth = 32;
        if (serverName == null || serverName.isBlank()) serverName = "global";
    }
}
