/*
 * Carries a price table for the admin screen from server to client. build merges two price maps
 * from ContractPricing into one row per item id. STREAM_CODEC turns those rows into bytes and
 * back. Each row holds the id, its contract price and its market price, and a price missing from
 * one map is sent as zero. The encoder and decoder must keep the same field order, because the
 * bytes carry no field markers.
 */
package io.github.ixtavo.createdelivery.network;

import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.menu.AdminMenu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -&gt; Client: the admin screen's price list for every item
 * found in either the contract or the market price map.
 */
public record ClientboundAdminPriceListPayload(BlockPos pos, List<AdminMenu.PriceEntry> entries)
        implements CustomPacketPayload {

    /**
     * Identifier returned by type(); it tells this payload apart from the other custom payloads.
     */
    public static final CustomPacketPayload.Type<ClientboundAdminPriceListPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "admin_price_list"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundAdminPriceListPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundAdminPriceListPayload decode(final RegistryFriendlyByteBuf buffer) {
                    final BlockPos pos = buffer.readBlockPos();
                    // Row count written by encode. Each row then takes exactly one string and two
                    // VarInts, read in the order they were written.
                    final int size = buffer.readVarInt();
                    final List<AdminMenu.PriceEntry> entries = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        // The 256-character limit matches the one encode uses, so an id that could
                        // be sent can always be read.
                        final String itemId = buffer.readUtf(256);
                        final int contractPrice = buffer.readVarInt();
                        final int marketPrice = buffer.readVarInt();
                        entries.add(new AdminMenu.PriceEntry(itemId, contractPrice, marketPrice));
                    }
                    return new ClientboundAdminPriceListPayload(pos, entries);
                }

                @Override
                public void encode(final RegistryFriendlyByteBuf buffer, final ClientboundAdminPriceListPayload payload) {
                    buffer.writeBlockPos(payload.pos());
                    // The count prefix comes first so decode knows how many rows follow; an empty
                    // list writes just a zero.
                    buffer.writeVarInt(payload.entries().size());
                    for (AdminMenu.PriceEntry entry : payload.entries()) {
                        buffer.writeUtf(entry.itemId(), 256);
                        buffer.writeVarInt(entry.contractPrice());
                        buffer.writeVarInt(entry.marketPrice());
                    }
                }
            };

    public static ClientboundAdminPriceListPayload build(final BlockPos pos) {
        // rawPrices(false) fills the contract column and rawPrices(true) the market column.
        final Map<String, Integer> contractPrices = ContractPricing.rawPrices(false);
        final Map<String, Integer> marketPrices = ContractPricing.rawPrices(true);
        // The insertion-ordered set lists each id once: ids from the contract map first, in that
        // map's iteration order, then ids found only in the market map. Example: contract {a=5}
        // and market {a=7, b=3} give rows (a,5,7) then (b,0,3).
        final LinkedHashSet<String> allIds = new LinkedHashSet<>();
        allIds.addAll(contractPrices.keySet());
        allIds.addAll(marketPrices.keySet());
        final List<AdminMenu.PriceEntry> entries = new ArrayList<>();
        for (String id : allIds) {
            int contract = contractPrices.getOrDefault(id, 0);
            int market = marketPrices.getOrDefault(id, 0);
            entries.add(new AdminMenu.PriceEntry(id, contract, market));
        }
        return new ClientboundAdminPriceListPayload(pos, entries);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
