// Stand-in for Create (content registered under its ids): only what this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.equipment.clipboard.ClipboardContent;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class AllDataComponents {
    /** Not persistent here: written clipboards keep their pages only while the game runs. */
    public static final DataComponentType<ClipboardContent> CLIPBOARD_CONTENT = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "clipboard_content"), DataComponentType.<ClipboardContent>builder().build());
}
