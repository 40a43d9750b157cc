/*
 * Runs at the head of Cobblemon's battle message handler, so it sees every message in an incoming
 * packet before that handler does. Only messages with translatable contents are forwarded: first
 * to BattleMessageSubscriber with those contents, then to the battle log with the full component
 * and its key. Other messages go only to the original handler.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import name.modid.client.BattleMessageSubscriber;
import name.modid.client.battlelog.BattleLogManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each battle message the client receives to BattleMessageSubscriber and the battle log by its
 * translation key, before Cobblemon splits it into plain message-pane lines.
 */
@Mixin(value = BattleMessageHandler.class, remap = false)
public class BattleMessageHandlerMixin {

    /**
     * The HEAD injection does not cancel, so the original handling still runs afterwards and these
     * hooks only observe the messages.
     */
    @Inject(method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleMessagePacket;Lnet/minecraft/client/Minecraft;)V", at = @At("HEAD"), remap = false)
    private void battleExtras$onBattleMessages(BattleMessagePacket packet, Minecraft client, CallbackInfo ci) {
        for (Component message : packet.getMessages()) {
            // The pattern match filters out non-translatable messages and binds the contents so
            // the key can be read; literal text skips both hooks.
            if (message.getContents() instanceof TranslatableContents tc) {
                BattleMessageSubscriber.onBattleTranslatableMessage(tc);
                BattleLogManager.addMessage(message, tc.getKey());
            }
        }
    }
}
