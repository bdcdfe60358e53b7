// Stand-in for NeoForge (sending payloads): only what this mod calls.
// One process: each payload is encoded with its stream codec, decoded again and handed to the handler registered for
// the other side. The host links the local client to its server player with setClientConnection.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static ServerPlayer clientConnection;

    private PacketDistributor() {
    }

    /** Host hook: the server player that the local client (Minecraft.getInstance()) plays as; null when none. */
    public static void setClientConnection(ServerPlayer serverPlayer) { clientConnection = serverPlayer; }

    public static ServerPlayer getClientConnection() { return clientConnection; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (clientConnection == null) throw new IllegalStateException("Cannot send serverbound payloads on the server");
        deliver(payload, PacketFlow.SERVERBOUND, clientConnection);
        for (CustomPacketPayload p : payloads) deliver(p, PacketFlow.SERVERBOUND, clientConnection);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player == null || player != clientConnection) return; // no client connected for this player
        Player clientPlayer = Minecraft.getInstance().player;
        if (clientPlayer == null) return;
        deliver(payload, PacketFlow.CLIENTBOUND, clientPlayer);
        for (CustomPacketPayload p : payloads) deliver(p, PacketFlow.CLIENTBOUND, clientPlayer);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(payload.type().id(), flow);
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(new RegistryFriendlyByteBuf(buf, access));
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public PacketFlow flow() { return flow; }
            @Override public void reply(CustomPacketPayload reply) {
                if (flow == PacketFlow.SERVERBOUND) sendToPlayer((ServerPlayer) receiver, reply);
                else sendToServer(reply);
            }
        };
        ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(decoded, context);
    }
}
