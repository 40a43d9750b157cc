// Stand-in for Cobblemon's ShowdownActionResponse (Cobblemon is not served): the answer to an action request.
package com.cobblemon.mod.common.battles;

public interface ShowdownActionResponse {
}
