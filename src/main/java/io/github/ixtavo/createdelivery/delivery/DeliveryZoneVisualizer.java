/*
 * Server-side visualization of delivery zones and marked sub-levels, driven by the post level
 * tick. Every 20 ticks it draws each zone's scanner box as dust particles along its twelve edges,
 * coloured by whether a market order uses the zone, and outlines marked sub-levels. Every 2 ticks
 * it sends flare packets above each zone. Flares are kept per dimension and zone id in a static
 * map, so a zone that disappears keeps a flare that fades over 80 ticks before its entry is
 * dropped. Sending is limited to players within a view distance padded by the box's largest side.
 */
package io.github.ixtavo.createdelivery.delivery;

import io.github.ixtavo.createdelivery.network.ClientboundFlarePayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class DeliveryZoneVisualizer {
    private static final int AREA_VISUALIZATION_INTERVAL_TICKS = 20;
    private static final int FLARE_INTERVAL_TICKS = 2;
    private static final int FLARE_FADE_TICKS = 80;
    /**
     * Base radius for edge particles; sendParticle pads it with the box's largest side.
     */
    private static final double VIEW_DISTANCE = 96.0D;
    private static final double FLARE_VIEW_DISTANCE = 256.0D;
    private static final DustParticleOptions DELIVERY_ZONE_PARTICLE = new DustParticleOptions(
        new Vector3f(0.15F, 0.45F, 1.0F),
        1.35F
    );
    private static final DustParticleOptions PICKUP_ZONE_PARTICLE = new DustParticleOptions(
        new Vector3f(0.10F, 1.0F, 0.25F),
        1.35F
    );
    private static final DustParticleOptions MARKED_SUBLEVEL_PARTICLE = new DustParticleOptions(
        new Vector3f(1.0F, 0.75F, 0.1F),
        1.25F
    );
    private static final DustParticleOptions PICKUP_SUBLEVEL_PARTICLE = new DustParticleOptions(
        new Vector3f(0.10F, 1.0F, 0.25F),
        1.25F
    );
    /**
     * Shared across ticks and keyed first by dimension, so zones with equal ids in different
     * levels keep separate flares.
     */
    private static final Map<ResourceKey<Level>, Map<Integer, StoredFlare>> FLARES = new HashMap<>();

    private DeliveryZoneVisualizer() {
    }

    /**
     * Non-server levels are ignored. Both intervals are tested against game time, so on ticks
     * divisible by 20 boxes and flares run together.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        var gameTime = level.getGameTime();
        var zones = DeliveryZonesSavedData.get(level);

        if (gameTime % AREA_VISUALIZATION_INTERVAL_TICKS == 0L) {
            renderAreaEffects(level, zones);
            renderMarkedSubLevels(level);
        }

        if (gameTime % FLARE_INTERVAL_TICKS == 0L) {
            renderFlareEffects(level, zones, gameTime);
        }
    }

    /**
     * Draws the box and a full-strength flare at once, outside the tick schedule, without touching
     * the stored flare map.
     */
    public static void highlightZone(ServerLevel level, DeliveryZonesSavedData.DeliveryZone zone) {
        var zones = DeliveryZonesSavedData.get(level);
        var pickupZone = zones.marketOrderForZone(zone.id()) != null;
        renderAreaBox(level, zone.scannerBox(), pickupZone);
        renderFlare(level, zone.scannerBox(), 1.0F, isP2PZone(zone, zones));
    }

    private static void renderAreaEffects(ServerLevel level, DeliveryZonesSavedData zones) {
        if (zones.isEmpty()) {
            return;
        }

        for (var zone : zones.zones()) {
            var pickupZone = zones.marketOrderForZone(zone.id()) != null;
            renderAreaBox(level, zone.scannerBox(), pickupZone);
        }
    }

    /**
     * Green boxes mark zones that have a market order; blue ones mark plain delivery zones.
     */
    private static void renderAreaBox(ServerLevel level, AABB box, boolean pickupZone) {
        renderBox(level, box, pickupZone ? PICKUP_ZONE_PARTICLE : DELIVERY_ZONE_PARTICLE);
    }

    private static void renderFlareEffects(ServerLevel level, DeliveryZonesSavedData zones, long gameTime) {
        // The first pass refreshes or creates a flare for every current zone, updating its box,
        // its kind and the time it was last seen.
        var flares = FLARES.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        var activeZoneIds = new HashSet<Integer>();

        for (var zone : zones.zones()) {
            activeZoneIds.add(zone.id());
            var p2p = isP2PZone(zone, zones);
            flares.compute(zone.id(), (ignored, existing) -> {
                if (existing == null) {
                    return new StoredFlare(zone.scannerBox(), gameTime, p2p);
                }

                existing.box = zone.scannerBox();
                existing.lastSeenGameTime = gameTime;
                existing.p2p = p2p;
                return existing;
            });
        }

        // The second pass fades flares whose zones are gone: after 40 ticks the strength is 0.5,
        // at 80 it is 0 and nothing is sent, and past 80 the entry is removed.
        var iterator = flares.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            var flare = entry.getValue();
            var closedTicks = activeZoneIds.contains(entry.getKey()) ? 0L : gameTime - flare.lastSeenGameTime;
            if (closedTicks > FLARE_FADE_TICKS) {
                iterator.remove();
                continue;
            }

            var strength = closedTicks <= 0L
                ? 1.0F
                : 1.0F - (float) closedTicks / FLARE_FADE_TICKS;
            renderFlare(level, flare.box, strength, flare.p2p);
        }
    }

    /**
     * When a contract is attached, only its offer id decides; the market order is checked only for
     * zones without a contract.
     */
    private static boolean isP2PZone(DeliveryZonesSavedData.DeliveryZone zone, DeliveryZonesSavedData zones) {
        if (zone.contract() != null) {
            var offerId = zone.contract().offerId();
            return offerId != null && offerId.startsWith("p2p_request_");
        }

        var order = zones.marketOrderForZone(zone.id());
        return order != null
            && order.offerId() != null
            && order.offerId().startsWith("player_market_listing_");
    }

    /**
     * Returns quietly when SableSubLevelAccess.get returns null. Pickup-marked sub-levels are
     * drawn green and other marked ones orange.
     */
    private static void renderMarkedSubLevels(ServerLevel level) {
        var sable = SableSubLevelAccess.get();
        if (sable == null) {
            return;
        }

        try {
            for (var subLevel : sable.subLevels(level)) {
                if (sable.isMarked(subLevel)) {
                    renderBox(level, sable.boundingBox(subLevel), sable.isPickupMarked(subLevel) ? PICKUP_SUBLEVEL_PARTICLE : MARKED_SUBLEVEL_PARTICLE);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Failures while reading sub-levels only skip this visualization pass.
        }
    }

    private static void renderBox(ServerLevel level, AABB box, DustParticleOptions particle) {
        // The spacing keeps about 24 points along the longest side, so a box 60 long gets a step
        // of 3. The extra call after each loop draws the far end when the step overshoots it.
        var step = Math.max(1.0D, Math.ceil(Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize())) / 24.0D));

        for (var x = box.minX; x <= box.maxX; x += step) {
            renderCorners(level, box, Math.min(x, box.maxX), Axis.X, particle);
        }
        renderCorners(level, box, box.maxX, Axis.X, particle);

        for (var y = box.minY; y <= box.maxY; y += step) {
            renderCorners(level, box, Math.min(y, box.maxY), Axis.Y, particle);
        }
        renderCorners(level, box, box.maxY, Axis.Y, particle);

        for (var z = box.minZ; z <= box.maxZ; z += step) {
            renderCorners(level, box, Math.min(z, box.maxZ), Axis.Z, particle);
        }
        renderCorners(level, box, box.maxZ, Axis.Z, particle);
    }

    /**
     * Places one point on each of the four box edges that run parallel to the given axis, at the
     * given coordinate along that axis.
     */
    private static void renderCorners(ServerLevel level, AABB box, double value, Axis axis, DustParticleOptions particle) {
        if (axis == Axis.X) {
            particle(level, box, particle, value, box.minY, box.minZ);
            particle(level, box, particle, value, box.minY, box.maxZ);
            particle(level, box, particle, value, box.maxY, box.minZ);
            particle(level, box, particle, value, box.maxY, box.maxZ);
        } else if (axis == Axis.Y) {
            particle(level, box, particle, box.minX, value, box.minZ);
            particle(level, box, particle, box.minX, value, box.maxZ);
            particle(level, box, particle, box.maxX, value, box.minZ);
            particle(level, box, particle, box.maxX, value, box.maxZ);
        } else {
            particle(level, box, particle, box.minX, box.minY, value);
            particle(level, box, particle, box.minX, box.maxY, value);
            particle(level, box, particle, box.maxX, box.minY, value);
            particle(level, box, particle, box.maxX, box.maxY, value);
        }
    }

    /**
     * The source sits 0.35 above the top of the box and wobbles up to 0.10 around its centre. The
     * seed, derived from position, puts different zones out of phase.
     */
    private static void renderFlare(ServerLevel level, AABB box, float strength, boolean p2p) {
        if (strength <= 0.0F) {
            return;
        }

        var center = box.getCenter();
        var base = box.maxY + 0.35D;
        var t = level.getGameTime() * 0.11D;
        var seed = center.x * 0.07D + center.z * 0.13D;
        var sourceX = center.x + Math.sin(t + seed) * 0.10D;
        var sourceZ = center.z + Math.cos(t * 0.85D + seed) * 0.10D;

        sendFlare(level, box, sourceX, base, sourceZ, strength, p2p);
    }

    private static void particle(ServerLevel level, AABB box, DustParticleOptions particle, double x, double y, double z) {
        sendParticle(level, box, particle, x, y, z, 1, 0.0D, 0.0D, VIEW_DISTANCE);
    }

    private static void sendParticle(ServerLevel level, AABB box, ParticleOptions particle, double x, double y, double z, int count, double horizontalSpread, double verticalSpread, double viewDistance) {
        sendParticle(level, box, particle, x, y, z, count, horizontalSpread, verticalSpread, viewDistance, 0.0D);
    }

    /**
     * Sends to each nearby player separately, so the padded range from the box centre, compared
     * squared, decides who receives the particle.
     */
    private static void sendParticle(ServerLevel level, AABB box, ParticleOptions particle, double x, double y, double z, int count, double horizontalSpread, double verticalSpread, double viewDistance, double speed) {
        var center = box.getCenter();
        var range = viewDistance + Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
        var rangeSqr = range * range;

        for (var player : level.players()) {
            if (player.distanceToSqr(center) <= rangeSqr) {
                level.sendParticles(
                    player,
                    particle,
                    true,
                    x,
                    y,
                    z,
                    count,
                    horizontalSpread,
                    verticalSpread,
                    horizontalSpread,
                    speed
                );
            }
        }
    }

    /**
     * Builds one payload and sends it to every player within the padded flare range of the box
     * centre.
     */
    private static void sendFlare(ServerLevel level, AABB box, double x, double y, double z, float strength, boolean p2p) {
        var center = box.getCenter();
        var range = FLARE_VIEW_DISTANCE + Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
        var rangeSqr = range * range;
        var payload = new ClientboundFlarePayload(x, y, z, strength, p2p);

        for (var player : level.players()) {
            if (player.distanceToSqr(center) <= rangeSqr) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    private enum Axis {
        X,
        Y,
        Z
    }

    /**
     * Mutable so the flare pass can update it in place; lastSeenGameTime drives the fade once its
     * zone is gone.
     */
    private static final class StoredFlare {
        private AABB box;
        private long lastSeenGameTime;
        private boolean p2p;

        private StoredFlare(AABB box, long lastSeenGameTime, boolean p2p) {
            this.box = box;
            this.lastSeenGameTime = lastSeenGameTime;
            this.p2p = p2p;
        }
    }
}
