/*
 * Follows one P2P link from placement to removal. The owner takes items through the screen,
 * renames the link by typing, which cancels and refunds an open request, and neighbours drain
 * items and fluid through capabilities. Breaking the link cancels and refunds another request. A
 * second test checks that a blank name and a rename sent after a second player joins leave the
 * name unchanged. The static use and place helpers are reused by the terminal test.
 */
package io.github.ixtavo.createdelivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ithundxr.createnumismatics.Numismatics;

import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.client.gui.P2PLinkScreen;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.P2PLinkMenu;
import io.github.ixtavo.createdelivery.network.ServerboundP2PLinkRenamePayload;
import io.github.ixtavo.createdelivery.registry.ModItems;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.HostExample;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** J5: a P2P link placed, opened, emptied, renamed from its screen and drained by neighbours. */
class P2PLinkJourneyTest {
    /**
     * Uses the held item on the top face at the centre of pos.
     */
    static void use(ServerPlayer player, BlockPos pos) {
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Places the block item on a stone floor, the player standing south of it facing north. */
    static BlockEntity place(HostExample host, ServerPlayer player, BlockPos floor, Item item) {
        // Flag 3 sends a block update and notifies clients.
        host.level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setPos(floor.getX() + 0.5D, floor.getY() + 1, floor.getZ() + 3.5D);
        // Yaw 180 turns the player to face north.
        player.setYRot(180.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        use(player, floor);
        // The item is used on the floor's top face, so the block entity sits one block up.
        return host.level.getBlockEntity(floor.above());
    }

    private static void click(P2PLinkScreen screen, Slot slot) {
        // Adds 8 to hit the middle of the 16-pixel slot.
        screen.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
    }

    @Test
    void ownerTakesItemsRenamesFromScreenAndNeighboursExtract() {
        HostExample host = TestConfigs.load();
        ServerPlayer owner = host.join("LinkKeeper", true, true);
        P2PLinkBlockEntity link = (P2PLinkBlockEntity) place(host, owner, new BlockPos(300, 63, 300), ModItems.P2P_LINK.get());
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(host.level);
        BlockPos pos = link.getBlockPos();
        assertEquals("LinkKeeper's Link", link.linkName());
        link.storeSupply(new ItemStack(Items.IRON_INGOT, 100));
        link.storeFluidSupply(new FluidStack(Fluids.WATER, 2000));

        use(owner, pos);
        P2PLinkScreen screen = assertInstanceOf(P2PLinkScreen.class, host.minecraft.screen);
        P2PLinkMenu menu = screen.getMenu();
        // Slot 0 reports all 100 ingots even though one vanilla stack holds at most 64.
        assertEquals(100, menu.linkSlotCount(0, menu.getSlot(0).getItem()));
        assertEquals(2000, menu.storedFluidAmount());
        // Picks up one stack of 64 from slot 0 and drops it in the first player slot, which leaves
        // 100 − 64 = 36 in the link.
        click(screen, menu.getSlot(0));
        click(screen, menu.getSlot(P2PLinkMenu.LINK_SLOT_COUNT));
        assertEquals(36, link.getItem(0).getCount());
        assertEquals(64, owner.containerMenu.getSlot(P2PLinkMenu.LINK_SLOT_COUNT).getItem().getCount());

        // An open request to the link is cancelled and its escrow refunded when the link is renamed.
        host.run(owner, "cadr debug p2p request LinkKeeper \"minecraft:copper_ingot\" 5 2");
        EditBox name = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        while (!name.getValue().isEmpty()) screen.keyPressed(259, 0, 0);
        // Each letter comes as its key (GLFW codes are the capitals; E is the inventory key) and its character.
        "Depot".chars().forEach(c -> {
            // Each letter goes through both key and character handlers, as in a real keypress.
            screen.keyPressed(Character.toUpperCase(c), 0, 0);
            screen.charTyped((char) c, 0);
        });
        // The typed 'e' is also the inventory key, so the screen must still be open after typing.
        assertSame(screen, host.minecraft.screen);
        // Enter (GLFW 257) commits the rename.
        screen.keyPressed(257, 0, 0);
        assertEquals("Depot", link.linkName());
        // The rename also reaches the owner's saved link record, not only the block entity.
        assertEquals("Depot", data.p2pLinksFor(owner.getUUID()).getFirst().name());
        assertTrue(data.p2pRequests().stream().noneMatch(request -> request.linkPos().equals(pos)));
        // The balance of 10 follows the refund of the request sent just before the rename.
        assertEquals(10, Numismatics.BANK.getAccount(owner.getUUID()).getBalance());

        // Extraction from the north side takes the 36 ingots still in slot 0.
        assertEquals(36, host.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH).extractItem(0, 64, false).getCount());
        // Draining 1000 from the top side leaves 1000 of the 2000 stored.
        assertEquals(1000, host.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)
                .drain(1000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        assertTrue(link.getItem(0).isEmpty());
        assertEquals(1000, link.storedFluidAmount());

        host.run(owner, "cadr debug p2p request LinkKeeper \"minecraft:copper_ingot\" 1 1");
        // Breaking the link must cancel the new one-item request at price one, which raises the
        // balance from 10 to 11.
        owner.gameMode.destroyBlock(pos);
        assertTrue(data.p2pRequests().stream().noneMatch(request -> request.linkPos().equals(pos)));
        assertEquals(11, Numismatics.BANK.getAccount(owner.getUUID()).getBalance());
    }

    @Test
    void blankNameAndStrangersRenameAreRefused() {
        HostExample host = TestConfigs.load();
        ServerPlayer owner = host.join("LinkHolder", false, true);
        P2PLinkBlockEntity link = (P2PLinkBlockEntity) place(host, owner, new BlockPos(320, 63, 300), ModItems.P2P_LINK.get());
        // A name of only spaces counts as blank and is refused.
        PacketDistributor.sendToServer(new ServerboundP2PLinkRenamePayload(link.getBlockPos(), "   "));
        assertEquals("LinkHolder's Link", link.linkName());

        // The rename below is sent after this second player has joined, and the name must still be
        // the owner's.
        host.join("LinkThief", false, true);
        PacketDistributor.sendToServer(new ServerboundP2PLinkRenamePayload(link.getBlockPos(), "Mine"));
        assertEquals("LinkHolder's Link", link.linkName());
    }
}
