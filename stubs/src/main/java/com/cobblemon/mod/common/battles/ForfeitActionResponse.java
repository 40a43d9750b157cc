// Stand-in for Cobblemon's ForfeitActionResponse (Cobblemon is not served): give up the battle.
package com.cobblemon.mod.common.battles;

public record ForfeitActionResponse() implements ShowdownActionResponse {
}
