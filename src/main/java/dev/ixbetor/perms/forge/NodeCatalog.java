package dev.ixbetor.perms.forge;

import dev.ixbetor.perms.core.WildcardTree;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import net.minecraftforge.server.permission.nodes.PermissionNode;

/**
 * Каталог известных привилегий и их описаний.
 *
 * <p>Источники: встроенные системные узлы и зарегистрированные модами {@link PermissionNode}.
 */
public final class NodeCatalog {

    /**
     * Skip-list set keeps names sorted and tolerates registration while another thread iterates
     * over it.
     */
    private static final Set<String> NODES = new ConcurrentSkipListSet<>();
    private static final ConcurrentHashMap<String, String> DESCRIPTIONS = new ConcurrentHashMap<>();

    private NodeCatalog() {
    }

    /** Добавляет привилегию в каталог (нормализует регистр). */
    public static void register(String node) {
        if (node == null || node.isBlank()) {
            return;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, so "Ixbetor.Admin" and
        // "ixbetor.admin" end up as one entry.
        NODES.add(node.toLowerCase(Locale.ROOT));
    }

    /** Добавляет привилегию вместе с описанием. */
    public static void register(String node, String description) {
        register(node);
        if (description != null && !description.isBlank()) {
            // Keyed by the same lowercase form as NODES so description() finds it; a blank
            // description keeps any earlier one.
            DESCRIPTIONS.put(node.toLowerCase(Locale.ROOT), description);
        }
    }

    /**
     * Регистрирует привилегии, объявленные модами через {@link PermissionNode};
     * двоеточие в имени узла заменяется точкой.
     */
    public static void registerForgeNodes(Collection<PermissionNode<?>> nodes) {
        for (PermissionNode<?> node : nodes) {
            String name = node.getNodeName();
            if (name == null) {
                continue;
            }
            // "modid:fly" is stored as "modid.fly", the same key IxbetorPermissionHandler checks
            // against.
            register(name.replace(':', '.'),
                    node.getDescription() == null ? null : node.getDescription().getString());
        }
    }

    /** Все известные привилегии. */
    public static Set<String> all() {
        // Returns the live set, so registrations made later are visible to holders.
        return NODES;
    }

    /** Описание привилегии, если задано. */
    public static String description(String node) {
        return DESCRIPTIONS.get(node.toLowerCase(Locale.ROOT));
    }

    /** Строит Wildcard-дерево из всех известных привилегий. */
    public static WildcardTree tree() {
        WildcardTree tree = new WildcardTree();
        // The tree is built anew on each call from the nodes registered so far.
        tree.insertAll(NODES);
        return tree;
    }

    /** Базовые встроенные привилегии IxbetorPerms. */
    public static void registerBuiltins() {
        register("ixbetor.admin.*", "Полный доступ к IxbetorPerms");
        register("ixbetor.admin.user.edit", "Редактирование прав игроков");
        register("ixbetor.admin.group.edit", "Редактирование групп");
        register("ixbetor.admin.track.edit", "Редактирование треков");
        register("ixbetor.admin.paste", "Приём конфигурации с сайта-редактора");
        register("ixbetor.admin.reload", "Перезагрузка мода");
        register("ixbetor.admin.export", "Экспорт и импорт базы");
        register("ixbetor.admin.verbose", "Режим отладки прав");
        register("ixbetor.admin.editor", "Ссылка на сайт-редактор");
        register("ixbetor.admin.undo", "Откат последнего применения");
        register("ixbetor.chat.color", "Цветовые коды в сообщениях чата");
        register("ixbetor.tab.hidden", "Скрывать игрока из таблиста");
    }
}
