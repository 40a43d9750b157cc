// Stand-in for Cobblemon's BattleSelectActionsPacket (Cobblemon is not served): the client's answers to its
// action requests. There is no server connection here: a sent packet is kept for the host to print.
package com.cobblemon.mod.common.net.messages.server.battle;

import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record BattleSelectActionsPacket(UUID battleId, List<ShowdownActionResponse> showdownActionResponses) {
    private static final List<BattleSelectActionsPacket> SENT = new ArrayList<>();

    /**
     * Kept here, unlike Cobblemon's, which sends it to the server.
     */
    public void sendToServer() {
        synchronized (SENT) {
            SENT.add(this);
        }
    }

    /** The packets sent since the last call. */
    public static List<BattleSelectActionsPacket> drainSent() {
        synchronized (SENT) {
            List<BattleSelectActionsPacket> sent = List.copyOf(SENT);
            SENT.clear();
            return sent;
        }
    }
}
