// Stand-in for Cobblemon's battle back button (Cobblemon is not served): a click goes back to the general
// action selection.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class BattleBackButton {
    public static final int WIDTH = 24;
    public static final int HEIGHT = 15;
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/battle/battle_back.png");
    private final float x;
    private final float y;
    private final Runnable onClick;

    public BattleBackButton(float x, float y, Runnable onClick) {
        this.x = x;
        this.y = y;
        this.onClick = onClick;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
    }

    public void render(GuiGraphics graphics) {
        graphics.blit(TEXTURE, (int) x, (int) y, WIDTH, HEIGHT, 0f, 0f, WIDTH, HEIGHT, WIDTH, HEIGHT);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isHovered(mouseX, mouseY)) {
            return false;
        }
        onClick.run();
        return true;
    }
}
