// Stand-in for Cobblemon's ClientBattlePokemon (Cobblemon is not served): what the client knows of a
// battling Pokemon.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.Species;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class ClientBattlePokemon {
    private final UUID uuid;
    private final Species species;
    private final MutableComponent displayName;
    private final int level;

    public ClientBattlePokemon(UUID uuid, Species species, MutableComponent displayName, int level) {
        this.uuid = uuid;
        this.species = species;
        this.displayName = displayName;
        this.level = level;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public MutableComponent getDisplayName() {
        return displayName;
    }

    public int getLevel() {
        return level;
    }
}
