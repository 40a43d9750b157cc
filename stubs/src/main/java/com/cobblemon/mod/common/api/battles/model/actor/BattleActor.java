// Stand-in for Cobblemon's BattleActor (Cobblemon is not served): a player, NPC trainer or wild Pokemon
// in a server battle, with its team; each BattlePokemon is given its actor, as Cobblemon does.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;

public class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = pokemonList;
        pokemonList.forEach(pokemon -> pokemon.setActor(this));
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }
}
