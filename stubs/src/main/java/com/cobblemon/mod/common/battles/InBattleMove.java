// Stand-in for Cobblemon's InBattleMove (Cobblemon is not served): a move of the request's Pokemon with its PP.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;

public record InBattleMove(String id, int pp, int maxpp) {
    public String getId() {
        return id;
    }

    public int getPp() {
        return pp;
    }

    public int getMaxpp() {
        return maxpp;
    }

    public MoveTemplate getMove() {
        return Moves.INSTANCE.getByName(id);
    }
}
