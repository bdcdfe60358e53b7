/*
 * Registers the mod's payload types under one network version and sends each one to its handler:
 * four clientbound payloads update waypoints, flare effects, an open contractor menu or an open
 * admin price list, and three serverbound payloads carry contractor actions, link renames and
 * price edits. Client handlers first check the distribution and then reach client classes by
 * reflection, so no client type is named directly in their bodies, and they log the caught
 * reflective failures as warnings. Server handlers run through enqueueWork and check the sender
 * and its open menu or owned block before touching shared contract, pricing or zone data. A
 * contractor change resends state to every open contractor menu, and a price edit answers the
 * editor with a rebuilt price list.
 */
package io.github.ixtavo.createdelivery.network;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.block.entity.P2PLinkBlockEntity;
import io.github.ixtavo.createdelivery.client.gui.AdminScreen;
import io.github.ixtavo.createdelivery.contract.ContractBoard;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.menu.AdminMenu;
import io.github.ixtavo.createdelivery.menu.ContractorMenu;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    /**
     * Handed to the registrar for every payload below, so all seven are registered under the same
     * version string.
     */
    private static final String NETWORK_VERSION = "1";

    private ModNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);

        // Clientbound handlers run straight in the lambda without enqueueWork, so the reflective
        // code below runs wherever the context invokes the handler.
        registrar.playToClient(
                ClientboundContractWaypointPayload.TYPE,
                ClientboundContractWaypointPayload.STREAM_CODEC,
                (payload, context) -> updateWaypoint(payload.action(), payload.kind(), payload.id(), payload.name(), payload.pos())
        );

        registrar.playToClient(
                ClientboundFlarePayload.TYPE,
                ClientboundFlarePayload.STREAM_CODEC,
                (payload, context) -> spawnFlare(payload.x(), payload.y(), payload.z(), payload.strength(), payload.p2p())
        );

        registrar.playToClient(
                ClientboundContractorStatePayload.TYPE,
                ClientboundContractorStatePayload.STREAM_CODEC,
                (payload, context) -> applyContractorState(payload)
        );

        // enqueueWork moves the handler onto the server's main thread, because the handlers read
        // and change menus, block entities and saved data.
        registrar.playToServer(
                ServerboundContractorActionPayload.TYPE,
                ServerboundContractorActionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleContractorAction(payload, context.player()))
        );

        registrar.playToServer(
                ServerboundP2PLinkRenamePayload.TYPE,
                ServerboundP2PLinkRenamePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleP2PLinkRename(payload, context.player()))
        );

        registrar.playToClient(
                ClientboundAdminPriceListPayload.TYPE,
                ClientboundAdminPriceListPayload.STREAM_CODEC,
                (payload, context) -> applyAdminPriceList(payload)
        );

        registrar.playToServer(
                ServerboundAdminEditPricePayload.TYPE,
                ServerboundAdminEditPricePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> handleAdminEditPrice(payload, context.player()))
        );
    }

    /**
     * Looks up the client waypoint class and its static method by name on every call and invokes
     * it with the payload fields unchanged.
     */
    private static void updateWaypoint(
            ClientboundContractWaypointPayload.Action action,
            ClientboundContractWaypointPayload.WaypointKind kind,
            int id,
            String name,
            BlockPos pos
    ) {
        // On a dedicated server the call returns before any client class is looked up.
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }

        try {
            Class<?> waypointsClass = Class.forName("io.github.ixtavo.createdelivery.client.XaeroContractWaypoints");
            Method method = waypointsClass.getMethod(
                    "updateWaypoint",
                    ClientboundContractWaypointPayload.Action.class,
                    ClientboundContractWaypointPayload.WaypointKind.class,
                    int.class,
                    String.class,
                    BlockPos.class
            );
            method.invoke(null, action, kind, id, name, pos);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to update Xaero delivery waypoint", exception);
        }
    }

    /**
     * Same reflective pattern as updateWaypoint: look up the client effects class and call its
     * static spawnFlare with the five payload values.
     */
    private static void spawnFlare(double x, double y, double z, float strength, boolean p2p) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }

        try {
            Class<?> flareEffectsClass = Class.forName("io.github.ixtavo.createdelivery.client.ClientFlareEffects");
            Method method = flareEffectsClass.getMethod("spawnFlare", double.class, double.class, double.class, float.class, boolean.class);
            method.invoke(null, x, y, z, strength, p2p);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to spawn delivery flare effect", exception);
        }
    }

    /**
     * Reads the client's Minecraft instance, its player field and that player's containerMenu
     * field by reflection, then pushes the payload's lists into the menu.
     */
    private static void applyContractorState(ClientboundContractorStatePayload payload) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }

        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            // A missing instance or player, for example before a world is joined, ends the sync
            // silently without a warning.
            if (minecraft == null) {
                return;
            }

            Field playerField = findField(minecraftClass, "player");
            playerField.setAccessible(true);
            Object player = playerField.get(minecraft);
            if (player == null) {
                return;
            }

            // findField is used instead of getDeclaredField because containerMenu is declared on a
            // superclass of the runtime player class.
            Field containerMenuField = findField(player.getClass(), "containerMenu");
            containerMenuField.setAccessible(true);
            Object menu = containerMenuField.get(player);
            // The state is applied only if the open menu is a ContractorMenu for the same block
            // position and board mode, so a packet for a menu the player has already closed or
            // switched is dropped.
            if (menu instanceof ContractorMenu contractorMenu
                    && contractorMenu.contractorPos().equals(payload.contractorPos())
                    && contractorMenu.mode() == payload.mode()) {
                contractorMenu.applyServerSettings(payload.serverSettings());
                contractorMenu.applyClientActiveContractSnapshots(payload.activeContracts());
                contractorMenu.applyClientOffers(payload.offers());
                contractorMenu.applyDemandEntries(payload.demandEntries());
                contractorMenu.applyPlayerMarketListings(payload.playerMarketListings());
                contractorMenu.applyP2PRequests(payload.p2pRequests());
                contractorMenu.applyP2PLinks(payload.p2pLinks());
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to sync contractor state", exception);
        }
    }

    /**
     * Dispatches on the board mode first, then on the action. Only ACCEPT does anything in MARKET
     * mode, P2P_TERMINAL handles the six listing and request actions, and every other mode handles
     * only ACCEPT and CANCEL_CONTRACT.
     */
    private static void handleContractorAction(ServerboundContractorActionPayload payload, Object playerObject) {
        if (!(playerObject instanceof ServerPlayer player)) {
            return;
        }

        if (!(player.containerMenu instanceof ContractorMenu menu)) {
            return;
        }

        // The payload must name the same block position and mode as the sender's open menu, so a
        // client can act only on the board it currently has open.
        if (!menu.contractorPos().equals(payload.contractorPos()) || menu.mode() != payload.mode()) {
            return;
        }

        // Each ContractBoard call reports whether it changed anything. Other players are resynced
        // only when the flag ends up true, and an action the current mode doesn't handle leaves it
        // false.
        boolean changed = false;
        if (payload.mode() == ContractorMenu.BoardMode.MARKET) {
            switch (payload.action()) {
                case ACCEPT -> changed = ContractBoard.acceptMarketOrder(player, payload.contractorPos(), payload.offerIndex(), payload.amount());
            }
        } else if (payload.mode() == ContractorMenu.BoardMode.P2P_TERMINAL) {
            switch (payload.action()) {
                case CREATE_PLAYER_LISTING -> changed = ContractBoard.createPlayerMarketSupplyContract(
                        player,
                        payload.contractorPos(),
                        payload.linkPos(),
                        payload.itemId(),
                        payload.pricePerPiece(),
                        payload.amount()
                );
                case BUY_PLAYER_LISTING -> changed = ContractBoard.buyPlayerMarketListing(player, payload.contractorPos(), payload.offerIndex(), payload.amount());
                case CANCEL_PLAYER_LISTING -> changed = ContractBoard.cancelPlayerMarketListing(player, payload.offerIndex(), payload.linkPos());
                case CREATE_P2P_REQUEST -> changed = ContractBoard.createP2PRequest(
                        player,
                        payload.contractorPos(),
                        payload.linkPos(),
                        payload.itemId(),
                        payload.pricePerPiece(),
                        payload.amount()
                );
                case ACCEPT_P2P_REQUEST -> changed = ContractBoard.acceptP2PRequest(player, payload.contractorPos(), payload.offerIndex(), payload.amount());
                case CANCEL_P2P_REQUEST -> changed = ContractBoard.cancelP2PRequest(player, payload.offerIndex());
            }
        } else {
            switch (payload.action()) {
                case ACCEPT -> changed = ContractBoard.acceptContract(player, payload.contractorPos(), payload.offerIndex(), payload.amount());
                case CANCEL_CONTRACT -> changed = ContractBoard.cancelContract(player, payload.offerIndex());
                case CREATE_PLAYER_LISTING, BUY_PLAYER_LISTING, CANCEL_PLAYER_LISTING, CREATE_P2P_REQUEST, ACCEPT_P2P_REQUEST, CANCEL_P2P_REQUEST -> {
                }
            }
        }

        if (changed) {
            broadcastOpenContractorMenus(player);
        }
    }

    /**
     * Walks every player on the server, not only those in the source player's level, and has each
     * open ContractorMenu send its state at once. This includes the sender's own menu and menus on
     * other boards.
     */
    private static void broadcastOpenContractorMenus(ServerPlayer sourcePlayer) {
        for (ServerPlayer target : sourcePlayer.serverLevel().getServer().getPlayerList().getPlayers()) {
            if (target.containerMenu instanceof ContractorMenu contractorMenu) {
                contractorMenu.sendStateNow();
            }
        }
    }

    /**
     * Renames a link block only for its owner, then cancels requests tied to that link and stores
     * an updated link record in the level's zone data.
     */
    private static void handleP2PLinkRename(ServerboundP2PLinkRenamePayload payload, Object playerObject) {
        if (!(playerObject instanceof ServerPlayer player)) {
            return;
        }

        if (!(player.level().getBlockEntity(payload.pos()) instanceof P2PLinkBlockEntity link)) {
            return;
        }

        // A link with no owner can never be renamed through this path.
        if (link.owner() == null || !link.owner().equals(player.getUUID())) {
            return;
        }

        // A null name is treated as empty, and surrounding spaces are trimmed, so " Depot "
        // becomes "Depot" while "   " is rejected and nothing changes.
        String name = payload.name() == null ? "" : payload.name().trim();
        if (name.isEmpty()) {
            return;
        }

        link.bind(player, Component.literal(name));

        // Requests are cancelled before the record is upserted, and the stored name is read back
        // from link.linkName() after bind rather than taken from the payload.
        if (player.level() instanceof ServerLevel level) {
            ContractBoard.cancelRequestsForLink(level, payload.pos());
            DeliveryZonesSavedData.get(level).upsertP2PLink(
                    new DeliveryZonesSavedData.P2PLink(
                            player.getUUID(),
                            player.getGameProfile().getName(),
                            link.linkName(),
                            payload.pos()
                    )
            );
        }
    }

    /**
     * Follows the same reflective path as applyContractorState, but also reads Minecraft's screen
     * field so an open AdminScreen can refresh after the menu's prices are replaced.
     */
    private static void applyAdminPriceList(ClientboundAdminPriceListPayload payload) {
        if (!FMLEnvironment.dist.isClient()) {
            return;
        }
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = minecraftClass.getMethod("getInstance").invoke(null);
            if (minecraft == null) {
                return;
            }
            Field playerField = findField(minecraftClass, "player");
            playerField.setAccessible(true);
            Object player = playerField.get(minecraft);
            if (player == null) {
                return;
            }
            Field containerMenuField = findField(player.getClass(), "containerMenu");
            containerMenuField.setAccessible(true);
            Object menu = containerMenuField.get(player);
            // Prices are applied only when the open AdminMenu belongs to the block position in the
            // payload. The screen is notified after the menu data is in place.
            if (menu instanceof AdminMenu adminMenu && adminMenu.pos().equals(payload.pos())) {
                adminMenu.applyPrices(payload.entries());
                Field screenField = findField(minecraftClass, "screen");
                screenField.setAccessible(true);
                Object screen = screenField.get(minecraft);
                if (screen instanceof AdminScreen adminScreen) {
                    adminScreen.onPricesUpdated();
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException | InvocationTargetException | LinkageError exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to apply admin price list", exception);
        }
    }

    /**
     * Applies a price edit only for a sender who has an admin menu open at the payload's position
     * and who is either in creative mode or holds permission level 2.
     */
    private static void handleAdminEditPrice(ServerboundAdminEditPricePayload payload, Object playerObject) {
        if (!(playerObject instanceof ServerPlayer player)) {
            return;
        }
        if (!(player.containerMenu instanceof AdminMenu menu)) {
            return;
        }
        if (!menu.pos().equals(payload.adminPos()) || !(player.isCreative() || player.hasPermissions(2))) {
            return;
        }

        switch (payload.action()) {
            case SET -> {
                String itemId = payload.itemId().trim();
                if (itemId.isEmpty()) {
                    return;
                }
                // Negative prices are clamped to zero. For contract -5 and market 0, both clamp to
                // 0 and the item's two entries are removed. For contract 10 and market 0, both
                // entries are set, with the market price stored as 0 instead of being removed.
                int contract = Math.max(0, payload.contractPrice());
                int market = Math.max(0, payload.marketPrice());
                if (contract <= 0 && market <= 0) {
                    ContractPricing.removePrice(itemId, false);
                    ContractPricing.removePrice(itemId, true);
                } else {
                    ContractPricing.setPrice(itemId, contract, false);
                    ContractPricing.setPrice(itemId, market, true);
                }
            }
            case DELETE -> {
                String itemId = payload.itemId().trim();
                if (itemId.isEmpty()) {
                    return;
                }
                ContractPricing.removePrice(itemId, false);
                ContractPricing.removePrice(itemId, true);
            }
        }
        // Reached after any SET or DELETE whose item id wasn't blank, so only the editor gets the
        // rebuilt price list for this admin block.
        PacketDistributor.sendToPlayer(player, ClientboundAdminPriceListPayload.build(payload.adminPos()));
    }

    /**
     * Searches the class and each superclass in turn with getDeclaredField, which also finds
     * private fields. It throws NoSuchFieldException with the bare name once the hierarchy is used
     * up.
     */
    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
