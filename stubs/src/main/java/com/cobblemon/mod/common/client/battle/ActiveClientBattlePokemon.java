// Stand-in for Cobblemon's ActiveClientBattlePokemon (Cobblemon is not served): a battle slot and
// the Pokemon standing in it.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.Targetable;

public class ActiveClientBattlePokemon implements Targetable {
    private final ClientBattleActor actor;
    private final String pnx;
    private ClientBattlePokemon battlePokemon;
    private float xDisplacement;
    private float invisibleX;

    public ActiveClientBattlePokemon(ClientBattleActor actor, String pnx, ClientBattlePokemon battlePokemon) {
        this.actor = actor;
        this.pnx = pnx;
        this.battlePokemon = battlePokemon;
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    @Override
    public String getPNX() {
        return pnx;
    }

    @Override
    public String getActorShowdownId() {
        return actor.getShowdownId();
    }

    public ClientBattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public float getXDisplacement() {
        return xDisplacement;
    }

    public void setXDisplacement(float value) {
        xDisplacement = value;
    }

    public void setInvisibleX(float value) {
        invisibleX = value;
    }

    /** An empty slot's tile slides out to its invisible x. */
    public void animate(float tickDelta) {
        // tickDelta is ignored in this stub, so an empty slot's tile jumps to its invisible x at
        // once instead of sliding.
        if (battlePokemon == null) {
            xDisplacement = invisibleX;
        }
    }
}
