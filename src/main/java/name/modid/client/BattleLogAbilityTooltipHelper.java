/*
 * Turns an ability name in a battle-log line into underlined gold text that carries a prefixed
 * ability id, and later turns that id back into tooltip lines. The id is written into both the
 * style's insertion and its hover text, so parseAbilityId(Style) can recover it from either one.
 * getTooltipData builds a bold name line plus a wrapped description from the cobblemon.ability
 * translation keys. Results are cached per normalized id, and the cache is cleared whenever the
 * client language code changes.
 */
package name.modid.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Resolves ability names from battle log messages and builds reusable tooltip content
 * for click-to-show battle-log ability references.
 */
public final class BattleLogAbilityTooltipHelper {
    /**
     * Marker that identifies text created by this helper; parseAbilityId rejects any string that
     * does not start with it.
     */
    private static final String ABILITY_INSERTION_PREFIX = "cobblemon-battle-extras:ability:";
    private static final int ABILITY_COLOR = 0xFFD700;
    /**
     * Maximum description line width, measured in characters rather than pixels.
     */
    private static final int DESCRIPTION_WRAP_CHARS = 34;
    /**
     * Cap on description lines; words beyond the sixth line are dropped.
     */
    private static final int DESCRIPTION_MAX_LINES = 6;

    /**
     * Keyed by normalized id and holds only successful lookups, so an unknown ability is looked up
     * again on every request.
     */
    private static final Map<String, AbilityTooltipData> TOOLTIP_CACHE = new ConcurrentHashMap<>();
    /**
     * Language code the cache was built for; it stays null until a language is first seen.
     */
    private static String cachedLanguageCode = null;

    private BattleLogAbilityTooltipHelper() {}

    public record AbilityTooltipData(List<Component> lines, int borderColor) { }

    /**
     * Resolve an ability component inside a battle-log line and wrap it so it becomes clickable.
     */
    public static Component tryCreateStyledAbilityReference(Component abilityComponent) {
        if (abilityComponent == null) {
            return null;
        }

        final String abilityId = resolveAbilityId(abilityComponent);
        // A null return lets the caller keep the original component unchanged.
        if (abilityId == null || abilityId.isBlank()) {
            return null;
        }

        return createAbilityReferenceComponent(abilityComponent, abilityId);
    }

    /**
     * Build a clickable component using the supplied visible display text.
     */
    public static Component createAbilityReferenceComponent(Component displayComponent, String abilityId) {
        final Component resolvedDisplay = displayComponent == null ? Component.empty() : displayComponent.copy();
        final String resolvedAbilityId = normalizeAbilityId(abilityId);
        // A null or blank id returns the display text without the clickable style.
        if (resolvedAbilityId == null) {
            return resolvedDisplay;
        }

        // The ability id is carried in both the insertion and the hover text so either can be parsed back.
        final Style abilityStyle = Style.EMPTY
                .withColor(ABILITY_COLOR)
                .withUnderlined(true)
                .withInsertion(ABILITY_INSERTION_PREFIX + resolvedAbilityId)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(ABILITY_INSERTION_PREFIX + resolvedAbilityId)));

        return resolvedDisplay.copy().withStyle(abilityStyle);
    }

    public static String parseAbilityId(String insertion) {
        if (insertion == null || insertion.isBlank() || !insertion.startsWith(ABILITY_INSERTION_PREFIX)) {
            return null;
        }
        // Normalizing again means a hand-written suffix such as "Speed Boost" still matches the
        // cached key "speedboost".
        return normalizeAbilityId(insertion.substring(ABILITY_INSERTION_PREFIX.length()));
    }

    public static String parseAbilityId(Style style) {
        if (style == null) {
            return null;
        }
        final String abilityId = parseAbilityId(style.getInsertion());
        if (abilityId != null) {
            return abilityId;
        }

        // Fallback when there is no prefixed insertion: the hover text holds the same prefixed id.
        final HoverEvent hoverEvent = style.getHoverEvent();
        if (hoverEvent == null) {
            return null;
        }
        final Component hoverText = hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT);
        if (hoverText == null) {
            return null;
        }

        return parseAbilityId(hoverText.getString());
    }

    public static AbilityTooltipData getTooltipData(String abilityId) {
        // Runs before the cache read, so entries built for a previous language are never returned.
        ensureTooltipLocale();

        final String normalizedAbilityId = normalizeAbilityId(abilityId);
        if (normalizedAbilityId == null) {
            return null;
        }

        final AbilityTooltipData cached = TOOLTIP_CACHE.get(normalizedAbilityId);
        if (cached != null) {
            return cached;
        }

        final AbilityTooltipData resolved = buildTooltipData(normalizedAbilityId);
        if (resolved != null) {
            TOOLTIP_CACHE.put(normalizedAbilityId, resolved);
        }
        return resolved;
    }

    private static void ensureTooltipLocale() {
        final String languageCode = getCurrentLanguageCode();
        if (languageCode == null) {
            return;
        }
        if (!languageCode.equals(cachedLanguageCode)) {
            TOOLTIP_CACHE.clear();
            cachedLanguageCode = languageCode;
        }
    }

    private static String getCurrentLanguageCode() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.options != null) {
            return minecraft.options.languageCode;
        }
        return null;
    }

    private static AbilityTooltipData buildTooltipData(String abilityId) {
        final String translationKey = "cobblemon.ability." + abilityId;
        final Component displayComponent = Component.translatable(translationKey);
        // When no translation exists, the resolved string equals the key itself, so the ability
        // counts as unknown and no tooltip is built.
        if (translationKey.equals(displayComponent.getString())) {
            return null;
        }

        final List<Component> lines = new ArrayList<>();
        lines.add(displayComponent.copy().withStyle(style -> style.withColor(ABILITY_COLOR).withBold(true)));

        final String descriptionKey = translationKey + ".desc";
        final Component descriptionComponent = Component.translatable(descriptionKey);
        final String description = descriptionComponent.getString();
        // A missing description leaves a name-only tooltip; otherwise a blank line separates the
        // name from the text.
        if (description != null && !description.isBlank() && !descriptionKey.equals(description)) {
            lines.add(Component.empty());
            for (String line : wrapDescription(description)) {
                lines.add(Component.literal(line).withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            }
        }

        return new AbilityTooltipData(List.copyOf(lines), ABILITY_COLOR);
    }

    private static List<String> wrapDescription(String text) {
        final List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }

        final String[] words = text.trim().split("\\s+");
        StringBuilder currentLine = new StringBuilder();
        for (String word : words) {
            // currentLine includes a trailing space, so the test is stricter by one character. For
            // example, at length 30 a 4-letter word gives 30+4+1=35>34 and wraps, even though the
            // trimmed result would be exactly 34. A single word longer than 34 characters still
            // goes on a line of its own, because the length>0 guard skips wrapping on an empty
            // line.
            if (currentLine.length() > 0 && currentLine.length() + word.length() + 1 > DESCRIPTION_WRAP_CHARS) {
                lines.add(currentLine.toString().trim());
                // Returns as soon as the sixth line is added, dropping any remaining words.
                if (lines.size() >= DESCRIPTION_MAX_LINES) {
                    return lines;
                }
                currentLine = new StringBuilder();
            }
            currentLine.append(word).append(' ');
        }

        // The final partial line is added only if the cap has not been reached.
        if (currentLine.length() > 0 && lines.size() < DESCRIPTION_MAX_LINES) {
            lines.add(currentLine.toString().trim());
        }
        return lines;
    }

    private static String resolveAbilityId(Component abilityComponent) {
        if (abilityComponent == null) {
            return null;
        }

        // A translatable cobblemon.ability key is preferred; otherwise the visible text is
        // normalized, so "Speed Boost" becomes "speedboost".
        if (abilityComponent.getContents() instanceof TranslatableContents tc
                && tc.getKey() != null && tc.getKey().startsWith("cobblemon.ability.")) {
            return normalizeAbilityId(tc.getKey().substring("cobblemon.ability.".length()));
        }

        return normalizeAbilityId(abilityComponent.getString());
    }

    private static String normalizeAbilityId(String abilityId) {
        if (abilityId == null || abilityId.isBlank()) {
            return null;
        }
        // Lowercases before stripping, so letters are kept and only runs of other characters are
        // removed. For example, "Sand-Veil" becomes "sandveil". A string made only of symbols
        // becomes empty rather than null.
        return abilityId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }
}
