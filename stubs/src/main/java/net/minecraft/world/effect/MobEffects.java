// Stand-in for Minecraft (vanilla mob effects): the few the vanilla potions here use.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed");
    public static final Holder<MobEffect> HEAL = register("instant_health");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        // Bare effects here; Minecraft gives each one a category and colour.
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), new MobEffect());
    }
}
