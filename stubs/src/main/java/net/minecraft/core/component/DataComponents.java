// Stand-in for Minecraft (vanilla item data components): only the ones this mod and its stand-ins use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.nbt.CompoundTag;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            b -> b.persistent(CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag)));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<ItemLore> LORE = register("lore",
            b -> b.persistent(ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines)));
    /**
     * Saved under the enum constant name, such as "EPIC", whereas Minecraft writes rarity in
     * lowercase.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b.persistent(Codec.STRING.xmap(Rarity::valueOf, Rarity::name)));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            b -> b.persistent(Codec.STRING.xmap(
                    id -> id.isEmpty() ? PotionContents.EMPTY : BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(id))
                            .map(PotionContents::new).orElse(PotionContents.EMPTY),
                    contents -> contents.potion().flatMap(h -> h.unwrapKey()).map(k -> k.location().toString()).orElse(""))));
    /**
     * Built with no codec, so isTransient() is true and the profile is never saved; in Minecraft
     * this component is persistent.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", b -> b);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
