package dev.ixbetor.perms.storage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Миграции схемы данных. Если данные новее, чем понимает мод, — исключение.
 *
 * v1 — единственная текущая версия.
 */
public final class Migrations {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");

    private Migrations() {}

    /** Привести снепшот к CURRENT_SCHEMA. Возвращает снепшот (тот же, на месте). */
    public static Snapshot migrate(Snapshot snapshot) {
        // Works in place: the same object is returned, with schema_version possibly rewritten.
        if (snapshot == null) return null;
        int version = snapshot.schema_version;
        // A version of 0 or below (no version recorded) is treated as v1.
        if (version <= 0) {
            // файл без версии — трактуем как первый (v1), просто проставляем
            snapshot.schema_version = 1;
            version = 1;
        }
        // Newer data is an error, never a downgrade. JsonStorage.applySnapshotInto relies on this
        // throwing before it clears its target.
        if (version > Snapshot.CURRENT_SCHEMA) {
            throw new IllegalArgumentException(
                    "Схема данных v" + version + " новее, чем поддерживает мод (v" + Snapshot.CURRENT_SCHEMA + "). Обнови IxbetorPerms.");
        }

        // Сейчас version == 1 == CURRENT — шагов миграции нет.
        if (version != Snapshot.CURRENT_SCHEMA) {
            LOG.info("[IxbetorPerms] Миграция схемы v{} → v{}", version, Snapshot.CURRENT_SCHEMA);
            snapshot.schema_version = Snapshot.CURRENT_SCHEMA;
        }
        return snapshot;
    }
}
