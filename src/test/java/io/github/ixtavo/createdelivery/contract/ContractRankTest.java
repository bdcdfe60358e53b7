/*
 * Checks ContractRank's XP thresholds and completion XP under the loaded config: the thresholds
 * stop growing at the last rank, and completion XP adds weighted stars, distance, time and items.
 */
package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.*;

import io.github.ixtavo.createdelivery.TestConfigs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContractRankTest {
    @BeforeAll
    static void setUp() {
        TestConfigs.load();
    }

    @Test
    void rankThresholdsFollowTheConfig() {
        assertEquals(100, ContractRank.nextRankXp(0));
        assertEquals(900, ContractRank.nextRankXp(3));
        assertEquals(2200, ContractRank.nextRankXp(5));
        // Ranks past the last threshold keep returning the final 2200 rather than failing.
        assertEquals(2200, ContractRank.nextRankXp(42));
        assertFalse(ContractRank.isMaxRank(5));
        // Rank 6 is the top, so nextRankXp(5) gives the last real step.
        assertTrue(ContractRank.isMaxRank(6));
    }

    @Test
    void completionXpAddsStarsDistanceTimeAndItems() {
        // 3 stars * 20 + 2.5 * 10 + 1.5 min * 2 + 10 items * 1
        assertEquals(98, ContractRank.completionXp(3, 250, 90, 10));
        // rating clamps to 5, negatives count as 0
        assertEquals(100, ContractRank.completionXp(9, -5, -1, -3));
    }
}
