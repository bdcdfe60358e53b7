/*
 * Builds the /cadr administration command tree and carries out each command against the current
 * dimension's DeliveryZonesSavedData. Handlers either read that data directly or hand removals,
 * payouts and P2P cancellations to ContractBoard. register attaches the tree to the dispatcher;
 * root assembles the zone, pickup, contract, admin and debug branches and splices in the subtrees
 * built by p2pCommands and configCommands. Each handler reports through the command source and
 * returns an int that Brigadier takes as the command result: a count shown or removed, an id, or 0
 * on failure. The debug spawners resolve a trade string into a TradeTarget and check its size,
 * then add a zone plus a contract or market order and send the player a waypoint packet.
 */
package io.github.ixtavo.createdelivery.delivery;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.contract.ContractRank;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;
import io.github.ixtavo.createdelivery.network.ClientboundContractWaypointPayload;

import java.util.Comparator;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Static-only holder for the command tree and its handlers. The private constructor stops
 * instances. No handler keeps state between calls: every command fetches the saved data of the
 * level it runs in.
 */
public final class DeliveryZoneCommands {
    private DeliveryZoneCommands() {}

    /**
     * Registers the whole tree under the single literal cadr, so every subcommand below shares the
     * root's permission check.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(root("cadr"));
    }

    /**
     * Assembles the full tree. Because requires sits on the root literal, a source below
     * permission level 3 can run no branch at all. Integer arguments carry their own bounds, which
     * Brigadier checks before a handler runs. Zone and order ids start at 1, rank runs from 1 to
     * ContractRank.RANK_COUNT, debug timeMinutes runs from 1 to 1440, and radius runs from 1 to
     * 64, with 4 used when radius is left out. Trade strings use StringArgumentType.string(),
     * whose unquoted form rejects colons, so a namespaced id has to be quoted, for example
     * "fluid:minecraft:water".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        // Where a literal such as fluid, potion or no-cargo sits beside an argument at the same
        // level, Brigadier takes the literal when the input matches it. A trade string spelled
        // fluid or potion therefore goes to those branches, not to the generic trade argument.
        // contracts expire and admin expire run the same handler, as do admin clear p2p and p2p
        // clear all. Branches that default to the caller, such as rank get without a player or any
        // spawner, call getPlayerOrException and so fail when the source is not a player.
        return Commands.literal(name)
                .requires(source -> source.hasPermission(3))
                .then(Commands.literal("zones")
                        .then(Commands.literal("list")
                                .executes(context -> listZones(context.getSource())))
                        .then(Commands.literal("show")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> showZone(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> deleteZone(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("clear")
                                .executes(context -> clearZones(context.getSource()))))
                .then(Commands.literal("pickups")
                        .then(Commands.literal("list")
                                .executes(context -> listPickups(context.getSource())))
                        .then(Commands.literal("clear")
                                .executes(context -> clearPickups(context.getSource()))))
                .then(Commands.literal("contracts")
                        .then(Commands.literal("list")
                                .executes(context -> listContracts(context.getSource())))
                        .then(Commands.literal("clear")
                                .executes(context -> clearContracts(context.getSource())))
                        .then(Commands.literal("expire")
                                .executes(context -> expireDeliveries(context.getSource()))))
                .then(p2pCommands())
                .then(Commands.literal("admin")
                        .then(Commands.literal("expire")
                                .executes(context -> expireDeliveries(context.getSource())))
                        .then(Commands.literal("prices")
                                .then(Commands.literal("reload")
                                        .executes(context -> reloadPrices(context.getSource())))
                                .then(Commands.literal("reset")
                                        .executes(context -> warnResetPrices(context.getSource()))
                                        .then(Commands.literal("confirm")
                                                .executes(context -> resetPrices(context.getSource())))))
                        .then(configCommands())
                        .then(Commands.literal("rank")
                                .then(Commands.literal("get")
                                        .executes(context -> showRank(context.getSource(), context.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> showRank(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("rank", IntegerArgumentType.integer(1, ContractRank.RANK_COUNT))
                                                        .executes(context -> setRank(
                                                                context.getSource(),
                                                                EntityArgument.getPlayer(context, "player"),
                                                                IntegerArgumentType.getInteger(context, "rank"))))))
                                .then(Commands.literal("add")
                                        .then(Commands.literal("xp")
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .then(Commands.argument("xp", IntegerArgumentType.integer(0))
                                                                .executes(context -> addRankXp(
                                                                        context.getSource(),
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        IntegerArgumentType.getInteger(context, "xp")))))))
                                .then(Commands.literal("reset")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> resetRank(context.getSource(), EntityArgument.getPlayer(context, "player")))))
                                .then(Commands.literal("debug")
                                        .then(Commands.literal("xp")
                                                .then(Commands.argument("rating", IntegerArgumentType.integer(ContractRank.MIN_RATING, ContractRank.MAX_RATING))
                                                        .then(Commands.argument("distance", IntegerArgumentType.integer(0))
                                                                .then(Commands.argument("remainingSeconds", IntegerArgumentType.integer(0))
                                                                        .then(Commands.argument("items", IntegerArgumentType.integer(0))
                                                                                .executes(context -> debugRankXp(
                                                                                        context.getSource(),
                                                                                        IntegerArgumentType.getInteger(context, "rating"),
                                                                                        IntegerArgumentType.getInteger(context, "distance"),
                                                                                        IntegerArgumentType.getInteger(context, "remainingSeconds"),
                                                                                        IntegerArgumentType.getInteger(context, "items"))))))))))
                        .then(Commands.literal("clear")
                                .then(Commands.literal("p2p")
                                        .executes(context -> clearP2PData(context.getSource())))
                                .then(Commands.literal("all")
                                        .executes(context -> clearAllDeliveryData(context.getSource())))))
                .then(Commands.literal("debug")
                        .then(Commands.literal("info")
                                .executes(context -> debugInfo(context.getSource())))
                        .then(Commands.literal("prices")
                                .then(Commands.literal("check")
                                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                                .executes(context -> debugPriceCheck(
                                                        context.getSource(),
                                                        ResourceLocationArgument.getId(context, "item"))))))
                        .then(Commands.literal("fluids")
                                .then(Commands.literal("list")
                                        .executes(context -> listDebugFluids(context.getSource(), ""))
                                        .then(Commands.argument("filter", StringArgumentType.string())
                                                .executes(context -> listDebugFluids(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "filter"))))))
                        .then(Commands.literal("potions")
                                .then(Commands.literal("list")
                                        .executes(context -> listDebugPotions(context.getSource(), ""))
                                        .then(Commands.argument("filter", StringArgumentType.string())
                                                .executes(context -> listDebugPotions(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "filter"))))))
                        .then(Commands.literal("p2p")
                                .then(Commands.literal("request")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("trade", StringArgumentType.string())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("price", IntegerArgumentType.integer(1))
                                                                        .executes(context -> debugCreateP2PRequest(
                                                                                context.getSource(),
                                                                                EntityArgument.getPlayer(context, "player"),
                                                                                StringArgumentType.getString(context, "trade"),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                IntegerArgumentType.getInteger(context, "price"))))))))
                                .then(Commands.literal("listing")
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .then(Commands.argument("trade", StringArgumentType.string())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("price", IntegerArgumentType.integer(1))
                                                                        .executes(context -> debugCreateP2PListing(
                                                                                context.getSource(),
                                                                                EntityArgument.getPlayer(context, "player"),
                                                                                StringArgumentType.getString(context, "trade"),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                IntegerArgumentType.getInteger(context, "price")))))))))
                        .then(Commands.literal("spawn")
                                .then(Commands.literal("contract")
                                        .then(Commands.literal("fluid")
                                                .then(Commands.argument("fluid", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("reward", IntegerArgumentType.integer(1))
                                                                        .then(Commands.argument("timeMinutes", IntegerArgumentType.integer(1, 1440))
                                                                                .executes(context -> spawnDebugContract(
                                                                                        context.getSource(),
                                                                                        context.getSource().getPlayerOrException(),
                                                                                        ContractBoard.fluidTradeId(ResourceLocationArgument.getId(context, "fluid")),
                                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                                        IntegerArgumentType.getInteger(context, "reward"),
                                                                                        IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                        4))
                                                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                                                                        .executes(context -> spawnDebugContract(
                                                                                                context.getSource(),
                                                                                                context.getSource().getPlayerOrException(),
                                                                                                ContractBoard.fluidTradeId(ResourceLocationArgument.getId(context, "fluid")),
                                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                                IntegerArgumentType.getInteger(context, "reward"),
                                                                                                IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                                IntegerArgumentType.getInteger(context, "radius")))))))))
                                        .then(Commands.literal("potion")
                                                .then(Commands.argument("potion", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("reward", IntegerArgumentType.integer(1))
                                                                        .then(Commands.argument("timeMinutes", IntegerArgumentType.integer(1, 1440))
                                                                                .executes(context -> spawnDebugContract(
                                                                                        context.getSource(),
                                                                                        context.getSource().getPlayerOrException(),
                                                                                        ContractBoard.potionFluidTradeId(ResourceLocationArgument.getId(context, "potion")),
                                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                                        IntegerArgumentType.getInteger(context, "reward"),
                                                                                        IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                        4))
                                                                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                                                                        .executes(context -> spawnDebugContract(
                                                                                                context.getSource(),
                                                                                                context.getSource().getPlayerOrException(),
                                                                                                ContractBoard.potionFluidTradeId(ResourceLocationArgument.getId(context, "potion")),
                                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                                IntegerArgumentType.getInteger(context, "reward"),
                                                                                                IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                                IntegerArgumentType.getInteger(context, "radius")))))))))
                                        .then(Commands.argument("trade", StringArgumentType.string())
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("reward", IntegerArgumentType.integer(1))
                                                                .then(Commands.argument("timeMinutes", IntegerArgumentType.integer(1, 1440))
                                                                        .executes(context -> spawnDebugContract(
                                                                                context.getSource(),
                                                                                context.getSource().getPlayerOrException(),
                                                                                StringArgumentType.getString(context, "trade"),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                IntegerArgumentType.getInteger(context, "reward"),
                                                                                IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                4))
                                                                        .then(Commands.argument("radius", IntegerArgumentType.integer(1, 64))
                                                                                .executes(context -> spawnDebugContract(
                                                                                        context.getSource(),
                                                                                        context.getSource().getPlayerOrException(),
                                                                                        StringArgumentType.getString(context, "trade"),
                                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                                        IntegerArgumentType.getInteger(context, "reward"),
                                                                                        IntegerArgumentType.getInteger(context, "timeMinutes"),
                                                                                        IntegerArgumentType.getInteger(context, "radius")))))))))
                                .then(Commands.literal("pickup")
                                        .then(Commands.literal("item")
                                                .then(Commands.argument("item", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .executes(context -> spawnDebugPickupItem(
                                                                        context.getSource(),
                                                                        context.getSource().getPlayerOrException(),
                                                                        ResourceLocationArgument.getId(context, "item"),
                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                        true))
                                                                .then(Commands.literal("no-cargo")
                                                                        .executes(context -> spawnDebugPickupItem(
                                                                                context.getSource(),
                                                                                context.getSource().getPlayerOrException(),
                                                                                ResourceLocationArgument.getId(context, "item"),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                false))))))
                                        .then(Commands.literal("fluid")
                                                .then(Commands.argument("fluid", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .executes(context -> spawnDebugPickup(
                                                                        context.getSource(),
                                                                        context.getSource().getPlayerOrException(),
                                                                        ContractBoard.fluidTradeId(ResourceLocationArgument.getId(context, "fluid")),
                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                        true))
                                                                .then(Commands.literal("no-cargo")
                                                                        .executes(context -> spawnDebugPickup(
                                                                                context.getSource(),
                                                                                context.getSource().getPlayerOrException(),
                                                                                ContractBoard.fluidTradeId(ResourceLocationArgument.getId(context, "fluid")),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                false))))))
                                        .then(Commands.literal("potion")
                                                .then(Commands.argument("potion", ResourceLocationArgument.id())
                                                        .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                                .executes(context -> spawnDebugPickup(
                                                                        context.getSource(),
                                                                        context.getSource().getPlayerOrException(),
                                                                        ContractBoard.potionFluidTradeId(ResourceLocationArgument.getId(context, "potion")),
                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                        true))
                                                                .then(Commands.literal("no-cargo")
                                                                        .executes(context -> spawnDebugPickup(
                                                                                context.getSource(),
                                                                                context.getSource().getPlayerOrException(),
                                                                                ContractBoard.potionFluidTradeId(ResourceLocationArgument.getId(context, "potion")),
                                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                                false))))))
                                        .then(Commands.argument("trade", StringArgumentType.string())
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                                        .executes(context -> spawnDebugPickup(
                                                                context.getSource(),
                                                                context.getSource().getPlayerOrException(),
                                                                StringArgumentType.getString(context, "trade"),
                                                                IntegerArgumentType.getInteger(context, "count"),
                                                                true))
                                                        .then(Commands.literal("no-cargo")
                                                                .executes(context -> spawnDebugPickup(
                                                                        context.getSource(),
                                                                        context.getSource().getPlayerOrException(),
                                                                        StringArgumentType.getString(context, "trade"),
                                                                        IntegerArgumentType.getInteger(context, "count"),
                                                                        false)))))))
                        .then(Commands.literal("force")
                                .then(Commands.literal("complete")
                                        .then(Commands.argument("zoneId", IntegerArgumentType.integer(1))
                                                .executes(context -> forceCompleteContract(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "zoneId")))))
                                .then(Commands.literal("close")
                                        .then(Commands.argument("orderId", IntegerArgumentType.integer(1))
                                                .executes(context -> forceCloseMarketOrder(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "orderId")))))));
    }

    /**
     * Subtree for player-to-player trade data. Listings and requests each offer list, show by id,
     * delete by id and clear, and clear all removes both kinds through clearP2PData. It is
     * attached under the root, so it inherits the permission level 3 check.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> p2pCommands() {
        return Commands.literal("p2p")
                .then(Commands.literal("listings")
                        .then(Commands.literal("list")
                                .executes(context -> listP2PListings(context.getSource())))
                        .then(Commands.literal("show")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> showP2PListing(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> deleteP2PListing(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("clear")
                                .executes(context -> clearP2PListings(context.getSource()))))
                .then(Commands.literal("requests")
                        .then(Commands.literal("list")
                                .executes(context -> listP2PRequests(context.getSource())))
                        .then(Commands.literal("show")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> showP2PRequest(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("delete")
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(context -> deleteP2PRequest(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(Commands.literal("clear")
                                .executes(context -> clearP2PRequests(context.getSource()))))
                .then(Commands.literal("clear")
                        .then(Commands.literal("all")
                                .executes(context -> clearP2PData(context.getSource()))));
    }

    /**
     * Subtree for reading and changing server config entries while the server runs. Both key
     * arguments use StringArgumentType.word(), so a key is one unquoted token made of letters,
     * digits, underscore, hyphen, dot or plus. Tab completion comes from suggestServerConfigKeys.
     * The value is also a single word, and only the entry's setFromString interprets it, in
     * setServerConfig.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> configCommands() {
        return Commands.literal("config")
                .then(Commands.literal("list")
                        .executes(context -> listServerConfig(context.getSource())))
                .then(Commands.literal("get")
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(DeliveryZoneCommands::suggestServerConfigKeys)
                                .executes(context -> getServerConfig(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "key")))))
                .then(Commands.literal("set")
                        .then(Commands.argument("key", StringArgumentType.word())
                                .suggests(DeliveryZoneCommands::suggestServerConfigKeys)
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .executes(context -> setServerConfig(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "key"),
                                                StringArgumentType.getString(context, "value")))))
                );
    }

    /**
     * Lists every zone in this dimension with its min and max corners. Returns the zone count, or
     * 0 after the empty message when there are none.
     */
    private static int listZones(CommandSourceStack source) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(source.getLevel());
        if (data.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.deliveryzones.empty"), false);
            return 0;
        }

        // Header and entries are sent with broadcasting off (false), so only the caller sees them
        // and other operators are not notified.
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.deliveryzones.list_header",
                data.zones().size()), false);

        for (DeliveryZonesSavedData.DeliveryZone zone : data.zones()) {
            source.sendSuccess(() -> Component.translatable(
                    "createdeliveryrequired.command.deliveryzones.list_entry",
                    zone.id(),
                    zone.min().getX(),
                    zone.min().getY(),
                    zone.min().getZ(),
                    zone.max().getX(),
                    zone.max().getY(),
                    zone.max().getZ()), false);
        }
        return data.zones().size();
    }

    /**
     * Looks the zone up by id, highlights it in the world through DeliveryZoneVisualizer, then
     * echoes its corners and returns 1. An unknown id yields the not_found message and 0.
     */
    private static int showZone(CommandSourceStack source, int id) {
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData.DeliveryZone zone = DeliveryZonesSavedData.get(level).zoneById(id);
        if (zone == null) {
            source.sendFailure(Component.translatable("createdeliveryrequired.command.deliveryzones.not_found", id));
            return 0;
        }

        DeliveryZoneVisualizer.highlightZone(level, zone);
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.deliveryzones.show",
                zone.id(),
                zone.min().getX(),
                zone.min().getY(),
                zone.min().getZ(),
                zone.max().getX(),
                zone.max().getY(),
                zone.max().getZ()), false);
        return 1;
    }

    /**
     * Deletes one zone and gives a market order attached to it first claim. If
     * data.marketOrderForZone finds an order and ContractBoard.closeMarketOrderForZone reports
     * success, the handler reports the deletion and returns at once, without reaching the
     * removeZone call below. Otherwise, including when closing returns false, it clears any
     * contract waypoint and then removes the zone itself.
     */
    private static int deleteZone(CommandSourceStack source, int id) {
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.DeliveryZone zone = data.zoneById(id);
        if (zone == null) {
            source.sendFailure(Component.translatable("createdeliveryrequired.command.deliveryzones.not_found", id));
            return 0;
        }

        DeliveryZonesSavedData.MarketOrder order = data.marketOrderForZone(id);
        if (order != null) {
            // The order's subLevelId goes along with the zone id, and ADMIN_REMOVED marks the
            // close as an operator action.
            boolean removedOrder = ContractBoard.closeMarketOrderForZone(level, id, order.subLevelId(), ContractBoard.MarketOrderCloseReason.ADMIN_REMOVED);
            if (removedOrder) {
                source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.deliveryzones.deleted", id), true);
                return 1;
            }
        }

        // The waypoint is cleared while zone and contract are still at hand as arguments, before
        // removeZone drops the zone from the saved data.
        if (zone.contract() != null) {
            ContractBoard.removeContractWaypoint(level, zone, zone.contract());
        }
        // A false result from removeZone is reported with the same not_found message used for an
        // unknown id.
        boolean removed = data.removeZone(id);
        if (!removed) {
            source.sendFailure(Component.translatable("createdeliveryrequired.command.deliveryzones.not_found", id));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.deliveryzones.deleted", id), true);
        return 1;
    }

    /**
     * Clears in three stages and reports one total: market orders first, then contract zones, then
     * whatever zones remain. The two helpers run first so that order closing and waypoint removal
     * happen per entry before clearZones drops the rest in bulk. For example, 2 closed pickups, 3
     * contract zones and 4 remaining zones report 9.
     */
    private static int clearZones(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        int removed = clearPickupsInternal(level) + clearContractsInternal(level);
        removed += DeliveryZonesSavedData.get(level).clearZones();
        // removed is reassigned by the += above, so it is not effectively final. This copy lets
        // the message lambda capture it.
        int removedCount = removed;
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.deliveryzones.cleared", removedCount), true);
        return removedCount;
    }

    /**
     * Lists market orders with order id, pickup zone id, title and pickup position. Returns the
     * order count, or 0 when there are none.
     */
    private static int listPickups(CommandSourceStack source) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(source.getLevel());
        if (data.marketOrders().isEmpty()) {
            source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.pickups.empty"), false);
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.pickups.list_header",
                data.marketOrders().size()), false);

        for (DeliveryZonesSavedData.MarketOrder order : data.marketOrders()) {
            source.sendSuccess(() -> Component.translatable(
                    "createdeliveryrequired.command.pickups.list_entry",
                    order.id(),
                    order.pickupZoneId(),
                    order.title(),
                    order.pickupPos().getX(),
                    order.pickupPos().getY(),
                    order.pickupPos().getZ()), false);
        }
        return data.marketOrders().size();
    }

    /**
     * Closes every market order through clearPickupsInternal and broadcasts how many closed; that
     * number is also the result.
     */
    private static int clearPickups(CommandSourceStack source) {
        int removed = clearPickupsInternal(source.getLevel());
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.pickups.cleared", removed), true);
        return removed;
    }

    /**
     * A contract here is any zone whose contract() is non-null. Only those zones are listed, each
     * with delivered against requested count, and the result is the number listed.
     */
    private static int listContracts(CommandSourceStack source) {
        List<DeliveryZonesSavedData.DeliveryZone> contracts = DeliveryZonesSavedData.get(source.getLevel()).zones().stream()
                .filter(zone -> zone.contract() != null)
                .toList();
        if (contracts.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.contracts.empty"), false);
            return 0;
        }

        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.contracts.list_header",
                contracts.size()), false);

        for (DeliveryZonesSavedData.DeliveryZone zone : contracts) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            source.sendSuccess(() -> Component.translatable(
                    "createdeliveryrequired.command.contracts.list_entry",
                    zone.id(),
                    contract.title(),
                    contract.deliveredCount(),
                    contract.requestedCount()), false);
        }
        return contracts.size();
    }

    /**
     * Removes every contract zone through clearContractsInternal and broadcasts and returns the
     * number removed.
     */
    private static int clearContracts(CommandSourceStack source) {
        int removed = clearContractsInternal(source.getLevel());
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.contracts.cleared", removed), true);
        return removed;
    }

    /**
     * Shows this dimension's P2P listings sorted by ascending id, whatever order the saved data
     * returns them in. Each line carries seller, remaining over total count, trade id, unit price
     * in spurs, and the market position formatted by blockPosText. Unlike the zone commands, these
     * messages are literal English text, not translation keys.
     */
    private static int listP2PListings(CommandSourceStack source) {
        List<DeliveryZonesSavedData.PlayerMarketListing> listings = DeliveryZonesSavedData.get(source.getLevel())
                .playerMarketListings()
                .stream()
                .sorted(Comparator.comparingInt(DeliveryZonesSavedData.PlayerMarketListing::id))
                .toList();
        if (listings.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No P2P listings in this dimension."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("P2P listings in this dimension: " + listings.size()), false);
        for (DeliveryZonesSavedData.PlayerMarketListing listing : listings) {
            source.sendSuccess(() -> Component.literal("Listing #" + listing.id()
                    + " by " + listing.sellerName()
                    + ": " + listing.remainingCount() + "/" + listing.totalCount() + "x " + listing.itemId()
                    + " @ " + listing.pricePerPiece() + " spurs"
                    + " at " + blockPosText(listing.marketPos())), false);
        }
        return listings.size();
    }

    /**
     * Prints each stored field of one listing, including the seller's UUID after the name. A
     * missing id gives a failure and 0.
     */
    private static int showP2PListing(CommandSourceStack source, int id) {
        DeliveryZonesSavedData.PlayerMarketListing listing = DeliveryZonesSavedData.get(source.getLevel()).playerMarketListingById(id);
        if (listing == null) {
            source.sendFailure(Component.literal("P2P listing #" + id + " was not found."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("P2P listing #" + listing.id() + ": " + listing.title()), false);
        source.sendSuccess(() -> Component.literal("  Seller: " + listing.sellerName() + " (" + listing.seller() + ")"), false);
        source.sendSuccess(() -> Component.literal("  Trade: " + listing.itemId()), false);
        source.sendSuccess(() -> Component.literal("  Remaining: " + listing.remainingCount() + "/" + listing.totalCount()), false);
        source.sendSuccess(() -> Component.literal("  Price: " + listing.pricePerPiece() + " spurs each"), false);
        source.sendSuccess(() -> Component.literal("  Link: " + blockPosText(listing.marketPos())), false);
        return 1;
    }

    /**
     * Cancellation is left to ContractBoard.adminCancelPlayerMarketListing. Any false result is
     * reported as not found, whatever made the call refuse.
     */
    private static int deleteP2PListing(CommandSourceStack source, int id) {
        if (!ContractBoard.adminCancelPlayerMarketListing(source.getLevel(), id)) {
            source.sendFailure(Component.literal("P2P listing #" + id + " was not found."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Deleted P2P listing #" + id + "."), true);
        return 1;
    }

    /**
     * Cancels every listing through ContractBoard and broadcasts and returns how many were
     * cancelled.
     */
    private static int clearP2PListings(CommandSourceStack source) {
        int removed = clearP2PListingsInternal(source.getLevel());
        source.sendSuccess(() -> Component.literal("Deleted " + removed + " P2P listings."), true);
        return removed;
    }

    /**
     * Same layout as listP2PListings, but for requests: sorted by id, with each line adding the
     * link name before the link position.
     */
    private static int listP2PRequests(CommandSourceStack source) {
        List<DeliveryZonesSavedData.P2PRequest> requests = DeliveryZonesSavedData.get(source.getLevel()).p2pRequests()
                .stream()
                .sorted(Comparator.comparingInt(DeliveryZonesSavedData.P2PRequest::id))
                .toList();
        if (requests.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No P2P requests in this dimension."), false);
            return 0;
        }

        source.sendSuccess(() -> Component.literal("P2P requests in this dimension: " + requests.size()), false);
        for (DeliveryZonesSavedData.P2PRequest request : requests) {
            source.sendSuccess(() -> Component.literal("Request #" + request.id()
                    + " by " + request.requesterName()
                    + ": " + request.remainingCount() + "/" + request.totalCount() + "x " + request.itemId()
                    + " @ " + request.pricePerPiece() + " spurs"
                    + " via " + request.linkName()
                    + " at " + blockPosText(request.linkPos())), false);
        }
        return requests.size();
    }

    /**
     * Adds the escrow amount, which the list view leaves out, to the per-request detail.
     */
    private static int showP2PRequest(CommandSourceStack source, int id) {
        DeliveryZonesSavedData.P2PRequest request = DeliveryZonesSavedData.get(source.getLevel()).p2pRequestById(id);
        if (request == null) {
            source.sendFailure(Component.literal("P2P request #" + id + " was not found."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("P2P request #" + request.id() + ": " + request.title()), false);
        source.sendSuccess(() -> Component.literal("  Requester: " + request.requesterName() + " (" + request.requester() + ")"), false);
        source.sendSuccess(() -> Component.literal("  Trade: " + request.itemId()), false);
        source.sendSuccess(() -> Component.literal("  Remaining: " + request.remainingCount() + "/" + request.totalCount()), false);
        source.sendSuccess(() -> Component.literal("  Price: " + request.pricePerPiece() + " spurs each"), false);
        source.sendSuccess(() -> Component.literal("  Escrow: " + request.escrowSpurs() + " spurs"), false);
        source.sendSuccess(() -> Component.literal("  Link: " + request.linkName() + " at " + blockPosText(request.linkPos())), false);
        return 1;
    }

    /**
     * Delegates to ContractBoard.adminCancelP2PRequest. The success text states that the remaining
     * escrow was refunded, and a false result is shown as not found.
     */
    private static int deleteP2PRequest(CommandSourceStack source, int id) {
        if (!ContractBoard.adminCancelP2PRequest(source.getLevel(), id)) {
            source.sendFailure(Component.literal("P2P request #" + id + " was not found."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Deleted P2P request #" + id + " and refunded remaining escrow."), true);
        return 1;
    }

    /**
     * Cancels every request through ContractBoard. The broadcast count is also the result.
     */
    private static int clearP2PRequests(CommandSourceStack source) {
        int removed = clearP2PRequestsInternal(source.getLevel());
        source.sendSuccess(() -> Component.literal("Deleted " + removed + " P2P requests and refunded remaining escrow."), true);
        return removed;
    }

    /**
     * Cancels listings first and requests second through the same helpers as the separate clear
     * commands. It reports both counts and returns their sum; for example, 2 listings and 5
     * requests give 7.
     */
    private static int clearP2PData(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        int removedListings = clearP2PListingsInternal(level);
        int removedRequests = clearP2PRequestsInternal(level);
        int total = removedListings + removedRequests;
        source.sendSuccess(() -> Component.literal("Deleted " + removedListings + " P2P listings and " + removedRequests + " P2P requests."), true);
        return total;
    }

    /**
     * Shared by contracts expire and admin expire. Whatever count
     * ContractBoard.removeExpiredContracts reports is broadcast and returned.
     */
    private static int expireDeliveries(CommandSourceStack source) {
        int removed = ContractBoard.removeExpiredContracts(source.getLevel());
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.admin.expired", removed), true);
        return removed;
    }

    /**
     * Wipes the delivery data in this dimension in a fixed order: market orders, contract zones,
     * remaining zones, every claimed offer (the predicate accepts all), P2P listings, then P2P
     * requests. The first three steps follow the same order as clearZones, so orders and contract
     * waypoints get their own cleanup before the bulk zone clear. The result is the sum of all six
     * counts, and the broadcast shows each count separately.
     */
    private static int clearAllDeliveryData(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        int removedPickups = clearPickupsInternal(level);
        int removedContracts = clearContractsInternal(level);
        int removedZones = data.clearZones();
        int removedClaims = data.removeClaimedOffersMatching(claim -> true);
        int removedListings = clearP2PListingsInternal(level);
        int removedRequests = clearP2PRequestsInternal(level);
        int total = removedPickups + removedContracts + removedZones + removedClaims + removedListings + removedRequests;
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.cleared_all",
                removedPickups,
                removedContracts,
                removedZones,
                removedClaims,
                removedListings,
                removedRequests), true);
        return total;
    }

    /**
     * Reloads pricing through ContractPricing.reload and always returns 1. Nothing thrown inside
     * reload is caught here.
     */
    private static int reloadPrices(CommandSourceStack source) {
        ContractPricing.reload();
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.admin.reloaded_prices"), true);
        return 1;
    }

    /**
     * First half of a two-step reset. prices reset on its own only sends the warning as a failure
     * and returns 0, so prices change only when the confirm literal follows.
     */
    private static int warnResetPrices(CommandSourceStack source) {
        source.sendFailure(Component.translatable("createdeliveryrequired.command.admin.reset_prices_warning"));
        return 0;
    }

    /**
     * Second half, reached through prices reset confirm. It restores the pricing defaults and
     * broadcasts the change.
     */
    private static int resetPrices(CommandSourceStack source) {
        ContractPricing.resetToDefaults();
        source.sendSuccess(() -> Component.translatable("createdeliveryrequired.command.admin.reset_prices"), true);
        return 1;
    }

    /**
     * Suggests each server config entry twice, once by its short name and once by its path, so
     * both spellings are offered while typing. The future completes at once because nothing is
     * looked up asynchronously.
     */
    private static CompletableFuture<Suggestions> suggestServerConfigKeys(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder
    ) {
        for (Config.ServerConfigEntry entry : Config.serverConfigEntries()) {
            builder.suggest(entry.name());
            builder.suggest(entry.path());
        }
        return builder.buildFuture();
    }

    /**
     * Prints name, path and current value for each entry. The result is the entry count, taken
     * from a second call to serverConfigEntries.
     */
    private static int listServerConfig(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Create Delivery Required server config:"), false);
        for (Config.ServerConfigEntry entry : Config.serverConfigEntries()) {
            source.sendSuccess(() -> Component.literal(" - " + entry.name() + " (" + entry.path() + ") = " + entry.currentValue()), false);
        }
        return Config.serverConfigEntries().size();
    }

    /**
     * Looks up one entry by the typed key. An unknown key fails with 0.
     */
    private static int getServerConfig(CommandSourceStack source, String key) {
        Config.ServerConfigEntry entry = Config.serverConfigEntry(key);
        if (entry == null) {
            source.sendFailure(Component.literal("Unknown server config key: " + key));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(entry.name() + " (" + entry.path() + ") = " + entry.currentValue()), false);
        return 1;
    }

    /**
     * Changes one entry from its string form. The old value is read first so the message can show
     * before and after. Any RuntimeException from setFromString becomes an invalid-value failure
     * and returns 0, before any menu is refreshed.
     */
    private static int setServerConfig(CommandSourceStack source, String key, String value) {
        Config.ServerConfigEntry entry = Config.serverConfigEntry(key);
        if (entry == null) {
            source.sendFailure(Component.literal("Unknown server config key: " + key));
            return 0;
        }

        String before = entry.currentValue();
        try {
            entry.setFromString(value);
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal("Invalid value for " + entry.name() + ": " + value));
            return 0;
        }

        // Runs only after a successful change: every open ContractorMenu gets sendStateNow, so
        // screens already open receive the new state without reopening.
        refreshOpenContractorMenus(source);
        source.sendSuccess(() -> Component.literal(
                "Set server config " + entry.name() + " from " + before + " to " + entry.currentValue()), true);
        return 1;
    }

    /**
     * Walks every online player on the server, not only those in the caller's dimension, and
     * touches only players whose open container is a ContractorMenu.
     */
    private static void refreshOpenContractorMenus(CommandSourceStack source) {
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof ContractorMenu contractorMenu) {
                contractorMenu.sendStateNow();
            }
        }
    }

    /**
     * Rank data is read from the saved data of the command source's level, not from the target
     * player's own level. It reports displayed rank, displayed progress and the XP for the next
     * rank, and the displayed rank is also the result.
     */
    private static int showRank(CommandSourceStack source, ServerPlayer player) {
        DeliveryZonesSavedData.ContractorRankProgress rank = DeliveryZonesSavedData.get(source.getLevel())
                .contractorRank(player.getUUID());
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.rank_get",
                player.getGameProfile().getName(),
                rank.displayRank(),
                rank.displayedProgress(),
                rank.nextRankXp()), false);
        return rank.displayRank();
    }

    /**
     * The command takes a one-based rank (1 to RANK_COUNT) and stores it zero-based, so rank 1
     * becomes setContractorRank(uuid, 0). The returned progress supplies the rank shown and
     * returned.
     */
    private static int setRank(CommandSourceStack source, ServerPlayer player, int rank) {
        DeliveryZonesSavedData.ContractorRankProgress updated = DeliveryZonesSavedData.get(source.getLevel())
                .setContractorRank(player.getUUID(), rank - 1);
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.rank_set",
                player.getGameProfile().getName(),
                updated.displayRank(),
                updated.displayedProgress(),
                updated.nextRankXp()), true);
        return updated.displayRank();
    }

    /**
     * Adds a non-negative XP amount (the argument's minimum is 0) to the player's rank progress.
     * It broadcasts the amount along with the resulting rank and progress.
     */
    private static int addRankXp(CommandSourceStack source, ServerPlayer player, int xp) {
        DeliveryZonesSavedData.ContractorRankProgress updated = DeliveryZonesSavedData.get(source.getLevel())
                .addContractorRankXp(player.getUUID(), xp);
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.rank_addxp",
                xp,
                player.getGameProfile().getName(),
                updated.displayRank(),
                updated.displayedProgress(),
                updated.nextRankXp()), true);
        return updated.displayRank();
    }

    /**
     * Resets the player's rank progress in the source level's data. The rank after the reset is
     * reported and returned.
     */
    private static int resetRank(CommandSourceStack source, ServerPlayer player) {
        DeliveryZonesSavedData.ContractorRankProgress updated = DeliveryZonesSavedData.get(source.getLevel())
                .resetContractorRank(player.getUUID());
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.rank_reset",
                player.getGameProfile().getName(),
                updated.displayRank()), true);
        return updated.displayRank();
    }

    /**
     * Computes what ContractRank.completionXp would award for the given rating, distance,
     * remaining seconds and item count, and changes no player's data. The rating argument is
     * bounded by MIN_RATING and MAX_RATING at parse time. The XP value is shown to the caller only
     * and is also the result.
     */
    private static int debugRankXp(CommandSourceStack source, int rating, int distance, int remainingSeconds, int items) {
        int xp = ContractRank.completionXp(rating, distance, remainingSeconds, items);
        source.sendSuccess(() -> Component.translatable(
                "createdeliveryrequired.command.admin.rank_debugxp",
                xp,
                rating,
                distance,
                remainingSeconds,
                items), false);
        return xp;
    }

    /**
     * Closes every market order in this dimension and counts only the closes that report success.
     * The loop runs over a List.copyOf snapshot, so it does not iterate the live collection that
     * closeMarketOrderForZone works on.
     */
    private static int clearPickupsInternal(ServerLevel level) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        var orders = List.copyOf(data.marketOrders());
        int removed = 0;
        for (DeliveryZonesSavedData.MarketOrder order : orders) {
            if (ContractBoard.closeMarketOrderForZone(level, order.pickupZoneId(), order.subLevelId(), ContractBoard.MarketOrderCloseReason.ADMIN_REMOVED)) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Removes every zone that has a contract, clearing each zone's waypoint before the zone
     * itself. The stream's toList gives a fixed list, so the removeZone calls do not disturb the
     * loop. Only zones that removeZone reports as removed are counted.
     */
    private static int clearContractsInternal(ServerLevel level) {
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        List<DeliveryZonesSavedData.DeliveryZone> contracts = data.zones().stream()
                .filter(zone -> zone.contract() != null)
                .toList();
        int removed = 0;
        for (DeliveryZonesSavedData.DeliveryZone zone : contracts) {
            DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
            ContractBoard.removeContractWaypoint(level, zone, contract);
            if (data.removeZone(zone.id())) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Thin wrapper so clearP2PListings, clearP2PData and clearAllDeliveryData share one
     * cancellation path and its count.
     */
    private static int clearP2PListingsInternal(ServerLevel level) {
        return ContractBoard.adminCancelAllPlayerMarketListings(level);
    }

    /**
     * Thin wrapper over ContractBoard.adminCancelAllP2PRequests, shared by the same three clear
     * commands as the listing wrapper.
     */
    private static int clearP2PRequestsInternal(ServerLevel level) {
        return ContractBoard.adminCancelAllP2PRequests(level);
    }

    /**
     * Formats a position as comma-separated coordinates; BlockPos(10, 64, -3) becomes 10, 64, -3.
     */
    private static String blockPosText(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    // ── debug subcommands ───────────────────────────────────────────────────

    private static int debugInfo(CommandSourceStack source) {
        // Summarises this dimension for debugging. It shows total zones split into contract zones
        // and bare zones; each zone either has a contract or not, so the two counts add up to the
        // total. It also shows the market order count, whether SableSubLevelAccess.get() returned
        // non-null, and both price multipliers from Config. Always returns 1.
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        long contractCount = data.zones().stream().filter(z -> z.contract() != null).count();
        long bareZoneCount = data.zones().stream().filter(z -> z.contract() == null).count();
        boolean sableOk = SableSubLevelAccess.get() != null;
        double contractMult = Config.CONTRACT_PRICE_MULTIPLIER.get();
        double marketMult = Config.MARKET_PRICE_MULTIPLIER.get();
        source.sendSuccess(() -> Component.literal("[CDR Debug] " + level.dimension().location()), false);
        source.sendSuccess(() -> Component.literal("  Zones: " + data.zones().size() + " total  ("
                + contractCount + " contracts, " + bareZoneCount + " bare pickup zones)"), false);
        source.sendSuccess(() -> Component.literal("  Market orders: " + data.marketOrders().size()), false);
        source.sendSuccess(() -> Component.literal("  Sable API: " + (sableOk ? "available" : "UNAVAILABLE")), false);
        source.sendSuccess(() -> Component.literal("  Price multipliers — contract: " + contractMult
                + "x   market: " + marketMult + "x"), false);
        return 1;
    }

    /**
     * Resolves the item through the item registry, which returns air for an unknown id, so both
     * unknown ids and air itself are rejected. The contract price is looked up by id string, the
     * market price from a one-item stack in this level. An unpriced value prints not priced and
     * counts as 0 in the result: 5 contract plus 8 market returns 13, and an item priced in
     * neither returns 0.
     */
    private static int debugPriceCheck(CommandSourceStack source, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            source.sendFailure(Component.literal("Unknown item: " + itemId));
            return 0;
        }
        OptionalInt contractUnit = ContractPricing.unitContractValue(itemId.toString());
        OptionalInt marketUnit = ContractPricing.unitMarketValue(source.getLevel(), new ItemStack(item));
        double contractMult = Config.CONTRACT_PRICE_MULTIPLIER.get();
        double marketMult = Config.MARKET_PRICE_MULTIPLIER.get();
        source.sendSuccess(() -> Component.literal("[CDR Debug] Prices for " + itemId), false);
        source.sendSuccess(() -> Component.literal("  Contract: "
                + (contractUnit.isPresent() ? contractUnit.getAsInt() + " spurs/unit  (base multiplier: " + contractMult + "x)" : "not priced")), false);
        source.sendSuccess(() -> Component.literal("  Market:   "
                + (marketUnit.isPresent() ? marketUnit.getAsInt() + " spurs/unit  (base multiplier: " + marketMult + "x)" : "not priced")), false);
        return contractUnit.orElse(0) + marketUnit.orElse(0);
    }

    /**
     * Asks ContractBoard.debugCreateP2PRequest to create a request for the named player. The
     * arguments already hold count and price at 1 or more. A false result gets a generic hint
     * naming the trade id and P2P Link ownership.
     */
    private static int debugCreateP2PRequest(CommandSourceStack source, ServerPlayer player, String tradeId, int count, int price) {
        if (!ContractBoard.debugCreateP2PRequest(player, tradeId, count, price)) {
            source.sendFailure(Component.literal("Could not create P2P request. Check trade id and that the player owns a P2P Link."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[CDR Debug] Created P2P request for " + player.getGameProfile().getName() + ": " + count + "x " + tradeId + " @ " + price + " spurs"), true);
        return 1;
    }

    /**
     * Listing counterpart of debugCreateP2PRequest, through
     * ContractBoard.debugCreatePlayerMarketListing, with the same argument bounds and failure
     * hint.
     */
    private static int debugCreateP2PListing(CommandSourceStack source, ServerPlayer player, String tradeId, int count, int price) {
        if (!ContractBoard.debugCreatePlayerMarketListing(player, tradeId, count, price)) {
            source.sendFailure(Component.literal("Could not create P2P listing. Check trade id and that the player owns a P2P Link."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[CDR Debug] Created P2P listing for " + player.getGameProfile().getName() + ": " + count + "x " + tradeId + " @ " + price + " spurs"), true);
        return 1;
    }

    /**
     * Lists fluid ids that contain the filter, ignoring case, and skips the empty fluid. Filtering
     * comes before sorting and the 80-entry limit, so the output is the first 80 matching ids in
     * alphabetical order. A blank filter matches everything. Each id is printed bare and with the
     * fluid: prefix, the two forms the header line names.
     */
    private static int listDebugFluids(CommandSourceStack source, String filter) {
        // The branch without a filter passes an empty string; the null check covers any other
        // caller. The filter is lower-cased once here and compared against lower-cased ids.
        String normalizedFilter = filter == null ? "" : filter.toLowerCase();
        List<String> fluids = BuiltInRegistries.FLUID.keySet().stream()
                .filter(id -> BuiltInRegistries.FLUID.get(id) != Fluids.EMPTY)
                .map(ResourceLocation::toString)
                .distinct()
                .filter(id -> normalizedFilter.isBlank() || id.toLowerCase().contains(normalizedFilter))
                .sorted()
                .limit(80)
                .toList();
        source.sendSuccess(() -> Component.literal("[CDR Debug] Fluids use either '<id>' or 'fluid:<id>'. Showing " + fluids.size() + " entries:"), false);
        for (String id : fluids) {
            source.sendSuccess(() -> Component.literal(" - " + id + "  |  fluid:" + id), false);
        }
        source.sendSuccess(() -> Component.literal("Potion fluids are listed with /cadr debug potions list"), false);
        return fluids.size();
    }

    /**
     * Same filtering, sorting and 80-entry cap as listDebugFluids, but over potion ids, with
     * nothing excluded. Every line carries the potion: prefix that the header gives for potion
     * fluid trades.
     */
    private static int listDebugPotions(CommandSourceStack source, String filter) {
        String normalizedFilter = filter == null ? "" : filter.toLowerCase();
        List<String> potions = BuiltInRegistries.POTION.keySet().stream()
                .map(ResourceLocation::toString)
                .filter(id -> normalizedFilter.isBlank() || id.toLowerCase().contains(normalizedFilter))
                .sorted(Comparator.naturalOrder())
                .limit(80)
                .toList();
        source.sendSuccess(() -> Component.literal("[CDR Debug] Potion fluids use 'potion:<potion_id>'. Showing " + potions.size() + " entries:"), false);
        for (String id : potions) {
            source.sendSuccess(() -> Component.literal(" - potion:" + id), false);
        }
        return potions.size();
    }

    /**
     * Turns a free-form trade string into a TradeTarget by trying three readings in order: an
     * explicit fluid trade id, then an item id, then the same id read as a fluid. It returns null
     * for a blank string, an unparsable id, or an id that is neither an item nor a fluid. For
     * example, minecraft:water_bucket resolves to the item, while minecraft:water has no item of
     * that id and is retried as ContractBoard.fluidTradeId of that id.
     */
    private static TradeTarget parseTradeTarget(String trade) {
        if (trade == null || trade.isBlank()) {
            return null;
        }
        if (ContractBoard.isFluidTradeId(trade)) {
            // A one-bucket stack is built only to check that the fluid exists and to get its
            // display name. The real amount comes from the spawn count later.
            FluidStack fluidStack = ContractBoard.fluidStackFromTradeId(trade, FluidType.BUCKET_VOLUME);
            // If the fluid trade id names no fluid, the code falls through and tries the string as
            // a plain resource location.
            if (!fluidStack.isEmpty()) {
                return new TradeTarget(trade, Items.AIR, fluidStack, fluidStack.getHoverName().getString());
            }
        }
        ResourceLocation itemId = ResourceLocation.tryParse(trade);
        // tryParse returns null for strings that are not valid resource locations, such as ones
        // with uppercase letters or a second colon, and those reach the final null.
        if (itemId != null) {
            Item item = BuiltInRegistries.ITEM.get(itemId);
            // Air means the item registry had no such id, so the same id is tried as a fluid next.
            if (item != Items.AIR) {
                return new TradeTarget(itemId.toString(), item, FluidStack.EMPTY, item.getDefaultInstance().getHoverName().getString());
            }
            FluidStack fluidStack = ContractBoard.fluidStackFromTradeId(ContractBoard.fluidTradeId(itemId), FluidType.BUCKET_VOLUME);
            if (!fluidStack.isEmpty()) {
                return new TradeTarget(ContractBoard.fluidTradeId(itemId), Items.AIR, fluidStack, fluidStack.getHoverName().getString());
            }
        }
        return null;
    }

    /**
     * Item-only resolution for the pickup item branch. Fluids are never tried, and an unknown id
     * returns null.
     */
    private static TradeTarget parseItemTradeTarget(ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR) {
            return null;
        }
        return new TradeTarget(itemId.toString(), item, FluidStack.EMPTY, item.getDefaultInstance().getHoverName().getString());
    }

    /**
     * Resolved trade. It holds the trade id stored in contracts and orders, then either a real
     * item with FluidStack.EMPTY or Items.AIR with a non-empty fluid stack, and a display name
     * used in titles.
     */
    private record TradeTarget(String tradeId, Item item, FluidStack fluidStack, String displayName) {
        /**
         * Whether a target is a fluid is read from the stack, not the item, because fluid targets
         * carry air as their item.
         */
        boolean isFluid() {
            return !fluidStack.isEmpty();
        }
    }

    /**
     * Creates a contract zone around the player for testing. The trade is resolved and
     * size-checked first. Then a box is built from radius blocks out horizontally and from 2 below
     * to 6 above the player's block; with the default radius 4 that is 9 by 9 by 9 blocks. The
     * offer id and the contract's final value both use the current game time, so two spawns in the
     * same tick share an offer id. The player gets an ADD waypoint for the new zone, and the zone
     * id is returned.
     */
    private static int spawnDebugContract(CommandSourceStack source, ServerPlayer player, String trade, int count, int rewardSpurs, int timeMinutes, int radius) {
        TradeTarget target = parseTradeTarget(trade);
        if (target == null) {
            source.sendFailure(Component.literal("Unknown item or fluid: " + trade));
            return 0;
        }
        // Fails before any data is written when the count exceeds what one pickup structure can
        // hold; contracts use the same limit.
        if (!validateDebugSpawnCount(source, target, count)) {
            return 0;
        }
        BlockPos center = player.blockPosition();
        // With radius 4 and the player at (100, 64, 200), min is (96, 62, 196) and max is (104,
        // 70, 204).
        BlockPos min = center.offset(-radius, -2, -radius);
        BlockPos max = center.offset(radius, 6, radius);
        String offerId = "debug_contract_" + player.serverLevel().getGameTime();
        String title = "Debug: " + target.displayName();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(player.serverLevel());
        // addContractZone returns the stored zone, whose id is then used in the waypoint, the
        // message and the return value.
        DeliveryZonesSavedData.DeliveryZone zone = data.addContractZone(min, max,
                new DeliveryZonesSavedData.DeliveryContract(
                        player.getUUID(), center, offerId, title, target.tradeId(), count, 0, rewardSpurs, timeMinutes, 0,
                        3, player.serverLevel().getGameTime()));
        // Only the spawning player receives the waypoint packet, keyed by the zone id.
        PacketDistributor.sendToPlayer(player, new ClientboundContractWaypointPayload(
                ClientboundContractWaypointPayload.Action.ADD,
                ClientboundContractWaypointPayload.WaypointKind.CONTRACT,
                zone.id(), title, center));
        source.sendSuccess(() -> Component.literal("[CDR Debug] Contract zone #" + zone.id()
                + " created at " + center.toShortString()
                + "  |  deliver " + count + "x " + target.tradeId()
                + "  |  reward: " + rewardSpurs + " spurs"
                + "  |  time: " + timeMinutes + "min"), true);
        return zone.id();
    }

    /**
     * Creates a market pickup order at the player. With cargo, MarketPickupSpawner builds the
     * structure and supplies the zone bounds, pickup position and sub-level id. Without cargo, a
     * fixed box 4 out, 2 below and 6 above the player is used, and the pickup position is the
     * player's own block. In both cases a plain zone plus a market order linked to it are added,
     * the player gets a MARKET_PICKUP waypoint, and the order id is returned.
     */
    private static int spawnDebugPickup(CommandSourceStack source, ServerPlayer player, String trade, int count, boolean withCargo) {
        TradeTarget target = parseTradeTarget(trade);
        if (target == null) {
            source.sendFailure(Component.literal("Unknown item or fluid: " + trade));
            return 0;
        }
        if (!validateDebugSpawnCount(source, target, count)) {
            return 0;
        }
        ServerLevel level = player.serverLevel();
        BlockPos spawnPos = player.blockPosition();
        String offerId = "debug_market_" + level.getGameTime();
        String title = "Debug: " + target.displayName();
        // Debug pickups always use a fixed 60-minute time limit; no argument sets it.
        int timeMinutes = 60;

        // Declared without values and set by exactly one of the two branches below. Java's
        // definite-assignment check makes sure each later use has a value.
        BlockPos zoneMin, zoneMax, pickupPos;
        UUID subLevelId;

        if (withCargo) {
            // Cargo needs the Sable access object. Without it the command stops with advice to use
            // no-cargo, before anything is spawned or stored.
            if (SableSubLevelAccess.get() == null) {
                source.sendFailure(Component.literal("[CDR Debug] Sable API unavailable — use 'no-cargo' to spawn without cargo"));
                return 0;
            }
            MarketPickupSpawner.PickupPlacement placement;
            // Reflective and runtime exceptions from the spawner both become a failure message,
            // and the method returns before any zone or order is added.
            try {
                // Fluid targets spawn from the fluid stack and the count; item targets spawn from
                // the item and the count.
                if (target.isFluid()) {
                    placement = MarketPickupSpawner.spawnFluid(level, spawnPos, title, target.fluidStack(), count);
                } else {
                    placement = MarketPickupSpawner.spawn(level, spawnPos, title, target.item(), count);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                source.sendFailure(Component.literal("[CDR Debug] Cargo spawn failed: " + e.getMessage()));
                return 0;
            }
            zoneMin = placement.zoneMin();
            zoneMax = placement.zoneMax();
            pickupPos = placement.pickupPos();
            subLevelId = placement.subLevelId();
        } else {
            // No cargo: a small pickup zone around the player and a nil sub-level id
            zoneMin = spawnPos.offset(-4, -2, -4);
            zoneMax = spawnPos.offset(4, 6, 4);
            pickupPos = spawnPos;
            subLevelId = new UUID(0, 0);
        }

        // The zone is added first so its id can be stored in the order as the pickup zone id.
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.DeliveryZone zone = data.addZone(zoneMin, zoneMax);
        // The waypoint, the message and the result all take their id from the order returned by
        // addMarketOrder, not from the one constructed here. pickupPos is passed in two places.
        DeliveryZonesSavedData.MarketOrder order = data.addMarketOrder(new DeliveryZonesSavedData.MarketOrder(
                0, player.getUUID(), pickupPos,
                offerId, title, target.tradeId(), count, 0, timeMinutes, level.getGameTime(),
                zone.id(), pickupPos, subLevelId));

        // As with contracts, only the spawning player gets the waypoint, keyed by the order id.
        PacketDistributor.sendToPlayer(player, new ClientboundContractWaypointPayload(
                ClientboundContractWaypointPayload.Action.ADD,
                ClientboundContractWaypointPayload.WaypointKind.MARKET_PICKUP,
                order.id(), title, pickupPos));

        String cargoNote = withCargo ? "with cargo" : "no cargo (no-cargo)";
        source.sendSuccess(() -> Component.literal("[CDR Debug] Pickup order #" + order.id()
                + " (zone #" + zone.id() + ") created at " + pickupPos.toShortString()
                + "  |  " + count + "x " + target.tradeId()
                + "  |  " + cargoNote), true);
        return order.id();
    }

    /**
     * Resolves the id strictly as an item, then passes the item's trade id string to
     * spawnDebugPickup, which parses it again with parseTradeTarget.
     */
    private static int spawnDebugPickupItem(CommandSourceStack source, ServerPlayer player, ResourceLocation itemId, int count, boolean withCargo) {
        TradeTarget target = parseItemTradeTarget(itemId);
        if (target == null) {
            source.sendFailure(Component.literal("Unknown item: " + itemId));
            return 0;
        }
        return spawnDebugPickup(source, player, target.tradeId(), count, withCargo);
    }

    /**
     * Caps the amount at what one pickup structure holds. Fluid counts are compared as buckets to
     * MAX_FLUID_PICKUP_BUCKETS; item counts are compared to maxItemPickupCount for that item. A
     * count equal to the maximum passes, and one above it fails with a message giving both
     * numbers.
     */
    private static boolean validateDebugSpawnCount(CommandSourceStack source, TradeTarget target, int count) {
        int maxCount = target.isFluid() ? MarketPickupSpawner.MAX_FLUID_PICKUP_BUCKETS : MarketPickupSpawner.maxItemPickupCount(target.item());
        if (count <= maxCount) {
            return true;
        }
        String unit = target.isFluid() ? "buckets" : "items";
        source.sendFailure(Component.literal("Debug spawn amount is too large for one pickup structure: "
                + count + " " + unit + " requested, maximum is " + maxCount + "."));
        return false;
    }

    // ── force subcommands ───────────────────────────────────────────────────

    private static int forceCompleteContract(CommandSourceStack source, int zoneId) {
        // Completes a contract with no delivery, for testing. It computes XP, pays out, credits
        // the owner, then removes the zone and its waypoint. Unknown zones and zones without a
        // contract fail with 0.
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);
        DeliveryZonesSavedData.DeliveryZone zone = data.zoneById(zoneId);
        if (zone == null) {
            source.sendFailure(Component.literal("Zone #" + zoneId + " not found"));
            return 0;
        }
        DeliveryZonesSavedData.DeliveryContract contract = zone.contract();
        if (contract == null) {
            source.sendFailure(Component.literal("Zone #" + zoneId + " has no contract attached"));
            return 0;
        }

        // Rebuilds the deadline as the contract's time limit in minutes, times 60 times 20 ticks,
        // added to its accepted game time. If that accepted time is negative or the limit is 0 or
        // below, expiresAt is set to now, which gives 0 seconds.
        long gameTime = level.getGameTime();
        long expiresAt = contract.acceptedGameTime() >= 0 && contract.timeLimitMinutes() > 0
                ? contract.acceptedGameTime() + contract.timeLimitMinutes() * 60L * 20L
                : gameTime;
        // Converts ticks to seconds, rounding up by adding 19 before dividing by 20, and never
        // goes below 0. For a contract accepted at tick 1000 with 10 minutes, expiresAt is 13000.
        // At tick 12981 the 19 ticks left give (19 + 19) / 20 = 1 second, and past tick 13000 the
        // result is 0.
        int remainingSeconds = (int) Math.max(0L, (expiresAt - gameTime + 19L) / 20L);
        // Counts at least the requested amount. A contract forced through with nothing delivered
        // earns XP as if fully delivered, and an over-delivery keeps the higher delivered count.
        int deliveredItems = Math.max(contract.requestedCount(), contract.deliveredCount());

        // The stored rating is passed through clampRating before it reaches the XP formula.
        int xp = ContractRank.completionXp(
                ContractRank.clampRating(contract.rating()),
                contract.deliveryDistanceBlocks(),
                remainingSeconds,
                deliveredItems);
        // Payout happens before the zone is removed. The boolean only picks the message wording:
        // bank or inventory versus dropped at the contractor.
        boolean paidToTarget = DeliveryPayout.pay(level, contract);
        // The XP goes to the contract's owner, not to the command source.
        data.recordSuccessfulDelivery(contract.owner(), xp);

        // zone and contract were read before removeZone, so the waypoint removal and the supply
        // record below still have them.
        data.removeZone(zone.id());
        ContractBoard.removeContractWaypoint(level, zone, contract);
        String demandId = contract.demandId();
        // Supply is recorded only for contracts tied to a demand id; null or empty skips it. The
        // amount recorded is the requested count, not the delivered count.
        if (demandId != null && !demandId.isEmpty()) {
            data.recordSupply(demandId, contract.owner(), contract.requestedCount());
        }

        source.sendSuccess(() -> Component.literal("[CDR Debug] Force-completed zone #" + zoneId
                + " \"" + contract.title() + "\""
                + "  |  paid " + contract.rewardSpurs() + " spurs "
                + (paidToTarget ? "(bank/inventory)" : "(dropped at contractor)")
                + "  |  +" + xp + " XP"), true);
        return 1;
    }

    /**
     * Finds the market order by id with a linear scan over this dimension's orders, then closes it
     * through its pickup zone and sub-level id with ADMIN_REMOVED. If the close reports false, the
     * failure suggests the zone may already be gone, and 0 is returned.
     */
    private static int forceCloseMarketOrder(CommandSourceStack source, int orderId) {
        ServerLevel level = source.getLevel();
        DeliveryZonesSavedData data = DeliveryZonesSavedData.get(level);

        DeliveryZonesSavedData.MarketOrder target = null;
        for (DeliveryZonesSavedData.MarketOrder order : data.marketOrders()) {
            if (order.id() == orderId) { target = order; break; }
        }
        if (target == null) {
            source.sendFailure(Component.literal("Market order #" + orderId + " not found"));
            return 0;
        }
        // target is assigned inside the loop, so it is not effectively final. This final copy lets
        // the success lambda read the title.
        final DeliveryZonesSavedData.MarketOrder found = target;
        boolean closed = ContractBoard.closeMarketOrderForZone(
                level, found.pickupZoneId(), found.subLevelId(),
                ContractBoard.MarketOrderCloseReason.ADMIN_REMOVED);
        if (!closed) {
            source.sendFailure(Component.literal("Failed to close market order #" + orderId + " (zone may already be gone)"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("[CDR Debug] Closed market order #" + orderId
                + " \"" + found.title() + "\""), true);
        return 1;
    }
}
