// Stand-in for Create: Numismatics (coins and cards registered under its ids): only what this mod calls.
package dev.ithundxr.createnumismatics.registry;

import dev.ithundxr.createnumismatics.content.bank.CardItem;
import dev.ithundxr.createnumismatics.content.bank.IDCardItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

public class NumismaticsItems {
    public static final List<Item> COINS = List.of("spur", "bevel", "sprocket", "cog", "crown", "sun").stream()
            .map(name -> register(name, new Item(new Item.Properties())))
            .toList();
    public static final Map<DyeColor, CardItem> CARDS = new EnumMap<>(DyeColor.class);
    public static final Map<DyeColor, IDCardItem> ID_CARDS = new EnumMap<>(DyeColor.class);

    static {
        for (DyeColor color : DyeColor.values()) {
            CARDS.put(color, register(color.getSerializedName() + "_card", new CardItem(new Item.Properties().stacksTo(1), color)));
            ID_CARDS.put(color, register(color.getSerializedName() + "_id_card", new IDCardItem(new Item.Properties().stacksTo(16), color)));
        }
    }

    private static <T extends Item> T register(String path, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("numismatics", path), item);
    }
}
