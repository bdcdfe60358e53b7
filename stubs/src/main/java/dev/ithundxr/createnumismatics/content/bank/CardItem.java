// Stand-in for Create: Numismatics (bank accounts, cards, coins): only what this mod calls.
package dev.ithundxr.createnumismatics.content.bank;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class CardItem extends Item {
    private static final String ACCOUNT_ID = "AccountID";
    public final DyeColor color;

    public CardItem(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    public static ItemStack set(ItemStack itemStack, UUID id) {
        CustomData.update(DataComponents.CUSTOM_DATA, itemStack, tag -> tag.putUUID(ACCOUNT_ID, id));
        return itemStack;
    }

    public static boolean isBound(ItemStack itemStack) {
        return itemStack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().hasUUID(ACCOUNT_ID);
    }

    public static UUID get(ItemStack itemStack) {
        return isBound(itemStack) ? itemStack.get(DataComponents.CUSTOM_DATA).copyTag().getUUID(ACCOUNT_ID) : null;
    }
}
