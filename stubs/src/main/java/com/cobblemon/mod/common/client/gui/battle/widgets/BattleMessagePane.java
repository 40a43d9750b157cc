// Stand-in for Cobblemon's battle message pane (Cobblemon is not served): the last lines of the battle's
// message queue in the screen's top right corner, two while collapsed and eight when expanded. Whether it is
// expanded is shared by the battle's screens, and collapsed again for a new battle.
package com.cobblemon.mod.common.client.gui.battle.widgets;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

public class BattleMessagePane {
    public static final int FRAME_WIDTH = 169;
    private static ClientBattle paneBattle;
    private static boolean expanded;

    public BattleMessagePane() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != paneBattle) {
            paneBattle = battle;
            expanded = false;
        }
    }

    public void render(GuiGraphics graphics, int screenWidth) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        List<FormattedCharSequence> lines = battle.getMessages().getLines();
        int shown = Math.min(lines.size(), expanded ? 8 : 2);
        int x = screenWidth - FRAME_WIDTH - 4;
        for (int i = 0; i < shown; i++) {
            graphics.drawString(Minecraft.getInstance().font, lines.get(lines.size() - shown + i), x, 4 + i * 10, 0xFFFFFFFF, false);
        }
    }
}
