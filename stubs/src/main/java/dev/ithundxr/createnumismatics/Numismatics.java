// Stand-in for Create: Numismatics (bank accounts, cards, coins): only what this mod calls.
package dev.ithundxr.createnumismatics;

import dev.ithundxr.createnumismatics.content.backend.GlobalBankManager;

public class Numismatics {
    public static final String MOD_ID = "numismatics";
    public static final GlobalBankManager BANK = new GlobalBankManager();
}
