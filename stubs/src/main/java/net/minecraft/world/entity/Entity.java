// Stand-in for Minecraft (entity): position, level and identity only.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static int nextId;

    private final int id = ++nextId;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean shiftKeyDown;
    private boolean removed;
    protected final RandomSource random = RandomSource.create();

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public Component getDisplayName() {
        return getName();
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /**
     * Always 0 here, so the eyes sit at the feet; Minecraft derives eye height from the entity's
     * size.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public final Vec3 getEyePosition() {
        return position.add(0.0D, getEyeHeight(), 0.0D);
    }

    /**
     * partialTick is ignored, unlike Minecraft, which interpolates from the last tick's position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    /**
     * One fixed 0.6 by 1.8 box for every entity here; Minecraft sizes it by entity type and pose.
     */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.3D, position.y, position.z - 0.3D, position.x + 0.3D, position.y + 1.8D, position.z + 0.3D);
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Vec3 other) {
        return position.distanceToSqr(other);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    public boolean hasPermissions(int level) {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public void discard() {
        removed = true;
    }
}
