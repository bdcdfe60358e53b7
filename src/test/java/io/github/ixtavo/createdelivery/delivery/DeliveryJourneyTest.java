/*
 * Drives deliveries as a player would, on the host level and on fresh ServerLevels. A courier
 * spawns a contract, and a chest of iron is assembled into a sub-level cart. An unmarked cart
 * delivers nothing. The marker marks it, unmarks it when sneaking and marks it again on a floor
 * block. Ticks then deliver 30 of 40, and adding 15 completes the contract with 5 left over,
 * paying coins, raising rank progress and removing the zone and its waypoint. A second case closes
 * four pickup orders by collection, leaving the zone, destruction and expiry. A third checks that
 * outline particles reach only the nearby player.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostExample;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;

/** J3 marking and delivering, J4 pickup order closing, J10 outlines: as a player does them. */
class DeliveryJourneyTest {
    private final HostExample host = TestConfigs.load();
    /**
     * Sable sub-levels are read and changed only through this helper, which passes them around as
     * plain Objects.
     */
    private final SableSubLevelAccess sable = SableSubLevelAccess.get();

    @Test
    void markedChestBroughtIntoZoneDeliversOverScansAndPaysCoins() throws Exception {
        ServerPlayer courier = host.join("JdCourier", true, true);
        // The debug contract below is spawned from the courier's command source, and the cart is
        // later moved just beside this spot.
        courier.setPos(3000.5D, 64.0D, 3000.5D);
        int waypointsBefore = waypoints().size();
        // The command returns the new zone's id, which zoneById uses later.
        int zoneId = host.commands.getDispatcher().execute("cadr debug spawn contract \"minecraft:iron_ingot\" 40 300 30",
                courier.createCommandSourceStack());
        assertEquals(waypointsBefore + 1, waypoints().size());

        BlockPos chestPos = new BlockPos(3040, 64, 3000);
        host.level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
        // The 30 ingots go into the chest before assembly, so the cart carries them.
        host.level.getCapability(Capabilities.ItemHandler.BLOCK, chestPos, null).insertItem(0, new ItemStack(Items.IRON_INGOT, 30), false);
        // Only the chest block is assembled, with a one-block bounding box.
        SubLevel cart = SubLevelAssemblyHelper.assembleBlocks(host.level, chestPos, List.of(chestPos),
                new BoundingBox3i(3040, 64, 3000, 3040, 64, 3000));
        // The cart is moved beside the courier, so only the marking state differs between the
        // checks that follow.
        cart.logicalPose().position().set(3000.5D, 64.5D, 3003.5D);
        ticks(40);
        assertEquals(30, storage(cart).getStackInSlot(0).getCount(), "an unmarked sub-level delivers nothing");

        courier.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DELIVERY_MARKER.get()));
        // Yaw 0 faces +Z and a pitch of 20 tilts the view down, toward the cart three blocks
        // south.
        courier.setYRot(0.0F);
        courier.setXRot(20.0F);
        // Messages from before this point are skipped when the chat is checked later.
        int seen = courier.receivedMessages.size();
        courier.gameMode.useItem(courier, host.level, courier.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(sable.isMarked(cart));
        courier.setShiftKeyDown(true);
        // Using the marker while sneaking unmarks the cart.
        courier.gameMode.useItem(courier, host.level, courier.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertFalse(sable.isMarked(cart));
        ticks(40);
        // An unmarked cart again delivers nothing.
        assertEquals(30, storage(cart).getStackInSlot(0).getCount());
        courier.setShiftKeyDown(false);
        courier.setXRot(-90.0F);
        BlockPos floor = new BlockPos(3001, 63, 3003);
        // The third mark goes through useItemOn with an explicit hit on a floor block, with the
        // view turned straight up instead of at the cart.
        courier.gameMode.useItemOn(courier, host.level, courier.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        assertTrue(sable.isMarked(cart));

        ticks(20);
        // All 30 carried ingots count toward the 40 requested, and the chest is emptied.
        assertEquals(30, DeliveryZonesSavedData.get(host.level).zoneById(zoneId).contract().deliveredCount());
        assertTrue(storage(cart).getStackInSlot(0).isEmpty());
        // Only 10 more are needed, so 5 of these 15 stay in the chest.
        storage(cart).insertItem(0, new ItemStack(Items.IRON_INGOT, 15), false);
        ticks(20);

        assertNull(DeliveryZonesSavedData.get(host.level).zoneById(zoneId));
        assertEquals(5, storage(cart).getStackInSlot(0).getCount());
        List<String> told = courier.receivedMessages.subList(seen, courier.receivedMessages.size()).stream().map(Component::getString).toList();
        // Only the first two messages are checked in order: the mark and the unmark.
        assertEquals(List.of("Marked " + sable.name(cart) + " for delivery.", "Unmarked " + sable.name(cart) + "."), told.subList(0, 2));
        assertTrue(told.contains("Debug: Iron Ingot: delivered 30/40 Iron Ingot."), told.toString());
        assertTrue(told.contains("Debug: Iron Ingot complete! Earned 300 spurs."), told.toString());
        // 300 spurs: 4 cogs, 2 sprockets, 1 bevel and 4 spurs
        int cogs = 0;
        // Coins are counted by registry id across every inventory slot.
        for (int slot = 0; slot < courier.getInventory().getContainerSize(); slot++) {
            ItemStack stack = courier.getInventory().getItem(slot);
            cogs += BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals("numismatics:cog") ? stack.getCount() : 0;
        }
        assertEquals(4, cogs);
        assertTrue(DeliveryZonesSavedData.get(host.level).contractorRank(courier.getUUID()).progress() > 0);
        // Completion removes the waypoint added when the contract was spawned.
        assertEquals(waypointsBefore, waypoints().size());
    }

    @Test
    void pickupOrdersCloseAsPickedUpLeftZoneDestroyedAndExpired() throws Exception {
        // A fresh level with no prior market orders, so the spawned orders get ids 1 to 4.
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer buyer = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "JdBuyer"));
        level.getServer().getPlayerList().placeNewPlayer(buyer);
        level.getServer().getPlayerList().op(buyer.getGameProfile());
        List<Object> pickups = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            buyer.setPos(200.5D * i, 64.0D, 0.5D);
            String cargo = i < 3 ? "item minecraft:stone 5" : "fluid minecraft:water 20";
            // Each command returns the new order's id; the first three carry 5 stone and the
            // fourth carries 20 water.
            assertEquals(i + 1, host.commands.getDispatcher().execute("cadr debug spawn pickup " + cargo, buyer.createCommandSourceStack()));
            // get(i) assumes orders are kept in the order they were spawned.
            pickups.add(subLevel(level, DeliveryZonesSavedData.get(level).marketOrders().get(i).subLevelId()));
        }
        tick(level, 20);
        // the three-block tank holds 20 buckets once, not once per block
        assertTrue(buyer.receivedMessages.stream().anyMatch(m -> m.getString().equals("Debug: Water: unload 20 Water to collect the order.")));
        buyer.receivedMessages.clear();

        // The first pickup is emptied, the second is moved 40 blocks along z and the third is
        // removed; the fourth, the water tank, is left alone.
        storage(pickups.get(0)).extractItem(0, 5, false);
        ((SubLevel) pickups.get(1)).logicalPose().position().add(0.0D, 0.0D, 40.0D);
        sable.removeById(level, sable.uniqueId(pickups.get(2)));
        tick(level, 200);

        List<String> told = buyer.receivedMessages.stream().map(Component::getString).toList();
        assertEquals(List.of("Debug: Stone: order collected.", "Debug: Stone: the pickup left its zone.", "Debug: Stone: the pickup was destroyed."), told);
        // Only order 4, the untouched water pickup, remains open.
        assertEquals(List.of(4), DeliveryZonesSavedData.get(level).marketOrders().stream().map(DeliveryZonesSavedData.MarketOrder::id).toList());
        // Pickups whose orders closed are no longer marked.
        assertFalse(sable.isMarked(pickups.get(0)));
        assertFalse(sable.isMarked(pickups.get(1)));

        // 60 × 60 × 20 = 72000 ticks, one hour at 20 ticks per second, which is enough for the
        // last order to expire.
        tick(level, 60 * 60 * 20);
        assertTrue(DeliveryZonesSavedData.get(level).marketOrders().isEmpty());
        assertTrue(DeliveryZonesSavedData.get(level).zones().isEmpty());
        assertEquals("Debug: Water: the pickup expired and was removed.", buyer.receivedMessages.getLast().getString());
        // An expired pickup's sub-level is removed from the level.
        assertNull(subLevel(level, sable.uniqueId(pickups.get(3))));
    }

    @Test
    void zoneAndMarkedSubLevelOutlinesReachNearbyPlayersOnly() throws Exception {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer near = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "JdNear"));
        ServerPlayer far = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "JdFar"));
        level.getServer().getPlayerList().placeNewPlayer(near);
        level.getServer().getPlayerList().placeNewPlayer(far);
        near.setPos(0.5D, 64.0D, 0.5D);
        far.setPos(900.5D, 64.0D, 0.5D);
        // The zone spans -4 to 4 on x and z, and the near player at the origin stands inside it.
        DeliveryZonesSavedData.get(level).addZone(new BlockPos(-4, 62, -4), new BlockPos(4, 70, 4));
        BlockPos cargo = new BlockPos(10, 64, 0);
        level.setBlock(cargo, Blocks.STONE.defaultBlockState(), 3);
        // The cart at x 10 is assembled already marked and named "Cart".
        sable.assembleMarked(level, cargo, List.of(cargo), "Cart", false);
        // Ticks until game time is one short of a multiple of 20, then once more, so the last tick
        // crosses a 20-tick boundary that the particle checks depend on.
        while (level.getGameTime() % 20 != 19) {
            level.tick(() -> true);
        }
        level.tick(() -> true);

        List<ServerLevel.SentParticles> dust = level.sentParticles().stream()
                .filter(sent -> sent.particle() instanceof DustParticleOptions).toList();
        // The far player, 900 blocks away, receives none of the dust particles.
        assertTrue(dust.stream().allMatch(sent -> sent.player() == near));
        // blue zone edges and the orange marked cart box around x 10..11
        assertTrue(dust.stream().anyMatch(sent -> ((DustParticleOptions) sent.particle()).getColor().z() == 1.0F && sent.x() == -4.0D));
        assertTrue(dust.stream().anyMatch(sent -> ((DustParticleOptions) sent.particle()).getColor().x() == 1.0F && sent.x() == 11.0D));
    }

    /**
     * Ticks the whole host; tick below ticks only the level it is given.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            host.tick();
        }
    }

    private static void tick(ServerLevel level, int count) {
        for (int i = 0; i < count; i++) {
            level.tick(() -> true);
        }
    }

    /**
     * Linear search by UUID; null means no such sub-level, which the expiry check relies on.
     */
    private Object subLevel(ServerLevel level, UUID id) throws ReflectiveOperationException {
        for (Object subLevel : sable.subLevels(level)) {
            if (sable.uniqueId(subLevel).equals(id)) {
                return subLevel;
            }
        }
        return null;
    }

    /**
     * Returns the item handler of the first block entity found in the sub-level's loaded chunks;
     * it throws if none has one.
     */
    private IItemHandler storage(Object subLevel) throws ReflectiveOperationException {
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                return blockEntity.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, blockEntity.getBlockPos(), null);
            }
        }
        throw new AssertionError("no storage block");
    }

    /**
     * Waypoint names from the current minimap set; only the size is compared.
     */
    private static List<String> waypoints() {
        return XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList()
                .stream().map(waypoint -> waypoint.getName()).toList();
    }
}
