// Stand-in for Cobblemon's BattleHealthChangeHandler (Cobblemon is not served): Kotlin object shape; it
// sets the health of the client battle's Pokemon the packet names.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import net.minecraft.client.Minecraft;

public final class BattleHealthChangeHandler {
    public static final BattleHealthChangeHandler INSTANCE = new BattleHealthChangeHandler();

    private BattleHealthChangeHandler() {
    }

    public void handle(BattleHealthChangePacket packet, Minecraft client) {
        CobblemonClient.INSTANCE.getBattle().getPokemonFromPNX(packet.getPnx()).getSecond().getBattlePokemon().setHpValue(packet.getNewHealth());
    }
}
