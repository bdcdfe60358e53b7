/*
 * Mirrors server-sent waypoint updates into the current waypoint set of Xaero's Minimap on the
 * client. updateWaypoint moves itself onto the client thread, applies the update right away when
 * the set is available, and otherwise queues it in PENDING_UPDATES; onClientTick replays the queue
 * once a level and set exist. A waypoint is identified by its kind's symbol plus a name built from
 * the kind prefix, the given name and the id, and both targeted removal and CLEAR_OWNED match on
 * that pattern. After each batch of changes markChanged stamps the waypoint session's set-changed
 * time.
 */
package io.github.ixtavo.createdelivery.client;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.network.ClientboundContractWaypointPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import xaero.common.XaeroMinimapSession;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.common.minimap.waypoints.WaypointSet;
import xaero.common.minimap.waypoints.WaypointWorld;
import xaero.common.minimap.waypoints.WaypointsManager;
import xaero.hud.minimap.waypoint.WaypointColor;

/**
 * Client-only bridge that keeps owned contract waypoints in Xaero's Minimap API.
 */
public final class XaeroContractWaypoints {
    /**
     * Each kind has one symbol and one name prefix; together they mark a waypoint as owned here,
     * so changing either leaves waypoints already saved under the old values unmatched by removal.
     */
    private static final String CONTRACT_SYMBOL = "D";
    private static final String MARKET_PICKUP_SYMBOL = "P";
    private static final String PLAYER_MARKET_SUPPLY_SYMBOL = "S";
    private static final String P2P_REQUEST_SYMBOL = "R";
    private static final String P2P_PICKUP_SYMBOL = "X";
    private static final String CONTRACT_PREFIX = "Delivery: ";
    private static final String MARKET_PICKUP_PREFIX = "Pickup: ";
    private static final String PLAYER_MARKET_SUPPLY_PREFIX = "Supply: ";
    private static final String P2P_REQUEST_PREFIX = "P2P: ";
    private static final String P2P_PICKUP_PREFIX = "P2P Buy: ";
    /**
     * Touched only on the client thread, because updateWaypoint reposts itself there before
     * queueing and onClientTick runs from the client tick event.
     */
    private static final List<PendingUpdate> PENDING_UPDATES = new ArrayList<>();

    private XaeroContractWaypoints() {
    }

    public static void updateWaypoint(
        ClientboundContractWaypointPayload.Action action,
        ClientboundContractWaypointPayload.WaypointKind kind,
        int id,
        String name,
        BlockPos pos
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            // Reposts the same call to the client thread and stops, so the Xaero set is only read
            // or edited from that thread.
            minecraft.execute(() -> updateWaypoint(action, kind, id, name, pos));
            return;
        }

        WaypointSet set = currentSet(true);
        if (set == null) {
            // Updates queue in arrival order, so an add followed by a remove for the same waypoint
            // replays with the same result.
            PENDING_UPDATES.add(new PendingUpdate(action, kind, id, name, pos));
            return;
        }

        applyUpdate(set, action, kind, id, name, pos);
        markChanged();
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (PENDING_UPDATES.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        // Passing false keeps this per-tick retry from logging a warning every tick while Xaero is
        // still loading.
        WaypointSet set = currentSet(false);
        if (set == null) {
            return;
        }

        // Replays every queued update in order against one set, then empties the queue and marks
        // the set changed once for the whole batch.
        for (PendingUpdate update : List.copyOf(PENDING_UPDATES)) {
            applyUpdate(set, update.action(), update.kind(), update.id(), update.name(), update.pos());
        }
        PENDING_UPDATES.clear();
        markChanged();
    }

    /**
     * Walks session, manager, current world and current set, returning null at the first missing
     * step; warn only decides whether that step is logged.
     */
    private static WaypointSet currentSet(boolean warn) {
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session == null) {
            if (warn) {
                CreateDeliveryRequired.LOGGER.warn("Cannot update delivery waypoint because Xaero's Minimap session is not ready");
            }
            return null;
        }

        WaypointsManager manager = session.getWaypointsManager();
        WaypointWorld world = manager.getCurrentWorld();
        if (world == null) {
            if (warn) {
                CreateDeliveryRequired.LOGGER.warn("Cannot update delivery waypoint because Xaero's current waypoint world is not ready");
            }
            return null;
        }

        WaypointSet set = world.getCurrentSet();
        if (set == null) {
            if (warn) {
                CreateDeliveryRequired.LOGGER.warn("Cannot update delivery waypoint because Xaero's current waypoint set is not ready");
            }
            return null;
        }

        return set;
    }

    private static void addWaypoint(
        WaypointSet set,
        ClientboundContractWaypointPayload.WaypointKind kind,
        int id,
        String name,
        BlockPos pos
    ) {
        Waypoint waypoint = new Waypoint(
            pos.getX(),
            pos.getY(),
            pos.getZ(),
            waypointName(kind, id, name),
            symbol(kind),
            color(kind)
        );
        waypoint.setTemporary(false);
        set.add(waypoint);
    }

    private static void applyUpdate(
        WaypointSet set,
        ClientboundContractWaypointPayload.Action action,
        ClientboundContractWaypointPayload.WaypointKind kind,
        int id,
        String name,
        BlockPos pos
    ) {
        // CLEAR_OWNED uses none of kind, id, name or pos and wipes every owned waypoint of every
        // kind.
        if (action == ClientboundContractWaypointPayload.Action.CLEAR_OWNED) {
            removeOwnedWaypoints(set);
        } else if (action == ClientboundContractWaypointPayload.Action.REMOVE) {
            removeWaypoint(set, kind, id, name);
        } else {
            // Any other action works as an upsert: the matching waypoint is removed first, so
            // resending the same kind and id moves it to the new position instead of adding a
            // duplicate.
            removeWaypoint(set, kind, id, name);
            addWaypoint(set, kind, id, name, pos);
        }
    }

    private static void removeWaypoint(WaypointSet set, ClientboundContractWaypointPayload.WaypointKind kind, int id, String name) {
        // The name text is part of the match, so a waypoint saved under a different name for the
        // same kind and id is not removed here.
        String waypointName = waypointName(kind, id, name);
        String symbol = symbol(kind);
        set.getList().removeIf(waypoint -> symbol.equals(waypoint.getSymbol())
            && waypointName.equals(waypoint.getName()));
    }

    private static void removeOwnedWaypoints(WaypointSet set) {
        Iterator<Waypoint> iterator = set.getList().iterator();
        while (iterator.hasNext()) {
            Waypoint waypoint = iterator.next();
            String symbol = waypoint.getSymbol();
            String name = waypoint.getName();
            // A waypoint is removed only when its symbol and its name prefix belong to the same
            // kind, so a user waypoint that merely uses one of these symbols with another name
            // stays.
            if (CONTRACT_SYMBOL.equals(symbol) && name != null && name.startsWith(CONTRACT_PREFIX)
                || MARKET_PICKUP_SYMBOL.equals(symbol) && name != null && name.startsWith(MARKET_PICKUP_PREFIX)
                || PLAYER_MARKET_SUPPLY_SYMBOL.equals(symbol) && name != null && name.startsWith(PLAYER_MARKET_SUPPLY_PREFIX)
                || P2P_REQUEST_SYMBOL.equals(symbol) && name != null && name.startsWith(P2P_REQUEST_PREFIX)
                || P2P_PICKUP_SYMBOL.equals(symbol) && name != null && name.startsWith(P2P_PICKUP_PREFIX)) {
                iterator.remove();
            }
        }
    }

    private static void markChanged() {
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session != null) {
            // Skipped silently when no session exists, since no set could have been edited then.
            session.getWaypointsManager().getWaypointSession().setSetChangedTime(System.currentTimeMillis());
        }
    }

    private static String waypointName(ClientboundContractWaypointPayload.WaypointKind kind, int id, String name) {
        // For example CONTRACT with name Iron and id 12 yields "Delivery: Iron #12".
        return prefix(kind) + name + " #" + id;
    }

    private static String prefix(ClientboundContractWaypointPayload.WaypointKind kind) {
        return switch (kind) {
            case MARKET_PICKUP -> MARKET_PICKUP_PREFIX;
            case PLAYER_MARKET_SUPPLY -> PLAYER_MARKET_SUPPLY_PREFIX;
            case CONTRACT -> CONTRACT_PREFIX;
            case P2P_REQUEST -> P2P_REQUEST_PREFIX;
            case P2P_PICKUP -> P2P_PICKUP_PREFIX;
        };
    }

    private static String symbol(ClientboundContractWaypointPayload.WaypointKind kind) {
        return switch (kind) {
            case MARKET_PICKUP -> MARKET_PICKUP_SYMBOL;
            case PLAYER_MARKET_SUPPLY -> PLAYER_MARKET_SUPPLY_SYMBOL;
            case CONTRACT -> CONTRACT_SYMBOL;
            case P2P_REQUEST -> P2P_REQUEST_SYMBOL;
            case P2P_PICKUP -> P2P_PICKUP_SYMBOL;
        };
    }

    private static WaypointColor color(ClientboundContractWaypointPayload.WaypointKind kind) {
        return switch (kind) {
            case MARKET_PICKUP -> WaypointColor.AQUA;
            case PLAYER_MARKET_SUPPLY -> WaypointColor.PURPLE;
            case CONTRACT -> WaypointColor.GOLD;
            // Both P2P kinds share gray and differ only by their symbols, R and X.
            case P2P_REQUEST, P2P_PICKUP -> WaypointColor.GRAY;
        };
    }

    /**
     * Holds the arguments of one deferred updateWaypoint call until the Xaero set is ready.
     */
    private record PendingUpdate(
        ClientboundContractWaypointPayload.Action action,
        ClientboundContractWaypointPayload.WaypointKind kind,
        int id,
        String name,
        BlockPos pos
    ) {
    }
}
