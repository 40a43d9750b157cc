// Stand-in for Cobblemon's HealInstruction (Cobblemon is not served): a "|-heal|p1a: <uuid>|hp/max|..."
// line for one of the actor's Pokemon, which gets the new health.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;

public class HealInstruction {
    private final BattleActor actor;
    private final BattleMessage privateMessage;

    public HealInstruction(BattleActor actor, BattleMessage privateMessage) {
        this.actor = actor;
        this.privateMessage = privateMessage;
    }

    public void invoke(PokemonBattle battle) {
        String uuid = privateMessage.argumentAt(0).split(":")[1].trim();
        int health = Integer.parseInt(privateMessage.argumentAt(1).split("/")[0]);
        actor.getPokemonList().stream().filter(p -> p.getUuid().toString().equals(uuid)).forEach(p -> p.setHealth(health));
    }
}
