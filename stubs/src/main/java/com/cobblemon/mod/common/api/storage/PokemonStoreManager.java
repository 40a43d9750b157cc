// Stand-in for Cobblemon's PokemonStoreManager (Cobblemon is not served): each player's party by UUID.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;

public class PokemonStoreManager {
    private final Map<UUID, List<Pokemon>> parties = new ConcurrentHashMap<>();

    public List<Pokemon> getParty(UUID playerId, RegistryAccess registryAccess) {
        return parties.computeIfAbsent(playerId, id -> new ArrayList<>());
    }
}
