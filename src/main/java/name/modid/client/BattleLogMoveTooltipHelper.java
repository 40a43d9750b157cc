/*
 * Turns move names in battle log text into styled, tagged references and builds the tooltip
 * content shown for them. createMoveReferenceComponent wraps the text in brackets coloured by the
 * move's type and stores a prefixed move id in both the insertion and a SHOW_TEXT hover, which
 * parseMoveId later reads back from a Style. getTooltipData looks the move up through Moves by
 * reflection and assembles name, type and category, power, accuracy, priority and description
 * lines. Results are cached per normalized id, and the cache is emptied whenever the client
 * language code changes, so translated text is rebuilt in the new language.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Move tooltip helper for battle logs.
 */
public final class BattleLogMoveTooltipHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogMoveTooltipHelper");
    private static final String MOVE_INSERTION_PREFIX = "cobblemon-battle-extras:move:";
    private static final int BATTLE_LOG_DESCRIPTION_WRAP_CHARS = 34;
    private static final int BATTLE_LOG_DESCRIPTION_MAX_LINES = 8;

    /**
     * Keyed by normalized move id; failed lookups are never stored, so an unknown move is looked
     * up again on every call.
     */
    private static final Map<String, MoveTooltipData> tooltipCache = new ConcurrentHashMap<>();
    /**
     * Language the cached entries were built under; stays null until a call finds Minecraft
     * options available.
     */
    private static String cachedLanguageCode = null;

    private BattleLogMoveTooltipHelper() {}

    /**
     * Colour comes from the move's tooltip data, then from the moveType string, then white. This
     * call fills the tooltip cache as a side effect. If the id normalizes to null, the brackets
     * are still coloured and underlined but carry no tag, so parseMoveId returns null for them.
     */
    public static Component createMoveReferenceComponent(Component displayComponent, String moveId, String moveType) {
        Component resolvedDisplay = displayComponent == null ? Component.empty() : displayComponent.copy();
        String resolvedMoveId = normalizeMoveId(moveId);
        int typeHue = resolveTypeHue(resolvedMoveId, moveType);
        Style moveStyle = Style.EMPTY
            .withColor(typeHue)
            .withUnderlined(true);
        if (resolvedMoveId != null) {
            // The id goes in both the insertion and the hover text because parseMoveId(Style)
            // checks the insertion first and falls back to the hover text.
            moveStyle = moveStyle
                .withInsertion(MOVE_INSERTION_PREFIX + resolvedMoveId)
                .withHoverEvent(new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    Component.literal(MOVE_INSERTION_PREFIX + resolvedMoveId)
                ));
        }

        MutableComponent result = Component.empty();
        result.append(Component.literal("[").withStyle(moveStyle));
        result.append(resolvedDisplay.copy().withStyle(moveStyle));
        result.append(Component.literal("]").withStyle(moveStyle));
        return result;
    }

    /**
     * The part after the prefix is normalized again, so "cobblemon-battle-extras:move:Quick
     * Attack" yields "quickattack".
     */
    public static String parseMoveId(String insertion) {
        if (insertion == null || insertion.isBlank() || !insertion.startsWith(MOVE_INSERTION_PREFIX)) {
            return null;
        }
        String moveId = insertion.substring(MOVE_INSERTION_PREFIX.length());
        return normalizeMoveId(moveId);
    }

    public static String parseMoveId(Style style) {
        if (style == null) {
            return null;
        }

        String moveId = parseMoveId(style.getInsertion());
        if (moveId != null) {
            return moveId;
        }

        HoverEvent hoverEvent = style.getHoverEvent();
        if (hoverEvent == null) {
            return null;
        }

        Component hoverText = hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT);
        if (hoverText == null) {
            return null;
        }

        return parseMoveId(hoverText.getString());
    }

    public static MoveTooltipData getTooltipData(String moveId) {
        // This runs before the cache lookup so that entries built under a previous language are
        // dropped rather than returned.
        ensureTooltipLocale();

        String normalizedMoveId = normalizeMoveId(moveId);
        if (normalizedMoveId == null) {
            return null;
        }

        MoveTooltipData cached = tooltipCache.get(normalizedMoveId);
        if (cached != null) {
            return cached;
        }

        MoveTooltipData resolved = buildTooltipData(normalizedMoveId);
        if (resolved != null) {
            tooltipCache.put(normalizedMoveId, resolved);
        }
        return resolved;
    }

    private static void ensureTooltipLocale() {
        String languageCode = getCurrentLanguageCode();
        // With no language code available, the cache is left as it is.
        if (languageCode == null) {
            return;
        }
        if (!languageCode.equals(cachedLanguageCode)) {
            tooltipCache.clear();
            cachedLanguageCode = languageCode;
        }
    }

    private static String getCurrentLanguageCode() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.options != null) {
            return minecraft.options.languageCode;
        }
        return null;
    }

    private static MoveTooltipData buildTooltipData(String moveId) {
        MoveTemplate move = resolveMoveTemplate(moveId);
        if (move == null) {
            return null;
        }

        ElementalType type = move.getElementalType();
        DamageCategory category = move.getDamageCategory();
        // 0xFFFFFF (white) is the fallback colour when the move has no elemental type.
        int typeHue = type != null ? type.getHue() : 0xFFFFFF;

        List<Component> lines = new ArrayList<>();
        lines.add(getMoveDisplayName(move)
            .copy()
            .withStyle(style -> style.withColor(typeHue).withBold(true)));

        String typeName = type != null ? type.getDisplayName().getString() : capitalize(moveId);
        String categoryName = category != null ? category.getDisplayName().getString() : "";
        if (!categoryName.isBlank()) {
            lines.add(Component.literal(typeName + " | " + categoryName).withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.literal(typeName).withStyle(ChatFormatting.GRAY));
        }

        // The empty component is a blank line between the header and the stat lines.
        lines.add(Component.empty());

        double power = move.getPower();
        // Zero or negative power shows the "none" entry; positive power is truncated to int, so
        // 40.0 shows as 40.
        if (power > 0) {
            lines.add(Component.translatable("move.battleinfo.power", (int) power)
                .withStyle(ChatFormatting.RED));
        } else {
            lines.add(Component.translatable("move.battleinfo.power.none")
                .withStyle(ChatFormatting.DARK_GRAY));
        }

        double accuracy = move.getAccuracy();
        if (accuracy > 0) {
            lines.add(Component.translatable("move.battleinfo.accuracy", (int) accuracy)
                .withStyle(ChatFormatting.BLUE));
        } else {
            lines.add(Component.translatable("move.battleinfo.accuracy.none")
                .withStyle(ChatFormatting.DARK_GRAY));
        }

        int priority = move.getPriority();
        // Positive priority gets an explicit sign: 1 shows as "+1", -3 as "-3" and 0 as "0". The
        // colour is gold, red or gray by sign.
        lines.add(Component.translatable("move.battleinfo.priority", formatPriorityValue(priority))
            .withStyle(getPriorityFormatting(priority)));

        appendDescriptionLines(lines, move);

        // List.copyOf stores an unmodifiable list, which matters because the same cached instance
        // is handed to every caller.
        return new MoveTooltipData(List.copyOf(lines), typeHue, type, category);
    }

    private static MoveTemplate resolveMoveTemplate(String moveId) {
        try {
            // getByName is looked up and called by reflection. Any Throwable is logged at info
            // level and treated as an unknown move, which keeps it out of the cache.
            Method m = Moves.class.getMethod("getByName", String.class);
            return (MoveTemplate) m.invoke(Moves.INSTANCE, moveId);
        } catch (Throwable t) {
            LOGGER.info("[Tooltip] resolveMoveTemplate exception for '{}': {}", moveId, t.toString());
            return null;
        }
    }

    private static Component getMoveDisplayName(MoveTemplate move) {
        try {
            // A getDisplayName result that is not a Component falls through to the capitalized
            // internal name, so "quick_attack" becomes "Quick Attack".
            Object displayName = move.getClass().getMethod("getDisplayName").invoke(move);
            if (displayName instanceof Component component) {
                return component.copy();
            }
        } catch (Throwable ignored) {
        }

        return Component.literal(capitalize(move.getName()));
    }

    private static void appendDescriptionLines(List<Component> lines, MoveTemplate move) {
        String translationKey = "cobblemon.move." + move.getName() + ".desc";
        String description = move.getDescription().getString();
        // An untranslated description comes back as its own key
        if (description == null || description.isBlank() || translationKey.equals(description)) {
            return;
        }

        // The description is capped at 34 characters per line and 8 lines.
        List<String> wrapped = wrapDescription(description, BATTLE_LOG_DESCRIPTION_WRAP_CHARS, BATTLE_LOG_DESCRIPTION_MAX_LINES);
        if (wrapped.isEmpty()) {
            return;
        }

        // The blank line is only added when at least one wrapped line follows.
        lines.add(Component.empty());
        for (String line : wrapped) {
            lines.add(Component.literal(line).withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        }
    }

    /**
     * Greedy word wrap. Each word is appended with a trailing space, and the check counts that
     * space plus one more, so a finished line holds at most 33 characters of text. A single word
     * longer than the limit still gets a line of its own. Once maxLines lines exist, the remaining
     * words are dropped.
     */
    private static List<String> wrapDescription(String text, int maxCharsPerLine, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }

        String[] words = text.trim().split("\\s+");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            if (currentLine.length() > 0 && currentLine.length() + word.length() + 1 > maxCharsPerLine) {
                lines.add(currentLine.toString().trim());
                if (lines.size() >= maxLines) {
                    return lines;
                }
                currentLine = new StringBuilder();
            }

            currentLine.append(word).append(' ');
        }

        // The last partial line is kept only if the line limit has not been reached.
        if (currentLine.length() > 0 && lines.size() < maxLines) {
            lines.add(currentLine.toString().trim());
        }

        return lines;
    }

    private static String formatPriorityValue(int priority) {
        return priority > 0 ? "+" + priority : Integer.toString(priority);
    }

    private static ChatFormatting getPriorityFormatting(int priority) {
        if (priority > 0) {
            return ChatFormatting.GOLD;
        }
        if (priority < 0) {
            return ChatFormatting.RED;
        }
        return ChatFormatting.GRAY;
    }

    private static int resolveTypeHue(String moveId, String moveType) {
        // A null or unresolvable id makes getTooltipData return null, which falls back to parsing
        // moveType.
        MoveTooltipData tooltipData = getTooltipData(moveId);
        if (tooltipData != null) {
            return tooltipData.typeHue();
        }

        ElementalType type = TypeIconRenderer.stringToElementalType(moveType);
        return type != null ? type.getHue() : 0xFFFFFF;
    }

    private static String normalizeMoveId(String rawMoveId) {
        if (rawMoveId == null) {
            return null;
        }
        // Removes everything outside lowercase letters, digits and underscore after lowercasing,
        // so " Thunder-Bolt " becomes "thunderbolt". Input that ends up empty gives null, which
        // callers treat as no move.
        String normalized = rawMoveId.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Underscores act as word breaks. Each word keeps an uppercased first letter and the rest is
     * lowercased: "HYPER_beam" becomes "Hyper Beam".
     */
    private static String capitalize(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        String[] words = text.replace('_', ' ').trim().split("\\s+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0)));
            if (word.length() > 1) {
                result.append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return result.toString();
    }

    /**
     * Cached tooltip result. The type and category are null when the move template has none;
     * typeHue is then white.
     */
    public record MoveTooltipData(
        List<Component> lines,
        int typeHue,
        ElementalType type,
        DamageCategory category
    ) {
    }
}
