package name.modid.client;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

/**
 * Finds the party Pokemon behind a battler of the local player's actor, and the Speed stat shown for it
 * (before stat stages and Tailwind, which the callers apply).
 */
public final class BattlePokemonSpeedResolver {

    private BattlePokemonSpeedResolver() {
    }

    public static Pokemon findBattleActorPokemon(ActiveClientBattlePokemon activePokemon) {
        if (activePokemon == null || activePokemon.getActor() == null) {
            return null;
        }
        ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
        if (battlePokemon == null) {
            return null;
        }
        for (Pokemon pokemon : activePokemon.getActor().getPokemon()) {
            if (pokemon != null && battlePokemon.getUuid().equals(pokemon.getUuid())) {
                return pokemon;
            }
        }
        return null;
    }

    public static Integer resolveDisplayedSpeed(Object pokemon) {
        return pokemon instanceof Pokemon partyPokemon ? partyPokemon.getStat(Stats.SPEED) : null;
    }
}
