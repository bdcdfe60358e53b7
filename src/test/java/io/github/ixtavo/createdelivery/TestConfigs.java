package io.github.ixtavo.createdelivery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/** Points FMLPaths at a temp folder and registers both specs once per test JVM. */
public final class TestConfigs {
    private static boolean loaded;

    private TestConfigs() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            if (System.getProperty("createdelivery.configDir") == null) {
                System.setProperty("createdelivery.configDir", Files.createTempDirectory("cdr-config").toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ModContainer container = new ModContainer(CreateDeliveryRequired.MODID);
        container.registerConfig(ModConfig.Type.SERVER, Config.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, Config.CLIENT_SPEC);
        loaded = true;
    }
}
