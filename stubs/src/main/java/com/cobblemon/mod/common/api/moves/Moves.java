// Stand-in for Cobblemon's Moves registry (Cobblemon is not served): Kotlin object shape; the host
// registers the moves its script declares.
package com.cobblemon.mod.common.api.moves;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Moves {
    public static final Moves INSTANCE = new Moves();
    private static final Map<String, MoveTemplate> MOVES = new ConcurrentHashMap<>();

    private Moves() {
    }

    public MoveTemplate getByName(String name) {
        return name == null ? null : MOVES.get(name.toLowerCase());
    }

    public void register(MoveTemplate move) {
        MOVES.put(move.getName().toLowerCase(), move);
    }
}
