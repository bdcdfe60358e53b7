/*
 * Registers the mod's single creative-mode tab and fills it with seven items. The tab sits after
 * the spawn-egg tab, takes its title from a translation key and its icon from the contractor item.
 * Icon and contents are suppliers, so the item holders are read only when the tab is built or
 * shown, after items are registered.
 */
package io.github.ixtavo.createdelivery.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "createdeliveryrequired"
    );

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.createdeliveryrequired"))
                    .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                    .icon(() -> ModItems.CONTRACTOR.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items show in the order accepted here; an item registered in ModItems
                        // but not accepted here is missing from this tab.
                        output.accept(ModItems.CONTRACTOR.get());
                        output.accept(ModItems.MARKET.get());
                        output.accept(ModItems.P2P_TERMINAL.get());
                        output.accept(ModItems.P2P_LINK.get());
                        output.accept(ModItems.ADMIN_MARKET.get());
                        output.accept(ModItems.DELIVERY_MARKER.get());
                        output.accept(ModItems.NUMISMATICS_MONOCLE.get());
                    })
                    .build()
    );

    private ModCreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        CREATIVE_TABS.register(modEventBus);
    }
}
