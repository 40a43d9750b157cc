/*
 * Builds display names for a Pokémon through layered fallbacks: a non-blank nickname, then the
 * translated species name, then the raw species name, then the literal "Pokemon". An exception at
 * any step drops to the next.
 */
package name.modid.client;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.network.chat.Component;

public final class PokemonNameHelper {
    private PokemonNameHelper() {
    }

    public static Component getSpeciesNameComponent(Pokemon pokemon) {
        if (pokemon == null) {
            return Component.literal("Pokemon");
        }

        try {
            if (pokemon.getSpecies() != null && pokemon.getSpecies().getTranslatedName() != null) {
                // A copy is returned so that callers can style it without altering the species'
                // own component.
                return pokemon.getSpecies().getTranslatedName().copy();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (pokemon.getSpecies() != null && pokemon.getSpecies().getName() != null) {
                return Component.literal(pokemon.getSpecies().getName());
            }
        } catch (Throwable ignored) {
        }

        return Component.literal("Pokemon");
    }

    public static Component getDisplayNameComponent(Pokemon pokemon) {
        if (pokemon == null) {
            return Component.literal("Pokemon");
        }

        try {
            Component nickname = pokemon.getNickname();
            // A blank nickname counts as no nickname.
            if (nickname != null && !nickname.getString().isBlank()) {
                return nickname.copy();
            }
        } catch (Throwable ignored) {
        }

        return getSpeciesNameComponent(pokemon);
    }

    /**
     * Flattens the chosen component to plain text, as used for matching names against the battle
     * display name.
     */
    public static String getDisplayNameString(Pokemon pokemon) {
        Component component = getDisplayNameComponent(pokemon);
        return component != null ? component.getString() : null;
    }
}
