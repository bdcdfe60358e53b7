// Stand-in for NeoForge FML (a mod's registered config file): only what this mod calls.
package net.neoforged.fml.config;

import java.util.Locale;

public class ModConfig {
    private final IConfigSpec spec;
    private final String fileName;

    ModConfig(IConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
