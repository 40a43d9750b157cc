/*
 * Reports experience gained during battles. It hooks the start of the experience update packet's
 * set method and reads the Pokémon's current experience and level before the update applies. It
 * computes the gain and the level reached at the new total, then hands them to XPTracker, but only
 * while XPTracker says a battle is active.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.net.messages.client.pokemon.update.ExperienceUpdatePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;

import name.modid.client.PokemonNameHelper;
import name.modid.client.battlelog.XPTracker;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Savaş sırasındaki XP güncellemelerini yakalar
 */
@Mixin(value = ExperienceUpdatePacket.class, remap = false)
public class ExperienceUpdateMixin {

    @Inject(method = "set(Lcom/cobblemon/mod/common/pokemon/Pokemon;I)V", at = @At("HEAD"))
    private void onExperienceSet(Pokemon pokemon, int newXP, CallbackInfo ci) {
        // Sadece savaş sırasında
        if (!XPTracker.isInBattle()) {
            return;
        }

        if (pokemon == null) {
            return;
        }

        // Running at HEAD means this still reads the experience from before this set call's body
        // runs.
        int oldXP = pokemon.getExperience();
        int xpGained = newXP - oldXP;

        // XP arttı mı kontrol et
        if (xpGained > 0) {
            // For example, old 100 and new 250 give a gain of 150; zero or negative changes are
            // never reported.
            Component name = PokemonNameHelper.getSpeciesNameComponent(pokemon);
            // The old level comes from the current state, and the new level is derived from the
            // experience group for newXP.
            int oldLevel = pokemon.getLevel();

            // Yeni level'ı hesapla
            int newLevel = pokemon.getExperienceGroup().getLevel(newXP);

            // XP kazancını bildir
            XPTracker.onXPGained(name, xpGained, oldLevel, newLevel);
        }
    }
}
