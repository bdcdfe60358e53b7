// Stand-in for Create: Numismatics (bank accounts, cards, coins): only what this mod calls.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.UUID;

public class BankAccount {
    public enum Type {
        PLAYER,
        BLAZE_BANKER
    }

    public final UUID id;
    public final Type type;
    private int balance;

    public BankAccount(UUID id, Type type) {
        this.id = id;
        this.type = type;
    }

    public int getBalance() {
        return balance;
    }

    public void deposit(int amount) {
        if (amount > 0) {
            balance += amount;
        }
    }

    public boolean deduct(int amount) {
        if (amount < 0 || balance < amount) {
            return false;
        }
        balance -= amount;
        return true;
    }
}
