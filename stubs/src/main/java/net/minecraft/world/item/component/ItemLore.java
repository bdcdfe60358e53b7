// Stand-in for Minecraft (lore component): only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore(List<Component> lines) {
        this(lines, lines);
    }
}
