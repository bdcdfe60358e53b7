/*
 * Lets a player mark or unmark a Sable sub-level as a delivery target through the reflective
 * SableSubLevelAccess helper. Using the item in the air and using it on a block both first try a
 * raycast from the player's eyes, up to MARKER_REACH blocks. Only the block-use path, when that
 * raycast does not succeed, falls back to searching near the clicked block. A normal use marks the
 * sub-level and a sneaking use unmarks it. Reflective and runtime failures are logged and reported
 * to the player as a failed action.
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

public class DeliverySubLevelMarkerItem extends Item {
	/**
	 * Raycast length, in blocks, for finding the sub-level the player is looking at.
	 */
	private static final double MARKER_REACH = 96.0D;

	public DeliverySubLevelMarkerItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Work happens only on the server with a ServerPlayer; the client side just returns
		// sidedSuccess with the unchanged stack.
		if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
		}

		InteractionResult result = markLookedAtSubLevel(serverLevel, serverPlayer);
		return new InteractionResultHolder<>(result, stack);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		if (!(level instanceof ServerLevel serverLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
			return InteractionResult.sidedSuccess(level.isClientSide());
		}

		InteractionResult lookedAtResult = markLookedAtSubLevel(serverLevel, player);
		// SUCCESS consumes the action while FAIL does not, so a hit from the look raycast ends
		// here and a miss falls through to the clicked-block search.
		if (lookedAtResult.consumesAction()) {
			return lookedAtResult;
		}

		SableSubLevelAccess sable = SableSubLevelAccess.get();
		if (sable == null) {
			player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.sable_missing"));
			return InteractionResult.FAIL;
		}

		try {
			// Growing the clicked block's box by one on each side searches a 3x3x3 area; a click
			// on block (5,10,5) gives a box from (4,9,4) to (7,12,7).
			AABB clickedBlock = new AABB(context.getClickedPos()).inflate(1.0D);
			Object subLevel = sable.findClicked(serverLevel, clickedBlock, context.getClickLocation());
			if (subLevel == null) {
				player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.no_sublevel"));
				return InteractionResult.FAIL;
			}

			// Sneaking unmarks and a plain use marks, the same rule the raycast path reads from
			// the player.
			boolean marked = !context.isSecondaryUseActive();
			sable.setMarked(subLevel, marked);
			player.sendSystemMessage(Component.translatable(
				marked ? "createdeliveryrequired.delivery_marker.marked" : "createdeliveryrequired.delivery_marker.unmarked",
				sable.name(subLevel)
			));
			return InteractionResult.SUCCESS;
		} catch (ReflectiveOperationException | RuntimeException exception) {
			CreateDeliveryRequired.LOGGER.warn("Failed to update Sable delivery marker", exception);
			player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.failed"));
			return InteractionResult.FAIL;
		}
	}

	/**
	 * Shared by both use paths; it returns SUCCESS only when a sub-level was found along the view
	 * ray and its marked flag was set.
	 */
	private static InteractionResult markLookedAtSubLevel(ServerLevel level, ServerPlayer player) {
		SableSubLevelAccess sable = SableSubLevelAccess.get();
		if (sable == null) {
			player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.sable_missing"));
			return InteractionResult.FAIL;
		}

		try {
			// Eye position and view vector at partial tick 1.0 give the ray's start and direction,
			// which findLookedAt follows for up to MARKER_REACH blocks.
			Vec3 eyePosition = player.getEyePosition(1.0F);
			Vec3 lookDirection = player.getViewVector(1.0F);
			Object subLevel = sable.findLookedAt(level, eyePosition, lookDirection, MARKER_REACH);
			if (subLevel == null) {
				player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.no_sublevel"));
				return InteractionResult.FAIL;
			}

			boolean marked = !player.isSecondaryUseActive();
			sable.setMarked(subLevel, marked);
			player.sendSystemMessage(Component.translatable(
				marked ? "createdeliveryrequired.delivery_marker.marked" : "createdeliveryrequired.delivery_marker.unmarked",
				sable.name(subLevel)
			));
			return InteractionResult.SUCCESS;
		} catch (ReflectiveOperationException | RuntimeException exception) {
			CreateDeliveryRequired.LOGGER.warn("Failed to update Sable delivery marker by raycast", exception);
			player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_marker.failed"));
			return InteractionResult.FAIL;
		}
	}
}
