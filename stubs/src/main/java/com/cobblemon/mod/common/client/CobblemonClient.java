// Stand-in for Cobblemon's CobblemonClient (Cobblemon is not served): Kotlin object shape, with the
// client battle kept in a private static field as Kotlin compiles an object's property.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.storage.ClientStorageManager;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();
    private static ClientBattle battle;
    private final ClientStorageManager storage = new ClientStorageManager();

    private CobblemonClient() {
    }

    public ClientBattle getBattle() {
        return battle;
    }

    public void setBattle(ClientBattle value) {
        battle = value;
    }

    public ClientStorageManager getStorage() {
        return storage;
    }
}
