// Stand-in for Cobblemon's InitializeInstruction (Cobblemon is not served): the first instruction of a
// server battle; the host invokes it when a battle starts (the mod's mixin hooks its end).
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public class InitializeInstruction {
    public void invoke(PokemonBattle battle) {
        // Cobblemon sets up the battle's sides here; the stand-in battle is built ready by the host.
    }
}
