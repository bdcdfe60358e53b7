/*
 * Contractor block variant that records its placer and lets only that player, or anyone if no
 * placer was recorded, open the P2P terminal instead of the regular board. The placer is stored on
 * the ContractorBlockEntity at placement on the server, and openBoard checks it before delegating
 * to ContractBoard.openP2PTerminalFor.
 */
package io.github.ixtavo.createdelivery.block;

import com.mojang.serialization.MapCodec;

import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.contract.ContractBoard;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class P2PTerminalBlock extends ContractorBlock {

    public static final MapCodec<P2PTerminalBlock> CODEC = simpleCodec(P2PTerminalBlock::new);

    public P2PTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!(level instanceof ServerLevel) || !(placer instanceof Player player)) {
            return;
        }
        if (level.getBlockEntity(pos) instanceof ContractorBlockEntity contractor) {
            // Only a player placer on the server is recorded; a terminal placed any other way has
            // a null placer and stays open to all.
            contractor.setPlacer(player.getUUID());
        }
    }

    @Override
    protected void openBoard(Level level, BlockPos pos, Player player) {
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // If the block entity is missing or of another type, the ownership check is skipped and
        // the terminal still opens.
        if (level.getBlockEntity(pos) instanceof ContractorBlockEntity contractor) {
            UUID owner = contractor.placer();
            if (owner != null && !owner.equals(player.getUUID())) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_terminal.access_denied"));
                return;
            }
        }
        ContractBoard.openP2PTerminalFor(serverPlayer, pos);
    }
}
