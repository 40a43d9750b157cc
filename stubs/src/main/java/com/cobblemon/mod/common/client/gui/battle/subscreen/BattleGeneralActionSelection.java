// Stand-in for Cobblemon's general action selection (Cobblemon is not served): fight, bag, switch and run in
// a 2 x 2 grid. Fight opens the move selection, switch the switch selection, run forfeits; the bag is not
// played here.
package com.cobblemon.mod.common.client.gui.battle.subscreen;

import com.cobblemon.mod.common.battles.ForfeitActionResponse;
import com.cobblemon.mod.common.client.battle.SingleActionRequest;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class BattleGeneralActionSelection extends BattleActionSelection {
    private final List<BattleOptionTile> tiles;

    public BattleGeneralActionSelection(BattleGUI battleGUI, SingleActionRequest request) {
        super(battleGUI, request);
        // The bag tile's action does nothing in this stub, unlike Cobblemon, where it opens the
        // bag so an item can be used.
        tiles = List.of(
                tile(0, 0, "fight", () -> battleGUI.changeActionSelection(new BattleMoveSelection(battleGUI, request))),
                tile(1, 0, "bag", () -> { }),
                tile(0, 1, "switch", () -> battleGUI.changeActionSelection(new BattleSwitchPokemonSelection(battleGUI, request))),
                tile(1, 1, "run", () -> battleGUI.selectAction(request, new ForfeitActionResponse())));
    }

    private BattleOptionTile tile(int column, int row, String action, Runnable onClick) {
        return new BattleOptionTile(BattleGUI.OPTION_ROOT_X + column * (BattleOptionTile.OPTION_WIDTH + BattleGUI.OPTION_HORIZONTAL_SPACING),
                top() + row * (BattleOptionTile.OPTION_HEIGHT + BattleGUI.OPTION_VERTICAL_SPACING),
                Component.translatable("cobblemon.ui.battle." + action), onClick);
    }

    public List<BattleOptionTile> getTiles() {
        return tiles;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        tiles.forEach(tile -> tile.render(graphics, mouseX, mouseY, partialTick));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return tiles.stream().anyMatch(tile -> tile.mouseClicked(mouseX, mouseY, button));
    }
}
