// Stand-in for Cobblemon's SwitchActionResponse (Cobblemon is not served): switch to a party Pokemon.
package com.cobblemon.mod.common.battles;

import java.util.UUID;

public record SwitchActionResponse(UUID newPokemonId) implements ShowdownActionResponse {
}
