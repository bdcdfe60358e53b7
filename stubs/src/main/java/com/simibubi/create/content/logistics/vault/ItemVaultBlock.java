// Stand-in for Create (item vault block): only what this mod calls.
package com.simibubi.create.content.logistics.vault;

import com.simibubi.create.AllBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create's vault block, this one has no HORIZONTAL_AXIS or LARGE states.
 */
public class ItemVaultBlock extends Block implements EntityBlock {
    public ItemVaultBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return AllBlockEntityTypes.ITEM_VAULT.create(pos, state);
    }
}
