// Stand-in for Cobblemon's Pokemon (Cobblemon is not served).
package com.cobblemon.mod.common.pokemon;

import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private MutableComponent nickname;

    public Pokemon(UUID uuid, Species species) {
        this.uuid = uuid;
        this.species = species;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public MutableComponent getNickname() {
        return nickname;
    }

    public void setNickname(MutableComponent value) {
        nickname = value;
    }
}
