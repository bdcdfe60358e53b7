/*
 * Runs the server side of the contract board, the material market and the player-to-player (P2P)
 * trades, storing all lasting state in DeliveryZonesSavedData. Offer lists are rebuilt on every
 * call, either from ContractPricing's priced items or from the static fallback lists below, using
 * seeds that stay fixed for one refresh epoch so the same list comes back until the next refresh.
 * Accept and buy methods check the board block entity, its clipboard and bank card, and any demand
 * or stock limit. They then add a delivery zone, contract or market order, turn one clipboard into
 * a receipt for the player and send a waypoint packet. Expiry, cancellation and completion methods
 * later remove those records and their waypoints, and for P2P trades they refund or pay escrow and
 * put goods into P2P link blocks. Trade ids are item registry ids, or fluid and potion ids marked
 * by the prefixes declared here.
 */
package io.github.ixtavo.createdelivery.contract;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.equipment.clipboard.ClipboardContent;
import com.simibubi.create.content.equipment.clipboard.ClipboardEntry;
import com.simibubi.create.content.equipment.clipboard.ClipboardOverrides;
import com.simibubi.create.content.fluids.potion.PotionFluid;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.block.P2PLinkBlock;
import io.github.ixtavo.createdelivery.block.entity.ContractorBlockEntity;
import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.delivery.DeliveryPayout;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.delivery.MarketPickupSpawner;
import io.github.ixtavo.createdelivery.delivery.SableSubLevelAccess;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ClientboundContractWaypointPayload;
import io.github.ixtavo.createdelivery.util.NumismaticsBankAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds only static members and cannot be instantiated, so every caller works through the static
 * methods and the saved data of the level it passes in.
 */
public final class ContractBoard {
    /**
     * Number of random angles randomSurfaceDestination tries around the origin before it uses its
     * fallback position.
     */
    private static final int DELIVERY_LOCATION_ATTEMPTS = 64;
    /**
     * Pickup distance that acceptMarketOrder uses when an offer has no positive delivery distance.
     */
    private static final int MARKET_PICKUP_DISTANCE_BLOCKS = 192;
    /**
     * A trade id beginning with this prefix carries a fluid registry id after it; isFluidTradeId
     * accepts it together with the potion prefix.
     */
    public static final String FLUID_ID_PREFIX = "fluid:";
    /**
     * A trade id beginning with this prefix carries a potion registry id and resolves to a potion
     * fluid, not to a registry fluid.
     */
    public static final String POTION_FLUID_ID_PREFIX = "potion:";
    /**
     * Fallback contract list, used only when ContractPricing has no priced contract items. Each
     * entry's position is the index that offerIndex returns for its id and that feeds the seeds
     * for its rating and time limit, so reordering entries changes those values and the meaning of
     * stored indexes.
     */
    static final List<ContractOffer> PLACEHOLDER_OFFERS = List.of(
            new ContractOffer(
                    "iron_ingot_supply",
                    Component.translatable("createdeliveryrequired.contract.iron_ingot_supply"),
                    "minecraft:iron_ingot",
                    64,
                    320,
                    30,
                    160
            ),
            new ContractOffer(
                    "andesite_alloy_supply",
                    Component.translatable("createdeliveryrequired.contract.andesite_alloy_supply"),
                    "create:andesite_alloy",
                    32,
                    420,
                    25,
                    192
            ),
            new ContractOffer(
                    "precision_mechanism_supply",
                    Component.translatable("createdeliveryrequired.contract.precision_mechanism_supply"),
                    "create:precision_mechanism",
                    4,
                    900,
                    45,
                    256
            ),
            new ContractOffer(
                    "brass_ingot_supply",
                    Component.translatable("createdeliveryrequired.contract.brass_ingot_supply"),
                    "create:brass_ingot",
                    48,
                    640,
                    35,
                    224
            ),
            new ContractOffer(
                    "railway_equipment_supply",
                    Component.translatable("createdeliveryrequired.contract.railway_equipment_supply"),
                    "create:track",
                    96,
                    520,
                    40,
                    288
            ),
            new ContractOffer(
                    "redstone_component_supply",
                    Component.translatable("createdeliveryrequired.contract.redstone_component_supply"),
                    "minecraft:redstone",
                    128,
                    360,
                    20,
                    144
            ),
            new ContractOffer(
                    "food_crate_delivery",
                    Component.translatable("createdeliveryrequired.contract.food_crate_delivery"),
                    "minecraft:bread",
                    32,
                    240,
                    15,
                    128
            ),
            new ContractOffer(
                    "emergency_fuel_drop",
                    Component.translatable("createdeliveryrequired.contract.emergency_fuel_drop"),
                    "minecraft:coal",
                    64,
                    300,
                    18,
                    176
            ),
            new ContractOffer(
                    "bulk_copper_airlift",
                    Component.translatable("createdeliveryrequired.contract.bulk_copper_airlift"),
                    "minecraft:copper_ingot",
                    256,
                    11000,
                    60,
                    384
            ),
            new ContractOffer(
                    "long_range_sample",
                    Component.translatable("createdeliveryrequired.contract.long_range_sample"),
                    "minecraft:copper_ingot",
                    1,
                    1000,
                    60,
                    1000
            )
    );
    /**
     * Fallback market list, used only when ContractPricing has no priced market items;
     * marketOffers replaces each entry's requested count with the configured maximum payload
     * before pricing it.
     */
    static final List<ContractOffer> MARKET_OFFERS = List.of(
            new ContractOffer(
                    "market_andesite_alloy_bundle",
                    Component.translatable("createdeliveryrequired.market.andesite_alloy_bundle"),
                    "create:andesite_alloy",
                    32,
                    320,
                    10,
                    160
            ),
            new ContractOffer(
                    "market_brass_logistics_kit",
                    Component.translatable("createdeliveryrequired.market.brass_logistics_kit"),
                    "create:brass_sheet",
                    24,
                    520,
                    12,
                    176
            ),
            new ContractOffer(
                    "market_precision_mechanism_order",
                    Component.translatable("createdeliveryrequired.market.precision_mechanism_order"),
                    "create:precision_mechanism",
                    2,
                    960,
                    20,
                    224
            ),
            new ContractOffer(
                    "market_track_supply_crate",
                    Component.translatable("createdeliveryrequired.market.track_supply_crate"),
                    "create:track",
                    64,
                    700,
                    15,
                    192
            )
    );

    /**
     * Private constructor that keeps the class from being instantiated.
     */
    private ContractBoard() {
    }

    /**
     * With no level or owner, every rating falls back to 3 and every seed uses epoch 0 without a
     * dimension term, so the fallback list is the same on each call.
     */
    public static List<ContractOffer> contractOffers() {
        return contractOffers(null, null);
    }

    public static List<ContractOffer> contractOffers(Level level, UUID owner) {
        return contractOffers(level, owner, null);
    }

    /**
     * Generated offers take priority. The fallback list is used only when generatedOffers returns
     * nothing, which happens when ContractPricing has no priced contract items.
     */
    public static List<ContractOffer> contractOffers(Level level, UUID owner, BlockPos boardPos) {
        List<ContractOffer> generated = generatedOffers(level, owner, boardPos, false);
        if (!generated.isEmpty()) {
            return generated;
        }

        List<ContractOffer> offers = new ArrayList<>();
        for (int index = 0; index < PLACEHOLDER_OFFERS.size(); index++) {
            ContractOffer base = PLACEHOLDER_OFFERS.get(index);
            ContractOffer priced = ContractPricing.pricedContractOffer(
                    level,
                    base.withRating(randomOfferRating(level, owner, boardPos, index))
            );
            // If ContractPricing knows no unit value for the item, the offer's total reward stands
            // in, floored at 1; a reward of 0 gives a unit value of 1.
            int unitValue = ContractPricing.unitContractValue(priced.requestedItemId())
                    .orElse(Math.max(1, priced.rewardSpurs()));
            // Demand is the configured spending budget divided by the unit value. For example, a
            // budget of 10000 and a unit value of 320 allow 31 pieces.
            int demand = demandForOffer(unitValue);
            // The time limit uses index + 1000 as its seed index, so its seed differs from the one
            // randomOfferRating uses for the same entry, which passes the plain index.
            int timeLimit = randomContractTimeMinutes(RandomSource.create(offerSeed(level, index + 1000, false)));
            offers.add(priced.withDemand(demand).withPricePerPiece(unitValue).withTimeLimitMinutes(timeLimit));
        }
        return offers;
    }

    public static List<ContractOffer> marketOffers() {
        return marketOffers(null, null, null);
    }

    /**
     * Same priority as contractOffers: generated market offers first, the fixed list only when
     * ContractPricing has no priced market items.
     */
    public static List<ContractOffer> marketOffers(Level level, UUID owner, BlockPos boardPos) {
        List<ContractOffer> generated = generatedOffers(level, owner, boardPos, true);
        if (!generated.isEmpty()) {
            return generated;
        }

        return MARKET_OFFERS.stream()
                .map(offer -> ContractPricing.pricedMarketOffer(
                        level,
                        offer.withRequestedCount(Math.max(1, Config.MARKET_MAX_PAYLOAD.get()))
                ))
                .toList();
    }

    public static ContractOffer offerByIndex(int index) {
        return offerByIndex(null, null, index);
    }

    public static ContractOffer offerByIndex(Level level, UUID owner, int index) {
        return offerByIndex(level, owner, null, index);
    }

    /**
     * Rebuilds the whole list on each call, so an index means the same offer only within the same
     * refresh epoch and dimension. Returns null for an index outside the list.
     */
    public static ContractOffer offerByIndex(Level level, UUID owner, BlockPos boardPos, int index) {
        List<ContractOffer> offers = contractOffers(level, owner, boardPos);
        if (index < 0 || index >= offers.size()) {
            return null;
        }
        return offers.get(index);
    }

    public static long contractRefreshEpoch(long gameTime) {
        // Negative game time is clamped to zero. For example, with a 30 minute refresh (36000
        // ticks), tick 100000 falls in epoch 2.
        return Math.max(0L, gameTime) / contractRefreshTicks();
    }

    public static long marketRefreshEpoch(long gameTime) {
        return Math.max(0L, gameTime) / marketRefreshTicks();
    }

    public static long offerRefreshEpoch(boolean market, long gameTime) {
        return market ? marketRefreshEpoch(gameTime) : contractRefreshEpoch(gameTime);
    }

    /**
     * Converts the configured minutes to ticks at 20 ticks per second, with a floor of one minute
     * (1200 ticks), so the epoch division never divides by zero.
     */
    private static long contractRefreshTicks() {
        return Math.max(1, Config.CONTRACTOR_OFFER_REFRESH_MINUTES.get()) * 60L * 20L;
    }

    /**
     * Same conversion for the market refresh period, also floored at one minute.
     */
    private static long marketRefreshTicks() {
        return Math.max(1, Config.MARKET_OFFER_REFRESH_MINUTES.get()) * 60L * 20L;
    }

    /**
     * Without a level or owner the rating is always 3. Otherwise it is drawn from a random source
     * seeded per offer index, so it stays the same for the whole epoch.
     */
    private static int randomOfferRating(Level level, UUID owner, BlockPos boardPos, int offerIndex) {
        if (level == null || owner == null) {
            return 3;
        }

        return ContractRank.randomRating(RandomSource.create(offerSeed(level, offerIndex, false)));
    }

    /**
     * Mixes a constant chosen by mode, the current refresh epoch, the offer index and the hash of
     * the dimension id into one seed using multiplication and XOR. The owner is not an input, so
     * two owners in the same dimension and epoch get the same seed. A null level counts as epoch 0
     * with no dimension term.
     */
    private static long offerSeed(Level level, int offerIndex, boolean market) {
        long seed = market ? -4126379630918253789L : 25214903917L;
        seed ^= offerRefreshEpoch(market, level == null ? 0L : level.getGameTime()) * -7046029254386353131L;
        seed ^= (offerIndex + 1L) * -4658895280553007687L;
        if (level != null) {
            seed ^= level.dimension().location().hashCode();
        }
        return seed;
    }

    /**
     * Builds the generated list from one random source seeded with index 0, so each offer depends
     * on how many random calls came before it. Changing how many draws one iteration makes changes
     * every later offer in the list.
     */
    private static List<ContractOffer> generatedOffers(Level level, UUID owner, BlockPos boardPos, boolean market) {
        List<ContractPricing.PricedItem> pricedItems = ContractPricing.pricedItems(market);
        // No priced items means no generated offers; both public list builders then switch to
        // their fixed fallback lists.
        if (pricedItems.isEmpty()) {
            return List.of();
        }

        // The configured count is floored at 1, so a non-empty priced-item list always yields at
        // least one offer.
        int offerCount = Math.max(1, market
                ? Config.GENERATED_MARKET_OFFER_COUNT.get()
                : Config.GENERATED_CONTRACT_OFFER_COUNT.get());
        RandomSource random = RandomSource.create(offerSeed(level, 0, market));
        List<ContractPricing.PricedItem> pool = new ArrayList<>(pricedItems);
        List<ContractOffer> offers = new ArrayList<>();
        for (int index = 0; index < offerCount; index++) {
            // Items are drawn without replacement until the pool is empty, then the pool is
            // refilled. For example, with 3 priced items and 5 offers, the first three offers use
            // distinct items and the last two come from a fresh pool.
            if (pool.isEmpty()) {
                pool = new ArrayList<>(pricedItems);
            }

            ContractPricing.PricedItem item = pool.remove(random.nextInt(pool.size()));
            // Market offers use a fixed rating of 3 and do not draw from the random source;
            // contract offers draw a rating here, before the distance draw.
            int rating = market ? 3 : ContractRank.randomRating(random);
            // A market offer carries the full payload allowed for its trade, while a generated
            // contract asks for a single piece and so has a reward equal to one unit price.
            int count = market ? maxMarketPayloadForTrade(item.itemId()) : 1;
            int distance = market ? generatedMarketDistance(random) : generatedContractDistance(random);
            // Produces ids such as "generated_contract_2_minecraft_iron_ingot".
            // generatedOfferIndex reads back the number between the prefix and the next
            // underscore, so the index has to come right after the prefix.
            String id = "%s_%s_%s".formatted(
                    market ? "generated_market" : "generated_contract",
                    index,
                    item.itemId().replace(':', '_')
            );
            Component title = Component.translatable(
                    market ? "createdeliveryrequired.market.generated_offer"
                            : "createdeliveryrequired.contract.generated_offer",
                    tradeName(item.itemId())
            );
            int timeLimit = market
                    ? generatedMarketExpiryMinutes(random)
                    : randomContractTimeMinutes(random);
            // The reward is unit price times count, computed as a long and capped at
            // Integer.MAX_VALUE before the cast to int.
            ContractOffer offer = new ContractOffer(
                    id,
                    title,
                    item.itemId(),
                    count,
                    (int) Math.min(Integer.MAX_VALUE, item.unitPrice() * Math.max(1L, count)),
                    timeLimit,
                    distance,
                    rating
            );
            // Only contracts get a demand and a price per piece here; market offers are repriced
            // by pricedMarketOffer on the next line.
            if (!market) {
                offer = offer.withDemand(demandForOffer(item.unitPrice())).withPricePerPiece(item.unitPrice());
            }
            offers.add(market ? ContractPricing.pricedMarketOffer(level, offer) : offer);
        }
        return offers;
    }

    /**
     * The demand tracker id includes the contract epoch, so each refresh starts a new tracker for
     * the same offer id, for example "demand_iron_ingot_supply_3".
     */
    public static String demandIdForOffer(String offerId, long gameTime) {
        return "demand_%s_%d".formatted(offerId, contractRefreshEpoch(gameTime));
    }

    /**
     * Both the budget and the divisor are floored at 1, and the result is kept between 1 and
     * Integer.MAX_VALUE. For example, a budget of 5000 at a unit price of 320 gives 15, and a unit
     * price above the budget still gives 1.
     */
    public static int demandForOffer(int unitPrice) {
        long budget = Math.max(1, Config.DEMAND_BUDGET_SPURS.get());
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, budget / Math.max(1, unitPrice)));
    }

    /**
     * A null offer gets a demand of 1, and a positive stored demand is used as it is. Otherwise
     * the unit value comes from ContractPricing, then the stored price per piece, then reward
     * divided by count; for example, a reward of 320 for 64 pieces gives a unit value of 5.
     */
    public static int demandForOffer(ContractOffer offer) {
        if (offer == null) {
            return 1;
        }
        if (offer.demand() > 0) {
            return offer.demand();
        }
        int fallbackUnitValue = ContractPricing.unitContractValue(offer.requestedItemId())
                .orElseGet(() -> Math.max(1, offer.pricePerPiece() > 0 ? offer.pricePerPiece() : offer.rewardSpurs() / Math.max(1, offer.requestedCount())));
        return demandForOffer(fallbackUnitValue);
    }

    /**
     * Draws a whole number of minutes, inclusive, between the configured minimum (at least 1) and
     * maximum (at least the minimum), then rounds it to the nearest multiple of five without going
     * below the minimum.
     */
    private static int randomContractTimeMinutes(RandomSource random) {
        int min = Math.max(1, Config.CONTRACT_MIN_TIME_MINUTES.get());
        int max = Math.max(min, Config.CONTRACT_MAX_TIME_MINUTES.get());
        if (min == max) {
            return min;
        }

        int raw = min + random.nextInt(max - min + 1);
        // Examples with a minimum of 7: a draw of 23 gives round(4.6) = 5, so 25 minutes; a draw
        // of 7 gives round(1.4) = 1, so 5, which the floor raises back to 7.
        return Math.max(min, (int) Math.round(raw / 5.0D) * 5);
    }

    private static int generatedMarketExpiryMinutes(RandomSource random) {
        // Market expiry for generated offers is a uniform 20 to 40 minutes inclusive, because
        // nextInt(21) returns 0 to 20.
        return 20 + random.nextInt(21);
    }

    private static int generatedContractDistance(RandomSource random) {
        return randomDistance(
                random,
                Config.GENERATED_CONTRACT_MIN_DISTANCE_BLOCKS.get(),
                Config.GENERATED_CONTRACT_MAX_DISTANCE_BLOCKS.get()
        );
    }

    private static int generatedMarketDistance(RandomSource random) {
        return randomDistance(
                random,
                Config.GENERATED_MARKET_MIN_DISTANCE_BLOCKS.get(),
                Config.GENERATED_MARKET_MAX_DISTANCE_BLOCKS.get()
        );
    }

    /**
     * Keeps the minimum at 1 or more and the maximum at no less than the minimum, then draws
     * uniformly from the inclusive range. A configured minimum of 0 and maximum of 0 both become
     * 1.
     */
    private static int randomDistance(RandomSource random, int configuredMin, int configuredMax) {
        int min = Math.max(1, configuredMin);
        int max = Math.max(min, configuredMax);
        if (min == max) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Reward is unit value times accepted amount, with both bonuses added together, not
     * multiplied. For example, a unit value of 5 and 40 pieces give 200; a star multiplier of 1.1
     * and a rank multiplier of 1.2 add 0.3, so the reward is 260.
     */
    private static int contractReward(ServerLevel level, ContractOffer offer, int rankIndex, int amount) {
        int unitValue = ContractPricing.unitContractValue(offer.requestedItemId())
                .orElseGet(() -> Math.max(1, offer.pricePerPiece() > 0 ? offer.pricePerPiece() : offer.rewardSpurs()));
        // The product is computed as a long and capped at Integer.MAX_VALUE, so the cast to int at
        // the end cannot wrap.
        double baseReward = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.max(1, amount));
        double bonus = (ContractRank.starRewardBonusMultiplier(offer.rating()) - 1.0D)
                + (ContractRank.rankRewardBonusMultiplier(rankIndex) - 1.0D);
        return Math.max(1, (int) Math.round(baseReward * (1.0D + bonus)));
    }

    /**
     * Unit value comes from ContractPricing's market price, or else the offer's total price
     * divided by its payload. For example, 320 for 32 pieces is 10 each, and 16 pieces make 160
     * before ContractRank's discount multiplier for 16 of 32.
     */
    private static int marketPrice(ServerLevel level, ContractOffer offer, int amount) {
        int maxAmount = Math.max(1, offer.requestedCount());
        int unitValue = ContractPricing.unitMarketValue(offer.requestedItemId())
                .orElseGet(() -> Math.max(1, offer.rewardSpurs() / maxAmount));
        // The amount is clamped to between 1 and the offer's payload before multiplying, so a
        // larger request is never charged beyond a full load.
        double basePrice = Math.min(Integer.MAX_VALUE, (long) unitValue * Math.clamp(amount, 1, maxAmount));
        return Math.max(1, (int) Math.round(basePrice * ContractRank.marketDiscountMultiplier(amount, maxAmount)));
    }

    /**
     * Generated ids return the index embedded in them; fixed ids return their position in
     * PLACEHOLDER_OFFERS. Other ids, such as the P2P and player-market ids built later in this
     * class, return -1.
     */
    public static int offerIndex(String offerId) {
        int generatedIndex = generatedOfferIndex(offerId, "generated_contract_");
        if (generatedIndex >= 0) {
            return generatedIndex;
        }

        for (int index = 0; index < PLACEHOLDER_OFFERS.size(); index++) {
            if (PLACEHOLDER_OFFERS.get(index).id().equals(offerId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same lookup for market ids, using the generated market prefix and MARKET_OFFERS.
     */
    public static int marketOfferIndex(String offerId) {
        int generatedIndex = generatedOfferIndex(offerId, "generated_market_");
        if (generatedIndex >= 0) {
            return generatedIndex;
        }

        for (int index = 0; index < MARKET_OFFERS.size(); index++) {
            if (MARKET_OFFERS.get(index).id().equals(offerId)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns -1 for a null or non-matching id, when no underscore follows the prefix, when the
     * index text is empty, or when it is not a valid int. For example,
     * "generated_market_x_minecraft_coal" gives -1.
     */
    private static int generatedOfferIndex(String offerId, String prefix) {
        if (offerId == null || !offerId.startsWith(prefix)) {
            return -1;
        }

        int start = prefix.length();
        int end = offerId.indexOf('_', start);
        if (end <= start) {
            return -1;
        }

        try {
            return Integer.parseInt(offerId.substring(start, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Accepts a board contract in this order: the offer must exist, the board must be a
     * ContractorBlockEntity holding a blank clipboard, and the amount must be positive. The amount
     * is then capped by unfilled demand, the destination is picked and the zone recorded, and the
     * clipboard becomes the receipt. Returns false with no saved change whenever a check fails.
     */
    public static boolean acceptContract(ServerPlayer player, BlockPos contractorPos, int offerIndex, int amount) {
        List<ContractOffer> offers = contractOffers(player.serverLevel(), player.getUUID(), contractorPos);
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return false;
        }

        if (!(player.level().getBlockEntity(contractorPos) instanceof ContractorBlockEntity contractor)) {
            return false;
        }

        ItemStack clipboard = contractor.clipboard();
        if (!ContractorMenu.isBlankClipboard(clipboard)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.clipboard_required"));
            return false;
        }
        if (amount < 1) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.amount_required"));
            return false;
        }

        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        // The player's contractor rank comes from the saved data and affects both
        // ContractRank.apply and the reward bonus.
        int rankIndex = data.contractorRank(player.getUUID()).rankIndex();
        ContractOffer offer = ContractRank.apply(offers.get(offerIndex), rankIndex);
        // The unit value stored on the demand tracker falls back to the offer's price per piece
        // and then to its total reward, floored at 1.
        int unitValue = ContractPricing.unitContractValue(offer.requestedItemId())
                .orElseGet(() -> Math.max(1, offer.pricePerPiece() > 0 ? offer.pricePerPiece() : offer.rewardSpurs()));
        String demandId = demandIdForOffer(offer.id(), player.serverLevel().getGameTime());
        int totalDemand = demandForOffer(offer);
        int remainingDemand = data.remainingDemand(demandId);
        DeliveryZonesSavedData.DemandTracker existingDemand = data.getDemand(demandId);
        // Pieces already promised by live contracts for the same demand id count against the cap,
        // so two players cannot both take the full remaining demand.
        int inFlight = computeInFlight(data, demandId);
        int maxAmount;
        // Once a tracker exists, its recorded remaining demand is the base. Before any tracker
        // exists, the full demand is. For example, a demand of 31 with 10 pieces in flight and no
        // tracker leaves 21.
        if (existingDemand != null) {
            maxAmount = Math.max(0, remainingDemand - inFlight);
        } else {
            maxAmount = Math.max(0, totalDemand - inFlight);
        }
        if (maxAmount <= 0) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.demand_filled"));
            return false;
        }

        // The player's amount is clamped into the open demand; asking for 50 when 21 remain
        // accepts 21.
        int requestedAmount = Math.clamp(amount, 1, maxAmount);
        int reward = contractReward(player.serverLevel(), offer, rankIndex, requestedAmount);
        ContractOffer acceptedOffer = offer.withRequestedCount(requestedAmount).withRewardSpurs(reward);
        int contractTimeLimitMinutes = offer.timeLimitMinutes();
        // The tracker is created only after every check has passed and expires at the next
        // contract refresh boundary, when the demand id changes anyway.
        long demandExpiry = nextRefreshGameTime(player.serverLevel().getGameTime());
        data.getOrCreateDemand(demandId, offer.id(), totalDemand, demandExpiry, unitValue);
        // The bank card's account id is stored on the contract as the account that receives
        // payment.
        UUID paymentAccountId = NumismaticsBankAccess.accountId(contractor.bankCard());

        // The destination is measured from where the player stands, not from the board, at the
        // offer's delivery distance.
        BlockPos origin = player.blockPosition();
        BlockPos center = randomSurfaceDestination(
                player.serverLevel(),
                player.getRandom(),
                origin,
                offer.deliveryDistanceBlocks()
        );
        // The zone is a box 9 blocks wide on X and Z, running from 2 below to 6 above the
        // destination; contractWaypointPos maps this box back to the centre.
        BlockPos min = center.offset(-4, -2, -4);
        BlockPos max = center.offset(4, 6, 4);
        DeliveryZonesSavedData.DeliveryZone zone = data.addContractZone(
                min,
                max,
                new DeliveryZonesSavedData.DeliveryContract(
                        player.getUUID(),
                        contractorPos,
                        offer.id(),
                        offer.title().getString(),
                        offer.requestedItemId(),
                        requestedAmount,
                        0,
                        reward,
                        contractTimeLimitMinutes,
                        offer.deliveryDistanceBlocks(),
                        offer.rating(),
                        player.serverLevel().getGameTime(),
                        demandId,
                        paymentAccountId
                )
        );
        // The clipboard is taken only after the zone exists, because the receipt prints the zone
        // id.
        String contractName = "%s #%s".formatted(offer.title().getString(), zone.id());
        Item requestedItem = displayItemForTrade(offer.requestedItemId());
        ItemStack receipt = takeClipboardForReceipt(contractor);
        writeContractReceipt(receipt, contractName, acceptedOffer, requestedItem, center, zone.id());
        returnReceiptToPlayer(player, receipt);
        sendAddDeliveryWaypoint(player, ClientboundContractWaypointPayload.WaypointKind.CONTRACT, zone.id(), offer.title().getString(), center);

        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.contract.accepted",
                offer.title(),
                zone.id(),
                requestedAmount
        ));
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.contract.destination",
                contractName,
                center.getX(),
                center.getY(),
                center.getZ()
        ));
        return true;
    }

    /**
     * Same order as acceptContract, plus a bank card check and a stock limit per market epoch. The
     * pickup is spawned before the card is charged; if the charge fails, the spawned sub-level is
     * removed again.
     */
    public static boolean acceptMarketOrder(ServerPlayer player, BlockPos marketPos, int offerIndex, int amount) {
        long gameTime = player.serverLevel().getGameTime();
        List<ContractOffer> offers = marketOffers(player.serverLevel(), player.getUUID(), marketPos);
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return false;
        }

        if (!(player.level().getBlockEntity(marketPos) instanceof ContractorBlockEntity market)) {
            return false;
        }

        ItemStack clipboard = market.clipboard();
        if (!ContractorMenu.isBlankClipboard(clipboard)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.clipboard_required"));
            return false;
        }

        ItemStack bankCard = market.bankCard();
        if (bankCard.isEmpty()) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.bank_card_required"));
            return false;
        }
        if (amount < 1) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.amount_required"));
            return false;
        }

        ContractOffer offer = offers.get(offerIndex);
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        String supplyId = supplyIdForOffer(offer.id(), gameTime);
        DeliveryZonesSavedData.DemandTracker existingSupply = data.getDemand(supplyId);
        int totalSupply = marketSupplyForOffer(offer);
        // Remaining stock is the tracker's total minus what has been bought. With no tracker yet,
        // this epoch's full supply is available.
        int remainingSupply = existingSupply != null
                ? Math.max(0, existingSupply.totalDemand() - existingSupply.suppliedSoFar())
                : totalSupply;
        if (remainingSupply <= 0) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.out_of_stock"));
            return false;
        }

        // payloadMax comes from the same call as totalSupply. The accepted amount is capped by the
        // offer's count, the remaining stock and the payload; for example, a count of 64 with 20
        // left and a request of 30 accepts 20.
        int payloadMax = marketSupplyForOffer(offer);
        int requestedAmount = Math.clamp(amount, 1, Math.min(Math.min(Math.max(1, offer.requestedCount()), remainingSupply), payloadMax));
        int price = marketPrice(player.serverLevel(), offer, requestedAmount);
        ContractOffer acceptedOffer = offer.withRequestedCount(requestedAmount).withRewardSpurs(price);

        // An empty OptionalInt skips this pre-check, and the later deduct call alone decides
        // whether the player can pay.
        OptionalInt balance = NumismaticsBankAccess.balance(bankCard);
        if (balance.isPresent() && balance.getAsInt() < price) {
            player.sendSystemMessage(Component.translatable(
                    "createdeliveryrequired.market.insufficient_funds",
                    price
            ));
            return false;
        }

        // Offers without a positive distance fall back to MARKET_PICKUP_DISTANCE_BLOCKS.
        int distance = offer.deliveryDistanceBlocks() > 0 ? offer.deliveryDistanceBlocks() : MARKET_PICKUP_DISTANCE_BLOCKS;
        BlockPos pickupCenter = randomSurfaceDestination(
                player.serverLevel(),
                player.getRandom(),
                player.blockPosition(),
                distance
        );
        MarketPickupSpawner.PickupPlacement pickup;
        try {
            // For a fluid, a one-bucket stack is passed as the template and requestedAmount as the
            // quantity. An id that does not resolve to a fluid stops the order before anything is
            // spawned.
            if (isFluidTradeId(offer.requestedItemId())) {
                FluidStack fluidStack = fluidStackFromTradeId(offer.requestedItemId(), FluidType.BUCKET_VOLUME);
                if (fluidStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
                    return false;
                }

                pickup = MarketPickupSpawner.spawnFluid(
                        player.serverLevel(),
                        pickupCenter,
                        offer.title().getString(),
                        fluidStack,
                        requestedAmount
                );
            } else {
                // ResourceLocation.parse throws on a malformed id; that lands in the
                // RuntimeException catch below and is reported as a failed spawn.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(offer.requestedItemId()));
                if (item == Items.AIR) {
                    player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
                    return false;
                }

                pickup = MarketPickupSpawner.spawn(
                        player.serverLevel(),
                        pickupCenter,
                        offer.title().getString(),
                        item,
                        requestedAmount
                );
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
            return false;
        }

        // The card is charged only after the spawn has succeeded. If the charge fails, the pickup
        // sub-level is removed so no unpaid goods stay in the world.
        if (!NumismaticsBankAccess.deduct(bankCard, price)) {
            removeMarketPickupSubLevel(player.serverLevel(), pickup.subLevelId());
            player.sendSystemMessage(Component.translatable(
                    "createdeliveryrequired.market.insufficient_funds",
                    price
            ));
            return false;
        }

        // The pickup zone uses the bounds the spawner reports. The order record returned by
        // addMarketOrder provides the id used in the order name and waypoint.
        DeliveryZonesSavedData.DeliveryZone zone = data.addZone(pickup.zoneMin(), pickup.zoneMax());
        DeliveryZonesSavedData.MarketOrder order = data.addMarketOrder(
                new DeliveryZonesSavedData.MarketOrder(
                        0,
                        player.getUUID(),
                        marketPos,
                        offer.id(),
                        offer.title().getString(),
                        offer.requestedItemId(),
                        requestedAmount,
                        price,
                        offer.timeLimitMinutes(),
                        player.serverLevel().getGameTime(),
                        zone.id(),
                        pickup.pickupPos(),
                        pickup.subLevelId()
                )
        );
        // The supply tracker expires at the next market refresh and is created with a unit value
        // of 0; recordSupply then lowers this epoch's remaining stock by the accepted amount.
        long supplyExpiry = nextRefreshGameTime(true, gameTime);
        data.getOrCreateDemand(supplyId, offer.id(), totalSupply, supplyExpiry, 0);
        data.recordSupply(supplyId, player.getUUID(), requestedAmount);
        String orderName = "%s #%s".formatted(offer.title().getString(), order.id());
        ItemStack receipt = takeClipboardForReceipt(market);
        writeMarketReceipt(receipt, orderName, acceptedOffer, pickup.pickupPos(), zone.id());
        returnReceiptToPlayer(player, receipt);
        sendAddDeliveryWaypoint(player, ClientboundContractWaypointPayload.WaypointKind.MARKET_PICKUP, order.id(), offer.title().getString(), pickup.pickupPos());

        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.market.accepted",
                offer.title(),
                requestedAmount,
                offer.timeLimitMinutes()
        ));
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.market.pickup_destination",
                orderName,
                pickup.pickupPos().getX(),
                pickup.pickupPos().getY(),
                pickup.pickupPos().getZ()
        ));
        return true;
    }

    /**
     * Drops expired claims, then collects expired contract zones into a list before removing any,
     * so the loop does not run over a collection it is changing. The return value adds the expired
     * market orders closed by the final call.
     */
    public static int removeExpiredContracts(ServerLevel level) {
        long gameTime = level.getGameTime();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        data.removeClaimedOffersMatching(claim -> claim.expiresAtGameTime() <= gameTime);
        List<DeliveryZonesSavedData.DeliveryZone> expired = data.zones().stream()
                .filter(zone -> zone.contract() != null)
                .filter(zone -> isExpired(zone.contract(), gameTime))
                .toList();

        for (DeliveryZonesSavedData.DeliveryZone zone : expired) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            data.removeZone(zone.id());
            // An expired player-market supply contract only clears its waypoint. Every other
            // expired contract also records a failed delivery for its owner.
            if (isPlayerMarketSupplyContract(contract.offerId())) {
                sendRemoveDeliveryWaypoint(
                        level,
                        contract.owner(),
                        ClientboundContractWaypointPayload.WaypointKind.PLAYER_MARKET_SUPPLY,
                        zone.id(),
                        contract.title(),
                        contractWaypointPos(zone)
                );
            } else {
                data.recordFailedDelivery(contract.owner());
                sendRemoveDeliveryWaypoint(
                        level,
                        contract.owner(),
                        waypointKindForContract(contract.offerId()),
                        zone.id(),
                        contract.title(),
                        contractWaypointPos(zone)
                );
            }
        }
        return expired.size() + removeExpiredMarketOrders(level);
    }

    /**
     * Bit i is set when the i-th contract offer's demand for this epoch is fully taken once
     * in-flight pieces are counted. Only the first 32 offers fit in the int mask.
     */
    public static int unavailableOfferMask(ServerLevel level, UUID owner) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        long gameTime = level.getGameTime();
        data.removeClaimedOffersMatching(claim -> claim.expiresAtGameTime() <= gameTime);
        data.cleanExpiredDemands(gameTime);
        int mask = 0;
        List<ContractOffer> offers = contractOffers(level, owner);
        for (int i = 0; i < offers.size() && i < 32; i++) {
            String demandId = demandIdForOffer(offers.get(i).id(), gameTime);
            int inFlight = computeInFlight(data, demandId);
            if (data.isDemandFullyCommitted(demandId, inFlight)) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * A null or empty demand id counts as nothing in flight. Player-market supply contracts are
     * stored with an empty demand id, so they never count.
     */
    private static int computeInFlight(DeliveryZonesSavedData data, String demandId) {
        if (demandId == null || demandId.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (DeliveryZonesSavedData.DeliveryZone zone : data.zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            if (contract != null && demandId.equals(contract.demandId())) {
                // Each contract adds only the part it has not yet delivered, and a delivered count
                // above the requested count adds 0, never a negative amount.
                total += Math.max(0, contract.requestedCount() - contract.deliveredCount());
            }
        }
        return total;
    }

    /**
     * Builds the demand id from the current epoch, so contracts accepted under an earlier epoch's
     * id are not counted.
     */
    public static int computeInFlightForOffer(ServerLevel level, String offerId) {
        long gameTime = level.getGameTime();
        String demandId = demandIdForOffer(offerId, gameTime);
        return computeInFlight(DeliveryZonesSavedData.get(level), demandId);
    }

    /**
     * Purges expired contracts first so stale entries are not listed. It keeps the owner's
     * contract zones but skips player-market supply contracts. P2P request contracts are included
     * and have an offer index of -1.
     */
    public static List<ActiveContract> activeContractsFor(ServerLevel level, UUID owner, BlockPos contractorPos, int limit) {
        removeExpiredContracts(level);
        List<ActiveContract> active = new ArrayList<>();
        long gameTime = level.getGameTime();
        for (DeliveryZonesSavedData.DeliveryZone zone : DeliveryZonesSavedData.get(level).zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            if (contract == null || isPlayerMarketSupplyContract(contract.offerId()) || !contract.owner().equals(owner)) {
                continue;
            }

            active.add(new ActiveContract(
                    zone.id(),
                    offerIndex(contract.offerId()),
                    contract.requestedCount(),
                    contract.deliveredCount(),
                    contract.rewardSpurs(),
                    remainingSeconds(contract, gameTime),
                    Math.max(0, contract.timeLimitMinutes() * 60),
                    contract.rating()
            ));
            if (active.size() >= limit) {
                break;
            }
        }
        return active;
    }

    /**
     * Market orders have no delivered count or rating, so both are reported as 0, and the order
     * price fills the reward field.
     */
    public static List<ActiveContract> activeMarketOrdersFor(ServerLevel level, UUID owner, BlockPos marketPos, int limit) {
        removeExpiredMarketOrders(level);
        List<ActiveContract> active = new ArrayList<>();
        long gameTime = level.getGameTime();
        for (DeliveryZonesSavedData.MarketOrder order : DeliveryZonesSavedData.get(level).marketOrders()) {
            if (!order.owner().equals(owner)) {
                continue;
            }

            active.add(new ActiveContract(
                    order.id(),
                    marketOfferIndex(order.offerId()),
                    order.itemCount(),
                    0,
                    order.priceSpurs(),
                    remainingSeconds(order.acceptedGameTime(), order.timeLimitMinutes(), gameTime),
                    Math.max(0, order.timeLimitMinutes() * 60),
                    0
            ));
            if (active.size() >= limit) {
                break;
            }
        }
        return active;
    }

    /**
     * Purges expired market orders first, then counts the ones owned by the player.
     */
    public static int activeMarketOrderCount(ServerLevel level, UUID owner, BlockPos marketPos) {
        removeExpiredMarketOrders(level);
        int count = 0;
        for (DeliveryZonesSavedData.MarketOrder order : DeliveryZonesSavedData.get(level).marketOrders()) {
            if (order.owner().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Bit i is set when the supply tracker for the i-th market offer in this epoch reports itself
     * closed. As with contracts, only 32 offers fit.
     */
    public static int unavailableMarketOfferMask(ServerLevel level, UUID owner, BlockPos boardPos) {
        long gameTime = level.getGameTime();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        data.cleanExpiredDemands(gameTime);
        int mask = 0;
        List<ContractOffer> offers = marketOffers(level, owner, boardPos);
        for (int i = 0; i < offers.size() && i < 32; i++) {
            String supplyId = supplyIdForOffer(offers.get(i).id(), gameTime);
            if (data.isDemandClosed(supplyId)) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    /**
     * Counts the same contracts that activeContractsFor would list, with no limit.
     */
    public static int activeContractCount(ServerLevel level, UUID owner, BlockPos contractorPos) {
        removeExpiredContracts(level);
        int count = 0;
        for (DeliveryZonesSavedData.DeliveryZone zone : DeliveryZonesSavedData.get(level).zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            if (contract != null && !isPlayerMarketSupplyContract(contract.offerId()) && contract.owner().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same selection and order as activeContractsFor, with the offer id, title and item id added
     * for display.
     */
    public static List<ActiveContractSnapshot> activeContractSnapshotsFor(
            ServerLevel level,
            UUID owner,
            BlockPos contractorPos,
            int limit
    ) {
        removeExpiredContracts(level);
        List<ActiveContractSnapshot> active = new ArrayList<>();
        long gameTime = level.getGameTime();
        for (DeliveryZonesSavedData.DeliveryZone zone : DeliveryZonesSavedData.get(level).zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            if (contract == null || isPlayerMarketSupplyContract(contract.offerId()) || !contract.owner().equals(owner)) {
                continue;
            }

            active.add(new ActiveContractSnapshot(
                    zone.id(),
                    offerIndex(contract.offerId()),
                    contract.offerId(),
                    contract.title(),
                    contract.requestedItemId(),
                    contract.requestedCount(),
                    contract.deliveredCount(),
                    contract.rewardSpurs(),
                    remainingSeconds(contract, gameTime),
                    Math.max(0, contract.timeLimitMinutes() * 60),
                    contract.rating()
            ));
            if (active.size() >= limit) {
                break;
            }
        }
        return active;
    }

    /**
     * Same selection and order as activeMarketOrdersFor, with the offer id, title and item id
     * added.
     */
    public static List<ActiveContractSnapshot> activeMarketOrderSnapshotsFor(
            ServerLevel level,
            UUID owner,
            BlockPos marketPos,
            int limit
    ) {
        removeExpiredMarketOrders(level);
        List<ActiveContractSnapshot> active = new ArrayList<>();
        long gameTime = level.getGameTime();
        for (DeliveryZonesSavedData.MarketOrder order : DeliveryZonesSavedData.get(level).marketOrders()) {
            if (!order.owner().equals(owner)) {
                continue;
            }

            active.add(new ActiveContractSnapshot(
                    order.id(),
                    marketOfferIndex(order.offerId()),
                    order.offerId(),
                    order.title(),
                    order.itemId(),
                    order.itemCount(),
                    0,
                    order.priceSpurs(),
                    remainingSeconds(order.acceptedGameTime(), order.timeLimitMinutes(), gameTime),
                    Math.max(0, order.timeLimitMinutes() * 60),
                    0
            ));
            if (active.size() >= limit) {
                break;
            }
        }
        return active;
    }

    /**
     * A negative accepted time or a non-positive limit means the contract never expires. For
     * example, accepted at tick 1000 with a 10 minute limit, it expires at tick 13000.
     */
    private static boolean isExpired(DeliveryZonesSavedData.DeliveryContract contract, long gameTime) {
        return contract.acceptedGameTime() >= 0L
                && contract.timeLimitMinutes() > 0
                && gameTime >= contract.acceptedGameTime() + contract.timeLimitMinutes() * 60L * 20L;
    }

    /**
     * Same expiry rule as for contracts, applied to a market order's accepted time and time limit.
     */
    private static boolean isExpired(DeliveryZonesSavedData.MarketOrder order, long gameTime) {
        return order.acceptedGameTime() >= 0L
                && order.timeLimitMinutes() > 0
                && gameTime >= order.acceptedGameTime() + order.timeLimitMinutes() * 60L * 20L;
    }

    /**
     * Drops expired claims before scanning, so only a live claim by this owner for this offer id
     * counts.
     */
    private static boolean isOfferClaimed(DeliveryZonesSavedData data, UUID owner, String offerId, long gameTime) {
        data.removeClaimedOffersMatching(claim -> claim.expiresAtGameTime() <= gameTime);
        for (DeliveryZonesSavedData.ClaimedOffer claim : data.claimedOffers()) {
            if (claim.owner().equals(owner) && claim.offerId().equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first tick of the next contract epoch. With a 36000 tick refresh, tick 40000
     * gives 72000, and a tick exactly on a boundary (36000) also gives 72000, never the current
     * tick.
     */
    private static long nextRefreshGameTime(long gameTime) {
        long refreshTicks = contractRefreshTicks();
        long remainingTicks = refreshTicks - (gameTime % refreshTicks);
        return gameTime + Math.max(1L, remainingTicks);
    }

    /**
     * Same calculation, choosing the market or contract refresh period by the flag.
     */
    private static long nextRefreshGameTime(boolean market, long gameTime) {
        long refreshTicks = market ? marketRefreshTicks() : contractRefreshTicks();
        long remainingTicks = refreshTicks - (gameTime % refreshTicks);
        return gameTime + Math.max(1L, remainingTicks);
    }

    private static int remainingSeconds(DeliveryZonesSavedData.DeliveryContract contract, long gameTime) {
        return remainingSeconds(contract.acceptedGameTime(), contract.timeLimitMinutes(), gameTime);
    }

    /**
     * Returns -1 when there is no time limit. Remaining ticks are rounded up to whole seconds, so
     * 21 ticks left show as 2 seconds, and any time past expiry shows as 0.
     */
    private static int remainingSeconds(long acceptedGameTime, int limitMinutes, long gameTime) {
        if (acceptedGameTime < 0L || limitMinutes <= 0) {
            return -1;
        }
        long expiresAt = acceptedGameTime + limitMinutes * 60L * 20L;
        return (int) Math.max(0L, (expiresAt - gameTime + 19L) / 20L);
    }

    /**
     * Collects the expired orders before closing them, because closing removes them from the saved
     * list. Closing with EXPIRED also deletes each pickup sub-level.
     */
    private static int removeExpiredMarketOrders(ServerLevel level) {
        long gameTime = level.getGameTime();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        List<DeliveryZonesSavedData.MarketOrder> expired = data.marketOrders().stream()
                .filter(order -> isExpired(order, gameTime))
                .toList();
        for (DeliveryZonesSavedData.MarketOrder order : expired) {
            closeMarketOrderForZone(level, order.pickupZoneId(), order.subLevelId(), MarketOrderCloseReason.EXPIRED);
        }
        return expired.size();
    }

    /**
     * Closes the order bound to a pickup zone: it removes the order and its zone, clears the
     * owner's waypoint, deletes or unmarks the pickup, and tells the owner if online. Returns
     * false when no order uses the zone.
     */
    public static boolean closeMarketOrderForZone(
            ServerLevel level,
            int pickupZoneId,
            UUID subLevelId,
            MarketOrderCloseReason reason
    ) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.MarketOrder order = data.marketOrderForZone(pickupZoneId);
        if (order == null) {
            return false;
        }
        // When the caller names a sub-level and the order has a non-zero one that differs, the
        // order is left untouched and the method returns false.
        if (subLevelId != null && !isZeroUuid(order.subLevelId()) && !order.subLevelId().equals(subLevelId)) {
            return false;
        }

        data.removeMarketOrdersMatching(candidate -> candidate.equals(order));
        data.removeZone(order.pickupZoneId());
        ClientboundContractWaypointPayload.WaypointKind pickupKind = isPlayerMarketListingOrder(order.offerId())
                ? ClientboundContractWaypointPayload.WaypointKind.P2P_PICKUP
                : ClientboundContractWaypointPayload.WaypointKind.MARKET_PICKUP;
        sendRemoveDeliveryWaypoint(
                level,
                order.owner(),
                pickupKind,
                order.id(),
                order.title(),
                order.pickupPos()
        );
        // Expired and admin-removed orders delete the pickup sub-level. Every other reason only
        // clears its markers and leaves the pickup in the world.
        if (reason == MarketOrderCloseReason.EXPIRED || reason == MarketOrderCloseReason.ADMIN_REMOVED) {
            removeMarketPickupSubLevel(level, order.subLevelId());
        } else {
            clearMarketPickupMarker(level, order.subLevelId());
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(order.owner());
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable(reason.translationKey(), order.title()));
        }
        return true;
    }

    /**
     * On login, sends a CLEAR_OWNED packet first so the client drops any waypoints it still holds,
     * then re-adds one for each contract zone and market order the player owns. Expired records
     * are purged beforehand so they are not re-sent.
     */
    public static void syncDeliveryWaypoints(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        removeExpiredContracts(level);
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);

        PacketDistributor.sendToPlayer(player, new ClientboundContractWaypointPayload(
                ClientboundContractWaypointPayload.Action.CLEAR_OWNED,
                ClientboundContractWaypointPayload.WaypointKind.CONTRACT,
                0,
                "",
                BlockPos.ZERO
        ));
        for (DeliveryZonesSavedData.DeliveryZone zone : data.zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            // All owned contract zones are re-sent here, including player-market supply contracts,
            // with the kind chosen from the offer id.
            if (contract == null || !contract.owner().equals(player.getUUID())) {
                continue;
            }

            sendAddDeliveryWaypoint(player, waypointKindForContract(contract.offerId()), zone.id(), contract.title(), contractWaypointPos(zone));
        }
        for (DeliveryZonesSavedData.MarketOrder order : data.marketOrders()) {
            if (order.owner().equals(player.getUUID())) {
                ClientboundContractWaypointPayload.WaypointKind kind = isPlayerMarketListingOrder(order.offerId())
                        ? ClientboundContractWaypointPayload.WaypointKind.P2P_PICKUP
                        : ClientboundContractWaypointPayload.WaypointKind.MARKET_PICKUP;
                sendAddDeliveryWaypoint(player, kind, order.id(), order.title(), order.pickupPos());
            }
        }
    }

    private static void sendAddDeliveryWaypoint(
            ServerPlayer player,
            ClientboundContractWaypointPayload.WaypointKind kind,
            int id,
            String title,
            BlockPos pos
    ) {
        PacketDistributor.sendToPlayer(player, new ClientboundContractWaypointPayload(
                ClientboundContractWaypointPayload.Action.ADD,
                kind,
                id,
                title,
                pos
        ));
    }

    /**
     * Sends nothing when the owner is offline. That player's client is reset later by the
     * CLEAR_OWNED packet sent at login.
     */
    private static void sendRemoveDeliveryWaypoint(
            ServerLevel level,
            UUID owner,
            ClientboundContractWaypointPayload.WaypointKind kind,
            int id,
            String title,
            BlockPos pos
    ) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new ClientboundContractWaypointPayload(
                ClientboundContractWaypointPayload.Action.REMOVE,
                kind,
                id,
                title,
                pos
        ));
    }

    /**
     * Public entry point for clearing a contract's waypoint, using the same kind mapping and
     * position as the rest of this class.
     */
    public static void removeContractWaypoint(ServerLevel level, DeliveryZonesSavedData.DeliveryZone zone, DeliveryZonesSavedData.DeliveryContract contract) {
        sendRemoveDeliveryWaypoint(
                level,
                contract.owner(),
                waypointKindForContract(contract.offerId()),
                zone.id(),
                contract.title(),
                contractWaypointPos(zone)
        );
    }

    /**
     * Only the owner can cancel, and player-market supply contracts cannot be cancelled here.
     * Unlike expiry, cancelling records no failed delivery.
     */
    public static boolean cancelContract(ServerPlayer player, int zoneId) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.DeliveryZone zone = data.zones().stream()
                .filter(z -> z.id() == zoneId)
                .findFirst()
                .orElse(null);

        if (zone == null || zone.contract() == null) {
            return false;
        }

        DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
        if (!contract.owner().equals(player.getUUID())) {
            return false;
        }
        if (isPlayerMarketSupplyContract(contract.offerId())) {
            return false;
        }

        data.removeZone(zoneId);
        sendRemoveDeliveryWaypoint(
                player.serverLevel(),
                player.getUUID(),
                waypointKindForContract(contract.offerId()),
                zoneId,
                contract.title(),
                contractWaypointPos(zone)
        );

        player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.cancelled", contract.title()));
        return true;
    }

    /**
     * Takes the horizontal middle of the zone and 2 above its lowest Y. For a zone built around
     * (100, 64, 200) as min (96, 62, 196) and max (104, 70, 204), this gives back (100, 64, 200).
     */
    private static BlockPos contractWaypointPos(DeliveryZonesSavedData.DeliveryZone zone) {
        return new BlockPos(
                (zone.min().getX() + zone.max().getX()) / 2,
                zone.min().getY() + 2,
                (zone.min().getZ() + zone.max().getZ()) / 2
        );
    }

    private static boolean isZeroUuid(UUID uuid) {
        // Treats null the same as an id whose two halves are both zero.
        return uuid == null || uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L;
    }

    /**
     * Does nothing when the sub-level access is unavailable or the id is empty. Errors from the
     * removal are ignored, so the caller's bookkeeping still finishes.
     */
    private static void removeMarketPickupSubLevel(ServerLevel level, UUID subLevelId) {
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        if (sable == null || isZeroUuid(subLevelId)) {
            return;
        }
        try {
            sable.removeById(level, subLevelId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Same guards as removeMarketPickupSubLevel, but only clears the sub-level's markers.
     */
    private static void clearMarketPickupMarker(ServerLevel level, UUID subLevelId) {
        SableSubLevelAccess sable = SableSubLevelAccess.get();
        if (sable == null || isZeroUuid(subLevelId)) {
            return;
        }
        try {
            sable.clearMarkersById(level, subLevelId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Splits one clipboard off the board's slot and returns it as the receipt. It writes the
     * shrunk stack, or EMPTY when none is left, back into slot 0 and marks the container changed.
     * With no clipboard it returns EMPTY.
     */
    private static ItemStack takeClipboardForReceipt(ContractorBlockEntity contractor) {
        ItemStack stack = contractor.clipboard();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemStack receipt = stack.copyWithCount(1);
        stack.shrink(1);
        contractor.clipboardContainer().setItem(0, stack.isEmpty() ? ItemStack.EMPTY : stack);
        contractor.clipboardContainer().setChanged();
        return receipt;
    }

    /**
     * An empty receipt is skipped, so the player receives no item when no clipboard was taken.
     */
    private static void returnReceiptToPlayer(ServerPlayer player, ItemStack receipt) {
        if (!receipt.isEmpty()) {
            player.getInventory().placeItemBackInInventory(receipt);
        }
    }

    /**
     * Keeps candidates at least 8 blocks inside the world border and tries up to 64 random
     * directions at exactly the given distance. It returns the first candidate with solid ground,
     * else the first candidate inside the border, else a point clamped to the border along +X from
     * the origin.
     */
    private static BlockPos randomSurfaceDestination(ServerLevel level, RandomSource random, BlockPos origin, int distance) {
        WorldBorder border = level.getWorldBorder();
        double margin = 8.0D;
        double minX = border.getMinX() + margin;
        double maxX = border.getMaxX() - margin;
        double minZ = border.getMinZ() + margin;
        double maxZ = border.getMaxZ() - margin;

        BlockPos insideFallback = null;
        for (int attempt = 0; attempt < DELIVERY_LOCATION_ATTEMPTS; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            int rawX = origin.getX() + nonZeroOffset(Math.cos(angle), distance);
            int rawZ = origin.getZ() + nonZeroOffset(Math.sin(angle), distance);
            if (rawX < minX || rawX > maxX || rawZ < minZ || rawZ > maxZ) {
                continue;
            }

            // Each in-border candidate loads its chunk to full status, so one call can load up to
            // 64 chunks.
            BlockPos candidate = surfaceDestination(level, rawX, rawZ);
            if (insideFallback == null) {
                insideFallback = candidate;
            }

            if (hasSolidGround(level, candidate)) {
                return candidate;
            }
        }

        if (insideFallback != null) {
            return insideFallback;
        }

        int x = (int) Mth.clamp(origin.getX() + distance, minX, maxX);
        int z = (int) Mth.clamp(origin.getZ(), minZ, maxZ);
        return surfaceDestination(level, x, z);
    }

    /**
     * Rounds one axis of the offset and never returns 0. For example, a cosine of 0.001 at
     * distance 100 rounds to 0 and becomes +1, and a negative cosine that rounds to 0 becomes -1.
     */
    private static int nonZeroOffset(double unitOffset, int distance) {
        int offset = (int) Math.round(unitOffset * distance);
        if (offset != 0) {
            return offset;
        }
        return unitOffset < 0.0D ? -1 : 1;
    }

    /**
     * The chunk is forced to full status first so the heightmap is filled in. The Y returned is
     * the first block above the highest motion-blocking block that is not leaves.
     */
    private static BlockPos surfaceDestination(ServerLevel level, int x, int z) {
        level.getChunk(
                SectionPos.blockToSectionCoord(x),
                SectionPos.blockToSectionCoord(z),
                ChunkStatus.FULL,
                true
        );
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Ground counts as solid when the block below holds no fluid and has a sturdy top face, and
     * the destination block itself holds no fluid.
     */
    private static boolean hasSolidGround(ServerLevel level, BlockPos destination) {
        BlockPos ground = destination.below();
        BlockState groundState = level.getBlockState(ground);
        return groundState.getFluidState().isEmpty()
                && groundState.isFaceSturdy(level, ground, Direction.UP)
                && level.getBlockState(destination).getFluidState().isEmpty();
    }

    /**
     * Turns the clipboard into a contract receipt by setting its count to 1, a gold custom name,
     * written clipboard pages and matching lore lines.
     */
    private static void writeContractReceipt(
            ItemStack receipt,
            String contractName,
            ContractOffer offer,
            Item requestedItem,
            BlockPos destination,
            int zoneId
    ) {
        // An unknown item shows its raw trade id. Fluid trades use tradeName, because their
        // display item is a bucket or block, not the fluid itself.
        Component requestedItemName = requestedItem == Items.AIR
                ? Component.literal(offer.requestedItemId())
                : requestedItem.getDescription();
        boolean fluidTrade = isFluidTradeId(offer.requestedItemId());
        if (fluidTrade) {
            requestedItemName = tradeName(offer.requestedItemId());
        }

        receipt.setCount(1);
        receipt.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "createdeliveryrequired.contract.receipt_name",
                contractName
        ).withStyle(ChatFormatting.GOLD));
        receipt.set(AllDataComponents.CLIPBOARD_CONTENT, clipboardContent(
                contractName,
                offer.requestedCount(),
                offer.rewardSpurs(),
                requestedItem,
                requestedItemName,
                fluidTrade,
                destination,
                zoneId
        ));
        receipt.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("createdeliveryrequired.contract.receipt_contract", contractName).withStyle(ChatFormatting.GRAY),
                Component.translatable(
                        fluidTrade
                                ? "createdeliveryrequired.contract.receipt_fluid_required"
                                : "createdeliveryrequired.contract.receipt_required",
                        offer.requestedCount(),
                        requestedItemName
                ).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.contract.receipt_reward", offer.rewardSpurs()).withStyle(ChatFormatting.GREEN),
                Component.translatable(
                        "createdeliveryrequired.contract.receipt_destination",
                        destination.getX(),
                        destination.getY(),
                        destination.getZ()
                ).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.contract.receipt_zone", zoneId).withStyle(ChatFormatting.DARK_GRAY)
        )));
    }

    /**
     * Market version of the receipt with the same naming fallbacks and an extra line for the
     * order's expiry in minutes.
     */
    private static void writeMarketReceipt(
            ItemStack receipt,
            String orderName,
            ContractOffer offer,
            BlockPos pickup,
            int zoneId
    ) {
        Item item = displayItemForTrade(offer.requestedItemId());
        Component itemName = item == Items.AIR ? Component.literal(offer.requestedItemId()) : item.getDescription();
        if (isFluidTradeId(offer.requestedItemId())) {
            itemName = tradeName(offer.requestedItemId());
        }
        receipt.setCount(1);
        receipt.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "createdeliveryrequired.market.receipt_name",
                orderName
        ).withStyle(ChatFormatting.GOLD));
        receipt.set(AllDataComponents.CLIPBOARD_CONTENT, marketClipboardContent(
                orderName,
                offer,
                item,
                itemName,
                pickup,
                zoneId
        ));
        receipt.set(DataComponents.LORE, new ItemLore(List.of(
                Component.translatable("createdeliveryrequired.market.receipt_order", orderName).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.market.receipt_item", offer.requestedCount(), itemName).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.market.receipt_price", offer.rewardSpurs()).withStyle(ChatFormatting.GRAY),
                Component.translatable(
                        "createdeliveryrequired.market.receipt_destination",
                        pickup.getX(),
                        pickup.getY(),
                        pickup.getZ()
                ).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.market.receipt_zone", zoneId).withStyle(ChatFormatting.GRAY),
                Component.translatable("createdeliveryrequired.market.receipt_expires", offer.timeLimitMinutes()).withStyle(ChatFormatting.DARK_GRAY)
        )));
    }

    /**
     * Builds one written clipboard page with five entries: contract name, requirement, reward,
     * destination and zone id.
     */
    private static ClipboardContent clipboardContent(
            String contractName,
            int requestedCount,
            int rewardSpurs,
            Item requestedItem,
            Component requestedItemName,
            boolean fluidTrade,
            BlockPos destination,
            int zoneId
    ) {
        ItemStack icon = requestedItem == Items.AIR ? ItemStack.EMPTY : new ItemStack(requestedItem);
        ClipboardEntry requiredEntry = new ClipboardEntry(false, Component.translatable(
                fluidTrade
                        ? "createdeliveryrequired.contract.receipt_fluid_required"
                        : "createdeliveryrequired.contract.receipt_required",
                requestedCount,
                requestedItemName
        ));
        // Only item trades get an icon on the requirement line. Fluid trades show text only,
        // because the display item would be a container, not the fluid.
        if (!fluidTrade) {
            requiredEntry.displayItem(icon, requestedCount);
        }

        List<ClipboardEntry> entries = List.of(
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.contract.receipt_contract", contractName)),
                requiredEntry,
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.contract.receipt_reward", rewardSpurs)),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.contract.receipt_destination", destination.getX(), destination.getY(), destination.getZ())),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.contract.receipt_zone", zoneId))
        );
        return new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN, List.of(entries), true);
    }

    /**
     * Builds one written page with six entries. The item line always gets an icon, which is an
     * empty stack when the item is unknown.
     */
    private static ClipboardContent marketClipboardContent(
            String orderName,
            ContractOffer offer,
            Item item,
            Component itemName,
            BlockPos pickup,
            int zoneId
    ) {
        ItemStack icon = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        List<ClipboardEntry> entries = List.of(
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_order", orderName)),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_item", offer.requestedCount(), itemName))
                        .displayItem(icon, offer.requestedCount()),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_price", offer.rewardSpurs())),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_destination", pickup.getX(), pickup.getY(), pickup.getZ())),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_zone", zoneId)),
                new ClipboardEntry(false, Component.translatable("createdeliveryrequired.market.receipt_expires", offer.timeLimitMinutes()))
        );
        return new ClipboardContent(ClipboardOverrides.ClipboardType.WRITTEN, List.of(entries), true);
    }

    /**
     * Opens the menu in CONTRACTOR mode only when a ContractorBlockEntity is at the position.
     */
    public static void openFor(ServerPlayer player, BlockPos contractorPos) {
        if (!(player.level().getBlockEntity(contractorPos) instanceof ContractorBlockEntity contractor)) {
            return;
        }

        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new ContractorMenu(
                                containerId,
                                inventory,
                                contractorPos,
                                contractor,
                                ContractorMenu.BoardMode.CONTRACTOR
                        ),
                        Component.translatable("container.createdeliveryrequired.contractor")
                ),
                buffer -> {
                    // The extra data is written as position then mode, so anything reading this
                    // buffer has to read the same two values in the same order.
                    buffer.writeBlockPos(contractorPos);
                    buffer.writeEnum(ContractorMenu.BoardMode.CONTRACTOR);
                }
        );
    }

    /**
     * Same as openFor, using MARKET mode and the market title.
     */
    public static void openMarketFor(ServerPlayer player, BlockPos marketPos) {
        if (!(player.level().getBlockEntity(marketPos) instanceof ContractorBlockEntity market)) {
            return;
        }

        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new ContractorMenu(
                                containerId,
                                inventory,
                                marketPos,
                                market,
                                ContractorMenu.BoardMode.MARKET
                        ),
                        Component.translatable("container.createdeliveryrequired.market")
                ),
                buffer -> {
                    buffer.writeBlockPos(marketPos);
                    buffer.writeEnum(ContractorMenu.BoardMode.MARKET);
                }
        );
    }

    /**
     * Same as openFor, using P2P_TERMINAL mode and the terminal title.
     */
    public static void openP2PTerminalFor(ServerPlayer player, BlockPos terminalPos) {
        if (!(player.level().getBlockEntity(terminalPos) instanceof ContractorBlockEntity terminal)) {
            return;
        }

        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, menuPlayer) -> new ContractorMenu(
                                containerId,
                                inventory,
                                terminalPos,
                                terminal,
                                ContractorMenu.BoardMode.P2P_TERMINAL
                        ),
                        Component.translatable("container.createdeliveryrequired.p2p_terminal")
                ),
                buffer -> {
                    buffer.writeBlockPos(terminalPos);
                    buffer.writeEnum(ContractorMenu.BoardMode.P2P_TERMINAL);
                }
        );
    }

    /**
     * The supply tracker id includes the market epoch, so each market refresh restocks every offer
     * under a new id.
     */
    public static String supplyIdForOffer(String offerId, long gameTime) {
        return "supply_%s_%d".formatted(offerId, marketRefreshEpoch(gameTime));
    }

    /**
     * Reads progress for the current market epoch only.
     */
    public static DeliveryZonesSavedData.DemandProgress supplyProgressForOffer(ServerLevel level, String offerId) {
        long gameTime = level.getGameTime();
        String supplyId = supplyIdForOffer(offerId, gameTime);
        return DeliveryZonesSavedData.get(level).getDemandProgress(supplyId);
    }

    /**
     * Configured maximum payload, floored at 1.
     */
    public static int baseMarketSupply() {
        return Math.max(1, Config.MARKET_MAX_PAYLOAD.get());
    }

    /**
     * Uses the offer's own count when positive, or else the payload limit for its trade. A null
     * offer gets the base supply.
     */
    public static int marketSupplyForOffer(ContractOffer offer) {
        if (offer == null) {
            return baseMarketSupply();
        }
        return Math.max(1, offer.requestedCount() > 0 ? offer.requestedCount() : maxMarketPayloadForTrade(offer.requestedItemId()));
    }

    public static int maxMarketPayloadForTrade(String itemId) {
        // The configured maximum is floored at 1 before the fluid cap is applied.
        int configuredMax = Math.max(1, Config.MARKET_MAX_PAYLOAD.get());
        // Fluid payloads (counted in buckets) have a fixed upper cap on top of the configured maximum.
        return isFluidTradeId(itemId) ? Math.min(configuredMax, MarketPickupSpawner.MAX_FLUID_PICKUP_BUCKETS) : configuredMax;
    }

    /**
     * Reads demand progress for the current contract epoch only.
     */
    public static DeliveryZonesSavedData.DemandProgress demandProgressForOffer(ServerLevel level, String offerId) {
        long gameTime = level.getGameTime();
        String demandId = demandIdForOffer(offerId, gameTime);
        return DeliveryZonesSavedData.get(level).getDemandProgress(demandId);
    }

    /**
     * Matches the ids that createPlayerMarketSupplyContract builds.
     */
    public static boolean isPlayerMarketSupplyContract(String offerId) {
        return offerId != null && offerId.startsWith("player_market_supply_");
    }

    /**
     * Matches the ids that acceptP2PRequest builds; p2pRequestIdFromContract reads the request id
     * from the same prefix.
     */
    public static boolean isP2PRequestContract(String offerId) {
        return offerId != null && offerId.startsWith("p2p_request_");
    }

    /**
     * Matches the order ids that buyPlayerMarketListing builds, which close and sync as P2P_PICKUP
     * waypoints.
     */
    public static boolean isPlayerMarketListingOrder(String offerId) {
        return offerId != null && offerId.startsWith("player_market_listing_");
    }

    /**
     * Maps an offer id to its waypoint kind by prefix, checking supply first, then P2P request,
     * and otherwise using CONTRACT.
     */
    private static ClientboundContractWaypointPayload.WaypointKind waypointKindForContract(String offerId) {
        if (isPlayerMarketSupplyContract(offerId)) {
            return ClientboundContractWaypointPayload.WaypointKind.PLAYER_MARKET_SUPPLY;
        }
        if (isP2PRequestContract(offerId)) {
            return ClientboundContractWaypointPayload.WaypointKind.P2P_REQUEST;
        }
        return ClientboundContractWaypointPayload.WaypointKind.CONTRACT;
    }

    public static boolean isFluidTradeId(String id) {
        return id != null && (id.startsWith(FLUID_ID_PREFIX) || id.startsWith(POTION_FLUID_ID_PREFIX));
    }

    /**
     * For example, the fluid id minecraft:lava becomes the trade id "fluid:minecraft:lava".
     */
    public static String fluidTradeId(ResourceLocation fluidId) {
        return FLUID_ID_PREFIX + fluidId;
    }

    /**
     * Every potion trade maps to the single create:potion fluid id. Other fluid ids are parsed
     * from the text after the prefix, and null comes back for non-fluid ids or text that does not
     * parse.
     */
    public static ResourceLocation fluidIdFromTradeId(String id) {
        if (isPotionFluidTradeId(id)) {
            return ResourceLocation.fromNamespaceAndPath("create", "potion");
        }
        return isFluidTradeId(id) ? ResourceLocation.tryParse(id.substring(FLUID_ID_PREFIX.length())) : null;
    }

    /**
     * Resolves through a one-bucket stack, so an unknown id yields Fluids.EMPTY.
     */
    public static Fluid fluidFromTradeId(String id) {
        FluidStack stack = fluidStackFromTradeId(id, FluidType.BUCKET_VOLUME);
        return stack.isEmpty() ? Fluids.EMPTY : stack.getFluid();
    }

    public static boolean isPotionFluidTradeId(String id) {
        return id != null && id.startsWith(POTION_FLUID_ID_PREFIX);
    }

    public static String potionFluidTradeId(ResourceLocation potionId) {
        return POTION_FLUID_ID_PREFIX + potionId;
    }

    public static ResourceLocation potionIdFromTradeId(String id) {
        return isPotionFluidTradeId(id) ? ResourceLocation.tryParse(id.substring(POTION_FLUID_ID_PREFIX.length())) : null;
    }

    /**
     * Potion ids build a regular-bottle PotionFluid stack of the given amount from the registered
     * potion. Fluid ids resolve through the registry and swap a flowing fluid for its source, so
     * "fluid:minecraft:flowing_water" gives still water. Unknown ids give FluidStack.EMPTY.
     */
    public static FluidStack fluidStackFromTradeId(String id, int amount) {
        if (isPotionFluidTradeId(id)) {
            ResourceLocation potionId = potionIdFromTradeId(id);
            if (potionId == null) {
                return FluidStack.EMPTY;
            }
            return BuiltInRegistries.POTION.getHolder(potionId)
                    .map(potion -> PotionFluid.of(amount, new PotionContents(potion), PotionFluid.BottleType.REGULAR))
                    .orElse(FluidStack.EMPTY);
        }

        ResourceLocation fluidId = fluidIdFromTradeId(id);
        if (fluidId == null) {
            return FluidStack.EMPTY;
        }
        Fluid fluid = BuiltInRegistries.FLUID.getOptional(fluidId)
                .map(ContractBoard::sourceFluid)
                .orElse(Fluids.EMPTY);
        return fluid == Fluids.EMPTY ? FluidStack.EMPTY : new FluidStack(fluid, amount);
    }

    /**
     * Converts buckets to fluid units as a long, capped at Integer.MAX_VALUE; 3 buckets become
     * 3000. Zero or negative buckets give an empty stack.
     */
    private static FluidStack fluidStackForBuckets(String tradeId, int buckets) {
        long amount = Math.max(0L, buckets) * FluidType.BUCKET_VOLUME;
        if (amount <= 0L) {
            return FluidStack.EMPTY;
        }
        return fluidStackFromTradeId(tradeId, (int) Math.min(Integer.MAX_VALUE, amount));
    }

    private static Fluid sourceFluid(Fluid fluid) {
        return fluid instanceof FlowingFluid flowingFluid ? flowingFluid.getSource() : fluid;
    }

    /**
     * Unknown trades show the air block's name. Potions get a detailed name. Other fluids use
     * their display item's name unless that item is a barrier, in which case the fluid's own name
     * is used. Items use their registered description.
     */
    public static Component tradeName(String tradeId) {
        if (isFluidTradeId(tradeId)) {
            FluidStack fluidStack = fluidStackFromTradeId(tradeId, FluidType.BUCKET_VOLUME);
            if (fluidStack.isEmpty()) {
                return Component.translatable("block.minecraft.air");
            }
            Fluid fluid = fluidStack.getFluid();
            if (isPotionFluidTradeId(tradeId)) {
                ResourceLocation potionId = potionIdFromTradeId(tradeId);
                return potionId == null ? fluidStack.getHoverName() : potionTradeName(potionId, fluidStack);
            }
            Item displayItem = displayItemForFluid(fluid);
            return displayItem == Items.BARRIER ? fluidStack.getHoverName() : displayItem.getDescription();
        }

        ResourceLocation itemLocation = ResourceLocation.tryParse(tradeId);
        if (itemLocation == null) {
            return Component.translatable("block.minecraft.air");
        }
        Item item = BuiltInRegistries.ITEM.get(itemLocation);
        return item == Items.AIR ? Component.translatable("block.minecraft.air") : item.getDescription();
    }

    /**
     * Produces "name (Long|Short, effects)" and leaves out the effects part when the summary is
     * blank. An unregistered potion shows the plain fluid name.
     */
    private static Component potionTradeName(ResourceLocation potionId, FluidStack fluidStack) {
        Component baseName = fluidStack.getHoverName();
        Optional<Holder.Reference<Potion>> potion = BuiltInRegistries.POTION.getHolder(potionId);
        if (potion.isEmpty()) {
            return baseName;
        }

        MutableComponent result = Component.empty()
                .append(baseName)
                .append(" (")
                .append(potionDurationKind(potionId.getPath()));

        Component effects = potionEffectSummary(potion.get().value().getEffects());
        if (!effects.getString().isBlank()) {
            result = result.append(", ").append(effects);
        }
        return result.append(")");
    }

    /**
     * Only paths starting with "long_" are labelled Long; every other path, such as "swiftness" or
     * "strong_swiftness", is labelled Short.
     */
    private static String potionDurationKind(String potionPath) {
        return potionPath.startsWith("long_") ? "Long" : "Short";
    }

    /**
     * Joins the effects with commas, showing each effect's level as amplifier + 1, so amplifier 0
     * reads as level 1.
     */
    private static Component potionEffectSummary(List<MobEffectInstance> effects) {
        MutableComponent summary = Component.empty();
        for (int index = 0; index < effects.size(); index++) {
            MobEffectInstance effect = effects.get(index);
            if (index > 0) {
                summary = summary.append(", ");
            }
            summary = summary.append(Component.translatable(effect.getDescriptionId()))
                    .append(" ")
                    .append(Integer.toString(effect.getAmplifier() + 1));
        }
        return summary;
    }

    /**
     * Lists only listings with stock left. The link name is looked up by the listing's position,
     * and ownership is marked for the viewer.
     */
    public static List<PlayerMarketListingView> playerMarketListingsFor(ServerLevel level, UUID viewer) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        return data.playerMarketListings().stream()
                .filter(listing -> listing.remainingCount() > 0)
                .map(listing -> new PlayerMarketListingView(
                        listing.id(),
                        listing.sellerName(),
                        p2pLinkNameAt(data, listing.marketPos()),
                        listing.marketPos(),
                        listing.itemId(),
                        listing.title(),
                        listing.totalCount(),
                        listing.remainingCount(),
                        listing.pricePerPiece(),
                        listing.seller().equals(viewer)
                ))
                .toList();
    }

    /**
     * Returns the name of the first link at exactly this position, or fixed fallback text when no
     * link is recorded there.
     */
    private static String p2pLinkNameAt(DeliveryZonesSavedData data, BlockPos pos) {
        for (DeliveryZonesSavedData.P2PLink link : data.p2pLinks()) {
            if (link.pos().equals(pos)) {
                return link.name();
            }
        }
        return "Missing P2P Link";
    }

    public static List<P2PLinkView> p2pLinksFor(ServerLevel level, UUID owner) {
        return DeliveryZonesSavedData.get(level).p2pLinksFor(owner).stream()
                .map(link -> new P2PLinkView(link.name(), link.ownerName(), link.pos()))
                .toList();
    }

    /**
     * Hides requests with nothing available. The view's remaining count is the available amount
     * (remaining minus in flight), not the stored remaining count.
     */
    public static List<P2PRequestView> p2pRequestsFor(ServerLevel level, UUID viewer) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        return data.p2pRequests().stream()
                .filter(request -> p2pRequestAvailable(data, request) > 0)
                .map(request -> new P2PRequestView(
                        request.id(),
                        request.requesterName(),
                        request.linkName(),
                        request.linkPos(),
                        request.itemId(),
                        request.title(),
                        request.totalCount(),
                        p2pRequestAvailable(data, request),
                        request.pricePerPiece(),
                        request.requester().equals(viewer)
                ))
                .toList();
    }

    /**
     * Available pieces are the request's remaining count minus undelivered pieces on live
     * fulfilment contracts, never below zero.
     */
    private static int p2pRequestAvailable(DeliveryZonesSavedData data, DeliveryZonesSavedData.P2PRequest request) {
        return Math.max(0, request.remainingCount() - p2pRequestInFlight(data, request.id()));
    }

    /**
     * Finds fulfilment contracts by parsing the request id from each contract's offer id, so every
     * zone is scanned on each call.
     */
    private static int p2pRequestInFlight(DeliveryZonesSavedData data, int requestId) {
        int total = 0;
        for (DeliveryZonesSavedData.DeliveryZone zone : data.zones()) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            if (contract != null && p2pRequestIdFromContract(contract.offerId()) == requestId) {
                total += Math.max(0, contract.requestedCount() - contract.deliveredCount());
            }
        }
        return total;
    }

    /**
     * Starts a player sale as a delivery contract: the seller brings the goods to a zone in front
     * of their own P2P link, and completePlayerMarketSupply then turns the finished contract into
     * a live listing. It checks the clipboard, bank card account, payload size, trade validity and
     * link ownership in that order.
     */
    public static boolean createPlayerMarketSupplyContract(
            ServerPlayer player,
            BlockPos marketPos,
            BlockPos linkPos,
            String itemId,
            int pricePerPiece,
            int amount
    ) {
        if (!(player.level().getBlockEntity(marketPos) instanceof ContractorBlockEntity market)) {
            return false;
        }
        if (!ContractorMenu.isBlankClipboard(market.clipboard())) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.clipboard_required"));
            return false;
        }

        ItemStack bankCard = market.bankCard();
        UUID sellerAccountId = NumismaticsBankAccess.accountId(bankCard);
        if (isZeroUuid(sellerAccountId)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.bank_card_required"));
            return false;
        }

        Component tradeName = tradeName(itemId);
        int payloadMax = maxMarketPayloadForTrade(itemId);
        // The payload check comes before the trade is validated, so an oversized amount reports an
        // invalid listing even for a valid item.
        if (amount > payloadMax) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_invalid"));
            return false;
        }
        if (isFluidTradeId(itemId)) {
            Fluid fluid = fluidFromTradeId(itemId);
            if (fluid == Fluids.EMPTY || amount < 1 || pricePerPiece < 1) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_invalid"));
                return false;
            }
        } else {
            // tryParse comes before parse so a malformed id gets the "item required" message, not
            // an exception.
            if (ResourceLocation.tryParse(itemId) == null) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_item_required"));
                return false;
            }
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
            if (item == Items.AIR || amount < 1 || pricePerPiece < 1) {
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_invalid"));
                return false;
            }
        }

        DeliveryZonesSavedData.P2PLink link = DeliveryZonesSavedData.get(player.serverLevel()).p2pLinksFor(player.getUUID()).stream()
                .filter(candidate -> candidate.pos().equals(linkPos))
                .findFirst()
                .orElse(null);
        if (link == null) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.required"));
            return false;
        }

        // Straight-line distance from the player to the link, truncated and floored at 1. It is
        // only recorded on the contract and receipt.
        int distance = Math.max(1, (int) Math.sqrt(player.blockPosition().distSqr(link.pos())));
        int timeLimitMinutes = Math.max(1, Config.P2P_LISTING_SUPPLY_TIMEOUT_MINUTES.get());
        BlockState linkState = player.serverLevel().getBlockState(link.pos());
        // A link block without a FACING property, for example one that has been replaced, is
        // treated as facing north.
        Direction facing = linkState.hasProperty(P2PLinkBlock.FACING)
                ? linkState.getValue(P2PLinkBlock.FACING)
                : Direction.NORTH;
        // The drop zone is centred 5 blocks out from the link's facing side and 1 block up, with
        // the same 9 by 9 footprint used for board contracts.
        BlockPos center = link.pos().relative(facing, 5).above();
        BlockPos min = center.offset(-4, -2, -4);
        BlockPos max = center.offset(4, 6, 4);
        String title = Component.translatable("createdeliveryrequired.market.player_listing_title", tradeName).getString();
        // The id holds the player's UUID and the current tick after the supply prefix, so
        // isPlayerMarketSupplyContract recognises it.
        String offerId = "player_market_supply_%s_%d".formatted(player.getUUID(), player.serverLevel().getGameTime());
        // The receipt shows the total value, price times amount, while the contract itself stores
        // the price per piece.
        ContractOffer receiptOffer = new ContractOffer(
                offerId,
                Component.literal(title),
                itemId,
                amount,
                (int) Math.min(Integer.MAX_VALUE, (long) pricePerPiece * amount),
                timeLimitMinutes,
                distance,
                3,
                amount,
                pricePerPiece
        );
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.DeliveryZone zone = data.addContractZone(
                min,
                max,
                new DeliveryZonesSavedData.DeliveryContract(
                        player.getUUID(),
                        link.pos(),
                        offerId,
                        title,
                        itemId,
                        amount,
                        0,
                        pricePerPiece,
                        timeLimitMinutes,
                        distance,
                        3,
                        player.serverLevel().getGameTime(),
                        "",
                        sellerAccountId
                )
        );
        String contractName = "%s #%s".formatted(title, zone.id());
        ItemStack receipt = takeClipboardForReceipt(market);
        writeContractReceipt(receipt, contractName, receiptOffer, displayItemForTrade(itemId), center, zone.id());
        returnReceiptToPlayer(player, receipt);
        sendAddDeliveryWaypoint(player, ClientboundContractWaypointPayload.WaypointKind.PLAYER_MARKET_SUPPLY, zone.id(), title, center);
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.market.player_listing_supply_created",
                title,
                amount,
                timeLimitMinutes
        ));
        return true;
    }

    /**
     * Creates a P2P request after taking escrow for the full order from the requester's card. The
     * request starts with remaining equal to total, and other players fill it through
     * acceptP2PRequest.
     */
    public static boolean createP2PRequest(
            ServerPlayer player,
            BlockPos terminalPos,
            BlockPos linkPos,
            String itemId,
            int pricePerPiece,
            int amount
    ) {
        if (!(player.level().getBlockEntity(terminalPos) instanceof ContractorBlockEntity terminal)) {
            return false;
        }
        DeliveryZonesSavedData.P2PLink link = DeliveryZonesSavedData.get(player.serverLevel()).p2pLinksFor(player.getUUID()).stream()
                .filter(candidate -> candidate.pos().equals(linkPos))
                .findFirst()
                .orElse(null);
        if (link == null) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.required"));
            return false;
        }

        Component tradeName = tradeName(itemId);
        boolean validTrade = false;
        if (isFluidTradeId(itemId)) {
            validTrade = fluidFromTradeId(itemId) != Fluids.EMPTY;
        } else {
            ResourceLocation itemLocation = ResourceLocation.tryParse(itemId);
            validTrade = itemLocation != null && BuiltInRegistries.ITEM.get(itemLocation) != Items.AIR;
        }
        if (!validTrade || amount < 1 || amount > maxMarketPayloadForTrade(itemId) || pricePerPiece < 1) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_invalid"));
            return false;
        }

        ItemStack bankCard = terminal.bankCard();
        UUID requesterAccountId = NumismaticsBankAccess.accountId(bankCard);
        if (isZeroUuid(requesterAccountId)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.bank_card_required"));
            return false;
        }

        // Escrow is amount times price, computed as a long and capped; for example, 10 pieces at
        // 25 escrow 250.
        int escrow = (int) Math.min(Integer.MAX_VALUE, (long) amount * Math.max(1, pricePerPiece));
        OptionalInt balance = NumismaticsBankAccess.balance(bankCard);
        // A known balance below the escrow is rejected early. The deduct call that follows is the
        // actual charge and can still fail.
        if (balance.isPresent() && balance.getAsInt() < escrow) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.insufficient_funds", escrow));
            return false;
        }
        if (!NumismaticsBankAccess.deduct(bankCard, escrow)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.insufficient_funds", escrow));
            return false;
        }

        String title = Component.translatable("createdeliveryrequired.p2p_request.title", tradeName).getString();
        DeliveryZonesSavedData.get(player.serverLevel()).addP2PRequest(new DeliveryZonesSavedData.P2PRequest(
                0,
                player.getUUID(),
                player.getGameProfile().getName(),
                link.pos(),
                link.name(),
                itemId,
                title,
                amount,
                amount,
                pricePerPiece,
                requesterAccountId,
                escrow,
                player.serverLevel().getGameTime()
        ));
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.p2p_request.created",
                amount,
                tradeName,
                pricePerPiece,
                link.name()
        ));
        return true;
    }

    /**
     * Lets a player other than the requester take part of an open request as a delivery contract
     * to the requester's link. The fulfiller's card receives payment later, taken from the
     * request's escrow, in completeP2PRequestDelivery.
     */
    public static boolean acceptP2PRequest(ServerPlayer player, BlockPos terminalPos, int requestId, int amount) {
        if (!(player.level().getBlockEntity(terminalPos) instanceof ContractorBlockEntity terminal)) {
            return false;
        }
        ItemStack clipboard = terminal.clipboard();
        if (!ContractorMenu.isBlankClipboard(clipboard)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.clipboard_required"));
            return false;
        }

        ItemStack bankCard = terminal.bankCard();
        UUID fulfillerAccountId = NumismaticsBankAccess.accountId(bankCard);
        if (isZeroUuid(fulfillerAccountId)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.bank_card_required"));
            return false;
        }
        if (amount < 1) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.contract.amount_required"));
            return false;
        }

        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.P2PRequest request = data.p2pRequestById(requestId);
        if (request == null || request.requester().equals(player.getUUID())) {
            return false;
        }
        int available = p2pRequestAvailable(data, request);
        if (available <= 0) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_request.unavailable"));
            return false;
        }
        // The amount is capped by the available pieces and the trade's payload limit. For example,
        // 30 requested with 12 available gives 12.
        int requestedAmount = Math.clamp(amount, 1, Math.min(available, maxMarketPayloadForTrade(request.itemId())));
        int reward = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(1, request.pricePerPiece()) * requestedAmount);
        // The contract's reward has to be fully covered by the escrow still held on the request.
        if (request.escrowSpurs() < reward) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_request.escrow_missing"));
            return false;
        }

        BlockState linkState = player.serverLevel().getBlockState(request.linkPos());
        Direction facing = linkState.hasProperty(P2PLinkBlock.FACING)
                ? linkState.getValue(P2PLinkBlock.FACING)
                : Direction.NORTH;
        // The zone radius comes from config and is floored at 1, so this box can differ in size
        // from the fixed 9-wide contract zone.
        int zoneRadius = Math.max(1, Config.P2P_REQUEST_ZONE_RADIUS.get());
        BlockPos center = request.linkPos().relative(facing, 5).above();
        BlockPos min = center.offset(-zoneRadius, -2, -zoneRadius);
        BlockPos max = center.offset(zoneRadius, 6, zoneRadius);
        int distance = Math.max(1, (int) Math.sqrt(player.blockPosition().distSqr(request.linkPos())));
        int timeLimitMinutes = Math.max(1, Config.P2P_LISTING_SUPPLY_TIMEOUT_MINUTES.get());
        // Produces "p2p_request_<requestId>_<uuid>_<tick>". UUID text uses hyphens, not
        // underscores, so p2pRequestIdFromContract reads just the digits before the first
        // underscore.
        String offerId = "p2p_request_%d_%s_%d".formatted(request.id(), player.getUUID(), player.serverLevel().getGameTime());
        ContractOffer receiptOffer = new ContractOffer(
                offerId,
                Component.literal(request.title()),
                request.itemId(),
                requestedAmount,
                reward,
                timeLimitMinutes,
                distance,
                3,
                request.remainingCount(),
                Math.max(1, request.pricePerPiece())
        );
        // The terminal position is stored as the contractor position, and the offer id also serves
        // as the demand id, so it groups only this one contract.
        DeliveryZonesSavedData.DeliveryZone zone = data.addContractZone(
                min,
                max,
                new DeliveryZonesSavedData.DeliveryContract(
                        player.getUUID(),
                        terminalPos,
                        offerId,
                        request.title(),
                        request.itemId(),
                        requestedAmount,
                        0,
                        reward,
                        timeLimitMinutes,
                        distance,
                        3,
                        player.serverLevel().getGameTime(),
                        offerId,
                        fulfillerAccountId
                )
        );
        String contractName = "%s #%s".formatted(request.title(), zone.id());
        ItemStack receipt = takeClipboardForReceipt(terminal);
        writeContractReceipt(receipt, contractName, receiptOffer, displayItemForTrade(request.itemId()), center, zone.id());
        returnReceiptToPlayer(player, receipt);
        sendAddDeliveryWaypoint(player, ClientboundContractWaypointPayload.WaypointKind.P2P_REQUEST, zone.id(), request.title(), center);
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.p2p_request.accepted",
                request.title(),
                requestedAmount,
                reward
        ));
        return true;
    }

    /**
     * Only the requester can cancel, and not while fulfilment contracts are open. The escrow
     * refund comes first; if it fails, the request stays so the escrow is not lost from the
     * records.
     */
    public static boolean cancelP2PRequest(ServerPlayer player, int requestId) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.P2PRequest request = data.p2pRequestById(requestId);
        if (request == null || !request.requester().equals(player.getUUID())) {
            return false;
        }
        if (p2pRequestInFlight(data, request.id()) > 0) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_request.cancel_in_flight"));
            return false;
        }
        if (request.escrowSpurs() > 0 && !DeliveryPayout.depositToAccount(request.requesterAccountId(), request.escrowSpurs())) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_request.refund_failed"));
            return false;
        }
        data.removeP2PRequest(requestId);
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.p2p_request.cancelled",
                request.title(),
                request.escrowSpurs()
        ));
        return true;
    }

    /**
     * Removing a link currently cancels only the P2P requests that deliver to it.
     */
    public static void cancelAllForLink(ServerLevel level, BlockPos linkPos) {
        cancelRequestsForLink(level, linkPos);
    }

    /**
     * Collects the matching requests into a separate list first, because each cancellation removes
     * the request from the saved data.
     */
    public static int cancelRequestsForLink(ServerLevel level, BlockPos linkPos) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        List<DeliveryZonesSavedData.P2PRequest> requestsToCancel = new ArrayList<>(
                data.p2pRequests().stream().filter(r -> r.linkPos().equals(linkPos)).toList()
        );
        int removed = 0;
        for (DeliveryZonesSavedData.P2PRequest request : requestsToCancel) {
            if (forceCancelP2PRequest(level, data, request)) {
                removed++;
            }
        }
        return removed;
    }

    public static boolean adminCancelP2PRequest(ServerLevel level, int requestId) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.P2PRequest request = data.p2pRequestById(requestId);
        // A missing id gives null, which forceCancelP2PRequest turns into false.
        return forceCancelP2PRequest(level, data, request);
    }

    public static int adminCancelAllP2PRequests(ServerLevel level) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        // Copies the list before the loop, because each cancellation removes entries from it.
        List<DeliveryZonesSavedData.P2PRequest> requests = List.copyOf(data.p2pRequests());
        int removed = 0;
        for (DeliveryZonesSavedData.P2PRequest request : requests) {
            if (forceCancelP2PRequest(level, data, request)) {
                removed++;
            }
        }
        return removed;
    }

    public static boolean adminCancelPlayerMarketListing(ServerLevel level, int listingId) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.PlayerMarketListing listing = data.playerMarketListingById(listingId);
        // A missing id gives null, which forceCancelPlayerMarketListing turns into false.
        return forceCancelPlayerMarketListing(level, data, listing);
    }

    public static int adminCancelAllPlayerMarketListings(ServerLevel level) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        // Copies the list before the loop, because each cancellation removes entries from it.
        List<DeliveryZonesSavedData.PlayerMarketListing> listings = List.copyOf(data.playerMarketListings());
        int removed = 0;
        for (DeliveryZonesSavedData.PlayerMarketListing listing : listings) {
            if (forceCancelPlayerMarketListing(level, data, listing)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Fulfilment contracts are removed with no payment to their holders. A failed escrow refund
     * leaves the request in place, and the requester is told only if the request was actually
     * removed.
     */
    private static boolean forceCancelP2PRequest(ServerLevel level, DeliveryZonesSavedData data, DeliveryZonesSavedData.P2PRequest request) {
        if (request == null) {
            return false;
        }
        // Contracts and their waypoints are removed before the refund is tried, so they are gone
        // even when the refund fails and the request stays.
        removeP2PRequestContracts(level, data, request.id());
        if (request.escrowSpurs() > 0 && !DeliveryPayout.depositToAccount(request.requesterAccountId(), request.escrowSpurs())) {
            return false;
        }
        boolean removed = data.removeP2PRequest(request.id());
        if (removed) {
            ServerPlayer requester = level.getServer().getPlayerList().getPlayer(request.requester());
            if (requester != null) {
                requester.sendSystemMessage(Component.translatable(
                        "createdeliveryrequired.p2p_request.auto_cancelled",
                        request.title(),
                        request.escrowSpurs()
                ));
            }
        }
        return removed;
    }

    /**
     * Collects the matching zones first, then clears each waypoint before removing its zone. The
     * count includes only zones the saved data actually removed.
     */
    private static int removeP2PRequestContracts(ServerLevel level, DeliveryZonesSavedData data, int requestId) {
        List<DeliveryZonesSavedData.DeliveryZone> zones = data.zones().stream()
                .filter(candidate -> candidate.contract() != null
                        && p2pRequestIdFromContract(candidate.contract().offerId()) == requestId)
                .toList();
        int removed = 0;
        for (DeliveryZonesSavedData.DeliveryZone zone : zones) {
            removeContractWaypoint(level, zone, zone.contract());
            if (data.removeZone(zone.id())) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Puts a listing's unsold stock back at its link and removes the listing. Fluid stock is
     * stored whole, and the amount stored is not checked. Items the link does not take, or all
     * items when no link block is there, are dropped at the link's block centre.
     */
    private static boolean forceCancelPlayerMarketListing(ServerLevel level, DeliveryZonesSavedData data, DeliveryZonesSavedData.PlayerMarketListing listing) {
        if (listing == null) {
            return false;
        }
        BlockPos linkPos = listing.marketPos();
        P2PLinkBlockEntity link = level.getBlockEntity(linkPos) instanceof P2PLinkBlockEntity be ? be : null;
        if (isFluidTradeId(listing.itemId())) {
            FluidStack fluidStack = fluidStackForBuckets(listing.itemId(), listing.remainingCount());
            if (!fluidStack.isEmpty() && link != null) {
                link.storeFluidSupply(fluidStack);
            }
        } else {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.itemId()));
            if (item != Items.AIR) {
                for (ItemStack stack : splitStacks(item, listing.remainingCount())) {
                    if (link != null) {
                        int stored = link.storeSupply(stack);
                        if (stored < stack.getCount()) {
                            Containers.dropItemStack(level, linkPos.getX() + 0.5D, linkPos.getY() + 0.5D, linkPos.getZ() + 0.5D,
                                    stack.copyWithCount(stack.getCount() - stored));
                        }
                    } else {
                        Containers.dropItemStack(level, linkPos.getX() + 0.5D, linkPos.getY() + 0.5D, linkPos.getZ() + 0.5D, stack);
                    }
                }
            }
        }
        boolean removed = data.removePlayerMarketListing(listing.id());
        if (removed) {
            ServerPlayer seller = level.getServer().getPlayerList().getPlayer(listing.seller());
            if (seller != null) {
                seller.sendSystemMessage(Component.translatable(
                        "createdeliveryrequired.market.player_listing_auto_cancelled",
                        listing.title()
                ));
            }
        }
        return removed;
    }

    /**
     * Closes a finished fulfilment contract. The zone and waypoint are removed first. If the
     * request no longer exists, the fulfiller is only told and the method still returns true.
     */
    public static boolean completeP2PRequestDelivery(ServerLevel level, DeliveryZonesSavedData.DeliveryZone zone, DeliveryZonesSavedData.DeliveryContract contract) {
        int requestId = p2pRequestIdFromContract(contract.offerId());
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.P2PRequest request = requestId > 0 ? data.p2pRequestById(requestId) : null;
        data.removeZone(zone.id());
        sendRemoveDeliveryWaypoint(
                level,
                contract.owner(),
                ClientboundContractWaypointPayload.WaypointKind.P2P_REQUEST,
                zone.id(),
                contract.title(),
                contractWaypointPos(zone)
        );
        if (request == null) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(contract.owner());
            if (owner != null) {
                owner.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_request.completed_missing", contract.title()));
            }
            return true;
        }

        // Delivery is capped by what the request still needs, and payout by the remaining escrow.
        // For example, a contract for 10 at 25 (250) against 200 of escrow pays 200.
        int delivered = Math.min(contract.requestedCount(), request.remainingCount());
        int payout = Math.min(contract.rewardSpurs(), request.escrowSpurs());
        boolean paidToTarget = payout > 0
                && contract.paymentAccountId() != null
                && DeliveryPayout.depositToAccount(contract.paymentAccountId(), payout);
        // Request progress and escrow are lowered even when the deposit fails; the paid flag only
        // decides which message the fulfiller gets.
        data.updateP2PRequestProgress(request.id(), request.remainingCount() - delivered, request.escrowSpurs() - payout);
        deliverToP2PLink(level, request, delivered);

        ServerPlayer fulfiller = level.getServer().getPlayerList().getPlayer(contract.owner());
        if (fulfiller != null) {
            fulfiller.sendSystemMessage(Component.translatable(paidToTarget
                            ? "createdeliveryrequired.p2p_request.completed"
                            : "createdeliveryrequired.p2p_request.completed_unpaid",
                    contract.title(),
                    delivered,
                    payout
            ));
        }
        ServerPlayer requester = level.getServer().getPlayerList().getPlayer(request.requester());
        if (requester != null) {
            requester.sendSystemMessage(Component.translatable(
                    "createdeliveryrequired.p2p_request.received",
                    contract.title(),
                    delivered
            ));
        }
        return true;
    }

    /**
     * Nothing happens for non-positive amounts, a missing link, or an unknown item. The part of an
     * item stack that storeSupply did not store is dropped above the link.
     */
    private static void deliverToP2PLink(ServerLevel level, DeliveryZonesSavedData.P2PRequest request, int delivered) {
        if (delivered <= 0) {
            return;
        }
        // The request's link position must still hold a P2P link block entity.
        if (!(level.getBlockEntity(request.linkPos()) instanceof P2PLinkBlockEntity link)) {
            return;
        }

        String itemId = request.itemId();
        if (isFluidTradeId(itemId)) {
            FluidStack fluidStack = fluidStackForBuckets(itemId, delivered);
            if (!fluidStack.isEmpty()) {
                link.storeFluidSupply(fluidStack);
            }
        } else {
            ResourceLocation itemLoc = ResourceLocation.tryParse(itemId);
            if (itemLoc == null) {
                return;
            }

            Item item = BuiltInRegistries.ITEM.get(itemLoc);
            if (item == Items.AIR) {
                return;
            }

            for (ItemStack stack : splitStacks(item, delivered)) {
                int stored = link.storeSupply(stack);
                if (stored < stack.getCount()) {
                    // Overflow drops at the link block's corner coordinates, one block up.
                    Containers.dropItemStack(level, request.linkPos().getX(), request.linkPos().getY() + 1.0, request.linkPos().getZ(), stack.copyWithCount(stack.getCount() - stored));
                }
            }
        }
    }

    /**
     * Reads the request id between the prefix and the next underscore, or to the end of the string
     * when no underscore follows. For example, "p2p_request_12" gives 12, and a non-P2P or
     * non-numeric id gives -1.
     */
    private static int p2pRequestIdFromContract(String offerId) {
        if (!isP2PRequestContract(offerId)) {
            return -1;
        }
        int start = "p2p_request_".length();
        int end = offerId.indexOf('_', start);
        String requestId = end <= start ? offerId.substring(start) : offerId.substring(start, end);
        if (requestId.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(requestId);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Turns a finished supply contract into a live listing whose total and remaining counts are
     * both the delivered contract size. The stored reward becomes the price per piece, floored at
     * 1, and the contract position, which is the link, becomes the listing position.
     */
    public static boolean completePlayerMarketSupply(
            ServerLevel level,
            DeliveryZonesSavedData.DeliveryZone zone,
            DeliveryZonesSavedData.DeliveryContract contract
    ) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        data.addPlayerMarketListing(new DeliveryZonesSavedData.PlayerMarketListing(
                0,
                contract.owner(),
                playerName(level, contract.owner()),
                contract.contractorPos(),
                contract.requestedItemId(),
                contract.title(),
                contract.requestedCount(),
                contract.requestedCount(),
                Math.max(1, contract.rewardSpurs()),
                contract.paymentAccountId(),
                level.getGameTime()
        ));
        data.removeZone(zone.id());
        sendRemoveDeliveryWaypoint(
                level,
                contract.owner(),
                ClientboundContractWaypointPayload.WaypointKind.PLAYER_MARKET_SUPPLY,
                zone.id(),
                contract.title(),
                contractWaypointPos(zone)
        );
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(contract.owner());
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable(
                    "createdeliveryrequired.market.player_listing_live",
                    contract.title(),
                    contract.requestedCount()
            ));
        }
        return true;
    }

    /**
     * The steps run in this order: spawn the pickup, charge the buyer, then pay the seller. If
     * either payment step fails, the spawned sub-level is removed before returning, and a buyer
     * charged for a seller payment that failed is refunded. The listing's
     * remaining count is lowered only after the order has been recorded.
     */
    public static boolean buyPlayerMarketListing(ServerPlayer player, BlockPos marketPos, int listingId, int amount) {
        // Reads the card before the clipboard, so a buyer missing both sees the card message.
        if (!(player.level().getBlockEntity(marketPos) instanceof ContractorBlockEntity market)) {
            return false;
        }
        ItemStack bankCard = market.bankCard();
        if (bankCard.isEmpty()) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.bank_card_required"));
            return false;
        }

        ItemStack clipboard = market.clipboard();
        if (!ContractorMenu.isBlankClipboard(clipboard)) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.clipboard_required"));
            return false;
        }

        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.PlayerMarketListing listing = data.playerMarketListingById(listingId);
        if (listing == null || listing.remainingCount() <= 0) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_unavailable"));
            return false;
        }

        // The amount is capped by the listing's stock and the trade's payload limit, and the price
        // is the per-piece price times that amount, capped at Integer.MAX_VALUE.
        int requestedAmount = Math.clamp(amount, 1, Math.min(listing.remainingCount(), maxMarketPayloadForTrade(listing.itemId())));
        int price = (int) Math.min(Integer.MAX_VALUE, (long) Math.max(1, listing.pricePerPiece()) * requestedAmount);
        OptionalInt balance = NumismaticsBankAccess.balance(bankCard);
        if (balance.isPresent() && balance.getAsInt() < price) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.insufficient_funds", price));
            return false;
        }

        // Pickup distance comes from its own config value, not from the listing.
        int distance = Math.max(1, Config.P2P_LISTING_PICKUP_DISTANCE_BLOCKS.get());
        BlockPos pickupCenter = randomSurfaceDestination(
                player.serverLevel(),
                player.getRandom(),
                player.blockPosition(),
                distance
        );
        MarketPickupSpawner.PickupPlacement pickup;
        try {
            if (isFluidTradeId(listing.itemId())) {
                FluidStack fluidStack = fluidStackFromTradeId(listing.itemId(), FluidType.BUCKET_VOLUME);
                if (fluidStack.isEmpty()) {
                    player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
                    return false;
                }
                pickup = MarketPickupSpawner.spawnFluid(player.serverLevel(), pickupCenter, listing.title(), fluidStack, requestedAmount);
            } else {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.itemId()));
                if (item == Items.AIR) {
                    player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
                    return false;
                }
                pickup = MarketPickupSpawner.spawn(player.serverLevel(), pickupCenter, listing.title(), item, requestedAmount);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.spawn_failed"));
            return false;
        }

        if (!NumismaticsBankAccess.deduct(bankCard, price)) {
            removeMarketPickupSubLevel(player.serverLevel(), pickup.subLevelId());
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.insufficient_funds", price));
            return false;
        }
        // If paying the seller fails, the price is deposited back to the buyer's card account and
        // the pickup is removed.
        if (!DeliveryPayout.depositToAccount(listing.sellerAccountId(), price)) {
            DeliveryPayout.depositToAccount(NumismaticsBankAccess.accountId(bankCard), price);
            removeMarketPickupSubLevel(player.serverLevel(), pickup.subLevelId());
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_payment_failed"));
            return false;
        }

        DeliveryZonesSavedData.DeliveryZone zone = data.addZone(pickup.zoneMin(), pickup.zoneMax());
        DeliveryZonesSavedData.MarketOrder order = data.addMarketOrder(new DeliveryZonesSavedData.MarketOrder(
                0,
                player.getUUID(),
                marketPos,
                "player_market_listing_" + listing.id(),
                listing.title(),
                listing.itemId(),
                requestedAmount,
                price,
                Config.MARKET_OFFER_REFRESH_MINUTES.get(),
                player.serverLevel().getGameTime(),
                zone.id(),
                pickup.pickupPos(),
                pickup.subLevelId()
        ));
        data.updatePlayerMarketListingRemaining(listing.id(), listing.remainingCount() - requestedAmount);

        ContractOffer receiptOffer = new ContractOffer(
                "player_market_listing_" + listing.id(),
                Component.literal(listing.title()),
                listing.itemId(),
                requestedAmount,
                price,
                Config.MARKET_OFFER_REFRESH_MINUTES.get(),
                distance,
                3,
                requestedAmount,
                Math.max(1, listing.pricePerPiece())
        );
        String orderName = "%s #%s".formatted(listing.title(), order.id());
        ItemStack receipt = takeClipboardForReceipt(market);
        writeMarketReceipt(receipt, orderName, receiptOffer, pickup.pickupPos(), zone.id());
        returnReceiptToPlayer(player, receipt);
        sendAddDeliveryWaypoint(player, ClientboundContractWaypointPayload.WaypointKind.P2P_PICKUP, order.id(), listing.title(), pickup.pickupPos());
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.market.player_listing_bought",
                listing.title(),
                requestedAmount,
                price
        ));
        return true;
    }

    /**
     * Returns the stock to the link recorded on the listing; false when the listing does not
     * exist.
     */
    public static boolean cancelPlayerMarketListing(ServerPlayer player, int listingId) {
        DeliveryZonesSavedData.PlayerMarketListing listing = DeliveryZonesSavedData.get(player.serverLevel()).playerMarketListingById(listingId);
        return listing != null && cancelPlayerMarketListing(player, listingId, listing.marketPos());
    }

    /**
     * The return link must exist and belong to the caller. Fluids are counted back in whole
     * buckets. If the link cannot take the full remainder, what it took is drained back and the
     * method stops with link_full before removing the listing. Items that do not fit in the link go to the player's inventory
     * instead, and the message reports only what the link stored.
     */
    public static boolean cancelPlayerMarketListing(ServerPlayer player, int listingId, BlockPos returnLinkPos) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        DeliveryZonesSavedData.PlayerMarketListing listing = data.playerMarketListingById(listingId);
        if (listing == null || !listing.seller().equals(player.getUUID())) {
            return false;
        }

        // The return position must hold a P2P link whose owner is the caller, so stock cannot be
        // sent to another player's link.
        if (!(player.serverLevel().getBlockEntity(returnLinkPos) instanceof P2PLinkBlockEntity link) || link.owner() == null || !link.owner().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_cancel_link_missing"));
            return false;
        }

        int returned = 0;
        if (isFluidTradeId(listing.itemId())) {
            FluidStack fluidStack = fluidStackForBuckets(listing.itemId(), listing.remainingCount());
            if (fluidStack.isEmpty()) {
                return false;
            }
            int stored = link.storeFluidSupply(fluidStack);
            // Stored fluid units are converted to whole buckets by integer division, so a partial
            // bucket counts as not returned.
            returned = stored / FluidType.BUCKET_VOLUME;
            if (returned < listing.remainingCount()) {
                // What the link took is drained back out, since the listing keeps all of it.
                link.extractionFluidHandler().drain(fluidStack.copyWithAmount(stored), IFluidHandler.FluidAction.EXECUTE);
                player.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_cancel_link_full"));
                return false;
            }
        } else {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.itemId()));
            if (item == Items.AIR) {
                return false;
            }
            for (ItemStack stack : splitStacks(item, listing.remainingCount())) {
                // Adds up how many items the link accepted, one stack at a time.
                returned += link.storeSupply(stack);
            }
            if (returned < listing.remainingCount()) {
                // Whatever the link did not accept goes into the player's inventory.
                for (ItemStack stack : splitStacks(item, listing.remainingCount() - returned)) {
                    player.getInventory().placeItemBackInInventory(stack);
                }
            }
        }
        data.removePlayerMarketListing(listingId);
        player.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.market.player_listing_cancelled_to_link",
                listing.title(),
                returned,
                link.linkName()
        ));
        return true;
    }

    /**
     * Test helper that creates a request at the player's first owned link. It records escrow of
     * amount times price without charging any card, and stores the player's UUID in the account
     * field.
     */
    public static boolean debugCreateP2PRequest(ServerPlayer requester, String itemId, int amount, int pricePerPiece) {
        if (!isValidTrade(itemId) || amount < 1 || pricePerPiece < 1) {
            return false;
        }
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(requester.serverLevel());
        DeliveryZonesSavedData.P2PLink link = data.p2pLinksFor(requester.getUUID()).stream().findFirst().orElse(null);
        if (link == null) {
            requester.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.required"));
            return false;
        }
        Component tradeName = tradeName(itemId);
        String title = Component.translatable("createdeliveryrequired.p2p_request.title", tradeName).getString();
        int escrow = (int) Math.min(Integer.MAX_VALUE, (long) amount * pricePerPiece);
        data.addP2PRequest(new DeliveryZonesSavedData.P2PRequest(
                0,
                requester.getUUID(),
                requester.getGameProfile().getName(),
                link.pos(),
                link.name(),
                itemId,
                title,
                amount,
                amount,
                pricePerPiece,
                requester.getUUID(),
                escrow,
                requester.serverLevel().getGameTime()
        ));
        requester.sendSystemMessage(Component.translatable(
                "createdeliveryrequired.p2p_request.created",
                amount,
                tradeName,
                pricePerPiece,
                link.name()
        ));
        return true;
    }

    /**
     * Test helper that creates a listing at the player's first owned link without taking any goods
     * from the player.
     */
    public static boolean debugCreatePlayerMarketListing(ServerPlayer seller, String itemId, int amount, int pricePerPiece) {
        if (!isValidTrade(itemId) || amount < 1 || pricePerPiece < 1) {
            return false;
        }
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(seller.serverLevel());
        DeliveryZonesSavedData.P2PLink link = data.p2pLinksFor(seller.getUUID()).stream().findFirst().orElse(null);
        if (link == null) {
            seller.sendSystemMessage(Component.translatable("createdeliveryrequired.p2p_link.required"));
            return false;
        }
        Component tradeName = tradeName(itemId);
        String title = Component.translatable("createdeliveryrequired.market.player_listing_title", tradeName).getString();
        data.addPlayerMarketListing(new DeliveryZonesSavedData.PlayerMarketListing(
                0,
                seller.getUUID(),
                seller.getGameProfile().getName(),
                link.pos(),
                itemId,
                title,
                amount,
                amount,
                pricePerPiece,
                seller.getUUID(),
                seller.serverLevel().getGameTime()
        ));
        seller.sendSystemMessage(Component.translatable("createdeliveryrequired.market.player_listing_live", title, amount));
        return true;
    }

    /**
     * Uses the online player's name, or the UUID text when that player is offline.
     */
    private static String playerName(ServerLevel level, UUID playerId) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        return player == null ? playerId.toString() : player.getGameProfile().getName();
    }

    /**
     * A fluid trade is valid when it resolves to a non-empty stack; an item trade is valid when
     * its id parses and resolves to a registered item other than air.
     */
    private static boolean isValidTrade(String itemId) {
        if (isFluidTradeId(itemId)) {
            return !fluidStackFromTradeId(itemId, FluidType.BUCKET_VOLUME).isEmpty();
        }
        ResourceLocation itemLocation = ResourceLocation.tryParse(itemId);
        return itemLocation != null && BuiltInRegistries.ITEM.get(itemLocation) != Items.AIR;
    }

    /**
     * Splits a count into stacks of the item's default maximum size. For example, 150 of a
     * 64-stack item gives 64, 64 and 22, and zero or a negative count gives an empty list.
     */
    private static List<ItemStack> splitStacks(Item item, int count) {
        List<ItemStack> stacks = new ArrayList<>();
        int remaining = Math.max(0, count);
        while (remaining > 0) {
            int stackSize = Math.min(remaining, item.getDefaultMaxStackSize());
            stacks.add(new ItemStack(item, stackSize));
            remaining -= stackSize;
        }
        return stacks;
    }

    /**
     * Potions always show the potion item. Other fluids show a bucket, a block item or a barrier.
     * An unparsable item id shows a barrier, while an unregistered but valid id resolves to air,
     * which callers then check for.
     */
    private static Item displayItemForTrade(String tradeId) {
        if (isFluidTradeId(tradeId)) {
            if (isPotionFluidTradeId(tradeId)) {
                return Items.POTION;
            }
            return displayItemForFluid(fluidFromTradeId(tradeId));
        }
        ResourceLocation itemLocation = ResourceLocation.tryParse(tradeId);
        return itemLocation == null ? Items.BARRIER : BuiltInRegistries.ITEM.get(itemLocation);
    }

    /**
     * Prefers the fluid's bucket. Otherwise it scans every registered block for one whose default
     * state holds this fluid and has an item form, falling back to a barrier; the scan runs on
     * each call.
     */
    private static Item displayItemForFluid(Fluid fluid) {
        if (fluid == Fluids.EMPTY) {
            return Items.BARRIER;
        }
        if (fluid.getBucket() != Items.AIR) {
            return fluid.getBucket();
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.defaultBlockState().getFluidState().getType() == fluid && block.asItem() != Items.AIR) {
                return block.asItem();
            }
        }
        return Items.BARRIER;
    }

    /**
     * Menu row for one active contract or market order. remainingSeconds is -1 when there is no
     * limit, and offerIndex is -1 when the id matches no known offer.
     */
    public record ActiveContract(
            int zoneId,
            int offerIndex,
            int requestedCount,
            int deliveredCount,
            int rewardSpurs,
            int remainingSeconds,
            int timeLimitSeconds,
            int rating
    ) {
    }

    /**
     * Same row as ActiveContract with the offer id, title and requested item id added.
     */
    public record ActiveContractSnapshot(
            int zoneId,
            int offerIndex,
            String offerId,
            String title,
            String requestedItemId,
            int requestedCount,
            int deliveredCount,
            int rewardSpurs,
            int remainingSeconds,
            int timeLimitSeconds,
            int rating
    ) {
    }

    /**
     * Mirrors ContractOffer's ten-argument constructor field by field, and from and toOffer copy
     * every field in the same order, so any field added to ContractOffer has to be added in all
     * three places.
     */
    public record SyncedOffer(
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
        public static SyncedOffer from(ContractOffer offer) {
            return new SyncedOffer(
                    offer.id(),
                    offer.title(),
                    offer.requestedItemId(),
                    offer.requestedCount(),
                    offer.rewardSpurs(),
                    offer.timeLimitMinutes(),
                    offer.deliveryDistanceBlocks(),
                    offer.rating(),
                    offer.demand(),
                    offer.pricePerPiece()
            );
        }

        public ContractOffer toOffer() {
            return new ContractOffer(
                    id,
                    title,
                    requestedItemId,
                    requestedCount,
                    rewardSpurs,
                    timeLimitMinutes,
                    deliveryDistanceBlocks,
                    rating,
                    demand,
                    pricePerPiece
            );
        }
    }

    /**
     * Display row for a player listing; ownedByViewer compares the seller with the viewing player.
     */
    public record PlayerMarketListingView(
            int id,
            String sellerName,
            String linkName,
            BlockPos linkPos,
            String itemId,
            String title,
            int totalCount,
            int remainingCount,
            int pricePerPiece,
            boolean ownedByViewer
    ) {
    }

    /**
     * Display row for a P2P link: its name, the owner's name and its position.
     */
    public record P2PLinkView(
            String name,
            String ownerName,
            BlockPos pos
    ) {
    }

    /**
     * Display row for a P2P request; remainingCount holds the available amount after subtracting
     * in-flight deliveries.
     */
    public record P2PRequestView(
            int id,
            String requesterName,
            String linkName,
            BlockPos linkPos,
            String itemId,
            String title,
            int totalCount,
            int remainingCount,
            int pricePerPiece,
            boolean ownedByViewer
    ) {
    }

    /**
     * Reason passed to closeMarketOrderForZone. Each reason carries the message key sent to the
     * order owner; EXPIRED and ADMIN_REMOVED also delete the pickup, while every other reason only
     * clears its markers.
     */
    public enum MarketOrderCloseReason {
        PICKED_UP("createdeliveryrequired.market.pickup_claimed"),
        LEFT_ZONE("createdeliveryrequired.market.pickup_left_zone"),
        DESTROYED("createdeliveryrequired.market.pickup_destroyed"),
        ADMIN_REMOVED("createdeliveryrequired.market.pickup_admin_removed"),
        EXPIRED("createdeliveryrequired.market.pickup_expired");

        private final String translationKey;

        MarketOrderCloseReason(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }
}
