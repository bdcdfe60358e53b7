/*
 * Spawns a short burst of flame, ember and smoke particles at a point in the client world, sized
 * by a strength factor and gated by client config toggles. spawnFlare checks the toggles, the
 * strength and the loaded level, then turns strength into a particle count for each of four
 * layers. addParticles scatters each layer around its anchor with Gaussian offsets and small
 * random velocities.
 */
package io.github.ixtavo.createdelivery.client;

import io.github.ixtavo.createdelivery.Config;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;

public final class ClientFlareEffects {
    private ClientFlareEffects() {
    }

    public static void spawnFlare(double x, double y, double z, float strength, boolean p2p) {
        // The global toggle suppresses every flare; a p2p flare also needs the p2p toggle to be
        // on.
        if (!Config.SHOW_FLARE_EFFECTS.get() || p2p && !Config.SHOW_P2P_FLARE_EFFECTS.get()) {
            return;
        }
        // Without this early return, zero or negative strength would still draw one particle per
        // layer, because of the Math.max floor below.
        if (strength <= 0.0F) {
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        // Counts scale linearly with strength and never drop below 1; for strength 0.5 this gives
        // flame 2, ember 1, base smoke round(2.5)=3 and trail 1, while strength 0.1 rounds to 0
        // and is lifted to 1.
        int flameCount = Math.max(1, Math.round(4.0F * strength));
        int emberCount = Math.max(1, Math.round(2.0F * strength));
        int baseCount = Math.max(1, Math.round(5.0F * strength));
        int trailCount = Math.max(1, Math.round(2.0F * strength));

        // Layers stack upward: flames at the origin, embers 0.15 above, dense smoke at 0.55 and a
        // wider, looser trail at 1.65.
        addParticles(level, ParticleTypes.FLAME, x, y, z, flameCount, 0.16D, 0.05D, 0.02D);
        addParticles(level, ParticleTypes.LAVA, x, y + 0.15D, z, emberCount, 0.10D, 0.02D, 0.008D);
        addParticles(level, ModParticles.FLARE_SMOKE.get(), x, y + 0.55D, z, baseCount, 0.18D, 0.08D, 0.012D);
        addParticles(level, ModParticles.FLARE_SMOKE.get(), x, y + 1.65D, z, trailCount, 0.26D, 0.12D, 0.012D);
    }

    private static void addParticles(
        ClientLevel level,
        ParticleOptions particle,
        double x,
        double y,
        double z,
        int count,
        double horizontalSpread,
        double verticalSpread,
        double speed
    ) {
        RandomSource random = level.random;
        for (int index = 0; index < count; index++) {
            // Each spread acts as the standard deviation of a Gaussian offset, and x and z share
            // the horizontal spread so the cloud is round from above.
            double particleX = x + random.nextGaussian() * horizontalSpread;
            double particleY = y + random.nextGaussian() * verticalSpread;
            double particleZ = z + random.nextGaussian() * horizontalSpread;
            double velocityX = random.nextGaussian() * speed;
            double velocityY = random.nextGaussian() * speed;
            double velocityZ = random.nextGaussian() * speed;
            level.addAlwaysVisibleParticle(particle, true, particleX, particleY, particleZ, velocityX, velocityY, velocityZ);
        }
    }
}
