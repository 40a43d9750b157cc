// Stand-in for Cobblemon's Pokemon (Cobblemon is not served).
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.tera.TeraType;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private final UUID uuid;
    private final Species species;
    private MutableComponent nickname;
    private TeraType teraType;
    private PokeBall caughtBall = new PokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball"));
    private ItemStack heldItem = ItemStack.EMPTY;
    private int level = 50;
    private int experience = -1;
    private int currentHealth = -1;
    private String ability = "";
    private PersistentStatusContainer status;
    private final MoveSet moveSet = new MoveSet(new ArrayList<>());
    /**
     * Every stat reads the same IV (31) and EV (0) here, unlike Cobblemon, which keeps a separate
     * value for each stat.
     */
    private final StatValues ivs = new StatValues(31);
    private final StatValues evs = new StatValues(0);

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

    /**
     * Always the species' first form here, unlike Cobblemon, where the form follows the Pokemon's
     * aspects.
     */
    public FormData getForm() {
        return species.getForms().get(0);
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

    public int getLevel() {
        return level;
    }

    public void setLevel(int value) {
        level = value;
    }

    /** Experience points (the medium-fast group's level^3 until set). */
    public int getExperience() {
        return experience < 0 ? level * level * level : experience;
    }

    /** Sets the experience points; the level follows from the experience group. */
    public void setExperience(int value) {
        experience = value;
        level = getExperienceGroup().getLevel(value);
    }

    /**
     * Always medium-fast here, unlike Cobblemon, which takes the group from the species.
     */
    public ExperienceGroup getExperienceGroup() {
        return new ExperienceGroup();
    }

    /** A stat at this level: (2 x base + IV + EV / 4) x level / 100 + 5, HP + level + 10 (neutral nature). */
    public int getStat(Stat stat) {
        int inner = (2 * getForm().getBaseStats().getOrDefault(stat, 1) + ivs.getOrDefault(stat) + evs.getOrDefault(stat) / 4) * level / 100;
        return stat == Stats.HP ? inner + level + 10 : getEffectiveNature().modifyStat(stat, inner + 5);
    }

    public int getMaxHealth() {
        return getStat(Stats.HP);
    }

    public int getCurrentHealth() {
        return currentHealth < 0 ? getMaxHealth() : currentHealth;
    }

    public void setCurrentHealth(int value) {
        currentHealth = value;
    }

    public Ability getAbility() {
        return new Ability(ability);
    }

    public void setAbility(String value) {
        ability = value;
    }

    public StatValues getIvs() {
        return ivs;
    }

    public StatValues getEvs() {
        return evs;
    }

    /**
     * Always neutral here, so no stat is raised or lowered, unlike Cobblemon's natures.
     */
    public Nature getEffectiveNature() {
        return new Nature();
    }

    public PersistentStatusContainer getStatus() {
        return status;
    }

    public void setStatus(PersistentStatusContainer value) {
        status = value;
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    public ElementalType getPrimaryType() {
        return getForm().getTypes().isEmpty() ? null : getForm().getTypes().get(0);
    }

    public ElementalType getSecondaryType() {
        return getForm().getTypes().size() > 1 ? getForm().getTypes().get(1) : null;
    }

    /** An ability, named by its id. */
    public record Ability(String name) {
        public String getName() {
            return name;
        }
    }

    /** IVs or EVs: one value for every stat. */
    public record StatValues(int value) {
        public int getOrDefault(Stat stat) {
            return value;
        }
    }

    /** The medium-fast experience group: level n needs n^3 experience. */
    public static final class ExperienceGroup {
        public int getLevel(int experience) {
            return Math.min(100, Math.max(1, (int) Math.floor(Math.cbrt(experience + 0.5))));
        }
    }

    /** A neutral nature. */
    public static final class Nature {
        public int modifyStat(Stat stat, int value) {
            return value;
        }
    }

    /** The Pokemon's moves. */
    public record MoveSet(List<Move> moves) {
        public List<Move> getMoves() {
            return moves;
        }
    }

    /** A known move with its PP. */
    public static final class Move {
        private final MoveTemplate template;
        private int currentPp;

        public Move(MoveTemplate template) {
            this.template = template;
            this.currentPp = template.getPp();
        }

        public String getName() {
            return template.getName();
        }

        public MoveTemplate getTemplate() {
            return template;
        }

        public int getCurrentPp() {
            return currentPp;
        }

        public int getMaxPp() {
            return template.getPp();
        }
    }
}
