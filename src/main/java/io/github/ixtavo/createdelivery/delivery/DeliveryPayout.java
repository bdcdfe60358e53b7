/*
 * Pays out the spur reward of a completed delivery contract. A contract with a payment account is
 * first credited through the Numismatics bank, reached by reflection. If that fails or no account
 * is set, coins go to the owner's inventory when the owner is online, or are dropped at the
 * contractor position otherwise. The greedy split in coinStacks relies on the coin list being
 * ordered from highest to lowest value.
 */
package io.github.ixtavo.createdelivery.delivery;

import io.github.ixtavo.createdelivery.CreateDeliveryRequired;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class DeliveryPayout {
    /**
     * Value of each Numismatics coin item in spurs; this order must stay descending.
     */
    private static final List<CoinDenomination> COINS = List.of(
        new CoinDenomination("sun", 4_096),
        new CoinDenomination("crown", 512),
        new CoinDenomination("cog", 64),
        new CoinDenomination("sprocket", 16),
        new CoinDenomination("bevel", 8),
        new CoinDenomination("spur", 1)
    );

    private DeliveryPayout() {
    }

    /**
     * Returns false only when the owner is offline and the coins were dropped into the world
     * instead of handed over.
     */
    public static boolean pay(ServerLevel level, DeliveryZonesSavedData.DeliveryContract contract) {
        var paymentAccountId = contract.paymentAccountId();
        if (paymentAccountId != null && depositToAccount(paymentAccountId, contract.rewardSpurs())) {
            return true;
        }

        var owner = level.getServer().getPlayerList().getPlayer(contract.owner());
        if (owner == null) {
            dropCoins(level, contract.contractorPos(), contract.rewardSpurs());
            return false;
        }

        giveCoins(owner, contract.rewardSpurs());
        return true;
    }

    /**
     * Reads the static BANK field, gets or creates a PLAYER-type account for the id, and deposits
     * into it. Any reflective or runtime failure is logged and reported as false, which makes pay
     * fall back to coins.
     */
    public static boolean depositToAccount(UUID accountId, int spurs) {
        try {
            var numismaticsClass = Class.forName("dev.ithundxr.createnumismatics.Numismatics");
            var bankField = numismaticsClass.getField("BANK");
            var bank = bankField.get(null);
            var accountTypeClass = Class.forName("dev.ithundxr.createnumismatics.content.backend.BankAccount$Type");
            @SuppressWarnings({"rawtypes", "unchecked"})
            var playerType = Enum.valueOf(accountTypeClass.asSubclass(Enum.class), "PLAYER");
            var getOrCreateAccount = bank.getClass().getMethod("getOrCreateAccount", UUID.class, accountTypeClass);
            var account = getOrCreateAccount.invoke(bank, accountId, playerType);
            account.getClass().getMethod("deposit", int.class).invoke(account, spurs);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            CreateDeliveryRequired.LOGGER.warn("Unable to deposit delivery payout into Numismatics bank account", exception);
            return false;
        }
    }

    private static void giveCoins(ServerPlayer player, int spurs) {
        for (var stack : coinStacks(spurs)) {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    private static void dropCoins(ServerLevel level, BlockPos pos, int spurs) {
        for (var stack : coinStacks(spurs)) {
            // Each stack spawns centred on the block, one unit above the given position.
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, stack));
        }
    }

    /**
     * Greedy split: 600 spurs gives one crown (512), leaving 88, then one cog (64), leaving 24,
     * then one sprocket and one bevel, leaving 0. Zero or negative amounts produce an empty list.
     */
    private static List<ItemStack> coinStacks(int spurs) {
        var stacks = new ArrayList<ItemStack>();
        var remaining = spurs;
        for (var coin : COINS) {
            var count = remaining / coin.valueInSpurs();
            if (count <= 0) {
                continue;
            }

            var item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("numismatics", coin.itemPath()));
            // Counts above the item's default maximum stack size are split across several stacks.
            while (count > 0) {
                var stackSize = Math.min(count, item.getDefaultMaxStackSize());
                stacks.add(new ItemStack(item, stackSize));
                count -= stackSize;
            }
            remaining %= coin.valueInSpurs();
        }
        return stacks;
    }

    private record CoinDenomination(String itemPath, int valueInSpurs) {
    }
}
