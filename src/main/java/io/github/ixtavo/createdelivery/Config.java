/*
 * Declares the mod's server-side (common) and client settings as NeoForge config specs, with
 * values grouped into TOML sections by push/pop on two builders. Static initializers run in
 * textual order, so every value is defined before the specs are built, and the name-keyed entry
 * list is assembled only after the fields exist. The entry list and its lookup map let callers
 * find a server value by a loose key, read it as text, and write it back from a string. Two
 * migration methods rewrite existing config files, copying old flat or renamed keys into the
 * sectioned layout when the new key is still absent.
 */
package io.github.ixtavo.createdelivery;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import io.github.ixtavo.createdelivery.delivery.MarketPickupSpawner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {

    /**
     * Separate builders give two independent specs; COMMON_BUILDER is the one built into
     * SERVER_SPEC, while CLIENT_BUILDER holds only the visuals section.
     */
    private static final ModConfigSpec.Builder COMMON_BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.Builder CLIENT_BUILDER = new ModConfigSpec.Builder();

    /**
     * These two paths are used only by the migration methods, which open these files directly from
     * the game's config directory rather than through the built specs.
     */
    private static final Path COMMON_CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("createdeliveryrequired-common.toml");
    private static final Path CLIENT_CONFIG_PATH = FMLPaths.CONFIGDIR.get()
            .resolve("createdeliveryrequired-client.toml");

    /**
     * All value handles are final and are assigned once in the static block below; reading one
     * before that block has run would see null.
     */
    public static final ModConfigSpec.IntValue CONTRACTOR_OFFER_REFRESH_MINUTES;
    public static final ModConfigSpec.IntValue GENERATED_CONTRACT_OFFER_COUNT;
    public static final ModConfigSpec.IntValue GENERATED_CONTRACT_MIN_DISTANCE_BLOCKS;
    public static final ModConfigSpec.IntValue GENERATED_CONTRACT_MAX_DISTANCE_BLOCKS;
    public static final ModConfigSpec.IntValue CONTRACT_MIN_TIME_MINUTES;
    public static final ModConfigSpec.IntValue CONTRACT_MAX_TIME_MINUTES;
    public static final ModConfigSpec.IntValue DEMAND_BUDGET_SPURS;
    public static final ModConfigSpec.DoubleValue CONTRACT_PRICE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CONTRACT_STAR_BONUS_MAX_PERCENT;
    public static final ModConfigSpec.DoubleValue CONTRACT_RANK_BONUS_MAX_PERCENT;
    public static final ModConfigSpec.DoubleValue STAR_DISTANCE_MIN_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue STAR_DISTANCE_MAX_MULTIPLIER;
    public static final ModConfigSpec.IntValue MINIMUM_DELIVERY_STORAGE_BLOCK_COUNT;
    public static final ModConfigSpec.IntValue MINIMUM_DELIVERY_FLUID_TANK_BLOCK_COUNT;

    public static final ModConfigSpec.IntValue MARKET_OFFER_REFRESH_MINUTES;
    public static final ModConfigSpec.IntValue GENERATED_MARKET_OFFER_COUNT;
    public static final ModConfigSpec.IntValue GENERATED_MARKET_MIN_DISTANCE_BLOCKS;
    public static final ModConfigSpec.IntValue GENERATED_MARKET_MAX_DISTANCE_BLOCKS;
    public static final ModConfigSpec.IntValue MARKET_MAX_PAYLOAD;
    public static final ModConfigSpec.DoubleValue MARKET_PRICE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue MARKET_MAX_DISCOUNT_PERCENT;

    public static final ModConfigSpec.IntValue P2P_LISTING_SUPPLY_TIMEOUT_MINUTES;
    public static final ModConfigSpec.IntValue P2P_REQUEST_ZONE_RADIUS;
    public static final ModConfigSpec.IntValue P2P_LISTING_PICKUP_DISTANCE_BLOCKS;

    public static final ModConfigSpec.IntValue RANK_2_XP;
    public static final ModConfigSpec.IntValue RANK_3_XP;
    public static final ModConfigSpec.IntValue RANK_4_XP;
    public static final ModConfigSpec.IntValue RANK_5_XP;
    public static final ModConfigSpec.IntValue RANK_6_XP;
    public static final ModConfigSpec.IntValue RANK_7_XP;
    public static final ModConfigSpec.IntValue RANK_XP_BASE;
    public static final ModConfigSpec.DoubleValue RANK_XP_PER_STAR;
    public static final ModConfigSpec.DoubleValue RANK_XP_PER_100_BLOCKS;
    public static final ModConfigSpec.DoubleValue RANK_XP_PER_REMAINING_MINUTE;
    public static final ModConfigSpec.DoubleValue RANK_XP_PER_DELIVERED_ITEM;
    public static final ModConfigSpec.BooleanValue SHOW_FLARE_EFFECTS;
    public static final ModConfigSpec.BooleanValue SHOW_P2P_FLARE_EFFECTS;

    static {
        // push opens a TOML table, so each key defined until the matching pop gets this prefix,
        // e.g. contractorOffers.refreshIntervalMinutes; every push needs its pop before the next
        // section starts.
        COMMON_BUILDER.push("contractorOffers");
        CONTRACTOR_OFFER_REFRESH_MINUTES = COMMON_BUILDER
                .comment("How often Contractor delivery offers refresh.")
                .defineInRange("refreshIntervalMinutes", 30, 1, 1440);
        GENERATED_CONTRACT_OFFER_COUNT = COMMON_BUILDER
                .comment("Number of generated delivery offers shown by each Contractor.")
                .defineInRange("generatedOfferCount", 10, 1, 32);
        // Minimum and maximum are each clamped only to their own range of 1 to 1,000,000. Per the
        // comment strings, with defaults 500 and 800 and star multipliers 1.0 to 2.0, the hardest
        // star can reach 800 × 2.0 = 1,600 blocks.
        GENERATED_CONTRACT_MIN_DISTANCE_BLOCKS = COMMON_BUILDER
                .comment("Minimum base travel distance in blocks for generated Contractor offers. Star distance multipliers apply on top of this base distance.")
                .defineInRange("generatedMinimumTravelDistanceBlocks", 500, 1, 1_000_000);
        GENERATED_CONTRACT_MAX_DISTANCE_BLOCKS = COMMON_BUILDER
                .comment("Maximum base travel distance in blocks for generated Contractor offers. Star distance multipliers apply on top of this base distance.")
                .defineInRange("generatedMaximumTravelDistanceBlocks", 800, 1, 1_000_000);
        CONTRACT_MIN_TIME_MINUTES = COMMON_BUILDER
                .comment("Minimum random contract time limit in minutes.")
                .defineInRange("minimumTimeLimitMinutes", 60, 1, 1440);
        CONTRACT_MAX_TIME_MINUTES = COMMON_BUILDER
                .comment("Maximum random contract time limit in minutes.")
                .defineInRange("maximumTimeLimitMinutes", 120, 1, 1440);
        // The upper bound is Integer.MAX_VALUE, so any positive int is accepted. Following the
        // stated formula, the default budget of 1,000,000 against an item priced 250 gives a
        // demand of 4,000.
        DEMAND_BUDGET_SPURS = COMMON_BUILDER
                .comment("Total spur value of items demanded per contract slot per refresh. demand = budget / itemPrice.")
                .defineInRange("demandBudgetSpurs", 1_000_000, 1, Integer.MAX_VALUE);
        // A range starting at 0.0 lets the multiplier zero every contract price; 1.0 leaves list
        // prices unchanged.
        CONTRACT_PRICE_MULTIPLIER = COMMON_BUILDER
                .comment("Multiplier applied to all contract item prices loaded from the price list. Default 1.0 = no change.")
                .defineInRange("priceMultiplier", 1.0, 0.0, 1000.0);
        CONTRACT_STAR_BONUS_MAX_PERCENT = COMMON_BUILDER
                .comment("Maximum reward bonus from star rating for contracts.")
                .defineInRange("maximumStarRewardBonusPercent", 10.0, 0.0, 100.0);
        CONTRACT_RANK_BONUS_MAX_PERCENT = COMMON_BUILDER
                .comment("Maximum reward bonus from contractor rank.")
                .defineInRange("maximumRankRewardBonusPercent", 10.0, 0.0, 100.0);
        // Both star multipliers share the range 0.05 to 10.0 and are checked independently of each
        // other.
        STAR_DISTANCE_MIN_MULTIPLIER = COMMON_BUILDER
                .comment("Distance multiplier for the easiest normal star rating.")
                .defineInRange("minimumStarDistanceMultiplier", 1.0, 0.05, 10.0);
        STAR_DISTANCE_MAX_MULTIPLIER = COMMON_BUILDER
                .comment("Distance multiplier for the hardest normal star rating.")
                .defineInRange("maximumStarDistanceMultiplier", 2.0, 0.05, 10.0);
        // Zero is both the default and the lower bound, and per the comment string it switches the
        // storage-block requirement off entirely; the fluid tank count below uses the same rule.
        MINIMUM_DELIVERY_STORAGE_BLOCK_COUNT = COMMON_BUILDER
                .comment("Minimum number of item-storage blocks a marked sub-level must contain before delivery contents are accepted. Counts chests, Create Item Vaults, compatible modded vaults/shipping containers, and other blocks exposing item inventories. Set to 0 to disable this requirement.")
                .defineInRange("minimumDeliveryStorageBlockCount", 0, 0, 1_000_000);
        MINIMUM_DELIVERY_FLUID_TANK_BLOCK_COUNT = COMMON_BUILDER
                .comment("Minimum number of fluid tank blocks a marked sub-level must contain before fluid delivery contents are accepted. Counts Create Fluid Tanks, TFMG fluid tanks, and other blocks exposing fluid tanks. Set to 0 to disable this requirement.")
                .defineInRange("minimumDeliveryFluidTankBlockCount", 0, 0, 1_000_000);
        COMMON_BUILDER.pop();

        COMMON_BUILDER.push("marketOffers");
        MARKET_OFFER_REFRESH_MINUTES = COMMON_BUILDER
                .comment("How often Market pickup offers refresh.")
                .defineInRange("refreshIntervalMinutes", 30, 1, 1440);
        GENERATED_MARKET_OFFER_COUNT = COMMON_BUILDER
                .comment("Number of generated pickup offers shown by each Market.")
                .defineInRange("generatedOfferCount", 6, 1, 32);
        GENERATED_MARKET_MIN_DISTANCE_BLOCKS = COMMON_BUILDER
                .comment("Minimum pickup distance in blocks for generated Market offers.")
                .defineInRange("generatedMinimumPickupDistanceBlocks", 300, 1, 1_000_000);
        GENERATED_MARKET_MAX_DISTANCE_BLOCKS = COMMON_BUILDER
                .comment("Maximum pickup distance in blocks for generated Market offers.")
                .defineInRange("generatedMaximumPickupDistanceBlocks", 500, 1, 1_000_000);
        // Default and maximum are both MarketPickupSpawner.MAX_ITEM_PICKUP_COUNT, so out of the
        // box the largest allowed amount is used and a file value can only lower it.
        MARKET_MAX_PAYLOAD = COMMON_BUILDER
                .comment("Maximum amount that can be bought from a market offer.")
                .defineInRange("maximumPurchasableAmount", MarketPickupSpawner.MAX_ITEM_PICKUP_COUNT, 1, MarketPickupSpawner.MAX_ITEM_PICKUP_COUNT);
        // Unlike the contractor multiplier, this one defaults to 3.0, so market prices start at
        // three times the list price.
        MARKET_PRICE_MULTIPLIER = COMMON_BUILDER
                .comment("Multiplier applied to all market item prices loaded from the price list. Default 1.0 = no change.")
                .defineInRange("priceMultiplier", 3.0, 0.0, 1000.0);
        MARKET_MAX_DISCOUNT_PERCENT = COMMON_BUILDER
                .comment("Maximum discount from buying the full market payload.")
                .defineInRange("maximumBulkDiscountPercent", 10.0, 0.0, 100.0);
        COMMON_BUILDER.pop();

        COMMON_BUILDER.push("p2pTerminal");
        P2P_LISTING_SUPPLY_TIMEOUT_MINUTES = COMMON_BUILDER
                .comment("Minutes a player has to deliver items into a P2P Link supply zone before the listing supply contract expires.")
                .defineInRange("listingSupplyTimeoutMinutes", 10, 1, 1440);
        // The footprint side is 2 × radius + 1, so the default 4 gives 9 × 9 = 81 block columns
        // and the maximum 64 gives 129 × 129.
        P2P_REQUEST_ZONE_RADIUS = COMMON_BUILDER
                .comment("Horizontal radius in blocks of the delivery zone around the P2P Link for request fulfillment. Default 4 creates a 9×9 footprint.")
                .defineInRange("requestZoneRadius", 4, 1, 64);
        P2P_LISTING_PICKUP_DISTANCE_BLOCKS = COMMON_BUILDER
                .comment("Distance in blocks from the P2P terminal to the pickup spawn point when a player buys from a player market listing.")
                .defineInRange("listingPickupDistanceBlocks", 256, 1, 1_000_000);
        COMMON_BUILDER.pop();

        COMMON_BUILDER.push("contractorRanks");
        // Each rank threshold has its own range of 1 to 1,000,000.
        RANK_2_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 1 to rank 2.")
                .defineInRange("rank2RequiredXp", 100, 1, 1_000_000);
        RANK_3_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 2 to rank 3.")
                .defineInRange("rank3RequiredXp", 250, 1, 1_000_000);
        RANK_4_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 3 to rank 4.")
                .defineInRange("rank4RequiredXp", 500, 1, 1_000_000);
        RANK_5_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 4 to rank 5.")
                .defineInRange("rank5RequiredXp", 900, 1, 1_000_000);
        RANK_6_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 5 to rank 6.")
                .defineInRange("rank6RequiredXp", 1_400, 1, 1_000_000);
        RANK_7_XP = COMMON_BUILDER
                .comment("XP required to advance from contractor rank 6 to rank 7.")
                .defineInRange("rank7RequiredXp", 2_200, 1, 1_000_000);
        // Base XP defaults to 0, so with defaults a completion earns XP only from the per-star,
        // distance, time and item rates below.
        RANK_XP_BASE = COMMON_BUILDER
                .comment("Base XP awarded for every completed delivery contract.")
                .defineInRange("completionBaseXp", 0, 0, 1_000_000);
        RANK_XP_PER_STAR = COMMON_BUILDER
                .comment("XP awarded per contract rating star.")
                .defineInRange("completionXpPerStar", 20.0, 0.0, 1_000_000.0);
        RANK_XP_PER_100_BLOCKS = COMMON_BUILDER
                .comment("XP awarded per 100 blocks of delivery distance.")
                .defineInRange("completionXpPer100Blocks", 10.0, 0.0, 1_000_000.0); // XP per 100 Blöcke
        RANK_XP_PER_REMAINING_MINUTE = COMMON_BUILDER
                .comment("XP awarded per remaining delivery minute when the contract is completed.")
                .defineInRange("completionXpPerRemainingMinute", 2.0, 0.0, 1_000_000.0);
        RANK_XP_PER_DELIVERED_ITEM = COMMON_BUILDER
                .comment("XP awarded per delivered item.")
                .defineInRange("completionXpPerDeliveredItem", 1.0, 0.0, 1_000_000.0);
        COMMON_BUILDER.pop();

        // Client values live in a separate file and are not part of SERVER_CONFIG_ENTRIES, so they
        // cannot be changed through serverConfigEntry.
        CLIENT_BUILDER.push("visuals");
        SHOW_FLARE_EFFECTS = CLIENT_BUILDER
                .comment("Show delivery zone flare effects.")
                .define("showDeliveryZoneFlareEffects", true);
        // The dependency on showDeliveryZoneFlareEffects is stated only in the comment string; the
        // two flags are defined independently here.
        SHOW_P2P_FLARE_EFFECTS = CLIENT_BUILDER
                .comment("Show flare effects on P2P request and player market pickup zones. Requires showDeliveryZoneFlareEffects to also be true.")
                .define("showP2PZoneFlareEffects", true);
        CLIENT_BUILDER.pop();
    }

    /**
     * Building must come after the static block above; because static initializers run top to
     * bottom, moving these lines earlier would build specs before any value was defined.
     */
    static final ModConfigSpec SERVER_SPEC = COMMON_BUILDER.build();
    static final ModConfigSpec CLIENT_SPEC = CLIENT_BUILDER.build();

    /**
     * Entry names match the old flat key names used in migrateLegacyCommonConfig, so the old names
     * still resolve through the lookup. Only the common values are listed; the two client booleans
     * are absent.
     */
    private static final List<ServerConfigEntry> SERVER_CONFIG_ENTRIES = List.of(
            entry("contractorOfferRefreshMinutes", CONTRACTOR_OFFER_REFRESH_MINUTES),
            entry("generatedContractOfferCount", GENERATED_CONTRACT_OFFER_COUNT),
            entry("generatedContractMinDistanceBlocks", GENERATED_CONTRACT_MIN_DISTANCE_BLOCKS),
            entry("generatedContractMaxDistanceBlocks", GENERATED_CONTRACT_MAX_DISTANCE_BLOCKS),
            entry("contractMinTimeMinutes", CONTRACT_MIN_TIME_MINUTES),
            entry("contractMaxTimeMinutes", CONTRACT_MAX_TIME_MINUTES),
            entry("demandBudgetSpurs", DEMAND_BUDGET_SPURS),
            entry("contractPriceMultiplier", CONTRACT_PRICE_MULTIPLIER),
            entry("contractStarBonusMaxPercent", CONTRACT_STAR_BONUS_MAX_PERCENT),
            entry("contractRankBonusMaxPercent", CONTRACT_RANK_BONUS_MAX_PERCENT),
            entry("starDistanceMinMultiplier", STAR_DISTANCE_MIN_MULTIPLIER),
            entry("starDistanceMaxMultiplier", STAR_DISTANCE_MAX_MULTIPLIER),
            entry("minimumDeliveryStorageBlockCount", MINIMUM_DELIVERY_STORAGE_BLOCK_COUNT),
            entry("minimumDeliveryFluidTankBlockCount", MINIMUM_DELIVERY_FLUID_TANK_BLOCK_COUNT),
            entry("marketOfferRefreshMinutes", MARKET_OFFER_REFRESH_MINUTES),
            entry("generatedMarketOfferCount", GENERATED_MARKET_OFFER_COUNT),
            entry("generatedMarketMinDistanceBlocks", GENERATED_MARKET_MIN_DISTANCE_BLOCKS),
            entry("generatedMarketMaxDistanceBlocks", GENERATED_MARKET_MAX_DISTANCE_BLOCKS),
            entry("marketMaxPayload", MARKET_MAX_PAYLOAD),
            entry("marketPriceMultiplier", MARKET_PRICE_MULTIPLIER),
            entry("marketMaxDiscountPercent", MARKET_MAX_DISCOUNT_PERCENT),
            entry("p2pListingSupplyTimeoutMinutes", P2P_LISTING_SUPPLY_TIMEOUT_MINUTES),
            entry("p2pRequestZoneRadius", P2P_REQUEST_ZONE_RADIUS),
            entry("p2pListingPickupDistanceBlocks", P2P_LISTING_PICKUP_DISTANCE_BLOCKS),
            entry("rank2Xp", RANK_2_XP),
            entry("rank3Xp", RANK_3_XP),
            entry("rank4Xp", RANK_4_XP),
            entry("rank5Xp", RANK_5_XP),
            entry("rank6Xp", RANK_6_XP),
            entry("rank7Xp", RANK_7_XP),
            entry("rankXpBase", RANK_XP_BASE),
            entry("rankXpPerStar", RANK_XP_PER_STAR),
            entry("rankXpPer100Blocks", RANK_XP_PER_100_BLOCKS),
            entry("rankXpPerRemainingMinute", RANK_XP_PER_REMAINING_MINUTE),
            entry("rankXpPerDeliveredItem", RANK_XP_PER_DELIVERED_ITEM)
    );

    /**
     * Each entry is reachable under three normalized keys: its flat name, its full dotted path,
     * and the last segment of that path.
     */
    private static final Map<String, ServerConfigEntry> SERVER_CONFIG_ENTRY_LOOKUP;

    static {
        // A LinkedHashMap keeps insertion order while building, so a putIfAbsent on a shared leaf
        // name resolves to the entry listed first.
        Map<String, ServerConfigEntry> lookup = new LinkedHashMap<>();
        for (ServerConfigEntry entry : SERVER_CONFIG_ENTRIES) {
            lookup.put(normalizeKey(entry.name()), entry);
            lookup.put(normalizeKey(entry.path()), entry);
            // Leaf names repeat across sections, e.g. refreshIntervalMinutes, generatedOfferCount
            // and priceMultiplier each exist under contractorOffers and marketOffers. putIfAbsent
            // keeps the contractor entry, listed earlier, so a bare "refreshIntervalMinutes" finds
            // the contractor value, while "marketOffers.refreshIntervalMinutes" finds the market
            // one.
            lookup.putIfAbsent(normalizeKey(entry.path().substring(entry.path().lastIndexOf('.') + 1)), entry);
        }
        // Map.copyOf makes the lookup immutable; its iteration order is unspecified, which is
        // harmless because it is only used for get.
        SERVER_CONFIG_ENTRY_LOOKUP = Map.copyOf(lookup);
    }

    /**
     * Returns the immutable list in declaration order, for callers that enumerate every server
     * setting.
     */
    public static List<ServerConfigEntry> serverConfigEntries() {
        return SERVER_CONFIG_ENTRIES;
    }

    /**
     * The key is trimmed and lower-cased first, so " RANK2XP " becomes "rank2xp" and finds the
     * rank2Xp entry; keys that match nothing return null.
     */
    public static ServerConfigEntry serverConfigEntry(String key) {
        return SERVER_CONFIG_ENTRY_LOOKUP.get(normalizeKey(key));
    }

    /**
     * Most pairs move an old flat key into its section. One pair renames
     * contractorOffers.minimumDeliveryVaultCount to minimumDeliveryStorageBlockCount. The fluid
     * tank count and the p2pTerminal values have no legacy mapping.
     */
    public static void migrateLegacyCommonConfig() {
        migrateConfig(COMMON_CONFIG_PATH, List.of(
                new Migration("contractorOfferRefreshMinutes", "contractorOffers.refreshIntervalMinutes"),
                new Migration("marketOfferRefreshMinutes", "marketOffers.refreshIntervalMinutes"),
                new Migration("generatedContractOfferCount", "contractorOffers.generatedOfferCount"),
                new Migration("generatedMarketOfferCount", "marketOffers.generatedOfferCount"),
                new Migration("generatedContractMinDistanceBlocks", "contractorOffers.generatedMinimumTravelDistanceBlocks"),
                new Migration("generatedContractMaxDistanceBlocks", "contractorOffers.generatedMaximumTravelDistanceBlocks"),
                new Migration("generatedMarketMinDistanceBlocks", "marketOffers.generatedMinimumPickupDistanceBlocks"),
                new Migration("generatedMarketMaxDistanceBlocks", "marketOffers.generatedMaximumPickupDistanceBlocks"),
                new Migration("contractMinTimeMinutes", "contractorOffers.minimumTimeLimitMinutes"),
                new Migration("contractMaxTimeMinutes", "contractorOffers.maximumTimeLimitMinutes"),
                new Migration("contractStarBonusMaxPercent", "contractorOffers.maximumStarRewardBonusPercent"),
                new Migration("contractRankBonusMaxPercent", "contractorOffers.maximumRankRewardBonusPercent"),
                new Migration("demandBudgetSpurs", "contractorOffers.demandBudgetSpurs"),
                new Migration("marketMaxPayload", "marketOffers.maximumPurchasableAmount"),
                new Migration("marketMaxDiscountPercent", "marketOffers.maximumBulkDiscountPercent"),
                new Migration("contractPriceMultiplier", "contractorOffers.priceMultiplier"),
                new Migration("marketPriceMultiplier", "marketOffers.priceMultiplier"),
                new Migration("starDistanceMinMultiplier", "contractorOffers.minimumStarDistanceMultiplier"),
                new Migration("starDistanceMaxMultiplier", "contractorOffers.maximumStarDistanceMultiplier"),
                new Migration("contractorOffers.minimumDeliveryVaultCount", "contractorOffers.minimumDeliveryStorageBlockCount"),
                new Migration("rank2Xp", "contractorRanks.rank2RequiredXp"),
                new Migration("rank3Xp", "contractorRanks.rank3RequiredXp"),
                new Migration("rank4Xp", "contractorRanks.rank4RequiredXp"),
                new Migration("rank5Xp", "contractorRanks.rank5RequiredXp"),
                new Migration("rank6Xp", "contractorRanks.rank6RequiredXp"),
                new Migration("rank7Xp", "contractorRanks.rank7RequiredXp"),
                new Migration("rankXpBase", "contractorRanks.completionBaseXp"),
                new Migration("rankXpPerStar", "contractorRanks.completionXpPerStar"),
                new Migration("rankXpPer100Blocks", "contractorRanks.completionXpPer100Blocks"),
                new Migration("rankXpPerRemainingMinute", "contractorRanks.completionXpPerRemainingMinute"),
                new Migration("rankXpPerDeliveredItem", "contractorRanks.completionXpPerDeliveredItem")
        ));
    }

    /**
     * The client file has a single legacy key, moved into the visuals table.
     */
    public static void migrateLegacyClientConfig() {
        migrateConfig(CLIENT_CONFIG_PATH, List.of(
                new Migration("showFlareEffects", "visuals.showDeliveryZoneFlareEffects")
        ));
    }

    /**
     * When the file is absent there is nothing to migrate, and the default file is left for the
     * spec to create.
     */
    private static void migrateConfig(Path path, List<Migration> migrations) {
        if (!Files.exists(path)) {
            return;
        }

        // try-with-resources closes the file config whether migration succeeds or throws.
        try (CommentedFileConfig config = CommentedFileConfig.of(path)) {
            config.load();
            boolean changed = false;
            for (Migration migration : migrations) {
                List<String> oldPath = path(migration.oldPath());
                List<String> newPath = path(migration.newPath());
                // A value is copied only when the old key exists and the new one does not, so a
                // value already set under the new path always wins and running the migration again
                // changes nothing. The old key is left in the file.
                if (config.contains(oldPath) && !config.contains(newPath)) {
                    // getRaw copies the stored value as is, with no type conversion or range check
                    // at this point.
                    config.set(newPath, config.getRaw(oldPath));
                    changed = true;
                }
            }

            // The file is rewritten only when at least one key was copied, so an already migrated
            // file is never saved again.
            if (changed) {
                config.save();
                CreateDeliveryRequired.LOGGER.info("Migrated legacy Create Delivery Required config values in {}", path.getFileName());
            }
        } catch (RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to migrate legacy Create Delivery Required config {}", path, exception);
        }
    }

    /**
     * The dot is escaped because split takes a regex, so "contractorOffers.priceMultiplier"
     * becomes ["contractorOffers", "priceMultiplier"], the list form the file config API expects
     * for nested keys.
     */
    private static List<String> path(String dottedPath) {
        return Arrays.asList(dottedPath.split("\\."));
    }

    private static ServerConfigEntry entry(String name, ModConfigSpec.ConfigValue<?> value) {
        return new ServerConfigEntry(name, value);
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the system locale; without it, a Turkish
     * locale would map "I" to a dotless i and break matches. A null key becomes an empty string
     * instead of throwing.
     */
    private static String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Pairs a flat lookup name with the spec handle, so values can be read and changed as text.
     */
    public record ServerConfigEntry(String name, ModConfigSpec.ConfigValue<?> value) {
        /**
         * Rebuilds the dotted path from the handle's path segments, e.g. ["marketOffers",
         * "priceMultiplier"] gives "marketOffers.priceMultiplier".
         */
        public String path() {
            return String.join(".", value.getPath());
        }

        /**
         * Formats the current value with String.valueOf, e.g. 30 for an int or 1.0 for a double.
         */
        public String currentValue() {
            return String.valueOf(value.get());
        }

        /**
         * The raw string is parsed according to the handle's concrete type. Integer.parseInt and
         * Double.parseDouble throw NumberFormatException on input like "abc", and that exception
         * reaches the caller before anything is set. Boolean.parseBoolean returns true only for
         * "true" in any case, so "yes" becomes false.
         */
        public void setFromString(String rawValue) {
            if (value instanceof ModConfigSpec.IntValue intValue) {
                intValue.set(Integer.parseInt(rawValue));
            } else if (value instanceof ModConfigSpec.DoubleValue doubleValue) {
                doubleValue.set(Double.parseDouble(rawValue));
            } else if (value instanceof ModConfigSpec.BooleanValue booleanValue) {
                booleanValue.set(Boolean.parseBoolean(rawValue));
            } else {
                // Every entry in SERVER_CONFIG_ENTRIES is an int or double value, so none of them
                // reaches this branch.
                throw new IllegalArgumentException("Unsupported config value type for " + path());
            }
            // Saving right after set writes the new value back to the config file instead of
            // keeping it only in memory.
            value.save();
        }
    }

    /**
     * Holds one mapping of dotted paths: the key as it may exist in an older file, and the
     * sectioned key it is copied to.
     */
    private record Migration(String oldPath, String newPath) {
    }

}
