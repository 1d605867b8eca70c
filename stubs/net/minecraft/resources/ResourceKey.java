// Stand-in for Minecraft's ResourceKey (1.20.1): a registry name and a location.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceLocation location) {
        return new ResourceKey<>(location);
    }

    /** location. */
    public ResourceLocation m_135782_() {
        return location;
    }
}
