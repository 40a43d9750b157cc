// Stand-in for Cobblemon's Species (Cobblemon is not served): a species named by its id, with one form
// (types and base stats) shared by every instance of the same name.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.types.ElementalType;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class Species {
    private static final Map<String, FormData> FORMS = new ConcurrentHashMap<>();
    private final String name;

    public Species(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<FormData> getForms() {
        return List.of(FORMS.computeIfAbsent(name.toLowerCase(), n -> new FormData("Normal")));
    }

    public List<ElementalType> getTypes() {
        return getForms().get(0).getTypes();
    }

    public Map<Stat, Integer> getBaseStats() {
        return getForms().get(0).getBaseStats();
    }

    public MutableComponent getTranslatedName() {
        return Component.translatable("cobblemon.species." + name.toLowerCase() + ".name");
    }

    public ResourceLocation getResourceIdentifier() {
        return ResourceLocation.fromNamespaceAndPath("cobblemon", name.toLowerCase());
    }

    /** The form named by one of the aspects, else the first form. */
    public FormData getForm(Set<String> aspects) {
        return getForms().stream().filter(form -> aspects.contains(form.getName().toLowerCase())).findFirst().orElse(getForms().get(0));
    }

    @Override
    public String toString() {
        return name.toLowerCase();
    }
}
