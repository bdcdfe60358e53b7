// Stand-in for Minecraft/NeoForge (menu screen factories): only what this mod and the host call;
// opening builds the client menu and its screen and shows it.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory playerInventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            open(create(type.create(containerId, minecraft.player.getInventory()), minecraft.player.getInventory(), title), minecraft);
        }
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A later registration replaces an earlier one, so a host can start the client mod again in one process.
        SCREENS.put(type, factory);
    }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        getScreenFactory(type, minecraft, containerId, title).ifPresent(factory -> factory.fromPacket(title, type, minecraft, containerId));
    }

    /** NeoForge's path for menus with extra data: the caller builds the menu and then the screen. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<ScreenConstructor<T, ?>> getScreenFactory(MenuType<T> type, Minecraft minecraft, int containerId, Component title) {
        return Optional.ofNullable((ScreenConstructor<T, ?>) SCREENS.get(type));
    }

    /** Sets the screen's menu as the client player's open menu and shows the screen. */
    public static <U extends Screen & MenuAccess<?>> void open(U screen, Minecraft minecraft) {
        minecraft.player.containerMenu = screen.getMenu();
        minecraft.setScreen(screen);
    }
}
