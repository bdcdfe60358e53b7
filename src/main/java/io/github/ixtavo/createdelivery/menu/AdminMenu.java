package io.github.ixtavo.createdelivery.menu;

import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu behind the admin market screen: the player inventory plus the price list that the server
 * sends in ClientboundAdminPriceListPayload.
 */
public class AdminMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;
    private final List<PriceEntry> prices = new ArrayList<>();

    public AdminMenu(int containerId, Inventory playerInventory, BlockPos pos) {
        super(ModMenus.ADMIN.get(), containerId);
        this.pos = pos;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), pos);

        // Slots sit where AdminScreen draws their frames: rows at y 172, 190 and 208, hotbar at 230.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(playerInventory, column + row * 9 + 9, 89 + column * 18, 172 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 89 + column * 18, 230));
        }
    }

    /**
     * Client-side factory; the opening code writes only the admin market's position.
     */
    public static AdminMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        return new AdminMenu(containerId, playerInventory, buffer.readBlockPos());
    }

    public BlockPos pos() {
        return pos;
    }

    public List<PriceEntry> prices() {
        return prices;
    }

    public void applyPrices(List<PriceEntry> entries) {
        prices.clear();
        prices.addAll(entries);
    }

    /**
     * Shift-clicking moves nothing: the menu has only the player inventory.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.ADMIN_MARKET.get());
    }

    public record PriceEntry(String itemId, int contractPrice, int marketPrice) {
    }
}
