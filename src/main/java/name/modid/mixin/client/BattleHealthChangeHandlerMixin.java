/*
 * Before Cobblemon applies a battle health packet, works out what share of the Pokemon's maximum
 * HP was lost and passes it to BattleLogManager under the packet's pnx. Heals and changes of at
 * most 0.05 percent are dropped, and any failure is only traced.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.net.battle.BattleHealthChangeHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;

import kotlin.Pair;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogManager;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the health delta from Cobblemon's client health packet.
 *
 * This runs before the handler applies the packet, so the Pokemon still holds
 * its previous health value.
 */
@Mixin(value = BattleHealthChangeHandler.class, remap = false)
public class BattleHealthChangeHandlerMixin {

    /**
     * The injection is not cancellable, so the real handler always runs afterwards, whatever
     * happens here.
     */
    @Inject(method = "handle(Lcom/cobblemon/mod/common/net/messages/client/battle/BattleHealthChangePacket;Lnet/minecraft/client/Minecraft;)V", at = @At("HEAD"), remap = false)
    private void battleExtras$recordMoveDamagePercent(BattleHealthChangePacket packet, Minecraft client, CallbackInfo ci) {
        if (packet == null) {
            return;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }

        try {
            // Resolves the pnx slot to its active Pokemon. A failed lookup throws and reaches the
            // trace in the catch block.
            Pair<?, ActiveClientBattlePokemon> resolved = battle.getPokemonFromPNX(packet.getPnx());
            ActiveClientBattlePokemon activePokemon = resolved.getSecond();
            if (activePokemon == null || activePokemon.getBattlePokemon() == null) {
                return;
            }

            ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
            // The packet's new maximum takes priority over the stored one. A maximum of zero or
            // less is rejected to avoid dividing by it.
            float maxHp = packet.getNewMaxHealth() != null
                    ? packet.getNewMaxHealth().floatValue()
                    : battlePokemon.getMaxHp();
            if (maxHp <= 0f) {
                return;
            }

            boolean flat = battlePokemon.isHpFlat();
            // Flat HP holds absolute points up to maxHp, while otherwise HP is a ratio from 0 to
            // 1. For example, flat 150 to 100 of 200 gives 25, and a ratio of 0.8 to 0.5 gives 30.
            float previous = clamp(battlePokemon.getHpValue(), 0f, flat ? maxHp : 1f);
            float next = clamp(packet.getNewHealth(), 0f, flat ? maxHp : 1f);
            float percent = flat ? ((previous - next) / maxHp) * 100f : (previous - next) * 100f;

            CobblemonBattleInfoClient.trace(
                    "[BattleExtras Damage%] Health packet pnx={} flat={} prev={} next={} max={} percent={}",
                    packet.getPnx(), flat, previous, next, maxHp, percent
            );

            // Healing gives a negative percent and is skipped here along with tiny changes.
            if (percent <= 0.05f) {
                return;
            }

            BattleLogManager.recordDirectMoveDamage(packet.getPnx(), percent);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.trace("[BattleExtras Damage%] Failed to process health packet for {}", packet.getPnx(), t);
        }
    }

    /**
     * The value is pinned into the range, so clamp(1.3, 0, 1) returns 1.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
