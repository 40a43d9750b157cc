// Stand-in for Cobblemon's switch selection (Cobblemon is not served): a tile for each other party Pokemon
// of the player, two a row, and the back button. Choosing one answers the request with a switch to it.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.battles.SwitchActionResponse;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class BattleSwitchPokemonSelection extends BattleActionSelection {
    private final List<SwitchTile> tiles = new ArrayList<>();
    private final BattleBackButton backButton;

    public BattleSwitchPokemonSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        for (Pokemon pokemon : battleGUI.getActor().getPokemon()) {
            if (!pokemon.getUuid().equals(request.getActivePokemon().getBattlePokemon().getUuid()) && pokemon.getCurrentHealth() > 0) {
                int index = tiles.size();
                tiles.add(new SwitchTile(pokemon, BattleGUI.OPTION_ROOT_X + 10 + index % 2 * (SwitchTile.WIDTH + 5), top() + index / 2 * (SwitchTile.HEIGHT + 3)));
            }
        }
        // The back button sits where the move selection puts its own.
        backButton = new BattleBackButton(BattleGUI.OPTION_ROOT_X, top() + 2 * (BattleMoveSelection.MoveTile.HEIGHT + 5),
                () -> battleGUI.changeActionSelection(battleGUI.deriveRootActionSelection(battleGUI.getActor(), request)));
    }

    public List<SwitchTile> getTiles() {
        return tiles;
    }

    public BattleBackButton getBackButton() {
        return backButton;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tiles.forEach(tile -> tile.render(graphics));
        backButton.render(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (backButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        for (SwitchTile tile : tiles) {
            if (tile.isHovered(mouseX, mouseY)) {
                battleGUI.selectAction(request, new SwitchActionResponse(tile.getPokemon().getUuid()));
                return true;
            }
        }
        return false;
    }

    /** A party Pokemon's tile: its name and HP. */
    public static class SwitchTile {
        public static final int WIDTH = 91;
        public static final int HEIGHT = 23;
        private final Pokemon pokemon;
        private final float x;
        private final float y;

        public SwitchTile(Pokemon pokemon, float x, float y) {
            this.pokemon = pokemon;
            this.x = x;
            this.y = y;
        }

        public Pokemon getPokemon() {
            return pokemon;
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
            graphics.drawString(Minecraft.getInstance().font, pokemon.getSpecies().getTranslatedName(), (int) x + 4, (int) y + 2, 0xFFFFFFFF);
            graphics.drawString(Minecraft.getInstance().font, pokemon.getCurrentHealth() + "/" + pokemon.getMaxHealth(), (int) x + 4, (int) y + 12, 0xFFFFFFFF);
        }
    }
}
