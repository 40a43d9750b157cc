// Stand-in for Cobblemon's BattleTransformPokemonPacket (Cobblemon is not served): a Pokemon changing form in battle.
package com.cobblemon.mod.common.net.messages.client.battle;

public record BattleTransformPokemonPacket(String pnx) {
    public String getPnx() {
        return pnx;
    }
}
