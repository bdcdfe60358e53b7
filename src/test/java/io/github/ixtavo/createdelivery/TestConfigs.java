package io.github.ixtavo.createdelivery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.minecraft.server.HostExample;

/**
 * Points FMLPaths at a temp folder and loads the mod once per test JVM through the host example, as
 * the game does: both @Mod classes, every registration and setup event, both config specs.
 */
public final class TestConfigs {
    private static HostExample host;

    private TestConfigs() {
    }

    public static synchronized HostExample load() {
        if (host == null) {
            try {
                if (System.getProperty("createdelivery.configDir") == null) {
                    System.setProperty("createdelivery.configDir", Files.createTempDirectory("cdr-config").toString());
                }
                if (System.getProperty("createdelivery.gameDir") == null) {
                    System.setProperty("createdelivery.gameDir", Files.createTempDirectory("cdr-game").toString());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            host = HostExample.start();
        }
        return host;
    }
}
