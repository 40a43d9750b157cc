// Stand-in for Cobblemon's ClientBattleSide (Cobblemon is not served): the actors of one side.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

public class ClientBattleSide {
    private final List<ClientBattleActor> actors = new ArrayList<>();
    private ClientBattle battle;

    public List<ClientBattleActor> getActors() {
        return actors;
    }

    public ClientBattle getBattle() {
        return battle;
    }

    void setBattle(ClientBattle value) {
        battle = value;
    }

    public void addActor(ClientBattleActor actor) {
        actors.add(actor);
        actor.setSide(this);
    }

    /** The active Pokemon of every actor on this side. */
    public Iterable<ActiveClientBattlePokemon> getActiveClientBattlePokemon() {
        return actors.stream().flatMap(actor -> actor.getActivePokemon().stream()).toList();
    }
}
