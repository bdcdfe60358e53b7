/*
 * Defines one armor material for a helmet-only item with no defense, toughness or knockback
 * resistance, and queues it in a deferred register under the "createdeliveryrequired" namespace.
 * The material is created only after register has attached the register to the mod event bus and
 * the armor material registry is populated; the holder cannot be resolved before then.
 */
package io.github.ixtavo.createdelivery.registry;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModArmorMaterials {
    private static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(
            Registries.ARMOR_MATERIAL,
            "createdeliveryrequired"
    );

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> NUMISMATICS_MONOCLE = ARMOR_MATERIALS.register(
            "numismatics_monocle",
            () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> map.put(ArmorItem.Type.HELMET, 0)),
                    0,
                    SoundEvents.ARMOR_EQUIP_GOLD,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath(
                            "createdeliveryrequired",
                            "numismatics_monocle"
                    ))),
                    0.0F,
                    0.0F
            )
    );

    private ModArmorMaterials() {
    }

    public static void register(IEventBus modEventBus) {
        ARMOR_MATERIALS.register(modEventBus);
    }
}
