/*
 * One serverbound payload carries every contractor board action. It names the board by block
 * position and mode, and it always sends all eight fields even when an action uses only some of
 * them. Fields an action doesn't need hold defaults: an empty item id, a zero price and
 * BlockPos.ZERO for the link. The compact constructor fills in those defaults, so encode never
 * sees a null item id or link position.
 */
package io.github.ixtavo.createdelivery.network;

import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerboundContractorActionPayload(
        BlockPos contractorPos,
        ContractorMenu.BoardMode mode,
        Action action,
        int offerIndex,
        int amount,
        String itemId,
        int pricePerPiece,
        BlockPos linkPos
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerboundContractorActionPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("createdeliveryrequired", "contractor_action")
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundContractorActionPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ServerboundContractorActionPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Constructor arguments are evaluated left to right, so the reads line up with
                    // the order encode writes: position, mode, action, offer index, amount, item
                    // id, price, link position.
                    return new ServerboundContractorActionPayload(
                            buffer.readBlockPos(),
                            buffer.readEnum(ContractorMenu.BoardMode.class),
                            buffer.readEnum(Action.class),
                            buffer.readVarInt(),
                            buffer.readVarInt(),
                            buffer.readUtf(256),
                            buffer.readVarInt(),
                            buffer.readBlockPos()
                    );
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ServerboundContractorActionPayload payload) {
                    buffer.writeBlockPos(payload.contractorPos());
                    buffer.writeEnum(payload.mode());
                    buffer.writeEnum(payload.action());
                    buffer.writeVarInt(payload.offerIndex());
                    buffer.writeVarInt(payload.amount());
                    buffer.writeUtf(payload.itemId(), 256);
                    buffer.writeVarInt(payload.pricePerPiece());
                    buffer.writeBlockPos(payload.linkPos());
                }
            };

    /**
     * Shorthand for a plain ACCEPT of offerIndex and amount, with the listing fields left at their
     * defaults.
     */
    public ServerboundContractorActionPayload(BlockPos contractorPos, ContractorMenu.BoardMode mode, int offerIndex, int amount) {
        this(contractorPos, mode, Action.ACCEPT, offerIndex, amount, "", 0, BlockPos.ZERO);
    }

    /**
     * A null position, mode or action throws at construction. A null item id becomes "" and a null
     * link position becomes BlockPos.ZERO.
     */
    public ServerboundContractorActionPayload {
        contractorPos = Objects.requireNonNull(contractorPos);
        mode = Objects.requireNonNull(mode);
        action = Objects.requireNonNull(action);
        itemId = itemId == null ? "" : itemId;
        linkPos = linkPos == null ? BlockPos.ZERO : linkPos;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Sent by ordinal through writeEnum, so adding or reordering constants shifts the wire values,
     * and the server's mode-based switches decide which actions take effect.
     */
    public enum Action {
        ACCEPT,
        CREATE_PLAYER_LISTING,
        BUY_PLAYER_LISTING,
        CANCEL_PLAYER_LISTING,
        CANCEL_CONTRACT,
        CREATE_P2P_REQUEST,
        ACCEPT_P2P_REQUEST,
        CANCEL_P2P_REQUEST
    }
}
