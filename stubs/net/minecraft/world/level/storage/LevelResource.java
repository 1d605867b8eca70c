// Stand-in for Minecraft's LevelResource (1.20.1): a path inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
