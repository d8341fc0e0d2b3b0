// Stand-in for Forge 47's FMLPaths.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.nio.file.*;

public enum FMLPaths {
    CONFIGDIR;

    private static volatile Path gameDir = Path.of(".");

    public Path get() { return gameDir.resolve("config"); }

    public static void loadAbsolutePaths(Path root) throws IOException {
        gameDir = root;
        Files.createDirectories(CONFIGDIR.get());
    }
}
