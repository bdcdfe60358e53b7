// Stand-in for Minecraft (client level): only what this mod calls; a client view sharing the
// server level's chunks, particles are recorded instead of drawn.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public final List<ParticleOptions> addedParticles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, Level shareChunksWith) {
        super(dimension, true, shareChunksWith);
    }

    @Override
    public List<? extends Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        addedParticles.add(particle);
    }
}
