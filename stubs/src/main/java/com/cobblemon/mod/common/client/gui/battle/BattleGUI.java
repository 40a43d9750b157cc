// Stand-in for Cobblemon's battle screen (Cobblemon is not served): the message pane and the current action
// selection (the general actions, then moves or switches), which it draws and routes clicks to. The layout
// values are static, as the mod reads them. Answers to the action requests are sent to the server once each
// request has one.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleActionSelection;
import com.cobblemon.mod.common.client.gui.battle.subscreen.BattleGeneralActionSelection;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleMessagePane;
import com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    public static final int OPTION_ROOT_X = 12;
    public static final int OPTION_VERTICAL_OFFSET = 85;
    public static final int OPTION_HORIZONTAL_SPACING = 3;
    public static final int OPTION_VERTICAL_SPACING = 5;
    private float opacity = 1f;
    private final BattleMessagePane messagePane = new BattleMessagePane();
    private BattleActionSelection actionSelection;

    public BattleGUI() {
        super(Component.translatable("cobblemon.ui.battle"));
    }

    public float getOpacity() {
        return opacity;
    }

    @Override
    protected void init() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        SingleActionRequest request = battle == null ? null : battle.getFirstUnansweredRequest();
        if (actionSelection == null && request != null) {
            changeActionSelection(deriveRootActionSelection(getActor(), request));
        }
    }

    public BattleActionSelection getCurrentActionSelection() {
        return actionSelection;
    }

    public void changeActionSelection(BattleActionSelection selection) {
        actionSelection = selection;
    }

    /** The local player's actor. */
    public ClientBattleActor getActor() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        return battle == null ? null : battle.getSide1().getActors().stream()
                .filter(actor -> actor.getUuid().equals(minecraft.player.getUUID())).findFirst().orElse(null);
    }

    public BattleGeneralActionSelection deriveRootActionSelection(ClientBattleActor actor, SingleActionRequest request) {
        return new BattleGeneralActionSelection(this, request);
    }

    /** Answers a request; once none is left unanswered, the answers go to the server. */
    public void selectAction(SingleActionRequest request, ShowdownActionResponse response) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        request.setResponse(response);
        SingleActionRequest next = battle.getFirstUnansweredRequest();
        if (next != null) {
            changeActionSelection(deriveRootActionSelection(getActor(), next));
            return;
        }
        List<ShowdownActionResponse> responses = new ArrayList<>();
        battle.getPendingActionRequests().forEach(answered -> responses.add(answered.getResponse()));
        new BattleSelectActionsPacket(battle.getBattleId(), responses).sendToServer();
        changeActionSelection(null);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        messagePane.render(graphics, width);
        if (actionSelection != null) {
            actionSelection.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return actionSelection != null && actionSelection.mouseClicked(mouseX, mouseY, button);
    }
}
