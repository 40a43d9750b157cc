// Stand-in for Cobblemon's ExperienceUpdatePacket (Cobblemon is not served): the server's new experience
// value for one of the player's Pokemon, applied on the client.
package com.cobblemon.mod.common.net.messages.client.pokemon.update;

import com.cobblemon.mod.common.pokemon.Pokemon;

public class ExperienceUpdatePacket {
    private final Pokemon pokemon;
    private final int value;

    public ExperienceUpdatePacket(Pokemon pokemon, int value) {
        this.pokemon = pokemon;
        this.value = value;
    }

    /** Handles the packet on the client. */
    public void apply() {
        set(pokemon, value);
    }

    public void set(Pokemon pokemon, int value) {
        pokemon.setExperience(value);
    }
}
