/*
 * Registers seven items in a deferred item register: five block items that place blocks from
 * ModBlocks, a delivery marker, and a monocle worn as a helmet. Each field is a DeferredItem that
 * resolves only after register has attached ITEMS to the mod event bus and the item registry is
 * populated, so ModCreativeTabs and other callers must call get() no earlier.
 */
package io.github.ixtavo.createdelivery.registry;

import io.github.ixtavo.createdelivery.item.DeliveryMarkerItem;
import io.github.ixtavo.createdelivery.item.NumismaticsMonocleItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("createdeliveryrequired");

    /**
     * registerSimpleBlockItem wraps the given block holder in a plain BlockItem under the given
     * name.
     */
    public static final DeferredItem<BlockItem> CONTRACTOR = ITEMS.registerSimpleBlockItem(
            "contractor",
            ModBlocks.CONTRACTOR,
            new Item.Properties()
    );
    public static final DeferredItem<BlockItem> MARKET = ITEMS.registerSimpleBlockItem(
            "market",
            ModBlocks.MARKET,
            new Item.Properties()
    );
    public static final DeferredItem<BlockItem> P2P_TERMINAL = ITEMS.registerSimpleBlockItem(
            "p2p_terminal",
            ModBlocks.P2P_TERMINAL,
            new Item.Properties()
    );
    public static final DeferredItem<BlockItem> P2P_LINK = ITEMS.registerSimpleBlockItem(
            "p2p_link",
            ModBlocks.P2P_LINK,
            new Item.Properties()
    );
    public static final DeferredItem<BlockItem> ADMIN_MARKET = ITEMS.registerSimpleBlockItem(
            "admin_market",
            ModBlocks.ADMIN_MARKET,
            new Item.Properties().rarity(Rarity.EPIC)
    );
    public static final DeferredItem<DeliveryMarkerItem> DELIVERY_MARKER = ITEMS.register(
            "delivery_marker",
            () -> new DeliveryMarkerItem(new Item.Properties().stacksTo(1))
    );
    public static final DeferredItem<NumismaticsMonocleItem> NUMISMATICS_MONOCLE = ITEMS.register(
            "numismatics_monocle",
            () -> new NumismaticsMonocleItem(
                    ModArmorMaterials.NUMISMATICS_MONOCLE,
                    ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(5))
            )
    );

    private ModItems() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
