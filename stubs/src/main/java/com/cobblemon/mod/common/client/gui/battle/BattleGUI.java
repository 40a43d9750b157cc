// Stand-in for Cobblemon's battle screen (Cobblemon is not served).
package com.cobblemon.mod.common.client.gui.battle;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    private float opacity = 1f;

    public BattleGUI() {
        super(Component.translatable("cobblemon.ui.battle"));
    }

    public float getOpacity() {
        return opacity;
    }
}
