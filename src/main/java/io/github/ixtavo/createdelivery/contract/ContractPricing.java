/*
 * Holds two price maps, contract and market, loaded on first use from a JSON file in the config
 * folder that has a "contract" object and a "market" object. Every public method that touches the
 * maps is synchronized on the class and reaches them through prices(), which loads them if that
 * has not happened yet. Every change is written back by rewriting the whole file. Item stacks are
 * first turned into trade ids by tradeId, then stored raw prices are multiplied by the configured
 * multiplier in scaled, and priced multiplies that unit value by an offer's count to set its
 * reward.
 */
package io.github.ixtavo.createdelivery.contract;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.CreateDeliveryRequired;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The contract and market price lists, keyed by trade id and stored in the config folder. Stored
 * prices are raw; unit values apply the configured multipliers. Ids are kept sorted, so
 * pricedItems has a stable order for the seeded offer draws.
 */
public final class ContractPricing {
    private static final String PRICE_FILE = "createdeliveryrequired-prices.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null means not loaded yet. Every path that assigns this map also assigns marketPrices, so
     * prices() checks only this one.
     */
    private static Map<String, Integer> contractPrices;
    private static Map<String, Integer> marketPrices;

    /**
     * unitPrice is already scaled by the multiplier; it is not the stored raw price.
     */
    public record PricedItem(String itemId, int unitPrice) {
    }

    private ContractPricing() {
    }

    /**
     * Rereads the file and discards the in-memory maps; a missing file is recreated with the
     * defaults.
     */
    public static synchronized void reload() {
        load();
    }

    /**
     * The defaults are the unit prices (reward / count) of ContractBoard's static tables. An item
     * listed twice keeps its first price.
     */
    public static synchronized void resetToDefaults() {
        // Integer division gives the unit price, never below 1: a reward of 64 for 16 items gives
        // 4, and a reward of 5 for 10 items gives 0, which is raised to 1.
        contractPrices = defaults(ContractBoard.PLACEHOLDER_OFFERS);
        marketPrices = defaults(ContractBoard.MARKET_OFFERS);
        save();
    }

    public static synchronized OptionalInt unitContractValue(String tradeId) {
        return unitValue(tradeId, false);
    }

    /**
     * Not synchronized itself, but the lookup it delegates to is.
     */
    public static OptionalInt unitContractValue(@Nullable Level level, ItemStack stack) {
        return unitContractValue(tradeId(stack));
    }

    public static synchronized OptionalInt unitMarketValue(String tradeId) {
        return unitValue(tradeId, true);
    }

    public static OptionalInt unitMarketValue(@Nullable Level level, ItemStack stack) {
        return unitMarketValue(tradeId(stack));
    }

    /**
     * Unpriced ids return the offer unchanged; priced ones get a reward of unit value times count.
     */
    public static ContractOffer pricedContractOffer(@Nullable Level level, ContractOffer offer) {
        return priced(offer, unitContractValue(offer.requestedItemId()));
    }

    public static ContractOffer pricedMarketOffer(@Nullable Level level, ContractOffer offer) {
        return priced(offer, unitMarketValue(offer.requestedItemId()));
    }

    /**
     * The maps are TreeMaps, so entries come out sorted by id, each with its scaled price.
     */
    public static synchronized List<PricedItem> pricedItems(boolean market) {
        List<PricedItem> items = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : prices(market).entrySet()) {
            items.add(new PricedItem(entry.getKey(), scaled(entry.getValue(), market)));
        }
        return items;
    }

    public static synchronized Map<String, Integer> rawPrices(boolean market) {
        // The copy keeps the sorted order and shields the live map from callers.
        return new LinkedHashMap<>(prices(market));
    }

    /**
     * A price of 0 or less means the id is not priced, so it removes the entry.
     */
    public static synchronized void setPrice(String tradeId, int price, boolean market) {
        // Zero or negative prices go through removePrice, so the map never holds a non-positive
        // value.
        if (price <= 0) {
            removePrice(tradeId, market);
            return;
        }
        // Replaces any existing price, and each call rewrites the whole file.
        prices(market).put(tradeId, price);
        save();
    }

    public static synchronized void removePrice(String tradeId, boolean market) {
        // The file is rewritten only when an entry was actually removed.
        if (prices(market).remove(tradeId) != null) {
            save();
        }
    }

    private static OptionalInt unitValue(String tradeId, boolean market) {
        // A null id gives empty without touching the map.
        Integer raw = tradeId == null ? null : prices(market).get(tradeId);
        return raw == null ? OptionalInt.empty() : OptionalInt.of(scaled(raw, market));
    }

    private static int scaled(int raw, boolean market) {
        double multiplier = market ? Config.MARKET_PRICE_MULTIPLIER.get() : Config.CONTRACT_PRICE_MULTIPLIER.get();
        // A raw price of 10 with a multiplier of 1.5 gives 15, and a raw price of 3 with a
        // multiplier of 0.5 rounds 1.5 up to 2. Math.round returns a long, which is capped at
        // Integer.MAX_VALUE before the cast.
        return (int) Math.min(Integer.MAX_VALUE, Math.round(raw * multiplier));
    }

    private static ContractOffer priced(ContractOffer offer, OptionalInt unit) {
        if (unit.isEmpty()) {
            return offer;
        }
        // The product is taken as a long so large counts cannot overflow before the cap, and a
        // count below 1 counts as 1. A unit value of 15 for 4 items gives a reward of 60.
        long reward = (long) unit.getAsInt() * Math.max(1, offer.requestedCount());
        return offer.withRewardSpurs((int) Math.min(Integer.MAX_VALUE, reward));
    }

    private static Map<String, Integer> prices(boolean market) {
        if (contractPrices == null) {
            // Callers already hold the class lock, since only synchronized methods reach this.
            load();
        }
        return market ? marketPrices : contractPrices;
    }

    private static Map<String, Integer> defaults(List<ContractOffer> table) {
        Map<String, Integer> prices = new TreeMap<>();
        for (ContractOffer offer : table) {
            // putIfAbsent keeps the first offer's price for a repeated id, and the TreeMap keeps
            // ids sorted.
            prices.putIfAbsent(offer.requestedItemId(), Math.max(1, offer.rewardSpurs() / Math.max(1, offer.requestedCount())));
        }
        return prices;
    }

    private static Path priceFile() {
        return FMLPaths.CONFIGDIR.get().resolve(PRICE_FILE);
    }

    /**
     * A missing file is created with the defaults. An unreadable one is left alone and the
     * defaults are used until it is fixed and reloaded.
     */
    private static void load() {
        Path file = priceFile();
        // resetToDefaults also saves, so this call creates the file.
        if (!Files.exists(file)) {
            resetToDefaults();
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            // A null root, as Gson returns for an empty file, leaves both maps empty rather than
            // filled with the defaults.
            Map<String, Map<String, Integer>> root = GSON.fromJson(reader, new TypeToken<Map<String, Map<String, Integer>>>() { }.getType());
            contractPrices = positive(root == null ? null : root.get("contract"));
            marketPrices = positive(root == null ? null : root.get("market"));
        } catch (IOException | RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to read price list {}, using defaults", file, exception);
            contractPrices = defaults(ContractBoard.PLACEHOLDER_OFFERS);
            marketPrices = defaults(ContractBoard.MARKET_OFFERS);
        }
    }

    private static Map<String, Integer> positive(@Nullable Map<String, Integer> prices) {
        // Entries with null ids, null prices or prices of zero or less are dropped, and the result
        // is a sorted TreeMap.
        Map<String, Integer> result = new TreeMap<>();
        if (prices != null) {
            prices.forEach((id, price) -> {
                if (id != null && price != null && price > 0) {
                    result.put(id, price);
                }
            });
        }
        return result;
    }

    private static void save() {
        Path file = priceFile();
        Map<String, Map<String, Integer>> root = new LinkedHashMap<>();
        // The LinkedHashMap writes "contract" before "market", the keys that load() reads.
        root.put("contract", contractPrices);
        root.put("market", marketPrices);
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(root, writer);
        } catch (IOException exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to save price list {}", file, exception);
        }
    }

    /**
     * Identifies a stack like the admin screen does: a potion by its potion id, a fluid bucket or
     * fluid block item by its source fluid, anything else by its item id.
     */
    private static String tradeId(ItemStack stack) {
        Item item = stack.getItem();
        // A potion with no potion id skips this return and is identified by the fluid and item
        // checks below.
        if (item == Items.POTION || item == Items.SPLASH_POTION || item == Items.LINGERING_POTION) {
            var potion = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion()
                    .flatMap(Holder::unwrapKey);
            if (potion.isPresent()) {
                return ContractBoard.potionFluidTradeId(potion.get().location());
            }
        }
        // A block item whose default block state holds a fluid is traded as that fluid.
        Fluid fluid = item instanceof BlockItem blockItem
                ? blockItem.getBlock().defaultBlockState().getFluidState().getType()
                : Fluids.EMPTY;
        if (fluid == Fluids.EMPTY) {
            // Otherwise the fluid registry is scanned for the fluid whose bucket is this item.
            for (Fluid candidate : BuiltInRegistries.FLUID) {
                if (candidate != Fluids.EMPTY && candidate.getBucket() == item) {
                    fluid = candidate;
                    break;
                }
            }
        }
        // Flowing variants collapse to their source, so both forms share one trade id.
        if (fluid instanceof FlowingFluid flowing) {
            fluid = flowing.getSource();
        }
        // Falls back to the item's registry id as a string.
        return fluid != Fluids.EMPTY
                ? ContractBoard.fluidTradeId(BuiltInRegistries.FLUID.getKey(fluid))
                : BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
