// Stand-in for Cobblemon's PokedexEntryProgress (Cobblemon is not served): how far the player's Pokedex knows a species.
package com.cobblemon.mod.common.api.pokedex;

public enum PokedexEntryProgress { ENCOUNTERED, CAUGHT }
