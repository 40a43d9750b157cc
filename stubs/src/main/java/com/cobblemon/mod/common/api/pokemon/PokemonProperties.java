// Stand-in for Cobblemon's PokemonProperties (Cobblemon is not served): species and form of a Pokemon.
package com.cobblemon.mod.common.api.pokemon;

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
}
