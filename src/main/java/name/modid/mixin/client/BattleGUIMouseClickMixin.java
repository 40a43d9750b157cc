/*
 * Forwards every mouse click on Cobblemon's battle GUI, whatever the button, to
 * CustomBattleController before the GUI handles it.
 */
package name.modid.mixin.client;

import name.modid.client.CustomBattleController;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the switch choice the player clicked in the battle GUI.
 */
@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/gui/battle/BattleGUI", remap = false)
public abstract class BattleGUIMouseClickMixin {

    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), remap = false, require = 0)
    private void onMouseClicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        CustomBattleController.recordSwitchSelectionFromMouseClick(
                (Screen)(Object)this,
                mouseX,
                mouseY,
                button
        );
    }
}
