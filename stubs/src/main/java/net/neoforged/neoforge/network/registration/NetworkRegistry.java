// Stand-in for NeoForge (table of registered payloads): only what this mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** flow null = both directions. */
    public record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, PacketFlow flow,
            IPayloadHandler<? extends CustomPacketPayload> handler, String version, boolean optional) {
    }

    private static final Map<ResourceLocation, Entry> PAYLOADS = new HashMap<>();

    private NetworkRegistry() {
    }

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
            PacketFlow flow, IPayloadHandler<? extends CustomPacketPayload> handler, String version, boolean optional) {
        // The version and optional values are stored but never compared, while NeoForge checks
        // both against the other side when a connection is set up.
        if (PAYLOADS.putIfAbsent(type.id(), new Entry(codec, flow, handler, version, optional)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    public static Entry get(ResourceLocation id, PacketFlow flow) {
        Entry e = PAYLOADS.get(id);
        if (e == null || e.flow() != null && e.flow() != flow) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered for " + flow);
        }
        return e;
    }
}
