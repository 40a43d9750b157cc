// Stand-in for Cobblemon's server-side PokemonBattle (Cobblemon is not served): the battle's actors.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.List;

public class PokemonBattle {
    private final List<BattleActor> actors;

    public PokemonBattle(List<BattleActor> actors) {
        this.actors = actors;
    }

    public Iterable<BattleActor> getActors() {
        return actors;
    }
}
