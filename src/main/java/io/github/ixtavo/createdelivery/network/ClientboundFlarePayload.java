/*
 * Carries one flare puff from the server to a client: three double coordinates, a float strength
 * and a p2p flag. The codec is written by hand and must read fields in the same order it writes
 * them (x, y, z, strength, p2p), so any new field has to be added at the same place in both decode
 * and encode.
 */
package io.github.ixtavo.createdelivery.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -&gt; Client: one flare puff at a position, with its fade strength and whether it marks a
 * P2P zone.
 */
public record ClientboundFlarePayload(double x, double y, double z, float strength, boolean p2p) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientboundFlarePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "flare"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundFlarePayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundFlarePayload decode(RegistryFriendlyByteBuf buffer) {
                    // Java evaluates constructor arguments left to right, so these reads consume
                    // the buffer in the order encode wrote it.
                    return new ClientboundFlarePayload(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                            buffer.readFloat(), buffer.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ClientboundFlarePayload payload) {
                    buffer.writeDouble(payload.x());
                    buffer.writeDouble(payload.y());
                    buffer.writeDouble(payload.z());
                    buffer.writeFloat(payload.strength());
                    buffer.writeBoolean(payload.p2p());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        // Returns the shared TYPE instance that identifies this payload on the network.
        return TYPE;
    }
}
