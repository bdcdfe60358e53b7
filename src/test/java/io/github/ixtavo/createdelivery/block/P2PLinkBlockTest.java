/*
 * Checks the P2P link block's life cycle on a server level: placing a custom-named link item
 * records its name and owner on the block entity and in the world's delivery-zone saved data, only
 * the owner can open its menu, and breaking it drops everything stored and removes the link from
 * the saved data. Setup and the player and click helpers come from ContractorBlockTest.
 */
package io.github.ixtavo.createdelivery.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.P2PLinkMenu;
import io.github.ixtavo.createdelivery.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class P2PLinkBlockTest {
    @BeforeAll
    static void registerContent() {
        // Reuses the contractor test's setup so the mod is loaded before ModItems.P2P_LINK is
        // read.
        ContractorBlockTest.registerContent();
    }

    @Test
    void linkIsBoundToPlacerOpensOnlyForOwnerAndDropsContentsWhenBroken() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        BlockPos floor = new BlockPos(0, 63, 0);
        BlockPos pos = floor.above();
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer owner = ContractorBlockTest.playerFacingNorth(level, "Alex");
        ItemStack item = new ItemStack(ModItems.P2P_LINK.get());
        // The item's custom name "Depot" becomes the link name on placement.
        item.set(DataComponents.CUSTOM_NAME, Component.literal("Depot"));
        owner.setItemInHand(InteractionHand.MAIN_HAND, item);
        ContractorBlockTest.use(owner, floor);

        P2PLinkBlockEntity link = assertInstanceOf(P2PLinkBlockEntity.class, level.getBlockEntity(pos));
        assertEquals("Depot", link.linkName());
        assertEquals(owner.getUUID(), link.owner());
        // The saved data lists links per owner UUID; this owner has placed just the one link, so
        // getFirst reads it.
        assertEquals("Depot", DeliveryZonesSavedData.get(level).p2pLinksFor(owner.getUUID()).getFirst().name());

        ServerPlayer stranger = ContractorBlockTest.playerFacingNorth(level, "Sam");
        // A different player clicking the link gets no menu.
        ContractorBlockTest.use(stranger, pos);
        assertNull(stranger.containerMenu);
        ContractorBlockTest.use(owner, pos);
        assertEquals(pos, assertInstanceOf(P2PLinkMenu.class, owner.containerMenu).linkPos());

        // 100 iron is more than one 64-item stack, so the drops are summed over all item entities
        // rather than read from one.
        link.storeSupply(new ItemStack(Items.IRON_INGOT, 100));
        owner.gameMode.destroyBlock(pos);
        int droppedIron = level.getAllEntities().stream().map(entity -> ((ItemEntity) entity).getItem())
                .filter(stack -> stack.is(Items.IRON_INGOT)).mapToInt(ItemStack::getCount).sum();
        assertEquals(100, droppedIron);
        // Breaking the block also removes the owner's entry from the saved data.
        assertTrue(DeliveryZonesSavedData.get(level).p2pLinksFor(owner.getUUID()).isEmpty());
    }
}
