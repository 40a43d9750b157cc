// Stand-in for Cobblemon's BattleMessageHandler (Cobblemon is not served): on the client it splits each
// received battle message into lines of the message pane's width and adds them to the battle's queue.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class BattleMessageHandler {
    public static final BattleMessageHandler INSTANCE = new BattleMessageHandler();
    public static final int LINE_WIDTH = 160;

    private BattleMessageHandler() {
    }

    public void handle(BattleMessagePacket packet, Minecraft client) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        for (Component message : packet.getMessages()) {
            battle.getMessages().add(client.font.split(message, LINE_WIDTH));
        }
    }
}
