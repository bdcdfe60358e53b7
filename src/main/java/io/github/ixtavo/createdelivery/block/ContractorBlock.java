/*
 * Places a horizontal block that turns to face whoever places it and, when used with an empty
 * hand, opens one of three boards on the server. The same class backs several registered blocks,
 * so every branch compares this instance with the ModBlocks entries. A block entity is created
 * only for blocks that the contractor entity type accepts, and every entity-dependent step checks
 * for ContractorBlockEntity first. Placing records the player's UUID on the entity, and removal
 * drops the entity's bank card and clipboard containers before the entity goes.
 */
package io.github.ixtavo.createdelivery.block;

import com.mojang.serialization.MapCodec;

import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.menu.AdminMenu;
import io.github.ixtavo.createdelivery.network.ClientboundAdminPriceListPayload;
import io.github.ixtavo.createdelivery.registry.ModBlockEntities;
import io.github.ixtavo.createdelivery.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Directional board block used for the contractor, the market and the admin market; which board
 * opens depends on the registered block. Its entity keeps a bank card and a clipboard slot.
 */
public class ContractorBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Codec built from the properties constructor; codec() hands it to the block system.
     */
    public static final MapCodec<ContractorBlock> CODEC = simpleCodec(ContractorBlock::new);

    public ContractorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the starting default; getStateForPlacement always sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player looks, so the opposite makes the front face
        // the player: a player looking east gets a block facing west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The admin market has no entity: the shared contractor type does not list it.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Returning null is how EntityBlock reports "no entity", and the instanceof checks in
        // setPlacedBy and onRemove then skip such blocks.
        return ModBlockEntities.CONTRACTOR.get().isValid(state) ? new ContractorBlockEntity(pos, state) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs only on the server, only for player placers, and only when an entity exists.
        if (!level.isClientSide() && placer instanceof Player player && level.getBlockEntity(pos) instanceof ContractorBlockEntity contractor) {
            contractor.setPlacer(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        openBoard(level, pos, player);
        // On the client this reports success so the hand swings; on the server it reports the use
        // as consumed after openBoard has run.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Server only. The admin market opens for creative players or permission level 2, with the
     * position as extra data, followed by the current price list.
     */
    protected void openBoard(Level level, BlockPos pos, Player player) {
        // Menus are opened only on the server; the client simply returns, and useWithoutItem still
        // reports success.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // Dispatch is by block identity against the registered instances, since all of them share
        // this class.
        if (this == ModBlocks.MARKET.get()) {
            ContractBoard.openMarketFor(serverPlayer, pos);
        } else if (this != ModBlocks.ADMIN_MARKET.get()) {
            // Any block that is neither market nor admin market opens the contract board.
            ContractBoard.openFor(serverPlayer, pos);
        } else if (serverPlayer.isCreative() || serverPlayer.hasPermissions(2)) {
            // The buffer writer sends only the position; AdminMenu.fromNetwork reads exactly that
            // position back on the client.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new AdminMenu(containerId, inventory, pos),
                    Component.translatable("container.createdeliveryrequired.admin_market")
            ), buffer -> buffer.writeBlockPos(pos));
            PacketDistributor.sendToPlayer(serverPlayer, ClientboundAdminPriceListPayload.build(pos));
        }
    }

    /**
     * Drops the bank card and clipboard before super.onRemove removes the entity.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real replacement drops items; a state change within the same block, such as a new
        // facing, keeps the contents.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ContractorBlockEntity contractor) {
            Containers.dropContents(level, pos, contractor.bankCardContainer());
            Containers.dropContents(level, pos, contractor.clipboardContainer());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here, or the setValue calls in the constructor and at
        // placement would fail.
        builder.add(FACING);
    }
}
