// Stand-in for Minecraft (sends menu changes to the client): only what this mod calls.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendInitialData(AbstractContainerMenu container, List<ItemStack> items, ItemStack carried, int[] initialData);

    void sendSlotChange(AbstractContainerMenu container, int slot, ItemStack stack);

    void sendCarriedChange(AbstractContainerMenu container, ItemStack stack);

    void sendDataChange(AbstractContainerMenu container, int id, int value);
}
