/*
 * Draws one battle status tile per active Pokémon on either side of the screen: a beveled themed
 * panel, a live portrait model, a name and level row, an HP bar, type or tera icons, a status
 * pill, a speed readout, and optional screen and actor labels. renderTile is the entry point. It
 * computes placement, which also drives the slide animation, then resolves theme colors and
 * fetches a snapshot of the slower-derived values, and then draws each layer in order so later
 * fills cover earlier ones. Three static caches are shared by every call: per-tile snapshots that
 * expire after 250 ms, measured text widths, and the palette resolved for the current theme
 * object. Several Cobblemon values are read by reflection, and those calls yield null or zero on
 * failure instead of throwing.
 */
package name.modid.client;

import com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders custom battle tiles for both sides, including portrait, HP bar, type icons, status and speed.
 */
public final class CustomBattleTileRenderer {

    /**
     * NORMAL_TILE_HEIGHT is also the vertical spacing between normal tiles, so stacked normal
     * tiles sit edge to edge with no gap.
     */
    private static final int COMPACT_TILE_HEIGHT = 32;
    private static final int NORMAL_TILE_HEIGHT = 40;

    private static final ResourceLocation TYPE_SPRITE_SHEET =
            ResourceLocation.parse("cobblemon:textures/gui/types.png");
    private static final ResourceLocation MEGA_ICON =
            ResourceLocation.parse("cobblemon-battle-extras:textures/gui/mega_icon.png");
    /**
     * Prefix for tera icons. renderTypeIcons appends the lowercased tera type name and ".png" to
     * form the texture location.
     */
    private static final String MEGA_SHOWDOWN_TERA_PATH = "mega_showdown:textures/gui/summary/tera_types/";
    /**
     * Evaluated once when the class loads. Every tera branch checks this flag, so without the
     * mega_showdown mod a tera type name has no effect on width or drawing.
     */
    private static final boolean MEGA_SHOWDOWN_LOADED = Services.PLATFORM.isModLoaded("mega_showdown");
    /**
     * Each cell of the type sprite sheet is a 36-pixel square, and each icon is drawn scaled down
     * to 10 pixels.
     */
    private static final int TYPE_ICON_SIZE = 36;
    /**
     * 18 cells of 36 pixels make a 648-pixel-wide sheet. blit needs the full texture width to map
     * UVs, and the u offset of a type is its textureXMultiplier times 36.
     */
    private static final int TYPE_SHEET_WIDTH = TYPE_ICON_SIZE * 18;
    /**
     * The tera texture is a 32-pixel square, shrunk to 12 pixels on the tile; 12 is also the width
     * reserved for the type row when a tera icon replaces the type icons.
     */
    private static final int TERA_ICON_SIZE = 32;
    private static final int TERA_DISPLAY_SIZE = 12;
    /**
     * The mega icon is sampled as a 64-pixel square and drawn at 9 pixels, or at 7 on compact
     * tiles.
     */
    private static final int MEGA_ICON_SIZE = 64;
    private static final int MEGA_DISPLAY_SIZE = 9;
    /**
     * Z offset for the mega badge. It is far above the offset of 100 that the screen overlay uses,
     * so the badge stays on top of the tinted portrait.
     */
    private static final int MEGA_BADGE_Z_LAYER = 8200;

    private static final int STATUS_TEXT = 0xFFFFFFFF;
    /**
     * Color of the 6-pixel underline drawn beneath the name when the Pokédex entry is CAUGHT.
     */
    private static final int OWNED_MARK = 0xFFE8D06B;

    /**
     * drawPanel fills HEADER_HEIGHT - 1 rows of header gradient and then a 1-pixel separator at y
     * + HEADER_HEIGHT.
     */
    private static final int HEADER_HEIGHT = 10;
    /**
     * Known screens are listed in this order. Any other screen name in the side's map is appended
     * after them with its full name as the label.
     */
    private static final String[] SCREEN_DISPLAY_ORDER = {
            "Light Screen", "Reflect", "Aurora Veil", "Safeguard", "Mist", "Lucky Chant"
    };
    /**
     * Alpha of 120 out of 255 for the portrait tint, so the model stays visible under it.
     */
    private static final int SCREEN_OVERLAY_ALPHA = 120;
    /**
     * Lifetime of a tile snapshot. Speed, types, tera, mega state and status text can lag the
     * battle by up to this long.
     */
    private static final long TILE_RENDER_CACHE_TTL_MS = 250L;
    /**
     * When a cache reaches its cap it is cleared as a whole rather than evicting single entries,
     * so the next calls measure or resolve everything again.
     */
    private static final int MAX_TILE_RENDER_CACHE_ENTRIES = 32;
    private static final int MAX_TEXT_WIDTH_CACHE_ENTRIES = 512;

    /**
     * Cached reflective handle to Cobblemon's portrait drawer. The resolved flag is set before the
     * lookup, so a failed lookup is not retried and portraits are then skipped.
     */
    private static Method drawPosablePortraitMethod;
    private static boolean drawPosablePortraitResolved = false;
    /**
     * Keyed by the string from buildTileRenderCacheKey.
     */
    private static final Map<String, TileRenderSnapshot> TILE_RENDER_CACHE = new HashMap<>();
    /**
     * Keyed by the float scale and the text, joined by "|".
     */
    private static final Map<String, Integer> TEXT_WIDTH_CACHE = new HashMap<>();
    /**
     * The palette cache is reused only while the active theme is the same object (reference
     * equality), so a new Theme instance always rebuilds it.
     */
    private static BattleUiThemePalette.Theme cachedTileTheme;
    private static TileThemeColors cachedResolvedTileTheme;

    private CustomBattleTileRenderer() {
    }

    /**
     * Immutable bundle of per-tile derived values plus an absolute expiry in epoch milliseconds.
     * Widths are measured at the text scale implied by the compact flag, which is part of the
     * cache key, so they match the tile that reads them. HP, level, gender and portrait state are
     * not stored here and are read live every frame.
     */
    private static final class TileRenderSnapshot {
        private final long expiresAt;
        private final String speciesName;
        private final String displayName;
        private final SpeedInfo speedInfo;
        private final int speedTextWidth;
        private final List<ElementalType> types;
        private final String teraTypeName;
        private final boolean megaEvolved;
        private final int typeWidth;
        private final String statusText;
        private final int statusWidth;

        private TileRenderSnapshot(final long expiresAt, final String speciesName, final String displayName,
                                   final SpeedInfo speedInfo, final int speedTextWidth, final List<ElementalType> types,
                                   final String teraTypeName, final boolean megaEvolved, final int typeWidth,
                                   final String statusText, final int statusWidth) {
            this.expiresAt = expiresAt;
            this.speciesName = speciesName;
            this.displayName = displayName;
            this.speedInfo = speedInfo;
            this.speedTextWidth = speedTextWidth;
            this.types = types;
            this.teraTypeName = teraTypeName;
            this.megaEvolved = megaEvolved;
            this.typeWidth = typeWidth;
            this.statusText = statusText;
            this.statusWidth = statusWidth;
        }
    }

    /**
     * The label already carries the remaining turn count, such as "Ref5". The color is used both
     * for the strip text and for the portrait tint.
     */
    private record ScreenDisplay(String label, int color) {
    }

    /**
     * Draws nothing when the active Pokémon is null, when there is no client battle, when it has
     * no battle Pokémon, or when there is no local player. left selects the player layout; rank is
     * the slot index that sets stagger and row; a CAUGHT dexState adds the owned mark; hasCommand
     * adds glow lines; isHovered switches the border to its highlight color.
     */
    public static void renderTile(final GuiGraphics gui, final float tickDelta,
                                  final ActiveClientBattlePokemon activeBattlePokemon,
                                  final boolean left, final int rank,
                                  final PokedexEntryProgress dexState,
                                  final boolean hasCommand,
                                  final boolean isHovered,
                                  final boolean isCompact) {
        if (activeBattlePokemon == null) {
            return;
        }

        final ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        final ClientBattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
        final Minecraft mc = Minecraft.getInstance();
        if (battle == null || battlePokemon == null || mc.player == null) {
            return;
        }

        // Placement runs before the opacity check, so the slide animation advances even on frames
        // where the tile is fully transparent and nothing else is drawn.
        final TilePlacement placement = updateAnimationAndGetPlacement(mc, battle, activeBattlePokemon, left, rank, isCompact, tickDelta);
        // The animated x is a float and is rounded once here, so every element of the tile shares
        // the same pixel origin.
        final int tileX = Math.round(placement.x());
        final int tileY = placement.y();
        final int tileWidth = placement.width();
        final int tileHeight = placement.height();

        // The layout is mirrored. On the left the portrait sits at the left edge and content
        // follows it; on the right the portrait is flush right and content fills the space to its
        // left. Example, normal left tile at x = 16: portraitX = 21, contentX = 21 + 28 + 6 = 55,
        // contentRight = 16 + 140 - 6 = 150, contentWidth = 95.
        final int portraitSize = isCompact ? 19 : 28;
        final int portraitInset = isCompact ? 4 : 5;
        final int portraitX = left ? tileX + portraitInset : tileX + tileWidth - portraitInset - portraitSize;
        final int portraitY = tileY + (isCompact ? 5 : 7);
        final int contentX = left ? portraitX + portraitSize + 6 : tileX + 6;
        final int contentRight = left ? tileX + tileWidth - 6 : portraitX - 6;
        // Content width is floored at 40, so very narrow geometry still leaves room for the name,
        // the HP bar and the bottom row.
        final int contentWidth = Math.max(40, contentRight - contentX);

        final float opacity = BattleOpacityHelper.getBattleOpacity();
        if (opacity <= 0.01f) {
            return;
        }

        // Compact tiles use text scale 0.80 and speed scale 0.70; normal tiles use 0.85 and 0.75.
        // With these inputs the 0.60 floor on the speed scale is not reached.
        final float textScale = isCompact ? 0.80f : 0.85f;
        final TileThemeColors colors = resolveTileThemeColors();
        final float speedTextScale = Math.max(0.60f, textScale - 0.10f);
        final String side = left ? "player" : "opponent";
        // Screens are fetched only when the config enables them. Otherwise the map is empty and
        // both the portrait tint and the screen strip are skipped.
        final Map<String, Integer> sideScreens = BattleExtrasConfig.isScreensDisplayEnabled()
                ? BattleMessageSubscriber.getScreensForSide(side)
                : Map.of();
        final boolean renderTileScreens = !sideScreens.isEmpty();
        // Names come from the snapshot, so they share its expiry with the other cached values.
        final TileRenderSnapshot snapshot = getTileRenderSnapshot(mc.font, activeBattlePokemon, battlePokemon, side, isCompact, textScale, speedTextScale);
        final String speciesName = snapshot.speciesName;
        final String displayName = snapshot.displayName;

        // Our custom background drawing routine for battle tiles
        drawPanel(gui, tileX, tileY, tileWidth, tileHeight, isHovered, hasCommand, opacity, colors);
        // The frame is drawn before the portrait so the model sits on it. The screen tint and the
        // mega badge come after the portrait so they overlay it.
        drawPortraitFrame(gui, portraitX, portraitY, portraitSize, opacity, colors);
        renderPortrait(gui, battlePokemon.getSpecies(), battlePokemon.getState(), portraitX, portraitY, portraitSize, !left, tickDelta);
        if (renderTileScreens) {
            renderPortraitScreenOverlay(gui, sideScreens, portraitX, portraitY, portraitSize, opacity);
        }
        if (snapshot.megaEvolved) {
            renderMegaPortraitBadge(gui, portraitX, portraitY, portraitSize, left, opacity);
        }
        renderNameRow(gui, mc.font, displayName, battlePokemon.getLevel(), battlePokemon.getGender(),
                dexState == PokedexEntryProgress.CAUGHT, contentX, tileY + (isCompact ? 2 : 3), contentWidth, opacity, colors, textScale);
        if (renderTileScreens) {
            // The screen strip sits between the name row and the HP bar, at 11 or 13 pixels below
            // the tile top.
            renderScreenStrip(gui, mc.font, sideScreens, contentX, tileY + (isCompact ? 11 : 13), contentWidth, opacity, colors, isCompact);
        }
        renderHealthBar(gui, mc.font, battlePokemon, contentX,
                tileY + (isCompact ? 14 : 18), contentWidth, left, opacity, colors, textScale);

        // The bottom row, 12 or 14 pixels above the tile's lower edge, holds the type icons, the
        // status pill and the speed badge.
        final int bottomRowY = tileY + tileHeight - (isCompact ? 12 : 14);
        final SpeedInfo speedInfo = snapshot.speedInfo;
        // With no speed info, speedWidth stays 0 and the status limit on the left falls back to
        // contentRight.
        int speedWidth = 0;
        int speedX = left ? contentRight : contentX;
        if (speedInfo != null) {
            final int speedLabelWidth = getScaledTextWidth(mc.font, "SPD", speedTextScale);
            // Badge width is label plus value plus padding, at least 32 (left) or 36 (right), and
            // capped at 40 plus the value width. Example, left side with label 14 and value 20:
            // min = 46, max(46, 32) = 46, min(46, 60) = 46, so speedX = contentRight - 46.
            final int minSpeedWidth = left
                    ? speedLabelWidth + snapshot.speedTextWidth + 12
                    : speedLabelWidth + snapshot.speedTextWidth + 10;
            speedWidth = Math.min(
                    Math.max(minSpeedWidth, left ? 32 : 36),
                    40 + snapshot.speedTextWidth
            );
            speedX = left ? contentRight - speedWidth : contentX;
        }

        final List<ElementalType> types = snapshot.types;
        final int typeWidth = snapshot.typeWidth;
        final String statusText = snapshot.statusText;
        final int statusWidth = snapshot.statusWidth;

        // A status on the left sits 1 pixel after the icons; other cases use 3. The gap is added
        // only when typeWidth > 0, so a tile with no visible types starts its status at contentX.
        final int typeStatusGap = statusText == null || statusText.isBlank()
                ? 3
                : (left ? 1 : 3);
        final int iconStartX;
        final int statusX;
        if (left) {
            iconStartX = contentX;
            statusX = iconStartX + typeWidth + (typeWidth > 0 ? typeStatusGap : 0);
        } else {
            iconStartX = contentRight - typeWidth;
            final int renderedTypeStartX = iconStartX + 2;
            final int minimumStatusX = speedWidth > 0 ? speedX + speedWidth + 4 : contentX;
            final int preferredStatusX = renderedTypeStartX - (statusWidth > 0 ? statusWidth + 4 : 0);
            statusX = Math.max(minimumStatusX, preferredStatusX);
        }

        // The icons are shifted 2 pixels outward from iconStartX: left by 2 on the left layout and
        // right by 2 on the right layout.
        renderTypeIcons(gui, types, left ? iconStartX - 2 : iconStartX + 2, bottomRowY, opacity, snapshot.teraTypeName);

        // When the pill would not fit between contentX and this limit it is skipped entirely, not
        // trimmed. On the left the limit ends 4 pixels before the speed badge.
        final int bottomRowLimit = left
                ? (speedWidth > 0 ? speedX - 4 : contentRight)
                : contentRight;
        if (statusText != null
                && statusX >= contentX
                && statusX + statusWidth <= bottomRowLimit) {
            renderStatusPill(gui, mc.font, statusText, statusX, bottomRowY + 1, opacity, colors, textScale);
        }

        if (speedInfo != null) {
            renderSpeedBadge(gui, mc.font, speedInfo, speedX, bottomRowY + 3, speedWidth, left, opacity, colors, speedTextScale);
        }

        // The actor label appears only in formats with more than one actor per side. It is drawn 6
        // pixels above the tile and anchored 4 pixels inside the tile's outer edge.
        if (battle.getBattleFormat() != null && battle.getBattleFormat().getBattleType() != null
                && battle.getBattleFormat().getBattleType().getActorsPerSide() > 1) {
            final String actorName = activeBattlePokemon.getActor().getDisplayName().getString();
            renderActorLabel(gui, mc.font, actorName,
                    left ? tileX + 4 : tileX + tileWidth - 4, tileY - 6, left, opacity, colors, textScale);
        }

        PokemonCountRenderer.drawPokemonCount(gui, activeBattlePokemon, left, isCompact);
    }

    /**
     * The key is built from side, actor, Pokémon identity, compact flag and speed setting, and an
     * unexpired entry is returned as is. Otherwise it resolves speed info and its width, display
     * types (passing the UUID string when there is one), tera type, the mega flag and status text,
     * then stores the result with expiry now + TTL. The >= check keeps an entry valid up to and
     * including its expiry millisecond.
     */
    private static TileRenderSnapshot getTileRenderSnapshot(
            final Font font,
            final ActiveClientBattlePokemon activeBattlePokemon,
            final ClientBattlePokemon battlePokemon,
            final String side,
            final boolean isCompact,
            final float textScale,
            final float speedTextScale
    ) {
        final long now = System.currentTimeMillis();
        // Both names are read on every call even when the cache hits, because building the key
        // needs the battle Pokémon.
        final String speciesName = battlePokemon.getSpecies().getName();
        final String displayName = battlePokemon.getDisplayName().getString();
        final String cacheKey = buildTileRenderCacheKey(activeBattlePokemon, battlePokemon, side, isCompact);
        final TileRenderSnapshot cached = TILE_RENDER_CACHE.get(cacheKey);
        if (cached != null && cached.expiresAt >= now) {
            return cached;
        }

        final SpeedInfo speedInfo = resolveSpeedInfo(activeBattlePokemon, battlePokemon, side);
        final int speedTextWidth = speedInfo != null
                ? getScaledTextWidth(font, speedInfo.text(), speedTextScale)
                : 0;
        final List<ElementalType> resolvedTypes = TypeIconRenderer.getDisplayTypes(
                battlePokemon,
                speciesName,
                side,
                battlePokemon.getUuid() != null ? battlePokemon.getUuid().toString() : null
        );
        final String teraTypeName = BattleMessageSubscriber.getTeraType(side, speciesName);
        final boolean megaEvolved = isMegaEvolvedForTile(battlePokemon, side, speciesName, displayName);
        // A null resolver result becomes an empty list. Otherwise the list is copied with
        // List.copyOf, so later changes to the resolver's list do not reach the stored snapshot.
        final List<ElementalType> types = resolvedTypes != null ? List.copyOf(resolvedTypes) : List.of();
        String statusText = null;
        final PersistentStatus status = battlePokemon.getStatus();
        if (status != null) {
            statusText = status.getShowdownName();
        }
        // The local party tracker is consulted only on the player side, and only when the battle
        // status gives no name or a blank one.
        if ((statusText == null || statusText.isBlank()) && "player".equals(side)) {
            statusText = LocalBattlePartyTracker.getEffectivePlayerStatusId(activeBattlePokemon, battlePokemon);
        }
        final int statusWidth = getStatusPillWidth(font, statusText, textScale);

        final TileRenderSnapshot snapshot = new TileRenderSnapshot(
                now + TILE_RENDER_CACHE_TTL_MS,
                speciesName,
                displayName,
                speedInfo,
                speedTextWidth,
                types,
                teraTypeName,
                megaEvolved,
                getTypeIconRowWidth(types, teraTypeName),
                statusText,
                statusWidth
        );

        // A full cache is dropped entirely before the new entry goes in, so the map never exceeds
        // 32 entries.
        if (TILE_RENDER_CACHE.size() >= MAX_TILE_RENDER_CACHE_ENTRIES) {
            TILE_RENDER_CACHE.clear();
        }
        TILE_RENDER_CACHE.put(cacheKey, snapshot);
        return snapshot;
    }

    /**
     * Produces side|actor|identity|compact|speedRange, for example "player|p1|<uuid>|0|1". A
     * missing actor id becomes "?", and a missing UUID falls back to the species name. The
     * speed-range flag is in the key, so toggling the setting picks up new snapshots at once
     * instead of after the TTL.
     */
    private static String buildTileRenderCacheKey(
            final ActiveClientBattlePokemon activeBattlePokemon,
            final ClientBattlePokemon battlePokemon,
            final String side,
            final boolean isCompact
    ) {
        final StringBuilder key = new StringBuilder();
        key.append(side).append('|');
        if (activeBattlePokemon != null && activeBattlePokemon.getActorShowdownId() != null) {
            key.append(activeBattlePokemon.getActorShowdownId());
        } else {
            key.append('?');
        }
        key.append('|');
        key.append(battlePokemon != null && battlePokemon.getUuid() != null
                ? battlePokemon.getUuid()
                : (battlePokemon != null ? battlePokemon.getSpecies().getName() : "unknown"));
        key.append('|').append(isCompact ? '1' : '0');
        key.append('|').append(BattleExtrasConfig.isSpeedRangeEnabled() ? '1' : '0');
        return key.toString();
    }

    /**
     * Computes the target position, then sets the off-screen x (one pixel past the left edge for
     * the player side, the window's right edge for the opponent) and the target displacement on
     * the active Pokémon. It then calls animate and reads the displacement back, so the returned x
     * is the animated value, not the target. Each call mutates the Pokémon's animation fields.
     */
    private static TilePlacement updateAnimationAndGetPlacement(
            final Minecraft mc,
            final ClientBattle battle,
            final ActiveClientBattlePokemon activeBattlePokemon,
            final boolean left,
            final int rank,
            final boolean isCompact,
            final float tickDelta
    ) {
        final int tileWidth = isCompact ? 128 : 140;
        final int tileHeight = isCompact ? COMPACT_TILE_HEIGHT : NORMAL_TILE_HEIGHT;
        // Compact tiles use 52-pixel spacing when useCompactUnderTileStageStripSpacing is true,
        // otherwise 34; normal tiles use 40.
        final int verticalSpacing = isCompact && useCompactUnderTileStageStripSpacing()
                ? 52
                : (isCompact ? 34 : NORMAL_TILE_HEIGHT);
        // The second character of the actor id must be a digit, and an id shorter than two
        // characters throws. Example: "p1" and "p2" give (1 - 1) / 2 * 10 = 0 and (2 - 1) / 2 * 10
        // = 0 with integer division; "p3" and "p4" give 10.
        final int playerNumberOffset = (Character.digit(activeBattlePokemon.getActorShowdownId().charAt(1), 10) - 1) / 2 * 10;
        final int slotCount = battle.getBattleFormat().getBattleType().getSlotsPerActor();
        // Higher ranks sit further toward the screen edge. With 2 slots, rank 0 gives x = 12 + 1 *
        // 4 = 16 and rank 1 gives x = 12. The right side mirrors this as window width - x -
        // tileWidth.
        float x = 12 + (slotCount - rank - 1) * 4;
        // The right side inverts the actor offset. With 2 actors per side, p2 gets (2 - 1) * 10 -
        // 0 = 10 and p4 gets 10 - 10 = 0.
        int y = 10 + rank * verticalSpacing + (left
                ? playerNumberOffset
                : (battle.getBattleFormat().getBattleType().getActorsPerSide() - 1) * 10 - playerNumberOffset);
        if (!left) {
            x = mc.getWindow().getGuiScaledWidth() - x - tileWidth;
        }

        activeBattlePokemon.setInvisibleX(left ? (-tileWidth - 1) : mc.getWindow().getGuiScaledWidth());
        activeBattlePokemon.setXDisplacement(x);
        activeBattlePokemon.animate(tickDelta);

        return new TilePlacement(activeBattlePokemon.getXDisplacement(), y, tileWidth, tileHeight);
    }

    /**
     * Same layout as updateAnimationAndGetPlacement, but it leaves the animation state alone and
     * returns the target x. The two must stay in step for callers in this package to line up with
     * the drawn tiles.
     */
    static TilePlacement calculateTilePlacement(
            final Minecraft mc,
            final ClientBattle battle,
            final ActiveClientBattlePokemon activeBattlePokemon,
            final boolean left,
            final int rank,
            final boolean isCompact
    ) {
        final int tileWidth = isCompact ? 128 : 140;
        final int tileHeight = isCompact ? COMPACT_TILE_HEIGHT : NORMAL_TILE_HEIGHT;
        final int verticalSpacing = isCompact && useCompactUnderTileStageStripSpacing()
                ? 52
                : (isCompact ? 34 : NORMAL_TILE_HEIGHT);
        final int playerNumberOffset = (Character.digit(activeBattlePokemon.getActorShowdownId().charAt(1), 10) - 1) / 2 * 10;
        final int slotCount = battle.getBattleFormat().getBattleType().getSlotsPerActor();
        float x = 12 + (slotCount - rank - 1) * 4;
        final int y = 10 + rank * verticalSpacing + (left
                ? playerNumberOffset
                : (battle.getBattleFormat().getBattleType().getActorsPerSide() - 1) * 10 - playerNumberOffset);
        if (!left) {
            x = mc.getWindow().getGuiScaledWidth() - x - tileWidth;
        }

        return new TilePlacement(x, y, tileWidth, tileHeight);
    }

    /**
     * True only when custom top tiles are on together with either edge stat tabs or the classic
     * top-tile stat HUD.
     */
    private static boolean useCompactUnderTileStageStripSpacing() {
        return BattleExtrasConfig.useCustomTopBattleTiles()
                && (BattleExtrasConfig.useEdgeStatTabs() || BattleExtrasConfig.useClassicTopTileStatHud());
    }

    /**
     * Every color is scaled by opacity through BattleOpacityHelper. Layers are drawn in a fixed
     * order so each fill covers the previous one. Hover changes only the border color, and
     * hasCommand adds glow lines one pixel inside the top and bottom edges.
     */
    private static void drawPanel(final GuiGraphics gui,
                                  final int x,
                                  final int y,
                                  final int width,
                                  final int height,
                                  final boolean isHovered,
                                  final boolean hasCommand,
                                  final float opacity,
                                  final TileThemeColors colors) {
        final int border = BattleOpacityHelper.applyOpacity(isHovered ? colors.borderHighlight() : colors.border(), opacity);
        final int borderLight = BattleOpacityHelper.applyOpacity(colors.borderHighlight(), opacity);
        final int panelTop = BattleOpacityHelper.applyOpacity(colors.panelTop(), opacity);
        final int panelBottom = BattleOpacityHelper.applyOpacity(colors.panelBottom(), opacity);
        final int headerTop = BattleOpacityHelper.applyOpacity(colors.headerTop(), opacity);
        final int headerBottom = BattleOpacityHelper.applyOpacity(colors.headerBottom(), opacity);
        final int inner = BattleOpacityHelper.applyOpacity(colors.inner(), opacity);
        // Derived tints are mixed first and then given a fixed alpha, because mixColors returns an
        // opaque color and withAlpha replaces the palette alpha.
        final int innerTop = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.inner(), colors.panelTop(), 0.22f), 118),
                opacity
        );
        final int innerBottom = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.inner(), colors.panelBottom(), 0.42f), 126),
                opacity
        );
        final int headerSheen = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.headerTop(), 0xFFFFFFFF, 0.30f), 76),
                opacity
        );
        final int sideEdge = BattleOpacityHelper.applyOpacity(
                withAlpha(colors.borderHighlight(), 66),
                opacity
        );
        final int lowerShadow = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.panelBottom(), 0xFF050608, 0.52f), 96),
                opacity
        );

        // Beveled border, panel body, header band and inner area
        fillBeveledRect(gui, x, y, width, height, border);
        fillBeveledGradient(gui, x + 1, y + 1, width - 2, height - 2, panelTop, panelBottom);
        fillTopBeveledGradient(gui, x + 1, y + 1, width - 2, HEADER_HEIGHT - 1, headerTop, headerBottom);
        gui.fill(x + 1, y + HEADER_HEIGHT, x + width - 1, y + HEADER_HEIGHT + 1, borderLight);
        fillBottomBeveledGradient(gui, x + 2, y + HEADER_HEIGHT + 1, width - 4, height - HEADER_HEIGHT - 3, innerTop, innerBottom);

        // The sheen fades from the tinted color to fully transparent over the two rows below the
        // top edge; the lower shadow does the reverse near the bottom.
        gui.fillGradient(x + 3, y + 2, x + width - 3, y + 4, headerSheen, 0x00FFFFFF);
        gui.fill(x + 1, y + 3, x + 2, y + height - 3, sideEdge);
        gui.fill(x + width - 2, y + 3, x + width - 1, y + height - 3, sideEdge);
        gui.fillGradient(x + 3, y + height - 4, x + width - 3, y + height - 2, 0x00FFFFFF, lowerShadow);
        gui.fill(x + 3, y + 2, x + width - 3, y + 3, inner);

        if (hasCommand) {
            final int glow = BattleOpacityHelper.applyOpacity(colors.selectionGlow(), opacity);
            gui.fill(x + 3, y + 1, x + width - 3, y + 2, glow);
            gui.fill(x + 3, y + height - 2, x + width - 3, y + height - 1, glow);
        }
    }

    /**
     * Three layers make the frame: a border one pixel outside the portrait square, a highlight
     * bevel on the square itself, and a gradient inset one pixel inside it. Sheen and shadow lines
     * are added inside the top and bottom edges.
     */
    private static void drawPortraitFrame(final GuiGraphics gui,
                                          final int x,
                                          final int y,
                                          final int size,
                                          final float opacity,
                                          final TileThemeColors colors) {
        final int border = BattleOpacityHelper.applyOpacity(colors.border(), opacity);
        final int borderHighlight = BattleOpacityHelper.applyOpacity(withAlpha(colors.borderHighlight(), 178), opacity);
        final int portraitTop = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.portraitBg(), 0xFFFFFFFF, 0.14f), 220),
                opacity
        );
        final int portraitBottom = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.portraitBg(), colors.panelBottom(), 0.38f), 220),
                opacity
        );
        final int portraitSheen = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.borderHighlight(), 0xFFFFFFFF, 0.24f), 92),
                opacity
        );
        final int portraitShadow = BattleOpacityHelper.applyOpacity(
                withAlpha(mixColors(colors.portraitBg(), 0xFF040507, 0.42f), 104),
                opacity
        );

        fillBeveledRect(gui, x - 1, y - 1, size + 2, size + 2, border);
        fillBeveledRect(gui, x, y, size, size, borderHighlight);
        fillBeveledGradient(gui, x + 1, y + 1, size - 2, size - 2, portraitTop, portraitBottom);
        gui.fill(x + 3, y + 1, x + size - 3, y + 2, portraitSheen);
        gui.fill(x + 3, y + size - 2, x + size - 3, y + size - 1, portraitShadow);
    }

    /**
     * Does nothing without a species or state. The scissor clips the model to the portrait square.
     * The model origin is moved to the square's horizontal center and lifted 15 pixels for the
     * 19-pixel compact size or 5 pixels otherwise, so this size check is tied to the compact
     * portrait size in renderTile. The pose push/pop and the scissor disable restore GUI state for
     * later draws.
     */
    private static void renderPortrait(
            final GuiGraphics gui,
            final Species species,
            final PosableState state,
            final int portraitX,
            final int portraitY,
            final int portraitSize,
            final boolean reversed,
            final float partialTicks
    ) {
        if (species == null || state == null) {
            return;
        }

        gui.enableScissor(portraitX, portraitY, portraitX + portraitSize, portraitY + portraitSize);
        gui.pose().pushPose();
        gui.pose().translate(portraitX + (portraitSize / 2.0), portraitY - (portraitSize == 19 ? 15.0 : 5.0), 0);
        invokeDrawPosablePortrait(species, gui, portraitSize, reversed, state, partialTicks);
        gui.pose().popPose();
        gui.disableScissor();
    }

    /**
     * portraitScale is 18 for a 28-pixel portrait and 18 * 19 / 28 ≈ 12.2 for compact. renderTile
     * passes !left as reversed, so only the opponent's model is mirrored. Any exception from the
     * reflective call is swallowed and nothing is drawn.
     */
    private static void invokeDrawPosablePortrait(
            final Species species,
            final GuiGraphics gui,
            final int portraitSize,
            final boolean reversed,
            final PosableState state,
            final float partialTicks
    ) {
        final Method method = getDrawPosablePortraitMethod();
        if (method == null) {
            return;
        }

        try {
            final float portraitScale = 18f * (portraitSize / 28f);
            // The arguments must match the 17-parameter overload picked in
            // getDrawPosablePortraitMethod: id, pose, scale, form base scale for the current
            // aspects, reversed, state, partial ticks, five zero floats, false and four 1f values.
            // The receiver is null because the method is static.
            method.invoke(
                    null,
                    species.getResourceIdentifier(),
                    gui.pose(),
                    portraitScale,
                    species.getForm(state.getCurrentAspects()).getBaseScale(),
                    reversed,
                    state,
                    partialTicks,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    false,
                    1f,
                    1f,
                    1f,
                    1f
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans the public methods of the Kotlin file class GuiUtilsKt, where top-level functions
     * become static methods. It takes the first drawPosablePortrait with 17 parameters whose first
     * is ResourceLocation, fifth is boolean and sixth is PosableState. The result, null included,
     * is kept for the rest of the session.
     */
    private static Method getDrawPosablePortraitMethod() {
        if (drawPosablePortraitResolved) {
            return drawPosablePortraitMethod;
        }

        drawPosablePortraitResolved = true;
        try {
            final Class<?> guiUtilsClass = Class.forName("com.cobblemon.mod.common.api.gui.GuiUtilsKt");
            for (Method method : guiUtilsClass.getMethods()) {
                if (!method.getName().equals("drawPosablePortrait")) {
                    continue;
                }

                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 17) {
                    continue;
                }
                if (parameterTypes[0] != ResourceLocation.class) {
                    continue;
                }
                if (parameterTypes[4] != boolean.class) {
                    continue;
                }
                if (parameterTypes[5] != PosableState.class) {
                    continue;
                }

                drawPosablePortraitMethod = method;
                break;
            }
        } catch (Throwable ignored) {
        }

        return drawPosablePortraitMethod;
    }

    /**
     * The badge sits on the portrait's top corner on the outer side of the tile (left for the
     * player side, right for the opponent), overhanging the frame by one pixel.
     */
    private static void renderMegaPortraitBadge(
            final GuiGraphics gui,
            final int portraitX,
            final int portraitY,
            final int portraitSize,
            final boolean playerSide,
            final float opacity
    ) {
        final int badgeSize = portraitSize == 19 ? 7 : MEGA_DISPLAY_SIZE;
        final int badgeX = playerSide
                ? portraitX - 1
                : portraitX + portraitSize - badgeSize + 1;
        final int badgeY = portraitY - 1;

        gui.pose().pushPose();
        gui.pose().translate(0.0f, 0.0f, MEGA_BADGE_Z_LAYER);
        // The shader color carries the opacity for the texture and is reset to opaque afterward,
        // so later draws are not faded.
        gui.setColor(1.0f, 1.0f, 1.0f, opacity);
        gui.blit(MEGA_ICON, badgeX, badgeY, badgeSize, badgeSize,
                0.0f, 0.0f, MEGA_ICON_SIZE, MEGA_ICON_SIZE, MEGA_ICON_SIZE, MEGA_ICON_SIZE);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        gui.pose().popPose();
    }

    /**
     * The level is right-aligned and the name is trimmed to the width left minus 14 pixels. The
     * gender symbol goes 4 pixels after the name, but no closer than 8 pixels to the level.
     * Example: safeWidth 95 and a level text 20 wide put the level at x + 75 and leave the name 61
     * pixels. Genderless or null gender draws no symbol.
     */
    private static void renderNameRow(
            final GuiGraphics gui,
            final Font font,
            final String displayName,
            final int level,
            final Gender gender,
            final boolean owned,
            final int x,
            final int y,
            final int width,
            final float opacity,
            final TileThemeColors colors,
            final float textScale
    ) {
        final int safeWidth = Math.max(20, width);
        final int textColor = BattleOpacityHelper.applyOpacity(colors.textMain(), opacity);
        final int shadowColor = BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity);

        final String levelText = "Lv." + level;
        final int levelWidth = getScaledTextWidth(font, levelText, textScale);
        final int levelX = x + safeWidth - levelWidth;

        final String nameText = trimToWidth(font, displayName, safeWidth - levelWidth - 14, textScale);
        drawShadowedTextScaled(gui, font, nameText, x, y, textColor, shadowColor, textScale);
        drawShadowedTextScaled(gui, font, levelText, levelX, y, textColor, shadowColor, textScale);

        if (gender != null && gender != Gender.GENDERLESS) {
            final String symbol = gender == Gender.MALE ? "♂" : "♀";
            final int genderColor = BattleOpacityHelper.applyOpacity(
                    gender == Gender.MALE ? 0xFF63C9FF : 0xFFFF7C92,
                    opacity
            );
            drawShadowedTextScaled(
                    gui, font, symbol,
                    Math.min(levelX - 8, x + getScaledTextWidth(font, nameText, textScale) + 4),
                    y,
                    genderColor,
                    shadowColor,
                    textScale
            );
        }

        if (owned) {
            gui.fill(x, y + 8, x + 6, y + 9, BattleOpacityHelper.applyOpacity(OWNED_MARK, opacity));
        }
    }

    private static void renderHealthBar(
            final GuiGraphics gui,
            final Font font,
            final ClientBattlePokemon battlePokemon,
            final int x,
            final int y,
            final int width,
            final boolean playerSide,
            final float opacity,
            final TileThemeColors colors,
            final float textScale
    ) {
        // The bar is at least 34 pixels wide; the fill area excludes one pixel at each end.
        final int barWidth = Math.max(34, width);
        final int hpBarY = y;
        // Flat HP is a current/max pair, with max floored at 1 to avoid dividing by zero.
        // Otherwise getHpValue is already a fraction. Both are clamped to 0–1.
        final float ratio = battlePokemon.isHpFlat()
                ? Math.max(0.0f, Math.min(1.0f, battlePokemon.getHpValue() / Math.max(1f, battlePokemon.getMaxHp())))
                : Math.max(0.0f, Math.min(1.0f, battlePokemon.getHpValue()));
        // The fill is at least 1 pixel even at 0 HP. Example: barWidth 34 and ratio 0.5 give
        // round(32 * 0.5) = 16 pixels.
        final int fillWidth = Math.max(1, Math.round((barWidth - 2) * ratio));

        gui.fill(x, hpBarY, x + barWidth, hpBarY + 6, BattleOpacityHelper.applyOpacity(colors.hpTrack(), opacity));
        gui.fill(x, hpBarY, x + barWidth, hpBarY + 1, BattleOpacityHelper.applyOpacity(colors.hpTrackEdge(), opacity));
        // The player's bar fills from the left and the opponent's from the right edge inward.
        if (playerSide) {
            gui.fill(x + 1, hpBarY + 1, x + 1 + fillWidth, hpBarY + 5, BattleOpacityHelper.applyOpacity(getHpColor(ratio), opacity));
        } else {
            gui.fill(x + barWidth - 1 - fillWidth, hpBarY + 1, x + barWidth - 1, hpBarY + 5, BattleOpacityHelper.applyOpacity(getHpColor(ratio), opacity));
        }

        // Percent text rounds up, so any remaining HP shows at least 1%. Example: ratio 0.423
        // gives ceil(42.3) = 43, shown as "43%". The text is centered on the bar one pixel above
        // it, overlapping it.
        final String hpText = battlePokemon.isHpFlat()
                ? ((int) battlePokemon.getHpValue()) + "/" + (int) battlePokemon.getMaxHp()
                : Math.round(Math.ceil(ratio * 100)) + "%";
        final int textWidth = getScaledTextWidth(font, hpText, textScale);
        final int textX = x + (barWidth - textWidth) / 2;
        drawShadowedTextScaled(
                gui, font,
                hpText,
                textX,
                hpBarY - 1,
                BattleOpacityHelper.applyOpacity(colors.textMain(), opacity),
                BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity),
                textScale
        );
    }

    /**
     * Draws a single tera icon in place of all types when a tera type is known and mega_showdown
     * is loaded; otherwise it draws one icon per non-null type, left to right with 1-pixel
     * spacing. It returns the same width getTypeIconRowWidth reports and returns 0 without drawing
     * when that width is 0.
     */
    private static int renderTypeIcons(
            final GuiGraphics gui,
            final List<ElementalType> types,
            final int x,
            final int y,
            final float opacity,
            final String teraTypeName
    ) {
        final int totalWidth = getTypeIconRowWidth(types, teraTypeName);
        if (totalWidth <= 0) {
            return 0;
        }
        final int iconSize = 10;
        final int spacing = 1;
        int offsetX = 0;
        final boolean renderTeraIcon = teraTypeName != null && !teraTypeName.isBlank() && MEGA_SHOWDOWN_LOADED;
        
        // The shader color carries the opacity for the textures and is reset on both exit paths.
        gui.setColor(1.0f, 1.0f, 1.0f, opacity);
        if (renderTeraIcon) {
            final ResourceLocation teraIcon = ResourceLocation.parse(
                    MEGA_SHOWDOWN_TERA_PATH + teraTypeName.toLowerCase(Locale.ROOT) + ".png"
            );
            gui.blit(teraIcon, x, y - 1, TERA_DISPLAY_SIZE, TERA_DISPLAY_SIZE,
                    0.0f, 0.0f, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE, TERA_ICON_SIZE);
            gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
            return totalWidth;
        }

        for (ElementalType type : types) {
            if (type == null) {
                continue;
            }

            // Each icon samples a 36-pixel cell at textureXMultiplier * 36 on the 648-pixel sheet
            // and draws it as a 10-pixel square.
            gui.blit(TYPE_SPRITE_SHEET, x + offsetX, y, iconSize, iconSize,
                    type.getTextureXMultiplier() * TYPE_ICON_SIZE, 0,
                    TYPE_ICON_SIZE, TYPE_ICON_SIZE, TYPE_SHEET_WIDTH, TYPE_ICON_SIZE);
            offsetX += iconSize + spacing;
        }
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        return totalWidth;
    }

    /**
     * The first positive check wins: the battle subscriber's mega record under the species or
     * display name, then the reflected form name of the battle Pokémon, then its properties, then
     * a Pokémon created from those properties, and finally the created Pokémon's aspects as text
     * containing "mega". This runs only when a snapshot is rebuilt.
     */
    private static boolean isMegaEvolvedForTile(
            final ClientBattlePokemon battlePokemon,
            final String side,
            final String speciesName,
            final String displayName
    ) {
        if (BattleMessageSubscriber.isMegaEvolved(side, speciesName) ||
                BattleMessageSubscriber.isMegaEvolved(side, displayName)) {
            return true;
        }

        if (containsMegaFormName(invokeNoArg(battlePokemon, "getForm"))) {
            return true;
        }

        final Object properties = invokeNoArg(battlePokemon, "getProperties");
        if (containsMegaFormName(invokeNoArg(properties, "getForm"))) {
            return true;
        }

        final Object createdPokemon = invokeNoArg(properties, "create");
        if (containsMegaFormName(invokeNoArg(createdPokemon, "getForm"))) {
            return true;
        }

        final Object aspects = invokeNoArg(createdPokemon, "getAspects");
        return aspects != null && aspects.toString().toLowerCase(Locale.ROOT).contains("mega");
    }

    /**
     * Accepts a String form name directly, or any object whose public getName result contains
     * "mega" case-insensitively. Null input gives false.
     */
    private static boolean containsMegaFormName(final Object formObject) {
        if (formObject == null) {
            return false;
        }
        if (formObject instanceof String formName) {
            return formName.toLowerCase(Locale.ROOT).contains("mega");
        }

        final Object name = invokeNoArg(formObject, "getName");
        return name != null && name.toString().toLowerCase(Locale.ROOT).contains("mega");
    }

    /**
     * The width matches the drawing in renderTypeIcons: 12 for a tera icon, otherwise count * 10
     * plus a 1-pixel gap between icons. Example: two types give 10 + 10 + 1 = 21; null entries are
     * not counted, and an all-null list gives 0.
     */
    private static int getTypeIconRowWidth(final List<ElementalType> types, final String teraTypeName) {
        if (teraTypeName != null && !teraTypeName.isBlank() && MEGA_SHOWDOWN_LOADED) {
            return TERA_DISPLAY_SIZE;
        }
        if (types == null || types.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (ElementalType type : types) {
            if (type != null) {
                count++;
            }
        }

        if (count <= 0) {
            return 0;
        }

        final int iconSize = 10;
        final int spacing = 1;
        return (count * iconSize) + ((count - 1) * spacing);
    }

    /**
     * Uses the same rules as getTypeIconRowWidth but returns the number of icons: 1 for a tera
     * icon, otherwise the number of non-null types.
     */
    private static int countVisibleTypes(final List<ElementalType> types, final String teraTypeName) {
        if (teraTypeName != null && !teraTypeName.isBlank() && MEGA_SHOWDOWN_LOADED) {
            return 1;
        }
        if (types == null || types.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (ElementalType type : types) {
            if (type != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws an 8-pixel-tall pill with a border, a gradient body, a highlight and a shadow row, and
     * uppercased text inset 3 pixels. Blank or null status draws nothing and returns 0.
     */
    private static int renderStatusPill(
            final GuiGraphics gui,
            final Font font,
            final String status,
            final int x,
            final int y,
            final float opacity,
            final TileThemeColors colors,
            final float textScale
    ) {
        if (status == null || status.isBlank()) {
            return 0;
        }

        final String display = status.toUpperCase(Locale.ROOT);
        // Known status ids are matched in lowercase and get their own base color; any other id
        // uses the default.
        final int baseColor = switch (status.toLowerCase(Locale.ROOT)) {
            case "par" -> 0xFFD0B020;
            case "brn" -> 0xFFE07030;
            case "frz" -> 0xFF70C8D0;
            case "slp" -> 0xFF9090A0;
            case "psn", "tox" -> 0xFFA040A0;
            default -> 0xFF808080;
        };

        // The width is computed the same way as in getStatusPillWidth, so the size renderTile
        // reserves is exactly the size drawn.
        final int width = getStatusPillWidth(font, display, textScale);
        final int borderColor = mixColors(baseColor, 0xFF08080C, 0.42f);
        final int fillTop = mixColors(baseColor, 0xFFFFFFFF, 0.16f);
        final int fillBottom = mixColors(baseColor, 0xFF08080C, 0.20f);
        final int highlight = withAlpha(mixColors(baseColor, 0xFFFFFFFF, 0.38f), 172);
        final int lowerShadow = withAlpha(mixColors(baseColor, 0xFF08080C, 0.46f), 152);

        gui.fill(x, y, x + width, y + 8, BattleOpacityHelper.applyOpacity(borderColor, opacity));
        gui.fillGradient(x + 1, y + 1, x + width - 1, y + 7,
                BattleOpacityHelper.applyOpacity(fillTop, opacity),
                BattleOpacityHelper.applyOpacity(fillBottom, opacity));
        gui.fill(x + 1, y + 1, x + width - 1, y + 2, BattleOpacityHelper.applyOpacity(highlight, opacity));
        gui.fill(x + 1, y + 6, x + width - 1, y + 7, BattleOpacityHelper.applyOpacity(lowerShadow, opacity));
        drawShadowedTextScaled(gui, font, display, x + 3, y + 1, BattleOpacityHelper.applyOpacity(0xFFFFFFFF, opacity),
                BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity), textScale);
        return width;
    }

    /**
     * Uppercases before measuring, to match the displayed text, and adds 8 pixels of padding.
     * Blank or null status gives 0.
     */
    private static int getStatusPillWidth(
            final Font font,
            final String status,
            final float textScale
    ) {
        if (status == null || status.isBlank()) {
            return 0;
        }
        return getScaledTextWidth(font, status.toUpperCase(Locale.ROOT), textScale) + 8;
    }

    /**
     * Only the first active display sets the tint. That is the first known screen in
     * SCREEN_DISPLAY_ORDER when any is active, otherwise the first unknown one. The tint is moved
     * to z 100 so it covers the portrait model and stays inside the frame's one-pixel border.
     */
    private static void renderPortraitScreenOverlay(
            final GuiGraphics gui,
            final Map<String, Integer> screens,
            final int x,
            final int y,
            final int size,
            final float opacity
    ) {
        if (screens == null || screens.isEmpty()) {
            return;
        }

        final List<ScreenDisplay> displays = getActiveScreenDisplays(screens);
        if (displays.isEmpty()) {
            return;
        }

        final ScreenDisplay overlay = displays.get(0);
        final int overlayTop = withAlpha(mixColors(overlay.color(), 0xFFFFFFFF, 0.18f), SCREEN_OVERLAY_ALPHA);
        final int overlayBottom = withAlpha(mixColors(overlay.color(), 0xFF040507, 0.12f), SCREEN_OVERLAY_ALPHA);

        gui.pose().pushPose();
        gui.pose().translate(0.0f, 0.0f, 100.0f);
        gui.fillGradient(
                x + 1,
                y + 1,
                x + size - 1,
                y + size - 1,
                BattleOpacityHelper.applyOpacity(overlayTop, opacity),
                BattleOpacityHelper.applyOpacity(overlayBottom, opacity)
        );
        gui.fill(
                x + 2,
                y + 1,
                x + size - 2,
                y + 2,
                BattleOpacityHelper.applyOpacity(withAlpha(mixColors(overlay.color(), 0xFFFFFFFF, 0.42f), 92), opacity)
        );
        gui.pose().popPose();
    }

    /**
     * Starting at 0.52 (0.43 compact), the scale drops in 0.02 steps while the strip is too wide
     * and the scale is still above 0.40 (0.35 compact). If it still does not fit at the floor, the
     * strip is drawn overflowing. Labels are then drawn left to right with the same gaps used to
     * measure them.
     */
    private static void renderScreenStrip(
            final GuiGraphics gui,
            final Font font,
            final Map<String, Integer> screens,
            final int x,
            final int y,
            final int width,
            final float opacity,
            final TileThemeColors colors,
            final boolean isCompact
    ) {
        final List<ScreenDisplay> displays = getActiveScreenDisplays(screens);
        if (displays.isEmpty()) {
            return;
        }

        float scale = isCompact ? 0.43f : 0.52f;
        final float minScale = isCompact ? 0.35f : 0.40f;
        final int availableWidth = Math.max(20, width);
        while (scale > minScale && getScreenStripWidth(font, displays, scale) > availableWidth) {
            scale -= 0.02f;
        }

        int currentX = x;
        // The gap is 3 pixels at scale 0.50 or more, otherwise 2.
        final int gap = Math.max(2, Math.round(scale >= 0.50f ? 3.0f : 2.0f));
        final int shadowColor = BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity);
        for (int i = 0; i < displays.size(); i++) {
            final ScreenDisplay display = displays.get(i);
            drawShadowedTextScaled(
                    gui, font, display.label(),
                    currentX, y,
                    BattleOpacityHelper.applyOpacity(display.color(), opacity),
                    shadowColor,
                    scale
            );
            currentX += getScaledTextWidth(font, display.label(), scale);
            if (i < displays.size() - 1) {
                currentX += gap;
            }
        }
    }

    /**
     * Repeats the advance of the drawing loop, so the fit test in renderScreenStrip measures
     * exactly what is drawn.
     */
    private static int getScreenStripWidth(final Font font, final List<ScreenDisplay> displays, final float scale) {
        int width = 0;
        final int gap = Math.max(2, Math.round(scale >= 0.50f ? 3.0f : 2.0f));
        for (int i = 0; i < displays.size(); i++) {
            width += getScaledTextWidth(font, displays.get(i).label(), scale);
            if (i < displays.size() - 1) {
                width += gap;
            }
        }
        return width;
    }

    /**
     * Only entries with more than zero turns appear. Known screens come first in fixed order, then
     * unknown names in the map's iteration order. Example: {"Reflect"=5, "Light Screen"=3} yields
     * "LS3" before "Ref5", even though Reflect may be first in the map.
     */
    private static List<ScreenDisplay> getActiveScreenDisplays(final Map<String, Integer> screens) {
        final List<ScreenDisplay> displays = new ArrayList<>();
        if (screens == null || screens.isEmpty()) {
            return displays;
        }

        for (String screenName : SCREEN_DISPLAY_ORDER) {
            final Integer turns = screens.get(screenName);
            if (turns != null && turns > 0) {
                displays.add(new ScreenDisplay(
                        getScreenAbbreviation(screenName) + turns,
                        getScreenColor(screenName)
                ));
            }
        }

        for (Map.Entry<String, Integer> entry : screens.entrySet()) {
            final String screenName = entry.getKey();
            final Integer turns = entry.getValue();
            if (turns == null || turns <= 0 || isKnownScreen(screenName)) {
                continue;
            }
            displays.add(new ScreenDisplay(
                    getScreenAbbreviation(screenName) + turns,
                    getScreenColor(screenName)
            ));
        }

        return displays;
    }

    private static boolean isKnownScreen(final String screenName) {
        for (String knownScreen : SCREEN_DISPLAY_ORDER) {
            if (knownScreen.equals(screenName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown names pass through unchanged and become their own label.
     */
    private static String getScreenAbbreviation(final String screenName) {
        return switch (screenName) {
            case "Light Screen" -> "LS";
            case "Reflect" -> "Ref";
            case "Aurora Veil" -> "AV";
            case "Safeguard" -> "SG";
            case "Mist" -> "Mst";
            case "Lucky Chant" -> "LC";
            default -> screenName;
        };
    }

    /**
     * Unknown names get the default color.
     */
    private static int getScreenColor(final String screenName) {
        return switch (screenName) {
            case "Light Screen" -> 0xFFFFFF55;
            case "Reflect" -> 0xFFFF55AA;
            case "Aurora Veil" -> 0xFF55FFFF;
            case "Safeguard" -> 0xFF55FF55;
            case "Mist" -> 0xFFAADDFF;
            case "Lucky Chant" -> 0xFFFFD700;
            default -> 0xFFFFFFFF;
        };
    }

    /**
     * The "SPD" label is offset 9 pixels into the badge on the player side and 1 pixel left of it
     * on the opponent side. The value is right-aligned with an inset of 2 (player) or 14
     * (opponent), but pushed right as needed to keep a 4- or 5-pixel gap after the label.
     */
    private static void renderSpeedBadge(
            final GuiGraphics gui,
            final Font font,
            final SpeedInfo info,
            final int x,
            final int y,
            final int width,
            final boolean playerSide,
            final float opacity,
            final TileThemeColors colors,
            final float textScale
    ) {
        final int labelX = x + (playerSide ? 9 : -1);

        final int labelWidth = getScaledTextWidth(font, "SPD", textScale);
        final int minGap = playerSide ? 4 : 5;

        drawShadowedTextScaled(gui, font, "SPD", labelX, y, BattleOpacityHelper.applyOpacity(0xFFD7CC4F, opacity),
                BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity), textScale);

        final int valueRightInset = playerSide ? 2 : 14;
        final int valueX = Math.max(labelX + labelWidth + minGap, x + width - valueRightInset - getScaledTextWidth(font, info.text(), textScale));
        drawShadowedTextScaled(gui, font, info.text(), valueX, y, BattleOpacityHelper.applyOpacity(info.color(), opacity),
                BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity), textScale);
    }

    /**
     * Blank names draw nothing. The name is trimmed to 64 pixels, and a background box extends 2
     * pixels past the text horizontally. With alignLeft the text starts at the anchor, otherwise
     * it ends there.
     */
    private static void renderActorLabel(final GuiGraphics gui, final Font font,
                                         final String actorName, final int anchorX, final int y,
                                         final boolean alignLeft, final float opacity,
                                         final TileThemeColors colors, final float textScale) {
        if (actorName == null || actorName.isBlank()) {
            return;
        }

        final String label = trimToWidth(font, actorName, 64, textScale);
        final int textWidth = getScaledTextWidth(font, label, textScale);
        final int x = alignLeft ? anchorX : anchorX - textWidth;
        gui.fill(x - 2, y - 1, x + textWidth + 2, y + 8,
                BattleOpacityHelper.applyOpacity(colors.actorLabelBg(), opacity));
        drawShadowedTextScaled(gui, font, label, x, y,
                BattleOpacityHelper.applyOpacity(colors.textDim(), opacity),
                BattleOpacityHelper.applyOpacity(colors.textShadow(), opacity), textScale);
    }

    /**
     * Returns null when the speed-range setting is off. On the player side it first tries the
     * exact speed from the local party tracker, then the speed resolved from the actor's own
     * Pokémon; either is staged and doubled under tailwind. Otherwise, including every opponent,
     * it shows a min–max range derived from base speed and level, or null if no base speed is
     * found.
     */
    private static SpeedInfo resolveSpeedInfo(final ActiveClientBattlePokemon activeBattlePokemon,
                                              final ClientBattlePokemon battlePokemon,
                                              final String side) {
        if (!BattleExtrasConfig.isSpeedRangeEnabled()) {
            return null;
        }

        final String lookupName = battlePokemon.getDisplayName().getString();
        int speedStage = resolveSpeedStage(side, lookupName, battlePokemon.getSpecies().getName());
        final boolean hasTailwind = BattleMessageSubscriber.getTailwindTurns(side) > 0;

        if ("player".equals(side)) {
            final boolean choiceBoosted = LocalBattlePartyTracker.isChoiceItemBoostedStat(activeBattlePokemon, battlePokemon, "speed");
            final Integer exactSpeed = LocalBattlePartyTracker.getExactPlayerSpeed(activeBattlePokemon, battlePokemon);
            if (exactSpeed != null && exactSpeed > 0) {
                int displayedSpeed = applySpeedStage(exactSpeed, speedStage);
                if (hasTailwind) {
                    displayedSpeed *= 2;
                }
                // The choice-boost flag only changes color. It is applied to exact player speeds
                // and not to the estimated range.
                return new SpeedInfo(Integer.toString(displayedSpeed), getSpeedTextColor(speedStage, choiceBoosted));
            }

            final Pokemon actorPokemon = BattlePokemonSpeedResolver.findBattleActorPokemon(activeBattlePokemon);
            final Integer fallbackSpeed = BattlePokemonSpeedResolver.resolveDisplayedSpeed(actorPokemon);
            if (fallbackSpeed != null && fallbackSpeed > 0) {
                int displayedSpeed = applySpeedStage(fallbackSpeed, speedStage);
                if (hasTailwind) {
                    displayedSpeed *= 2;
                }
                return new SpeedInfo(Integer.toString(displayedSpeed), getSpeedTextColor(speedStage, choiceBoosted));
            }
        }

        final int baseSpeed = resolveBaseSpeed(battlePokemon);
        if (baseSpeed <= 0) {
            return null;
        }

        // Stage is applied to both range ends before tailwind doubling. Example: base 100 at level
        // 50 gives 94–167; at stage +1 that becomes 141–250; tailwind then makes it 282–500.
        int minSpeed = calculateMinSpeed(baseSpeed, battlePokemon.getLevel());
        int maxSpeed = calculateMaxSpeed(baseSpeed, battlePokemon.getLevel());
        minSpeed = applySpeedStage(minSpeed, speedStage);
        maxSpeed = applySpeedStage(maxSpeed, speedStage);
        if (hasTailwind) {
            minSpeed *= 2;
            maxSpeed *= 2;
        }

        return new SpeedInfo(minSpeed + "-" + maxSpeed, getSpeedTextColor(speedStage, false));
    }

    /**
     * The stat-stage table under the display name wins, then the one under the species name. Stage
     * is 0 when neither has entries.
     */
    private static int resolveSpeedStage(final String side, final String displayName, final String speciesName) {
        final Map<String, Integer> displayStages = BattleMessageSubscriber.getStatStagesForPokemon(side, displayName);
        if (!displayStages.isEmpty()) {
            return BattleMessageSubscriber.getStatStage(side, displayName, "speed");
        }

        final Map<String, Integer> speciesStages = BattleMessageSubscriber.getStatStagesForPokemon(side, speciesName);
        if (!speciesStages.isEmpty()) {
            return BattleMessageSubscriber.getStatStage(side, speciesName, "speed");
        }

        return 0;
    }

    /**
     * The first positive value wins: the battle Pokémon's reflected form, then the properties'
     * form name resolved through Species.getForm(String), then the form of a Pokémon created from
     * the properties, then the species itself. It returns 0 when nothing matches or the Pokémon is
     * null.
     */
    static int resolveBaseStat(final ClientBattlePokemon battlePokemon, final String statId) {
        if (battlePokemon == null) {
            return 0;
        }

        final int direct = extractBaseStatFromObject(invokeNoArg(battlePokemon, "getForm"), statId);
        if (direct > 0) {
            return direct;
        }

        final Object properties = invokeNoArg(battlePokemon, "getProperties");
        if (properties != null) {
            final Object propertyForm = invokeNoArg(properties, "getForm");
            final Species species = battlePokemon.getSpecies();
            if (propertyForm instanceof String formName && species != null && !formName.isBlank()) {
                try {
                    final Method getForm = species.getClass().getMethod("getForm", String.class);
                    final Object resolvedForm = getForm.invoke(species, formName);
                    final int stat = extractBaseStatFromObject(resolvedForm, statId);
                    if (stat > 0) {
                        return stat;
                    }
                } catch (Throwable ignored) {
                }
            }

            final Object createdPokemon = invokeNoArg(properties, "create");
            final int createdStat = extractBaseStatFromObject(invokeNoArg(createdPokemon, "getForm"), statId);
            if (createdStat > 0) {
                return createdStat;
            }
        }

        return extractBaseStatFromObject(battlePokemon.getSpecies(), statId);
    }

    private static int resolveBaseSpeed(final ClientBattlePokemon battlePokemon) {
        return resolveBaseStat(battlePokemon, "speed");
    }

    /**
     * Requires getBaseStats to return a Map. It returns the first entry whose stringified key
     * matches the stat and whose value is a Number, so enum keys are compared through their
     * toString.
     */
    private static int extractBaseStatFromObject(final Object object, final String statId) {
        if (object == null) {
            return 0;
        }

        final Object baseStats = invokeNoArg(object, "getBaseStats");
        if (baseStats instanceof Map<?, ?> stats) {
            for (Map.Entry<?, ?> entry : stats.entrySet()) {
                if (!(entry.getValue() instanceof Number number)) {
                    continue;
                }
                if (matchesBaseStatKey(String.valueOf(entry.getKey()), statId)) {
                    return number.intValue();
                }
            }
            return 0;
        }

        return 0;
    }

    /**
     * Keys and ids are lowercased and stripped of underscores before matching. Example: key
     * SPECIAL_ATTACK becomes "specialattack", which fails for "attack" because it contains
     * "special" but matches "spa". The id "spd" means special defense here, not speed.
     */
    private static boolean matchesBaseStatKey(final String rawKey, final String statId) {
        if (rawKey == null || statId == null || statId.isBlank()) {
            return false;
        }

        final String key = rawKey.toLowerCase(Locale.ROOT).replace("_", "");
        final String normalized = statId.toLowerCase(Locale.ROOT).replace("_", "");

        return switch (normalized) {
            case "speed", "spe" -> key.contains("speed") || key.equals("spe");
            case "attack", "atk" -> key.equals("attack")
                    || (key.contains("attack") && !key.contains("special"));
            case "defense", "defence", "def" -> key.equals("defence")
                    || key.equals("defense")
                    || (key.contains("def") && !key.contains("special"));
            case "specialattack", "spatk", "spa" -> key.contains("special")
                    && (key.contains("attack") || key.contains("atk"));
            case "specialdefense", "specialdefence", "spdef", "spd" -> key.contains("special")
                    && (key.contains("def") || key.contains("defen"));
            default -> false;
        };
    }

    /**
     * Only public no-argument methods are found (getMethod). A null target or any failure gives
     * null, which lets callers chain lookups without checking each step.
     */
    private static Object invokeNoArg(final Object target, final String methodName) {
        if (target == null) {
            return null;
        }

        try {
            return target.getClass().getMethod(methodName).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Example: base 100 at level 50 gives floor((100 + 5) * 0.9) = floor(94.5) = 94.
     */
    private static int calculateMinSpeed(final int baseSpeed, final int level) {
        return (int) Math.floor(((((2 * baseSpeed * level) / 100.0) + 5.0) * 0.9));
    }

    /**
     * Example: base 100 at level 50 gives floor(((200 + 94) * 50 / 100 + 5) * 1.1) = floor(152 *
     * 1.1) = 167.
     */
    private static int calculateMaxSpeed(final int baseSpeed, final int level) {
        return (int) Math.floor((((((2 * baseSpeed) + 31 + 63) * level) / 100.0) + 5.0) * 1.1);
    }

    /**
     * Positive stages multiply by (2 + stage) / 2 and negative stages by 2 / (2 - stage),
     * truncating toward zero. Example: 167 at +1 gives 250; 94 at -1 gives 62.
     */
    private static int applySpeedStage(final int speed, final int stage) {
        if (stage > 0) {
            return (int) (speed * ((2.0 + stage) / 2.0));
        }
        if (stage < 0) {
            return (int) (speed * (2.0 / (2.0 - stage)));
        }
        return speed;
    }

    /**
     * Three bands: above 50%, above 20%, and the rest. Exactly 0.5 falls in the middle band.
     */
    private static int getHpColor(final float ratio) {
        if (ratio > 0.50f) {
            return 0xFF54C775;
        }
        if (ratio > 0.20f) {
            return 0xFFE7C65A;
        }
        return 0xFFE46C65;
    }

    /**
     * A nonzero stage decides the color. At stage 0, a choice boost shares the positive-stage
     * color.
     */
    private static int getSpeedTextColor(final int stage, final boolean choiceBoosted) {
        if (stage > 0) {
            return 0xFF7BFF92;
        }
        if (stage < 0) {
            return 0xFFFF8A8A;
        }
        if (choiceBoosted) {
            return 0xFF7BFF92;
        }
        return 0xFF84D6FF;
    }

    /**
     * Builds the tile palette from the active battle-log theme with fixed alphas and blends. The
     * result is cached against the theme object, so it is rebuilt only when a different Theme
     * instance becomes active.
     */
    private static TileThemeColors resolveTileThemeColors() {
        final BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();
        if (theme == cachedTileTheme && cachedResolvedTileTheme != null) {
            return cachedResolvedTileTheme;
        }

        final int panelTop = withAlpha(theme.panelBgGradient(), 0xE1);
        final int panelBottom = withAlpha(theme.panelBgBottom(), 0xDD);
        final int headerTop = withAlpha(theme.headerBgLight(), 0xF0);
        final int headerBottom = withAlpha(theme.headerBg(), 0xEC);
        final int border = withAlpha(theme.borderColor(), 0xCC);
        final int borderHighlight = withAlpha(theme.borderHighlight(), 0xBC);
        final int inner = withAlpha(mixColors(theme.panelBgBottom(), theme.headerBg(), 0.18f), 0x66);
        final int textMain = theme.headerText();
        final int textDim = mixColors(theme.dimText(), theme.headerText(), 0.22f);
        final int textShadow = withAlpha(theme.headerTextShadow(), 0xA8);
        final int hpTrack = withAlpha(mixColors(theme.panelBgBottom(), theme.headerBg(), 0.28f), 0xAC);
        final int hpTrackEdge = withAlpha(theme.borderColor(), 0x6E);
        final int portraitBg = withAlpha(mixColors(theme.panelBgBottom(), theme.panelBg(), 0.35f), 0xD0);
        final int speedBg = withAlpha(mixColors(theme.panelBg(), theme.headerBg(), 0.38f), 0xD6);
        final int speedEdge = withAlpha(theme.borderHighlight(), 0xA8);
        final int selectionGlow = withAlpha(theme.headerAccent(), 0x7A);
        final int actorLabelBg = withAlpha(mixColors(theme.panelBgBottom(), theme.headerBg(), 0.45f), 0xA8);

        cachedTileTheme = theme;
        cachedResolvedTileTheme = new TileThemeColors(
                panelTop, panelBottom, headerTop, headerBottom, inner, border, borderHighlight,
                textMain, textDim, textShadow, hpTrack, hpTrackEdge, portraitBg, speedBg, speedEdge, selectionGlow,
                actorLabelBg
        );
        return cachedResolvedTileTheme;
    }

    /**
     * Cuts two pixels off each corner: the outer rows are inset 2 and the next rows 1, with a
     * full-width middle. Sizes under 5 fall back to a plain rectangle, and zero or negative sizes
     * draw nothing.
     */
    private static void fillBeveledRect(final GuiGraphics gui, final int x, final int y, final int width, final int height,
                                        final int color) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width < 5 || height < 5) {
            gui.fill(x, y, x + width, y + height, color);
            return;
        }

        gui.fill(x + 2, y, x + width - 2, y + 1, color);
        gui.fill(x + 1, y + 1, x + width - 1, y + 2, color);
        gui.fill(x, y + 2, x + width, y + height - 2, color);
        gui.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, color);
        gui.fill(x + 2, y + height - 1, x + width - 2, y + height, color);
    }

    /**
     * Same corner cut as fillBeveledRect. The top two rows use the top color, the bottom two the
     * bottom color, and the gradient spans only the middle.
     */
    private static void fillBeveledGradient(final GuiGraphics gui, final int x, final int y, final int width, final int height,
                                            final int topColor, final int bottomColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width < 5 || height < 5) {
            gui.fillGradient(x, y, x + width, y + height, topColor, bottomColor);
            return;
        }

        gui.fillGradient(x + 2, y, x + width - 2, y + 1, topColor, topColor);
        gui.fillGradient(x + 1, y + 1, x + width - 1, y + 2, topColor, topColor);
        gui.fillGradient(x, y + 2, x + width, y + height - 2, topColor, bottomColor);
        gui.fillGradient(x + 1, y + height - 2, x + width - 1, y + height - 1, bottomColor, bottomColor);
        gui.fillGradient(x + 2, y + height - 1, x + width - 2, y + height, bottomColor, bottomColor);
    }

    /**
     * Bevels only the top corners, so the header band meets the panel below with square corners.
     * The plain fallback applies below width 5 or height 3.
     */
    private static void fillTopBeveledGradient(final GuiGraphics gui, final int x, final int y, final int width, final int height,
                                               final int topColor, final int bottomColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width < 5 || height < 3) {
            gui.fillGradient(x, y, x + width, y + height, topColor, bottomColor);
            return;
        }

        gui.fillGradient(x + 2, y, x + width - 2, y + 1, topColor, topColor);
        gui.fillGradient(x + 1, y + 1, x + width - 1, y + 2, topColor, topColor);
        gui.fillGradient(x, y + 2, x + width, y + height, topColor, bottomColor);
    }

    /**
     * Bevels only the bottom corners, the mirror of fillTopBeveledGradient.
     */
    private static void fillBottomBeveledGradient(final GuiGraphics gui, final int x, final int y, final int width, final int height,
                                                  final int topColor, final int bottomColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width < 5 || height < 3) {
            gui.fillGradient(x, y, x + width, y + height, topColor, bottomColor);
            return;
        }

        gui.fillGradient(x, y, x + width, y + height - 2, topColor, bottomColor);
        gui.fillGradient(x + 1, y + height - 2, x + width - 1, y + height - 1, bottomColor, bottomColor);
        gui.fillGradient(x + 2, y + height - 1, x + width - 2, y + height, bottomColor, bottomColor);
    }

    /**
     * Replaces the top byte; alpha is expected to be within 0–255, and any higher bits would shift
     * out of the int.
     */
    private static int withAlpha(final int color, final int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Blends each RGB channel linearly with the weight clamped to 0–1 and forces the result
     * opaque, discarding both input alphas. Example: black and white with weight 0.25 give
     * round(255 * 0.25) = 64 per channel, which is 0xFF404040.
     */
    private static int mixColors(final int first, final int second, final float secondWeight) {
        final float clampedWeight = Math.max(0.0f, Math.min(1.0f, secondWeight));
        final float firstWeight = 1.0f - clampedWeight;

        final int firstRed = (first >> 16) & 0xFF;
        final int firstGreen = (first >> 8) & 0xFF;
        final int firstBlue = first & 0xFF;

        final int secondRed = (second >> 16) & 0xFF;
        final int secondGreen = (second >> 8) & 0xFF;
        final int secondBlue = second & 0xFF;

        final int red = Math.round((firstRed * firstWeight) + (secondRed * clampedWeight));
        final int green = Math.round((firstGreen * firstWeight) + (secondGreen * clampedWeight));
        final int blue = Math.round((firstBlue * firstWeight) + (secondBlue * clampedWeight));

        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * The shadow is the same text drawn one pixel right and down, underneath the main text.
     */
    private static void drawShadowedText(final GuiGraphics gui, final Font font, final String text,
                                         final int x, final int y, final int color, final int shadowColor) {
        gui.drawString(font, text, x + 1, y + 1, shadowColor, false);
        gui.drawString(font, text, x, y, color, false);
    }

    /**
     * Coordinates are divided by the scale and rounded, so after the pose scales back the text
     * lands within half a scaled pixel of (x, y). Example: x = 100 at 0.85 becomes 118, which
     * renders at 100.3. The shadow offset shrinks to scale pixels on screen. Scales within 0.001
     * of 1 skip the pose change.
     */
    private static void drawShadowedTextScaled(final GuiGraphics gui, final Font font, final String text,
                                               final int x, final int y, final int color, final int shadowColor,
                                               final float scale) {
        if (Math.abs(scale - 1.0f) < 0.001f) {
            drawShadowedText(gui, font, text, x, y, color, shadowColor);
            return;
        }

        final float inverseScale = 1.0f / scale;
        final int scaledX = Math.round(x * inverseScale);
        final int scaledY = Math.round(y * inverseScale);
        gui.pose().pushPose();
        gui.pose().scale(scale, scale, 1.0f);
        gui.drawString(font, text, scaledX + 1, scaledY + 1, shadowColor, false);
        gui.drawString(font, text, scaledX, scaledY, color, false);
        gui.pose().popPose();
    }

    /**
     * Measures at full size and rounds after scaling. Results are cached per scale and text, and
     * null or empty text gives 0 without touching the cache.
     */
    private static int getScaledTextWidth(final Font font, final String text, final float scale) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        final String cacheKey = scale + "|" + text;
        final Integer cached = TEXT_WIDTH_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        final int width = Math.round(font.width(text) * scale);
        if (TEXT_WIDTH_CACHE.size() >= MAX_TEXT_WIDTH_CACHE_ENTRIES) {
            TEXT_WIDTH_CACHE.clear();
        }
        TEXT_WIDTH_CACHE.put(cacheKey, width);
        return width;
    }

    /**
     * Unscaled overload for callers elsewhere in this package.
     */
    static String trimToWidth(final Font font, final String text, final int maxWidth) {
        return trimToWidth(font, text, maxWidth, 1.0f);
    }

    /**
     * Null becomes an empty string. Text that fits is returned unchanged. Otherwise characters are
     * dropped from the end until the rest plus "..." fits, so a very small limit yields just
     * "...".
     */
    private static String trimToWidth(final Font font, final String text, final int maxWidth, final float scale) {
        if (text == null) {
            return "";
        }
        if (getScaledTextWidth(font, text, scale) <= maxWidth) {
            return text;
        }

        final String ellipsis = "...";
        final int ellipsisWidth = getScaledTextWidth(font, ellipsis, scale);
        String working = text;
        while (!working.isEmpty() && getScaledTextWidth(font, working, scale) + ellipsisWidth > maxWidth) {
            working = working.substring(0, working.length() - 1);
        }
        return working + ellipsis;
    }

    /**
     * Palette for one tile, all ARGB, derived from the active theme in resolveTileThemeColors.
     */
    private record TileThemeColors(
            int panelTop,
            int panelBottom,
            int headerTop,
            int headerBottom,
            int inner,
            int border,
            int borderHighlight,
            int textMain,
            int textDim,
            int textShadow,
            int hpTrack,
            int hpTrackEdge,
            int portraitBg,
            int speedBg,
            int speedEdge,
            int selectionGlow,
            int actorLabelBg
    ) {
    }

    /**
     * x is a float because it carries the animated displacement. y, width and height are whole
     * pixels.
     */
    record TilePlacement(float x, int y, int width, int height) {
    }

    /**
     * text is either a single speed or a "min-max" range. color comes from getSpeedTextColor.
     */
    private record SpeedInfo(String text, int color) {
    }
}
