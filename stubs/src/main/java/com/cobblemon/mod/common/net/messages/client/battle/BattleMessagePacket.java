// Stand-in for Cobblemon's BattleMessagePacket (Cobblemon is not served): battle messages the server sends
// to a client.
package com.cobblemon.mod.common.net.messages.client.battle;

import java.util.List;
import net.minecraft.network.chat.Component;

public record BattleMessagePacket(List<Component> messages) {
    public List<Component> getMessages() {
        return messages;
    }
}
