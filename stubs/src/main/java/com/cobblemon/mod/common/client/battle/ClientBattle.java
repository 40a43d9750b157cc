// Stand-in for Cobblemon's ClientBattle (Cobblemon is not served): the client view of one battle.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import kotlin.Pair;

public class ClientBattle {
    private final UUID battleId;
    private final ClientBattleSide side1;
    private final ClientBattleSide side2;
    private final BattleFormat battleFormat;
    private final ClientBattleMessageQueue messages = new ClientBattleMessageQueue();
    private final List<SingleActionRequest> pendingActionRequests = new ArrayList<>();
    private boolean minimised;

    public ClientBattle(UUID battleId, ClientBattleSide side1, ClientBattleSide side2, BattleFormat battleFormat) {
        this.battleId = battleId;
        this.side1 = side1;
        this.side2 = side2;
        this.battleFormat = battleFormat;
        side1.setBattle(this);
        side2.setBattle(this);
    }

    public UUID getBattleId() {
        return battleId;
    }

    public ClientBattleSide getSide1() {
        return side1;
    }

    public ClientBattleSide getSide2() {
        return side2;
    }

    public BattleFormat getBattleFormat() {
        return battleFormat;
    }

    public ClientBattleMessageQueue getMessages() {
        return messages;
    }

    public List<SingleActionRequest> getPendingActionRequests() {
        return pendingActionRequests;
    }

    public SingleActionRequest getFirstUnansweredRequest() {
        return pendingActionRequests.stream().filter(request -> request.getResponse() == null).findFirst().orElse(null);
    }

    public boolean getMinimised() {
        return minimised;
    }

    public void setMinimised(boolean value) {
        minimised = value;
    }

    /** The actor and the active slot named by a Showdown position such as "p2a". */
    public Pair<ClientBattleActor, ActiveClientBattlePokemon> getPokemonFromPNX(String pnx) {
        for (ClientBattleSide side : List.of(side1, side2)) {
            for (ClientBattleActor actor : side.getActors()) {
                for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                    if (active.getPNX().equals(pnx)) {
                        return new Pair<>(actor, active);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No Pokemon at " + pnx);
    }
}
