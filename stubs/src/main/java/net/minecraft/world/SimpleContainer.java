// Stand-in for Minecraft (simple container): only what this mod calls.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return java.util.Arrays.stream(items).allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items[slot] : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = getItem(slot).isEmpty() || amount <= 0 ? ItemStack.EMPTY : items[slot].split(amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        items[slot] = ItemStack.EMPTY;
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        setChanged();
    }

    public ItemStack addItem(ItemStack stack) {
        ItemStack remaining = stack.copy();
        // A single pass in slot order, so an empty slot ahead of a matching stack takes items
        // first; vanilla tops up all matching stacks before it uses empty slots.
        for (int slot = 0; slot < size && !remaining.isEmpty(); slot++) {
            ItemStack existing = items[slot];
            if (existing.isEmpty()) {
                items[slot] = remaining.split(getMaxStackSize(remaining));
            } else if (ItemStack.isSameItemSameComponents(existing, remaining)) {
                int moved = Math.min(remaining.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    remaining.shrink(moved);
                }
            }
        }
        if (remaining.getCount() != stack.getCount()) {
            setChanged();
        }
        return remaining;
    }

    /**
     * Empty here; vanilla tells each listener added through addListener.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    public void fromTag(ListTag tag, HolderLookup.Provider registries) {
        clearContent();
        for (int index = 0; index < tag.size(); index++) {
            ItemStack.parse(registries, tag.getCompound(index)).ifPresent(this::addItem);
        }
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                list.add(stack.save(registries));
            }
        }
        return list;
    }
}
