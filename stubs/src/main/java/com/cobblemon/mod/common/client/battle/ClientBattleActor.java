// Stand-in for Cobblemon's ClientBattleActor (Cobblemon is not served): a trainer or wild Pokemon in a battle.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ClientBattleActor {
    /** The kind of actor. */
    public enum ActorType { PLAYER, NPC, WILD }

    private final String showdownId;
    private final MutableComponent displayName;
    private final UUID uuid;
    private final ActorType type;
    private final List<Pokemon> pokemon = new ArrayList<>();
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();
    private ClientBattleSide side;

    public ClientBattleActor(String showdownId, MutableComponent displayName, UUID uuid, ActorType type) {
        this.showdownId = showdownId;
        this.displayName = displayName;
        this.uuid = uuid;
        this.type = type;
    }

    public String getShowdownId() {
        return showdownId;
    }

    public MutableComponent getDisplayName() {
        return displayName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ActorType getType() {
        return type;
    }

    /** The actor's own team, known to the client only for the local player. */
    public List<Pokemon> getPokemon() {
        return pokemon;
    }

    public List<ActiveClientBattlePokemon> getActivePokemon() {
        return activePokemon;
    }

    public ClientBattleSide getSide() {
        return side;
    }

    void setSide(ClientBattleSide value) {
        side = value;
    }
}
