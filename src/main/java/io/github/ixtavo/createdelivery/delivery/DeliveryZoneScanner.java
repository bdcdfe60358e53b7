/*
 * Every 20 server ticks, finds the marked Sable sub-levels whose bounds overlap saved delivery
 * zones. It then either takes contracted items or fluids out of their storage to advance or finish
 * a contract, or watches a market pickup order until its goods are gone, the ship leaves, or the
 * ship disappears. onLevelTick drives everything: it builds per-zone sets of sub-levels inside,
 * records entry changes in DeliveryZonesSavedData, passes each relevant pair to processZone, then
 * checks market orders whose ship is missing or has moved, and finally prunes the active sets. Any
 * contract completion or market close that reports true ends that tick's scan. Storage is reached
 * through Container or NeoForge item and fluid capabilities, with Create multi-block vaults and
 * tanks grouped under one key so they are read once.
 */
package io.github.ixtavo.createdelivery.delivery;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractRank;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class DeliveryZoneScanner {
    /**
     * Game time modulo this picks the ticks that scan; at the standard 20 ticks per second that is
     * one scan per second.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Compared against the block's registry key, so a Create item vault counts as storage before
     * any capability lookup is tried.
     */
    private static final ResourceLocation ITEM_VAULT_ID = ResourceLocation.fromNamespaceAndPath("create", "item_vault");
    /**
     * Compared against the registry key in isFluidTankBlock so a Create fluid tank counts as a
     * tank without needing a fluid capability.
     */
    private static final ResourceLocation CREATE_FLUID_TANK_ID = ResourceLocation.fromNamespaceAndPath("create", "fluid_tank");
    /**
     * Tag keys can name tags that no loaded mod defines; state.is then returns false, so these
     * checks need no mod-presence test.
     */
    private static final TagKey<Block> CREATE_DECO_SHIPPING_CONTAINERS = blockTag("createdeco", "shipping_containers");
    private static final TagKey<Block> VIBRANT_VAULTS = blockTag("create_vibrant_vaults", "vaults");
    /**
     * Market orders accepted fewer than this many ticks ago (5 seconds at 20 TPS) are ignored by
     * closeMissingOrMovedMarketPickup.
     */
    private static final long MARKET_PICKUP_GRACE_TICKS = 100L;
    /**
     * Number of scans in a row, with the pickup position loaded, that a bound sub-level must be
     * absent before its order is closed as destroyed.
     */
    private static final int MISSING_WHILE_LOADED_THRESHOLD = 3;

    private DeliveryZoneScanner() {
    }

    /**
     * Entry point for the post-tick event; does nothing on client levels and on ticks that are not
     * a multiple of SCAN_INTERVAL_TICKS.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        DeliveryZonesSavedData zones = DeliveryZonesSavedData.get(level);
        if (zones.isEmpty()) {
            return;
        }
        // Expiring contracts can remove zones, so emptiness is checked again before paying for the
        // sub-level walk.
        ContractBoard.removeExpiredContracts(level);
        if (zones.isEmpty()) {
            return;
        }

        // A null accessor means Sable sub-levels cannot be read this tick, so the scan is skipped.
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        if (sable == null) {
            return;
        }

        try {
            // Zone id to the ids of marked sub-levels overlapping it this scan; later used for
            // leave detection and for pruning active sets.
            Map<Integer, Set<UUID>> currentlyInside = new LinkedHashMap<>();
            // Holds every sub-level id, marked or not, so the missing-ship check does not mistake
            // an unmarked ship for a destroyed one.
            Set<UUID> existingSubLevels = new HashSet<>();
            for (Object subLevel : sable.subLevels(level)) {
                UUID subLevelId = sable.uniqueId(subLevel);
                existingSubLevels.add(subLevelId);
                // Unmarked sub-levels are never tested against zones and never enter
                // currentlyInside.
                if (!sable.isMarked(subLevel)) {
                    continue;
                }

                AABB bounds = sable.boundingBox(subLevel);
                // Iterates a snapshot because completeContract removes zones and ContractBoard
                // calls may change the list during the loop.
                for (DeliveryZonesSavedData.DeliveryZone zone : List.copyOf(zones.zones())) {
                    boolean inside = zone.intersects(bounds);
                    if (inside) {
                        currentlyInside.computeIfAbsent(zone.id(), ignored -> new HashSet<>()).add(subLevelId);
                    }

                    // The result is used as a state-change flag: with inside true it signals a
                    // fresh arrival, and with inside false the branch below treats it as the ship
                    // having just left.
                    boolean entered = zones.markInside(zone, subLevelId, inside);
                    DeliveryZonesSavedData.MarketOrder marketOrder = zones.marketOrderForZone(zone.id());
                    // A market ship that has just left its pickup zone closes the order as
                    // LEFT_ZONE, and the scan stops for this tick.
                    if (!inside && entered && marketOrder != null && isMarketSubLevel(marketOrder, subLevelId)) {
                        ContractBoard.closeMarketOrderForZone(level, zone.id(), subLevelId, ContractBoard.MarketOrderCloseReason.LEFT_ZONE);
                        return;
                    }

                    // Idle zones are only processed on a fresh entry, which merely logs; zones
                    // with a contract or market order are processed on every scan while the ship
                    // is inside.
                    if (inside && (zone.contract() != null || marketOrder != null || entered)) {
                        boolean completed = processZone(level, zone, subLevel, sable, entered);
                        if (completed) {
                            return;
                        }
                    }
                }
            }
            // Runs after all sub-levels so currentlyInside and existingSubLevels are complete
            // before any market order is judged.
            if (closeMissingOrMovedMarketPickup(level, zones, currentlyInside, existingSubLevels)) {
                return;
            }
            // Reached only when nothing resolved this scan, so an early return leaves the saved
            // active sets as they were until the next scan.
            zones.retainActive(currentlyInside);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Failed to scan Sable sublevels in delivery zones", exception);
        }
    }

    /**
     * Static, not saved, and shared across all levels and ticks; entries are removed whenever the
     * ship is found, its pickup chunk unloads, or its order closes as destroyed.
     */
    private static final Map<UUID, Integer> marketPickupMissedCycles = new HashMap<>();

    /**
     * Checks each bound, out-of-grace market order for a ship that vanished while its pickup area
     * is loaded, or that was inside the pickup zone earlier but is not now (for example after it
     * became unmarked), and closes at most one order per call.
     */
    private static boolean closeMissingOrMovedMarketPickup(
            ServerLevel level,
            DeliveryZonesSavedData zones,
            Map<Integer, Set<UUID>> currentlyInside,
            Set<UUID> existingSubLevels
    ) {
        long gameTime = level.getGameTime();
        for (DeliveryZonesSavedData.MarketOrder order : List.copyOf(zones.marketOrders())) {
            UUID subLevelId = order.subLevelId();
            // An unbound order (zero or null sub-level id) cannot be missing, and a freshly
            // accepted one is still in its grace period.
            if (isZeroUuid(subLevelId) || gameTime - order.acceptedGameTime() < MARKET_PICKUP_GRACE_TICKS) {
                continue;
            }

            // With the pickup position unloaded, an absent ship proves nothing, so its miss count
            // starts over.
            if (!level.isLoaded(order.pickupPos())) {
                marketPickupMissedCycles.remove(subLevelId);
                continue;
            }

            // Example: absent on three loaded scans in a row gives merge results 1, 2, 3; the
            // first two continue and the third closes the order as DESTROYED.
            if (!existingSubLevels.contains(subLevelId)) {
                int missed = marketPickupMissedCycles.merge(subLevelId, 1, Integer::sum);
                if (missed < MISSING_WHILE_LOADED_THRESHOLD) {
                    continue;
                }
                marketPickupMissedCycles.remove(subLevelId);
                return ContractBoard.closeMarketOrderForZone(level, order.pickupZoneId(), subLevelId,
                        ContractBoard.MarketOrderCloseReason.DESTROYED);
            }
            // The ship exists, so any earlier misses no longer count toward the threshold.
            marketPickupMissedCycles.remove(subLevelId);

            // Still inside the pickup zone: nothing to close.
            Set<UUID> insideZone = currentlyInside.get(order.pickupZoneId());
            if (insideZone != null && insideZone.contains(subLevelId)) {
                continue;
            }
            // Only a ship that was recorded as active in this zone can be judged to have left it;
            // one that never arrived is left alone.
            if (!zones.activeSubLevels(order.pickupZoneId()).contains(subLevelId)) {
                continue;
            }

            return ContractBoard.closeMarketOrderForZone(level, order.pickupZoneId(), subLevelId,
                    ContractBoard.MarketOrderCloseReason.LEFT_ZONE);
        }
        return false;
    }

    /**
     * Gives a zone's contract priority over its market order; with neither, a fresh entry is only
     * logged and false is returned.
     */
    private static boolean processZone(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            Object subLevel,
            SableSubLevelAccess sable,
            boolean entered
    ) throws ReflectiveOperationException {
        DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
        if (contract != null) {
            return processContractDelivery(level, zone, subLevel, sable, entered, contract);
        }

        // Read again from saved data rather than passed in, so the order reflects any change made
        // earlier in this scan.
        DeliveryZonesSavedData.MarketOrder marketOrder = DeliveryZonesSavedData.get(level).marketOrderForZone(zone.id());
        if (marketOrder != null) {
            return processMarketPickup(level, zone, subLevel, sable, entered, marketOrder);
        }

        if (!entered) {
            return false;
        }

        String subLevelName = sable.name(subLevel);
        CreateDeliveryRequired.LOGGER.debug("Sub-level '{}' entered delivery zone {} which has no contract or market order", subLevelName, zone.id());
        return false;
    }

    /**
     * Returns true only when completeContract succeeds; partial deliveries persist progress and
     * return false so the ship keeps being processed on later scans.
     */
    private static boolean processContractDelivery(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            Object subLevel,
            SableSubLevelAccess sable,
            boolean entered,
            DeliveryZonesSavedData.DeliveryContract contract
    ) throws ReflectiveOperationException {
        String subLevelName = sable.name(subLevel);
        // The arrival message is sent once per entry, while the checks below repeat on every scan.
        if (entered) {
            notifyPlayer(level, contract.owner(), Component.translatable(
                    "createdeliveryrequired.delivery_zone.entered",
                    subLevelName,
                    zone.id()
            ));
        }

        // Fluid contracts use their own tank-count minimum and bucket-based delivery instead of
        // the storage-block rules below.
        if (ContractBoard.isFluidTradeId(contract.requestedItemId())) {
            // Negative config values clamp to 0, and 0 turns the tank-count requirement off.
            int minimumFluidTankBlockCount = Math.max(0, Config.MINIMUM_DELIVERY_FLUID_TANK_BLOCK_COUNT.get());
            if (minimumFluidTankBlockCount > 0) {
                int fluidTankBlockCount = countFluidTankBlocks(subLevel, sable);
                if (fluidTankBlockCount < minimumFluidTankBlockCount) {
                    // Missing-requirement messages are only sent on entry, so a ship waiting in
                    // the zone is not messaged every second.
                    if (entered) {
                        notifyPlayer(level, contract.owner(), Component.translatable(
                                "createdeliveryrequired.contract.delivery_fluid_tanks_missing",
                                contract.title(),
                                minimumFluidTankBlockCount,
                                fluidTankBlockCount
                        ));
                    }
                    return false;
                }
            }
            return processFluidContractDelivery(level, zone, subLevel, sable, entered, contract, subLevelName);
        }

        // Same clamping as for fluid tanks: 0 or less disables the storage-block minimum.
        int minimumStorageBlockCount = Math.max(0, Config.MINIMUM_DELIVERY_STORAGE_BLOCK_COUNT.get());
        if (minimumStorageBlockCount > 0) {
            int storageBlockCount = countStorageBlocks(subLevel, sable);
            if (storageBlockCount < minimumStorageBlockCount) {
                if (entered) {
                    notifyPlayer(level, contract.owner(), Component.translatable(
                            "createdeliveryrequired.contract.delivery_storage_blocks_missing",
                            contract.title(),
                            minimumStorageBlockCount,
                            storageBlockCount
                    ));
                }
                return false;
            }
        }

        ResourceLocation requestedId = ResourceLocation.parse(contract.requestedItemId());
        Item requestedItem = BuiltInRegistries.ITEM.get(requestedId);
        // A contract already met needs no extraction and is completed at once.
        int remaining = Math.max(0, contract.requestedCount() - contract.deliveredCount());
        if (remaining <= 0) {
            return completeContract(level, zone, contract);
        }
        // Extraction removes the items from the ship's storage immediately and reports how many
        // were taken, at most remaining.
        int extractedCount = extractDeliverables(subLevel, sable, requestedItem, remaining);

        if (extractedCount <= 0) {
            if (entered) {
                notifyPlayer(level, contract.owner(), Component.translatable(
                        "createdeliveryrequired.contract.delivery_missing",
                        contract.title(),
                        remaining,
                        requestedItem.getDefaultInstance().getHoverName()
                ));
            }
            return false;
        }

        // Example: requested 64, already delivered 40, extracted 24 gives 64, which reaches the
        // request and completes; the min caps any overshoot.
        int deliveredCount = Math.min(contract.requestedCount(), contract.deliveredCount() + extractedCount);
        // Progress is saved before the message so a later partial scan builds on the new count.
        DeliveryZonesSavedData.get(level).updateContractProgress(zone.id(), deliveredCount);
        if (deliveredCount < contract.requestedCount()) {
            notifyPlayer(level, contract.owner(), Component.translatable(
                    "createdeliveryrequired.contract.delivery_progressed",
                    contract.title(),
                    deliveredCount,
                    contract.requestedCount(),
                    requestedItem.getDefaultInstance().getHoverName()
            ));
            return false;
        }

        // contract still holds the old count, so an updated copy carries the final total into
        // payout and XP.
        return completeContract(level, zone, contract.withDeliveredCount(deliveredCount));
    }

    private static boolean processFluidContractDelivery(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            Object subLevel,
            SableSubLevelAccess sable,
            boolean entered,
            DeliveryZonesSavedData.DeliveryContract contract,
            String subLevelName
    ) throws ReflectiveOperationException {
        // The trade id becomes a one-bucket stack used as the template for matching and draining.
        FluidStack requestedStack = ContractBoard.fluidStackFromTradeId(contract.requestedItemId(), FluidType.BUCKET_VOLUME);
        // An unresolvable fluid id makes no progress and sends no message; it is retried on every
        // scan.
        if (requestedStack.isEmpty()) {
            return false;
        }
        // Fluid contracts count requested and delivered amounts in whole buckets.
        int remainingBuckets = Math.max(0, contract.requestedCount() - contract.deliveredCount());
        if (remainingBuckets <= 0) {
            return completeContract(level, zone, contract);
        }

        int extractedBuckets = extractFluidDeliverables(subLevel, sable, requestedStack, remainingBuckets);
        if (extractedBuckets <= 0) {
            if (entered) {
                notifyPlayer(level, contract.owner(), Component.translatable(
                        "createdeliveryrequired.contract.delivery_missing",
                        contract.title(),
                        remainingBuckets,
                        requestedStack.getHoverName()
                ));
            }
            return false;
        }

        // Example: requested 10 buckets, delivered 7, drained 3 gives 10 and completes; with 2
        // drained it saves 9 and reports progress.
        int deliveredCount = Math.min(contract.requestedCount(), contract.deliveredCount() + extractedBuckets);
        DeliveryZonesSavedData.get(level).updateContractProgress(zone.id(), deliveredCount);
        if (deliveredCount < contract.requestedCount()) {
            notifyPlayer(level, contract.owner(), Component.translatable(
                    "createdeliveryrequired.contract.delivery_progressed",
                    contract.title(),
                    deliveredCount,
                    contract.requestedCount(),
                    requestedStack.getHoverName()
            ));
            return false;
        }

        return completeContract(level, zone, contract.withDeliveredCount(deliveredCount));
    }

    /**
     * Market pickups are read-only: the ship's contents are counted, never taken, and the order
     * closes as PICKED_UP once none of the goods remain or the traded item cannot be resolved.
     */
    private static boolean processMarketPickup(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            Object subLevel,
            SableSubLevelAccess sable,
            boolean entered,
            DeliveryZonesSavedData.MarketOrder order
    ) throws ReflectiveOperationException {
        UUID subLevelId = sable.uniqueId(subLevel);
        // An order bound to another ship ignores this one; an unbound order accepts any ship.
        if (!isMarketSubLevel(order, subLevelId)) {
            return false;
        }

        String subLevelName = sable.name(subLevel);
        if (entered) {
            notifyPlayer(level, order.owner(), Component.translatable(
                    "createdeliveryrequired.market.pickup_entered",
                    order.title(),
                    subLevelName,
                    zone.id()
            ));
        }

        if (ContractBoard.isFluidTradeId(order.itemId())) {
            FluidStack requestedStack = ContractBoard.fluidStackFromTradeId(order.itemId(), FluidType.BUCKET_VOLUME);
            if (requestedStack.isEmpty()) {
                return ContractBoard.closeMarketOrderForZone(level, zone.id(), subLevelId, ContractBoard.MarketOrderCloseReason.PICKED_UP);
            }
            // Integer division leaves whole buckets only, so 1500 mB counts as 1 and 999 mB counts
            // as 0, which closes the order as picked up.
            int remainingBuckets = scanFluidAmount(subLevel, sable, requestedStack) / FluidType.BUCKET_VOLUME;
            if (remainingBuckets <= 0) {
                return ContractBoard.closeMarketOrderForZone(level, zone.id(), subLevelId, ContractBoard.MarketOrderCloseReason.PICKED_UP);
            }
            if (entered) {
                notifyPlayer(level, order.owner(), Component.translatable(
                        "createdeliveryrequired.market.pickup_waiting",
                        order.title(),
                        remainingBuckets,
                        requestedStack.getHoverName()
                ));
            }
            return false;
        }

        Item requestedItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(order.itemId()));
        // An item id that resolves to air cannot be counted, so the order is closed rather than
        // left waiting forever.
        if (requestedItem == Items.AIR) {
            return ContractBoard.closeMarketOrderForZone(level, zone.id(), subLevelId, ContractBoard.MarketOrderCloseReason.PICKED_UP);
        }

        Map<Item, Integer> contents = scanContents(subLevel, sable);
        // Counts every loaded storage on the ship, so the goods may sit in any container on board.
        int remaining = contents.getOrDefault(requestedItem, 0);
        if (remaining <= 0) {
            return ContractBoard.closeMarketOrderForZone(level, zone.id(), subLevelId, ContractBoard.MarketOrderCloseReason.PICKED_UP);
        }

        if (entered) {
            notifyPlayer(level, order.owner(), Component.translatable(
                    "createdeliveryrequired.market.pickup_waiting",
                    order.title(),
                    remaining,
                    requestedItem.getDefaultInstance().getHoverName()
            ));
        }
        return false;
    }

    /**
     * Two contract kinds are handed to ContractBoard with their result returned; every other
     * contract is paid, credited with XP, has its zone and waypoint removed, records demand
     * supply, and returns true.
     */
    private static boolean completeContract(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            DeliveryZonesSavedData.DeliveryContract contract
    ) {
        if (ContractBoard.isPlayerMarketSupplyContract(contract.offerId())) {
            return ContractBoard.completePlayerMarketSupply(level, zone, contract);
        }
        if (ContractBoard.isP2PRequestContract(contract.offerId())) {
            return ContractBoard.completeP2PRequestDelivery(level, zone, contract);
        }
        // The payout result only decides which completion message key is sent.
        boolean paidToTarget = DeliveryPayout.pay(level, contract);
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        // XP is computed from the current game time before the zone is removed, so time left
        // counts at the moment of completion.
        data.recordSuccessfulDelivery(contract.owner(), deliveryXp(contract, level.getGameTime()));
        data.removeZone(zone.id());
        ContractBoard.removeContractWaypoint(level, zone, contract);
        // Contracts with no demand id, null or empty, skip supply recording.
        String demandId = contract.demandId();
        if (demandId != null && !demandId.isEmpty()) {
            data.recordSupply(demandId, contract.owner(), contract.requestedCount());
        }
        notifyPlayer(level, contract.owner(), Component.translatable(
                paidToTarget ? "createdeliveryrequired.contract.completed" : "createdeliveryrequired.contract.completed_dropped",
                contract.title(),
                contract.rewardSpurs()
        ));
        return true;
    }

    /**
     * Offline players are skipped without error; the message is not queued.
     */
    private static void notifyPlayer(ServerLevel level, UUID playerId, Component message) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(message);
        }
    }

    private static int deliveryXp(DeliveryZonesSavedData.DeliveryContract contract, long gameTime) {
        int remainingSeconds = remainingSeconds(contract, gameTime);
        // Uses the larger of requested and delivered, so XP is based on at least the full
        // requested amount.
        int deliveredItems = Math.max(contract.requestedCount(), contract.deliveredCount());
        int rating = ContractRank.clampRating(contract.rating());
        return ContractRank.completionXp(rating, contract.deliveryDistanceBlocks(), remainingSeconds, deliveredItems);
    }

    /**
     * Rounds the remaining ticks up to whole seconds and returns 0 when there is no limit or no
     * accept time.
     */
    private static int remainingSeconds(DeliveryZonesSavedData.DeliveryContract contract, long gameTime) {
        if (contract.acceptedGameTime() >= 0L && contract.timeLimitMinutes() > 0) {
            // Example: accepted at 1000 with a 5-minute limit gives 1000 + 5 * 60 * 20 = 7000; at
            // tick 6990 the result is (10 + 19) / 20 = 1 second, and at 7000 or later it is 0.
            long expiresAt = contract.acceptedGameTime() + contract.timeLimitMinutes() * 60L * 20L;
            return (int) Math.max(0L, (expiresAt - gameTime + 19L) / 20L);
        }
        return 0;
    }

    private static boolean isMarketSubLevel(DeliveryZonesSavedData.MarketOrder order, UUID subLevelId) {
        UUID orderSubLevelId = order.subLevelId();
        // A zero or null order id matches any sub-level, so unbound orders bind to whatever ship
        // is processed.
        return isZeroUuid(orderSubLevelId) || orderSubLevelId.equals(subLevelId);
    }

    private static boolean isZeroUuid(UUID uuid) {
        // Null is treated the same as the all-zero id.
        return uuid == null || uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L;
    }

    /**
     * Counts block entities in the sub-level's loaded chunks; each block entity counts separately,
     * without the grouping used for extraction.
     */
    private static int countStorageBlocks(Object subLevel, SableSubLevelAccess sable) throws ReflectiveOperationException {
        int count = 0;
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (isStorageBlock(blockEntity)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Known vault and shipping-container blocks count regardless of contents; otherwise any
     * Container or item capability with at least one slot counts.
     */
    private static boolean isStorageBlock(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (ITEM_VAULT_ID.equals(blockId) || state.is(CREATE_DECO_SHIPPING_CONTAINERS) || state.is(VIBRANT_VAULTS)) {
            return true;
        }
        if (blockEntity instanceof Container container) {
            return container.getContainerSize() > 0;
        }

        IItemHandler handler = itemHandler(blockEntity);
        return handler != null && handler.getSlots() > 0;
    }

    private static int countFluidTankBlocks(Object subLevel, SableSubLevelAccess sable) throws ReflectiveOperationException {
        int count = 0;
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (isFluidTankBlock(blockEntity)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Create tanks and any tfmg block whose path ends in "_fluid_tank" count by id; otherwise any
     * block with a fluid capability exposing at least one tank counts.
     */
    private static boolean isFluidTankBlock(BlockEntity blockEntity) {
        BlockState state = blockEntity.getBlockState();
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (CREATE_FLUID_TANK_ID.equals(blockId) || ("tfmg".equals(blockId.getNamespace()) && blockId.getPath().endsWith("_fluid_tank"))) {
            return true;
        }

        IFluidHandler handler = fluidHandler(blockEntity);
        return handler != null && handler.getTanks() > 0;
    }

    private static TagKey<Block> blockTag(String namespace, String path) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    /**
     * Takes up to maxCount of requestedItem from the ship. Containers are drained directly on
     * every visit, while other block entities go through their item capability only once per
     * itemHandlerKey, so a multi-block vault's shared handler is not drained twice.
     */
    private static int extractDeliverables(
            Object subLevel,
            SableSubLevelAccess sable,
            Item requestedItem,
            int maxCount
    ) throws ReflectiveOperationException {
        int extracted = 0;
        Set<String> scannedItemHandlers = new HashSet<>();
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                // Checked before each block entity so the loop stops as soon as the request is
                // filled.
                if (extracted >= maxCount) {
                    return extracted;
                }

                if (blockEntity instanceof Container container) {
                    extracted += extractContainer(container, requestedItem, maxCount - extracted);
                    continue;
                }
                if (scannedItemHandlers.add(itemHandlerKey(blockEntity))) {
                    extracted += extractItemHandler(blockEntity, requestedItem, maxCount - extracted);
                }
            }
        }
        return extracted;
    }

    /**
     * Works in millibuckets against maxBuckets * 1000 and returns whole buckets; for example, 3
     * buckets caps draining at 3000 mB.
     */
    private static int extractFluidDeliverables(
            Object subLevel,
            SableSubLevelAccess sable,
            FluidStack requestedStack,
            int maxBuckets
    ) throws ReflectiveOperationException {
        int extractedAmount = 0;
        int maxAmount = maxBuckets * FluidType.BUCKET_VOLUME;
        Set<String> scannedFluidHandlers = new HashSet<>();
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (extractedAmount >= maxAmount) {
                    return extractedAmount / FluidType.BUCKET_VOLUME;
                }

                // Reuses the item-handler key so all blocks of one Create tank are drained through
                // their shared handler only once.
                if (scannedFluidHandlers.add(itemHandlerKey(blockEntity))) {
                    extractedAmount += extractFluidHandler(blockEntity, requestedStack, maxAmount - extractedAmount);
                }
            }
        }
        return extractedAmount / FluidType.BUCKET_VOLUME;
    }

    /**
     * Drains exactly one bucket per step, simulating first and then executing, and stops at the
     * first step that cannot supply a full matching bucket, so partial buckets stay in the tank.
     */
    private static int extractFluidHandler(BlockEntity blockEntity, FluidStack requestedStack, int maxAmount) {
        IFluidHandler handler = fluidHandler(blockEntity);
        if (handler == null) {
            return 0;
        }

        int extracted = 0;
        while (extracted + FluidType.BUCKET_VOLUME <= maxAmount) {
            FluidStack request = requestedStack.copyWithAmount(FluidType.BUCKET_VOLUME);
            FluidStack simulated = handler.drain(request, IFluidHandler.FluidAction.SIMULATE);
            // The simulated drain must return the same fluid and components and at least a full
            // bucket, or nothing is drained.
            if (!matchesFluidStack(simulated, request)) {
                break;
            }

            FluidStack drained = handler.drain(request, IFluidHandler.FluidAction.EXECUTE);
            if (!matchesFluidStack(drained, request)) {
                break;
            }
            extracted += FluidType.BUCKET_VOLUME;
        }
        return extracted;
    }

    /**
     * Shrinks matching stacks in place, replaces emptied slots with ItemStack.EMPTY, and marks the
     * container changed once if anything was taken.
     */
    private static int extractContainer(Container container, Item requestedItem, int maxCount) {
        int extracted = 0;
        for (int slot = 0; slot < container.getContainerSize() && extracted < maxCount; slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || stack.getItem() != requestedItem) {
                continue;
            }

            // Example: a slot of 40 with 25 still needed takes 25 and leaves 15.
            int taken = Math.min(stack.getCount(), maxCount - extracted);
            stack.shrink(taken);
            if (stack.isEmpty()) {
                container.setItem(slot, ItemStack.EMPTY);
            }
            extracted += taken;
        }

        if (extracted > 0) {
            container.setChanged();
        }
        return extracted;
    }

    /**
     * Extracts for real (simulate false) and counts only returned stacks of the requested item, so
     * a refused extraction adds nothing.
     */
    private static int extractItemHandler(BlockEntity blockEntity, Item requestedItem, int maxCount) {
        IItemHandler handler = itemHandler(blockEntity);
        if (handler == null) {
            return 0;
        }

        int extracted = 0;
        for (int slot = 0; slot < handler.getSlots() && extracted < maxCount; slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty() || stack.getItem() != requestedItem) {
                continue;
            }

            ItemStack taken = handler.extractItem(slot, maxCount - extracted, false);
            if (!taken.isEmpty() && taken.getItem() == requestedItem) {
                extracted += taken.getCount();
            }
        }
        return extracted;
    }

    /**
     * Totals every item on the ship by type without changing anything, using the same Container
     * and capability grouping as extraction.
     */
    private static Map<Item, Integer> scanContents(
            Object subLevel,
            SableSubLevelAccess sable
    ) throws ReflectiveOperationException {
        Map<Item, Integer> contents = new LinkedHashMap<>();
        Set<String> scannedItemHandlers = new HashSet<>();
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof Container container) {
                    scanContainer(container, contents);
                } else if (scannedItemHandlers.add(itemHandlerKey(blockEntity))) {
                    scanItemHandler(blockEntity, contents);
                }
            }
        }
        return contents;
    }

    private static void scanContainer(Container container, Map<Item, Integer> contents) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                contents.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
    }

    /**
     * Create vault and tank block entities are keyed by class plus the string form of their
     * controller, so every block of one multi-block shares a key; other blocks, or a failed
     * controller call, fall back to class plus position.
     */
    private static String itemHandlerKey(BlockEntity blockEntity) {
        if ("com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity".equals(blockEntity.getClass().getName())
                || "com.simibubi.create.content.fluids.tank.FluidTankBlockEntity".equals(blockEntity.getClass().getName())) {
            try {
                Object controller = blockEntity.getClass().getMethod("getController").invoke(blockEntity);
                return blockEntity.getClass().getName() + "@" + controller;
            } catch (ReflectiveOperationException ignored) {
                // Fall back to the local block entity position.
            }
        }
        return blockEntity.getClass().getName() + "@" + blockEntity.getBlockPos();
    }

    /**
     * Adds every non-empty slot of the block's item capability into contents, merging counts for
     * items already seen.
     */
    private static void scanItemHandler(BlockEntity blockEntity, Map<Item, Integer> contents) {
        IItemHandler handler = itemHandler(blockEntity);
        if (handler == null) {
            return;
        }

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                contents.merge(stack.getItem(), stack.getCount(), Integer::sum);
            }
        }
    }

    /**
     * Returns the total millibuckets of the matching fluid across the ship, each grouped handler
     * read once.
     */
    private static int scanFluidAmount(Object subLevel, SableSubLevelAccess sable, FluidStack fluidStack) throws ReflectiveOperationException {
        int amount = 0;
        Set<String> scannedFluidHandlers = new HashSet<>();
        for (LevelChunk chunk : sable.loadedChunks(subLevel)) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (scannedFluidHandlers.add(itemHandlerKey(blockEntity))) {
                    amount += scanFluidHandler(blockEntity, fluidStack);
                }
            }
        }
        return amount;
    }

    /**
     * Only tanks holding at least one bucket of the matching fluid count, and then their whole
     * amount is added; a tank with 500 mB of it adds nothing.
     */
    private static int scanFluidHandler(BlockEntity blockEntity, FluidStack fluidStack) {
        IFluidHandler handler = fluidHandler(blockEntity);
        if (handler == null) {
            return 0;
        }

        int amount = 0;
        for (int tank = 0; tank < handler.getTanks(); tank++) {
            FluidStack stack = handler.getFluidInTank(tank);
            if (matchesFluidStack(stack, fluidStack.copyWithAmount(FluidType.BUCKET_VOLUME))) {
                amount += stack.getAmount();
            }
        }
        return amount;
    }

    /**
     * Requires a non-empty stack of at least the expected amount with the same fluid and
     * components.
     */
    private static boolean matchesFluidStack(FluidStack actual, FluidStack expected) {
        return !actual.isEmpty()
                && actual.getAmount() >= expected.getAmount()
                && FluidStack.isSameFluidSameComponents(actual, expected);
    }

    /**
     * Tries the side-less capability first, then each direction in order, and returns the first
     * handler found, or null if the block entity has no level.
     */
    private static IItemHandler itemHandler(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return null;
        }

        IItemHandler handler = level.getCapability(
                Capabilities.ItemHandler.BLOCK,
                blockEntity.getBlockPos(),
                blockEntity.getBlockState(),
                blockEntity,
                null
        );
        if (handler != null) {
            return handler;
        }
        for (Direction direction : Direction.values()) {
            handler = level.getCapability(
                    Capabilities.ItemHandler.BLOCK,
                    blockEntity.getBlockPos(),
                    blockEntity.getBlockState(),
                    blockEntity,
                    direction
            );
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Same lookup order as itemHandler, for the fluid capability.
     */
    private static IFluidHandler fluidHandler(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return null;
        }

        IFluidHandler handler = level.getCapability(
                Capabilities.FluidHandler.BLOCK,
                blockEntity.getBlockPos(),
                blockEntity.getBlockState(),
                blockEntity,
                null
        );
        if (handler != null) {
            return handler;
        }
        for (Direction direction : Direction.values()) {
            handler = level.getCapability(
                    Capabilities.FluidHandler.BLOCK,
                    blockEntity.getBlockPos(),
                    blockEntity.getBlockState(),
                    blockEntity,
                    direction
            );
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }
}
