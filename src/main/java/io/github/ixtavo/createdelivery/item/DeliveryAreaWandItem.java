/*
 * Lets a player mark out a delivery zone by clicking two blocks, keeping the first corner on the
 * item stack between clicks. The first click stores the block position and the dimension id in the
 * stack's custom data. A second click in the same dimension passes both corners to
 * DeliveryZonesSavedData.addZone and clears the stored corner. A sneaking use clears it without
 * creating anything, and the tooltip shows whatever corner is pending.
 */
package io.github.ixtavo.createdelivery.item;

import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class DeliveryAreaWandItem extends Item {
	/**
	 * The corner is kept as a three-int array, and the dimension id is stored beside it so that
	 * the two corners of one zone always come from the same dimension.
	 */
	private static final String FIRST_CORNER_TAG = "DeliveryAreaFirstCorner";
	private static final String FIRST_DIMENSION_TAG = "DeliveryAreaFirstDimension";

	public DeliveryAreaWandItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		// Only the server side with a real ServerPlayer changes the stack or the saved zones; any
		// other caller gets sidedSuccess and nothing is stored.
		if (!(level instanceof ServerLevel serverLevel) || !(context.getPlayer() instanceof ServerPlayer player)) {
			return InteractionResult.sidedSuccess(level.isClientSide());
		}

		ItemStack stack = context.getItemInHand();
		// A sneaking use drops any pending corner no matter which block was clicked, so the player
		// can restart a selection.
		if (context.isSecondaryUseActive()) {
			clearFirstCorner(stack);
			player.sendSystemMessage(Component.translatable("createdeliveryrequired.delivery_wand.selection_cleared"));
			return InteractionResult.SUCCESS;
		}

		BlockPos clicked = context.getClickedPos();
		BlockPos first = firstCorner(stack);
		String dimension = serverLevel.dimension().location().toString();
		String firstDimension = firstDimension(stack);

		// With no stored corner, or one from another dimension, this click becomes the new first
		// corner; for example, a corner stored in the overworld followed by a click in the nether
		// replaces it instead of making a zone.
		if (first == null || !dimension.equals(firstDimension)) {
			setFirstCorner(stack, clicked, dimension);
			player.sendSystemMessage(Component.translatable(
				"createdeliveryrequired.delivery_wand.first_corner",
				clicked.getX(), clicked.getY(), clicked.getZ()
			));
			return InteractionResult.SUCCESS;
		}

		// Corner order is passed as it stands, first then clicked, and the width, height and depth
		// reported below come from the zone that addZone returns.
		DeliveryZonesSavedData.DeliveryZone zone = DeliveryZonesSavedData.get(serverLevel).addZone(first, clicked);
		// Clearing after the zone is made means the next click starts a fresh selection instead of
		// chaining from the old corner.
		clearFirstCorner(stack);
		player.sendSystemMessage(Component.translatable(
			"createdeliveryrequired.delivery_wand.zone_created",
			zone.id(), zone.width(), zone.height(), zone.depth()
		));
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		BlockPos first = firstCorner(stack);
		if (first == null) {
			tooltip.add(Component.translatable("tooltip.createdeliveryrequired.delivery_area_wand.empty")
				.withStyle(ChatFormatting.GRAY));
			return;
		}

		tooltip.add(Component.translatable(
			"tooltip.createdeliveryrequired.delivery_area_wand.first_corner",
			first.getX(), first.getY(), first.getZ()
		).withStyle(ChatFormatting.GRAY));
	}

	@Nullable
	private static BlockPos firstCorner(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		// The tag is read from a copy, so looking up the corner leaves the stack's data untouched.
		CompoundTag tag = data.copyTag();
		if (!tag.contains(FIRST_CORNER_TAG)) {
			return null;
		}

		int[] pos = tag.getIntArray(FIRST_CORNER_TAG);
		// A corner array of any length other than three is treated as no selection rather than a
		// partial position.
		if (pos.length != 3) {
			return null;
		}

		return new BlockPos(pos[0], pos[1], pos[2]);
	}

	private static String firstDimension(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		return data.copyTag().getString(FIRST_DIMENSION_TAG);
	}

	private static void setFirstCorner(ItemStack stack, BlockPos pos, String dimension) {
		// Corner and dimension are always written together, which keeps the pair read by useOn
		// consistent.
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putIntArray(FIRST_CORNER_TAG, new int[] { pos.getX(), pos.getY(), pos.getZ() });
			tag.putString(FIRST_DIMENSION_TAG, dimension);
		});
	}

	private static void clearFirstCorner(ItemStack stack) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			// Both keys are removed together so no dimension remains without its corner.
			tag.remove(FIRST_CORNER_TAG);
			tag.remove(FIRST_DIMENSION_TAG);
		});
	}
}
