package dev.ixbetor.perms.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Общая основа для {@link Group} и {@link User}: работа со списком узлов.
 *
 * <p>Снимок узлов (неизменяемый список) <b>пересобирается только при мутации</b> и
 * публикуется volatile-записью — чтения без блокировки получают
 * согласованный снимок целиком, даже пока на другом потоке идёт запись.</p>
 */
public abstract class PermissionHolder {

    /** Узлы по identity-ключу, в порядке вставки. */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /**
     * Starts empty. Only rebuildSnapshot writes it, so readers see either the old list or the new
     * one, never a half-built one.
     */
    private volatile List<Node> snapshot = Collections.emptyList();

    /**
     * Идентификатор держателя узлов.
     */
    public abstract String identifier();

    /** Снимок узлов для потокобезопасного чтения. */
    public List<Node> nodes() {
        return snapshot;
    }

    /** Добавляет или обновляет узел. {@code true}, если состав изменился. */
    public boolean addNode(Node node) {
        // The map is updated before the comparison, so an equal node still replaces the stored
        // instance, but the snapshot keeps the earlier equal one. A new key gives previous ==
        // null, which never equals node.
        Node previous = nodes.put(node.identityKey(), node);
        if (node.equals(previous)) {
            return false;
        }
        rebuildSnapshot();
        return true;
    }

    /** Удаляет узел с тем же идентификатором. */
    public boolean removeNode(Node node) {
        if (nodes.remove(node.identityKey()) == null) {
            return false;
        }
        rebuildSnapshot();
        return true;
    }

    /** Удаляет все узлы с указанным ключом (без учёта регистра и контекста). */
    public int removeNodesByKey(String key) {
        int before = nodes.size();
        // Matches the key alone, so entries in every context are removed.
        nodes.entrySet().removeIf(e -> e.getValue().key().equalsIgnoreCase(key));
        if (nodes.size() != before) {
            rebuildSnapshot();
        }
        return before - nodes.size();
    }

    /** Удаляет все узлы, удовлетворяющие условию. */
    public int removeNodesIf(Predicate<Node> filter) {
        int before = nodes.size();
        nodes.entrySet().removeIf(e -> filter.test(e.getValue()));
        if (nodes.size() != before) {
            rebuildSnapshot();
        }
        return before - nodes.size();
    }

    /** Есть ли в мапе узел с таким же identity (без учёта значения разрешения). */
    public boolean hasNode(Node node) {
        return nodes.containsKey(node.identityKey());
    }

    /**
     * Ищет узел по ключу и точному набору контекстов. Нужен командам, чтобы
     * отличить «узел существует с этим контекстом» от «того же ключа без контекста»
     * — {@code nodes().stream().filter(n -> n.key().equals(key))} таких различий не видит.
     */
    public Node findNode(String key, ContextSet contexts) {
        // The probe node only serves to build the identity key for this key and context set.
        return nodes.get(Node.of(key, true, Node.NO_EXPIRY, contexts).identityKey());
    }

    /** Полная очистка узлов. */
    public void clearNodes() {
        if (!nodes.isEmpty()) {
            nodes.clear();
            rebuildSnapshot();
        }
    }

    /** Подменяет все узлы разом. */
    public void setNodes(Collection<Node> newNodes) {
        // Later entries with the same identity key overwrite earlier ones but keep the first one's
        // position, because LinkedHashMap keeps insertion order on re-put.
        nodes.clear();
        for (Node n : newNodes) {
            nodes.put(n.identityKey(), n);
        }
        rebuildSnapshot();
    }

    /** Чистка истёкших временных записей. */
    public int purgeExpired(long nowSeconds) {
        // nowSeconds is unix seconds.
        return removeNodesIf(n -> n.isExpired(nowSeconds));
    }

    private void rebuildSnapshot() {
        // The copy isolates readers from later map changes. The map itself is not synchronized, so
        // writers must not run concurrently.
        snapshot = Collections.unmodifiableList(new ArrayList<>(nodes.values()));
    }
}
