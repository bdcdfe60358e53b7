// Stand-in for NeoForge FML (config registration and file loading): only what this mod calls.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/** Plain form: a registered config is loaded from (or created in) the config folder at once. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
        ModConfig config = new ModConfig(spec,
                String.format(Locale.ROOT, "%s-%s.toml", container.getModId(), type.extension()));
        load(config);
        return config;
    }

    /** Reads the file, corrects missing, mistyped or out-of-range values and saves when anything changed. */
    private void load(ModConfig modConfig) {
        CommentedFileConfig file = CommentedFileConfig.builder(FMLPaths.CONFIGDIR.get().resolve(modConfig.getFileName()))
                .sync().preserveInsertionOrder().build();
        file.load();
        if (!modConfig.getSpec().isCorrect(file)) {
            modConfig.getSpec().correct(file);
            file.save();
        }
        modConfig.getSpec().acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return file;
            }

            @Override
            public void save() {
                file.save();
            }
        });
    }
}
