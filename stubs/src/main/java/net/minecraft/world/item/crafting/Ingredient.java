// Stand-in for Minecraft (crafting ingredient): only what this mod calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here, while Minecraft matches an empty stack.
        return items.stream().anyMatch(item -> stack.is(item.getItem()));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
