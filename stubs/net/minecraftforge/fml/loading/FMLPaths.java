/** Stand-in for Forge's FMLPaths: the game directory and its config directory. */
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private Path absolutePath;

    /** Called by the host before the mod is constructed: GAMEDIR = gameDir, CONFIGDIR = gameDir/config. */
    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.absolutePath = gameDir.toAbsolutePath().normalize();
        CONFIGDIR.absolutePath = GAMEDIR.absolutePath.resolve("config");
        try {
            Files.createDirectories(CONFIGDIR.absolutePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Path get() {
        return absolutePath;
    }
}
