// Stand-in for Cobblemon's gimmick button (Cobblemon is not served): toggles a gimmick (here
// terastallization) for the move chosen next, and holds the move tiles that use it.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class BattleGimmickButton {
    public static final int SIZE = 20;
    private final String gimmick;
    private final float x;
    private final float y;
    private final List<BattleMoveSelection.MoveTile> tiles;
    private boolean toggled;

    public BattleGimmickButton(String gimmick, float x, float y, List<BattleMoveSelection.MoveTile> tiles) {
        this.gimmick = gimmick;
        this.x = x;
        this.y = y;
        this.tiles = tiles;
    }

    public String getGimmick() {
        return gimmick;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public List<BattleMoveSelection.MoveTile> getTiles() {
        return tiles;
    }

    public boolean getToggled() {
        return toggled;
    }

    public void setToggled(boolean value) {
        toggled = value;
    }

    public boolean toggle() {
        toggled = !toggled;
        return toggled;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + 15;
    }

    public void render(GuiGraphics graphics) {
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("cobblemon", "textures/gui/battle/button_" + gimmick + ".png");
        graphics.blit(texture, (int) x, (int) y, SIZE, 15, 0f, toggled ? 15f : 0f, SIZE, 15, SIZE, 30);
    }
}
