// Stand-in for NeoForge FML (environment): only what this mod calls. The host sets dist before starting mods.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static final boolean production = false;
}
