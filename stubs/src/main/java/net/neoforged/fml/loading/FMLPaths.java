// Stand-in for the host (NeoForge/FML).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Game directories; the game directory is the working directory until the loader sets it. */
public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public static void loadAbsolutePaths(Path root) { GAMEDIR.path = root.toAbsolutePath().normalize(); }
    public Path get() { return path; }
}
