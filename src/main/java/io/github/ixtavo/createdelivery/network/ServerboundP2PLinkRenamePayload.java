/*
 * Serverbound request to give the link block at a position a new display name. The name is capped
 * at 64 characters in both directions, and the server trims it and applies it only for the link's
 * owner.
 */
package io.github.ixtavo.createdelivery.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerboundP2PLinkRenamePayload(BlockPos pos, String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundP2PLinkRenamePayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "p2p_link_rename")
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundP2PLinkRenamePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ServerboundP2PLinkRenamePayload decode(RegistryFriendlyByteBuf buffer) {
                    // Decoding fails for names over 64 characters, before the server-side trim and
                    // empty check run.
                    return new ServerboundP2PLinkRenamePayload(buffer.readBlockPos(), buffer.readUtf(64));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ServerboundP2PLinkRenamePayload payload) {
                    buffer.writeBlockPos(payload.pos());
                    // The same 64 limit as decode, so an over-long name fails on the sending side
                    // before it goes out.
                    buffer.writeUtf(payload.name(), 64);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
