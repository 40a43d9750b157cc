// Stand-in for Cobblemon's BattleHealthChangePacket (Cobblemon is not served): the new health of the
// Pokemon at a Showdown position (HP for its owner, a 0..1 ratio for the others), and its new max HP if it
// changed (null otherwise).
package com.cobblemon.mod.common.net.messages.client.battle;

public record BattleHealthChangePacket(String pnx, float newHealth, Float newMaxHealth) {
    public String getPnx() {
        return pnx;
    }

    public float getNewHealth() {
        return newHealth;
    }

    public Float getNewMaxHealth() {
        return newMaxHealth;
    }
}
