/*
 * Kinds of node; isChatMeta is true only for PREFIX and SUFFIX.
 */
package dev.ixbetor.perms.core;

public enum NodeType {
    PERMISSION,
    INHERITANCE,
    PREFIX,
    SUFFIX,
    META,
    DISPLAY_NAME,
    WEIGHT;

    public boolean isChatMeta() {
        return this == PREFIX || this == SUFFIX;
    }
}
