// Stand-in for Minecraft (player model): only what this mod calls; nothing is drawn.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
    private final boolean slim;

    public PlayerModel(boolean slim) {
        this.slim = slim;
    }

    public boolean isSlim() {
        return slim;
    }
}
