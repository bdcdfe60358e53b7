// Stand-in for Create: Numismatics (bank accounts, cards, coins): only what this mod calls.
package dev.ithundxr.createnumismatics.content.bank;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

public class IDCardItem extends Item {
    public final DyeColor color;

    public IDCardItem(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }
}
