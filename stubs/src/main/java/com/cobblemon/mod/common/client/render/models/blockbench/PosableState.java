// Stand-in for Cobblemon's PosableState (Cobblemon is not served): the aspects a posed model is drawn with.
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.HashSet;
import java.util.Set;

public class PosableState {
    private final Set<String> currentAspects = new HashSet<>();

    public Set<String> getCurrentAspects() {
        return currentAspects;
    }
}
