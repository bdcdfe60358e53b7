/*
 * Client-side red smoke particle for flares that shoots upward, drifts in a small horizontal sway,
 * and grows and fades over 295 to 369 ticks. The constructor picks random phases, sway strength,
 * size and one of three red shades. tick advances motion, size and alpha from the age/lifetime
 * ratio. Provider returns null while the flare-effects config is off, so no particle is made.
 */
package io.github.ixtavo.createdelivery.client.particle;

import io.github.ixtavo.createdelivery.Config;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class FlareSmokeParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float baseQuadSize;
    private final float swayPhaseX;
    private final float swayPhaseZ;
    private final float swayAmplitude;

    private FlareSmokeParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        // Random phases over a full turn keep neighbouring particles out of step.
        this.swayPhaseX = this.random.nextFloat() * 6.2831855F;
        this.swayPhaseZ = this.random.nextFloat() * 6.2831855F;
        this.swayAmplitude = 0.00045F + this.random.nextFloat() * 0.00085F;
        // move then ignores block collisions.
        this.hasPhysics = false;
        this.friction = 0.972F;
        this.gravity = -0.00012F;
        // Spawn speeds are scaled by 0.006, so the upward 0.235 to 0.28 per tick dominates.
        this.xd = xSpeed * 0.006 + (this.random.nextDouble() - 0.5) * 0.0009;
        this.yd = 0.235 + this.random.nextDouble() * 0.045 + ySpeed * 0.006;
        this.zd = zSpeed * 0.006 + (this.random.nextDouble() - 0.5) * 0.0009;
        this.lifetime = 295 + this.random.nextInt(75);
        this.baseQuadSize = 0.92F + this.random.nextFloat() * 0.52F;
        this.quadSize = this.baseQuadSize;
        this.setGradientColor();
        this.alpha = 0.78F;
        this.roll = this.random.nextFloat() * 6.2831855F;
        this.oRoll = this.roll;
        this.setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;

        // Post-increment compares the old age, so removal comes on the tick after age reaches
        // lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.setSpriteFromAge(this.sprites);

        // Sway is added to velocity each tick; different x and z frequencies keep the path from
        // being a straight diagonal.
        double swayX = Math.sin(this.age * 0.028F + this.swayPhaseX) * this.swayAmplitude;
        double swayZ = Math.cos(this.age * 0.032F + this.swayPhaseZ) * this.swayAmplitude;
        this.xd += swayX;
        this.zd += swayZ;
        this.move(this.xd, this.yd, this.zd);

        this.xd *= this.friction;
        // Vertical speed decays slower than horizontal: 0.25 upward falls to about 0.185 after 100
        // ticks.
        this.yd *= 0.997;
        this.zd *= this.friction;

        float progress = (float) this.age / (float) this.lifetime;
        // Size grows linearly from 0.94 to 1.19 times the base.
        this.quadSize = this.baseQuadSize * (0.94F + progress * 0.25F);
        // Fades in over the first 5% (15 ticks of a 300-tick life) and out after 76%; at progress
        // 0.88, fadeOut is 0.5 and alpha 0.39.
        float fadeIn = Math.min(1.0F, progress / 0.05F);
        float fadeOut = progress > 0.76F ? Math.max(0.0F, 1.0F - (progress - 0.76F) / 0.24F) : 1.0F;
        this.alpha = 0.78F * fadeIn * fadeOut;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return this.quadSize;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    private void setGradientColor() {
        // 25% dark red, 45% mid red, 30% bright red, with green and blue near zero.
        float variant = this.random.nextFloat();
        if (variant < 0.25F) {
            this.rCol = 0.42F + this.random.nextFloat() * 0.08F;
            this.gCol = 0.004F + this.random.nextFloat() * 0.008F;
            this.bCol = 0.004F;
        } else if (variant < 0.7F) {
            this.rCol = 0.58F + this.random.nextFloat() * 0.1F;
            this.gCol = 0.008F + this.random.nextFloat() * 0.014F;
            this.bCol = 0.006F;
        } else {
            this.rCol = 0.78F + this.random.nextFloat() * 0.08F;
            this.gCol = 0.018F + this.random.nextFloat() * 0.024F;
            this.bCol = 0.01F;
        }
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public FlareSmokeParticle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // Read on every spawn, so a config change applies at once.
            if (!Config.SHOW_FLARE_EFFECTS.get()) {
                return null;
            }
            return new FlareSmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
