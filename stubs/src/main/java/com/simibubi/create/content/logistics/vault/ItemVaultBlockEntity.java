// Stand-in for Create (item vault block entity): only what this mod calls.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.AllBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Each vault block here is a whole one-block vault with Create's 20 slots per block, so it is
 * its own controller.
 */
public class ItemVaultBlockEntity extends BlockEntity {
    /**
     * Fixed here, whereas Create reads the per-block slot count from its server config, where 20
     * is the default.
     */
    private static final int SLOTS_PER_BLOCK = 20;
    private final ItemStack[] slots = new ItemStack[SLOTS_PER_BLOCK];
    private final IItemHandler inventory = new Inventory();

    public ItemVaultBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, AllBlockEntityTypes.ITEM_VAULT, (vault, side) -> vault.inventory);
    }

    public BlockPos getController() {
        return worldPosition;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
        ListTag list = tag.getList("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.getCompound(i);
            int slot = slotTag.getInt("Slot");
            if (slot >= 0 && slot < SLOTS_PER_BLOCK) {
                slots[slot] = ItemStack.parseOptional(registries, slotTag.getCompound("Item"));
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < SLOTS_PER_BLOCK; slot++) {
            if (!slots[slot].isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putInt("Slot", slot);
                slotTag.put("Item", slots[slot].save(registries));
                list.add(slotTag);
            }
        }
        tag.put("Items", list);
    }

    private class Inventory implements IItemHandler {
        @Override
        public int getSlots() {
            return SLOTS_PER_BLOCK;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // An out-of-range slot throws ArrayIndexOutOfBoundsException here. NeoForge's
            // ItemStackHandler, which Create's vault uses, throws a RuntimeException that names
            // the valid range.
            return slots[slot];
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack existing = slots[slot];
            if (stack.isEmpty() || !existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
                return stack;
            }
            int room = Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - existing.getCount();
            int moved = Math.min(room, stack.getCount());
            if (moved <= 0) {
                return stack;
            }
            if (!simulate) {
                slots[slot] = stack.copyWithCount(existing.getCount() + moved);
                setChanged();
            }
            return stack.copyWithCount(stack.getCount() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack existing = slots[slot];
            int taken = Math.min(amount, existing.getCount());
            if (taken <= 0) {
                return ItemStack.EMPTY;
            }
            if (!simulate) {
                slots[slot] = existing.copyWithCount(existing.getCount() - taken);
                setChanged();
            }
            return existing.copyWithCount(taken);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }
    }
}
