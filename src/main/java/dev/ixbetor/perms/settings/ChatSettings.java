package dev.ixbetor.perms.settings;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChatSettings {

    /** Включить собственный рендер чата. */
    public boolean takeOver = true;

    /** Формат по умолчанию. */
    public String defaultFormat = "%prefix%&f%player%&r &7» &f%message%";

    /** Переопределения формата по группе (ключ = имя группы). */
    public Map<String, String> groupFormats = new LinkedHashMap<>();

    /** Переопределения формата по контексту. */
    public Map<String, String> contextFormats = new LinkedHashMap<>();

    /** Право для цветной разметки в сообщениях игрока. */
    public String colorPermission = "ixbetor.chat.color";

    /**
     * The plain constructor leaves groupFormats empty. Only defaults() adds owner and admin, which
     * differ from the default only in the &8 separator colour.
     */
    public static ChatSettings defaults() {
        ChatSettings c = new ChatSettings();
        // Keys are group names matched against groupFormats.
        c.groupFormats.put("owner", "%prefix%&f%player%&r &8» &f%message%");
        c.groupFormats.put("admin", "%prefix%&f%player%&r &8» &f%message%");
        return c;
    }
}
