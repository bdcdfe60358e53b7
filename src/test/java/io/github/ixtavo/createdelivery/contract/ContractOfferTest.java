/*
 * Checks that ContractOffer's with-methods set reward and demand, and that ContractRank.apply
 * clamps the rating and scales the delivery distance by stars while leaving the reward unchanged.
 * It also checks the star and rank reward bonus multipliers under the loaded config.
 */
package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.*;

import io.github.ixtavo.createdelivery.TestConfigs;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContractOfferTest {
    @BeforeAll
    static void setUp() {
        // Config is loaded once before all cases, since ContractRank reads its multipliers from
        // it.
        TestConfigs.load();
    }

    @Test
    void rewardRatingAndDistance() {
        ContractOffer offer = new ContractOffer("o", Component.literal("O"), "minecraft:iron_ingot", 10, 50, 30, 100, 7)
                .withDemand(4).withRewardSpurs(500);
        assertEquals(500, offer.rewardSpurs());
        assertEquals(4, offer.demand());
        assertEquals(100, offer.deliveryDistanceBlocks());

        // rating 7 clamps to 5 stars, which doubles the distance (max star multiplier 2.0)
        ContractOffer ranked = ContractRank.apply(offer, 2);
        assertEquals(5, ranked.rating());
        assertEquals(200, ranked.deliveryDistanceBlocks());
        assertEquals(500, ranked.rewardSpurs());
        // At one star the distance stays at 100, so the lowest rating leaves the distance as it
        // was.
        assertEquals(100, ContractRank.apply(offer.withRating(1), 2).deliveryDistanceBlocks());

        // full star bonus 10 %, no rank bonus at rank 0, full rank bonus 10 % at rank 6
        assertEquals(1.10, ContractRank.starRewardBonusMultiplier(ranked.rating()), 1e-9);
        assertEquals(1.0, ContractRank.rankRewardBonusMultiplier(0), 1e-9);
        assertEquals(1.10, ContractRank.rankRewardBonusMultiplier(6), 1e-9);
    }
}
