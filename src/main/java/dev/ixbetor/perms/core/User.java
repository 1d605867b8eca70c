/*
 * Holds a player's UUID, name, stored primary group and last-seen value on top of
 * PermissionHolder. The mutable fields are volatile, so a write on one thread is seen by readers
 * on other threads.
 */
package dev.ixbetor.perms.core;

import java.util.Locale;
import java.util.UUID;

public final class User extends PermissionHolder {

    private final UUID uuid;
    private volatile String username;
    private volatile String primaryGroup = "default";
    private volatile long lastSeen;

    public User(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public UUID uuid() { return uuid; }

    /**
     * Falls back to the UUID text when no name is set.
     */
    public String username() { return username == null ? uuid.toString() : username; }

    public void setUsername(String username) { this.username = username; }

    public String primaryGroup() { return primaryGroup; }

    public void setPrimaryGroup(String primaryGroup) {
        // The group is stored in lowercase, and null resets it to "default".
        this.primaryGroup = primaryGroup == null ? "default" : primaryGroup.toLowerCase(Locale.ROOT);
    }

    public long lastSeen() { return lastSeen; }

    public void setLastSeen(long lastSeen) { this.lastSeen = lastSeen; }

    /**
     * Built from the prefix "user:", the name (or UUID text), then the UUID in parentheses.
     */
    @Override
    public String identifier() { return "user:" + username() + "(" + uuid + ")"; }
}
