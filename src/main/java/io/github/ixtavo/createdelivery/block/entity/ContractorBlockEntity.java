/*
 * Keeps a placer's UUID and two single-slot item containers, one for a bank card and one for a
 * clipboard, and saves them with the block. Each inner container forwards setChanged to the block
 * entity, so a change made through either exposed Container marks the block for saving. Saving
 * writes the UUID only when it is set, and writes each slot list only when it is non-empty.
 * Loading treats a missing UUID as null.
 */
package io.github.ixtavo.createdelivery.block.entity;

import io.github.ixtavo.createdelivery.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ContractorBlockEntity extends BlockEntity {
    private static final String BANK_CARD_TAG = "BankCard";
    private static final String CLIPBOARD_TAG = "Clipboard";
    private static final String PLACER_TAG = "Placer";
    private static final int CLIPBOARD_SLOT_LIMIT = 64;

    /**
     * Null until setPlacer is called or a saved Placer UUID is loaded.
     */
    private UUID placer;
    private final SimpleContainer bankCard = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            ContractorBlockEntity.this.setChanged();
        }
    };
    /**
     * Both getMaxStackSize overloads report 64, so the per-item overload ignores the item's own
     * stack limit for this slot.
     */
    private final SimpleContainer clipboard = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            ContractorBlockEntity.this.setChanged();
        }

        @Override
        public int getMaxStackSize() {
            return CLIPBOARD_SLOT_LIMIT;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return CLIPBOARD_SLOT_LIMIT;
        }
    };

    public ContractorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CONTRACTOR.get(), pos, blockState);
    }

    public UUID placer() {
        return placer;
    }

    public void setPlacer(UUID placer) {
        this.placer = placer;
        setChanged();
    }

    /**
     * Returns the live container, not a copy, so writes through it reach this block entity's
     * setChanged via the override above.
     */
    public Container bankCardContainer() {
        return bankCard;
    }

    public ItemStack bankCard() {
        return bankCard.getItem(0);
    }

    public Container clipboardContainer() {
        return clipboard;
    }

    public ItemStack clipboard() {
        return clipboard.getItem(0);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Assigning null when the key is absent means a tag without Placer leaves no stale UUID
        // behind.
        placer = tag.hasUUID(PLACER_TAG) ? tag.getUUID(PLACER_TAG) : null;
        // An absent key yields an empty list.
        bankCard.fromTag(tag.getList(BANK_CARD_TAG, Tag.TAG_COMPOUND), registries);
        clipboard.fromTag(tag.getList(CLIPBOARD_TAG, Tag.TAG_COMPOUND), registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (placer != null) {
            tag.putUUID(PLACER_TAG, placer);
        }
        // createTag lists only non-empty stacks, so an empty slot leaves the key out of the saved
        // tag altogether.
        ListTag items = bankCard.createTag(registries);
        if (!items.isEmpty()) {
            tag.put(BANK_CARD_TAG, items);
        }
        ListTag clipboardItems = clipboard.createTag(registries);
        if (!clipboardItems.isEmpty()) {
            tag.put(CLIPBOARD_TAG, clipboardItems);
        }
    }
}
