package io.github.ixtavo.createdelivery.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;
import io.github.ixtavo.createdelivery.registry.ModItems;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the numismatics monocle on a player who wears it in the head slot, with the monocle's
 * armor texture over the player model.
 */
public class MonocleWearableLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            CreateDeliveryRequired.MODID, "textures/models/armor/numismatics_monocle_layer_1.png");

    public MonocleWearableLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the head slot counts, as for the monocle's tooltip values.
        if (!player.getItemBySlot(EquipmentSlot.HEAD).is(ModItems.NUMISMATICS_MONOCLE.get())) {
            return;
        }
        // -1 is opaque white, so the texture keeps its own colours.
        renderColoredCutoutModel(getParentModel(), TEXTURE, poseStack, bufferSource, packedLight, player, -1);
    }
}
