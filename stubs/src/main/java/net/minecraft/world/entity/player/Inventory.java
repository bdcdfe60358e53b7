// Stand-in for Minecraft (player inventory: 36 slots, armor, offhand): only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    public final ItemStack[] armor = new ItemStack[4];
    public final ItemStack[] offhand = new ItemStack[1];
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        clearContent();
    }

    public ItemStack getSelected() {
        return items[selected];
    }

    public int getFreeSlot() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (items[slot].isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Tops up matching stacks from slot 0 upward and never uses the offhand; Minecraft tries the
     * selected slot and the offhand first.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack existing = items[slot];
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), getMaxStackSize(existing) - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                return false;
            }
            items[free] = stack.split(getMaxStackSize(stack));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    private ItemStack[] section(int slot) {
        return slot < INVENTORY_SIZE ? items : slot < SLOT_OFFHAND ? armor : offhand;
    }

    private int index(int slot) {
        return slot < INVENTORY_SIZE ? slot : slot < SLOT_OFFHAND ? slot - INVENTORY_SIZE : 0;
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 5;
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(ItemStack::isEmpty) && Arrays.stream(armor).allMatch(ItemStack::isEmpty)
                && offhand[0].isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : section(slot)[index(slot)];
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // No range check: a negative slot throws and any slot past 40 writes the offhand, while
        // Minecraft ignores out-of-range slots.
        section(slot)[index(slot)] = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here; Minecraft checks that the viewer is still near this inventory's
        // player.
        return true;
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(armor, ItemStack.EMPTY);
        Arrays.fill(offhand, ItemStack.EMPTY);
    }
}
