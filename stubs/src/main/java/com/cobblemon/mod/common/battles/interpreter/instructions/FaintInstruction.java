// Stand-in for Cobblemon's FaintInstruction (Cobblemon is not served): a Pokemon faints.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class FaintInstruction {
    private final BattlePokemon faintingPokemon;

    public FaintInstruction(BattlePokemon faintingPokemon) {
        this.faintingPokemon = faintingPokemon;
    }

    public void invoke(PokemonBattle battle) {
        faintingPokemon.setHealth(0);
    }
}
