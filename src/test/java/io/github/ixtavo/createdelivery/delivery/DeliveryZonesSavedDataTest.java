/*
 * Fills one level's delivery data with a contract zone, a P2P link, a claimed offer and a pending
 * reward, then saves the data storage. It rebuilds a new level from the saved files and compares
 * the reloaded data with the original, both as fresh NBT and field by field, including the zone id
 * counter.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DeliveryZonesSavedDataTest {
    @Test
    void savedDataSurvivesNbtRoundTrip() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD);
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        UUID owner = UUID.randomUUID();
        // The corners are given high first and low second, and the round trip must keep the zone
        // exactly as stored.
        data.addContractZone(new BlockPos(10, 70, 10), new BlockPos(0, 60, 0), new DeliveryZonesSavedData.DeliveryContract(
                owner, new BlockPos(1, 64, 1), "iron", "Iron run", "minecraft:iron_ingot", 32, 5, 120, 30, 400, 3, 600L));
        data.upsertP2PLink(new DeliveryZonesSavedData.P2PLink(owner, "Alex", "Alex's Link", new BlockPos(5, 64, 5)));
        data.claimOffer(owner, "iron", 2400L);
        data.addPendingReward(owner, 50, "late payout");
        level.getDataStorage().save();

        // The new level reads the files just written, so the loaded data comes from NBT rather
        // than from the cached instance; assertNotSame confirms this.
        ServerLevel reloadedLevel = new ServerLevel(new MinecraftServer(), Level.OVERWORLD, level.getDataStorage().files());
        DeliveryZonesSavedData loaded = DeliveryZonesSavedData.get(reloadedLevel);

        assertNotSame(data, loaded);
        // Serializing both again covers every stored field, including the claim and the reward,
        // which are only partly checked below.
        assertEquals(data.save(new CompoundTag(), server.registryAccess()), loaded.save(new CompoundTag(), server.registryAccess()));
        assertEquals(data.zones(), loaded.zones());
        assertEquals("Alex's Link", loaded.p2pLinksFor(owner).getFirst().name());
        assertTrue(loaded.hasPendingRewards(owner));
        // The id counter is saved too, so a zone added after loading does not reuse id 1.
        assertEquals(2, loaded.addZone(BlockPos.ZERO, new BlockPos(2, 2, 2)).id());
    }
}
