// Stand-in for Cobblemon's battle action selection (Cobblemon is not served): one page of the battle screen,
// answering one action request.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import net.minecraft.client.gui.GuiGraphics;

public abstract class BattleActionSelection {
    protected final BattleGUI battleGUI;
    protected final SingleActionRequest request;

    protected BattleActionSelection(BattleGUI battleGUI, SingleActionRequest request) {
        this.battleGUI = battleGUI;
        this.request = request;
    }

    public BattleGUI getBattleGUI() {
        return battleGUI;
    }

    public SingleActionRequest getRequest() {
        return request;
    }

    public float getOpacity() {
        return battleGUI.getOpacity();
    }

    /** The top of the selection's rows. */
    protected int top() {
        return battleGUI.height - BattleGUI.OPTION_VERTICAL_OFFSET;
    }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    public abstract boolean mouseClicked(double mouseX, double mouseY, int button);
}
