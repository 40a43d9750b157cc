// Stand-in for Cobblemon's ClientBattlePokemon (Cobblemon is not served): what the client knows of a
// battling Pokemon.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class ClientBattlePokemon {
    private final UUID uuid;
    private final Species species;
    private final MutableComponent displayName;
    private final int level;
    private final boolean hpFlat;
    private float hpValue;
    private float maxHp;
    private ClientBattleActor actor;
    private PersistentStatus status;
    private final Gender gender = Gender.GENDERLESS;
    private final PosableState state = new PosableState();
    private final Map<Stat, Integer> statChanges = new HashMap<>();

    /** hpFlat: the owner sees absolute HP; others see a 0..1 ratio. */
    public ClientBattlePokemon(UUID uuid, Species species, MutableComponent displayName, int level,
                               boolean hpFlat, float hpValue, float maxHp) {
        this.uuid = uuid;
        this.species = species;
        this.displayName = displayName;
        this.level = level;
        this.hpFlat = hpFlat;
        this.hpValue = hpValue;
        this.maxHp = maxHp;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public PokemonProperties getProperties() {
        return new PokemonProperties(species.getName(), "");
    }

    public MutableComponent getDisplayName() {
        return displayName;
    }

    public int getLevel() {
        return level;
    }

    public boolean isHpFlat() {
        return hpFlat;
    }

    public float getHpValue() {
        return hpValue;
    }

    public float getMaxHp() {
        return maxHp;
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    public void setActor(ClientBattleActor value) {
        actor = value;
    }

    public PersistentStatus getStatus() {
        return status;
    }

    public void setStatus(PersistentStatus value) {
        status = value;
    }

    public void setHpValue(float value) {
        hpValue = value;
    }

    public Gender getGender() {
        return gender;
    }

    public PosableState getState() {
        return state;
    }

    public Map<Stat, Integer> getStatChanges() {
        return statChanges;
    }
}
