// Stand-in for Minecraft's LivingEntity (1.20.1): health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20.0F;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    /** getHealth. */
    public float m_21223_() {
        return health;
    }
}
