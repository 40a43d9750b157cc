// Stand-in for Cobblemon's PersistentStatus (Cobblemon is not served): a status named by its Showdown id.
package com.cobblemon.mod.common.pokemon.status;

public record PersistentStatus(String showdownName) {
    public String getShowdownName() {
        return showdownName;
    }
}
