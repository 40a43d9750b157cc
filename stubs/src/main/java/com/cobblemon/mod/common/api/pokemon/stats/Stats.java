// Stand-in for Cobblemon's Stats (Cobblemon is not served): the six permanent stats.
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats implements Stat {
    HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED
}
