/*
 * Shows timed ability announcement boxes during Cobblemon battles. Callers queue a popup through
 * one of the showAbilityPopup overloads. These normalise the names, drop a pokemon:ability pair
 * that is still on screen, pick a side by matching against the current client battle, and append
 * to activePopups. The render callbacks registered in init draw the queue each frame, either on
 * the HUD when no screen is open or on battle screens. renderPopups animates, stacks and expires
 * entries and releases their dedup keys, while renderFancyPopup and the small drawing helpers
 * paint each box; activePopups and recentlyShown are the static state shared by the queueing and
 * rendering paths.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public class AbilityPopupRenderer {

    /**
     * Pixels below the screen centre where the first centred popup settles; each later centred
     * popup stacks 34 px (box height 28 plus gap 6) higher.
     */
    private static final int CENTERED_POPUP_Y_OFFSET = 12;

    /**
     * Z translation applied inside renderFancyPopup's pushed pose, moving every popup shape and
     * string forward by this depth.
     */
    private static final int POPUP_Z_LAYER = 8000;

    /**
     * Queue of live popups in insertion order; entries are added by showAbilityPopup and removed
     * only by renderPopups once their time runs out.
     */
    private static final List<AbilityPopup> activePopups = new ArrayList<>();
    /**
     * Holds a "pokemon:ability" key from the moment its popup is queued until renderPopups expires
     * that popup; while the key is present, repeat requests for the same pair are ignored.
     */
    private static final Set<String> recentlyShown = new HashSet<>();
    private static final long DUPLICATE_COOLDOWN_MS = 5000;

    private static final long SLIDE_IN_DURATION_MS = 300;
    private static final long SLIDE_OUT_DURATION_MS = 400;

    private static final int BG_COLOR = 0xE0101828;
    private static final int BORDER_TOP = 0xDDFFD700;
    private static final int BORDER_BOTTOM = 0xDDCC9900;
    private static final int HEADER_COLOR = 0xFFFFD700;
    private static final int ACCENT_COLOR = 0xFFFFAA00;
    private static final int TEXT_COLOR = 0xFFFFFFFF;
    private static final int GLOW_COLOR = 0x40FFD700;

    public static void init() {
        // HUD path draws only when no screen is open; any Throwable from drawing is swallowed so a
        // failing popup never reaches the render callback's caller.
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> {
            try {
                if (Minecraft.getInstance().screen == null) {
                    renderPopups(guiGraphics);
                }
            } catch (Throwable ignored) {
            }
        });

        // Screen path covers battle screens, where the HUD callback above is skipped because a
        // screen is open.
        Services.EVENTS.registerScreenRender((screen, guiGraphics, mouseX, mouseY, tickDelta) -> {
            try {
                if (isBattleGUI(screen)) {
                    renderPopups(guiGraphics);
                }
            } catch (Throwable ignored) {
            }
        });

        CobblemonBattleInfoClient.debug("Ability popup renderer initialized");
    }

    /**
     * Matches by substring of the fully qualified class name, so any screen class whose name
     * contains "BattleGUI" qualifies; a null screen never does.
     */
    private static boolean isBattleGUI(Object screen) {
        if (screen == null) return false;
        String className = screen.getClass().getName();
        return className.contains("BattleGUI");
    }

    /**
     * Main entry point, and the one the other overloads reach. It builds a dedup key from stable
     * ids where possible, rejects duplicates, resolves the side from the display name, then queues
     * a popup whose duration is read from the config at call time.
     */
    public static void showAbilityPopup(Component pokemonComponent, Component abilityComponent) {
        String pokemonDisplayName = pokemonComponent != null ? pokemonComponent.getString() : "Unknown";
        String abilityDisplayName = abilityComponent != null ? abilityComponent.getString() : "Unknown";

        CobblemonBattleInfoClient.debug("[AbilityPopup] Pokemon: '{}', Ability: '{}'", pokemonDisplayName, abilityDisplayName);
        if (abilityComponent != null) {
            CobblemonBattleInfoClient.debug("[AbilityPopup] Ability Component type: {}", abilityComponent.getContents().getClass().getSimpleName());
            if (abilityComponent.getContents() instanceof TranslatableContents tc) {
                CobblemonBattleInfoClient.debug("[AbilityPopup] Ability translation key: {}", tc.getKey());
            }
        }

        // The key prefers the species id: a translatable key "cobblemon.species.pikachu.name"
        // splits to ["cobblemon","species","pikachu","name"], giving "pikachu". Otherwise the
        // display string is used; "cobblemon.species." alone splits to length 2 and also falls
        // back.
        String pokemonKey = pokemonDisplayName;
        if (pokemonComponent != null && pokemonComponent.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if (key != null && key.startsWith("cobblemon.species.")) {
                String[] parts = key.split("\\.");
                if (parts.length >= 3) {
                    pokemonKey = parts[2];
                }
            }
        }

        // Same reduction for abilities, e.g. "cobblemon.ability.intimidate" becomes "intimidate",
        // so literal and translated inputs for one ability can share a key only when both resolve
        // to the same text.
        String abilityKey = abilityDisplayName;
        if (abilityComponent != null && abilityComponent.getContents() instanceof TranslatableContents abilityTc) {
            String key = abilityTc.getKey();
            if (key != null && key.startsWith("cobblemon.ability.")) {
                String[] parts = key.split("\\.");
                if (parts.length >= 3) {
                    abilityKey = parts[2];
                }
            }
        }

        // Example key "pikachu:intimidate"; a second call with the same pair while the first popup
        // lives returns here without queuing.
        String dedupKey = pokemonKey + ":" + abilityKey;
        if (recentlyShown.contains(dedupKey)) {
            return;
        }

        recentlyShown.add(dedupKey);

        float durationSeconds = BattleExtrasConfig.getAbilityPopupDurationSeconds();
        // Seconds to milliseconds with truncation, e.g. 2.5 s becomes 2500 ms; the value is fixed
        // per popup once queued.
        long durationMs = (long)(durationSeconds * 1000);

        // Side detection uses the rendered display name, not the reduced key, because it compares
        // against battle display names.
        boolean isPlayer = isPlayerPokemon(pokemonDisplayName);

        activePopups.add(new AbilityPopup(pokemonComponent, abilityComponent, durationMs, dedupKey, isPlayer));
    }

    /**
     * Ability arrives as a raw name, so it is split at camel-case boundaries first, e.g.
     * "SwiftSwim" becomes "Swift Swim".
     */
    public static void showAbilityPopup(Component pokemonComponent, String abilityName) {
        abilityName = formatAbilityName(abilityName);
        showAbilityPopup(pokemonComponent, Component.literal(abilityName));
    }

    /**
     * Uppercases only the first character of the pokemon name ("pikachu" becomes "Pikachu") and
     * formats the ability, then wraps both as literal components.
     */
    public static void showAbilityPopup(String pokemonName, String abilityName) {
        if (pokemonName != null && !pokemonName.isEmpty()) {
            pokemonName = pokemonName.substring(0, 1).toUpperCase() + pokemonName.substring(1);
        }
        abilityName = formatAbilityName(abilityName);
        showAbilityPopup(Component.literal(pokemonName), Component.literal(abilityName));
    }

    private static String capitalizeName(String name) {
        if (name == null || name.isEmpty()) return name;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Returns true for side1 and false for side2. Side1 is scanned first, so a name matching on
     * both sides counts as the player's. With no current battle, with no match at all, or when
     * anything throws, the result falls back to true.
     */
    private static boolean isPlayerPokemon(String pokemonName) {
        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) return true;

            String strippedPokemonName = stripTrainerPrefix(pokemonName);

            ClientBattleSide side1 = battle.getSide1();
            if (side1 != null) {
                for (ClientBattleActor actor : side1.getActors()) {
                    for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                        if (activePokemon != null) {
                            ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                            if (battlePokemon != null) {
                                String battleName = battlePokemon.getDisplayName().getString();
                                String strippedName = stripTrainerPrefix(battleName);

                                // A match is any of: exact case-insensitive equality, equality
                                // after stripping owner text, or the incoming name containing the
                                // battle name or its stripped form (case-sensitive), e.g. "Ash's
                                // Pikachu" contains "Pikachu".
                                if (battleName.equalsIgnoreCase(pokemonName) ||
                                    strippedName.equalsIgnoreCase(strippedPokemonName) ||
                                    pokemonName.contains(battleName) ||
                                    pokemonName.contains(strippedName)) {
                                    CobblemonBattleInfoClient.debug("[AbilityPopup] Matched player Pokemon: '{}' (stripped: '{}') vs battle name: '{}' (stripped: '{}')",
                                        battleName, strippedName, pokemonName, strippedPokemonName);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            ClientBattleSide side2 = battle.getSide2();
            if (side2 != null) {
                for (ClientBattleActor actor : side2.getActors()) {
                    for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                        if (activePokemon != null) {
                            ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                            if (battlePokemon != null) {
                                String battleName = battlePokemon.getDisplayName().getString();
                                String strippedName = stripTrainerPrefix(battleName);

                                if (battleName.equalsIgnoreCase(pokemonName) ||
                                    strippedName.equalsIgnoreCase(strippedPokemonName) ||
                                    pokemonName.contains(battleName) ||
                                    pokemonName.contains(strippedName)) {
                                    CobblemonBattleInfoClient.debug("[AbilityPopup] Matched opponent Pokemon: '{}' (stripped: '{}') vs battle name: '{}' (stripped: '{}')",
                                        battleName, strippedName, pokemonName, strippedPokemonName);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }

            CobblemonBattleInfoClient.debug("[AbilityPopup] No match found for '{}' (stripped: '{}'), defaulting to player side", pokemonName, strippedPokemonName);

        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[AbilityPopup] Exception in isPlayerPokemon: {}", t.getMessage());
        }
        return true;
    }

    // Removes an owner part such as "Trainer's X" or "X de Trainer" from a display name.
    private static String stripTrainerPrefix(String pokemonName) {
        // A null name yields "" so callers can compare without null checks.
        if (pokemonName == null) return "";

        // Uses the last "'s " so everything after it is kept: "Ash's Pikachu" gives "Pikachu".
        int apostropheIdx = pokemonName.lastIndexOf("'s ");
        if (apostropheIdx >= 0) {
            return pokemonName.substring(apostropheIdx + 3).trim();
        }

        apostropheIdx = pokemonName.lastIndexOf("'s ");
        if (apostropheIdx >= 0) {
            return pokemonName.substring(apostropheIdx + 3).trim();
        }

        // Possessive forms with " de ", " do " and " da " put the owner after the name, so the
        // text before the first marker is kept: "Pikachu de Ash" gives "Pikachu". The markers are
        // tried in this order and the first one found wins.
        int deIdx = pokemonName.indexOf(" de ");
        if (deIdx >= 0) {
            return pokemonName.substring(0, deIdx).trim();
        }

        int doIdx = pokemonName.indexOf(" do ");
        if (doIdx >= 0) {
            return pokemonName.substring(0, doIdx).trim();
        }

        int daIdx = pokemonName.indexOf(" da ");
        if (daIdx >= 0) {
            return pokemonName.substring(0, daIdx).trim();
        }

        // With no owner marker the whole name is returned trimmed.
        return pokemonName.trim();
    }

    private static String formatAbilityName(String abilityName) {
        if (abilityName == null || abilityName.isEmpty()) {
            return abilityName;
        }

        // A name that already contains a space is taken as formatted and returned unchanged.
        if (abilityName.contains(" ")) {
            return abilityName;
        }

        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < abilityName.length(); i++) {
            char c = abilityName.charAt(i);
            // A space is inserted only where an uppercase letter follows a lowercase one, so
            // "SwiftSwim" becomes "Swift Swim", while "HP" and "swift_swim" stay unchanged.
            if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(abilityName.charAt(i - 1))) {
                formatted.append(' ');
            }
            formatted.append(c);
        }
        return formatted.toString();
    }

    /**
     * Plain-string alias that forwards to the String/String overload.
     */
    public static void showAbility(String pokemonName, String abilityName) {
        showAbilityPopup(pokemonName, abilityName);
    }

    /**
     * Runs every frame from both render callbacks. It returns early when the queue is empty or
     * popups are disabled, then lays out and draws each live popup and drops the expired ones.
     */
    private static void renderPopups(GuiGraphics gui) {
        if (activePopups.isEmpty()) return;

        if (!BattleExtrasConfig.isAbilityPopupsEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        // Flushes pending GUI draws before depth testing and blending change, so earlier elements
        // keep the state they were queued with; the finally block flushes again and restores depth
        // test and blend even if drawing throws.
        gui.flush();

        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            boolean centered = BattleExtrasConfig.isAbilityPopupCentered();

            // Player and opponent columns start at the same height but stack independently, each
            // advancing 34 px per popup.
            int playerY = screenHeight / 2 - 40;
            int opponentY = screenHeight / 2 - 40;
            int centeredY = screenHeight / 2 + CENTERED_POPUP_Y_OFFSET;

            // One timestamp per frame, so every popup in the pass is timed against the same
            // instant.
            long currentTime = System.currentTimeMillis();

            Iterator<AbilityPopup> iterator = activePopups.iterator();
            while (iterator.hasNext()) {
                AbilityPopup popup = iterator.next();

                long elapsed = currentTime - popup.startTime;
                long remaining = popup.durationMs - elapsed;

                // Once a popup's lifetime has passed, removing its key lets the same pair show
                // again; iterator.remove is used so the list can shrink during the loop.
                if (remaining <= 0) {
                    recentlyShown.remove(popup.key);
                    iterator.remove();
                    continue;
                }

                // Ease-out cubic slide-in
                float slideProgress = Math.min(1.0f, (float)elapsed / SLIDE_IN_DURATION_MS);
                // Example: elapsed 150 ms gives linear 0.5, and 1 - 0.5³ gives 0.875; from 300 ms
                // on it stays at 1.
                slideProgress = 1.0f - (1.0f - slideProgress) * (1.0f - slideProgress) * (1.0f - slideProgress);

                // The fade covers the last third. With 3000 ms, fading starts at 2000; at 2500
                // alpha is 1 - 500/1000 = 0.5. The slide-out spans min(1000, 400) = 400 ms, so
                // 500/400 clamps to 1, and squaring makes it start slow.
                long fadeStartTime = popup.durationMs * 2 / 3;
                float alpha = 1.0f;
                float slideOutProgress = 0.0f;

                if (elapsed > fadeStartTime) {
                    long fadeElapsed = elapsed - fadeStartTime;
                    long fadeDuration = popup.durationMs - fadeStartTime;
                    alpha = 1.0f - ((float)fadeElapsed / (float)fadeDuration);

                    slideOutProgress = (float)fadeElapsed / Math.min(fadeDuration, SLIDE_OUT_DURATION_MS);
                    slideOutProgress = Math.min(1.0f, slideOutProgress);
                    slideOutProgress = slideOutProgress * slideOutProgress;
                }

                // Both texts are rebuilt from translation keys every frame; the message takes the
                // pokemon and ability components as its two arguments.
                Component headerComp = Component.translatable("ability.popup.header");
                Component abilityComp = Component.translatable("ability.popup.message", popup.pokemonComponent, popup.abilityComponent);

                int headerWidth = mc.font.width(headerComp);
                int abilityWidth = mc.font.width(abilityComp);
                int maxWidth = Math.max(headerWidth, abilityWidth);

                int padding = 12;
                // Width is the wider of the two texts plus 12 px padding per side; height is fixed
                // at 28 to fit the header and message rows.
                int boxWidth = maxWidth + padding * 2;
                int boxHeight = 28;

                int x, y;

                if (centered) {
                    int targetX = (screenWidth - boxWidth) / 2;
                    int startY = screenHeight + 10;
                    int targetY = centeredY;

                    // Slides up from 10 px below the screen bottom. With screen height 240, target
                    // 132 and progress 0.875: y = 250 + (132 - 250) × 0.875 = 146.75, truncated to
                    // 146.
                    y = (int)(startY + (targetY - startY) * slideProgress);

                    if (slideOutProgress > 0) {
                        // Slide-out pulls y toward screenHeight + 20, fully off-screen at progress
                        // 1.
                        y = (int)(y + (screenHeight - y + 20) * slideOutProgress);
                    }

                    x = targetX;
                    // Moves the next centred popup up, so newer popups sit above older ones.
                    centeredY -= (boxHeight + 6);
                } else {
                    int targetX;
                    int startX;

                    // Player popups slide in from off the left edge to x = 10; opponent popups
                    // slide in from off the right edge to 10 px from the right, each in its own
                    // vertical column.
                    if (popup.isPlayer) {
                        targetX = 10;
                        startX = -boxWidth - 20;
                        y = playerY;
                        playerY += boxHeight + 6;
                    } else {
                        targetX = screenWidth - boxWidth - 10;
                        startX = screenWidth + 20;
                        y = opponentY;
                        opponentY += boxHeight + 6;
                    }

                    if (popup.isPlayer) {
                        x = (int)(startX + (targetX - startX) * slideProgress);

                        if (slideOutProgress > 0) {
                            // At slide-out progress 1, x - (x + boxWidth + 20) equals -boxWidth -
                            // 20, the same point it slid in from.
                            x = (int)(x - (x + boxWidth + 20) * slideOutProgress);
                        }
                    } else {
                        x = (int)(startX + (targetX - startX) * slideProgress);

                        if (slideOutProgress > 0) {
                            // At progress 1, x + (screenWidth - x + 20) equals screenWidth + 20,
                            // just past the right edge.
                            x = (int)(x + (screenWidth - x + 20) * slideOutProgress);
                        }
                    }
                }

                renderFancyPopup(gui, mc, x, y, boxWidth, boxHeight, headerComp, abilityComp, alpha, popup.isPlayer);
            }
        } finally {
            gui.flush();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }
    }

    private static void renderFancyPopup(GuiGraphics gui, Minecraft mc, int x, int y,
                                          int width, int height, Component header, Component ability, float alpha, boolean isPlayer) {

        // A fully faded popup draws nothing, and the pose stack is left untouched.
        if (alpha <= 0.0f) return;

        // The push/pop pair keeps the Z translation from leaking into later GUI draws.
        gui.pose().pushPose();
        gui.pose().translate(0, 0, POPUP_Z_LAYER);

        int cornerRadius = 3;
        // Each colour's base alpha byte is scaled by the fade, e.g. at alpha 0.5 the background
        // byte 0xE0 becomes 0x70, and is then ORed above the fixed RGB.
        int bgAlpha = (int)(alpha * 0xE0);
        int borderAlpha = (int)(alpha * 0xDD);
        int textAlpha = (int)(alpha * 0xFF);

        int bg = (bgAlpha << 24) | 0x101828;
        int borderTop = (borderAlpha << 24) | 0xFFD700;
        int borderBottom = (borderAlpha << 24) | 0xCC9900;
        int headerColor = (textAlpha << 24) | 0xFFD700;
        int textColor = (textAlpha << 24) | 0xFFFFFF;
        int accentColor = (borderAlpha << 24) | 0xFFAA00;
        int glowColor = ((int)(alpha * 0x40) << 24) | 0xFFD700;

        drawRoundedRect(gui, x, y, width, height, bg, cornerRadius);

        drawGradientBorder(gui, x, y, width, height, borderTop, borderBottom, cornerRadius);

        // The accent bar sits on the inner left edge for player popups and the inner right edge
        // for opponents, matching the side they slide from.
        if (isPlayer) {
            gui.fill(x + 3, y + 4, x + 5, y + height - 4, accentColor);
        } else {
            gui.fill(x + width - 5, y + 4, x + width - 3, y + height - 4, accentColor);
        }

        // A translucent strip spans the header plus 4 px each side and rows 2 to 12, behind the
        // header text drawn next.
        int glowX = x + (width - mc.font.width(header)) / 2;
        gui.fill(glowX - 4, y + 2, glowX + mc.font.width(header) + 4, y + 12, glowColor);

        int headerX = x + (width - mc.font.width(header)) / 2;
        gui.drawString(mc.font, header, headerX, y + 4, headerColor, true);

        int abilityX = x + (width - mc.font.width(ability)) / 2;
        int abilityTextEnd = abilityX + mc.font.width(ability);
        gui.drawString(mc.font, ability, abilityX, y + 16, textColor, true);

        int diamondColor = (borderAlpha << 24) | 0xFFD700;
        int diamondSpacing = 6;
        // Both diamonds sit 6 px past the end of the ability text, one near the top row and one
        // near the bottom.
        int rightDiamondX = abilityTextEnd + diamondSpacing;
        drawSmallDiamond(gui, rightDiamondX, y + 4, diamondColor);
        drawSmallDiamond(gui, rightDiamondX, y + height - 6, diamondColor);

        gui.pose().popPose();
    }

    /**
     * Two overlapping rectangles inset by r form a cross, and four corner fills from offset 1 to r
     * round it off, leaving each outermost corner pixel empty.
     */
    private static void drawRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color, int r) {
        g.fill(x + r, y, x + w - r, y + h, color);
        g.fill(x, y + r, x + w, y + h - r, color);

        g.fill(x + 1, y + 1, x + r, y + r, color);
        g.fill(x + w - r, y + 1, x + w - 1, y + r, color);
        g.fill(x + 1, y + h - r, x + r, y + h - 1, color);
        g.fill(x + w - r, y + h - r, x + w - 1, y + h - 1, color);
    }

    /**
     * Top and bottom edges are inset by r. Side pixels run from row r to h - r - 1, coloured by
     * row / h; with h = 28 and r = 3 the ratio goes from 3/28 ≈ 0.107 to 24/28 ≈ 0.857, not the
     * full 0 to 1.
     */
    private static void drawGradientBorder(GuiGraphics g, int x, int y, int w, int h, int topColor, int bottomColor, int r) {
        g.fill(x + r, y, x + w - r, y + 1, topColor);

        g.fill(x + r, y + h - 1, x + w - r, y + h, bottomColor);

        for (int i = r; i < h - r; i++) {
            float progress = (float)i / h;
            int color = mixColors(topColor, bottomColor, progress);
            g.fill(x, y + i, x + 1, y + i + 1, color);
        }

        for (int i = r; i < h - r; i++) {
            float progress = (float)i / h;
            int color = mixColors(topColor, bottomColor, progress);
            g.fill(x + w - 1, y + i, x + w, y + i + 1, color);
        }

        // Single-pixel corner dots at offset 1 bridge the gap between the inset edges.
        g.fill(x + 1, y + 1, x + 2, y + 2, topColor);
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2, topColor);
        g.fill(x + 1, y + h - 2, x + 2, y + h - 1, bottomColor);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, bottomColor);
    }

    /**
     * Draws a 3×3 plus shape centred on (cx, cy) from one vertical and one horizontal bar.
     */
    private static void drawSmallDiamond(GuiGraphics g, int cx, int cy, int color) {
        g.fill(cx, cy - 1, cx + 1, cy + 2, color);
        g.fill(cx - 1, cy, cx + 2, cy + 1, color);
    }

    /**
     * Interpolates each ARGB channel linearly, so ratio 0 returns color1's channels and ratio 1
     * returns color2's; the mask after each shift keeps the sign of the alpha byte from spreading.
     */
    private static int mixColors(int color1, int color2, float ratio) {
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;

        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        int a = (int)(a1 + (a2 - a1) * ratio);
        int r = (int)(r1 + (r2 - r1) * ratio);
        int g = (int)(g1 + (g2 - g1) * ratio);
        int b = (int)(b1 + (b2 - b1) * ratio);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Per-popup state read by renderPopups; key points back into recentlyShown so expiry can
     * release it.
     */
    private static class AbilityPopup {
        Component pokemonComponent;
        Component abilityComponent;
        long startTime;
        long durationMs;
        String key;
        boolean isPlayer;

        AbilityPopup(Component pokemonComponent, Component abilityComponent, long durationMs, String key, boolean isPlayer) {
            this.pokemonComponent = pokemonComponent;
            this.abilityComponent = abilityComponent;
            // Timing starts when the popup is queued, not when it is first drawn, so one queued
            // while nothing renders can expire unseen.
            this.startTime = System.currentTimeMillis();
            this.durationMs = durationMs;
            this.key = key;
            this.isPlayer = isPlayer;
        }
    }
}
