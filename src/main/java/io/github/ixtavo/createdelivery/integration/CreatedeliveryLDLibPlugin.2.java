package io.github.ixtavo.createdelivery.integration;

import com.lowdragmc.lowdraglib2.plugin.ILDLibPlugin;
import com.lowdragmc.lowdraglib2.plugin.LDLibPlugin;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;

@LDLibPlugin
public final class CreatedeliveryLDLibPlugin implements ILDLibPlugin {
    @Override
    public void onLoad() {
        CreateDeliveryRequired.LOGGER.info("Create Aeronautics: Delivery Required LDLib2 integration loaded");
    }
}
