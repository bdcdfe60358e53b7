/*
 * Stores delivered items and fluids at a block in 27 item slots with no stack cap and 27 fluid
 * tanks, and lets them out only by extraction. Items and fluids enter through storeSupply and
 * storeFluidSupply. Automation reaches them through the two extraction handlers, which refuse
 * inserts, and through the Container methods, which delegate to the inner container but refuse
 * placement. Store and drain changes go through markDirtyAndSync, which on the server also pushes
 * the full saved state to clients as the update tag. Item counts are saved beside a count-1 stack
 * so that counts above normal stack limits survive.
 */
package io.github.ixtavo.createdelivery.block.entity;

import io.github.ixtavo.createdelivery.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class P2PLinkBlockEntity extends BlockEntity implements Container {
    public static final int INVENTORY_SIZE = 27;
    public static final int FLUID_TANKS = 27;
    private static final String OWNER_TAG = "Owner";
    private static final String OWNER_NAME_TAG = "OwnerName";
    private static final String LINK_NAME_TAG = "LinkName";
    private static final String INVENTORY_TAG = "Inventory";
    private static final String FLUID_INVENTORY_TAG = "FluidInventory";

    private UUID owner;
    private String ownerName = "";
    private String linkName = "";
    /**
     * An empty tank holds FluidStack.EMPTY, never null. The constructor, loadAdditional,
     * clearContent and drainTank all restore that, and every tank loop calls isEmpty without a
     * null check.
     */
    private final FluidStack[] fluidInventory = new FluidStack[FLUID_TANKS];
    /**
     * canPlaceItem returns false, so automation that honours it cannot insert, yet setItem still
     * writes, which is how storeSupply fills slots. setChanged is forwarded so that removals
     * through this container mark the block entity changed.
     */
    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            P2PLinkBlockEntity.this.setChanged();
        }

        @Override
        public int getMaxStackSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return false;
        }
    };
    /**
     * Read-and-extract view over the item slots: insertItem hands the whole stack back and
     * isItemValid is false, so nothing enters through it.
     */
    private final IItemHandler extractionHandler = new IItemHandler() {
        @Override
        public int getSlots() {
            return P2PLinkBlockEntity.this.getContainerSize();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return P2PLinkBlockEntity.this.getItem(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (amount <= 0 || slot < 0 || slot >= P2PLinkBlockEntity.this.getContainerSize()) {
                return ItemStack.EMPTY;
            }

            ItemStack stack = P2PLinkBlockEntity.this.getItem(slot);
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }

            // Takes at most what the slot holds; for example, asking for 64 from a slot of 10
            // gives 10. With simulate the slot is untouched. Otherwise removeItem on the inner
            // container shrinks it, and its setChanged override marks this block entity changed.
            int extracted = Math.min(amount, stack.getCount());
            ItemStack result = stack.copyWithCount(extracted);
            if (!simulate) {
                P2PLinkBlockEntity.this.removeItem(slot, extracted);
            }
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }
    };
    private final IFluidHandler fluidExtractionHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return FLUID_TANKS;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Hands back a copy, so callers cannot change the stored amount through the returned
            // stack. Out-of-range tanks read as empty.
            return P2PLinkBlockEntity.this.validFluidTank(tank) ? P2PLinkBlockEntity.this.fluidInventory[tank].copy() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        // Drains only from the first tank holding the same fluid and components. For example,
        // asking for 1000 when the first matching tank holds 300 returns 300, even if a later tank
        // holds more of that fluid.
        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return FluidStack.EMPTY;
            }

            int tank = P2PLinkBlockEntity.this.firstMatchingFluidTank(resource);
            return tank < 0 ? FluidStack.EMPTY : P2PLinkBlockEntity.this.drainTank(tank, resource.getAmount(), action);
        }

        // Drains from the lowest-numbered non-empty tank only, whatever its fluid, so one call
        // never mixes fluids.
        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (maxDrain <= 0) {
                return FluidStack.EMPTY;
            }

            for (int tank = 0; tank < FLUID_TANKS; tank++) {
                if (!P2PLinkBlockEntity.this.fluidInventory[tank].isEmpty()) {
                    return P2PLinkBlockEntity.this.drainTank(tank, maxDrain, action);
                }
            }
            return FluidStack.EMPTY;
        }
    };

    public P2PLinkBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.P2P_LINK.get(), pos, blockState);
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            this.fluidInventory[tank] = FluidStack.EMPTY;
        }
    }

    /**
     * Records the player's UUID, profile name and a link name. A null name is stored as an empty
     * string, which linkName() then shows as the default label.
     */
    public void bind(Player player, Component name) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        linkName = name == null ? "" : name.getString();
        markDirtyAndSync();
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public String linkName() {
        return linkName == null || linkName.isBlank() ? "P2P Link" : linkName;
    }

    public IItemHandler extractionItemHandler() {
        return extractionHandler;
    }

    public IFluidHandler extractionFluidHandler() {
        return fluidExtractionHandler;
    }

    /**
     * Copies each non-empty tank, so the returned list can be kept or changed without touching
     * stored fluid.
     */
    public List<FluidStack> storedFluids() {
        List<FluidStack> fluids = new ArrayList<>();
        for (FluidStack stack : fluidInventory) {
            if (!stack.isEmpty()) {
                fluids.add(stack.copy());
            }
        }
        return fluids;
    }

    /**
     * Adds in long and caps at Integer.MAX_VALUE, so two tanks of 2,000,000,000 each report
     * 2147483647 instead of wrapping negative.
     */
    public int storedFluidAmount() {
        int amount = 0;
        for (FluidStack stack : fluidInventory) {
            if (!stack.isEmpty()) {
                amount = (int) Math.min(Integer.MAX_VALUE, (long) amount + stack.getAmount());
            }
        }
        return amount;
    }

    /**
     * Merges into the first slot already holding the same item and components; otherwise it takes
     * the first empty slot. Returns the count taken, or 0 when the stack is empty or all 27 slots
     * hold other items. The caller's stack is not changed, because a merge adds to the stored
     * stack and a new slot gets a copy. Example: a slot of 100 plus 50 more becomes 150, and the
     * call returns 50.
     */
    public int storeSupply(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        int amount = stack.getCount();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack existing = getItem(slot);
            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                // Changing the count in place does not go through the inner container's
                // setChanged, so the markDirtyAndSync call below is what records and syncs the
                // change.
                existing.setCount((int) Math.min(Integer.MAX_VALUE, (long) existing.getCount() + amount));
                markDirtyAndSync();
                return amount;
            }
        }

        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot).isEmpty()) {
                inventory.setItem(slot, stack.copyWithCount(amount));
                markDirtyAndSync();
                return amount;
            }
        }
        return 0;
    }

    /**
     * Uses the same merge-then-empty-tank order as storeSupply, over the 27 tanks. Returns the
     * amount taken, or 0 when the stack is empty or every tank holds a different fluid.
     */
    public int storeFluidSupply(FluidStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        int amount = stack.getAmount();
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            FluidStack existing = fluidInventory[tank];
            if (!existing.isEmpty() && FluidStack.isSameFluidSameComponents(existing, stack)) {
                // Capped at Integer.MAX_VALUE like storeSupply, so a large total cannot wrap negative.
                existing.setAmount((int) Math.min(Integer.MAX_VALUE, (long) existing.getAmount() + amount));
                markDirtyAndSync();
                return amount;
            }
        }

        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            if (fluidInventory[tank].isEmpty()) {
                fluidInventory[tank] = stack.copyWithAmount(amount);
                markDirtyAndSync();
                return amount;
            }
        }
        return 0;
    }

    private boolean validFluidTank(int tank) {
        return tank >= 0 && tank < FLUID_TANKS;
    }

    /**
     * Returns -1 when no non-empty tank matches both fluid and components.
     */
    private int firstMatchingFluidTank(FluidStack resource) {
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            if (!fluidInventory[tank].isEmpty() && FluidStack.isSameFluidSameComponents(fluidInventory[tank], resource)) {
                return tank;
            }
        }
        return -1;
    }

    /**
     * Shared by both drain overloads. It takes min(amount, stored), so asking for 500 from a tank
     * of 300 gives 300. Only an executing action shrinks the tank and syncs, and a tank that
     * empties is reset to FluidStack.EMPTY. The result is a separate copy, so shrinking the stored
     * stack does not change it.
     */
    private FluidStack drainTank(int tank, int amount, IFluidHandler.FluidAction action) {
        if (!validFluidTank(tank) || amount <= 0 || fluidInventory[tank].isEmpty()) {
            return FluidStack.EMPTY;
        }

        FluidStack stored = fluidInventory[tank];
        int drained = Math.min(amount, stored.getAmount());
        FluidStack result = stored.copyWithAmount(drained);
        if (action.execute()) {
            stored.shrink(drained);
            if (stored.isEmpty()) {
                fluidInventory[tank] = FluidStack.EMPTY;
            }
            markDirtyAndSync();
        }
        return result;
    }

    /**
     * setChanged alone only marks the block entity for saving; the block update below is what
     * makes clients receive the update packet.
     */
    private void markDirtyAndSync() {
        setChanged();
        // Only the server sends the update. UPDATE_ALL notifies neighbours and pushes the change
        // to clients.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved state (owner, names, items and fluids), so a
        // client loading the chunk sees the same contents the server saves.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create fills the packet from getUpdateTag, so block
        // updates carry the same full state.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Each stored stack is written at count 1, with its real count in a separate RealCount int
     * when that count is not 1, since slot counts here can exceed normal stack limits. The slot
     * index is cast to a byte, which holds all 27 slots.
     */
    private ListTag saveInventory(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                int count = stack.getCount();
                CompoundTag slotTag = new CompoundTag();
                slotTag.putByte("Slot", (byte) slot);
                stack.copyWithCount(1).save(registries, slotTag);
                if (count != 1) {
                    slotTag.putInt("RealCount", count);
                }
                list.add(slotTag);
            }
        }
        return list;
    }

    private void loadInventory(ListTag list, HolderLookup.Provider registries) {
        // Slots are cleared first, as the tanks are, since empty slots are not saved: a client
        // receiving the update tag of an emptied slot must not keep the old stack.
        inventory.clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.getCompound(i);
            // Masking with 255 reads the byte as unsigned, so no slot index comes out negative;
            // indices of 27 or more are skipped.
            int slot = slotTag.getByte("Slot") & 255;
            if (slot < getContainerSize()) {
                ItemStack stack = ItemStack.parseOptional(registries, slotTag);
                if (!stack.isEmpty()) {
                    // Without RealCount the saved count is used, and a RealCount of 0 or less
                    // loads as 1.
                    int realCount = slotTag.contains("RealCount", Tag.TAG_INT) ? slotTag.getInt("RealCount") : stack.getCount();
                    inventory.setItem(slot, stack.copyWithCount(Math.max(1, realCount)));
                }
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(OWNER_TAG) ? tag.getUUID(OWNER_TAG) : null;
        ownerName = tag.getString(OWNER_NAME_TAG);
        linkName = tag.getString(LINK_NAME_TAG);
        loadInventory(tag.getList(INVENTORY_TAG, Tag.TAG_COMPOUND), registries);
        // Empty tanks are not saved, so a tank missing from the list must end up empty rather than
        // keep its old fluid.
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            fluidInventory[tank] = FluidStack.EMPTY;
        }
        ListTag fluids = tag.getList(FLUID_INVENTORY_TAG, Tag.TAG_COMPOUND);
        for (int index = 0; index < fluids.size(); index++) {
            CompoundTag fluidTag = fluids.getCompound(index);
            // A missing Tank key reads as 0, and indices outside 0 to 26 are dropped.
            int tank = fluidTag.getInt("Tank");
            if (validFluidTank(tank)) {
                fluidInventory[tank] = FluidStack.parseOptional(registries, fluidTag);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID(OWNER_TAG, owner);
        }
        // Null names are written as empty strings, and loadAdditional reads a missing key back as
        // an empty string too.
        tag.putString(OWNER_NAME_TAG, ownerName == null ? "" : ownerName);
        tag.putString(LINK_NAME_TAG, linkName == null ? "" : linkName);
        ListTag items = saveInventory(registries);
        if (!items.isEmpty()) {
            tag.put(INVENTORY_TAG, items);
        }
        ListTag fluids = new ListTag();
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            FluidStack stack = fluidInventory[tank];
            if (!stack.isEmpty()) {
                // The instanceof check adds only a CompoundTag result to the list. The tank index
                // is added so that loading returns the fluid to the same tank.
                Tag saved = stack.saveOptional(registries);
                if (saved instanceof CompoundTag fluidTag) {
                    fluidTag.putInt("Tank", tank);
                    fluids.add(fluidTag);
                }
            }
        }
        if (!fluids.isEmpty()) {
            tag.put(FLUID_INVENTORY_TAG, fluids);
        }
    }

    @Override
    public int getContainerSize() {
        return inventory.getContainerSize();
    }

    @Override
    public int getMaxStackSize() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isEmpty() {
        return inventory.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    /**
     * Goes through the inner container, whose setChanged override marks this block entity changed
     * when something is removed.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        return inventory.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inventory.removeItemNoUpdate(slot);
    }

    // Hoppers and menus see this block entity rather than the inner container, so placement is
    // refused here too.
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return false;
    }

    /**
     * Writes even though canPlaceItem is false, because canPlaceItem is only consulted by callers
     * that check it.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.setItem(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /**
     * Items are cleared through the inner container, which marks the block entity changed. The
     * tanks are reset in the array directly.
     */
    @Override
    public void clearContent() {
        inventory.clearContent();
        for (int tank = 0; tank < FLUID_TANKS; tank++) {
            fluidInventory[tank] = FluidStack.EMPTY;
        }
    }
}
