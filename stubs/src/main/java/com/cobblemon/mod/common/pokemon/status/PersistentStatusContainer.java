// Stand-in for Cobblemon's PersistentStatusContainer (Cobblemon is not served): a Pokemon's status.
package com.cobblemon.mod.common.pokemon.status;

public record PersistentStatusContainer(PersistentStatus status) {
    public PersistentStatus getStatus() {
        return status;
    }
}
