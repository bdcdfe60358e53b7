/*
 * Immutable description of a delivery contract offer: requested item and count, spur reward, time
 * limit, distance, star rating, demand and per-piece price. The shorter constructors fill the
 * trailing fields with defaults. Each with-method returns a copy that differs in one field, so
 * callers build adjusted offers step by step without changing a shared instance.
 */
package io.github.ixtavo.createdelivery.contract;

import net.minecraft.network.chat.Component;

public record ContractOffer(
    String id,
    Component title,
    String requestedItemId,
    int requestedCount,
    int rewardSpurs,
    int timeLimitMinutes,
    int deliveryDistanceBlocks,
    int rating,
    int demand,
    int pricePerPiece
) {
    /**
     * Defaults the rating to 3 and both demand and price per piece to 0.
     */
    public ContractOffer(String id, Component title, String requestedItemId, int requestedCount, int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks) {
        this(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, 3, 0, 0);
    }

    /**
     * Keeps the given rating; demand and price per piece default to 0.
     */
    public ContractOffer(String id, Component title, String requestedItemId, int requestedCount, int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks, int rating) {
        this(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, 0, 0);
    }

    /**
     * Copies every other component unchanged; the other with-methods follow the same pattern for
     * their own field.
     */
    public ContractOffer withRewardSpurs(int rewardSpurs) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    public ContractOffer withRequestedCount(int requestedCount) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    public ContractOffer withRating(int rating) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    public ContractOffer withTimeLimitMinutes(int timeLimitMinutes) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    public ContractOffer withDemand(int demand) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    public ContractOffer withPricePerPiece(int pricePerPiece) {
        return new ContractOffer(id, title, requestedItemId, requestedCount, rewardSpurs, timeLimitMinutes, deliveryDistanceBlocks, rating, demand, pricePerPiece);
    }

    /**
     * Builds a translatable chat line whose arguments are, in order, title, count, raw item id,
     * reward and minutes, so the translation key must expect that order.
     */
    public Component describe() {
        return Component.translatable("createdeliveryrequired.contract.offer", title, requestedCount, requestedItemId, rewardSpurs, timeLimitMinutes);
    }
}
