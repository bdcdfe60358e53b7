/*
 * Exercises ContractPricing against its JSON price file, which holds a contract table (false) and
 * a market table (true). Before each case the file is deleted and reloaded, and reload writes the
 * defaults back to disk. The cases check the default unit prices, the market and contract
 * multipliers on unit values and offers, and that set, remove and reset edits survive a reload.
 */
package io.github.ixtavo.createdelivery.contract;

import static org.junit.jupiter.api.Assertions.*;

import io.github.ixtavo.createdelivery.TestConfigs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ContractPricingTest {
    /**
     * The price file sits in the config directory; CadrCommandsJobTest uses the same path.
     */
    private static Path priceFile() {
        return FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-prices.json");
    }

    @BeforeEach
    void freshFile() throws Exception {
        TestConfigs.load();
        // Deleting the file before reload makes every case start from regenerated defaults, so
        // edits from one case never leak into the next.
        Files.deleteIfExists(priceFile());
        ContractPricing.reload();
    }

    @Test
    void defaultsComeFromTheOfferTables() {
        // The file was deleted in setup, so its presence shows that reload recreated it.
        assertTrue(Files.exists(priceFile()));
        // Default unit prices are whole spurs and each division truncates, so 11000 / 256 = 42.97
        // becomes 42.
        assertEquals(5, ContractPricing.rawPrices(false).get("minecraft:iron_ingot"));      // 320 / 64
        assertEquals(42, ContractPricing.rawPrices(false).get("minecraft:copper_ingot"));   // first entry 11000 / 256
        assertEquals(480, ContractPricing.rawPrices(true).get("create:precision_mechanism")); // 960 / 2
        // The two tables are separate: iron is priced for contracts but has no market entry.
        assertFalse(ContractPricing.rawPrices(true).containsKey("minecraft:iron_ingot"));
        List<String> ids = ContractPricing.pricedItems(true).stream().map(ContractPricing.PricedItem::itemId).toList();
        // The market items come back in item-id order.
        assertEquals(List.of("create:andesite_alloy", "create:brass_sheet", "create:precision_mechanism", "create:track"), ids);
    }

    @Test
    void multiplierAppliesToUnitValuesAndOffers() {
        // market multiplier defaults to 3.0, contract to 1.0
        assertEquals(OptionalInt.of(1440), ContractPricing.unitMarketValue("create:precision_mechanism"));
        // The contract multiplier of 1.0 leaves iron at its raw price of 5.
        assertEquals(OptionalInt.of(5), ContractPricing.unitContractValue("minecraft:iron_ingot"));
        assertEquals(OptionalInt.empty(), ContractPricing.unitContractValue("minecraft:dirt"));
        // The first market item is andesite alloy, from the order checked above; 30 is its raw
        // price of 10 times the 3.0 market multiplier.
        assertEquals(30, ContractPricing.pricedItems(true).getFirst().unitPrice());

        ContractOffer offer = new ContractOffer("m", Component.literal("M"), "create:track", 4, 1, 20, 100);
        // The reward is worked out again from the table: 4 tracks × raw 10 × 3.0 = 120.
        assertEquals(120, ContractPricing.pricedMarketOffer(null, offer).rewardSpurs());
        ContractOffer unpriced = new ContractOffer("d", Component.literal("D"), "minecraft:dirt", 4, 9, 20, 100);
        // An item with no price leaves the offer alone, and the very same object is returned.
        assertSame(unpriced, ContractPricing.pricedContractOffer(null, unpriced));
    }

    @Test
    void setAndRemoveAreSavedAndReloaded() throws Exception {
        ContractPricing.setPrice("fluid:minecraft:water", 12, false);
        // A price of 0 removes the entry instead of storing zero, as the check after reload shows.
        ContractPricing.setPrice("create:track", 0, true);
        // setPrice writes the file right away, before any reload.
        assertTrue(Files.readString(priceFile()).contains("fluid:minecraft:water"));
        ContractPricing.reload();
        assertEquals(12, ContractPricing.rawPrices(false).get("fluid:minecraft:water"));
        assertFalse(ContractPricing.rawPrices(true).containsKey("create:track"));

        ContractPricing.removePrice("fluid:minecraft:water", false);
        ContractPricing.reload();
        assertFalse(ContractPricing.rawPrices(false).containsKey("fluid:minecraft:water"));

        ContractPricing.resetToDefaults();
        // Reset brings back the default market price of 10 for track that was removed above.
        assertEquals(10, ContractPricing.rawPrices(true).get("create:track"));
    }
}
