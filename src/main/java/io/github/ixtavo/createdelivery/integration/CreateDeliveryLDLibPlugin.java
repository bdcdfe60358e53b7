/*
 * Logs an info line with the mod id when LDLib2 calls onLoad on this plugin, marking the
 * integration as started.
 */
package io.github.ixtavo.createdelivery.integration;

import com.lowdragmc.lowdraglib2.plugin.ILDLibPlugin;
import com.lowdragmc.lowdraglib2.plugin.LDLibPlugin;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;

@LDLibPlugin
public class CreateDeliveryLDLibPlugin implements ILDLibPlugin {
    @Override
    public void onLoad() {
        CreateDeliveryRequired.LOGGER.info("LDLib2 integration initialized for {}", CreateDeliveryRequired.MODID);
    }
}
