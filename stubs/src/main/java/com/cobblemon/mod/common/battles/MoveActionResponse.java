// Stand-in for Cobblemon's MoveActionResponse (Cobblemon is not served): use a move (by id), with a gimmick or none.
package com.cobblemon.mod.common.battles;

public record MoveActionResponse(String moveName, String gimmickID) implements ShowdownActionResponse {
}
