// Stand-in for Minecraft's Level (1.20.1): a dimension.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public abstract class Level {
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }
}
