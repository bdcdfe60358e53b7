// Stand-in for Create: Numismatics (bank accounts, cards, coins): only what this mod calls.
package dev.ithundxr.createnumismatics.content.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalBankManager {
    public Map<UUID, BankAccount> accounts = new HashMap<>();

    public BankAccount getAccount(UUID uuid) {
        return accounts.get(uuid);
    }

    public BankAccount getOrCreateAccount(UUID uuid, BankAccount.Type type) {
        if (uuid == null) {
            throw new RuntimeException("UUID cannot be null");
        }
        return accounts.computeIfAbsent(uuid, id -> new BankAccount(id, type));
    }
}
