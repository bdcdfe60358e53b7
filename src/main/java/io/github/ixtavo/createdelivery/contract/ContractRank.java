/*
 * Rank and star-rating arithmetic for contracts, driven by values read from Config. Ranks are
 * indices 0 to 6 and ratings run from 1 to 5, and inputs are clamped into those ranges before use.
 * Ratings come either from a weighted random roll or from threshold checks on an offer's numbers.
 * They then feed linear interpolations that scale delivery distance, time limits, reward bonuses
 * and completion XP.
 */
package io.github.ixtavo.createdelivery.contract;

import io.github.ixtavo.createdelivery.Config;

import net.minecraft.util.RandomSource;

public final class ContractRank {
    public static final int RANK_COUNT = 7;
    public static final int MIN_RATING = 1;
    public static final int MAX_RATING = 5;

    /**
     * Relative chances for ratings 1 to 5, in that order; they sum to 100, so each weight reads as
     * a percentage.
     */
    private static final int[] STAR_WEIGHTS = {15, 25, 30, 20, 10};

    private ContractRank() {
    }

    public static int clampRankIndex(int rankIndex) {
        return Math.clamp(rankIndex, 0, RANK_COUNT - 1);
    }

    /**
     * Returns the XP needed to leave the given rank; index 5 and the clamped maximum 6 both fall
     * to the default and read the rank-7 threshold.
     */
    public static int nextRankXp(int rankIndex) {
        return switch (clampRankIndex(rankIndex)) {
            case 0 -> Config.RANK_2_XP.get();
            case 1 -> Config.RANK_3_XP.get();
            case 2 -> Config.RANK_4_XP.get();
            case 3 -> Config.RANK_5_XP.get();
            case 4 -> Config.RANK_6_XP.get();
            default -> Config.RANK_7_XP.get();
        };
    }

    public static boolean isMaxRank(int rankIndex) {
        return clampRankIndex(rankIndex) >= RANK_COUNT - 1;
    }

    public static int clampRating(int rating) {
        return Math.clamp(rating, MIN_RATING, MAX_RATING);
    }

    public static int randomRating(RandomSource random) {
        var totalWeight = 0;
        for (var weight : STAR_WEIGHTS) {
            totalWeight += weight;
        }
        // Example: a roll of 45 leaves 30 after the first weight, 5 after the second and -25 after
        // the third, giving rating 3. Math.max keeps nextInt from receiving zero.
        var roll = random.nextInt(Math.max(1, totalWeight));
        for (var index = 0; index < STAR_WEIGHTS.length; index++) {
            roll -= STAR_WEIGHTS[index];
            if (roll < 0) {
                return index + 1;
            }
        }
        return MAX_RATING;
    }

    /**
     * Only the distance and rating change: the rating is clamped, and the distance is scaled by
     * the star multiplier, rounded, and kept at least 1 block.
     */
    public static ContractOffer apply(ContractOffer offer, int rankIndex) {
        var clampedRank = clampRankIndex(rankIndex);
        var rating = clampRating(offer.rating());
        var rangeMultiplier = starDistanceMultiplier(rating);
        return new ContractOffer(
            offer.id(),
            offer.title(),
            offer.requestedItemId(),
            offer.requestedCount(),
            offer.rewardSpurs(),
            offer.timeLimitMinutes(),
            Math.max(1, (int) Math.round(offer.deliveryDistanceBlocks() * rangeMultiplier)),
            rating,
            offer.demand(),
            offer.pricePerPiece()
        );
    }

    /**
     * Each rank adds five steps and each star adds one, giving indices 0 to 34. Rank 0 with 1 star
     * gets the minimum time; rank 6 with 5 stars gets the maximum.
     */
    public static int contractTimeLimit(int rankIndex, int rating) {
        return lerpInt(Config.CONTRACT_MIN_TIME_MINUTES.get(), Config.CONTRACT_MAX_TIME_MINUTES.get(), rankProgressIndex(rankIndex, rating), rankSpanCount());
    }

    public static double starRewardBonusMultiplier(int rating) {
        var starPercent = Config.CONTRACT_STAR_BONUS_MAX_PERCENT.get() * ratingProgress(rating);
        return 1.0D + starPercent / 100.0D;
    }

    public static double rankRewardBonusMultiplier(int rankIndex) {
        var rankPercent = Config.CONTRACT_RANK_BONUS_MAX_PERCENT.get() * rankProgress(clampRankIndex(rankIndex));
        return 1.0D + rankPercent / 100.0D;
    }

    /**
     * Buying 1 of 10 gives progress 0 and no discount, while buying all 10 gives the full
     * configured discount; a maximum of 1 counts as full progress.
     */
    public static double marketDiscountMultiplier(int selectedAmount, int maxAmount) {
        var clampedMax = Math.max(1, maxAmount);
        var clampedAmount = Math.clamp(selectedAmount, 1, clampedMax);
        var progress = clampedMax <= 1 ? 1.0D : (double) (clampedAmount - 1) / (clampedMax - 1);
        return 1.0D - Config.MARKET_MAX_DISCOUNT_PERCENT.get() * progress / 100.0D;
    }

    public static double starDistanceMultiplier(int rating) {
        return lerpRating(Config.STAR_DISTANCE_MIN_MULTIPLIER.get(), Config.STAR_DISTANCE_MAX_MULTIPLIER.get(), rating);
    }

    /**
     * Starts at 1 and adds a star for each satisfied condition; a distance of 384 alone meets
     * three of them. Example: 200 blocks, 10 items, 300 spurs and 30 minutes give 2.
     */
    public static int contractRating(int requestedCount, int rewardSpurs, int timeLimitMinutes, int deliveryDistanceBlocks) {
        var rating = 1;

        if (deliveryDistanceBlocks >= 160) {
            rating++;
        }
        if (requestedCount >= 32 || rewardSpurs >= 500) {
            rating++;
        }
        if (timeLimitMinutes <= 25 || deliveryDistanceBlocks >= 256) {
            rating++;
        }
        if (deliveryDistanceBlocks >= 384 || rewardSpurs >= 1_000) {
            rating++;
        }

        return Math.clamp(rating, MIN_RATING, MAX_RATING);
    }

    /**
     * Negative inputs count as zero. Distance is measured in 100-block units and remaining time in
     * minutes before the configured per-unit rates apply.
     */
    public static int completionXp(int rating, int distanceBlocks, int remainingSeconds, int deliveredItems) {
        var distanceUnits = Math.max(0, distanceBlocks) / 100.0D;
        var remainingMinutes = Math.max(0, remainingSeconds) / 60.0D;

        var xp = Config.RANK_XP_BASE.get()
            + Math.clamp(rating, MIN_RATING, MAX_RATING) * Config.RANK_XP_PER_STAR.get()
            + distanceUnits * Config.RANK_XP_PER_100_BLOCKS.get()
            + remainingMinutes * Config.RANK_XP_PER_REMAINING_MINUTE.get()
            + Math.max(0, deliveredItems) * Config.RANK_XP_PER_DELIVERED_ITEM.get();

        return Math.max(0, (int) Math.round(xp));
    }

    private static int rankProgressIndex(int rankIndex, int rating) {
        return clampRankIndex(rankIndex) * MAX_RATING + (clampRating(rating) - MIN_RATING);
    }

    private static int rankSpanCount() {
        return RANK_COUNT * MAX_RATING - MIN_RATING;
    }

    private static double rankProgress(int rankIndex) {
        return (double) clampRankIndex(rankIndex) / Math.max(1, RANK_COUNT - 1);
    }

    private static double ratingProgress(int rating) {
        return (double) (clampRating(rating) - MIN_RATING) / Math.max(1, MAX_RATING - MIN_RATING);
    }

    private static double lerpRating(double min, double max, int rating) {
        return min + (max - min) * ratingProgress(rating);
    }

    /**
     * Returns the maximum when there is no span; the result is always at least 1.
     */
    private static int lerpInt(int min, int max, int index, int maxIndex) {
        if (maxIndex <= 0) {
            return Math.max(1, max);
        }
        var progress = (double) Math.clamp(index, 0, maxIndex) / maxIndex;
        return Math.max(1, (int) Math.round(min + (max - min) * progress));
    }
}
