// Stand-in for Minecraft's Entity (1.20.1): only the members the mod and the stand-in server use.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private Level level;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    /** hasPermissions: the permission level, read now, is at least {@code level}. */
    public boolean m_20310_(int level) {
        return getPermissionLevel() >= level;
    }

    protected int getPermissionLevel() {
        return 0;
    }

    /** isCrouching: the stand-in's players never crouch. */
    public boolean m_6047_() {
        return false;
    }

    /** level. */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** getBlockX: the stand-in's players stand at the spawn, 0 64 0. */
    public int m_146903_() {
        return 0;
    }

    /** getBlockY. */
    public int m_146904_() {
        return 64;
    }

    /** getBlockZ. */
    public int m_146907_() {
        return 0;
    }
}
