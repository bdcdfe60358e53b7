package io.github.ixtavo.createdelivery.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllItems;

import io.github.ixtavo.createdelivery.TestConfigs;
import io.github.ixtavo.createdelivery.client.particle.FlareSmokeParticle;
import io.github.ixtavo.createdelivery.contract.ContractPricing;
import io.github.ixtavo.createdelivery.delivery.DeliveryZonesSavedData;
import io.github.ixtavo.createdelivery.registry.ModItems;
import io.github.ixtavo.createdelivery.registry.ModParticles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.HostExample;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

class ClientVisualsTest {
    private final HostExample host = TestConfigs.load();

    @Test
    void zoneFlareReachesTheClientAsFlameAndFlareSmoke() {
        host.join("FlareWatcher", false, true);
        DeliveryZonesSavedData.get(host.level).addZone(new BlockPos(-3, 60, -3), new BlockPos(3, 66, 3));
        host.tick();
        host.tick();
        var particles = Minecraft.getInstance().level.addedParticles;
        assertTrue(particles.contains(ModParticles.FLARE_SMOKE.get()));
        assertTrue(particles.contains(ParticleTypes.FLAME));
        assertInstanceOf(FlareSmokeParticle.class, host.particleEngine.createParticle(ModParticles.FLARE_SMOKE.get(),
                Minecraft.getInstance().level, 0, 70, 0, 0, 0, 0));
    }

    @Test
    void monocleOnTheHeadShowsValuesInTooltips() {
        host.join("MonocleWearer", false, true);
        var player = Minecraft.getInstance().player;
        ItemStack alloy = new ItemStack(AllItems.ANDESITE_ALLOY);
        assertTrue(tooltip(player, alloy).isEmpty());
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.NUMISMATICS_MONOCLE.get()));
        String value = String.valueOf(ContractPricing.unitContractValue(null, alloy).getAsInt());
        assertTrue(tooltip(player, alloy).stream().anyMatch(line -> line.getString().contains(value)));
    }

    private static List<Component> tooltip(Player player, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines, TooltipFlag.NORMAL, Item.TooltipContext.EMPTY));
        return lines;
    }
}
