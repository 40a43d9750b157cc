// Stand-in for Cobblemon's ClientParty (Cobblemon is not served): the local player's party slots.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClientParty {
    private final List<Pokemon> slots = new ArrayList<>();

    public List<Pokemon> getSlots() {
        return slots;
    }

    public Pokemon get(int slot) {
        return slot < slots.size() ? slots.get(slot) : null;
    }

    public Pokemon findByUUID(UUID uuid) {
        return slots.stream().filter(pokemon -> pokemon.getUuid().equals(uuid)).findFirst().orElse(null);
    }
}
