/*
 * Intercepts primary clicks on battle option tiles and changes what the Run tile does depending on
 * the kind of battle. The Run tile is recognised by the translation key of its text field, and the
 * click must land on the tile. In a PvP battle, a confirmation screen is shown and the click is
 * consumed. In NPC and wild battles, a forfeit is sent at once when the matching config option is
 * on. In every other case, including any exception, the original handler runs unchanged. A shared
 * static flag stops a second PvP confirmation from opening while one is pending.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogger;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile.class, remap = false)
public abstract class BattleGeneralActionSelectionMixin {

    /**
     * Set when a PvP confirmation screen is scheduled and cleared when it is answered or an
     * instant forfeit is sent. While it is set, a PvP click matches none of the branches below and
     * falls through to the original handler.
     */
    @Unique private static boolean pendingForfeitConfirmation = false;

    @Inject(method = "mousePrimaryClicked(DD)Z", at = @At("HEAD"), cancellable = true)
    private void onRunButtonClick(double mouseX, double mouseY, CallbackInfoReturnable<Boolean> cir) {
        try {
            String textString = null;
            String textKey = null;
            // At runtime getClass() is the tile's class, and only fields declared on that class
            // are searched for one named "text".
            Field[] declaredFields = getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (!field.getName().equals("text")) continue;
                field.setAccessible(true);
                Object textObj = field.get(this);
                // A null text value stops the search with both strings still null, so the method
                // returns below and the click proceeds normally.
                if (textObj == null) break;

                // Only a translatable component supplies a key. Any other text object is read
                // through a reflective getString and yields a display string but no key.
                if (textObj instanceof Component c) {
                    if (c.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents tc) {
                        textKey = tc.getKey();
                    }
                    textString = c.getString();
                } else {
                    Method getStringMethod = textObj.getClass().getMethod("getString");
                    textString = (String) getStringMethod.invoke(textObj);
                }
                break;
            }
            // With neither a string nor a key, the tile cannot be identified, so it is left to its
            // own handler.
            if (textString == null && textKey == null) return;

            boolean isRunButton = false;
            if (textKey != null) {
                String k = textKey.toLowerCase();
                // Any key containing ".run" counts, so a key like "battle.action.run" matches. A
                // tile whose text has no translation key is never treated as Run.
                isRunButton = k.endsWith(".run") || k.contains(".run");
            }
            if (!isRunButton) return;

            // The hover test tries the public methods isHovered and then isMouseOver. If neither
            // exists, it falls back to the declared x, y, width and height fields. Any other
            // failure counts as not hovered.
            boolean hovered = false;
            try {
                Method isHoveredMethod = getClass().getMethod("isHovered", double.class, double.class);
                hovered = (Boolean) isHoveredMethod.invoke(this, mouseX, mouseY);
            } catch (NoSuchMethodException ignored) {
                try {
                    Method isMouseOver = getClass().getMethod("isMouseOver", double.class, double.class);
                    hovered = (Boolean) isMouseOver.invoke(this, mouseX, mouseY);
                } catch (NoSuchMethodException ignored2) {
                    try {
                        Field fx = getClass().getDeclaredField("x"); fx.setAccessible(true);
                        Field fy = getClass().getDeclaredField("y"); fy.setAccessible(true);
                        Field fw = getClass().getDeclaredField("width"); fw.setAccessible(true);
                        Field fh = getClass().getDeclaredField("height"); fh.setAccessible(true);
                        double x = ((Number) fx.get(this)).doubleValue();
                        double y = ((Number) fy.get(this)).doubleValue();
                        double w = ((Number) fw.get(this)).doubleValue();
                        double h = ((Number) fh.get(this)).doubleValue();
                        // The rectangle is half-open: with x = 10 and w = 20, mouseX 10 is inside
                        // but 30 is not.
                        hovered = (mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h);
                    } catch (Throwable t) {
                        hovered = false;
                    }
                } catch (Throwable ex) {
                    hovered = false;
                }
            } catch (Throwable ex) {
                hovered = false;
            }

            // A click off the tile is not cancelled, so the original handler decides what it
            // means.
            if (!hovered) {
                CobblemonBattleInfoClient.debug("Run mixin: click not on tile (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");
                return;
            }

            CobblemonBattleInfoClient.debug("Run mixin: hovered=true (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            // With no active client battle, nothing below applies and the click proceeds normally.
            if (battle != null) {
                BattleLogger.BattleType battleType = BattleLogger.resolveBattleTypeForCurrentBattle();
                boolean isPvP = battleType == BattleLogger.BattleType.PVP;
                boolean isNPC = battleType == BattleLogger.BattleType.NPC;
                boolean isWild = battleType == BattleLogger.BattleType.WILD;
                boolean isUnknown = battleType == BattleLogger.BattleType.UNKNOWN;

                CobblemonBattleInfoClient.debug("Run button clicked - battleType: {}, isPvP: {}, isNPC: {}, isWild: {}", battleType, isPvP, isNPC, isWild);

                // An unresolved battle type leaves the original run or forfeit behaviour in place.
                if (isUnknown) {
                    CobblemonBattleInfoClient.debug("Battle type unknown - using vanilla run/forfeit behavior");
                    return;
                }

                if (isPvP && !pendingForfeitConfirmation) {
                    pendingForfeitConfirmation = true;
                    // The id is captured now because the confirmation callback runs later, after
                    // the click handler has returned.
                    final java.util.UUID battleId = battle.getBattleId();
                    // The screen change is queued on the client thread rather than made inside the
                    // current click handling. The callback clears the flag, sends the forfeit only
                    // when confirmed, and closes the screen either way.
                    net.minecraft.client.Minecraft.getInstance().execute(() -> {
                        net.minecraft.client.Minecraft.getInstance().setScreen(
                            new net.minecraft.client.gui.screens.ConfirmScreen(
                            confirmed -> {
                                pendingForfeitConfirmation = false;
                                if (confirmed) {
                                    sendForfeitPacket(battleId);
                                    CobblemonBattleInfoClient.debug("PvP forfeit confirmed by user");
                                    net.minecraft.client.Minecraft.getInstance().setScreen(null);
                                } else {
                                    net.minecraft.client.Minecraft.getInstance().setScreen(null);
                                }
                            },
                            net.minecraft.network.chat.Component.translatable("confirm.cobblemon-battle-extras.forfeit.title"),
                            net.minecraft.network.chat.Component.translatable("confirm.cobblemon-battle-extras.forfeit.message")
                            )
                        );
                    });
                    // Cancelling with true keeps the original tile action from also running while
                    // the player decides.
                    cir.setReturnValue(true);
                    return;
                }

                // With the option on, the forfeit is sent immediately, the screen is closed on the
                // client thread and the original click is cancelled. With it off, the original
                // handler shows its own confirmation.
                if (isNPC) {
                    if (BattleExtrasConfig.isInstantNPCForfeitEnabled()) {
                        pendingForfeitConfirmation = false;
                        sendForfeitPacket(battle.getBattleId());
                        CobblemonBattleInfoClient.debug("Instant NPC forfeit sent (config enabled)");
                        net.minecraft.client.Minecraft.getInstance().execute(() -> net.minecraft.client.Minecraft.getInstance().setScreen(null));
                        cir.setReturnValue(true);
                        return;
                    } else {
                        CobblemonBattleInfoClient.debug("NPC battle - using vanilla forfeit confirmation (config disabled)");
                        return;
                    }
                }

                // Same pattern as the NPC case, controlled by the wild-run option.
                if (isWild) {
                    if (BattleExtrasConfig.isInstantWildRunEnabled()) {
                        pendingForfeitConfirmation = false;
                        sendForfeitPacket(battle.getBattleId());
                        CobblemonBattleInfoClient.debug("Instant run from wild battle (config enabled)");
                        net.minecraft.client.Minecraft.getInstance().execute(() -> net.minecraft.client.Minecraft.getInstance().setScreen(null));
                        cir.setReturnValue(true);
                        return;
                    } else {
                        CobblemonBattleInfoClient.debug("Wild battle - using vanilla run behavior (config disabled)");
                        return;
                    }
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Builds a forfeit action and a BattleSelectActionsPacket carrying only that action for the
     * given battle, then sends it through the first public zero-argument sendToServer method.
     * Everything is resolved by class name, and any Exception is swallowed, in which case nothing
     * is sent.
     */
    private void sendForfeitPacket(java.util.UUID battleId) {
        try {
            Class<?> forfeitClass = Class.forName("com.cobblemon.mod.common.battles.ForfeitActionResponse");
            Object forfeit = forfeitClass.getDeclaredConstructor().newInstance();

            Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket");
            Constructor<?> constructor = packetClass.getConstructor(java.util.UUID.class, List.class);
            Object packet = constructor.newInstance(battleId, Collections.singletonList(forfeit));

            for (java.lang.reflect.Method m : packetClass.getMethods()) {
                if (m.getName().equals("sendToServer") && m.getParameterCount() == 0) {
                    m.invoke(packet);
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
