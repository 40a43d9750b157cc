// Stand-in for Cobblemon's Pokemon (Cobblemon is not served).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private MutableComponent nickname;
    private final FormData form = new FormData("Normal");
    private TeraType teraType;
    private PokeBall caughtBall = new PokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball"));
    private ItemStack heldItem = ItemStack.EMPTY;

    public Pokemon(UUID uuid, Species species) {
        this.uuid = uuid;
        this.species = species;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public ItemStack heldItem() {
        return heldItem;
    }

    public void setHeldItem(ItemStack value) {
        heldItem = value;
    }

    public FormData getForm() {
        return form;
    }

    public TeraType getTeraType() {
        return teraType;
    }

    public void setTeraType(TeraType value) {
        teraType = value;
    }

    public PokeBall getCaughtBall() {
        return caughtBall;
    }

    public void setCaughtBall(PokeBall value) {
        caughtBall = value;
    }

    public MutableComponent getNickname() {
        return nickname;
    }
}
