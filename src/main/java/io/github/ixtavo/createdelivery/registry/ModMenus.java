/*
 * Registers three menu types, each built with a network factory so the client can construct its
 * menu from extra data the server sends when opening it. None of them exists until register is
 * called with the mod event bus.
 */
package io.github.ixtavo.createdelivery.registry;

import io.github.ixtavo.createdelivery.menu.AdminMenu;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.menu.P2PLinkMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(
            Registries.MENU,
            "createdeliveryrequired"
    );

    public static final DeferredHolder<MenuType<?>, MenuType<ContractorMenu>> CONTRACTOR =
            MENUS.register("contractor", () -> IMenuTypeExtension.create(ContractorMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<P2PLinkMenu>> P2P_LINK =
            MENUS.register("p2p_link", () -> IMenuTypeExtension.create(P2PLinkMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<AdminMenu>> ADMIN =
            MENUS.register("admin", () -> IMenuTypeExtension.create(AdminMenu::fromNetwork));

    private ModMenus() {
    }

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
