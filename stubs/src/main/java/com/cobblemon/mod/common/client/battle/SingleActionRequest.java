// Stand-in for Cobblemon's SingleActionRequest (Cobblemon is not served): a slot waiting for the player's choice.
package com.cobblemon.mod.common.client.battle;

public class SingleActionRequest {
    private final ActiveClientBattlePokemon activePokemon;

    public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
        this.activePokemon = activePokemon;
    }

    public ActiveClientBattlePokemon getActivePokemon() {
        return activePokemon;
    }
}
