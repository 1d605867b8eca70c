// Stand-in for Minecraft's LivingEntity (1.20.1): health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    /** getHealth: always full. */
    public float m_21223_() {
        return 20.0F;
    }
}
