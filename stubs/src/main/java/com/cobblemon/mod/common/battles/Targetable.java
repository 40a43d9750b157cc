// Stand-in for Cobblemon's Targetable (Cobblemon is not served): a battle slot named by its Showdown ids.
package com.cobblemon.mod.common.battles;

public interface Targetable {
    String getPNX();

    String getActorShowdownId();
}
