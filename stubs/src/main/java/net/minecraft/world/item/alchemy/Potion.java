// Stand-in for Minecraft (potion): only what this mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;

import net.minecraft.world.effect.MobEffectInstance;

public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public String getName() {
        return name;
    }

    public static String getName(Optional<Holder<Potion>> potion, String descriptionId) {
        return descriptionId + potion.map(holder -> holder.value().name).orElse("empty");
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }
}
