// Stand-in for Cobblemon's BattleOptionTile (Cobblemon is not served): one of the general action buttons
// (fight, bag, switch, run), drawn as its label; a primary click runs its action.
package com.cobblemon.mod.common.client.gui.battle.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class BattleOptionTile {
    public static final int OPTION_WIDTH = 90;
    public static final int OPTION_HEIGHT = 26;
    private final float x;
    private final float y;
    private final int width = OPTION_WIDTH;
    private final int height = OPTION_HEIGHT;
    private final Component text;
    private final Runnable onClick;

    public BattleOptionTile(float x, float y, Component text, Runnable onClick) {
        this.x = x;
        this.y = y;
        this.text = text;
        this.onClick = onClick;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(Minecraft.getInstance().font, text, (int) x + 4, (int) y + 9, 0xFFFFFFFF);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return button == 0 && isHovered(mouseX, mouseY) && mousePrimaryClicked(mouseX, mouseY);
    }

    public boolean mousePrimaryClicked(double mouseX, double mouseY) {
        onClick.run();
        return true;
    }
}
