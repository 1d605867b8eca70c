package dev.ixbetor.perms.storage;

import dev.ixbetor.perms.core.PermsData;
import dev.ixbetor.perms.settings.ChatSettings;
import dev.ixbetor.perms.settings.TabSettings;

import java.io.IOException;
import java.util.UUID;

/**
 * Хранилище данных: загрузка целиком при старте и отложенная запись изменённых разделов.
 */
public interface StorageBackend {

    /** Подготовить место хранения (каталоги). */
    void init() throws IOException;

    /** Прочитать всё состояние; битые основные файлы поднимаются из бэкапа. */
    Loaded load() throws IOException;

    void markGroupsDirty();

    void markTracksDirty();

    void markUserDirty(UUID uuid);

    void markSettingsDirty();

    /** Записать накопленные изменения сейчас, не дожидаясь дебаунса. */
    void flushNow();

    /** Сбросить изменения на диск и остановить запись. */
    void shutdown();

    /** Результат загрузки. */
    final class Loaded {
        public final PermsData data;
        public final TabSettings tab;
        public final ChatSettings chat;
        /** true — данные подняты из бэкапа или часть файлов была битой. */
        public final boolean recovered;

        public Loaded(PermsData data, TabSettings tab, ChatSettings chat, boolean recovered) {
            this.data = data;
            this.tab = tab;
            this.chat = chat;
            this.recovered = recovered;
        }
    }
}
