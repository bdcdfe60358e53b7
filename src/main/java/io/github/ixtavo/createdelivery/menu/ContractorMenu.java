/*
 * Container menu behind the contractor, market and point-to-point terminal boards. It holds a bank
 * card slot and a clipboard slot on the block, the player's 36 inventory slots, and 55 integer
 * data slots. On the server each data slot getter asks ContractBoard, the saved zone data or the
 * card's bank account; on the client the matching setter stores the value into the fields and
 * arrays that the public accessors read. Richer state (offers, active contract snapshots, demand
 * figures, P2P listings, requests, links and server settings) goes out in one
 * ClientboundContractorStatePayload from sendStatePacket, and the apply methods replace the
 * client-side copies with its parts. The BoardMode chosen at construction picks which
 * ContractBoard queries run, which block keeps the menu valid, and what a menu button press
 * accepts.
 */
package io.github.ixtavo.createdelivery.menu;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractOffer;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.delivery.MarketPickupSpawner;
import io.github.ixtavo.createdelivery.network.ClientboundContractorStatePayload;
import io.github.ixtavo.createdelivery.registry.ModBlocks;
import io.github.ixtavo.createdelivery.registry.ModMenus;
import io.github.ixtavo.createdelivery.util.NumismaticsBankAccess;
import io.github.ixtavo.createdelivery.util.NumismaticsItemPredicates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class ContractorMenu extends AbstractContainerMenu {

    /**
     * Menu slot indices. The constructor adds the bank card slot first and the clipboard slot
     * second, so these match the positions in this.slots that quickMoveStack checks.
     */
    public static final int BANK_CARD_SLOT = 0;
    public static final int CLIPBOARD_SLOT = 1;
    /**
     * Upper bound on active contracts carried through data slots. Each takes
     * ACTIVE_CONTRACT_FIELD_COUNT slots, so 6 × 8 = 48 of the menu's data slots.
     */
    public static final int MAX_SYNCED_TAKEN_CONTRACTS = 6;

    /**
     * Integer fields per active contract, matching field cases 0 to 7 in serverActiveContractValue
     * and setClientActiveContractValue.
     */
    private static final int ACTIVE_CONTRACT_FIELD_COUNT = 8;

    /**
     * Registry key that isClipboard compares against, so the check goes by item id rather than by
     * item class.
     */
    private static final ResourceLocation CLIPBOARD_ITEM =
            ResourceLocation.fromNamespaceAndPath("create", "clipboard");

    /**
     * Split factor for the balance: the low part is balance % 0x8000 (0 to 32767) and the high
     * part is balance / 0x8000, each sent in its own data slot.
     */
    private static final int BALANCE_SYNC_BASE = 0x8000;
    /**
     * The player inventory occupies menu slots from index 2: 27 main slots, then 9 hotbar slots
     * ending before 38. HOTBAR_END is used as the exclusive end for moveItemStackTo.
     */
    private static final int PLAYER_INVENTORY_START = 2;
    private static final int PLAYER_INVENTORY_END = 29;
    private static final int HOTBAR_END = 38;

    /**
     * Bound to the board's position, so stillValid can check the block type there and the player's
     * distance to it.
     */
    private final ContainerLevelAccess access;
    private final BlockPos contractorPos;
    private final BoardMode mode;
    /**
     * Either the block entity's own container or a one-slot SimpleContainer when no
     * ContractorBlockEntity sits at the position.
     */
    private final Container bankCardContainer;
    private final Container clipboardContainer;
    /**
     * The viewing player. Its level decides whether getters read live server data or the cached
     * client fields, and its UUID keys the per-player ContractBoard and rank queries.
     */
    private final Player player;

    /**
     * Client-side halves of the synced balance. They stay -1 until the first sync and whenever the
     * server cannot read a card balance; bankCardBalance then reports -1.
     */
    private int bankCardBalanceLow = -1;
    private int bankCardBalanceHigh = -1;
    private int takenContractCount;
    /**
     * Bit i set means offer i cannot be taken; isOfferAvailable reads it.
     */
    private int unavailableOfferMask;
    private int rankIndex;
    private int rankProgress;
    /**
     * Client default until the rank data slots arrive: the XP needed from rank 0.
     */
    private int rankProgressTarget = ContractRank.nextRankXp(0);
    /**
     * Starts at 9, so the first broadcastChanges raises it to 10 and sends a state packet at once.
     * After that a packet goes out on every tenth call.
     */
    private int broadcastThrottle = 9;
    /**
     * Keyed by the offer's position in syncedOffers, taken from the DemandEntry index that
     * sendStatePacket writes.
     */
    private final Map<Integer, ClientboundContractorStatePayload.DemandEntry> demandByOfferIndex = new HashMap<>();
    private List<ContractOffer> syncedOffers = List.of();
    /**
     * Set once any snapshot list has been applied. From then on activeContracts returns
     * syncedActiveContracts instead of rebuilding from the data-slot arrays.
     */
    private boolean receivedActiveContractSnapshots;
    private List<ActiveContractView> syncedActiveContracts = List.of();
    private List<ContractBoard.PlayerMarketListingView> playerMarketListings = List.of();
    private List<ContractBoard.P2PRequestView> p2pRequests = List.of();
    private List<ContractBoard.P2PLinkView> p2pLinks = List.of();
    /**
     * Starts from defaults so the refresh and payload accessors have values before the first
     * payload arrives.
     */
    private ClientboundContractorStatePayload.ServerSettings serverSettings =
            ClientboundContractorStatePayload.ServerSettings.defaults();

    /**
     * Client copies of each active contract field, one array per field, indexed by contract slot 0
     * to 5. The string arrays are filled only from snapshots, since data slots carry ints.
     */
    private final int[] activeZoneIds = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeOfferIndices = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final String[] activeOfferIds = new String[MAX_SYNCED_TAKEN_CONTRACTS];
    private final String[] activeTitles = new String[MAX_SYNCED_TAKEN_CONTRACTS];
    private final String[] activeRequestedItemIds = new String[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeRequestedCounts = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeDeliveredCounts = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeRewardSpurs = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeRemainingSeconds = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeTimeLimitSeconds = new int[MAX_SYNCED_TAKEN_CONTRACTS];
    private final int[] activeRatings = new int[MAX_SYNCED_TAKEN_CONTRACTS];

    /**
     * Resolves both containers from whatever block entity is at the position and always opens in
     * CONTRACTOR mode.
     */
    public ContractorMenu(int containerId, Inventory playerInventory, BlockPos contractorPos) {
        this(containerId, playerInventory, contractorPos,
                findBankCardContainer(playerInventory, contractorPos),
                findClipboardContainer(playerInventory, contractorPos),
                BoardMode.CONTRACTOR);
    }

    public ContractorMenu(int containerId, Inventory playerInventory, BlockPos contractorPos,
                          ContractorBlockEntity blockEntity) {
        this(containerId, playerInventory, contractorPos, blockEntity, BoardMode.CONTRACTOR);
    }

    /**
     * Takes both containers straight from a block entity the caller already holds.
     */
    public ContractorMenu(int containerId, Inventory playerInventory, BlockPos contractorPos,
                          ContractorBlockEntity blockEntity, BoardMode mode) {
        this(containerId, playerInventory, contractorPos,
                blockEntity.bankCardContainer(),
                blockEntity.clipboardContainer(),
                mode);
    }

    /**
     * Zone id, offer index and remaining seconds start at -1, and the strings start at "", so an
     * unfilled contract slot reads as absent. activeContracts skips every entry whose zone id is
     * negative.
     */
    private ContractorMenu(int containerId, Inventory playerInventory, BlockPos contractorPos,
                           Container bankCardContainer, Container clipboardContainer,
                           BoardMode mode) {
        super(ModMenus.CONTRACTOR.get(), containerId);
        this.contractorPos = contractorPos;
        this.mode = mode;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), contractorPos);
        this.bankCardContainer = bankCardContainer;
        this.clipboardContainer = clipboardContainer;
        this.player = playerInventory.player;
        Arrays.fill(this.activeZoneIds, -1);
        Arrays.fill(this.activeOfferIndices, -1);
        Arrays.fill(this.activeOfferIds, "");
        Arrays.fill(this.activeTitles, "");
        Arrays.fill(this.activeRequestedItemIds, "");
        Arrays.fill(this.activeRemainingSeconds, -1);

        // Bank card slot sits below the clipboard slot in the right-hand column.
        addSlot(new BankCardSlot(bankCardContainer, 0, ContractorMenuLayout.BANK_CARD_SLOT_X, ContractorMenuLayout.BANK_CARD_SLOT_Y));
        // This order keeps the bank card at index 0 and the clipboard at index 1. The player
        // inventory then takes 2 to 37, and data slots are registered last.
        addSlot(new ClipboardSlot(clipboardContainer, 0, ContractorMenuLayout.CLIPBOARD_SLOT_X, ContractorMenuLayout.CLIPBOARD_SLOT_Y));

        addPlayerInventory(playerInventory);
        addContractorDataSlots();
    }

    /**
     * Client-side factory. The buffer must hold the block position followed by the BoardMode enum,
     * in that order.
     */
    public static ContractorMenu fromNetwork(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        BoardMode mode = buffer.readEnum(BoardMode.class);
        return new ContractorMenu(containerId, playerInventory, pos,
                findBankCardContainer(playerInventory, pos),
                findClipboardContainer(playerInventory, pos),
                mode);
    }

    public BlockPos contractorPos() {
        return contractorPos;
    }

    public BoardMode mode() {
        return mode;
    }

    public boolean isMarket() {
        return mode == BoardMode.MARKET;
    }

    public boolean isP2PTerminal() {
        return mode == BoardMode.P2P_TERMINAL;
    }

    public Container bankCardContainer() {
        return bankCardContainer;
    }

    public Container clipboardContainer() {
        return clipboardContainer;
    }

    /**
     * Rebuilds the balance as high × 0x8000 + low; for example, high 3 and low 1696 give 3 × 32768
     * + 1696 = 100000. If either half is still -1, the balance is reported as unknown with -1.
     */
    public int bankCardBalance() {
        if (bankCardBalanceLow < 0 || bankCardBalanceHigh < 0) {
            return -1;
        }
        return bankCardBalanceHigh * BALANCE_SYNC_BASE + bankCardBalanceLow;
    }

    public int takenContractCount() {
        return takenContractCount;
    }

    /**
     * Passed through clampRankIndex, so even the field's initial value reaches callers as a valid
     * rank index.
     */
    public int rankIndex() {
        return ContractRank.clampRankIndex(rankIndex);
    }

    /**
     * Kept between 0 and the target; for example, progress 150 against a target of 100 reads as
     * 100.
     */
    public int rankProgress() {
        return Math.clamp(this.rankProgress, 0, this.rankProgressTarget());
    }

    /**
     * Never below 1, so a progress ratio built on it never divides by zero.
     */
    public int rankProgressTarget() {
        return Math.max(1, this.rankProgressTarget);
    }

    /**
     * An offer with no entry in the last demand list reports 0 total and 0 supplied.
     */
    public int demandTotal(int offerIndex) {
        var entry = demandByOfferIndex.get(offerIndex);
        return entry != null ? entry.totalDemand() : 0;
    }

    public int demandSupplied(int offerIndex) {
        var entry = demandByOfferIndex.get(offerIndex);
        return entry != null ? entry.suppliedSoFar() : 0;
    }

    /**
     * Replaces rather than merges, so offers missing from the newest list lose their figures. If
     * an offer index repeats, the last entry wins.
     */
    public void applyDemandEntries(List<ClientboundContractorStatePayload.DemandEntry> entries) {
        demandByOfferIndex.clear();
        for (var entry : entries) {
            demandByOfferIndex.put(entry.offerIndex(), entry);
        }
    }

    public List<ContractOffer> syncedOffers() {
        return syncedOffers;
    }

    public List<ContractBoard.PlayerMarketListingView> playerMarketListings() {
        return playerMarketListings;
    }

    public List<ContractBoard.P2PRequestView> p2pRequests() {
        return p2pRequests;
    }

    public List<ContractBoard.P2PLinkView> p2pLinks() {
        return p2pLinks;
    }

    /**
     * Converts each wire offer back to a ContractOffer in the same order, so list positions line
     * up with demand entries and button ids.
     */
    public void applyClientOffers(List<ContractBoard.SyncedOffer> offers) {
        syncedOffers = offers.stream().map(ContractBoard.SyncedOffer::toOffer).toList();
    }

    /**
     * List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not reach
     * the menu; the same holds for requests and links below.
     */
    public void applyPlayerMarketListings(List<ContractBoard.PlayerMarketListingView> listings) {
        playerMarketListings = List.copyOf(listings);
    }

    public void applyP2PRequests(List<ContractBoard.P2PRequestView> requests) {
        p2pRequests = List.copyOf(requests);
    }

    public void applyP2PLinks(List<ContractBoard.P2PLinkView> links) {
        p2pLinks = List.copyOf(links);
    }

    /**
     * A null value falls back to defaults rather than leaving the field null.
     */
    public void applyServerSettings(ClientboundContractorStatePayload.ServerSettings settings) {
        serverSettings = settings == null ? ClientboundContractorStatePayload.ServerSettings.defaults() : settings;
    }

    public long refreshEpoch() {
        return serverSettings.refreshEpoch();
    }

    /**
     * Negative values from the server show as 0.
     */
    public int refreshRemainingSeconds() {
        return Math.max(0, serverSettings.refreshRemainingSeconds());
    }

    /**
     * Demand is the budget divided by the unit price, with both floored at 1 and the result at
     * least 1. Budget 1000 at price 30 gives 33. Price 0 is treated as 1, giving 1000. Price 2000
     * gives 0, which is raised to 1.
     */
    public int demandForUnitPrice(int unitPrice) {
        long budget = Math.max(1, serverSettings.demandBudgetSpurs());
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, budget / Math.max(1, unitPrice)));
    }

    /**
     * Fluid trades take the smaller of the general payload cap and the fluid cap; caps of 64 and
     * 16 give 16. Other trades get the general cap.
     */
    public int maxMarketPayloadForTrade(String itemId) {
        int configuredMax = Math.max(1, serverSettings.marketMaxPayload());
        if (ContractBoard.isFluidTradeId(itemId)) {
            return Math.min(configuredMax, Math.max(1, serverSettings.marketMaxFluidPayload()));
        }
        return configuredMax;
    }

    /**
     * An explicit requested count wins; otherwise the per-trade payload cap applies. A null offer
     * gets the general cap, and the result is always at least 1.
     */
    public int marketSupplyForOffer(ContractOffer offer) {
        if (offer == null) {
            return Math.max(1, serverSettings.marketMaxPayload());
        }
        return Math.max(1, offer.requestedCount() > 0 ? offer.requestedCount() : maxMarketPayloadForTrade(offer.requestedItemId()));
    }

    /**
     * Prefers the payload snapshots once any have arrived. Before that it rebuilds views from the
     * data-slot arrays, whose string fields are still empty at that point.
     */
    public List<ActiveContractView> activeContracts() {
        if (receivedActiveContractSnapshots) {
            return syncedActiveContracts;
        }
        List<ActiveContractView> active = new ArrayList<>();
        for (int i = 0; i < MAX_SYNCED_TAKEN_CONTRACTS; i++) {
            if (activeZoneIds[i] >= 0) {
                active.add(new ActiveContractView(
                        activeZoneIds[i],
                        activeOfferIndices[i],
                        activeOfferIds[i],
                        activeTitles[i],
                        activeRequestedItemIds[i],
                        activeRequestedCounts[i],
                        activeDeliveredCounts[i],
                        activeRewardSpurs[i],
                        activeRemainingSeconds[i],
                        activeTimeLimitSeconds[i],
                        activeRatings[i]));
            }
        }
        return active;
    }

    /**
     * Stores the full list, which can hold more than six entries because sendStatePacket asks for
     * them without a limit. It then resets the per-field arrays to their empty defaults and copies
     * in only the first six, so slots past the new count keep no stale contract. Null strings
     * become "".
     */
    public void applyClientActiveContractSnapshots(List<ContractBoard.ActiveContractSnapshot> snapshots) {
        receivedActiveContractSnapshots = true;
        syncedActiveContracts = snapshots.stream().map(snapshot -> new ActiveContractView(
                snapshot.zoneId(), snapshot.offerIndex(),
                snapshot.offerId() == null ? "" : snapshot.offerId(),
                snapshot.title() == null ? "" : snapshot.title(),
                snapshot.requestedItemId() == null ? "" : snapshot.requestedItemId(),
                snapshot.requestedCount(), snapshot.deliveredCount(), snapshot.rewardSpurs(),
                snapshot.remainingSeconds(), snapshot.timeLimitSeconds(), snapshot.rating())).toList();
        Arrays.fill(activeZoneIds, -1);
        Arrays.fill(activeOfferIndices, -1);
        Arrays.fill(activeOfferIds, "");
        Arrays.fill(activeTitles, "");
        Arrays.fill(activeRequestedItemIds, "");
        Arrays.fill(activeRequestedCounts, 0);
        Arrays.fill(activeDeliveredCounts, 0);
        Arrays.fill(activeRewardSpurs, 0);
        Arrays.fill(activeRemainingSeconds, -1);
        Arrays.fill(activeTimeLimitSeconds, 0);
        Arrays.fill(activeRatings, 0);
        for (int i = 0; i < MAX_SYNCED_TAKEN_CONTRACTS && i < snapshots.size(); i++) {
            var snapshot = snapshots.get(i);
            activeZoneIds[i] = snapshot.zoneId();
            activeOfferIndices[i] = snapshot.offerIndex();
            activeOfferIds[i] = snapshot.offerId() == null ? "" : snapshot.offerId();
            activeTitles[i] = snapshot.title() == null ? "" : snapshot.title();
            activeRequestedItemIds[i] = snapshot.requestedItemId() == null ? "" : snapshot.requestedItemId();
            activeRequestedCounts[i] = snapshot.requestedCount();
            activeDeliveredCounts[i] = snapshot.deliveredCount();
            activeRewardSpurs[i] = snapshot.rewardSpurs();
            activeRemainingSeconds[i] = snapshot.remainingSeconds();
            activeTimeLimitSeconds[i] = snapshot.timeLimitSeconds();
            activeRatings[i] = snapshot.rating();
        }
    }

    /**
     * Negative indices always count as available. Otherwise bit offerIndex of the synced mask
     * decides; mask 0b101 blocks offers 0 and 2.
     */
    public boolean isOfferAvailable(int offerIndex) {
        return offerIndex < 0 || (unavailableOfferMask & (1 << offerIndex)) == 0;
    }

    /**
     * Runs the normal slot and data-slot sync first. Then, on the server only, it sends the full
     * state packet on every tenth call.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // On the client, or for a player that is not a ServerPlayer, there is nothing to send.
        if (!(player.level() instanceof ServerLevel level) || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (++broadcastThrottle % 10 != 0) {
            return;
        }
        sendStatePacket(level, serverPlayer);
    }

    /**
     * Sends the state packet at once, bypassing the throttle and leaving its counter untouched.
     */
    public void sendStateNow() {
        if (!(player.level() instanceof ServerLevel level) || !(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        sendStatePacket(level, serverPlayer);
    }

    /**
     * Gathers the state by mode. Market uses market order snapshots and market offers, and the
     * contractor board uses contract snapshots and offers. The P2P terminal sends empty offers and
     * snapshots and fills listings, requests and links instead. Snapshots are fetched with no
     * count limit.
     */
    private void sendStatePacket(ServerLevel level, ServerPlayer serverPlayer) {
        List<ContractBoard.ActiveContractSnapshot> snapshots = mode == BoardMode.MARKET
                ? ContractBoard.activeMarketOrderSnapshotsFor(level, player.getUUID(), contractorPos, Integer.MAX_VALUE)
                : isP2PTerminal()
                ? List.of()
                : ContractBoard.activeContractSnapshotsFor(level, player.getUUID(), contractorPos, Integer.MAX_VALUE);
        // Contractor offers pass through ContractRank.apply with the player's current rank index,
        // which is looked up from the saved zone data once per offer.
        List<ContractOffer> offers = mode == BoardMode.MARKET
                ? ContractBoard.marketOffers(level, player.getUUID(), contractorPos)
                : isP2PTerminal()
                ? List.of()
                : ContractBoard.contractOffers(level, player.getUUID(), contractorPos).stream()
                        .map(o -> ContractRank.apply(o, DeliveryZonesSavedData.get(level).contractorRank(player.getUUID()).rankIndex()))
                        .toList();
        // Each entry carries the offer's position in this offers list, the same order later sent
        // as syncedOffers.
        List<ClientboundContractorStatePayload.DemandEntry> demandEntries = new ArrayList<>();
        if (!isMarket() && !isP2PTerminal()) {
            for (int i = 0; i < offers.size(); i++) {
                var progress = ContractBoard.demandProgressForOffer(level, offers.get(i).id());
                // When no demand progress is recorded (total 0), the offer's base demand is shown
                // with nothing supplied. Committed is supplied plus in-flight deliveries, capped
                // at the total: total 64, supplied 40 and 30 in flight give 64, not 70.
                int totalDemand = progress.totalDemand() > 0 ? progress.totalDemand() : ContractBoard.demandForOffer(offers.get(i));
                int supplied = progress.totalDemand() > 0 ? progress.suppliedSoFar() : 0;
                int inFlight = ContractBoard.computeInFlightForOffer(level, offers.get(i).id());
                int committed = Math.min(totalDemand, supplied + inFlight);
                demandEntries.add(new ClientboundContractorStatePayload.DemandEntry(i, totalDemand, committed));
            }
        } else if (isMarket()) {
            // Market entries report supply instead, falling back to the offer's default supply
            // when none is recorded; the supplied count is passed through as is. P2P mode adds no
            // entries.
            for (int i = 0; i < offers.size(); i++) {
                var progress = ContractBoard.supplyProgressForOffer(level, offers.get(i).id());
                int totalSupply = progress.totalDemand() > 0 ? progress.totalDemand() : ContractBoard.marketSupplyForOffer(offers.get(i));
                demandEntries.add(new ClientboundContractorStatePayload.DemandEntry(i, totalSupply, progress.suppliedSoFar()));
            }
        }
        // Converted to wire form in the same order, so offer i here matches DemandEntry i.
        List<ContractBoard.SyncedOffer> syncedOffers = offers.stream().map(ContractBoard.SyncedOffer::from).toList();
        List<ContractBoard.PlayerMarketListingView> playerListings = isP2PTerminal()
                ? ContractBoard.playerMarketListingsFor(level, player.getUUID())
                : List.of();
        List<ContractBoard.P2PRequestView> requests = isP2PTerminal()
                ? ContractBoard.p2pRequestsFor(level, player.getUUID())
                : List.of();
        List<ContractBoard.P2PLinkView> links = isP2PTerminal()
                ? ContractBoard.p2pLinksFor(level, player.getUUID())
                : List.of();
        PacketDistributor.sendToPlayer(serverPlayer,
                new ClientboundContractorStatePayload(contractorPos, mode, serverSettings(level), syncedOffers, snapshots, demandEntries,
                        playerListings, requests, links));
    }

    /**
     * Packs refresh timing and clamped config values. The P2P terminal has no offer refresh, so
     * both refresh fields are 0. The fluid payload cap is the configured payload limited by the
     * spawner's bucket maximum.
     */
    private ClientboundContractorStatePayload.ServerSettings serverSettings(ServerLevel level) {
        long gameTime = level.getGameTime();
        long refreshEpoch = isP2PTerminal() ? 0L : ContractBoard.offerRefreshEpoch(isMarket(), gameTime);
        int refreshRemainingSeconds = isP2PTerminal() ? 0 : offerRefreshRemainingSeconds(isMarket(), gameTime);
        int configuredMarketPayload = Math.max(1, Config.MARKET_MAX_PAYLOAD.get());
        return new ClientboundContractorStatePayload.ServerSettings(
                refreshEpoch,
                refreshRemainingSeconds,
                Math.max(1, Config.DEMAND_BUDGET_SPURS.get()),
                configuredMarketPayload,
                Math.min(configuredMarketPayload, MarketPickupSpawner.MAX_FLUID_PICKUP_BUCKETS),
                Math.max(1, Config.P2P_LISTING_SUPPLY_TIMEOUT_MINUTES.get()),
                Math.max(1, Config.P2P_REQUEST_ZONE_RADIUS.get()),
                Math.max(1, Config.P2P_LISTING_PICKUP_DISTANCE_BLOCKS.get()));
    }

    /**
     * Offers refresh on fixed multiples of the interval, counted in game ticks at 20 per second.
     * With 5 minutes the period is 6000 ticks, and at game time 12345 the position in the period
     * is 345. That leaves 5655 ticks, or 282 seconds. At an exact multiple a full 300 seconds
     * remain, and the result is never below 1.
     */
    private static int offerRefreshRemainingSeconds(boolean market, long gameTime) {
        int refreshMinutes = market ? Config.MARKET_OFFER_REFRESH_MINUTES.get() : Config.CONTRACTOR_OFFER_REFRESH_MINUTES.get();
        long refreshTicks = Math.max(1, refreshMinutes) * 60L * 20L;
        long remainingTicks = refreshTicks - Math.max(0L, gameTime) % refreshTicks;
        return (int) Math.max(1L, remainingTicks / 20L);
    }

    /**
     * The button id is the offer index, and one unit is accepted for market orders and contracts.
     * The client side and the P2P terminal return false, so nothing is taken there.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        return mode == BoardMode.MARKET
                ? ContractBoard.acceptMarketOrder(serverPlayer, contractorPos, id, 1)
                : isP2PTerminal()
                ? false
                : ContractBoard.acceptContract(serverPlayer, contractorPos, id, 1);
    }

    /**
     * Shift-click rules: items in the two board slots go back to the player inventory, and bank
     * cards and blank clipboards from the inventory go into their own slot. Anything else stays
     * where it is.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();

        // The end index is exclusive, so 2 to 38 covers all 36 inventory slots; passing true fills
        // from the last slots first.
        if (index == BANK_CARD_SLOT || index == CLIPBOARD_SLOT) {
            if (!this.moveItemStackTo(original, PLAYER_INVENTORY_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (NumismaticsItemPredicates.isBankCard(original)) {
            if (!this.moveItemStackTo(original, BANK_CARD_SLOT, BANK_CARD_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (isBlankClipboard(original)) {
            if (!this.moveItemStackTo(original, CLIPBOARD_SLOT, CLIPBOARD_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks original in place, so an emptied source slot is cleared and a
        // partly moved one is marked changed. Returning the pre-move copy reports that something
        // moved, while EMPTY reports that nothing did.
        if (original.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    /**
     * Each mode checks for its own block type at the stored position, along with the reach check
     * that ContainerLevelAccess applies.
     */
    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, switch (mode) {
            case CONTRACTOR -> ModBlocks.CONTRACTOR.get();
            case MARKET -> ModBlocks.MARKET.get();
            case P2P_TERMINAL -> ModBlocks.P2P_TERMINAL.get();
        });
    }

    /**
     * Main rows map to inventory indices 9 to 35 (col + row × 9 + 9), then the hotbar maps to 0 to
     * 8. Slots sit 18 pixels apart, and the hotbar has its own row.
     */
    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, ContractorMenuLayout.PLAYER_INVENTORY_X + col * 18, ContractorMenuLayout.PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, ContractorMenuLayout.PLAYER_INVENTORY_X + col * 18, ContractorMenuLayout.HOTBAR_Y));
        }
    }

    /**
     * Registration order fixes each data slot's index on both sides: balance low, balance high,
     * taken count, unavailable mask, three rank values, then 48 active contract fields grouped by
     * contract and then field. That makes 55 in all.
     */
    private void addContractorDataSlots() {
        // The balance is synced as a low and a high part because data slots only carry short values.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // A negative balance means unknown and is sent as -1. A balance of 100000 sends
                // 1696 here.
                int balance = serverBankCardBalance();
                return balance < 0 ? -1 : balance % BALANCE_SYNC_BASE;
            }

            @Override
            public void set(int value) {
                bankCardBalanceLow = value;
            }
        });

        // Integer division gives the high part, 3 for a balance of 100000.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                int balance = serverBankCardBalance();
                return balance < 0 ? -1 : balance / BALANCE_SYNC_BASE;
            }

            @Override
            public void set(int value) {
                bankCardBalanceHigh = value;
            }
        });

        // Number of active orders or contracts this player holds at this board.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return serverTakenContractCount();
            }

            @Override
            public void set(int value) {
                takenContractCount = value;
            }
        });

        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return serverUnavailableOfferMask();
            }

            @Override
            public void set(int value) {
                unavailableOfferMask = value;
            }
        });

        // Three rank fields: 0 is the rank index, 1 the displayed progress, and 2 the XP needed
        // for the next rank.
        for (int i = 0; i < 3; i++) {
            int field = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return serverRankValue(field);
                }

                @Override
                public void set(int value) {
                    setClientRankValue(field, value);
                }
            });
        }

        // Contract c, field f is data slot 7 + c × 8 + f; for example, contract 2 field 3
        // (delivered count) lands at index 26.
        for (int contractIndex = 0; contractIndex < MAX_SYNCED_TAKEN_CONTRACTS; contractIndex++) {
            int contract = contractIndex;
            for (int field = 0; field < ACTIVE_CONTRACT_FIELD_COUNT; field++) {
                int fieldIndex = field;
                addDataSlot(new DataSlot() {
                    @Override
                    public int get() {
                        return serverActiveContractValue(contract, fieldIndex);
                    }

                    @Override
                    public void set(int value) {
                        setClientActiveContractValue(contract, fieldIndex, value);
                    }
                });
            }
        }
    }

    /**
     * On the client this returns the value already synced. On the server it asks the bank about
     * the item in slot 0 and uses -1 when no balance comes back.
     */
    private int serverBankCardBalance() {
        if (player.level().isClientSide()) {
            return bankCardBalance();
        }
        return NumismaticsBankAccess.balance(bankCardContainer.getItem(0)).orElse(-1);
    }

    /**
     * On the server this counts active orders or contracts for this player at this board, and 0
     * for the P2P terminal. On the client it echoes the last synced value.
     */
    private int serverTakenContractCount() {
        if (player.level() instanceof ServerLevel level) {
            return mode == BoardMode.MARKET
                    ? ContractBoard.activeMarketOrderCount(level, player.getUUID(), contractorPos)
                    : isP2PTerminal()
                    ? 0
                    : ContractBoard.activeContractCount(level, player.getUUID(), contractorPos);
        }
        return takenContractCount;
    }

    /**
     * Market offers are masked per board position, contract offers per player only, and the P2P
     * terminal always sends 0.
     */
    private int serverUnavailableOfferMask() {
        if (player.level() instanceof ServerLevel level) {
            return mode == BoardMode.MARKET
                    ? ContractBoard.unavailableMarketOfferMask(level, player.getUUID(), contractorPos)
                    : isP2PTerminal()
                    ? 0
                    : ContractBoard.unavailableOfferMask(level, player.getUUID());
        }
        return unavailableOfferMask;
    }

    /**
     * On the client, and in market or P2P mode, nothing is read from saved data. The cached fields
     * are sent instead, so those boards show the defaults.
     */
    private int serverRankValue(int field) {
        if (!(player.level() instanceof ServerLevel level) || mode == BoardMode.MARKET || isP2PTerminal()) {
            return switch (field) {
                case 0 -> rankIndex();
                case 1 -> rankProgress();
                case 2 -> rankProgressTarget();
                default -> 0;
            };
        }
        DeliveryZonesSavedData zones = DeliveryZonesSavedData.get(level);
        var rank = zones.contractorRank(player.getUUID());
        return switch (field) {
            case 0 -> ContractRank.clampRankIndex(rank.rankIndex());
            case 1 -> rank.displayedProgress();
            case 2 -> rank.nextRankXp();
            default -> 0;
        };
    }

    /**
     * On arrival the rank index is clamped and the target is floored at 1. Progress is stored raw
     * and clamped on read.
     */
    private void setClientRankValue(int field, int value) {
        switch (field) {
            case 0 -> rankIndex = ContractRank.clampRankIndex(value);
            case 1 -> rankProgress = value;
            case 2 -> rankProgressTarget = Math.max(1, value);
            default -> {
            }
        }
    }

    /**
     * Each call fetches up to six active entries afresh, so one sync pass repeats this lookup once
     * per contract field. Missing contracts send -1 for zone id, offer index and remaining seconds
     * and 0 elsewhere, matching the defaults the client arrays start with.
     */
    private int serverActiveContractValue(int contractIndex, int field) {
        if (player.level() instanceof ServerLevel level) {
            List<ContractBoard.ActiveContract> activeContracts = mode == BoardMode.MARKET
                    ? ContractBoard.activeMarketOrdersFor(level, player.getUUID(), contractorPos, MAX_SYNCED_TAKEN_CONTRACTS)
                    : isP2PTerminal()
                    ? List.of()
                    : ContractBoard.activeContractsFor(level, player.getUUID(), contractorPos, MAX_SYNCED_TAKEN_CONTRACTS);
            if (contractIndex < 0 || contractIndex >= activeContracts.size()) {
                return field == 0 || field == 1 || field == 5 ? -1 : 0;
            }
            ContractBoard.ActiveContract active = activeContracts.get(contractIndex);
            return switch (field) {
                // Capped at Short.MAX_VALUE so the zone id fits the short range a data slot
                // carries.
                case 0 -> Math.min(active.zoneId(), Short.MAX_VALUE);
                case 1 -> active.offerIndex();
                case 2 -> active.requestedCount();
                case 3 -> active.deliveredCount();
                case 4 -> active.rewardSpurs();
                case 5 -> active.remainingSeconds();
                case 6 -> active.timeLimitSeconds();
                case 7 -> active.rating();
                default -> 0;
            };
        }
        return clientActiveContractValue(contractIndex, field);
    }

    /**
     * Uses the same field numbering as serverActiveContractValue. The index must be 0 to 5, since
     * the arrays hold six entries.
     */
    private int clientActiveContractValue(int index, int field) {
        return switch (field) {
            case 0 -> activeZoneIds[index];
            case 1 -> activeOfferIndices[index];
            case 2 -> activeRequestedCounts[index];
            case 3 -> activeDeliveredCounts[index];
            case 4 -> activeRewardSpurs[index];
            case 5 -> activeRemainingSeconds[index];
            case 6 -> activeTimeLimitSeconds[index];
            case 7 -> activeRatings[index];
            default -> 0;
        };
    }

    /**
     * Writes one synced field into the client arrays. The string arrays are left alone here and
     * change only through applyClientActiveContractSnapshots.
     */
    private void setClientActiveContractValue(int index, int field, int value) {
        switch (field) {
            case 0 -> activeZoneIds[index] = value;
            case 1 -> activeOfferIndices[index] = value;
            case 2 -> activeRequestedCounts[index] = value;
            case 3 -> activeDeliveredCounts[index] = value;
            case 4 -> activeRewardSpurs[index] = value;
            case 5 -> activeRemainingSeconds[index] = value;
            case 6 -> activeTimeLimitSeconds[index] = value;
            case 7 -> activeRatings[index] = value;
            default -> {
            }
        }
    }

    /**
     * An empty stack never counts; otherwise the item's registry id must equal create:clipboard.
     */
    public static boolean isClipboard(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(CLIPBOARD_ITEM);
    }

    /**
     * A clipboard counts as blank when it has no content component, equals the empty content, has
     * no pages, or every page is empty.
     */
    public static boolean isBlankClipboard(ItemStack stack) {
        if (!isClipboard(stack)) {
            return false;
        }
        ClipboardContent content = stack.get(AllDataComponents.CLIPBOARD_CONTENT);
        return content == null || content.equals(ClipboardContent.EMPTY) ||
                content.pages().isEmpty() || content.pages().stream().allMatch(List::isEmpty);
    }

    /**
     * Without a ContractorBlockEntity at the position, a fresh one-slot SimpleContainer backs the
     * slot, so its contents belong to no block; findClipboardContainer does the same.
     */
    private static Container findBankCardContainer(Inventory playerInventory, BlockPos contractorPos) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(contractorPos);
        if (blockEntity instanceof ContractorBlockEntity contractor) {
            return contractor.bankCardContainer();
        }
        return new SimpleContainer(1);
    }

    private static Container findClipboardContainer(Inventory playerInventory, BlockPos contractorPos) {
        BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(contractorPos);
        if (blockEntity instanceof ContractorBlockEntity contractor) {
            return contractor.clipboardContainer();
        }
        return new SimpleContainer(1);
    }

    /**
     * Inner, not static, so mayPlace can compare against the menu's player. It holds one bank
     * card, and only when the card has no account id or its account id equals the player's UUID.
     */
    private class BankCardSlot extends Slot {

        private BankCardSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!NumismaticsItemPredicates.isBankCard(stack)) {
                return false;
            }
            UUID cardOwner = NumismaticsBankAccess.accountId(stack);
            return cardOwner == null || cardOwner.equals(player.getUUID());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 1;
        }
    }

    /**
     * Accepts only blank clipboards, up to 64 in the slot.
     */
    private static class ClipboardSlot extends Slot {

        private static final int STACK_LIMIT = 64;

        private ClipboardSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return isBlankClipboard(stack);
        }

        @Override
        public int getMaxStackSize() {
            return STACK_LIMIT;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return STACK_LIMIT;
        }
    }

    /**
     * Chooses the data sources, the block that keeps the menu valid, and what a menu button
     * accepts.
     */
    public enum BoardMode {
        CONTRACTOR,
        MARKET,
        P2P_TERMINAL
    }

    /**
     * Client view of one active contract or market order. offerId, title and requestedItemId are
     * never null here, because nulls become empty strings before a view is built.
     */
    public record ActiveContractView(
            int zoneId,
            int offerIndex,
            String offerId,
            String title,
            String requestedItemId,
            int requestedCount,
            int deliveredCount,
            int rewardSpurs,
            int remainingSeconds,
            int timeLimitSeconds,
            int rating
    ) {
    }
}
