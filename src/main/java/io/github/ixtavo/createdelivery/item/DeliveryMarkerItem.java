/*
 * Lets a player mark or unmark a sub-level through SableSubLevelAccess as a delivery target,
 * acting only on the server side with a ServerPlayer. Both use in the air and use on a block first
 * run markLookedAtSubLevel, which searches from the eye along the view vector with a reach of
 * 96.0. Clicking a block falls back to a search around the clicked block when that first attempt
 * does not consume the action. Sneaking (secondary use) unmarks instead of marking. Each outcome
 * is sent to the player as a translated chat message, and reflective or runtime failures are
 * logged and returned as FAIL.
 */
package io.github.ixtavo.createdelivery.item;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.delivery.SableSubLevelAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DeliveryMarkerItem extends Item {
    /**
     * Reach passed to findLookedAt for the view-direction search.
     */
    private static final double MARKER_REACH = 96.0D;

    public DeliveryMarkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server does the lookup and the marking; the result is wrapped with the
        // unchanged held stack.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            InteractionResult result = markLookedAtSubLevel(serverLevel, serverPlayer);
            return new InteractionResultHolder<>(result, stack);
        }
        // Client path: sidedSuccess reports success on the client and consume otherwise, without
        // touching any sub-level.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level instanceof ServerLevel serverLevel && context.getPlayer() instanceof ServerPlayer player) {
            InteractionResult lookedAtResult = markLookedAtSubLevel(serverLevel, player);
            // SUCCESS consumes the action, FAIL does not, so any miss or failure of the look
            // search falls through to the clicked-block search; the look search has already sent
            // its own message by then.
            if (lookedAtResult.consumesAction()) {
                return lookedAtResult;
            }

            SableSubLevelAccess sable = SableSubLevelAccess.get();
            if (sable == null) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.sable_missing"));
                return InteractionResult.FAIL;
            }

            try {
                // Inflating by 1 turns the single block into a 3x3x3 box, e.g. clicked pos
                // (10,64,10) gives a box from (9,63,9) to (12,66,12).
                AABB clickedBlock = new AABB(context.getClickedPos()).inflate(1.0D);
                Object subLevel = sable.findClicked(serverLevel, clickedBlock, context.getClickLocation());
                if (subLevel == null) {
                    player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.no_sublevel"));
                    return InteractionResult.FAIL;
                }

                // A normal click marks and a sneaking click unmarks, so the same item toggles both
                // ways.
                boolean marked = !context.isSecondaryUseActive();
                sable.setMarked(subLevel, marked);
                player.sendSystemMessage(Component.translatable(marked
                        ? "createdeliveryrequired.delivery_marker.marked"
                        : "createdeliveryrequired.delivery_marker.unmarked", sable.name(subLevel)));
                return InteractionResult.SUCCESS;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                CreateDeliveryRequired.LOGGER.warn("Failed to update Sable delivery marker", exception);
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.failed"));
                return InteractionResult.FAIL;
            }
        }
        // Client path for block use, returning success on the client and consume otherwise.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Shared by use and useOn; returns SUCCESS only when a sub-level was found and its marker set,
     * and FAIL in every other case after telling the player why.
     */
    private static InteractionResult markLookedAtSubLevel(ServerLevel level, ServerPlayer player) {
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        if (sable == null) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.sable_missing"));
            return InteractionResult.FAIL;
        }

        try {
            // Partial tick 1.0 takes the current eye position and view direction rather than an
            // interpolated one.
            Vec3 eyePosition = player.getEyePosition(1.0F);
            Vec3 lookDirection = player.getViewVector(1.0F);
            Object subLevel = sable.findLookedAt(level, eyePosition, lookDirection, MARKER_REACH);
            if (subLevel == null) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.no_sublevel"));
                return InteractionResult.FAIL;
            }

            // Read from the player here, since no UseOnContext exists when used in the air.
            boolean marked = !player.isSecondaryUseActive();
            sable.setMarked(subLevel, marked);
            player.sendSystemMessage(Component.translatable(marked
                    ? "createdeliveryrequired.delivery_marker.marked"
                    : "createdeliveryrequired.delivery_marker.unmarked", sable.name(subLevel)));
            return InteractionResult.SUCCESS;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Failed to update Sable delivery marker by raycast", exception);
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.failed"));
            return InteractionResult.FAIL;
        }
    }
}
