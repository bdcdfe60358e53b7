// Stand-in for Minecraft (mob effect): only what this mod calls.
package net.minecraft.world.effect;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;

public class MobEffect {
    private String descriptionId;

    public String getDescriptionId() {
        if (descriptionId == null) {
            descriptionId = Util.makeDescriptionId("effect", BuiltInRegistries.MOB_EFFECT.getKey(this));
        }
        return descriptionId;
    }
}
