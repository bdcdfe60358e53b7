/*
 * Registers the flare smoke particle type under the createdeliveryrequired namespace. Its holder
 * resolves only after register hooks the deferred register onto the mod event bus.
 */
package io.github.ixtavo.createdelivery.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    /**
     * Uses the generic particle type registry, which is why the holder's registry type is the
     * wildcard ParticleType<?>.
     */
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(
            Registries.PARTICLE_TYPE,
            "createdeliveryrequired"
    );

    /**
     * Flare smoke is always visible (override limiter), so distant flares keep their columns.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> FLARE_SMOKE =
            PARTICLE_TYPES.register("flare_smoke", () -> new SimpleParticleType(true));

    private ModParticles() {
    }

    /**
     * Call on the mod event bus during setup, as with the block register.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}
