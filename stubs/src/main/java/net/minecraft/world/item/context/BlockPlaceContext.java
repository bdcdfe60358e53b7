// Stand-in for Minecraft (block placement context): only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        // Uses the plain canBeReplaced test, unlike Minecraft, which passes this context so the
        // held item counts.
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        this.relativePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    public boolean canPlace() {
        return getLevel().getBlockState(relativePos).canBeReplaced();
    }

    public boolean replacingClickedOnBlock() {
        return replaceClicked;
    }
}
