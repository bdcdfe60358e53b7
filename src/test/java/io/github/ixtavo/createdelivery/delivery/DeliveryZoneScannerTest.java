/*
 * Runs the delivery scanner and the related pickup and expiry code against an in-memory level. The
 * first test assembles a vault holding 64 iron ingots into a marked sub-level inside a contract
 * zone. It then fires one level tick and checks that the contract is gone, that its account was
 * paid 150 and that 24 ingots remain aboard. The second test spawns a 20-bucket water pickup and
 * checks that its three tanks all return the same controller handler. The third test places a P2P
 * request with a waypoint, ticks the host past its end and expects both the zone and the waypoint
 * to be gone.
 */
package io.github.ixtavo.createdelivery.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import dev.ithundxr.createnumismatics.Numismatics;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.contract.ContractBoard;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.HostExample;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;

class DeliveryZoneScannerTest {
    /**
     * Under JUnit's default per-method lifecycle, each test gets its own instance and so a fresh
     * level.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);

    @BeforeAll
    static void setUp() {
        TestConfigs.load();
    }

    @Test
    void markedVaultInZoneDeliversAndPaysTheBankAccount() throws ReflectiveOperationException {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlock(pos, AllBlocks.ITEM_VAULT.defaultBlockState(), Block.UPDATE_ALL);
        IItemHandler vault = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        // Fills the vault's first slot with one full stack of 64 ingots.
        vault.insertItem(0, new ItemStack(Items.IRON_INGOT, 64), false);
        // Assembly moves the vault block out of the world and into the sub-level's plot, so it is
        // read back below through the sub-level's chunks and not at pos.
        Object barge = SableSubLevelAccess.get().assembleMarkedSubLevel(level, pos, List.of(pos), "Barge", false);

        UUID owner = UUID.randomUUID();
        UUID account = UUID.randomUUID();
        DeliveryZonesSavedData zones = DeliveryZonesSavedData.get(level);
        // The zone spans -2..+2 on x and z and -1..+3 on y around pos, so the assembled vault lies
        // inside it. Worked: 64 ingots minus the 40 asked for leaves the 24 checked below, and the
        // 150 is the amount that reaches account.
        zones.addContractZone(pos.offset(-2, -1, -2), pos.offset(2, 3, 2), new DeliveryZonesSavedData.DeliveryContract(owner, pos,
                "test_offer", "Iron run", "minecraft:iron_ingot", 40, 0, 150, 30, 500, 3, 0L, "", account));

        // A single post-tick event is enough to scan the zone, take the cargo and settle the
        // contract.
        DeliveryZoneScanner.onLevelTick(new LevelTickEvent.Post(() -> true, level));

        // A delivered contract zone is removed.
        assertTrue(zones.zones().isEmpty());
        assertEquals(150, Numismatics.BANK.getAccount(account).getBalance());
        int left = 0;
        for (LevelChunk chunk : SableSubLevelAccess.get().loadedChunks(barge)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                // Sums slot 0 of every block entity in the sub-level; the vault is the only one
                // there.
                left += level.getCapability(Capabilities.ItemHandler.BLOCK, blockEntity.getBlockPos(), null).getStackInSlot(0).getCount();
            }
        }
        assertEquals(24, left);
    }

    @Test
    void fluidPickupTankIsRejoinedInsideTheSubLevel() throws ReflectiveOperationException {
        // Asks for 20 buckets of water at (40,64,40); the placement records the id of the
        // sub-level it created.
        MarketPickupSpawner.PickupPlacement placement = MarketPickupSpawner.spawnFluid(level, new BlockPos(40, 64, 40), "Water", Fluids.WATER, 20);
        // That pickup is the only sub-level in this fresh level, so the first entry must be it.
        Object subLevel = SableSubLevelAccess.get().subLevels(level).iterator().next();
        assertEquals(placement.subLevelId(), SableSubLevelAccess.get().uniqueId(subLevel));
        // 20 buckets need 3 tank blocks; after assembly all of them must hand out the one controller tank
        IdentityHashMap<IFluidHandler, Integer> handlers = new IdentityHashMap<>();
        // IdentityHashMap keys on the handler instance rather than equals(), so tanks that share
        // the same controller object fold into a single entry.
        for (LevelChunk chunk : SableSubLevelAccess.get().loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, blockEntity.getBlockPos(), null);
                assertNotNull(handler);
                handlers.merge(handler, 1, Integer::sum);
            }
        }
        assertEquals(1, handlers.size());
        IFluidHandler tank = handlers.keySet().iterator().next();
        assertEquals(3, handlers.get(tank));
        // 20 buckets at 1000 mB each gives 20,000 mB, all held by the one controller.
        assertEquals(20_000, tank.getFluidInTank(0).getAmount());
    }

    @Test
    void overdueP2PRequestExpiresWithItsWaypoint() {
        // This test uses the host's own level, not the field's level.
        HostExample host = TestConfigs.load();
        ServerPlayer owner = host.join("ScanRequester", false, true);
        BlockPos centre = new BlockPos(500, 64, 500);
        DeliveryZonesSavedData zones = DeliveryZonesSavedData.get(host.level);
        // The contract's start time is the current game time, so its end falls a fixed number of
        // ticks from now; the returned zone's id names the waypoint.
        int id = zones.addContractZone(centre.offset(-4, -2, -4), centre.offset(4, 6, 4), new DeliveryZonesSavedData.DeliveryContract(
                owner.getUUID(), centre, "p2p_request_7", "Coal please", "minecraft:coal", 10, 0, 50, 1, 100, 1, host.level.getGameTime())).id();
        // Logging in pushes the owner's delivery waypoints, named "P2P: <title> #<id>".
        ContractBoard.syncDeliveryWaypoints(new PlayerEvent.PlayerLoggedInEvent(owner));
        String name = "P2P: Coal please #" + id;
        List<Waypoint> waypoints = XaeroMinimapSession.getCurrentSession().getWaypointsManager().getCurrentWorld().getCurrentSet().getList();
        // Kept as a reference to the live list, so the check after ticking passes only if the
        // entry is removed from that same list.
        assertTrue(waypoints.stream().anyMatch(waypoint -> waypoint.getName().equals(name)));

        // 1221 host ticks, counting 0 through 1220 inclusive, which the assertions below treat as
        // enough to pass the request's end.
        for (int tick = 0; tick <= 1220; tick++) {
            host.tick();
        }
        assertNull(zones.zoneById(id));
        assertTrue(waypoints.stream().noneMatch(waypoint -> waypoint.getName().equals(name)));
    }
}
