package io.github.ixtavo.createdelivery.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

/**
 * Adds nothing to ArmorItem; the subclass only gives the item a type of its own.
 */
public class NumismaticsMonocleItem extends ArmorItem {
    public NumismaticsMonocleItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(material, type, properties);
    }
}
