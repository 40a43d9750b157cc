// Stand-in for Cobblemon's Stat (Cobblemon is not served): a Pokemon stat, used as a map key.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
}
