/*
 * Carries the full contractor board view from server to client in one message. It holds the board
 * position and mode, a block of server settings, then six lists: offers, active contracts, demand
 * figures, player market listings, peer-to-peer requests and peer-to-peer links. STREAM_CODEC
 * writes each list as a VarInt count followed by its entries, and decode rebuilds them in the same
 * order. Encode and decode must therefore change together whenever a field is added, removed or
 * moved. The three-argument constructor fills everything except the active contracts with defaults
 * or empty lists.
 */
package io.github.ixtavo.createdelivery.network;

import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.delivery.MarketPickupSpawner;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -&gt; Client: the contractor screen's whole state.
 */
public record ClientboundContractorStatePayload(
        BlockPos contractorPos,
        ContractorMenu.BoardMode mode,
        ServerSettings serverSettings,
        List<ContractBoard.SyncedOffer> offers,
        List<ContractBoard.ActiveContractSnapshot> activeContracts,
        List<DemandEntry> demandEntries,
        List<ContractBoard.PlayerMarketListingView> playerMarketListings,
        List<ContractBoard.P2PRequestView> p2pRequests,
        List<ContractBoard.P2PLinkView> p2pLinks
) implements CustomPacketPayload {

    /** Builds a payload carrying only active contracts, with default settings and empty lists otherwise. */
    public ClientboundContractorStatePayload(
            final BlockPos contractorPos,
            final ContractorMenu.BoardMode mode,
            final List<ContractBoard.ActiveContractSnapshot> activeContracts
    ) {
        // Active contracts go into the fifth slot. Offers, demand, listings, requests and links
        // become immutable empty lists, and the settings come from ServerSettings.defaults().
        this(contractorPos, mode, ServerSettings.defaults(), List.of(), activeContracts,
                List.of(), List.of(), List.of(), List.of());
    }

    /** Per-offer total demand and how much of it has been supplied so far. */
    public record DemandEntry(int offerIndex, int totalDemand, int suppliedSoFar) {}

    /** Server-side settings sent along with the board state. */
    public record ServerSettings(long refreshEpoch, int refreshRemainingSeconds, int demandBudgetSpurs, int marketMaxPayload, int marketMaxFluidPayload,
            int p2pListingSupplyTimeoutMinutes, int p2pRequestZoneRadius, int p2pListingPickupDistanceBlocks) {
        /**
         * Values in component order: zero refresh epoch and zero remaining seconds, a demand
         * budget of 1000000, and the item and fluid caps taken from MarketPickupSpawner. Then a
         * 10-minute supply timeout, a request zone radius of 4 and a pickup distance of 128
         * blocks.
         */
        public static ServerSettings defaults() {
            return new ServerSettings(
                    0L,
                    0,
                    1000000,
                    MarketPickupSpawner.MAX_ITEM_PICKUP_COUNT,
                    MarketPickupSpawner.MAX_FLUID_PICKUP_BUCKETS,
                    10,
                    4,
                    128);
        }
    }

    /**
     * Identifier returned by type(); it tells this payload apart from the other custom payloads.
     */
    public static final CustomPacketPayload.Type<ClientboundContractorStatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "contractor_state"));

    /**
     * Wire layout: position, mode ordinal, one VarLong and seven VarInts of settings, then the six
     * counted lists. Every plain string field is capped at 256 characters on both sides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContractorStatePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundContractorStatePayload decode(final RegistryFriendlyByteBuf buffer) {
                    final BlockPos contractorPos = buffer.readBlockPos();
                    // The mode travels as its enum ordinal, so both sides need the same BoardMode
                    // constant order.
                    final ContractorMenu.BoardMode mode = buffer.readEnum(ContractorMenu.BoardMode.class);
                    // Java evaluates constructor arguments left to right, so these reads fill the
                    // settings components in declaration order. The VarLong is refreshEpoch, and
                    // the seven VarInts follow as encode wrote them.
                    final ServerSettings serverSettings = new ServerSettings(
                            buffer.readVarLong(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readVarInt());
                    // Each list section starts with its own count. A count of zero is valid and
                    // yields an empty list, and the next section's count is read straight after
                    // it.
                    final int offerCount = buffer.readVarInt();
                    final List<ContractBoard.SyncedOffer> offers = new ArrayList<>(offerCount);
                    for (int index = 0; index < offerCount; index++) {
                        // These reads feed SyncedOffer's parameters by position, so its parameter
                        // order must match the write order in encode: id, title, item id, then
                        // seven VarInts. Unlike every other title here, an offer title is a chat
                        // component, not a plain string.
                        offers.add(new ContractBoard.SyncedOffer(
                                buffer.readUtf(256),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt()));
                    }
                    final int activeContractCount = buffer.readVarInt();
                    final List<ContractBoard.ActiveContractSnapshot> activeContracts = new ArrayList<>(activeContractCount);
                    for (int index = 0; index < activeContractCount; index++) {
                        // Snapshot layout: two VarInts, three strings (offer id, title, item id),
                        // then six VarInts.
                        activeContracts.add(new ContractBoard.ActiveContractSnapshot(
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt()));
                    }
                    final int demandCount = buffer.readVarInt();
                    final List<DemandEntry> demandEntries = new ArrayList<>(demandCount);
                    for (int index = 0; index < demandCount; index++) {
                        // Three VarInts per entry: offer index, total demand and amount supplied
                        // so far.
                        demandEntries.add(new DemandEntry(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));
                    }
                    final int playerListingCount = buffer.readVarInt();
                    final List<ContractBoard.PlayerMarketListingView> playerMarketListings = new ArrayList<>(playerListingCount);
                    for (int index = 0; index < playerListingCount; index++) {
                        // Listings and requests share one ten-field layout: id, two strings, a
                        // block position, two strings, three VarInts and a one-byte boolean.
                        playerMarketListings.add(new ContractBoard.PlayerMarketListingView(
                                buffer.readVarInt(),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readBlockPos(),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readBoolean()));
                    }
                    final int requestCount = buffer.readVarInt();
                    final List<ContractBoard.P2PRequestView> p2pRequests = new ArrayList<>(requestCount);
                    for (int index = 0; index < requestCount; index++) {
                        // Same layout as a player listing, with the requester name where the
                        // seller name would be.
                        p2pRequests.add(new ContractBoard.P2PRequestView(
                                buffer.readVarInt(),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readBlockPos(),
                                buffer.readUtf(256),
                                buffer.readUtf(256),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readVarInt(),
                                buffer.readBoolean()));
                    }
                    final int p2pLinkCount = buffer.readVarInt();
                    final List<ContractBoard.P2PLinkView> p2pLinks = new ArrayList<>(p2pLinkCount);
                    for (int index = 0; index < p2pLinkCount; index++) {
                        // Each link is a name, an owner name and a position.
                        p2pLinks.add(new ContractBoard.P2PLinkView(buffer.readUtf(256), buffer.readUtf(256), buffer.readBlockPos()));
                    }
                    // Rebuilds the payload through the canonical constructor, passing the decoded
                    // lists in component order.
                    return new ClientboundContractorStatePayload(contractorPos, mode, serverSettings, offers, activeContracts, demandEntries, playerMarketListings, p2pRequests, p2pLinks);
                }

                @Override
                public void encode(final RegistryFriendlyByteBuf buffer, final ClientboundContractorStatePayload payload) {
                    // Writes must stay in step with decode above; skipping or swapping a single
                    // field shifts every later read.
                    buffer.writeBlockPos(payload.contractorPos());
                    buffer.writeEnum(payload.mode());
                    // The epoch is written as a VarLong to match its long type; the other seven
                    // settings are int VarInts.
                    buffer.writeVarLong(payload.serverSettings().refreshEpoch());
                    buffer.writeVarInt(payload.serverSettings().refreshRemainingSeconds());
                    buffer.writeVarInt(payload.serverSettings().demandBudgetSpurs());
                    buffer.writeVarInt(payload.serverSettings().marketMaxPayload());
                    buffer.writeVarInt(payload.serverSettings().marketMaxFluidPayload());
                    buffer.writeVarInt(payload.serverSettings().p2pListingSupplyTimeoutMinutes());
                    buffer.writeVarInt(payload.serverSettings().p2pRequestZoneRadius());
                    buffer.writeVarInt(payload.serverSettings().p2pListingPickupDistanceBlocks());
                    buffer.writeVarInt(payload.offers().size());
                    for (final ContractBoard.SyncedOffer offer : payload.offers()) {
                        buffer.writeUtf(offer.id(), 256);
                        // The title goes through the component codec, and decode reads it back
                        // with the same codec.
                        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, offer.title());
                        buffer.writeUtf(offer.requestedItemId(), 256);
                        buffer.writeVarInt(offer.requestedCount());
                        buffer.writeVarInt(offer.rewardSpurs());
                        buffer.writeVarInt(offer.timeLimitMinutes());
                        buffer.writeVarInt(offer.deliveryDistanceBlocks());
                        buffer.writeVarInt(offer.rating());
                        buffer.writeVarInt(offer.demand());
                        buffer.writeVarInt(offer.pricePerPiece());
                    }
                    // Each count is taken from the list itself, so an empty list writes only a
                    // zero.
                    buffer.writeVarInt(payload.activeContracts().size());
                    for (final ContractBoard.ActiveContractSnapshot snapshot : payload.activeContracts()) {
                        buffer.writeVarInt(snapshot.zoneId());
                        buffer.writeVarInt(snapshot.offerIndex());
                        buffer.writeUtf(snapshot.offerId(), 256);
                        // Snapshot titles are plain strings, capped at 256 characters rather than
                        // encoded as components.
                        buffer.writeUtf(snapshot.title(), 256);
                        buffer.writeUtf(snapshot.requestedItemId(), 256);
                        buffer.writeVarInt(snapshot.requestedCount());
                        buffer.writeVarInt(snapshot.deliveredCount());
                        buffer.writeVarInt(snapshot.rewardSpurs());
                        buffer.writeVarInt(snapshot.remainingSeconds());
                        buffer.writeVarInt(snapshot.timeLimitSeconds());
                        buffer.writeVarInt(snapshot.rating());
                    }
                    buffer.writeVarInt(payload.demandEntries().size());
                    for (final DemandEntry entry : payload.demandEntries()) {
                        buffer.writeVarInt(entry.offerIndex());
                        buffer.writeVarInt(entry.totalDemand());
                        buffer.writeVarInt(entry.suppliedSoFar());
                    }
                    buffer.writeVarInt(payload.playerMarketListings().size());
                    for (final ContractBoard.PlayerMarketListingView listing : payload.playerMarketListings()) {
                        buffer.writeVarInt(listing.id());
                        buffer.writeUtf(listing.sellerName(), 256);
                        buffer.writeUtf(listing.linkName(), 256);
                        buffer.writeBlockPos(listing.linkPos());
                        buffer.writeUtf(listing.itemId(), 256);
                        buffer.writeUtf(listing.title(), 256);
                        buffer.writeVarInt(listing.totalCount());
                        buffer.writeVarInt(listing.remainingCount());
                        buffer.writeVarInt(listing.pricePerPiece());
                        // ownedByViewer goes out as a single boolean byte and comes back through
                        // readBoolean.
                        buffer.writeBoolean(listing.ownedByViewer());
                    }
                    buffer.writeVarInt(payload.p2pRequests().size());
                    for (final ContractBoard.P2PRequestView request : payload.p2pRequests()) {
                        buffer.writeVarInt(request.id());
                        buffer.writeUtf(request.requesterName(), 256);
                        buffer.writeUtf(request.linkName(), 256);
                        buffer.writeBlockPos(request.linkPos());
                        buffer.writeUtf(request.itemId(), 256);
                        buffer.writeUtf(request.title(), 256);
                        buffer.writeVarInt(request.totalCount());
                        buffer.writeVarInt(request.remainingCount());
                        buffer.writeVarInt(request.pricePerPiece());
                        buffer.writeBoolean(request.ownedByViewer());
                    }
                    // The links section is last; nothing follows it, so decode returns as soon as
                    // the links are read.
                    buffer.writeVarInt(payload.p2pLinks().size());
                    for (final ContractBoard.P2PLinkView link : payload.p2pLinks()) {
                        buffer.writeUtf(link.name(), 256);
                        buffer.writeUtf(link.ownerName(), 256);
                        buffer.writeBlockPos(link.pos());
                    }
                }
            };

    /**
     * Returns the shared TYPE, so every instance reports the same identifier.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
