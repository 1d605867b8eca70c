package dev.ixbetor.perms.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Бэкапы полного состояния в каталоге {@code backups/}: один снепшот на файл,
 * старые сверх {@code rotation} удаляются. Ошибки пишутся в лог, наружу не бросаются.
 *
 * Имя файла: {@code 2024-05-01_12-30-45-123_before-paste.json} (время UTC до миллисекунды,
 * затем причина), поэтому сортировка по имени — это сортировка по времени создания.
 */
public final class Backups {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    // UTC: перевод часов не ломает порядок имён.
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS").withZone(ZoneOffset.UTC);
    private static final Pattern NAME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}-\\d{3}_[A-Za-z0-9_-]+\\.json");

    private final Path dir;
    private final int rotation;
    /** Метка последнего бэкапа: следующий получает строго позже, даже в ту же миллисекунду. */
    private static long lastStamp;

    public Backups(Path dir, int rotation) {
        this.dir = dir;
        // Хотя бы один бэкап (только что созданный) остаётся всегда.
        this.rotation = Math.max(1, rotation);
    }

    /** Записать снепшот в новый файл; возвращает путь к нему или null при ошибке. */
    public synchronized Path create(Snapshot snapshot, String reason) {
        long now = nextStamp();
        String safeReason = reason == null ? "" : reason.replaceAll("[^A-Za-z0-9_-]", "_");
        if (safeReason.isEmpty()) safeReason = "manual";
        Path file = dir.resolve(STAMP.format(Instant.ofEpochMilli(now)) + "_" + safeReason + ".json");
        try {
            AtomicIO.writeString(file, GSON.toJson(snapshot));
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Не удалось создать бэкап {}", file, e);
            return null;
        }
        rotate();
        LOG.info("[IxbetorPerms] Бэкап создан: {}", file.getFileName());
        return file;
    }

    private static synchronized long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Самый новый бэкап или null, если их нет. */
    public synchronized Path newest() {
        List<Path> all = list();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Прочитать бэкап; null, если файл не читается или это не снепшот. */
    public Snapshot read(Path file) {
        try {
            JsonElement root = JsonParser.parseString(AtomicIO.readString(file));
            if (!root.isJsonObject() || !root.getAsJsonObject().has("groups")
                    || !root.getAsJsonObject().get("groups").isJsonArray()) {
                LOG.error("[IxbetorPerms] Файл {} — не снепшот", file);
                return null;
            }
            return GSON.fromJson(root, Snapshot.class);
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Не удалось прочитать бэкап {}", file, e);
            return null;
        }
    }

    /** Файлы бэкапов, от старых к новым. */
    private List<Path> list() {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> NAME.matcher(p.getFileName().toString()).matches() && Files.isRegularFile(p))
                    .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                    .toList();
        } catch (IOException e) {
            LOG.error("[IxbetorPerms] Не удалось прочитать каталог бэкапов {}", dir, e);
            return List.of();
        }
    }

    private void rotate() {
        List<Path> all = list();
        for (int i = 0; i < all.size() - rotation; i++) {
            AtomicIO.deleteQuietly(all.get(i));
        }
    }
}
