/*
 * Declares two block entity types and queues them in a deferred register for the
 * "createdeliveryrequired" namespace, which takes effect once register is called with the mod
 * event bus. Each builder sits inside a supplier, so the ModBlocks holders are read only when the
 * block entity registry is populated, not when this class loads.
 */
package io.github.ixtavo.createdelivery.registry;

import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE,
            "createdeliveryrequired"
    );

    /**
     * One type is valid for three blocks, so contractor, market and P2P terminal blocks all share
     * ContractorBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContractorBlockEntity>> CONTRACTOR =
            BLOCK_ENTITIES.register(
                    "contractor",
                    () -> BlockEntityType.Builder.of(
                            ContractorBlockEntity::new,
                            ModBlocks.CONTRACTOR.get(),
                            ModBlocks.MARKET.get(),
                            ModBlocks.P2P_TERMINAL.get()
                    ).build(null)
            );

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<P2PLinkBlockEntity>> P2P_LINK =
            BLOCK_ENTITIES.register(
                    "p2p_link",
                    () -> BlockEntityType.Builder.of(
                            P2PLinkBlockEntity::new,
                            ModBlocks.P2P_LINK.get()
                    ).build(null)
            );

    private ModBlockEntities() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
