/*
 * Player-owned P2P link block, facing a horizontal direction and backed by a P2PLinkBlockEntity
 * that holds its contents. On the server, placing it binds the block entity to the placing player
 * and records the link, with owner, name and position, in the level's delivery-zone saved data.
 * Using it opens the link menu for its owner only. Breaking or replacing it cancels contract
 * requests tied to that position, removes the saved record and drops the stored contents. Rotation
 * and mirroring only change the facing property.
 */
package io.github.ixtavo.createdelivery.block;

import com.mojang.serialization.MapCodec;

import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.P2PLinkMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

public class P2PLinkBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<P2PLinkBlock> CODEC = simpleCodec(P2PLinkBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public P2PLinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the placer: a player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new P2PLinkBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Binding happens only on the server and only for a player placer, so a link placed by any
        // other means stays unbound.
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof Player player)) {
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof P2PLinkBlockEntity link)) {
            return;
        }
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        // An anvil-renamed item gives the link its name; otherwise a player named Alex gets
        // "Alex's Link".
        Component linkName = customName != null
                ? customName
                : Component.literal(player.getGameProfile().getName() + "'s Link");
        // The saved record and chat message read link.linkName() after bind, so they use the name
        // the block entity actually stored.
        link.bind(player, linkName);
        DeliveryZonesSavedData.get(serverLevel).upsertP2PLink(new DeliveryZonesSavedData.P2PLink(
                player.getUUID(), player.getGameProfile().getName(), link.linkName(), pos
        ));
        player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.bound", link.linkName()));
        // The rename hint is only sent when the default name was used.
        if (customName == null) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.rename_hint"));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof P2PLinkBlockEntity link) {
            // A link with no owner, for example one not placed by a player, can be opened by
            // anyone.
            if (link.owner() != null && !link.owner().equals(player.getUUID())) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.access_denied"));
                return InteractionResult.CONSUME;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                MenuProvider provider = new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new P2PLinkMenu(containerId, inventory, pos, link),
                        Component.translatable("container.createdeliveryrequired.p2p_link")
                );
                // The extra data carries the position and then the link name, capped at 64
                // characters, for the client-side menu to read in that same order.
                serverPlayer.openMenu(provider, buffer -> {
                    buffer.writeBlockPos(pos);
                    buffer.writeUtf(link.linkName(), 64);
                });
            }
        }
        // The call returns SUCCESS on the client, so the arm swings, and CONSUME on the server,
        // whether or not a menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Cleanup is skipped when the new state is the same block, for example a facing change, so
        // the link and its contents survive.
        if (!state.is(newState.getBlock())) {
            if (level instanceof ServerLevel serverLevel) {
                ContractBoard.cancelRequestsForLink(serverLevel, pos);
                DeliveryZonesSavedData.get(serverLevel).removeP2PLink(pos);
            }
            // Contents are dropped before super.onRemove, which removes the block entity when the
            // block changes.
            if (level.getBlockEntity(pos) instanceof P2PLinkBlockEntity link) {
                Containers.dropContents(level, pos, link);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the matching rotation of the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
