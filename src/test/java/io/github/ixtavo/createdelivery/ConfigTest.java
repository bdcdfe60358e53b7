/*
 * Checks the server config lookup and save path, and the migration of old flat common and client
 * files into their sectioned layouts. Every test reads the real files from the FML config
 * directory after TestConfigs.load has set them up.
 */
package io.github.ixtavo.createdelivery;

import static org.junit.jupiter.api.Assertions.*;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {
    /**
     * Loads the configs once for all tests in the class.
     */
    @BeforeAll
    static void setUp() {
        TestConfigs.load();
    }

    /**
     * The caller owns the returned file and closes it with try-with-resources.
     */
    private static CommentedFileConfig read(String name) {
        CommentedFileConfig file = CommentedFileConfig.of(FMLPaths.CONFIGDIR.get().resolve(name));
        file.load();
        return file;
    }

    @Test
    void lookupByNamePathAndLeaf() {
        assertSame(Config.RANK_2_XP, Config.serverConfigEntry("rank2Xp").value());
        // Shows that the lookup trims the name and ignores case on the full path, as well as
        // accepting the short name and the bare leaf.
        assertSame(Config.RANK_2_XP, Config.serverConfigEntry(" contractorRanks.RANK2REQUIREDXP ").value());
        assertSame(Config.CONTRACTOR_OFFER_REFRESH_MINUTES, Config.serverConfigEntry("refreshIntervalMinutes").value());
        assertSame(Config.MARKET_PRICE_MULTIPLIER, Config.serverConfigEntry("marketOffers.priceMultiplier").value());
        // An alias resolves to the nested path marketOffers.priceMultiplier, not to its own name.
        assertEquals("marketOffers.priceMultiplier", Config.serverConfigEntry("marketPriceMultiplier").path());
        assertNull(Config.serverConfigEntry("nope"));
        assertNull(Config.serverConfigEntry(null));
    }

    @Test
    void setSavesToTheServerFile() {
        Config.ServerConfigEntry entry = Config.serverConfigEntry("p2pRequestZoneRadius");
        try {
            // Non-numeric text for an integer entry fails with NumberFormatException instead of
            // being stored.
            assertThrows(NumberFormatException.class, () -> entry.setFromString("wide"));
            entry.setFromString("7");
            assertEquals("7", entry.currentValue());
            try (CommentedFileConfig file = read("createdeliveryrequired-server.toml")) {
                assertEquals(7, file.<Integer>get("p2pTerminal.requestZoneRadius"));
                // Other entries survive the save; rank 7 still reads 2200.
                assertEquals(2200, file.<Integer>get("contractorRanks.rank7RequiredXp"));
            }
        } finally {
            // Restores 4 in finally so later tests see the same radius even if an assertion
            // failed.
            entry.setFromString("4");
        }
    }

    @Test
    void legacyFlatKeysAreMigrated() throws Exception {
        Path common = FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-common.toml");
        // Mixes flat legacy keys with already sectioned ones. Flat marketPriceMultiplier 9.0 and
        // sectioned priceMultiplier 4.0 both target one key, and the assert at 335 expects 4.0.
        Files.writeString(common, """
                rank2Xp = 123
                contractPriceMultiplier = 2.5
                marketPriceMultiplier = 9.0
                [marketOffers]
                priceMultiplier = 4.0
                [contractorOffers]
                minimumDeliveryVaultCount = 3
                """);
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("createdeliveryrequired-client.toml"), "showFlareEffects = false\n");
        Config.migrateLegacyCommonConfig();
        Config.migrateLegacyClientConfig();
        try (CommentedFileConfig file = read("createdeliveryrequired-common.toml")) {
            assertEquals(123, file.<Integer>get("contractorRanks.rank2RequiredXp"));
            assertEquals(2.5, file.<Double>get("contractorOffers.priceMultiplier"));
            assertEquals(4.0, file.<Double>get("marketOffers.priceMultiplier"));
            assertEquals(3, file.<Integer>get("contractorOffers.minimumDeliveryStorageBlockCount"));
            // The flat key is still in the file after migration, with its value 123.
            assertEquals(123, file.<Integer>get("rank2Xp"));
        }
        try (CommentedFileConfig file = read("createdeliveryrequired-client.toml")) {
            assertEquals(false, file.<Boolean>get("visuals.showDeliveryZoneFlareEffects"));
        }
    }
}
