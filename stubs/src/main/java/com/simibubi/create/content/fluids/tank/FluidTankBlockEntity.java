// Stand-in for Create (fluid tank block entity): only what this mod calls.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.blockEntity.IMultiBlockEntityContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * A tank part. The controller holds the fluid for the whole tank (8 buckets per block of tank
 * size); every part hands out the controller's handler. Tanks do not join on their own here:
 * parts are linked only through setController.
 */
public class FluidTankBlockEntity extends BlockEntity implements IMultiBlockEntityContainer.Fluid {
    /**
     * Fixed at 8000 mB per block here, whereas Create takes the per-block capacity from its server
     * config.
     */
    private static final int CAPACITY_PER_BLOCK = 8000;
    private final Tank tankInventory = new Tank();
    private BlockPos controller;
    private int width = 1;
    private int height = 1;

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, AllBlockEntityTypes.FLUID_TANK, (tank, side) -> tank.controllerTank());
    }

    /**
     * Null when the controller is not loaded.
     */
    private IFluidHandler controllerTank() {
        if (isController()) {
            return tankInventory;
        }
        return level != null && level.getBlockEntity(controller) instanceof FluidTankBlockEntity tank ? tank.tankInventory : null;
    }

    @Override
    public BlockPos getController() {
        return isController() ? worldPosition : controller;
    }

    @Override
    public boolean isController() {
        return controller == null || controller.equals(worldPosition);
    }

    @Override
    public void setController(BlockPos pos) {
        controller = pos.immutable();
        setChanged();
    }

    @Override
    public void removeController(boolean keepContents) {
        if (!keepContents) {
            setTankSize(0, 1);
        }
        controller = null;
        width = 1;
        height = 1;
        setChanged();
    }

    /**
     * Empty here. Create uses this call to skip its next connectivity check, and this stub never
     * runs one.
     */
    @Override
    public void preventConnectivityUpdate() {
    }

    /**
     * Only marks the block changed. Create also sets the TOP and BOTTOM states of the tank's
     * blocks from the controller's height.
     */
    @Override
    public void notifyMultiUpdated() {
        setChanged();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Fluid above the new capacity is lost.
     */
    @Override
    public void setTankSize(int tank, int blocks) {
        tankInventory.capacity = Math.max(1, blocks) * CAPACITY_PER_BLOCK;
        if (tankInventory.fluid.getAmount() > tankInventory.capacity) {
            tankInventory.fluid.setAmount(tankInventory.capacity);
        }
        setChanged();
    }

    @Override
    public int getTankSize(int tank) {
        return tankInventory.capacity / CAPACITY_PER_BLOCK;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        controller = tag.contains("Controller") ? BlockPos.of(tag.getLong("Controller")) : null;
        width = Math.max(1, tag.getInt("Size"));
        height = Math.max(1, tag.getInt("Height"));
        tankInventory.capacity = Math.max(CAPACITY_PER_BLOCK, tag.getInt("Capacity"));
        tankInventory.fluid = FluidStack.parseOptional(registries, tag.getCompound("Fluid"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (controller != null) {
            tag.putLong("Controller", controller.asLong());
        }
        tag.putInt("Size", width);
        tag.putInt("Height", height);
        tag.putInt("Capacity", tankInventory.capacity);
        tag.put("Fluid", tankInventory.fluid.saveOptional(registries));
    }

    private class Tank implements IFluidHandler {
        private FluidStack fluid = FluidStack.EMPTY;
        private int capacity = CAPACITY_PER_BLOCK;

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return fluid;
        }

        @Override
        public int getTankCapacity(int tank) {
            return capacity;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) {
                return 0;
            }
            int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
            if (filled > 0 && action.execute()) {
                fluid = resource.copyWithAmount(fluid.getAmount() + filled);
                setChanged();
            }
            return Math.max(0, filled);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return resource.isEmpty() || !FluidStack.isSameFluidSameComponents(fluid, resource) ? FluidStack.EMPTY : drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            int drained = Math.min(maxDrain, fluid.getAmount());
            if (drained <= 0) {
                return FluidStack.EMPTY;
            }
            FluidStack result = fluid.copyWithAmount(drained);
            if (action.execute()) {
                fluid = fluid.getAmount() == drained ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
                setChanged();
            }
            return result;
        }
    }
}
