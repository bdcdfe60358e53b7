// Stand-in for NeoForge FML (loaded mods): only what this mod calls.
// A mod counts as loaded when its stand-in (or real) main class is on the class path.
package net.neoforged.fml;

import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Map<String, String> MARKER_CLASSES = Map.of("xaerominimap", "xaero.common.XaeroMinimapSession");

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) {
        String marker = MARKER_CLASSES.get(modId);
        if (marker == null) return false;
        try {
            Class.forName(marker, false, ModList.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
