// Stand-in for Cobblemon's move selection (Cobblemon is not served): a tile for each move of the request's
// Pokemon in a 2 x 2 grid, the back button, and the tera gimmick button when that Pokemon has a tera type,
// which switches the grid to its own tiles while toggled. Choosing a move answers the request with it and its
// tile's gimmick.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class BattleMoveSelection extends BattleActionSelection {
    private final List<MoveTile> baseTiles = new ArrayList<>();
    private List<MoveTile> moveTiles = baseTiles;
    private final BattleBackButton backButton;
    private final List<BattleGimmickButton> gimmickButtons = new ArrayList<>();

    public BattleMoveSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        baseTiles.addAll(tiles(null));
        float buttonsY = top() + 2 * (MoveTile.HEIGHT + 5);
        backButton = new BattleBackButton(BattleGUI.OPTION_ROOT_X, buttonsY,
                () -> battleGUI.changeActionSelection(battleGUI.deriveRootActionSelection(battleGUI.getActor(), request)));
        Pokemon pokemon = battleGUI.getActor().getPokemon().stream()
                .filter(member -> member.getUuid().equals(request.getActivePokemon().getBattlePokemon().getUuid())).findFirst().orElse(null);
        if (pokemon != null && pokemon.getTeraType() != null) {
            gimmickButtons.add(new BattleGimmickButton("terastallization", BattleGUI.OPTION_ROOT_X + BattleBackButton.WIDTH + 6, buttonsY, tiles("terastallization")));
        }
    }

    /** A tile for each move of the request, using the given gimmick (or none). */
    private List<MoveTile> tiles(String gimmick) {
        List<InBattleMove> moves = request.getMoves();
        List<MoveTile> tiles = new ArrayList<>();
        for (int i = 0; i < moves.size(); i++) {
            tiles.add(new MoveTile(this, moves.get(i), gimmick, BattleGUI.OPTION_ROOT_X + 10 + i % 2 * (MoveTile.WIDTH + 5), top() + i / 2 * (MoveTile.HEIGHT + 5)));
        }
        return tiles;
    }

    public List<MoveTile> getMoveTiles() {
        return moveTiles;
    }

    public List<MoveTile> getBaseTiles() {
        return baseTiles;
    }

    public void setMoveTiles(List<MoveTile> tiles) {
        moveTiles = tiles;
    }

    public BattleBackButton getBackButton() {
        return backButton;
    }

    public List<BattleGimmickButton> getGimmickButtons() {
        return gimmickButtons;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        moveTiles.forEach(tile -> tile.render(graphics, mouseX, mouseY, partialTick));
        backButton.render(graphics);
        gimmickButtons.forEach(button -> button.render(graphics));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (backButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        for (BattleGimmickButton gimmickButton : gimmickButtons) {
            if (gimmickButton.isHovered(mouseX, mouseY)) {
                moveTiles = gimmickButton.toggle() ? gimmickButton.getTiles() : baseTiles;
                return true;
            }
        }
        for (MoveTile tile : moveTiles) {
            if (tile.isHovered(mouseX, mouseY) && tile.getSelectable()) {
                battleGUI.selectAction(request, new MoveActionResponse(tile.move.getId(), tile.gimmick));
                return true;
            }
        }
        return false;
    }

    /** A move's tile: its name, type and PP, and the gimmick it is used with (or none). */
    public static class MoveTile {
        public static final int WIDTH = 91;
        public static final int HEIGHT = 24;
        public MoveTemplate moveTemplate;
        private final BattleMoveSelection selection;
        private final InBattleMove move;
        private final String gimmick;
        private final ElementalType elementalType;
        private final float x;
        private final float y;

        public MoveTile(BattleMoveSelection selection, InBattleMove move, String gimmick, float x, float y) {
            this.selection = selection;
            this.move = move;
            this.gimmick = gimmick;
            this.moveTemplate = move.getMove();
            this.elementalType = moveTemplate.getElementalType();
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean getSelectable() {
            return move.getPp() > 0;
        }

        public boolean isHovered(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
        }

        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.drawString(Minecraft.getInstance().font, moveTemplate.getDisplayName(), (int) x + 4, (int) y + 2, 0xFF000000 | elementalType.getHue());
            graphics.drawString(Minecraft.getInstance().font, move.getPp() + "/" + move.getMaxpp(), (int) x + 4, (int) y + 13, 0xFFFFFFFF);
        }
    }
}
