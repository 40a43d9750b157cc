// Stand-in for Cobblemon's PokemonEntity (Cobblemon is not served): a Pokemon out in the world, and the
// battle it fights in.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

public class PokemonEntity extends LivingEntity {
    private final Pokemon pokemon;
    private UUID battleId;

    public PokemonEntity(Pokemon pokemon) {
        super(1f, 1f);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public UUID getBattleId() {
        return battleId;
    }

    public void setBattleId(UUID value) {
        battleId = value;
    }
}
