// Stand-in for NeoForge (capability registration event): only what this mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /** NeoForge registers the vanilla providers (chests expose their slots) before mods see the event. */
    public RegisterCapabilitiesEvent() {
        registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> new InvWrapper(chest));
        // Installed mods that have no entry point in this host (the Create stand-in) register theirs too.
        for (String owner : new String[] {"com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity",
                "com.simibubi.create.content.fluids.tank.FluidTankBlockEntity"}) {
            try {
                Class.forName(owner).getMethod("registerCapabilities", RegisterCapabilitiesEvent.class).invoke(null, this);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        for (Block block : blocks) {
            capability.addProvider(block, provider);
        }
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
                                                                  ICapabilityProvider<? super BE, C, T> provider) {
        IBlockCapabilityProvider<T, C> adapted = (level, pos, state, blockEntity, context) ->
                blockEntity != null && blockEntity.getType() == blockEntityType ? provider.getCapability((BE) blockEntity, context) : null;
        for (Block block : blockEntityType.getValidBlocks()) {
            capability.addProvider(block, adapted);
        }
    }
}
