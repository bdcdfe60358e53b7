/*
 * Container menu for a P2P link block that shows the link's 27 item slots as take-only slots above
 * the player's inventory and hotbar. The public constructor wraps the block entity; fromNetwork
 * reads a position and name from the buffer and uses the local block entity if present, otherwise
 * an empty 27-slot container. Each link slot's count travels through two data slots carrying its
 * low and high 16 bits, which set() reassembles into syncedLinkCounts for linkSlotCount.
 * Shift-clicking only moves items from the link into the player inventory.
 */
package io.github.ixtavo.createdelivery.menu;

import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

public class P2PLinkMenu extends AbstractContainerMenu {
    public static final int IMAGE_WIDTH = 194;
    public static final int IMAGE_HEIGHT = 211;
    /**
     * Three rows of nine; the link slots are always menu slots 0 to 26, which quickMoveStack
     * relies on to tell link slots from player slots.
     */
    public static final int LINK_SLOT_COUNT = 27;

    public static final int LINK_INVENTORY_X = 16;
    public static final int LINK_INVENTORY_Y = 31;

    public static final int PLAYER_INVENTORY_X = 16;
    public static final int PLAYER_INVENTORY_Y = 127;
    public static final int HOTBAR_Y = 185;

    private final BlockPos linkPos;
    private final ContainerLevelAccess access;
    private final Container linkInventory;
    private final P2PLinkBlockEntity link;
    private final String initialName;
    /**
     * Counts rebuilt from the paired data slots; an entry stays 0 until a non-zero value arrives.
     */
    private final int[] syncedLinkCounts = new int[LINK_SLOT_COUNT];

    public P2PLinkMenu(int containerId, Inventory playerInventory, BlockPos linkPos, P2PLinkBlockEntity link) {
        this(containerId, playerInventory, linkPos, link, link.linkName());
    }

    private P2PLinkMenu(
            int containerId,
            Inventory playerInventory,
            BlockPos linkPos,
            Container linkInventory,
            String initialName
    ) {
        // Recovers the block entity when the container is one, and passes null otherwise so the
        // fluid accessors return empty values.
        this(containerId, playerInventory, linkPos, linkInventory,
                linkInventory instanceof P2PLinkBlockEntity blockEntity ? blockEntity : null,
                initialName);
    }

    private P2PLinkMenu(
            int containerId,
            Inventory playerInventory,
            BlockPos linkPos,
            Container linkInventory,
            P2PLinkBlockEntity link,
            String initialName
    ) {
        super(ModMenus.P2P_LINK.get(), containerId);
        this.linkPos = linkPos;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), linkPos);
        this.linkInventory = linkInventory;
        this.link = link;
        // A null name is stored as an empty string so initialName never returns null.
        this.initialName = initialName == null ? "" : initialName;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Slot index is column + row * 9; for example row 1, column 2 is link slot 11
                // drawn at x 16 + 36 = 52, y 31 + 18 = 49.
                addSlot(new TakeOnlySlot(linkInventory, column + row * 9, LINK_INVENTORY_X + column * 18, LINK_INVENTORY_Y + row * 18));
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player inventory indices 9 to 35 are the main grid, placed as menu slots 27 to
                // 53; indices 0 to 8 are the hotbar, added next as menu slots 54 to 62.
                addSlot(new Slot(playerInventory, column + row * 9 + 9, PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }

        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, PLAYER_INVENTORY_X + column * 18, HOTBAR_Y));
        }

        // Adds 54 data slots in a fixed order, so both sides must build the menu the same way for
        // the indices to line up.
        addLinkCountDataSlots();
    }

    public static P2PLinkMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        // Names longer than 64 characters fail to read; a blank name falls back to the block
        // entity's own name.
        String syncedName = buffer.readUtf(64);
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(pos);
        if (blockEntity instanceof P2PLinkBlockEntity link) {
            return new P2PLinkMenu(containerId, playerInventory, pos, link, syncedName.isBlank() ? link.linkName() : syncedName);
        }
        // With no link block entity at the position, an empty container keeps the 27 slots valid,
        // and the link stays null.
        return new P2PLinkMenu(containerId, playerInventory, pos, new SimpleContainer(LINK_SLOT_COUNT), syncedName);
    }

    public BlockPos linkPos() {
        return linkPos;
    }

    public String initialName() {
        return initialName;
    }

    public List<FluidStack> storedFluids() {
        return link == null ? List.of() : link.storedFluids();
    }

    public int storedFluidAmount() {
        return link == null ? 0 : link.storedFluidAmount();
    }

    /**
     * Prefers the synced count and falls back to the stack's count for indices outside 0 to 26 or
     * when nothing above 0 was synced; e.g. synced 200 with a fallback stack of 64 returns 200.
     */
    public int linkSlotCount(int menuSlotIndex, ItemStack fallback) {
        if (menuSlotIndex < 0 || menuSlotIndex >= LINK_SLOT_COUNT) {
            return fallback.getCount();
        }
        int synced = syncedLinkCounts[menuSlotIndex];
        return synced > 0 ? synced : fallback.getCount();
    }

    private int linkInventoryCount(int slot) {
        // Returns 0 for slots past the container's size so the data slots never read out of range.
        if (slot < 0 || slot >= linkInventory.getContainerSize()) {
            return 0;
        }
        return linkInventory.getItem(slot).getCount();
    }

    // Each count is synced as a low and a high 16-bit half, since data slots only carry short values.
    private void addLinkCountDataSlots() {
        for (int slot = 0; slot < LINK_SLOT_COUNT; slot++) {
            int linkSlot = slot;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    // Low half: a count of 70000 (0x11170) sends 0x1170, which is 4464.
                    return linkInventoryCount(linkSlot) & 0xFFFF;
                }

                @Override
                public void set(int value) {
                    // Replaces only the low 16 bits and keeps whatever high half has already
                    // arrived, so the two halves can arrive in either order.
                    syncedLinkCounts[linkSlot] = (syncedLinkCounts[linkSlot] & 0xFFFF0000) | (value & 0xFFFF);
                }
            });
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    // High half: 70000 shifted right by 16 sends 1; with the low half 4464, set()
                    // rebuilds 65536 + 4464 = 70000.
                    return linkInventoryCount(linkSlot) >>> 16;
                }

                @Override
                public void set(int value) {
                    syncedLinkCounts[linkSlot] = (syncedLinkCounts[linkSlot] & 0x0000FFFF) | ((value & 0xFFFF) << 16);
                }
            });
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        int linkEnd = LINK_SLOT_COUNT;
        int inventoryEnd = slots.size();

        // Link slots move into menu slots 27 to 62, filled from the end because of the reverse
        // flag; shift-clicking a player slot returns EMPTY and moves nothing, as link slots accept
        // no items.
        if (index < linkEnd) {
            if (!moveItemStackTo(original, linkEnd, inventoryEnd, true)) {
                return ItemStack.EMPTY;
            }
            if (original.isEmpty()) {
                // A fully moved stack empties the source slot; a partial move only marks it
                // changed.
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return copy;
        }

        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the block at linkPos is no longer a P2P link or the player is out
        // of reach.
        return stillValid(access, player, ModBlocks.P2P_LINK.get());
    }

    private static class TakeOnlySlot extends Slot {
        private TakeOnlySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean allowModification(Player player) {
            // The base check also requires mayPlace, which is always false here, so tying it to
            // mayPickup alone keeps taking items possible.
            return mayPickup(player);
        }

        @Override
        public ItemStack remove(int amount) {
            ItemStack stack = getItem();
            if (!stack.isEmpty()) {
                // The link can hold more than one stack's worth in a slot, so a removal is capped
                // at the item's max stack size; e.g. asking for 200 from 200 cobblestone takes 64.
                amount = Math.min(amount, stack.getMaxStackSize());
            }
            return super.remove(amount);
        }
    }
}
