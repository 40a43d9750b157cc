// Stand-in for Cobblemon's PokemonProperties (Cobblemon is not served): species and form of a Pokemon.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.UUID;

public class PokemonProperties {
    private final String species;
    private final String form;

    public PokemonProperties(String species, String form) {
        this.species = species;
        this.form = form;
    }

    public String getSpecies() {
        return species;
    }

    public String getForm() {
        return form;
    }

    /** A new Pokemon of this species. */
    public Pokemon create() {
        return new Pokemon(UUID.randomUUID(), new Species(species));
    }
}
