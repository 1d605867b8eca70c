/*
 * Collects chat-pasted payloads chunk by chunk in per-player sessions and turns a finished payload
 * into live permission data. apply() runs a fixed pipeline: decode and CRC-check, parse and
 * migrate, validate, back up the current state, replace the engine data and flush, then audit. A
 * failing step returns a failed ApplyResult rather than throwing. The path of the latest backup
 * made here is kept in lastBackup for rollback(), which itself records a fresh backup so it can be
 * undone the same way.
 */
package dev.ixbetor.perms.paste;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.settings.IxbetorConfig;
import dev.ixbetor.perms.storage.Backups;
import dev.ixbetor.perms.storage.Migrations;
import dev.ixbetor.perms.storage.Snapshot;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управляет сессиями приёма payload через чат и применением
 * готового snapshot. Перед любым применением данных создаётся бэкап.
 */
public final class PasteManager {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    private static final Gson GSON = new GsonBuilder().create();

    /** Активные сессии, по id. ConcurrentHashMap — безопасно для задач. */
    private final Map<String, PasteSession> sessions = new ConcurrentHashMap<>();
    /** Путь к последнему автобэкапу для отката. */
    private volatile Path lastBackup;

    /**
     * All counts are zero on failure, and rollback() always reports 0 nodes.
     */
    public record ApplyResult(boolean ok, String message, int groups, int users, int nodes) {}

    public PasteSession start(String sessionId, UUID owner, int totalChunks, long crc,
                              IxbetorConfig config) {
        // Expired sessions are dropped before the new one is added, so abandoned pastes do not
        // pile up.
        cleanup(config);
        // Zero or negative counts are rejected here, before PasteSession sizes its chunk array
        // from this value.
        if (totalChunks <= 0 || totalChunks > config.paste.maxChunks) {
            throw new IllegalArgumentException("Некорректное количество чанков: " + totalChunks);
        }
        PasteSession session = new PasteSession(sanitize(sessionId), owner, totalChunks, crc,
                config.paste.maxPayloadBytes);
        // A reused id replaces the existing session and discards its chunks.
        sessions.put(session.id(), session);
        return session;
    }

    public PasteSession session(String sessionId, UUID owner) {
        PasteSession session = sessions.get(sanitize(sessionId));
        if (session == null) {
            throw new IllegalArgumentException("Сессия не найдена или устарела: " + sessionId);
        }
        // A player can never add chunks to another player's paste, even when they know its id.
        if (!session.owner().equals(owner)) {
            throw new IllegalArgumentException("Эта сессия принадлежит другому игроку");
        }
        return session;
    }

    public void cancel(String sessionId) {
        sessions.remove(sanitize(sessionId));
    }

    public void cleanup(IxbetorConfig config) {
        // The config gives seconds, and the long multiply avoids int overflow for large TTLs.
        long ttl = config.paste.sessionTtlSeconds * 1000L;
        sessions.values().removeIf(s -> s.isExpired(ttl));
    }

    public int activeSessions() {
        return sessions.size();
    }

    /**
     * Принимает готовый payload (base64, gzip) — от чат-приёмника или HTTP.
     * Разбирает, валидирует, создаёт бэкап, применяет и пишет аудит.
     */
    public ApplyResult apply(String base64Url, long expectedCrc, String actor) {
        PermissionEngine engine = PermissionEngine.get();
        IxbetorConfig config = engine.config();

        // 1) Распаковка и проверка целостности
        String json;
        try {
            // decodePayload throws on bad base64, a CRC mismatch, or an oversized or broken gzip
            // stream, and each of these becomes a failed result.
            json = PayloadCodec.decodePayload(base64Url, expectedCrc);
        } catch (Exception e) {
            return new ApplyResult(false, "Не удалось распаковать данные: " + e.getMessage(), 0, 0, 0);
        }

        // 2) Разбор
        Snapshot snapshot;
        try {
            snapshot = GSON.fromJson(json, Snapshot.class);
            // Migration runs before validation, so the validator sees only the current format.
            Migrations.migrate(snapshot);
        } catch (JsonSyntaxException | IllegalArgumentException e) {
            return new ApplyResult(false, "Некорректный JSON: " + e.getMessage(), 0, 0, 0);
        }

        // 3) Валидация
        SchemaValidator.Result validation = SchemaValidator.validate(snapshot, config);
        if (!validation.ok()) {
            return new ApplyResult(false, "Проверка не пройдена: " + validation.firstError(), 0, 0, 0);
        }

        // 4) Бэкап текущего состояния (обязательно до любых изменений)
        Backups backups = engine.storage().backups();
        // Set before any change, so that the rollback in the catch below restores exactly this
        // pre-paste state.
        this.lastBackup = backups.create(engine.capture(true), "before-paste");

        // 5) Применение
        int nodes = 0;
        // Counted before applying, so the same total feeds both the audit line and the result. A
        // null node list counts as zero.
        for (Snapshot.GroupDto g : snapshot.groups) {
            nodes += g.nodes == null ? 0 : g.nodes.size();
        }
        if (snapshot.users != null) {
            for (Snapshot.UserDto u : snapshot.users) {
                nodes += u.nodes == null ? 0 : u.nodes.size();
            }
        }
        try {
            engine.replaceData(snapshot, snapshot.tab, snapshot.chat);
            engine.flushNow();
        } catch (Exception e) {
            LOG.error("[IxbetorPerms] Ошибка применения конфигурации, откатываюсь", e);
            // Данные уже могли стать частично новыми — возвращаем бэкап
            rollback();
            return new ApplyResult(false, "Ошибка применения, состояние откачено: " + e.getMessage(), 0, 0, 0);
        }

        engine.audit(actor, "применил конфигурацию с сайта: групп=" + snapshot.groups.size()
                + ", игроков=" + (snapshot.users == null ? 0 : snapshot.users.size())
                + ", нод=" + nodes);

        // Warnings do not block the apply; they are appended to the success message.
        String warnings = validation.warnings.isEmpty()
                ? "" : " Предупреждения: " + String.join("; ", validation.warnings);
        return new ApplyResult(true,
                "Применено: " + snapshot.groups.size() + " групп, "
                        + (snapshot.users == null ? 0 : snapshot.users.size()) + " игроков, "
                        + nodes + " нод." + warnings,
                snapshot.groups.size(), snapshot.users == null ? 0 : snapshot.users.size(), nodes);
    }

    /** Применяет завершённую сессию и удаляет её. */
    public ApplyResult applySession(PasteSession session, String actor) {
        // missing() and progressBar() tell the player which chunks to resend.
        if (!session.isComplete()) {
            return new ApplyResult(false,
                    "Не хватает чанков: " + session.missing() + " " + session.progressBar(), 0, 0, 0);
        }
        ApplyResult result = apply(session.assemble(), session.expectedCrc(), actor);
        // Removed only on success. After a failed apply, the player can resend chunks into the
        // same session until it expires or is cancelled.
        if (result.ok()) sessions.remove(session.id());
        return result;
    }

    /** Откат к последнему автобэкапу, а если его нет — к самому новому бэкапу. */
    public ApplyResult rollback() {
        PermissionEngine engine = PermissionEngine.get();
        Backups backups = engine.storage().backups();
        // Falls back to the newest stored backup while lastBackup is null, as it is before any
        // apply or rollback on this instance.
        Path target = lastBackup != null ? lastBackup : backups.newest();
        if (target == null) {
            return new ApplyResult(false, "Нет ни одного бэкапа для отката", 0, 0, 0);
        }
        Snapshot snapshot = backups.read(target);
        if (snapshot == null) {
            return new ApplyResult(false, "Бэкап повреждён: " + target.getFileName(), 0, 0, 0);
        }
        // The current state is saved first. Storing it in lastBackup afterwards means a second
        // rollback() restores what the first one replaced.
        Path before = backups.create(engine.capture(true), "before-undo");
        engine.replaceData(snapshot, snapshot.tab, snapshot.chat);
        engine.flushNow();
        this.lastBackup = before; // можно «отменить» откат
        return new ApplyResult(true, "Откачено к " + target.getFileName(),
                snapshot.groups == null ? 0 : snapshot.groups.size(),
                snapshot.users == null ? 0 : snapshot.users.size(), 0);
    }

    public Path lastBackup() {
        return lastBackup;
    }

    private static String sanitize(String id) {
        // Truncation happens before stripping, so the result can be shorter than 32 characters.
        // For example, "  ab c!  " trims to "ab c!" and strips to "abc", while null becomes the
        // empty string.
        String s = id == null ? "" : id.trim();
        if (s.length() > 32) s = s.substring(0, 32);
        return s.replaceAll("[^A-Za-z0-9_-]", "");
    }
}
