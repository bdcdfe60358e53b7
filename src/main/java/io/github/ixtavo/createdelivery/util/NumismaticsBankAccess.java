/*
 * Reads and charges the bank account tied to a card item stack by calling the bank classes through
 * reflection, looked up by name on every call, so there is no compile-time link to them. balance
 * and deduct both go through account, which gets the card's account UUID and asks the static BANK
 * object for that account; accountId runs only the first step. Any failure, including absent
 * classes, missing methods or wrong return types, is swallowed and turned into empty, false or
 * null.
 */
package io.github.ixtavo.createdelivery.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class NumismaticsBankAccess {
    private NumismaticsBankAccess() {
    }

    public static OptionalInt balance(ItemStack bankCard) {
        Object account = account(bankCard);
        if (account == null) {
            return OptionalInt.empty();
        }

        try {
            // A null balance fails the unboxing in OptionalInt.of and is caught, giving empty.
            return OptionalInt.of((Integer) account.getClass().getMethod("getBalance").invoke(account));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return OptionalInt.empty();
        }
    }

    public static boolean deduct(ItemStack bankCard, int spurs) {
        Object account = account(bankCard);
        if (account == null) {
            return false;
        }

        try {
            // The account's own result is returned; a null result fails unboxing and yields false.
            return (Boolean) account.getClass().getMethod("deduct", int.class).invoke(account, spurs);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    public static UUID accountId(ItemStack bankCard) {
        if (bankCard.isEmpty()) {
            return null;
        }

        try {
            Class<?> cardItemClass = Class.forName("dev.ithundxr.createnumismatics.content.bank.CardItem");
            Method getCardAccountId = cardItemClass.getMethod("get", ItemStack.class);
            return (UUID) getCardAccountId.invoke(null, bankCard);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns null for an empty stack, a card with no account id, or any lookup error.
     */
    private static Object account(ItemStack bankCard) {
        if (bankCard.isEmpty()) {
            return null;
        }

        try {
            Class<?> cardItemClass = Class.forName("dev.ithundxr.createnumismatics.content.bank.CardItem");
            Method getCardAccountId = cardItemClass.getMethod("get", ItemStack.class);
            UUID accountId = (UUID) getCardAccountId.invoke(null, bankCard);
            if (accountId == null) {
                return null;
            }

            Class<?> numismaticsClass = Class.forName("dev.ithundxr.createnumismatics.Numismatics");
            Field bankField = numismaticsClass.getField("BANK");
            // BANK is read as a static field; if it is null, the getClass call below throws and is
            // caught, giving null.
            Object bank = bankField.get(null);
            // getAccount's result is returned as is, so a null account makes balance empty and
            // deduct false.
            return bank.getClass().getMethod("getAccount", UUID.class).invoke(bank, accountId);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
