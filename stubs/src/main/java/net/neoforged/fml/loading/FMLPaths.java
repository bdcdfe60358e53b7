// Stand-in for NeoForge FML (game folders): only what this mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The host picks the folders with -Dcreatedelivery.gameDir / -Dcreatedelivery.configDir. */
    public Path get() {
        Path game = Path.of(System.getProperty("createdelivery.gameDir", ".")).toAbsolutePath().normalize();
        if (this == GAMEDIR) {
            return game;
        }
        String configured = System.getProperty("createdelivery.configDir");
        Path dir = configured != null ? Path.of(configured).toAbsolutePath().normalize() : game.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
