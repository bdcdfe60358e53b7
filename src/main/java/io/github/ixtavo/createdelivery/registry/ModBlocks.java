/*
 * Declares the mod's five blocks in one deferred register, with ids under the
 * createdeliveryrequired namespace. Each holder is filled only after register hands that register
 * to the mod event bus and registration runs. Blocks are registered in declaration order, and the
 * startup test checks that order. Every block gets strength 2.5.
 */
package io.github.ixtavo.createdelivery.registry;

import io.github.ixtavo.createdelivery.block.ContractorBlock;
import io.github.ixtavo.createdelivery.block.P2PLinkBlock;
import io.github.ixtavo.createdelivery.block.P2PTerminalBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    /**
     * Namespace for every block id here, so the market becomes createdeliveryrequired:market. The
     * particle register uses the same string.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("createdeliveryrequired");

    /**
     * Contractor, market and admin market share ContractorBlock, which picks the board from the
     * registered block.
     */
    public static final DeferredBlock<ContractorBlock> CONTRACTOR = BLOCKS.register(
            "contractor",
            () -> new ContractorBlock(BlockBehaviour.Properties.of().strength(2.5F))
    );
    public static final DeferredBlock<ContractorBlock> MARKET = BLOCKS.register(
            "market",
            () -> new ContractorBlock(BlockBehaviour.Properties.of().strength(2.5F))
    );
    /**
     * Each supplier runs during registration rather than at class load, so each holder gets its
     * own fresh block instance.
     */
    public static final DeferredBlock<P2PTerminalBlock> P2P_TERMINAL = BLOCKS.register(
            "p2p_terminal",
            () -> new P2PTerminalBlock(BlockBehaviour.Properties.of().strength(2.5F))
    );
    public static final DeferredBlock<P2PLinkBlock> P2P_LINK = BLOCKS.register(
            "p2p_link",
            () -> new P2PLinkBlock(BlockBehaviour.Properties.of().strength(2.5F))
    );
    /**
     * Declared last, so it registers after the P2P link even though it shares ContractorBlock with
     * the first two.
     */
    public static final DeferredBlock<ContractorBlock> ADMIN_MARKET = BLOCKS.register(
            "admin_market",
            () -> new ContractorBlock(BlockBehaviour.Properties.of().strength(2.5F))
    );

    /**
     * Holds static holders only and is never instantiated.
     */
    private ModBlocks() {
    }

    /**
     * Must be called on the mod event bus before any holder here is read.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
