/*
 * Serverbound request from an admin menu to set or delete one item's contract and market price at
 * a given admin block. The codec writes action, position, item id, contract price and market price
 * in that order and reads them back in the same order.
 */
package io.github.ixtavo.createdelivery.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerboundAdminEditPricePayload(
        Action action,
        BlockPos adminPos,
        String itemId,
        int contractPrice,
        int marketPrice
) implements CustomPacketPayload {
    /**
     * writeEnum sends the ordinal, so reordering these constants changes what each wire value
     * means.
     */
    public enum Action { SET, DELETE }

    public static final CustomPacketPayload.Type<ServerboundAdminEditPricePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "admin_edit_price")
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundAdminEditPricePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ServerboundAdminEditPricePayload decode(RegistryFriendlyByteBuf buffer) {
                    Action action = buffer.readEnum(Action.class);
                    BlockPos pos = buffer.readBlockPos();
                    // The 256-character cap matches encode, and a longer string fails to decode.
                    String itemId = buffer.readUtf(256);
                    // Varints carry negative values too. The server clamps both prices to zero
                    // before using them.
                    int contractPrice = buffer.readVarInt();
                    int marketPrice = buffer.readVarInt();
                    return new ServerboundAdminEditPricePayload(action, pos, itemId, contractPrice, marketPrice);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ServerboundAdminEditPricePayload payload) {
                    buffer.writeEnum(payload.action());
                    buffer.writeBlockPos(payload.adminPos());
                    buffer.writeUtf(payload.itemId(), 256);
                    buffer.writeVarInt(payload.contractPrice());
                    buffer.writeVarInt(payload.marketPrice());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
