// Stand-in for Minecraft (client particle): only what this mod calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** Moves without collision; drawing does nothing. */
public abstract class Particle {
    protected final ClientLevel level;
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected final RandomSource random = RandomSource.create();

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        // Keeps the speed as given; Minecraft's constructor randomises and rescales it.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        // Minecraft also multiplies x and z speed by 0.7 while on the ground; this stub has no
        // ground state.
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void move(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public abstract ParticleRenderType getRenderType();
}
