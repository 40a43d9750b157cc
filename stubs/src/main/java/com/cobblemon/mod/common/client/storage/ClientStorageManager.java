// Stand-in for Cobblemon's client storage (Cobblemon is not served): the local player's party as the
// client sees it, and the selected party slot.
package com.cobblemon.mod.common.client.storage;

public class ClientStorageManager {
    private final ClientParty party = new ClientParty();
    private int selectedSlot = -1;

    public ClientParty getMyParty() {
        return party;
    }
}
