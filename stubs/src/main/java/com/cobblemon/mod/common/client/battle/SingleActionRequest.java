// Stand-in for Cobblemon's SingleActionRequest (Cobblemon is not served): a slot waiting for the player's
// choice, with the moves its Pokemon may use, and the answer once given.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import java.util.ArrayList;
import java.util.List;

public class SingleActionRequest {
    private final ActiveClientBattlePokemon activePokemon;
    private final List<InBattleMove> moves = new ArrayList<>();
    private ShowdownActionResponse response;

    public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
        this.activePokemon = activePokemon;
    }

    public ActiveClientBattlePokemon getActivePokemon() {
        return activePokemon;
    }

    public List<InBattleMove> getMoves() {
        return moves;
    }

    public ShowdownActionResponse getResponse() {
        return response;
    }

    public void setResponse(ShowdownActionResponse value) {
        response = value;
    }
}
