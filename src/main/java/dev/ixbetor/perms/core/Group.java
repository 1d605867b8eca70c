/*
 * A permission holder with a lowercased name, an optional display name and a weight; identifier
 * puts "group:" in front of the name.
 */
package dev.ixbetor.perms.core;

import java.util.Locale;

public final class Group extends PermissionHolder {

    public static final String DEFAULT_NAME = "default";

    private final String name;
    /**
     * Volatile, so values set by the setters are seen by other threads that read them.
     */
    private volatile String displayName;
    private volatile int weight;

    public Group(String name) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.displayName = null;
        this.weight = 0;
    }

    public String name() {
        return name;
    }

    public String displayName() {
        // Falls back to the name when unset or empty; rawDisplayName returns the stored value,
        // which may be null.
        return displayName != null && !displayName.isEmpty() ? displayName : name;
    }

    public String rawDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int weight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public boolean isDefault() {
        return DEFAULT_NAME.equals(name);
    }

    @Override
    public String identifier() {
        return "group:" + name;
    }
}
