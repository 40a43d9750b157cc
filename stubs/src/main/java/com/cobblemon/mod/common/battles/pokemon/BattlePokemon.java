// Stand-in for Cobblemon's BattlePokemon (Cobblemon is not served): a Pokemon in a server battle, its
// actor and its current health.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private BattleActor actor;
    private int health;

    public BattlePokemon(Pokemon originalPokemon, int health) {
        this.originalPokemon = originalPokemon;
        this.health = health;
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public UUID getUuid() {
        return originalPokemon.getUuid();
    }

    public BattleActor getActor() {
        return actor;
    }

    public void setActor(BattleActor value) {
        actor = value;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int value) {
        health = value;
    }
}
