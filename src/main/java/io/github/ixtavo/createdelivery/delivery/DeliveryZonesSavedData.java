/*
 * Stores one level's delivery state as saved data: delivery zones (each with an optional
 * contract), market orders, player market listings, P2P requests and links, claimed offers,
 * contractor rank progress, demand trackers and pending rewards. get() returns the single instance
 * held by the level's data storage, load() rebuilds it from NBT, and save() writes each collection
 * back under its own top-level key. The add, update and remove methods call setDirty so the game
 * writes the data on its next save, and the persisted ID counters keep numbering going across
 * restarts. The nested records are immutable, so every update swaps a list or map entry for a
 * modified copy. Zone occupancy by sub-levels lives only in memory and is never written.
 */
package io.github.ixtavo.createdelivery.delivery;

import io.github.ixtavo.createdelivery.contract.ContractRank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

/**
 * One instance exists per level. Callers reach it through get(), never through the constructor, so
 * all code shares the same lists.
 */
public class DeliveryZonesSavedData extends SavedData {
    /**
     * Name passed to the level's data storage. It keys the saved file, so renaming it makes
     * existing worlds start with empty data.
     */
    private static final String DATA_NAME = "createdeliveryrequired_delivery_zones";
    /**
     * Top-level NBT keys. Renaming one makes that collection load empty from existing saves, and
     * makes a counter restart at 1.
     */
    private static final String ZONES_TAG = "Zones";
    private static final String MARKET_ORDERS_TAG = "MarketOrders";
    private static final String PLAYER_MARKET_LISTINGS_TAG = "PlayerMarketListings";
    private static final String P2P_REQUESTS_TAG = "P2PRequests";
    private static final String P2P_LINKS_TAG = "P2PLinks";
    private static final String CLAIMED_OFFERS_TAG = "ClaimedOffers";
    private static final String CONTRACTOR_RANKS_TAG = "ContractorRanks";
    private static final String DEMANDS_TAG = "Demands";
    private static final String PENDING_REWARDS_TAG = "PendingRewards";
    private static final String NEXT_ID_TAG = "NextId";
    private static final String NEXT_MARKET_ORDER_ID_TAG = "NextMarketOrderId";
    private static final String NEXT_PLAYER_MARKET_LISTING_ID_TAG = "NextPlayerMarketListingId";
    private static final String NEXT_P2P_REQUEST_ID_TAG = "NextP2PRequestId";


    /**
     * computeIfAbsent uses the no-arg constructor when nothing is stored yet and load() when a
     * saved tag exists.
     */
    private static final Factory<DeliveryZonesSavedData> FACTORY = new Factory<>(DeliveryZonesSavedData::new, DeliveryZonesSavedData::load);

    /**
     * These lists keep insertion order, which is also the order they are saved in. Every lookup by
     * id is a linear scan.
     */
    private final List<DeliveryZone> zones = new ArrayList<>();
    private final List<MarketOrder> marketOrders = new ArrayList<>();
    private final List<PlayerMarketListing> playerMarketListings = new ArrayList<>();
    private final List<P2PRequest> p2pRequests = new ArrayList<>();
    private final List<P2PLink> p2pLinks = new ArrayList<>();
    private final List<ClaimedOffer> claimedOffers = new ArrayList<>();
    /**
     * Keyed by owner UUID. Entries are normalized when loaded and again when saved.
     */
    private final Map<UUID, ContractorRankProgress> contractorRanks = new HashMap<>();
    /**
     * Zone id mapped to the sub-level UUIDs currently inside that zone. save() never writes it, so
     * it is empty after every load and is rebuilt through markInside and retainActive.
     */
    private final Map<Integer, Set<UUID>> activeSubLevels = new HashMap<>();
    /**
     * LinkedHashMap keeps demands in creation order. Replacing a value with put, as recordSupply
     * does, keeps its original position, so save order stays stable.
     */
    private final Map<String, DemandTracker> activeDemands = new LinkedHashMap<>();
    /**
     * Only non-empty lists are written, and only non-empty lists are read back.
     */
    private final Map<UUID, List<PendingReward>> pendingRewards = new HashMap<>();
    /**
     * Each counter holds the next id to hand out. An add method uses the value and then increments
     * it, so ids start at 1 and grow by one.
     */
    private int nextId = 1;
    private int nextMarketOrderId = 1;
    private int nextPlayerMarketListingId = 1;
    private int nextP2PRequestId = 1;

    /**
     * Returns the shared instance for this level, loading it from disk or creating it empty on
     * first use.
     */
    public static DeliveryZonesSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Rebuilds every collection from the tag. A missing key yields an empty list, so partially
     * filled tags still load.
     */
    private static DeliveryZonesSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        DeliveryZonesSavedData data = new DeliveryZonesSavedData();
        // getInt returns 0 for a missing key, and Math.max lifts that to 1, so ids handed out
        // after loading are never 0 or negative.
        data.nextId = Math.max(1, tag.getInt(NEXT_ID_TAG));
        data.nextMarketOrderId = Math.max(1, tag.getInt(NEXT_MARKET_ORDER_ID_TAG));
        data.nextPlayerMarketListingId = Math.max(1, tag.getInt(NEXT_PLAYER_MARKET_LISTING_ID_TAG));
        data.nextP2PRequestId = Math.max(1, tag.getInt(NEXT_P2P_REQUEST_ID_TAG));

        // Entries are loaded in saved order, which keeps the same list order as before the save.
        ListTag zonesTag = tag.getList(ZONES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < zonesTag.size(); i++) {
            data.zones.add(DeliveryZone.load(zonesTag.getCompound(i)));
        }
        ListTag marketOrdersTag = tag.getList(MARKET_ORDERS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < marketOrdersTag.size(); i++) {
            data.marketOrders.add(MarketOrder.load(marketOrdersTag.getCompound(i)));
        }
        ListTag playerMarketListingsTag = tag.getList(PLAYER_MARKET_LISTINGS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < playerMarketListingsTag.size(); i++) {
            data.playerMarketListings.add(PlayerMarketListing.load(playerMarketListingsTag.getCompound(i)));
        }
        ListTag p2pRequestsTag = tag.getList(P2P_REQUESTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < p2pRequestsTag.size(); i++) {
            data.p2pRequests.add(P2PRequest.load(p2pRequestsTag.getCompound(i)));
        }
        ListTag p2pLinksTag = tag.getList(P2P_LINKS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < p2pLinksTag.size(); i++) {
            data.p2pLinks.add(P2PLink.load(p2pLinksTag.getCompound(i)));
        }
        ListTag claimedOffersTag = tag.getList(CLAIMED_OFFERS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < claimedOffersTag.size(); i++) {
            data.claimedOffers.add(ClaimedOffer.load(claimedOffersTag.getCompound(i)));
        }
        // If two entries share an owner, the later one overwrites the earlier. normalized() clamps
        // the rank index and progress into range before storing.
        ListTag contractorRanksTag = tag.getList(CONTRACTOR_RANKS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < contractorRanksTag.size(); i++) {
            ContractorRankProgress rank = ContractorRankProgress.load(contractorRanksTag.getCompound(i));
            data.contractorRanks.put(rank.owner(), rank.normalized());
        }
        // The key is checked before reading, so a tag without demands leaves activeDemands empty.
        if (tag.contains(DEMANDS_TAG, Tag.TAG_LIST)) {
            ListTag demandsTag = tag.getList(DEMANDS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < demandsTag.size(); i++) {
                DemandTracker tracker = DemandTracker.load(demandsTag.getCompound(i));
                data.activeDemands.put(tracker.demandId(), tracker);
            }
        }
        // Each entry pairs a player UUID with that player's list of rewards.
        if (tag.contains(PENDING_REWARDS_TAG, Tag.TAG_LIST)) {
            ListTag rewardsTag = tag.getList(PENDING_REWARDS_TAG, Tag.TAG_COMPOUND);
            for (int i = 0; i < rewardsTag.size(); i++) {
                CompoundTag rewardEntry = rewardsTag.getCompound(i);
                UUID player = rewardEntry.getUUID("Player");
                ListTag rewards = rewardEntry.getList("Rewards", Tag.TAG_COMPOUND);
                List<PendingReward> list = new ArrayList<>();
                for (int j = 0; j < rewards.size(); j++) {
                    list.add(PendingReward.load(rewards.getCompound(j)));
                }
                // Players whose reward list is empty get no map entry, which matches save()
                // skipping empty lists.
                if (!list.isEmpty()) {
                    data.pendingRewards.put(player, list);
                }
            }
        }
        return data;
    }


    /**
     * The accessors return the live lists. Changes made through them bypass setDirty, so callers
     * must mark the data dirty themselves or the change may not be saved.
     */
    public List<DeliveryZone> zones() {
        return zones;
    }

    public List<MarketOrder> marketOrders() {
        return marketOrders;
    }

    public List<PlayerMarketListing> playerMarketListings() {
        return playerMarketListings;
    }

    public List<P2PRequest> p2pRequests() {
        return p2pRequests;
    }

    public List<P2PLink> p2pLinks() {
        return p2pLinks;
    }

    /**
     * Builds a new list of the links owned by this UUID. Stream.toList gives an unmodifiable
     * result, so it cannot be used to edit the stored links.
     */
    public List<P2PLink> p2pLinksFor(UUID owner) {
        return p2pLinks.stream()
                .filter(link -> link.owner().equals(owner))
                .toList();
    }

    public List<ClaimedOffer> claimedOffers() {
        return claimedOffers;
    }

    /**
     * An unknown owner gets a rank-0, zero-progress entry inserted into the map. This read does
     * not call setDirty, so the new entry is only written once something else dirties the data.
     */
    public ContractorRankProgress contractorRank(UUID owner) {
        return contractorRanks.computeIfAbsent(owner, ignored -> ContractorRankProgress.empty(owner));
    }

    /**
     * A successful delivery simply grants XP through addContractorRankXp.
     */
    public ContractorRankProgress recordSuccessfulDelivery(UUID owner, int xp) {
        return addContractorRankXp(owner, xp);
    }

    /**
     * withAddedXp may promote the owner one or more ranks. The result replaces the stored entry
     * and is returned so the caller can report the new rank.
     */
    public ContractorRankProgress addContractorRankXp(UUID owner, int xp) {
        ContractorRankProgress current = contractorRank(owner);
        ContractorRankProgress updated = current.withAddedXp(xp);
        contractorRanks.put(owner, updated);
        setDirty();
        return updated;
    }

    /**
     * afterFailure drops one rank and zeroes progress. For example, rank index 2 with progress 40
     * becomes rank index 1 with progress 0.
     */
    public ContractorRankProgress recordFailedDelivery(UUID owner) {
        ContractorRankProgress current = contractorRank(owner);
        ContractorRankProgress updated = current.afterFailure();
        contractorRanks.put(owner, updated);
        setDirty();
        return updated;
    }

    /**
     * Starts from an empty record, so any earlier progress is discarded. withRank clamps the
     * index, and a maximum rank gets full progress.
     */
    public ContractorRankProgress setContractorRank(UUID owner, int rankIndex) {
        ContractorRankProgress updated = ContractorRankProgress.empty(owner).withRank(rankIndex);
        contractorRanks.put(owner, updated);
        setDirty();
        return updated;
    }

    /**
     * Overwrites any stored progress with rank index 0 and progress 0.
     */
    public ContractorRankProgress resetContractorRank(UUID owner) {
        ContractorRankProgress updated = ContractorRankProgress.empty(owner);
        contractorRanks.put(owner, updated);
        setDirty();
        return updated;
    }

    /**
     * Returns the first order whose pickup zone matches, or null if none does. Only one order per
     * pickup zone is reachable through this method.
     */
    public MarketOrder marketOrderForZone(int pickupZoneId) {
        for (MarketOrder order : marketOrders) {
            if (order.pickupZoneId() == pickupZoneId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Linear search by listing id. Returns null when no listing matches.
     */
    public PlayerMarketListing playerMarketListingById(int id) {
        for (PlayerMarketListing listing : playerMarketListings) {
            if (listing.id() == id) {
                return listing;
            }
        }
        return null;
    }

    /**
     * Linear search by request id. Returns null when no request matches.
     */
    public P2PRequest p2pRequestById(int id) {
        for (P2PRequest request : p2pRequests) {
            if (request.id() == id) {
                return request;
            }
        }
        return null;
    }

    /**
     * Linear search by zone id. Returns null when no zone matches, including after removeZone.
     */
    public DeliveryZone zoneById(int id) {
        for (DeliveryZone zone : zones) {
            if (zone.id() == id) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Looks at zones only. The data counts as empty even while orders, listings or demands remain.
     */
    public boolean isEmpty() {
        return zones.isEmpty();
    }

    /**
     * fromCorners accepts the two corners in any order, and the zone gets the next zone id.
     */
    public DeliveryZone addZone(BlockPos first, BlockPos second) {
        DeliveryZone zone = DeliveryZone.fromCorners(nextId++, first, second);
        zones.add(zone);
        setDirty();
        return zone;
    }

    /**
     * Same as addZone but attaches a contract. Contract and plain zones share one id sequence.
     */
    public DeliveryZone addContractZone(BlockPos first, BlockPos second, DeliveryContract contract) {
        DeliveryZone zone = DeliveryZone.fromCorners(nextId++, first, second, contract);
        zones.add(zone);
        setDirty();
        return zone;
    }

    /**
     * Any id already on the order is discarded; the stored copy gets the next order id, and that
     * copy is returned.
     */
    public MarketOrder addMarketOrder(MarketOrder order) {
        MarketOrder saved = order.withId(nextMarketOrderId++);
        marketOrders.add(saved);
        setDirty();
        return saved;
    }

    /**
     * The listing is stored with a fresh id from its own counter, and the returned copy carries
     * that id.
     */
    public PlayerMarketListing addPlayerMarketListing(PlayerMarketListing listing) {
        PlayerMarketListing saved = listing.withId(nextPlayerMarketListingId++);
        playerMarketListings.add(saved);
        setDirty();
        return saved;
    }

    /**
     * The request is stored with a fresh id from its own counter, independent of zone and order
     * ids.
     */
    public P2PRequest addP2PRequest(P2PRequest request) {
        P2PRequest saved = request.withId(nextP2PRequestId++);
        p2pRequests.add(saved);
        setDirty();
        return saved;
    }

    /**
     * Links are keyed by block position. A link at an existing position replaces the first
     * matching entry in place; otherwise the link is appended.
     */
    public void upsertP2PLink(P2PLink link) {
        for (int index = 0; index < this.p2pLinks.size(); index++) {
            if (this.p2pLinks.get(index).pos().equals(link.pos())) {
                this.p2pLinks.set(index, link);
                setDirty();
                return;
            }
        }
        this.p2pLinks.add(link);
        setDirty();
    }

    /**
     * Removes every link at this position and marks the data dirty only when something was
     * removed.
     */
    public boolean removeP2PLink(BlockPos pos) {
        boolean removed = this.p2pLinks.removeIf(link -> link.pos().equals(pos));
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Any earlier claim by the same owner for the same offer is removed first, so a re-claim
     * refreshes the expiry time instead of adding a duplicate.
     */
    public void claimOffer(UUID owner, String offerId, long expiresAtGameTime) {
        claimedOffers.removeIf(claim -> claim.owner().equals(owner) && claim.offerId().equals(offerId));
        claimedOffers.add(new ClaimedOffer(owner, offerId, expiresAtGameTime));
        setDirty();
    }

    /**
     * Also drops the zone's occupancy set, so a later zone cannot inherit stale occupants under a
     * reused key.
     */
    public boolean removeZone(int id) {
        boolean removed = zones.removeIf(zone -> zone.id() == id);
        if (removed) {
            activeSubLevels.remove(id);
            setDirty();
        }
        return removed;
    }

    /**
     * Uses iterator.remove so zones can be dropped during iteration without a
     * ConcurrentModificationException. Each removed zone's occupancy entry is cleared too.
     */
    public int removeZonesMatching(Predicate<DeliveryZone> predicate) {
        int removed = 0;
        Iterator<DeliveryZone> iterator = zones.iterator();
        while (iterator.hasNext()) {
            DeliveryZone zone = iterator.next();
            if (!predicate.test(zone)) {
                continue;
            }

            iterator.remove();
            activeSubLevels.remove(zone.id());
            removed++;
        }

        if (removed > 0) {
            setDirty();
        }

        return removed;
    }

    /**
     * Removes all orders the predicate accepts and returns how many were removed. setDirty runs
     * only when the count is above zero.
     */
    public int removeMarketOrdersMatching(Predicate<MarketOrder> predicate) {
        int removed = 0;
        Iterator<MarketOrder> iterator = marketOrders.iterator();
        while (iterator.hasNext()) {
            if (!predicate.test(iterator.next())) {
                continue;
            }
            iterator.remove();
            removed++;
        }

        if (removed > 0) {
            setDirty();
        }

        return removed;
    }

    /**
     * Returns true whenever the listing exists, whether it was updated or removed, and false only
     * when no listing has the id.
     */
    public boolean updatePlayerMarketListingRemaining(int listingId, int remainingCount) {
        for (int index = 0; index < playerMarketListings.size(); index++) {
            PlayerMarketListing listing = playerMarketListings.get(index);
            if (listing.id() != listingId) {
                continue;
            }
            // A remaining count of zero or less means sold out, so the listing is deleted rather
            // than kept with a count of 0.
            if (remainingCount <= 0) {
                playerMarketListings.remove(index);
            } else {
                playerMarketListings.set(index, listing.withRemainingCount(remainingCount));
            }
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Removes the listing with this id whatever its remaining count, and reports whether one
     * existed.
     */
    public boolean removePlayerMarketListing(int listingId) {
        boolean removed = playerMarketListings.removeIf(listing -> listing.id() == listingId);
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Removes the request with this id, and reports whether one existed.
     */
    public boolean removeP2PRequest(int requestId) {
        boolean removed = p2pRequests.removeIf(request -> request.id() == requestId);
        if (removed) {
            setDirty();
        }
        return removed;
    }

    /**
     * Works like updatePlayerMarketListingRemaining. A remaining count of zero or less deletes the
     * request, and the return value only says whether the id was found.
     */
    public boolean updateP2PRequestProgress(int requestId, int remainingCount, int escrowSpurs) {
        for (int index = 0; index < p2pRequests.size(); index++) {
            P2PRequest request = p2pRequests.get(index);
            if (request.id() != requestId) {
                continue;
            }
            if (remainingCount <= 0) {
                p2pRequests.remove(index);
            } else {
                // Escrow is clamped at 0, so a call with escrowSpurs -5 stores 0.
                p2pRequests.set(index, request.withRemainingAndEscrow(remainingCount, Math.max(0, escrowSpurs)));
            }
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Typically given an expiry test. Only a non-zero removal count marks the data dirty.
     */
    public int removeClaimedOffersMatching(Predicate<ClaimedOffer> predicate) {
        int removed = 0;
        Iterator<ClaimedOffer> iterator = claimedOffers.iterator();
        while (iterator.hasNext()) {
            if (!predicate.test(iterator.next())) {
                continue;
            }
            iterator.remove();
            removed++;
        }

        if (removed > 0) {
            setDirty();
        }

        return removed;
    }

    /**
     * Sets the delivered count to the given value rather than adding to it, and keeps the rest of
     * the contract unchanged.
     */
    public boolean updateContractProgress(int zoneId, int deliveredCount) {
        for (int index = 0; index < zones.size(); index++) {
            DeliveryZone zone = zones.get(index);
            DeliveryContract contract = zone.contract();
            // A zone with the right id but no contract is skipped, so the method returns false for
            // plain zones.
            if (zone.id() != zoneId || contract == null) {
                continue;
            }
            zones.set(index, zone.withContract(contract.withDeliveredCount(deliveredCount)));
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns how many zones existed. Occupancy is cleared with the zones, because every occupancy
     * key refers to a zone.
     */
    public int clearZones() {
        int removed = zones.size();
        if (removed > 0) {
            zones.clear();
            activeSubLevels.clear();
            setDirty();
        }
        return removed;
    }

    /**
     * Returns true only when the set actually changed. That lets callers detect the moment a
     * sub-level enters or leaves a zone. No setDirty is needed, because occupancy is never saved.
     */
    public boolean markInside(DeliveryZone zone, UUID subLevelId, boolean inside) {
        // An empty set is created even when marking a sub-level outside. retainActive later
        // discards such empty sets.
        Set<UUID> active = activeSubLevels.computeIfAbsent(zone.id(), ignored -> new HashSet<>());
        if (inside) {
            return active.add(subLevelId);
        }
        return active.remove(subLevelId);
    }

    /**
     * Returns an immutable copy, so callers cannot change occupancy except through markInside.
     */
    public Set<UUID> activeSubLevels(int zoneId) {
        Set<UUID> active = activeSubLevels.get(zoneId);
        return active == null ? Set.of() : Set.copyOf(active);
    }

    /**
     * Prunes occupancy down to what a fresh scan found. Zones missing from the scan, or with an
     * empty scan set, lose their entry entirely.
     */
    public void retainActive(Map<Integer, Set<UUID>> currentlyInside) {
        activeSubLevels.entrySet().removeIf(entry -> {
            Set<UUID> retained = currentlyInside.get(entry.getKey());
            // This check also drops zones that are no longer present in the scan result.
            if (retained == null || retained.isEmpty()) {
                return true;
            }
            // Intersects the stored set with the scan. For example, stored {A,B} and scanned {B,C}
            // leaves {B}; C is not added here and only appears through markInside.
            entry.getValue().retainAll(retained);
            return entry.getValue().isEmpty();
        });
    }


    /**
     * Creates a tracker with zero supplied and no contributors the first time a demand id is seen.
     */
    public DemandTracker getOrCreateDemand(String demandId, String offerId, int totalDemand, long expiresAtGameTime, int pricePerPiece) {
        // For an existing demand, the other arguments are ignored and the stored tracker is
        // returned unchanged.
        DemandTracker existing = activeDemands.get(demandId);
        if (existing != null) {
            return existing;
        }
        DemandTracker tracker = new DemandTracker(demandId, offerId, totalDemand, 0, new HashMap<>(), expiresAtGameTime, pricePerPiece);
        activeDemands.put(demandId, tracker);
        setDirty();
        return tracker;
    }

    public DemandTracker getDemand(String demandId) {
        return activeDemands.get(demandId);
    }

    /**
     * An unknown demand id is ignored silently. The supplied total is not capped, so it can exceed
     * totalDemand.
     */
    public void recordSupply(String demandId, UUID contributor, int amount) {
        DemandTracker tracker = activeDemands.get(demandId);
        if (tracker == null) {
            return;
        }

        int currentContribution = tracker.contributors().getOrDefault(contributor, 0);
        // The tracker is a record, so the contributor map is copied and the whole tracker is
        // replaced instead of mutating the existing map.
        Map<UUID, Integer> updatedContributors = new HashMap<>(tracker.contributors());
        updatedContributors.put(contributor, currentContribution + amount);
        // For example, a contributor with 10 already supplying 5 goes to 15, and a demand at 40 of
        // 64 goes to 45.
        int newSupplied = tracker.suppliedSoFar() + amount;

        activeDemands.put(demandId, new DemandTracker(tracker.demandId(), tracker.offerId(), tracker.totalDemand(),
                newSupplied, updatedContributors, tracker.expiresAtGameTime(), tracker.pricePerPiece()));
        setDirty();
    }

    /**
     * True once the supplied amount reaches the total. An unknown demand counts as not closed.
     */
    public boolean isDemandClosed(String demandId) {
        DemandTracker tracker = activeDemands.get(demandId);
        return tracker != null && tracker.suppliedSoFar() >= tracker.totalDemand();
    }

    /**
     * Counts amounts still in transit as already supplied. For example, 40 supplied plus 24 in
     * flight against a total of 64 gives 64 ≥ 64, so it is fully committed.
     */
    public boolean isDemandFullyCommitted(String demandId, int inFlight) {
        DemandTracker tracker = activeDemands.get(demandId);
        return tracker != null && (tracker.suppliedSoFar() + inFlight) >= tracker.totalDemand();
    }

    /**
     * An unknown demand reports 0 of 0 instead of null.
     */
    public DemandProgress getDemandProgress(String demandId) {
        DemandTracker tracker = activeDemands.get(demandId);
        if (tracker == null) {
            return new DemandProgress(0, 0);
        }
        return new DemandProgress(tracker.totalDemand(), tracker.suppliedSoFar());
    }

    /**
     * Clamped at 0, so oversupply reports 0 remaining rather than a negative number. An unknown
     * demand also reports 0.
     */
    public int remainingDemand(String demandId) {
        DemandTracker tracker = activeDemands.get(demandId);
        if (tracker == null) {
            return 0;
        }
        return Math.max(0, tracker.totalDemand() - tracker.suppliedSoFar());
    }

    /**
     * A non-positive expiry never expires. Otherwise a demand is removed once gameTime reaches its
     * expiry, so expiry 1000 is removed at game time 1000.
     */
    public void cleanExpiredDemands(long gameTime) {
        boolean changed = activeDemands.entrySet().removeIf(entry ->
                entry.getValue().expiresAtGameTime() > 0 && entry.getValue().expiresAtGameTime() <= gameTime);
        if (changed) {
            setDirty();
        }
    }

    /**
     * Appends the reward to the player's list, creating the list on first use.
     */
    public void addPendingReward(UUID player, int amount, String reason) {
        pendingRewards.computeIfAbsent(player, ignored -> new ArrayList<>()).add(new PendingReward(amount, reason));
        setDirty();
    }

    /**
     * Removing the list hands it to the caller and clears the player's queue in one step, so a
     * second claim returns an empty list.
     */
    public List<PendingReward> claimPendingRewards(UUID player) {
        List<PendingReward> rewards = pendingRewards.remove(player);
        if (rewards != null && !rewards.isEmpty()) {
            setDirty();
        }
        return rewards == null ? List.of() : rewards;
    }

    /**
     * True only when at least one reward is queued. It does not remove anything.
     */
    public boolean hasPendingRewards(UUID player) {
        List<PendingReward> rewards = pendingRewards.get(player);
        return rewards != null && !rewards.isEmpty();
    }

    /**
     * Writes each counter and each collection under its key. activeSubLevels is left out, so
     * occupancy never survives a reload.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(NEXT_ID_TAG, nextId);
        tag.putInt(NEXT_MARKET_ORDER_ID_TAG, nextMarketOrderId);
        tag.putInt(NEXT_PLAYER_MARKET_LISTING_ID_TAG, nextPlayerMarketListingId);
        tag.putInt(NEXT_P2P_REQUEST_ID_TAG, nextP2PRequestId);
        ListTag zonesTag = new ListTag();
        for (DeliveryZone zone : zones) {
            zonesTag.add(zone.save());
        }
        tag.put(ZONES_TAG, zonesTag);
        ListTag marketOrdersTag = new ListTag();
        for (MarketOrder order : marketOrders) {
            marketOrdersTag.add(order.save());
        }
        tag.put(MARKET_ORDERS_TAG, marketOrdersTag);
        ListTag playerMarketListingsTag = new ListTag();
        for (PlayerMarketListing listing : playerMarketListings) {
            playerMarketListingsTag.add(listing.save());
        }
        tag.put(PLAYER_MARKET_LISTINGS_TAG, playerMarketListingsTag);
        ListTag p2pRequestsTag = new ListTag();
        for (P2PRequest request : p2pRequests) {
            p2pRequestsTag.add(request.save());
        }
        tag.put(P2P_REQUESTS_TAG, p2pRequestsTag);
        ListTag p2pLinksTag = new ListTag();
        for (P2PLink link : p2pLinks) {
            p2pLinksTag.add(link.save());
        }
        tag.put(P2P_LINKS_TAG, p2pLinksTag);
        ListTag claimedOffersTag = new ListTag();
        for (ClaimedOffer claim : claimedOffers) {
            claimedOffersTag.add(claim.save());
        }
        tag.put(CLAIMED_OFFERS_TAG, claimedOffersTag);
        ListTag contractorRanksTag = new ListTag();
        // Each rank is normalized before writing, so out-of-range values are clamped on disk.
        for (ContractorRankProgress rank : contractorRanks.values()) {
            contractorRanksTag.add(rank.normalized().save());
        }
        tag.put(CONTRACTOR_RANKS_TAG, contractorRanksTag);
        ListTag demandsTag = new ListTag();
        for (DemandTracker tracker : activeDemands.values()) {
            demandsTag.add(tracker.save());
        }
        tag.put(DEMANDS_TAG, demandsTag);
        ListTag rewardsTag = new ListTag();
        // Players with empty lists are skipped, so claimed players leave no entry behind.
        for (Map.Entry<UUID, List<PendingReward>> entry : pendingRewards.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            CompoundTag rewardEntry = new CompoundTag();
            rewardEntry.putUUID("Player", entry.getKey());
            ListTag rewards = new ListTag();
            for (PendingReward reward : entry.getValue()) {
                rewards.add(reward.save());
            }
            rewardEntry.put("Rewards", rewards);
            rewardsTag.add(rewardEntry);
        }
        tag.put(PENDING_REWARDS_TAG, rewardsTag);
        return tag;
    }


    /**
     * Read-only snapshot of a demand's total and supplied amounts, returned by getDemandProgress.
     */
    public record DemandProgress(int totalDemand, int suppliedSoFar) {
    }

    /**
     * A reward amount with a reason text, serialized as Amount and Reason.
     */
    public record PendingReward(int amount, String reason) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Amount", amount);
            tag.putString("Reason", reason);
            return tag;
        }

        private static PendingReward load(CompoundTag tag) {
            return new PendingReward(tag.getInt("Amount"), tag.getString("Reason"));
        }
    }

    /**
     * Tracks how much of a demand has been supplied and how much each contributor gave. The
     * contributors map is shared as-is, so updates go through recordSupply, which copies it.
     */
    public record DemandTracker(String demandId, String offerId, int totalDemand, int suppliedSoFar,
                                Map<UUID, Integer> contributors, long expiresAtGameTime, int pricePerPiece) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("DemandId", demandId);
            tag.putString("OfferId", offerId);
            tag.putInt("TotalDemand", totalDemand);
            tag.putInt("SuppliedSoFar", suppliedSoFar);
            tag.putLong("ExpiresAtGameTime", expiresAtGameTime);
            tag.putInt("PricePerPiece", pricePerPiece);
            ListTag contributorsTag = new ListTag();
            // Each contributor becomes its own compound holding the UUID and amount, because the
            // map is not written directly.
            for (Map.Entry<UUID, Integer> entry : contributors.entrySet()) {
                CompoundTag contrib = new CompoundTag();
                contrib.putUUID("Player", entry.getKey());
                contrib.putInt("Amount", entry.getValue());
                contributorsTag.add(contrib);
            }
            tag.put("Contributors", contributorsTag);
            return tag;
        }

        private static DemandTracker load(CompoundTag tag) {
            Map<UUID, Integer> contributors = new HashMap<>();
            ListTag contributorsTag = tag.getList("Contributors", Tag.TAG_COMPOUND);
            for (int i = 0; i < contributorsTag.size(); i++) {
                CompoundTag contrib = contributorsTag.getCompound(i);
                contributors.put(contrib.getUUID("Player"), contrib.getInt("Amount"));
            }
            return new DemandTracker(
                    tag.getString("DemandId"),
                    tag.getString("OfferId"),
                    tag.getInt("TotalDemand"),
                    tag.getInt("SuppliedSoFar"),
                    contributors,
                    tag.getLong("ExpiresAtGameTime"),
                    tag.getInt("PricePerPiece"));
        }
    }

    /**
     * Rank index and progress toward the next rank. ContractRank supplies the clamping, the
     * per-rank XP thresholds and the maximum-rank test.
     */
    public record ContractorRankProgress(UUID owner, int rankIndex, int progress) {
        private static ContractorRankProgress empty(UUID owner) {
            return new ContractorRankProgress(owner, 0, 0);
        }

        /**
         * Turns the zero-based index into a one-based display number, so index 0 shows as rank 1.
         */
        public int displayRank() {
            return ContractRank.clampRankIndex(rankIndex) + 1;
        }

        public int nextRankXp() {
            return ContractRank.nextRankXp(rankIndex);
        }

        /**
         * At maximum rank the bar shows full; otherwise progress is clamped between 0 and the next
         * threshold.
         */
        public int displayedProgress() {
            return ContractRank.isMaxRank(rankIndex) ? nextRankXp() : Math.clamp(progress, 0, nextRankXp());
        }

        /**
         * Negative XP is treated as 0. At maximum rank the progress stays pinned at the threshold
         * and no XP accumulates.
         */
        private ContractorRankProgress withAddedXp(int xp) {
            ContractorRankProgress normalized = normalized();
            if (ContractRank.isMaxRank(normalized.rankIndex)) {
                return new ContractorRankProgress(owner, normalized.rankIndex, normalized.nextRankXp());
            }

            int nextRank = normalized.rankIndex;
            int nextProgress = normalized.progress + Math.max(0, xp);
            // Carries overflow across thresholds. If the thresholds for index 0 and index 1 were
            // 50 and 120, then progress 30 plus 100 XP gives 130, which becomes rank 1 with 80
            // left over, and 80 < 120 stops the loop.
            while (!ContractRank.isMaxRank(nextRank) && nextProgress >= ContractRank.nextRankXp(nextRank)) {
                nextProgress -= ContractRank.nextRankXp(nextRank);
                nextRank++;
            }
            // Reaching the maximum rank discards leftover XP and pins progress at that rank's
            // threshold.
            if (ContractRank.isMaxRank(nextRank)) {
                nextProgress = ContractRank.nextRankXp(nextRank);
            }

            return new ContractorRankProgress(owner, nextRank, nextProgress).normalized();
        }

        /**
         * Normalizes first so an out-of-range stored index is clamped before it is reduced. The
         * rank never drops below 0.
         */
        private ContractorRankProgress afterFailure() {
            ContractorRankProgress normalized = normalized();
            return new ContractorRankProgress(owner, Math.max(0, normalized.rankIndex - 1), 0);
        }

        /**
         * Clamps the requested index. Only the maximum rank starts with full progress; every other
         * rank starts at 0.
         */
        private ContractorRankProgress withRank(int rankIndex) {
            int normalizedRank = ContractRank.clampRankIndex(rankIndex);
            return new ContractorRankProgress(owner, normalizedRank, ContractRank.isMaxRank(normalizedRank) ? ContractRank.nextRankXp(normalizedRank) : 0);
        }

        /**
         * Writes clamped values, so the stored progress matches what displayedProgress shows.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            tag.putInt("RankIndex", ContractRank.clampRankIndex(rankIndex));
            tag.putInt("Progress", displayedProgress());
            return tag;
        }

        /**
         * Clamps the rank into range and forces progress into 0 to the threshold, or to exactly
         * the threshold at maximum rank.
         */
        private ContractorRankProgress normalized() {
            int normalizedRank = ContractRank.clampRankIndex(rankIndex);
            int normalizedProgress = ContractRank.isMaxRank(normalizedRank)
                    ? ContractRank.nextRankXp(normalizedRank)
                    : Math.clamp(progress, 0, ContractRank.nextRankXp(normalizedRank));
            return new ContractorRankProgress(owner, normalizedRank, normalizedProgress);
        }

        /**
         * Reads raw values without clamping; the loader normalizes them afterwards.
         */
        private static ContractorRankProgress load(CompoundTag tag) {
            return new ContractorRankProgress(tag.getUUID("Owner"), tag.getInt("RankIndex"), tag.getInt("Progress"));
        }
    }

    /**
     * An axis-aligned box of blocks with min ≤ max on every axis and an optional contract, where
     * null means a plain zone.
     */
    public record DeliveryZone(int id, BlockPos min, BlockPos max, DeliveryContract contract) {
        public static DeliveryZone fromCorners(int id, BlockPos first, BlockPos second) {
            return fromCorners(id, first, second, null);
        }

        /**
         * Sorts each axis. For example, corners (5,70,-3) and (1,64,2) give min (1,64,-3) and max
         * (5,70,2).
         */
        public static DeliveryZone fromCorners(int id, BlockPos first, BlockPos second, DeliveryContract contract) {
            BlockPos min = new BlockPos(
                    Math.min(first.getX(), second.getX()),
                    Math.min(first.getY(), second.getY()),
                    Math.min(first.getZ(), second.getZ())
            );
            BlockPos max = new BlockPos(
                    Math.max(first.getX(), second.getX()),
                    Math.max(first.getY(), second.getY()),
                    Math.max(first.getZ(), second.getZ())
            );
            return new DeliveryZone(id, min, max, contract);
        }

        public boolean intersects(AABB box) {
            return scannerBox().intersects(box);
        }

        /**
         * Adds 1 to the max corner so the box covers the whole max block. Min x 1 and max x 5 span
         * 1.0 to 6.0.
         */
        public AABB scannerBox() {
            return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1.0D, max.getY() + 1.0D, max.getZ() + 1.0D);
        }

        /**
         * Sizes are inclusive. The example zone above is 5 wide, 7 high and 6 deep.
         */
        public int width() {
            return max.getX() - min.getX() + 1;
        }

        public int height() {
            return max.getY() - min.getY() + 1;
        }

        public int depth() {
            return max.getZ() - min.getZ() + 1;
        }

        public DeliveryZone withContract(DeliveryContract contract) {
            return new DeliveryZone(id, min, max, contract);
        }

        /**
         * The contract is written only when present, which is how load tells a contract zone from
         * a plain one.
         */
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putIntArray("Min", new int[]{min.getX(), min.getY(), min.getZ()});
            tag.putIntArray("Max", new int[]{max.getX(), max.getY(), max.getZ()});
            if (contract != null) {
                tag.put("Contract", contract.save());
            }
            return tag;
        }

        /**
         * Min and Max are read as three-element arrays. The contract is rebuilt only if a Contract
         * compound exists.
         */
        private static DeliveryZone load(CompoundTag tag) {
            int[] min = tag.getIntArray("Min");
            int[] max = tag.getIntArray("Max");
            return new DeliveryZone(
                    tag.getInt("Id"),
                    new BlockPos(min[0], min[1], min[2]),
                    new BlockPos(max[0], max[1], max[2]),
                    tag.contains("Contract", Tag.TAG_COMPOUND) ? DeliveryContract.load(tag.getCompound("Contract")) : null
            );
        }
    }

    /**
     * Identified by position in upsertP2PLink and removeP2PLink, not by owner or name.
     */
    public record P2PLink(UUID owner, String ownerName, String name, BlockPos pos) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            // Null names are written as empty strings, so after a reload they come back as "" and
            // not null.
            tag.putString("OwnerName", ownerName == null ? "" : ownerName);
            tag.putString("Name", name == null ? "" : name);
            tag.putIntArray("Pos", new int[]{pos.getX(), pos.getY(), pos.getZ()});
            return tag;
        }

        private static P2PLink load(CompoundTag tag) {
            int[] pos = tag.getIntArray("Pos");
            return new P2PLink(tag.getUUID("Owner"), tag.getString("OwnerName"), tag.getString("Name"), new BlockPos(pos[0], pos[1], pos[2]));
        }
    }

    /**
     * Contract attached to a zone. demandId links it to a DemandTracker, and paymentAccountId is
     * optional.
     */
    public record DeliveryContract(UUID owner, BlockPos contractorPos, String offerId, String title,
                                   String requestedItemId, int requestedCount, int deliveredCount,
                                   int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks, int rating, long acceptedGameTime,
                                   String demandId, UUID paymentAccountId) {
        /**
         * Defaults demandId to "" and paymentAccountId to null.
         */
        public DeliveryContract(UUID owner, BlockPos contractorPos, String offerId, String title,
                                String requestedItemId, int requestedCount, int deliveredCount,
                                int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks, int rating, long acceptedGameTime) {
            this(owner, contractorPos, offerId, title, requestedItemId, requestedCount, deliveredCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, acceptedGameTime, "", null);
        }

        /**
         * Same defaults as above, but takes a demand id.
         */
        public DeliveryContract(UUID owner, BlockPos contractorPos, String offerId, String title,
                                String requestedItemId, int requestedCount, int deliveredCount,
                                int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks, int rating, long acceptedGameTime,
                                String demandId) {
            this(owner, contractorPos, offerId, title, requestedItemId, requestedCount, deliveredCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, acceptedGameTime, demandId, null);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            tag.putIntArray("ContractorPos", new int[]{contractorPos.getX(), contractorPos.getY(), contractorPos.getZ()});
            tag.putString("OfferId", offerId);
            tag.putString("Title", title);
            tag.putString("RequestedItemId", requestedItemId);
            tag.putInt("RequestedCount", requestedCount);
            tag.putInt("DeliveredCount", deliveredCount);
            tag.putInt("RewardSpurs", rewardSpurs);
            tag.putInt("TimeLimitMinutes", timeLimitMinutes);
            tag.putInt("DeliveryDistanceBlocks", deliveryDistanceBlocks);
            // The rating is clamped on write as well as on read.
            tag.putInt("Rating", ContractRank.clampRating(rating));
            tag.putLong("AcceptedGameTime", acceptedGameTime);
            // A null demand id is stored as "", so it reloads as "".
            tag.putString("DemandId", demandId != null ? demandId : "");
            if (paymentAccountId != null) {
                tag.putUUID("PaymentAccountId", paymentAccountId);
            }
            return tag;
        }

        public DeliveryContract withDeliveredCount(int deliveredCount) {
            return new DeliveryContract(owner, contractorPos, offerId, title, requestedItemId, requestedCount, deliveredCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, acceptedGameTime, demandId, paymentAccountId);
        }

        public DeliveryContract withDemandId(String demandId) {
            return new DeliveryContract(owner, contractorPos, offerId, title, requestedItemId, requestedCount, deliveredCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, acceptedGameTime, demandId, paymentAccountId);
        }

        /**
         * Optional keys get defaults: 0 for time limit, distance and delivered count, -1 for
         * accepted time and "" for demand id. A missing Rating is computed from count, reward,
         * time limit and distance.
         */
        private static DeliveryContract load(CompoundTag tag) {
            int[] contractorPos = tag.getIntArray("ContractorPos");
            int requestedCount = tag.getInt("RequestedCount");
            int rewardSpurs = tag.getInt("RewardSpurs");
            int timeLimitMinutes = tag.contains("TimeLimitMinutes", Tag.TAG_INT) ? tag.getInt("TimeLimitMinutes") : 0;
            int deliveryDistanceBlocks = tag.contains("DeliveryDistanceBlocks", Tag.TAG_INT) ? tag.getInt("DeliveryDistanceBlocks") : 0;
            UUID paymentAccountId = tag.hasUUID("PaymentAccountId") ? tag.getUUID("PaymentAccountId") : null;
            return new DeliveryContract(
                    tag.getUUID("Owner"),
                    new BlockPos(contractorPos[0], contractorPos[1], contractorPos[2]),
                    tag.getString("OfferId"),
                    tag.getString("Title"),
                    tag.getString("RequestedItemId"),
                    requestedCount,
                    tag.contains("DeliveredCount", Tag.TAG_INT) ? tag.getInt("DeliveredCount") : 0,
                    rewardSpurs,
                    timeLimitMinutes,
                    deliveryDistanceBlocks,
                    tag.contains("Rating", Tag.TAG_INT) ? ContractRank.clampRating(tag.getInt("Rating")) : ContractRank.contractRating(requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks),
                    tag.contains("AcceptedGameTime", Tag.TAG_LONG) ? tag.getLong("AcceptedGameTime") : -1L,
                    tag.contains("DemandId", Tag.TAG_STRING) ? tag.getString("DemandId") : "",
                    paymentAccountId
            );
        }
    }

    /**
     * One owner's claim on an offer until the given game time. claimOffer keeps at most one claim
     * per owner and offer.
     */
    public record ClaimedOffer(UUID owner, String offerId, long expiresAtGameTime) {
        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", owner);
            tag.putString("OfferId", offerId);
            tag.putLong("ExpiresAtGameTime", expiresAtGameTime);
            return tag;
        }

        private static ClaimedOffer load(CompoundTag tag) {
            return new ClaimedOffer(
                    tag.getUUID("Owner"),
                    tag.getString("OfferId"),
                    tag.getLong("ExpiresAtGameTime")
            );
        }
    }

    /**
     * A purchased order tied to a pickup zone. marketOrderForZone looks it up by pickupZoneId.
     */
    public record MarketOrder(int id, UUID owner, BlockPos marketPos, String offerId, String title, String itemId,
                              int itemCount, int priceSpurs, int timeLimitMinutes, long acceptedGameTime,
                              int pickupZoneId, BlockPos pickupPos, UUID subLevelId) {
        /**
         * Copies every field but the id. addMarketOrder uses it to assign the stored id.
         */
        public MarketOrder withId(int id) {
            return new MarketOrder(id, owner, marketPos, offerId, title, itemId, itemCount, priceSpurs,
                    timeLimitMinutes, acceptedGameTime, pickupZoneId, pickupPos, subLevelId);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putUUID("Owner", owner);
            tag.putIntArray("MarketPos", new int[]{marketPos.getX(), marketPos.getY(), marketPos.getZ()});
            tag.putString("OfferId", offerId);
            tag.putString("Title", title);
            tag.putString("ItemId", itemId);
            tag.putInt("ItemCount", itemCount);
            tag.putInt("PriceSpurs", priceSpurs);
            tag.putInt("TimeLimitMinutes", timeLimitMinutes);
            tag.putLong("AcceptedGameTime", acceptedGameTime);
            tag.putInt("PickupZoneId", pickupZoneId);
            tag.putIntArray("PickupPos", new int[]{pickupPos.getX(), pickupPos.getY(), pickupPos.getZ()});
            tag.putUUID("SubLevelId", subLevelId);
            return tag;
        }

        /**
         * A missing position reads as the origin. The time limit falls back to the ReadyMinutes
         * key when TimeLimitMinutes is absent.
         */
        private static MarketOrder load(CompoundTag tag) {
            int[] marketPos = tag.contains("MarketPos", Tag.TAG_INT_ARRAY) ? tag.getIntArray("MarketPos") : new int[]{0, 0, 0};
            int[] pickupPos = tag.contains("PickupPos", Tag.TAG_INT_ARRAY) ? tag.getIntArray("PickupPos") : new int[]{0, 0, 0};
            return new MarketOrder(
                    tag.getInt("Id"),
                    tag.getUUID("Owner"),
                    new BlockPos(marketPos[0], marketPos[1], marketPos[2]),
                    tag.getString("OfferId"),
                    tag.getString("Title"),
                    tag.getString("ItemId"),
                    tag.getInt("ItemCount"),
                    tag.getInt("PriceSpurs"),
                    tag.contains("TimeLimitMinutes", Tag.TAG_INT) ? tag.getInt("TimeLimitMinutes") : tag.getInt("ReadyMinutes"),
                    tag.contains("AcceptedGameTime", Tag.TAG_LONG) ? tag.getLong("AcceptedGameTime") : -1L,
                    tag.getInt("PickupZoneId"),
                    new BlockPos(pickupPos[0], pickupPos[1], pickupPos[2]),
                    tag.hasUUID("SubLevelId") ? tag.getUUID("SubLevelId") : new UUID(0L, 0L)
            );
        }
    }

    /**
     * A sell listing whose remainingCount counts down from totalCount.
     * updatePlayerMarketListingRemaining deletes it once nothing is left.
     */
    public record PlayerMarketListing(int id, UUID seller, String sellerName, BlockPos marketPos, String itemId, String title,
                                      int totalCount, int remainingCount, int pricePerPiece, UUID sellerAccountId, long createdGameTime) {
        public PlayerMarketListing withId(int id) {
            return new PlayerMarketListing(id, seller, sellerName, marketPos, itemId, title, totalCount, remainingCount, pricePerPiece, sellerAccountId, createdGameTime);
        }

        /**
         * Copies every field but remainingCount. totalCount keeps the original amount.
         */
        public PlayerMarketListing withRemainingCount(int remainingCount) {
            return new PlayerMarketListing(id, seller, sellerName, marketPos, itemId, title, totalCount, remainingCount, pricePerPiece, sellerAccountId, createdGameTime);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putUUID("Seller", seller);
            tag.putString("SellerName", sellerName);
            tag.putIntArray("MarketPos", new int[]{marketPos.getX(), marketPos.getY(), marketPos.getZ()});
            tag.putString("ItemId", itemId);
            tag.putString("Title", title);
            tag.putInt("TotalCount", totalCount);
            tag.putInt("RemainingCount", remainingCount);
            tag.putInt("PricePerPiece", pricePerPiece);
            tag.putUUID("SellerAccountId", sellerAccountId);
            tag.putLong("CreatedGameTime", createdGameTime);
            return tag;
        }

        /**
         * A missing market position reads as the origin. The other fields read as NBT defaults
         * when absent.
         */
        private static PlayerMarketListing load(CompoundTag tag) {
            int[] marketPos = tag.contains("MarketPos", Tag.TAG_INT_ARRAY) ? tag.getIntArray("MarketPos") : new int[]{0, 0, 0};
            return new PlayerMarketListing(
                    tag.getInt("Id"),
                    tag.getUUID("Seller"),
                    tag.getString("SellerName"),
                    new BlockPos(marketPos[0], marketPos[1], marketPos[2]),
                    tag.getString("ItemId"),
                    tag.getString("Title"),
                    tag.getInt("TotalCount"),
                    tag.getInt("RemainingCount"),
                    tag.getInt("PricePerPiece"),
                    tag.hasUUID("SellerAccountId") ? tag.getUUID("SellerAccountId") : new UUID(0L, 0L),
                    tag.getLong("CreatedGameTime")
            );
        }
    }

    /**
     * A buy request at a P2P link, holding escrowed spurs. updateP2PRequestProgress lowers the
     * remaining count and escrow and deletes the request when nothing remains.
     */
    public record P2PRequest(int id, UUID requester, String requesterName, BlockPos linkPos, String linkName,
                             String itemId, String title, int totalCount, int remainingCount, int pricePerPiece,
                             UUID requesterAccountId, int escrowSpurs, long createdGameTime) {
        public P2PRequest withId(int id) {
            return new P2PRequest(id, requester, requesterName, linkPos, linkName, itemId, title, totalCount, remainingCount, pricePerPiece, requesterAccountId, escrowSpurs, createdGameTime);
        }

        /**
         * Used by updateP2PRequestProgress, which clamps escrow at 0 before calling it.
         */
        public P2PRequest withRemainingAndEscrow(int remainingCount, int escrowSpurs) {
            return new P2PRequest(id, requester, requesterName, linkPos, linkName, itemId, title, totalCount, remainingCount, pricePerPiece, requesterAccountId, escrowSpurs, createdGameTime);
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Id", id);
            tag.putUUID("Requester", requester);
            tag.putString("RequesterName", requesterName);
            tag.putIntArray("LinkPos", new int[]{linkPos.getX(), linkPos.getY(), linkPos.getZ()});
            tag.putString("LinkName", linkName);
            tag.putString("ItemId", itemId);
            tag.putString("Title", title);
            tag.putInt("TotalCount", totalCount);
            tag.putInt("RemainingCount", remainingCount);
            tag.putInt("PricePerPiece", pricePerPiece);
            // The account id is optional, and load returns null when it was not written, so null
            // round-trips.
            if (requesterAccountId != null) {
                tag.putUUID("RequesterAccountId", requesterAccountId);
            }
            tag.putInt("EscrowSpurs", escrowSpurs);
            tag.putLong("CreatedGameTime", createdGameTime);
            return tag;
        }

        /**
         * A missing link position reads as the origin. The account id is read only when present.
         */
        private static P2PRequest load(CompoundTag tag) {
            int[] linkPos = tag.contains("LinkPos", Tag.TAG_INT_ARRAY) ? tag.getIntArray("LinkPos") : new int[]{0, 0, 0};
            return new P2PRequest(
                    tag.getInt("Id"),
                    tag.getUUID("Requester"),
                    tag.getString("RequesterName"),
                    new BlockPos(linkPos[0], linkPos[1], linkPos[2]),
                    tag.getString("LinkName"),
                    tag.getString("ItemId"),
                    tag.getString("Title"),
                    tag.getInt("TotalCount"),
                    tag.getInt("RemainingCount"),
                    tag.getInt("PricePerPiece"),
                    tag.hasUUID("RequesterAccountId") ? tag.getUUID("RequesterAccountId") : null,
                    tag.getInt("EscrowSpurs"),
                    tag.getLong("CreatedGameTime")
            );
        }
    }
}
