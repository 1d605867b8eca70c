package dev.ixbetor.perms.core;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Неизменяемый снимок эффективных данных пользователя для конкретного набора
 * контекстов. Разрешения уже плоские: пришли по наследству из групп, переопределены
 * пользователем — это неважно, в кэше осталось только итоговое состояние.
 */
public final class PermissionCache {

    /** Точный узел → значение. Маски только проверяются на момент обращения и не раскрываются. */
    private final Map<String, Tristate> permissions;
    private final String prefix;
    private final String suffix;
    private final Map<String, String> meta;
    /** Группы пользователя. */
    private final List<String> groups;
    /** Основная группа пользователя. */
    private final String primaryGroup;
    private final int weight;
    /** Контексты, по которым собран снимок. */
    private final ContextSet contexts;
    /** Когда ближайшая временная запись истечёт (unix сек); с этого момента снимок устарел. */
    private final long nextExpiry;
    /** Версия данных на момент сборки; расхождение значит устаревание. */
    private final long dataVersion;

    PermissionCache(Map<String, Tristate> permissions, String prefix, String suffix, Map<String, String> meta,
                    List<String> groups, String primaryGroup, int weight, ContextSet contexts, long nextExpiry,
                    long dataVersion) {
        this.permissions = permissions;
        this.prefix = prefix;
        this.suffix = suffix;
        this.meta = meta;
        this.groups = groups;
        this.primaryGroup = primaryGroup;
        this.weight = weight;
        this.contexts = contexts;
        this.nextExpiry = nextExpiry;
        this.dataVersion = dataVersion;
    }

    /**
     * Значение разрешения: сначала точный узел, затем маски {@code a.b.*} от самой
     * длинной к короткой, в конце корневая {@code *}.
     */
    public Tristate get(String permission) {
        // Null or empty input yields UNDEFINED instead of throwing, so callers can pass unchecked
        // node strings.
        if (permission == null || permission.isEmpty()) return Tristate.UNDEFINED;

        // Lookups are lower-cased with Locale.ROOT, so stored keys and masks are found only if
        // they are lower-case too; ROOT keeps the mapping the same in every JVM locale.
        String perm = permission.toLowerCase(Locale.ROOT);

        Tristate exact = permissions.get(perm);
        if (exact != null) return exact;

        int idx = perm.length();
        // Walks the dots from the right: for "a.b.c" it tries "a.b.*", then "a.*". The loop stops
        // at a dot in position 0 or when no dot is left, and the root "*" is checked separately
        // below.
        while ((idx = perm.lastIndexOf('.', idx - 1)) > 0) {
            Tristate wild = permissions.get(perm.substring(0, idx + 1) + "*");
            if (wild != null) return wild;
        }

        Tristate root = permissions.get("*");
        return root == null ? Tristate.UNDEFINED : root;
    }

    public boolean has(String permission) {
        return get(permission) == Tristate.TRUE;
    }

    /** Все узлы снимка. */
    public Map<String, Tristate> permissions() {
        return permissions;
    }

    public String prefix() {
        return prefix == null ? "" : prefix;
    }

    public String suffix() {
        return suffix == null ? "" : suffix;
    }

    public String meta(String key) {
        // The key is lower-cased, so meta must be stored under lower-case keys; a null key throws.
        return meta.get(key.toLowerCase(Locale.ROOT));
    }

    public String meta(String key, String fallback) {
        String v = meta(key);
        return v == null ? fallback : v;
    }

    public Map<String, String> metaMap() {
        return meta;
    }

    public List<String> groups() {
        return groups;
    }

    public String primaryGroup() {
        return primaryGroup;
    }

    public int weight() {
        return weight;
    }

    public ContextSet contexts() {
        return contexts;
    }

    public long nextExpiry() {
        return nextExpiry;
    }

    public long dataVersion() {
        return dataVersion;
    }

    /** Пора ли пересобрать снимок: данные сменились, контексты другие или подошёл срок истечения. */
    public boolean isStale(long currentVersion, ContextSet currentContexts, long nowSeconds) {
        // nowSeconds must be in unix seconds like nextExpiry; the check is inclusive, so the
        // snapshot is stale at the exact expiry second.
        return currentVersion != dataVersion
                || nowSeconds >= nextExpiry
                || !contexts.equals(currentContexts);
    }

    /** Пустой снимок для неизвестного пользователя. */
    static PermissionCache empty() {
        // Long.MAX_VALUE means the snapshot never expires by time. Version -1 never equals
        // PermsData's version, which starts at 1 and only grows, so isStale is always true for it.
        return new PermissionCache(
                Collections.emptyMap(), "", "", Collections.emptyMap(),
                Collections.emptyList(), "default", 0,
                ContextSet.empty(), Long.MAX_VALUE, -1L);
    }
}
