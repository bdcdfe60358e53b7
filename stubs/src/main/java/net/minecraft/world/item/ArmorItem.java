// Stand-in for Minecraft (armor item): only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    /**
     * Vanilla armor also refuses to swap a worn piece whose enchantment prevents removal, and
     * plays the equip sound. This stub skips both: it only copies the held stack into the slot.
     */
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    /** Puts the held piece on and hands back what was worn, as vanilla's equip-by-use does. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack worn = player.getItemBySlot(getEquipmentSlot());
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        player.setItemSlot(getEquipmentSlot(), held.copy());
        return InteractionResultHolder.sidedSuccess(worn.isEmpty() ? ItemStack.EMPTY : worn.copy(), level.isClientSide());
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11),
        CHESTPLATE(EquipmentSlot.CHEST, 16),
        LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13);

        private final EquipmentSlot slot;
        private final int durability;

        Type(EquipmentSlot slot, int durability) {
            this.slot = slot;
            this.durability = durability;
        }

        public int getDurability(int durabilityFactor) {
            return durability * durabilityFactor;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }
    }
}
