// Stand-in for LDLib2 (plugin loading): only what this mod calls.
package com.lowdragmc.lowdraglib2;

import com.lowdragmc.lowdraglib2.plugin.ILDLibPlugin;
import com.lowdragmc.lowdraglib2.plugin.LDLibPlugin;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonProxy {
    private static final Logger LOGGER = LoggerFactory.getLogger("LDLib2");

    /** The real library scans the mod jars for @LDLibPlugin; here the host names the classes to scan. */
    public static int loadPlugins(List<String> classNames) {
        int loaded = 0;
        for (String name : classNames) {
            try {
                Class<?> clazz = Class.forName(name);
                if (clazz.isAnnotationPresent(LDLibPlugin.class)
                        && clazz.getConstructor().newInstance() instanceof ILDLibPlugin plugin) {
                    plugin.onLoad();
                    loaded++;
                }
            } catch (Throwable throwable) {
                LOGGER.error("Failed to load plugin {}", name, throwable);
            }
        }
        return loaded;
    }
}
