/*
 * Tells the client to add or remove one waypoint, or to clear owned ones. Each waypoint is tagged
 * by a kind and a numeric id and has a display name and a block position. The compact constructor
 * normalizes the name, whether the instance is built on the server or decoded on the client. So
 * every instance holds a non-null name of at most 64 characters, which fits the codec's string
 * limit.
 */
package io.github.ixtavo.createdelivery.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -&gt; Client: adds, removes or clears a waypoint of the given kind.
 */
public record ClientboundContractWaypointPayload(
        ClientboundContractWaypointPayload.Action action,
        ClientboundContractWaypointPayload.WaypointKind kind,
        int id,
        String name,
        BlockPos pos
) implements CustomPacketPayload {
    /**
     * Shared by clampName and the codec's string limit, so a clamped name always fits on the wire.
     */
    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Enums travel as their ordinal, so the constant order must match on both sides; reordering
     * them changes which value a received ordinal selects.
     */
    public enum Action {ADD, REMOVE, CLEAR_OWNED}

    public enum WaypointKind {CONTRACT, MARKET_PICKUP, PLAYER_MARKET_SUPPLY, P2P_REQUEST, P2P_PICKUP}

    /** Clamps the name to MAX_NAME_LENGTH; a null name becomes empty. */
    public ClientboundContractWaypointPayload {
        name = clampName(name);
    }

    public static final CustomPacketPayload.Type<ClientboundContractWaypointPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "contract_waypoint"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundContractWaypointPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ClientboundContractWaypointPayload decode(final RegistryFriendlyByteBuf buffer) {
                    // Arguments are evaluated left to right, so the reads follow the record's
                    // component order, which is the write order in encode.
                    return new ClientboundContractWaypointPayload(
                            buffer.readEnum(Action.class),
                            buffer.readEnum(WaypointKind.class),
                            buffer.readVarInt(),
                            buffer.readUtf(MAX_NAME_LENGTH),
                            buffer.readBlockPos()
                    );
                }

                @Override
                public void encode(final RegistryFriendlyByteBuf buffer, final ClientboundContractWaypointPayload payload) {
                    buffer.writeEnum(payload.action());
                    buffer.writeEnum(payload.kind());
                    buffer.writeVarInt(payload.id());
                    buffer.writeUtf(clampName(payload.name()), MAX_NAME_LENGTH);
                    buffer.writeBlockPos(payload.pos());
                }
            };

    private static String clampName(final String name) {
        if (name == null) {
            return "";
        }
        if (name.length() <= MAX_NAME_LENGTH) {
            return name;
        }
        // A long name keeps its first 61 characters plus three dots, exactly 64. For a
        // 70-character name that is characters 0 to 60 followed by "...".
        return name.substring(0, MAX_NAME_LENGTH - 3) + "...";
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
