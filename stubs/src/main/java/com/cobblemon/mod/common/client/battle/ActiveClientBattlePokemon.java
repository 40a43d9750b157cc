// Stand-in for Cobblemon's ActiveClientBattlePokemon (Cobblemon is not served): a battle slot and
// the Pokemon standing in it.
package com.cobblemon.mod.common.client.battle;

public class ActiveClientBattlePokemon {
    private final ClientBattleActor actor;
    private final String pnx;
    private ClientBattlePokemon battlePokemon;

    public ActiveClientBattlePokemon(ClientBattleActor actor, String pnx, ClientBattlePokemon battlePokemon) {
        this.actor = actor;
        this.pnx = pnx;
        this.battlePokemon = battlePokemon;
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    public String getPNX() {
        return pnx;
    }

    public ClientBattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public void setBattlePokemon(ClientBattlePokemon value) {
        battlePokemon = value;
    }
}
