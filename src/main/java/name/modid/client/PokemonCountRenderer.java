/*
 * Draws a strip of six ball icons on a battle tile that stands for one side's team, dimming empty
 * and fainted slots and showing a species tooltip when the mouse is over a revealed opponent ball.
 * drawPokemonCount lays out the strip and gets per-slot data from getRenderedBallSlots, which
 * reads TeamBallClientData when it has entries and otherwise reads the actor's Pokémon via
 * reflection plus a throttled cache of the local party's balls. It then passes each slot to
 * renderBallIcon. Icons are bundled textures or theme-tinted pixel rectangles. Every cache is a
 * static map shared across calls, including reflection lookups with remembered misses.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import name.modid.client.net.TeamBallClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * All members are static, so the caches below are shared by every tile and both battle sides for
 * as long as the class is loaded.
 */
public class PokemonCountRenderer {
  private static final int BALL_SIZE = 8;
  private static final int BALL_MARGIN = 2;
  private static final int COMPACT_BALL_SIZE = 6;
  private static final int COMPACT_BALL_MARGIN = 1;
  /**
   * On-screen size of one ball in GUI pixels. drawPokemonCount passes it to renderBallIcon, and
   * renderBallIcon compares size against this value to choose the 8-by-8 tiny drawing path.
   */
  private static final int BALL_DISPLAY_SIZE = 8;
  /**
   * Zero gap, so each ball starts 8 pixels after the previous one and the six-ball strip is 6 * 8
   * = 48 pixels wide.
   */
  private static final int BALL_DISPLAY_SPACING = 0;
  /**
   * Width and height of the region sampled from each ball texture; blit scales this 18-by-18
   * region to the display size.
   */
  private static final int BALL_TEXTURE_SOURCE_SIZE = 18;
  /**
   * How long, in milliseconds, a computed slot list is reused by getRenderedBallSlots before it is
   * rebuilt.
   */
  private static final long RENDERED_SLOT_CACHE_TTL_MS = 400L;

  // Cache ball textures
  private static final Map<String, ResourceLocation> BALL_TEXTURES = new HashMap<>();

  // Local cache for ball types - Map from Pokemon UUID to ball name
  private static final Map<UUID, String> LOCAL_BALL_CACHE = new HashMap<>();
  /**
   * Time of the last party scan attempt. It is set before the scan runs, so a scan that fails part
   * way also waits out the full interval.
   */
  private static long lastLocalCacheUpdate = 0;
  private static final long LOCAL_CACHE_UPDATE_INTERVAL_MS = 2000;

  // Reflection caches to avoid repeated lookups.
  private static final Map<String, Method> METHOD_CACHE = new HashMap<>();
  /**
   * Keys of methods that getMethod could not find, so the invoke helpers fail fast instead of
   * repeating the lookup on every call.
   */
  private static final Set<String> METHOD_CACHE_MISS = new HashSet<>();
  private static final Map<String, Class<?>> CLASS_CACHE = new HashMap<>();
  /**
   * Class names that Class.forName could not load; findClassCached returns null for them without
   * trying again.
   */
  private static final Set<String> CLASS_CACHE_MISS = new HashSet<>();
  /**
   * Slot lists keyed by buildRenderedSlotCacheKey, each with an expiry time. getRenderedBallSlots
   * clears the whole map once it holds more than 24 entries.
   */
  private static final Map<String, CachedRenderedSlots> RENDERED_SLOT_CACHE = new HashMap<>();
  /**
   * Maps a theme, state and ball key to the id of a registered generated texture; emptied whenever
   * the theme key changes.
   */
  private static final Map<String, ResourceLocation> GENERATED_BALL_TEXTURES = new HashMap<>();
  /**
   * Keeps each generated DynamicTexture so clearGeneratedBallTextures can release its id from the
   * texture manager and close it.
   */
  private static final Map<ResourceLocation, DynamicTexture> GENERATED_BALL_DYNAMIC_TEXTURES = new HashMap<>();
  /**
   * Theme key that the textures in the two maps above were built for.
   */
  private static String generatedBallThemeKey = "";

  // Layout constants
  private static final float HORIZONTAL_INSET = 20.0f;
  /**
   * Portrait diameter and info offsets mirror the battle tile layout; drawPokemonCount adds them
   * to the tile's x to find where the nameplate text begins.
   */
  private static final float PORTRAIT_DIAMETER = 68.0f;
  private static final float COMPACT_PORTRAIT_DIAMETER = 55.0f;
  private static final float INFO_OFFSET_X = 10.0f;
  private static final float COMPACT_INFO_OFFSET_X = 8.0f;
  /**
   * Full tile widths. They place right-side tiles against the screen edge and centre the strip in
   * the space beside the portrait.
   */
  private static final float TILE_WIDTH = 246.0f;
  private static final float COMPACT_TILE_WIDTH = 200.0f;
  /**
   * Extra x shifts applied only in compact mode. The player strip moves right by 22, 26 or 28
   * pixels for two, three or any other number of Pokémon per side. The opponent strip moves left
   * by 12 for three per side, or by 8 otherwise.
   */
  private static final float COMPACT_PLAYER_BALL_X_SHIFT = 28.0f;
  private static final float DOUBLE_PLAYER_BALL_X_SHIFT = 22.0f;
  private static final float TRIPLE_PLAYER_BALL_X_SHIFT = 26.0f;
  private static final float COMPACT_OPPONENT_BALL_X_SHIFT = 8.0f;
  private static final float TRIPLE_OPPONENT_BALL_X_SHIFT = 12.0f;

  /**
   * Periodically updates the local ball cache by scanning the player's party.
   */
  private static void updateLocalBallCache() {
    long now = System.currentTimeMillis();
    // Scans run at most once per LOCAL_CACHE_UPDATE_INTERVAL_MS, so a lookup that misses soon
    // after a scan returns without refreshing anything.
    if (now - lastLocalCacheUpdate < LOCAL_CACHE_UPDATE_INTERVAL_MS) {
      return;
    }
    lastLocalCacheUpdate = now;

    try {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player == null) {
        return;
      }

      // The Cobblemon singleton is reached reflectively: the class, then getINSTANCE, getStorage
      // and getParty(Player). A null anywhere along the chain ends the scan quietly, and any
      // reflective failure is swallowed by the outer catch.
      Class<?> cobblemonClass = findClassCached("com.cobblemon.mod.common.Cobblemon");
      if (cobblemonClass == null) {
        return;
      }

      Object cobblemon = invokeStaticNoArg(cobblemonClass, "getINSTANCE");
      if (cobblemon == null) {
        return;
      }

      Object storage = invokeNoArg(cobblemon, "getStorage");
      if (storage == null) {
        return;
      }

      Object party = invokeOneArg(storage, "getParty", Player.class, mc.player);
      if (party == null) {
        return;
      }

      // The party is walked through its iterator, and entries without a UUID or a caught ball are
      // skipped. Entries are put and overwritten but not removed here, so the map keeps every UUID
      // it has seen.
      Object iter = invokeNoArg(party, "iterator");
      if (iter instanceof Iterator<?> it) {
        while (it.hasNext()) {
          Object pokemon = it.next();
          if (pokemon == null) {
            continue;
          }

          Object uuidObj = invokeNoArg(pokemon, "getUuid");
          if (!(uuidObj instanceof UUID uuid)) {
            continue;
          }

          Object caughtBall = invokeNoArg(pokemon, "getCaughtBall");
          if (caughtBall == null) {
            continue;
          }

          // Get ball name
          String ballName = "poke_ball";
          try {
            // The ball's id path is preferred, so an id whose path is great_ball gives great_ball.
            // If getName or getPath returns null, the name stays poke_ball. Only a thrown
            // exception takes the toString fallback, where Great Ball becomes great_ball.
            Object nameObj = invokeNoArg(caughtBall, "getName");
            if (nameObj != null) {
              Object pathObj = invokeNoArg(nameObj, "getPath");
              if (pathObj != null) {
                ballName = pathObj.toString();
              }
            }
          } catch (Exception e) {
            ballName = caughtBall.toString().toLowerCase().replace(" ", "_");
          }

          LOCAL_BALL_CACHE.put(uuid, ballName);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /** Gets the ball texture by looking up the Pokemon UUID in the local cache. */
  private static ResourceLocation getBallTextureByUuid(Object pokemon) {
    if (pokemon == null) {
      return getDefaultBallTexture();
    }

    // Looks the UUID up first. On a miss it triggers a scan and looks again, but the scan is
    // throttled. A Pokémon outside the local party, or a miss within two seconds of the previous
    // scan, therefore falls through to the default texture.
    try {
      Object uuidObj = invokeNoArg(pokemon, "getUuid");
      if (uuidObj instanceof UUID uuid) {
        String ballName = LOCAL_BALL_CACHE.get(uuid);
        if (ballName != null) {
          return getBallTextureByName(ballName);
        }
        // Try to update the cache and check again
        updateLocalBallCache();
        ballName = LOCAL_BALL_CACHE.get(uuid);
        if (ballName != null) {
          return getBallTextureByName(ballName);
        }
      }
    } catch (Exception ignored) {
    }

    return getDefaultBallTexture();
  }

  /** Gets a ball texture by name directly from the assets folder. */
  private static ResourceLocation getBallTextureByName(String ballName) {
    // Names are normalised before being used as keys, so Cobblemon:Ultra_Ball and ultra_ball share
    // one ResourceLocation. Each id is created once and then reused from BALL_TEXTURES.
    String simpleName = normalizeBallName(ballName);
    if (!BALL_TEXTURES.containsKey(simpleName)) {
      ResourceLocation texture =
          ResourceLocation.fromNamespaceAndPath(
              "cobblemon-battle-extras", "textures/icons/balls/" + simpleName + ".png");
      BALL_TEXTURES.put(simpleName, texture);
    }
    return BALL_TEXTURES.get(simpleName);
  }

  /** Gets the default poke_ball texture. */
  private static ResourceLocation getDefaultBallTexture() {
    // Shares the poke_ball entry of BALL_TEXTURES with getBallTextureByName, which builds the same
    // path for that name.
    String defaultBall = "poke_ball";
    if (!BALL_TEXTURES.containsKey(defaultBall)) {
      BALL_TEXTURES.put(
          defaultBall,
          ResourceLocation.fromNamespaceAndPath(
              "cobblemon-battle-extras", "textures/icons/balls/poke_ball.png"));
    }
    return BALL_TEXTURES.get(defaultBall);
  }

  /**
   * One ball position in the strip. It holds the owning actor, the slot index within that actor's
   * team, the ball to draw and a state value: 1.0 for normal, 0.5 for fainted, and 0.0 for
   * positions with no record, treated as empty. It also holds the species shown on hover and
   * whether the slot has been revealed.
   */
  private record RenderedBallSlot(
      UUID actorUuid,
      int slotIndex,
      String ballName,
      float colorShift,
      String hoverSpecies,
      boolean revealed) {}

  /**
   * A cached slot list with its absolute expiry time in epoch milliseconds.
   */
  private record CachedRenderedSlots(long expiresAt, java.util.List<RenderedBallSlot> slots) {}

  /** Draws the team ball strip for the active Pokemon's side, dimming empty and fainted slots. */
  public static void drawPokemonCount(
      GuiGraphics context,
      ActiveClientBattlePokemon activeBattlePokemon,
      boolean left,
      boolean isCompact) {
    // Nothing is drawn when the count is disabled, when tiles are hidden, when the active Pokémon
    // has no battle data, when no battle is running, or for actors whose class simple name
    // contains Wild.
    if (!BattleExtrasConfig.isPokemonCountEnabled()) {
      return;
    }

    // Hide the count strip when battle tiles are hidden.
    if (BattleExtrasConfig.isHideBattleTilesEnabled()) {
      return;
    }

    // Read once, so all six balls in this call use the same drawing path.
    boolean useCustomBallUi = BattleExtrasConfig.useCustomPokemonCountUi();

    ClientBattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
    if (battlePokemon == null) {
      return;
    }

    ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
    if (battle == null) {
      return;
    }

    // Skip pokeball counts for wild Pokemon battles
    ClientBattleActor actor = activeBattlePokemon.getActor();

    // Check if this is a wild Pokemon battle - hide pokeball counts
    try {
      String actorClassName = actor.getClass().getSimpleName();
      if (actorClassName.contains("Wild")) {
        return;
      }
    } catch (Exception e) {
      // Continue if we can't check
    }

    Minecraft mc = Minecraft.getInstance();

    // Match the battle tile layout so the ball strip stays inside the panel.
    float portraitDiameter = isCompact ? COMPACT_PORTRAIT_DIAMETER : PORTRAIT_DIAMETER;
    float infoOffsetX = isCompact ? COMPACT_INFO_OFFSET_X : INFO_OFFSET_X;
    float tileWidth = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;

    // Get opacity
    float opacity = BattleOpacityHelper.getBattleOpacity();

    UUID actorUuid = actor.getUuid();
    // Opponent side only, when server team data exists. The Pokémon on the field is matched to a
    // team slot, first by UUID through the actor's Pokémon list and then by species and form. That
    // slot is marked revealed so the strip can show its hover name. Slot lists cached within the
    // last 400 ms keep their old revealed flag until they expire.
    if (!left && TeamBallClientData.hasData(actorUuid)) {
      Integer revealedSlot = findTeamSlotIndex(actor, battlePokemon);
      if (revealedSlot == null) {
        revealedSlot = findTeamSlotByActiveSpecies(actorUuid, battlePokemon);
      }
      if (revealedSlot != null) {
        TeamBallClientData.markRevealed(actorUuid, revealedSlot);
      }
    }

    // Calculate tile position based on left or right side.
    int screenWidth = mc.getWindow().getGuiScaledWidth();
    // Left tiles sit HORIZONTAL_INSET from the left edge. Right tiles sit the same inset from the
    // right edge, so their x depends on the scaled screen width.
    float tileX;
    if (left) {
      tileX = HORIZONTAL_INSET; // Left side tile
    } else {
      tileX = screenWidth - HORIZONTAL_INSET - tileWidth; // Right side tile
    }

    // Start ball row at the nameplate's text position
    float nameplateStartX = tileX + portraitDiameter + infoOffsetX;

    // Center the ball row in the available nameplate width.
    int programmaticBallsWidth = 6 * (BALL_DISPLAY_SIZE + BALL_DISPLAY_SPACING);
    // Centres the 48-pixel strip in the tile width left after the portrait and info offset, then
    // shifts it by a fixed amount per side. Normal layout, left: the nameplate is at 20 + 68 + 10
    // = 98, the centred x is round(98 + (246 - 68 - 10 - 48) / 2) = 158, and minus 57 gives 101.
    // Right side on a 480-wide screen: the tile is at 214, the nameplate at 292, centred 352, and
    // minus 20 gives 332.
    int programmaticX =
        Math.round(
            nameplateStartX
                + (tileWidth - portraitDiameter - infoOffsetX - programmaticBallsWidth) / 2.0f);
    programmaticX -= left ? 57 : 20;

    // Compact layout adds a per-format shift. Compact triple opponent on a 480-wide screen: the
    // tile is at 260 and the nameplate at 323, centred round(367.5) = 368, minus 20 is 348, and
    // minus 12 is 336. Compact double player: the nameplate is at 83, centred round(127.5) = 128,
    // minus 57 is 71, and plus 22 is 93.
    if (isCompact) {
      int pokemonPerSide =
          battle.getBattleFormat().getBattleType().getPokemonPerSide();
      float playerShift =
          switch (pokemonPerSide) {
            case 2 -> DOUBLE_PLAYER_BALL_X_SHIFT;
            case 3 -> TRIPLE_PLAYER_BALL_X_SHIFT;
            default -> COMPACT_PLAYER_BALL_X_SHIFT;
          };
      float opponentShift =
          pokemonPerSide == 3 ? TRIPLE_OPPONENT_BALL_X_SHIFT : COMPACT_OPPONENT_BALL_X_SHIFT;
      programmaticX += left ? (int) playerShift : -(int) opponentShift;
    }

    int y_offset = 3;
    int x_offset = programmaticX;
    // Converts the raw cursor position from window pixels into scaled GUI coordinates so it can be
    // compared with ball rectangles. For example, x 960 on a 1920-pixel window with a 480-wide GUI
    // gives 240.
    int mouseX = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
    int mouseY = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
    String hoveredSpecies = null;
    BattleUiThemePalette.Theme theme = BattleUiThemePalette.getActiveBattleLogTheme();

    // 6 is the pokemon in party
    int pos = 0;

    // May return fewer than six entries. The loop still draws six balls, and positions past the
    // end keep the defaults below, so they render dimmed as empty slots.
    java.util.List<RenderedBallSlot> renderedSlots =
        getRenderedBallSlots(battle, actor, left, isCompact);
    for (int i = 0; i < 6; i++) {
      String ballName = "poke_ball";
      float colorShift = 0.0f;

      RenderedBallSlot slot = i < renderedSlots.size() ? renderedSlots.get(i) : null;
      if (slot != null) {
        ballName = slot.ballName();
        colorShift = slot.colorShift();
      }

      // Dim empty and fainted slots
      float finalAlpha;
      // With opacity 1.0, a missing slot (0.0) draws at 0.88 alpha, a fainted one at 0.50 and a
      // normal one at full alpha. renderBallIcon also darkens the colours by state on top of this.
      if (colorShift == 0.0f) {
        finalAlpha = 0.88f * opacity;
      } else if (colorShift == 0.5f) {
        finalAlpha = 0.50f * opacity;
      } else {
        finalAlpha = opacity;
      }

      int drawX = x_offset + pos;
      RenderSystem.enableBlend();
      renderBallIcon(
          context,
          drawX,
          y_offset,
          BALL_DISPLAY_SIZE,
          ballName,
          colorShift,
          finalAlpha,
          theme,
          useCustomBallUi);
      // Hover is checked only for opponent balls that carry a revealed flag and a non-blank
      // species. The bounds include the right and bottom edges, and with zero spacing neighbours
      // share an edge column. There the later ball wins, because the loop keeps overwriting
      // hoveredSpecies.
      if (!left && slot != null && slot.revealed()) {
        String speciesName = slot.hoverSpecies();
        if (speciesName != null && !speciesName.isBlank()) {
          int ballLeft = drawX;
          int ballTop = y_offset;
          int ballRight = ballLeft + BALL_DISPLAY_SIZE;
          int ballBottom = ballTop + BALL_DISPLAY_SIZE;
          if (mouseX >= ballLeft
              && mouseX <= ballRight
              && mouseY >= ballTop
              && mouseY <= ballBottom) {
            hoveredSpecies = speciesName;
          }
        }
      }
      pos += BALL_DISPLAY_SIZE + BALL_DISPLAY_SPACING;
    }
    // Restores the default shader colour and blend state for whatever renders after the strip.
    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    RenderSystem.disableBlend();

    // The tooltip is drawn after all balls so it sits over them; renderCompactBallTooltip also
    // pushes it forward in z.
    if (hoveredSpecies != null) {
      renderCompactBallTooltip(context, mc, hoveredSpecies, mouseX, mouseY, theme);
    }
  }

  /**
   * Returns the slot list for one tile, reusing a cached copy while now is at or before its
   * expiry. On a miss it rebuilds the list through collectRenderedBallSlots, stores an
   * unmodifiable copy and returns the freshly built list, which callers here only read.
   */
  private static java.util.List<RenderedBallSlot> getRenderedBallSlots(
      ClientBattle battle, ClientBattleActor actor, boolean left, boolean isCompact) {
    long now = System.currentTimeMillis();
    String cacheKey = buildRenderedSlotCacheKey(battle, actor, left, isCompact);
    CachedRenderedSlots cached = RENDERED_SLOT_CACHE.get(cacheKey);
    if (cached != null && cached.expiresAt() >= now) {
      return cached.slots();
    }

    java.util.List<RenderedBallSlot> slots = collectRenderedBallSlots(battle, actor, left, isCompact);
    // A simple size bound. Once more than 24 keys exist, everything is dropped before the new
    // entry goes in, so keys for actors no longer shown do not pile up.
    if (RENDERED_SLOT_CACHE.size() > 24) {
      RENDERED_SLOT_CACHE.clear();
    }
    RENDERED_SLOT_CACHE.put(cacheKey, new CachedRenderedSlots(now + RENDERED_SLOT_CACHE_TTL_MS, java.util.List.copyOf(slots)));
    return slots;
  }

  /**
   * The key joins five parts: the side, the actor UUID (or no-actor), the layout, the number of
   * actors on the actor's side (0 if the side is not found) and the opponent ball-hiding flag, for
   * example opponent|uuid|compact|2|true. Toggling the server flag or the layout therefore forces
   * a rebuild instead of waiting for expiry.
   */
  private static String buildRenderedSlotCacheKey(
      ClientBattle battle, ClientBattleActor actor, boolean left, boolean isCompact) {
    UUID actorUuid = actor != null ? actor.getUuid() : null;
    int actorCount = 0;
    if (battle != null) {
      ClientBattleSide side = findActorSide(battle, actor);
      if (side != null) {
        actorCount = side.getActors().size();
      }
    }
    return (left ? "player" : "opponent")
        + "|"
        + (actorUuid != null ? actorUuid : "no-actor")
        + "|"
        + (isCompact ? "compact" : "single")
        + "|"
        + actorCount
        + "|"
        + ServerConfigHolder.hideOpponentPokeballTypes();
  }

  /**
   * Concatenates slots from each actor returned by resolveRenderedActors, in order, and stops once
   * six are collected. In a multi-actor compact view, the first actors' teams can fill all six
   * places.
   */
  private static java.util.List<RenderedBallSlot> collectRenderedBallSlots(
      ClientBattle battle, ClientBattleActor actor, boolean left, boolean isCompact) {
    java.util.List<RenderedBallSlot> renderedSlots = new ArrayList<>();
    for (ClientBattleActor sideActor : resolveRenderedActors(battle, actor, left, isCompact)) {
      appendActorBallSlots(renderedSlots, sideActor, left);
      if (renderedSlots.size() >= 6) {
        break;
      }
    }
    return renderedSlots;
  }

  private static java.util.List<ClientBattleActor> resolveRenderedActors(
      ClientBattle battle, ClientBattleActor actor, boolean left, boolean isCompact) {
    // Only compact multi-actor battles show every actor on the side in one strip. The actor's own
    // side is found by identity, UUID or showdown id. If it is not found, the side is chosen from
    // the left flag, and an empty or missing side falls back to the single actor.
    if (isCompact && BattleSideHelper.isMultiActorBattle(battle)) {
      ClientBattleSide actorSide = findActorSide(battle, actor);
      if (actorSide == null) {
        actorSide = left ? BattleSideHelper.getPlayerSide(battle) : BattleSideHelper.getOpponentSide(battle);
      }
      if (actorSide != null && !actorSide.getActors().isEmpty()) {
        return new ArrayList<>(actorSide.getActors());
      }
      return java.util.List.of(actor);
    }
    return java.util.List.of(actor);
  }

  /**
   * Checks side1 before side2. Returns null when either argument is null or the actor is on
   * neither side.
   */
  private static ClientBattleSide findActorSide(ClientBattle battle, ClientBattleActor actor) {
    if (battle == null || actor == null) {
      return null;
    }
    if (sideContainsActor(battle.getSide1(), actor)) {
      return battle.getSide1();
    }
    if (sideContainsActor(battle.getSide2(), actor)) {
      return battle.getSide2();
    }
    return null;
  }

  /**
   * An actor counts as present if it is the same object, has the same UUID, or has an equal
   * non-null showdown id. A different actor instance with the same UUID therefore still matches.
   */
  private static boolean sideContainsActor(ClientBattleSide side, ClientBattleActor targetActor) {
    if (side == null || targetActor == null) {
      return false;
    }
    for (ClientBattleActor sideActor : side.getActors()) {
      if (sideActor == targetActor) {
        return true;
      }
      if (sideActor != null && sideActor.getUuid().equals(targetActor.getUuid())) {
        return true;
      }
      if (sideActor != null
          && sideActor.getShowdownId() != null
          && sideActor.getShowdownId().equals(targetActor.getShowdownId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Appends at most six minus the current count of slots for one actor, and a null actor adds
   * nothing. Server data is used when TeamBallClientData has any for the actor; otherwise the
   * actor's Pokémon are read reflectively.
   */
  private static void appendActorBallSlots(
      java.util.List<RenderedBallSlot> renderedSlots, ClientBattleActor actor, boolean left) {
    if (actor == null || renderedSlots.size() >= 6) {
      return;
    }

    UUID actorUuid = actor.getUuid();
    if (TeamBallClientData.hasData(actorUuid)) {
      java.util.Map<Integer, String> teamBalls = TeamBallClientData.getTeamBalls(actorUuid);

      // Visits indices 0 to 5 and adds only indices present in the server map, so gaps in the team
      // are skipped instead of drawn. The hover species and revealed flag come from the same
      // store.
      for (int i = 0; i < 6 && renderedSlots.size() < 6; i++) {
        if (teamBalls.containsKey(i)) {
          String ballName = TeamBallClientData.getBallName(actorUuid, i);
          // For opponents, when the server config hides ball types, the real ball name is replaced
          // by poke_ball before the slot is built, so the strip cannot show it.
          if (!left && ServerConfigHolder.hideOpponentPokeballTypes()) {
            ballName = "poke_ball";
          }
          renderedSlots.add(
              new RenderedBallSlot(
                  actorUuid,
                  i,
                  ballName,
                  TeamBallClientData.isFainted(actorUuid, i) ? 0.5f : 1.0f,
                  TeamBallClientData.getSpeciesDisplayName(actorUuid, i),
                  TeamBallClientData.isRevealed(actorUuid, i)));
        }
      }
    } else {
      // Fallback without server data: the list comes from a reflective getPokemon call, and any
      // failure keeps whatever was already appended. No hover species or revealed flag is known
      // here, so these slots show no tooltip.
      try {
        Object pokemonList = invokeNoArg(actor, "getPokemon");
        if (pokemonList instanceof Iterable<?> iterable) {
          int idx = 0;
          for (Object pokemon : iterable) {
            if (renderedSlots.size() >= 6) {
              break;
            }
            // Null entries still use up an index, so slotIndex matches the position in the actor's
            // list, the same numbering findTeamSlotIndex uses.
            if (pokemon == null) {
              idx++;
              continue;
            }

            // A Pokémon with health of zero or below is drawn as fainted (0.5). A missing, failing
            // or non-numeric health leaves it normal.
            float colorShift = 1.0f;
            try {
              Object health = invokeNoArg(pokemon, "getCurrentHealth");
              if (health instanceof Number number && number.intValue() <= 0) {
                colorShift = 0.5f;
              }
            } catch (Exception ignored) {
            }

            String ballName = "poke_ball";
            // The ball name is recovered from the texture path, so
            // textures/icons/balls/dusk_ball.png gives dusk_ball. Pokémon not in the local party
            // cache get the default texture and so become poke_ball.
            ResourceLocation localTexture = getBallTextureByUuid(pokemon);
            if (localTexture != null) {
              String path = localTexture.getPath();
              if (path.contains("/")) {
                ballName = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
              }
            }

            if (!left && ServerConfigHolder.hideOpponentPokeballTypes()) {
              ballName = "poke_ball";
            }

            renderedSlots.add(new RenderedBallSlot(actorUuid, idx, ballName, colorShift, null, false));
            idx++;
          }
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Places a one-line tooltip 8 pixels right of and 12 below the cursor, then clamps it inside a
   * 4-pixel screen margin. The left and top clamps run last, so a box wider or taller than the
   * screen is pinned to the left or top margin.
   */
  private static void renderCompactBallTooltip(
      GuiGraphics context,
      Minecraft mc,
      String text,
      int mouseX,
      int mouseY,
      BattleUiThemePalette.Theme theme) {
    int textWidth = mc.font.width(text);
    int paddingX = 6;
    int paddingY = 4;
    int boxWidth = textWidth + paddingX * 2;
    int boxHeight = mc.font.lineHeight + paddingY * 2;
    int screenWidth = mc.getWindow().getGuiScaledWidth();
    int screenHeight = mc.getWindow().getGuiScaledHeight();
    int x = mouseX + 8;
    int y = mouseY + 12;

    if (x + boxWidth > screenWidth - 4) {
      x = screenWidth - boxWidth - 4;
    }
    if (x < 4) {
      x = 4;
    }
    if (y + boxHeight > screenHeight - 4) {
      y = screenHeight - boxHeight - 4;
    }
    if (y < 4) {
      y = 4;
    }

    // Each tooltip colour blends a theme colour toward a fixed tone by a set fraction and then
    // scales its alpha by a fixed factor; the text keeps the header text colour at full alpha.
    int tooltipBorder = withScaledAlpha(theme.borderColor(), 0.92f);
    int tooltipBorderHighlight = withScaledAlpha(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.14f), 0.88f);
    int tooltipTop = withScaledAlpha(blend(theme.panelBgGradient(), theme.headerBg(), 0.22f), 0.96f);
    int tooltipBottom = withScaledAlpha(blend(theme.panelBgBottom(), 0xFF06080C, 0.20f), 0.96f);
    int tooltipSheen = withScaledAlpha(blend(theme.headerAccent(), 0xFFFFFFFF, 0.32f), 0.32f);
    int tooltipShadow = withScaledAlpha(blend(theme.panelBgBottom(), 0xFF000000, 0.34f), 0.72f);
    int tooltipText = withScaledAlpha(theme.headerText(), 1.0f);

    // The pose is pushed and moved 5000 units along z so the tooltip draws over other GUI
    // elements, then popped to leave the caller's transform unchanged.
    context.pose().pushPose();
    context.pose().translate(0.0f, 0.0f, 5000.0f);
    fillTooltipShell(
        context,
        x,
        y,
        boxWidth,
        boxHeight,
        tooltipBorder,
        tooltipBorderHighlight,
        tooltipTop,
        tooltipBottom,
        tooltipSheen,
        tooltipShadow);
    context.drawString(mc.font, Component.literal(text), x + paddingX, y + paddingY, tooltipText, false);
    context.pose().popPose();
  }

  /**
   * Paints a rounded panel in layers, each fill drawing over the earlier ones, so the order
   * matters. Border strips go first, then a highlight rectangle, then the gradient body inset by
   * two, which leaves the highlight as a one-pixel inner ring. A sheen line near the top and a
   * shadow line near the bottom come last.
   */
  private static void fillTooltipShell(
      GuiGraphics context,
      int x,
      int y,
      int width,
      int height,
      int border,
      int borderHighlight,
      int top,
      int bottom,
      int sheen,
      int shadow) {
    // The four border strips stop one pixel short of each corner, so the corner pixels are not
    // painted by the border.
    context.fill(x + 1, y, x + width - 1, y + 1, border);
    context.fill(x, y + 1, x + 1, y + height - 1, border);
    context.fill(x + width - 1, y + 1, x + width, y + height - 1, border);
    context.fill(x + 1, y + height - 1, x + width - 1, y + height, border);
    context.fill(x + 1, y + 1, x + width - 1, y + height - 1, borderHighlight);
    context.fillGradient(x + 2, y + 2, x + width - 2, y + height - 2, top, bottom);
    context.fill(x + 3, y + 2, x + width - 3, y + 3, sheen);
    context.fill(x + 3, y + height - 3, x + width - 3, y + height - 2, shadow);
    context.fill(x, y, x + 1, y + 1, 0);
    context.fill(x + width - 1, y, x + width, y + 1, 0);
    context.fill(x, y + height - 1, x + 1, y + height, 0);
    context.fill(x + width - 1, y + height - 1, x + width, y + height, 0);
  }

  /** Renders a ball icon, either from its texture or drawn procedurally in the theme colours. */
  private static void renderBallIcon(
      GuiGraphics context,
      int x,
      int y,
      int size,
      String ballName,
      float colorShift,
      float alpha,
      BattleUiThemePalette.Theme theme,
      boolean useCustomBallUi) {
    // There are three paths. The bundled texture is used when the custom UI is off, and the 8-by-8
    // tiny drawing when size equals BALL_DISPLAY_SIZE. Otherwise a 16-by-16 pixel grid is drawn
    // under a scale of size / 16, so size 12 scales by 0.75.
    if (!useCustomBallUi) {
      renderBallTextureIcon(context, x, y, size, ballName, colorShift, alpha);
      return;
    }

    if (size == BALL_DISPLAY_SIZE) {
      renderTinyBallIcon(context, x, y, size, ballName, colorShift, alpha, theme);
      return;
    }

    int baseSize = 16;
    float renderScale = size / (float) baseSize;

    String normalizedBall = normalizeBallName(ballName);
    BallRenderStyle baseStyle = BallRenderStyle.forBall(normalizedBall);
    // Beast balls keep their own colours; every other style is nudged toward the theme by
    // tintBallStyleForTheme.
    BallRenderStyle style =
        normalizedBall.contains("beast") ? baseStyle : tintBallStyleForTheme(baseStyle, theme);
    // Maps state to brightness: empty (0.0) keeps 18 percent of each colour, fainted (0.5) keeps
    // 56 percent, and anything else keeps full colour. applyBallState blends from a near-black
    // toward each colour by this amount and then scales alpha.
    float stateDim = colorShift == 0.0f ? 0.18f : colorShift == 0.5f ? 0.56f : 1.0f;

    int borderLight = applyBallState(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.14f), stateDim, alpha);
    int borderDark = applyBallState(blend(theme.borderColor(), 0xFF05070B, 0.35f), stateDim, alpha);
    int topBase = applyBallState(style.topBase(), stateDim, alpha);
    int topShade = applyBallState(style.topShade(), stateDim, alpha);
    int topHighlight = applyBallState(style.topHighlight(), stateDim, alpha);
    int bottomBase = applyBallState(blend(0xFFF2F3F6, theme.headerText(), 0.06f), stateDim, alpha);
    int bottomShade = applyBallState(blend(0xFFC8CCD6, theme.panelBgGradient(), 0.12f), stateDim, alpha);
    int seam = applyBallState(0xFF121419, stateDim, alpha);
    int buttonOuter = applyBallState(0xFFC8CED8, stateDim, alpha);
    int buttonInner = applyBallState(0xFFF7FAFF, stateDim, alpha);
    int buttonShadow = applyBallState(0xFF7A818D, stateDim, alpha);
    int patternPrimary = applyBallState(style.patternPrimary(), stateDim, alpha);
    int patternSecondary = applyBallState(style.patternSecondary(), stateDim, alpha);
    int seamGlow = applyBallState(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.24f), stateDim, alpha * 0.72f);

    // Drawing happens in a local 16-unit grid. The pose is moved to (x, y) and scaled, so every
    // coordinate below is a grid cell, and popPose restores the caller's transform.
    context.pose().pushPose();
    context.pose().translate(x, y, 0.0f);
    context.pose().scale(renderScale, renderScale, 1.0f);

    // Row spans of the ball outline: row r covers columns from leftEdges[r] up to, but not
    // including, rightEdges[r], giving a rounded silhouette 16 cells tall.
    int[] leftEdges = {5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4};
    int[] rightEdges = {11, 12, 13, 14, 15, 15, 16, 16, 16, 16, 16, 15, 15, 14, 13, 12};

    for (int row = 0; row < 16 && row < leftEdges.length; row++) {
      int left = leftEdges[row];
      int right = rightEdges[row];
      int fillColor;

      // Colour bands by row: rows 0-2 are highlight, 3-6 the top colour, 7 the top shade, 8 the
      // dark seam, 9-12 the light lower half and 13-15 the lower shade.
      if (row <= 2) {
        fillColor = topHighlight;
      } else if (row <= 6) {
        fillColor = topBase;
      } else if (row == 7) {
        fillColor = topShade;
      } else if (row == 8) {
        fillColor = seam;
      } else if (row <= 12) {
        fillColor = bottomBase;
      } else {
        fillColor = bottomShade;
      }

      // The first and last rows are pure outline. Other rows get one edge cell on each side, light
      // in the upper half and dark from the seam down, with the band colour between them when the
      // span is wider than two.
      if (row == 0 || row == 15) {
        context.fill(left, row, right, row + 1, borderLight);
        continue;
      }

      if (row <= 7) {
        context.fill(left, row, left + 1, row + 1, borderLight);
        context.fill(right - 1, row, right, row + 1, borderLight);
        if (right - left > 2) {
          context.fill(left + 1, row, right - 1, row + 1, fillColor);
        }
      } else {
        context.fill(left, row, left + 1, row + 1, borderDark);
        context.fill(right - 1, row, right, row + 1, borderDark);
        if (right - left > 2) {
          context.fill(left + 1, row, right - 1, row + 1, fillColor);
        }
      }
    }

    // Gloss cells near the top and a glow line across the seam row are painted over the body
    // before the pattern and button.
    context.fill(5, 2, 11, 3, applyBallState(0x3AFFFFFF, stateDim, alpha));
    context.fill(6, 1, 10, 2, applyBallState(0x58FFFFFF, stateDim, alpha));
    context.fill(7, 3, 9, 4, applyBallState(0x24FFFFFF, stateDim, alpha));
    context.fill(2, 8, 14, 9, seamGlow);

    // Pattern coordinates are relative to the already translated grid, so the offset passed is 0,
    // 0.
    renderBallPattern(context, 0, 0, normalizedBall, patternPrimary, patternSecondary, stateDim, alpha);

    // The button covers cells 6-7 across rows 7-8. It is drawn as a 4-by-4 shadow square, a 2-by-2
    // outer face, one inner cell, and faint glints one cell to each side.
    int buttonLeft = 6;
    int buttonTop = 7;
    context.fill(buttonLeft - 1, buttonTop - 1, buttonLeft + 3, buttonTop + 3, buttonShadow);
    context.fill(buttonLeft, buttonTop, buttonLeft + 2, buttonTop + 2, buttonOuter);
    context.fill(buttonLeft + 1, buttonTop + 1, buttonLeft + 2, buttonTop + 2, buttonInner);
    context.fill(buttonLeft - 2, buttonTop, buttonLeft - 1, buttonTop + 1, applyBallState(0x40FFFFFF, stateDim, alpha));
    context.fill(buttonLeft + 3, buttonTop, buttonLeft + 4, buttonTop + 1, applyBallState(0x40FFFFFF, stateDim, alpha));

    context.pose().popPose();
  }

  /**
   * Draws the bundled icon for the normalised ball name, darkened through the shader colour to 16
   * percent brightness for empty, 50 for fainted and full otherwise, with the given alpha. The
   * shader colour is reset to white afterwards so later drawing is not tinted.
   */
  private static void renderBallTextureIcon(
      GuiGraphics context,
      int x,
      int y,
      int size,
      String ballName,
      float colorShift,
      float alpha) {
    ResourceLocation texture = getBallTextureByName(ballName);
    float tint = colorShift == 0.0f ? 0.16f : colorShift == 0.5f ? 0.50f : 1.0f;

    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.setShaderColor(tint, tint, tint, alpha);
    // Samples the 18-by-18 region at the texture's origin, treating the whole texture as 18 by 18,
    // and stretches it to size by size on screen.
    context.blit(
        texture,
        x,
        y,
        size,
        size,
        0.0f,
        0.0f,
        BALL_TEXTURE_SOURCE_SIZE,
        BALL_TEXTURE_SOURCE_SIZE,
        BALL_TEXTURE_SOURCE_SIZE,
        BALL_TEXTURE_SOURCE_SIZE);
    RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
  }

  /**
   * Returns a texture id for an 8-by-8 ball image, building and registering the image on first
   * request. The cache key is theme, state (empty, fainted or alive) and normalised ball. Any
   * change in theme colours first releases every earlier texture, so stale tints are not reused.
   */
  private static ResourceLocation getGeneratedBallTexture(
      String ballName,
      float colorShift,
      BattleUiThemePalette.Theme theme) {
    String themeKey = buildBallThemeKey(theme);
    if (!themeKey.equals(generatedBallThemeKey)) {
      clearGeneratedBallTextures();
      generatedBallThemeKey = themeKey;
    }

    String stateKey = colorShift == 0.0f ? "empty" : colorShift == 0.5f ? "fainted" : "alive";
    String normalizedBall = normalizeBallName(ballName);
    String cacheKey = themeKey + "|" + stateKey + "|" + normalizedBall;
    ResourceLocation cached = GENERATED_BALL_TEXTURES.get(cacheKey);
    if (cached != null) {
      return cached;
    }

    // The id path is the hex hash of the cache key, so a key hashing to 255 yields
    // generated/team_ball/ff.
    ResourceLocation textureId =
        ResourceLocation.fromNamespaceAndPath(
            "cobblemon-battle-extras",
            "generated/team_ball/" + Integer.toHexString(cacheKey.hashCode()));
    DynamicTexture texture =
        new DynamicTexture(createTinyBallImage(normalizedBall, colorShift, theme));
    // Filtering is turned off so the tiny pixel image stays sharp when scaled.
    texture.setFilter(false, false);
    // The texture is registered under the id and also kept in GENERATED_BALL_DYNAMIC_TEXTURES,
    // which clearGeneratedBallTextures uses to release and close it.
    Minecraft.getInstance().getTextureManager().register(textureId, texture);
    GENERATED_BALL_TEXTURES.put(cacheKey, textureId);
    GENERATED_BALL_DYNAMIC_TEXTURES.put(textureId, texture);
    return textureId;
  }

  /**
   * Releases each generated id from the texture manager and closes its texture, then empties both
   * maps so ids and textures stay in step.
   */
  private static void clearGeneratedBallTextures() {
    Minecraft mc = Minecraft.getInstance();
    for (Map.Entry<ResourceLocation, DynamicTexture> entry : GENERATED_BALL_DYNAMIC_TEXTURES.entrySet()) {
      mc.getTextureManager().release(entry.getKey());
      entry.getValue().close();
    }
    GENERATED_BALL_DYNAMIC_TEXTURES.clear();
    GENERATED_BALL_TEXTURES.clear();
  }

  /**
   * Builds the key from the seven theme colours that createTinyBallImage and tintBallStyleForTheme
   * read, written in hex, so any change to them forces new images.
   */
  private static String buildBallThemeKey(BattleUiThemePalette.Theme theme) {
    return Integer.toHexString(theme.borderColor())
        + "|"
        + Integer.toHexString(theme.borderHighlight())
        + "|"
        + Integer.toHexString(theme.headerBgLight())
        + "|"
        + Integer.toHexString(theme.headerBg())
        + "|"
        + Integer.toHexString(theme.headerAccent())
        + "|"
        + Integer.toHexString(theme.headerText())
        + "|"
        + Integer.toHexString(theme.panelBgGradient());
  }

  /**
   * Paints the 8-by-8 ball into a new image using the same row layout as renderTinyBallIcon, but
   * at full alpha and with a seam glow and button shadow added.
   */
  private static NativeImage createTinyBallImage(
      String ballName,
      float colorShift,
      BattleUiThemePalette.Theme theme) {
    // Created with zero-filled memory, so cells that are not painted stay fully transparent.
    NativeImage image = new NativeImage(8, 8, true);
    BallRenderStyle style = tintBallStyleForTheme(BallRenderStyle.forBall(ballName), theme);
    float stateDim = colorShift == 0.0f ? 0.18f : colorShift == 0.5f ? 0.56f : 1.0f;

    int borderLight = applyBallState(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.14f), stateDim, 1.0f);
    int borderDark = applyBallState(blend(theme.borderColor(), 0xFF05070B, 0.35f), stateDim, 1.0f);
    int topBase = applyBallState(style.topBase(), stateDim, 1.0f);
    int topShade = applyBallState(style.topShade(), stateDim, 1.0f);
    int topHighlight = applyBallState(style.topHighlight(), stateDim, 1.0f);
    int bottomBase = applyBallState(blend(0xFFF2F3F6, theme.headerText(), 0.06f), stateDim, 1.0f);
    int bottomShade = applyBallState(blend(0xFFC8CCD6, theme.panelBgGradient(), 0.12f), stateDim, 1.0f);
    int seam = applyBallState(0xFF121419, stateDim, 1.0f);
    int buttonOuter = applyBallState(0xFFD0D6E0, stateDim, 1.0f);
    int buttonInner = applyBallState(0xFFFFFFFF, stateDim, 1.0f);
    int buttonShadow = applyBallState(0xFF7A818D, stateDim, 1.0f);
    int patternPrimary = applyBallState(style.patternPrimary(), stateDim, 1.0f);
    int patternSecondary = applyBallState(style.patternSecondary(), stateDim, 1.0f);
    int seamGlow = applyBallState(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.24f), stateDim, 0.72f);

    // Row spans and bands for the 8-row grid. Row 0 is outline only, rows 1-3 have light edges and
    // rows 4-7 dark edges. Fills are the highlight, the top colour for rows 1-2, the shade at 3,
    // the seam at 4, the light lower colour at 5-6 and the lower shade at 7.
    int[] leftEdges = {2, 1, 0, 0, 0, 0, 1, 1};
    int[] rightEdges = {6, 7, 8, 8, 8, 8, 7, 7};
    for (int row = 0; row < 8; row++) {
      int left = leftEdges[row];
      int right = rightEdges[row];
      int fillColor;

      if (row == 0) {
        fillColor = topHighlight;
      } else if (row <= 2) {
        fillColor = topBase;
      } else if (row == 3) {
        fillColor = topShade;
      } else if (row == 4) {
        fillColor = seam;
      } else if (row <= 6) {
        fillColor = bottomBase;
      } else {
        fillColor = bottomShade;
      }

      if (row == 0) {
        fillImageRect(image, left, row, right, row + 1, borderLight);
        continue;
      }

      int edgeColor = row <= 3 ? borderLight : borderDark;
      fillImageRect(image, left, row, left + 1, row + 1, edgeColor);
      fillImageRect(image, right - 1, row, right, row + 1, edgeColor);
      if (right - left > 2) {
        fillImageRect(image, left + 1, row, right - 1, row + 1, fillColor);
      }
    }

    fillImageRect(image, 2, 1, 6, 2, applyBallState(0x44FFFFFF, stateDim, 1.0f));
    fillImageRect(image, 3, 2, 5, 3, applyBallState(0x28FFFFFF, stateDim, 1.0f));
    fillImageRect(image, 1, 4, 7, 5, seamGlow);
    renderTinyBallPattern(image, ballName, patternPrimary, patternSecondary);

    // The button is painted after the pattern so it covers the pattern and seam at the centre.
    fillImageRect(image, 2, 3, 6, 7, buttonShadow);
    fillImageRect(image, 3, 4, 5, 6, buttonOuter);
    fillImageRect(image, 4, 4, 5, 5, buttonInner);
    fillImageRect(image, 2, 4, 3, 5, applyBallState(0x35FFFFFF, stateDim, 1.0f));
    fillImageRect(image, 5, 4, 6, 5, applyBallState(0x1F000000, stateDim, 1.0f));
    return image;
  }

  /**
   * Takes right and bottom as exclusive bounds, like GuiGraphics.fill, and converts them to width
   * and height. NativeImage.fillRect writes pixels without blending, so a zero-alpha colour would
   * erase what is below. Such fills, and empty rectangles, are therefore skipped.
   */
  private static void fillImageRect(
      NativeImage image,
      int left,
      int top,
      int right,
      int bottom,
      int color) {
    if (((color >>> 24) & 0xFF) == 0 || right <= left || bottom <= top) {
      return;
    }
    image.fillRect(left, top, right - left, bottom - top, color);
  }

  /**
   * Draws the 8-by-8 ball straight to the screen at (x, y) with GuiGraphics.fill. It uses the same
   * bands and spans as createTinyBallImage, but applies the caller's alpha and has no seam glow or
   * button shadow.
   */
  private static void renderTinyBallIcon(
      GuiGraphics context,
      int x,
      int y,
      int size,
      String ballName,
      float colorShift,
      float alpha,
      BattleUiThemePalette.Theme theme) {
    String normalizedBall = normalizeBallName(ballName);
    BallRenderStyle baseStyle = BallRenderStyle.forBall(normalizedBall);
    BallRenderStyle style =
        normalizedBall.contains("beast") ? baseStyle : tintBallStyleForTheme(baseStyle, theme);
    float stateDim = colorShift == 0.0f ? 0.18f : colorShift == 0.5f ? 0.56f : 1.0f;

    int borderLight = applyBallState(blend(theme.borderHighlight(), 0xFFFFFFFF, 0.14f), stateDim, alpha);
    int borderDark = applyBallState(blend(theme.borderColor(), 0xFF05070B, 0.35f), stateDim, alpha);
    int topBase = applyBallState(style.topBase(), stateDim, alpha);
    int topShade = applyBallState(style.topShade(), stateDim, alpha);
    int topHighlight = applyBallState(style.topHighlight(), stateDim, alpha);
    int bottomBase = applyBallState(blend(0xFFF2F3F6, theme.headerText(), 0.06f), stateDim, alpha);
    int bottomShade = applyBallState(blend(0xFFC8CCD6, theme.panelBgGradient(), 0.12f), stateDim, alpha);
    int seam = applyBallState(0xFF121419, stateDim, alpha);
    int buttonOuter = applyBallState(0xFFD0D6E0, stateDim, alpha);
    int buttonInner = applyBallState(0xFFFFFFFF, stateDim, alpha);
    int patternPrimary = applyBallState(style.patternPrimary(), stateDim, alpha);
    int patternSecondary = applyBallState(style.patternSecondary(), stateDim, alpha);

    int[] leftEdges = {2, 1, 0, 0, 0, 0, 1, 1};
    int[] rightEdges = {6, 7, 8, 8, 8, 8, 7, 7};
    for (int row = 0; row < 8; row++) {
      int left = leftEdges[row];
      int right = rightEdges[row];
      int fillColor;

      if (row == 0) {
        fillColor = topHighlight;
      } else if (row <= 2) {
        fillColor = topBase;
      } else if (row == 3) {
        fillColor = topShade;
      } else if (row == 4) {
        fillColor = seam;
      } else if (row <= 6) {
        fillColor = bottomBase;
      } else {
        fillColor = bottomShade;
      }

      if (row == 0) {
        context.fill(x + left, y + row, x + right, y + row + 1, borderLight);
        continue;
      }

      // Edges are light down to the shade row and dark from the seam row down.
      int edgeColor = row <= 3 ? borderLight : borderDark;
      context.fill(x + left, y + row, x + left + 1, y + row + 1, edgeColor);
      context.fill(x + right - 1, y + row, x + right, y + row + 1, edgeColor);
      if (right - left > 2) {
        context.fill(x + left + 1, y + row, x + right - 1, y + row + 1, fillColor);
      }
    }

    context.fill(x + 2, y + 1, x + 6, y + 2, applyBallState(0x44FFFFFF, stateDim, alpha));
    context.fill(x + 3, y + 2, x + 5, y + 3, applyBallState(0x28FFFFFF, stateDim, alpha));
    renderTinyBallPattern(context, x, y, normalizedBall, patternPrimary, patternSecondary);

    context.fill(x + 3, y + 4, x + 5, y + 6, buttonOuter);
    context.fill(x + 4, y + 4, x + 5, y + 5, buttonInner);
    context.fill(x + 2, y + 4, x + 3, y + 5, applyBallState(0x35FFFFFF, stateDim, alpha));
    context.fill(x + 5, y + 4, x + 6, y + 5, applyBallState(0x1F000000, stateDim, alpha));
  }

  /**
   * Adds ball-specific marks to the top half of an 8-by-8 image. Names are tested by substring in
   * a fixed order and the first match wins, so a name containing two keys takes the earlier
   * branch. Plain poke balls get no marks, and unknown names get a stripe with a centre mark.
   */
  private static void renderTinyBallPattern(
      NativeImage image,
      String ballName,
      int primary,
      int secondary) {
    if (ballName.contains("poke_ball")) {
      return;
    }

    if (ballName.contains("great")) {
      fillImageRect(image, 1, 1, 3, 3, primary);
      fillImageRect(image, 5, 1, 7, 3, primary);
      fillImageRect(image, 3, 1, 5, 2, secondary);
      return;
    }

    if (ballName.contains("ultra")) {
      fillImageRect(image, 1, 1, 3, 4, primary);
      fillImageRect(image, 5, 1, 7, 4, primary);
      fillImageRect(image, 3, 1, 5, 3, secondary);
      return;
    }

    if (ballName.contains("master")) {
      fillImageRect(image, 1, 1, 3, 3, primary);
      fillImageRect(image, 5, 1, 7, 3, primary);
      fillImageRect(image, 3, 1, 5, 2, secondary);
      return;
    }

    if (ballName.contains("luxury")) {
      fillImageRect(image, 2, 1, 6, 2, primary);
      fillImageRect(image, 3, 2, 5, 4, primary);
      fillImageRect(image, 2, 3, 3, 4, secondary);
      fillImageRect(image, 5, 3, 6, 4, secondary);
      return;
    }

    if (ballName.contains("premier")) {
      fillImageRect(image, 2, 1, 6, 2, primary);
      fillImageRect(image, 3, 2, 5, 3, primary);
      return;
    }

    if (ballName.contains("heal") || ballName.contains("love")) {
      fillImageRect(image, 2, 1, 3, 3, primary);
      fillImageRect(image, 5, 1, 6, 3, primary);
      fillImageRect(image, 3, 2, 5, 3, secondary);
      return;
    }

    if (ballName.contains("dream")) {
      fillImageRect(image, 2, 1, 6, 2, primary);
      fillImageRect(image, 3, 2, 5, 3, secondary);
      fillImageRect(image, 2, 2, 3, 4, secondary);
      fillImageRect(image, 5, 2, 6, 4, secondary);
      return;
    }

    if (ballName.contains("quick") || ballName.contains("level")) {
      fillImageRect(image, 1, 1, 3, 3, primary);
      fillImageRect(image, 5, 1, 7, 3, primary);
      fillImageRect(image, 3, 2, 5, 3, secondary);
      return;
    }

    if (ballName.contains("timer") || ballName.contains("repeat")) {
      fillImageRect(image, 1, 1, 7, 2, primary);
      fillImageRect(image, 3, 2, 5, 4, secondary);
      return;
    }

    if (ballName.contains("dive") || ballName.contains("lure")) {
      fillImageRect(image, 1, 1, 7, 2, primary);
      fillImageRect(image, 2, 2, 6, 3, secondary);
      return;
    }

    if (ballName.contains("friend") || ballName.contains("cherish")) {
      fillImageRect(image, 1, 1, 7, 2, primary);
      fillImageRect(image, 3, 2, 5, 3, secondary);
      return;
    }

    if (ballName.contains("beast")) {
      fillImageRect(image, 2, 1, 3, 3, secondary);
      fillImageRect(image, 5, 1, 6, 3, secondary);
      fillImageRect(image, 3, 1, 5, 2, primary);
      fillImageRect(image, 3, 2, 5, 3, primary);
      fillImageRect(image, 3, 3, 5, 4, secondary);
      return;
    }

    if (ballName.contains("moon")
        || ballName.contains("net")
        || ballName.contains("dusk")
        || ballName.contains("ancient")
        || ballName.contains("heavy")
        || ballName.contains("sport")
        || ballName.contains("nest")
        || ballName.contains("safari")
        || ballName.contains("park")
        || ballName.contains("fast")) {
      fillImageRect(image, 1, 1, 7, 2, primary);
      fillImageRect(image, 3, 2, 5, 4, secondary);
      return;
    }

    fillImageRect(image, 1, 1, 7, 2, primary);
    fillImageRect(image, 3, 2, 5, 3, secondary);
  }

  /**
   * Screen version of the tiny pattern, with the same cells and order of checks as the image
   * version, offset by (x, y).
   */
  private static void renderTinyBallPattern(
      GuiGraphics context,
      int x,
      int y,
      String ballName,
      int primary,
      int secondary) {
    if (ballName.contains("poke_ball")) {
      return;
    }

    if (ballName.contains("great")) {
      context.fill(x + 1, y + 1, x + 3, y + 3, primary);
      context.fill(x + 5, y + 1, x + 7, y + 3, primary);
      context.fill(x + 3, y + 1, x + 5, y + 2, secondary);
      return;
    }

    if (ballName.contains("ultra")) {
      context.fill(x + 1, y + 1, x + 3, y + 4, primary);
      context.fill(x + 5, y + 1, x + 7, y + 4, primary);
      context.fill(x + 3, y + 1, x + 5, y + 3, secondary);
      return;
    }

    if (ballName.contains("master")) {
      context.fill(x + 1, y + 1, x + 3, y + 3, primary);
      context.fill(x + 5, y + 1, x + 7, y + 3, primary);
      context.fill(x + 3, y + 1, x + 5, y + 2, secondary);
      return;
    }

    if (ballName.contains("luxury")) {
      context.fill(x + 2, y + 1, x + 6, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 4, primary);
      context.fill(x + 2, y + 3, x + 3, y + 4, secondary);
      context.fill(x + 5, y + 3, x + 6, y + 4, secondary);
      return;
    }

    if (ballName.contains("premier")) {
      context.fill(x + 2, y + 1, x + 6, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, primary);
      return;
    }

    if (ballName.contains("heal") || ballName.contains("love")) {
      context.fill(x + 2, y + 1, x + 3, y + 3, primary);
      context.fill(x + 5, y + 1, x + 6, y + 3, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, secondary);
      return;
    }

    if (ballName.contains("dream")) {
      context.fill(x + 2, y + 1, x + 6, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, secondary);
      context.fill(x + 2, y + 2, x + 3, y + 4, secondary);
      context.fill(x + 5, y + 2, x + 6, y + 4, secondary);
      return;
    }

    if (ballName.contains("quick") || ballName.contains("level")) {
      context.fill(x + 1, y + 1, x + 3, y + 3, primary);
      context.fill(x + 5, y + 1, x + 7, y + 3, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, secondary);
      return;
    }

    if (ballName.contains("timer") || ballName.contains("repeat")) {
      context.fill(x + 1, y + 1, x + 7, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 4, secondary);
      return;
    }

    if (ballName.contains("dive") || ballName.contains("lure")) {
      context.fill(x + 1, y + 1, x + 7, y + 2, primary);
      context.fill(x + 2, y + 2, x + 6, y + 3, secondary);
      return;
    }

    if (ballName.contains("friend") || ballName.contains("cherish")) {
      context.fill(x + 1, y + 1, x + 7, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, secondary);
      return;
    }

    if (ballName.contains("beast")) {
      context.fill(x + 2, y + 1, x + 3, y + 3, secondary);
      context.fill(x + 5, y + 1, x + 6, y + 3, secondary);
      context.fill(x + 3, y + 1, x + 5, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 3, primary);
      context.fill(x + 3, y + 3, x + 5, y + 4, secondary);
      return;
    }

    if (ballName.contains("moon")
        || ballName.contains("net")
        || ballName.contains("dusk")
        || ballName.contains("ancient")
        || ballName.contains("heavy")
        || ballName.contains("sport")
        || ballName.contains("nest")
        || ballName.contains("safari")
        || ballName.contains("park")
        || ballName.contains("fast")) {
      context.fill(x + 1, y + 1, x + 7, y + 2, primary);
      context.fill(x + 3, y + 2, x + 5, y + 4, secondary);
      return;
    }

    context.fill(x + 1, y + 1, x + 7, y + 2, primary);
    context.fill(x + 3, y + 2, x + 5, y + 3, secondary);
  }

  /**
   * Adds ball-specific marks on the 16-by-16 grid, with its own shapes per ball and the same
   * first-match substring order. stateDim and alpha are needed only for the few fixed colours
   * drawn here, which must dim the same way as the style colours passed in.
   */
  private static void renderBallPattern(
      GuiGraphics context,
      int x,
      int y,
      String ballName,
      int primary,
      int secondary,
      float stateDim,
      float alpha) {
    if (ballName.contains("poke_ball")) {
      return;
    }

    if (ballName.contains("great")) {
      fillLocal(context, x, y, 2, 3, 5, 7, primary);
      fillLocal(context, x, y, 11, 3, 14, 7, primary);
      fillLocal(context, x, y, 6, 4, 10, 6, secondary);
      return;
    }

    if (ballName.contains("ultra")) {
      fillLocal(context, x, y, 2, 2, 4, 8, primary);
      fillLocal(context, x, y, 12, 2, 14, 8, primary);
      fillLocal(context, x, y, 4, 3, 12, 5, primary);
      fillLocal(context, x, y, 7, 5, 9, 7, secondary);
      return;
    }

    if (ballName.contains("master")) {
      fillLocal(context, x, y, 3, 2, 6, 6, primary);
      fillLocal(context, x, y, 10, 2, 13, 6, primary);
      fillLocal(context, x, y, 6, 3, 10, 5, secondary);
      fillLocal(context, x, y, 7, 2, 9, 3, secondary);
      return;
    }

    if (ballName.contains("luxury")) {
      fillLocal(context, x, y, 4, 2, 12, 3, primary);
      fillLocal(context, x, y, 7, 2, 9, 8, primary);
      fillLocal(context, x, y, 5, 4, 7, 6, secondary);
      fillLocal(context, x, y, 9, 4, 11, 6, secondary);
      return;
    }

    if (ballName.contains("premier")) {
      fillLocal(context, x, y, 4, 2, 12, 4, primary);
      fillLocal(context, x, y, 7, 4, 9, 6, primary);
      return;
    }

    if (ballName.contains("heal")) {
      fillLocal(context, x, y, 4, 2, 6, 4, primary);
      fillLocal(context, x, y, 10, 2, 12, 4, primary);
      fillLocal(context, x, y, 6, 3, 10, 5, secondary);
      fillLocal(context, x, y, 7, 2, 9, 3, secondary);
      return;
    }

    if (ballName.contains("love")) {
      fillLocal(context, x, y, 5, 2, 7, 4, primary);
      fillLocal(context, x, y, 9, 2, 11, 4, primary);
      fillLocal(context, x, y, 6, 4, 10, 6, secondary);
      return;
    }

    if (ballName.contains("dream")) {
      fillLocal(context, x, y, 4, 2, 12, 4, primary);
      fillLocal(context, x, y, 6, 4, 10, 6, secondary);
      fillLocal(context, x, y, 5, 3, 6, 5, secondary);
      fillLocal(context, x, y, 10, 3, 11, 5, secondary);
      return;
    }

    if (ballName.contains("dive")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 5, 4, 11, 5, secondary);
      fillLocal(context, x, y, 6, 5, 10, 6, secondary);
      return;
    }

    if (ballName.contains("quick")) {
      fillLocal(context, x, y, 2, 2, 6, 4, primary);
      fillLocal(context, x, y, 10, 2, 14, 4, primary);
      fillLocal(context, x, y, 6, 3, 10, 5, secondary);
      fillLocal(context, x, y, 5, 5, 11, 6, secondary);
      return;
    }

    if (ballName.contains("timer")) {
      fillLocal(context, x, y, 3, 2, 13, 3, primary);
      fillLocal(context, x, y, 6, 2, 10, 6, secondary);
      fillLocal(context, x, y, 7, 3, 9, 5, primary);
      return;
    }

    if (ballName.contains("repeat")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 4, 4, 12, 5, secondary);
      fillLocal(context, x, y, 6, 5, 10, 6, secondary);
      return;
    }

    if (ballName.contains("level")) {
      fillLocal(context, x, y, 2, 2, 6, 4, primary);
      fillLocal(context, x, y, 10, 2, 14, 4, primary);
      fillLocal(context, x, y, 6, 2, 10, 6, secondary);
      return;
    }

    if (ballName.contains("fast")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 6, 4, 10, 5, secondary);
      fillLocal(context, x, y, 4, 5, 6, 6, secondary);
      fillLocal(context, x, y, 10, 5, 12, 6, secondary);
      return;
    }

    if (ballName.contains("friend")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 7, 3, 9, 5, secondary);
      return;
    }

    if (ballName.contains("moon")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 5, 3, 7, 6, secondary);
      fillLocal(context, x, y, 6, 3, 8, 6, applyBallState(0x00000000, stateDim, alpha));
      return;
    }

    if (ballName.contains("net")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 4, 2, 5, 7, secondary);
      fillLocal(context, x, y, 7, 2, 8, 7, secondary);
      fillLocal(context, x, y, 10, 2, 11, 7, secondary);
      return;
    }

    if (ballName.contains("dusk")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 4, 4, 7, 7, secondary);
      fillLocal(context, x, y, 9, 4, 12, 7, secondary);
      return;
    }

    if (ballName.contains("lure")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 5, 4, 11, 5, secondary);
      fillLocal(context, x, y, 7, 2, 9, 7, secondary);
      return;
    }

    if (ballName.contains("beast")) {
      fillLocal(context, x, y, 3, 2, 5, 6, secondary);
      fillLocal(context, x, y, 11, 2, 13, 6, secondary);
      fillLocal(context, x, y, 5, 2, 11, 4, primary);
      fillLocal(context, x, y, 6, 4, 10, 5, secondary);
      fillLocal(context, x, y, 7, 5, 9, 6, primary);
      // Fixed dark accents for the beast pattern go through applyBallState so they fade with the
      // rest of the icon in the empty and fainted states.
      fillLocal(context, x, y, 5, 4, 6, 6, applyBallState(0xFF0E1218, stateDim, alpha));
      fillLocal(context, x, y, 10, 4, 11, 6, applyBallState(0xFF0E1218, stateDim, alpha));
      return;
    }

    if (ballName.contains("cherish")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 6, 4, 10, 5, secondary);
      return;
    }

    if (ballName.contains("nest") || ballName.contains("safari") || ballName.contains("park")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 4, 4, 6, 6, secondary);
      fillLocal(context, x, y, 10, 4, 12, 6, secondary);
      return;
    }

    if (ballName.contains("sport")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 5, 4, 11, 5, secondary);
      return;
    }

    if (ballName.contains("heavy")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 5, 4, 11, 6, secondary);
      return;
    }

    if (ballName.contains("ancient")) {
      fillLocal(context, x, y, 3, 2, 13, 4, primary);
      fillLocal(context, x, y, 6, 3, 10, 5, secondary);
      fillLocal(context, x, y, 7, 2, 9, 7, secondary);
      return;
    }

    fillLocal(context, x, y, 3, 2, 13, 4, primary);
    fillLocal(context, x, y, 6, 4, 10, 5, secondary);
  }

  /**
   * Offsets a rectangle given in local cells by (x, y) and skips colours whose alpha is zero.
   */
  private static void fillLocal(
      GuiGraphics context,
      int x,
      int y,
      int left,
      int top,
      int right,
      int bottom,
      int color) {
    if (((color >>> 24) & 0xFF) == 0) {
      return;
    }
    context.fill(x + left, y + top, x + right, y + bottom, color);
  }

  /**
   * Darkens a colour by blending from the fixed near-black toward it by stateDim, then scales the
   * alpha. At stateDim 1.0 the colour is unchanged before alpha scaling. Alpha is blended too, so
   * a translucent colour becomes more opaque when dimmed: alpha 0x3A at 0.18 becomes round(255 -
   * 197 * 0.18) = 220.
   */
  private static int applyBallState(int color, float stateDim, float alpha) {
    int shaded = blend(0xFF0A0C10, color, stateDim);
    return withScaledAlpha(shaded, alpha);
  }

  /**
   * Interpolates each ARGB channel linearly from colorA to colorB, with t clamped to 0..1 and each
   * channel rounded. Blending 0xFF000000 toward 0xFFFFFFFF at 0.5 gives 127.5 per channel, rounded
   * to 128, so the result is 0xFF808080.
   */
  private static int blend(int colorA, int colorB, float t) {
    float clamped = Math.max(0.0f, Math.min(1.0f, t));
    int aA = (colorA >>> 24) & 0xFF;
    int rA = (colorA >>> 16) & 0xFF;
    int gA = (colorA >>> 8) & 0xFF;
    int bA = colorA & 0xFF;
    int aB = (colorB >>> 24) & 0xFF;
    int rB = (colorB >>> 16) & 0xFF;
    int gB = (colorB >>> 8) & 0xFF;
    int bB = colorB & 0xFF;
    int a = Math.round(aA + (aB - aA) * clamped);
    int r = Math.round(rA + (rB - rA) * clamped);
    int g = Math.round(gA + (gB - gA) * clamped);
    int b = Math.round(bA + (bB - bA) * clamped);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /**
   * Multiplies only the alpha byte by a factor clamped to 0..1 and keeps RGB. Alpha 255 at 0.5
   * becomes round(127.5) = 128.
   */
  private static int withScaledAlpha(int color, float alphaScale) {
    float clamped = Math.max(0.0f, Math.min(1.0f, alphaScale));
    int alpha = (color >>> 24) & 0xFF;
    int scaledAlpha = Math.round(alpha * clamped);
    return (scaledAlpha << 24) | (color & 0x00FFFFFF);
  }

  /**
   * Returns a new style nudged toward theme colours by small fixed amounts, 5 to 14 percent per
   * field, so each ball keeps its own colours while matching the palette.
   */
  private static BallRenderStyle tintBallStyleForTheme(
      BallRenderStyle style,
      BattleUiThemePalette.Theme theme) {
    return new BallRenderStyle(
        blend(style.topBase(), theme.headerBgLight(), 0.10f),
        blend(style.topShade(), theme.headerBg(), 0.12f),
        blend(style.topHighlight(), theme.borderHighlight(), 0.14f),
        blend(style.patternPrimary(), theme.headerAccent(), 0.08f),
        blend(style.patternSecondary(), theme.headerText(), 0.05f));
  }

  /** Per-ball colour set for the procedurally drawn icons. */
  private record BallRenderStyle(
      int topBase,
      int topShade,
      int topHighlight,
      int patternPrimary,
      int patternSecondary) {
    /**
     * Picks colours by substring in a fixed order, and the first match wins. Any name matching no
     * key gets the plain ball colours with zero pattern colours.
     */
    private static BallRenderStyle forBall(String ballName) {
      if (ballName.contains("ultra")) {
        return new BallRenderStyle(-15066079, -15921389, -12367790, -1919934, -729982);
      }
      if (ballName.contains("great")) {
        return new BallRenderStyle(-13211695, -14202215, -9529872, -1876132, -659984);
      }
      if (ballName.contains("master")) {
        return new BallRenderStyle(-8693043, -10599769, -5139984, -2069802, -529923);
      }
      if (ballName.contains("luxury")) {
        return new BallRenderStyle(-15460838, -16250611, -12170668, -2840246, -466277);
      }
      if (ballName.contains("premier")) {
        return new BallRenderStyle(-789258, -2630944, -1, -2597273, -592136);
      }
      if (ballName.contains("heal")) {
        return new BallRenderStyle(-2057524, -4230487, -668956, -592905, -1);
      }
      if (ballName.contains("love")) {
        return new BallRenderStyle(-1464375, -3574105, -536091, -1738064, -1);
      }
      if (ballName.contains("dream")) {
        return new BallRenderStyle(-2449185, -5543242, -995083, -531461, -7706433);
      }
      if (ballName.contains("dive")) {
        return new BallRenderStyle(-13663544, -14656875, -8666380, -2493697, -8988684);
      }
      if (ballName.contains("quick")) {
        return new BallRenderStyle(-13339177, -14462822, -9066506, -733100, -463459);
      }
      if (ballName.contains("timer")) {
        return new BallRenderStyle(-986379, -2762014, -1, -2729129, -14868442);
      }
      if (ballName.contains("repeat")) {
        return new BallRenderStyle(-1920953, -4096463, -665211, -2663857, -596305);
      }
      if (ballName.contains("level")) {
        return new BallRenderStyle(-1984934, -4618188, -730737, -14342098, -2531499);
      }
      if (ballName.contains("fast")) {
        return new BallRenderStyle(-998821, -3765199, -532831, -2270129, -859994);
      }
      if (ballName.contains("friend")) {
        return new BallRenderStyle(-10967732, -12748236, -6892404, -2601646, -722960);
      }
      if (ballName.contains("moon")) {
        return new BallRenderStyle(-12100458, -13681044, -7626532, -1652374, -3418625);
      }
      if (ballName.contains("net")) {
        return new BallRenderStyle(-11822933, -13735047, -7416090, -14404283, -2559754);
      }
      if (ballName.contains("dusk")) {
        return new BallRenderStyle(-10586559, -12364243, -7097491, -15065574, -3546979);
      }
      if (ballName.contains("lure")) {
        return new BallRenderStyle(-11694634, -13673317, -7552522, -2736566, -985089);
      }
      if (ballName.contains("beast")) {
        return new BallRenderStyle(-14801101, -15854564, -10785662, -797878, -11818753);
      }
      if (ballName.contains("cherish")) {
        return new BallRenderStyle(-3851190, -7657935, -1409142, -929684, -1);
      }
      if (ballName.contains("nest")) {
        return new BallRenderStyle(-7688618, -9928131, -3612517, -1589401, -855856);
      }
      if (ballName.contains("safari") || ballName.contains("park")) {
        return new BallRenderStyle(-8417979, -10788048, -4601478, -2637718, -791605);
      }
      if (ballName.contains("sport")) {
        return new BallRenderStyle(-4758464, -7649234, -1925769, -792365, -2794932);
      }
      if (ballName.contains("heavy")) {
        return new BallRenderStyle(-9209210, -11511967, -5787717, -14868699, -1643275);
      }
      if (ballName.contains("ancient")) {
        return new BallRenderStyle(-7375791, -10071754, -3890052, -1650268, -10860747);
      }
      // Plain poke ball: no pattern
      return new BallRenderStyle(-2731688, -6344134, -1010278, 0, 0);
    }
  }

  /**
   * Lower-cases the name, then strips everything through the last slash, then through the last
   * colon, then a .png suffix. textures/icons/balls/ultra_ball.png becomes ultra_ball, and
   * Cobblemon:Great_Ball becomes great_ball. Null or blank input yields poke_ball.
   */
  private static String normalizeBallName(String ballName) {
    if (ballName == null || ballName.isBlank()) {
      return "poke_ball";
    }
    String normalized = ballName.toLowerCase();
    int slash = normalized.lastIndexOf('/');
    // A separator at the very end is kept, since cutting there would leave an empty name.
    if (slash >= 0 && slash + 1 < normalized.length()) {
      normalized = normalized.substring(slash + 1);
    }
    int namespace = normalized.lastIndexOf(':');
    if (namespace >= 0 && namespace + 1 < normalized.length()) {
      normalized = normalized.substring(namespace + 1);
    }
    if (normalized.endsWith(".png")) {
      normalized = normalized.substring(0, normalized.length() - 4);
    }
    return normalized;
  }

  /**
   * Finds the Pokémon's position in the actor's reflectively read list by UUID, and null entries
   * still count toward the index. Returns null when the target has no UUID, no entry matches, or
   * reflection fails.
   */
  private static Integer findTeamSlotIndex(Object actor, Object battlePokemon) {
    if (actor == null || battlePokemon == null) {
      return null;
    }

    UUID targetUuid = getPokemonUuid(battlePokemon);
    if (targetUuid == null) {
      return null;
    }

    try {
      Object pokemonList = invokeNoArg(actor, "getPokemon");
      if (pokemonList instanceof Iterable<?> iterable) {
        int idx = 0;
        for (Object pokemon : iterable) {
          if (pokemon != null) {
            UUID pokemonUuid = getPokemonUuid(pokemon);
            if (targetUuid.equals(pokemonUuid)) {
              return idx;
            }
          }
          idx++;
        }
      }
    } catch (Exception ignored) {
    }

    return null;
  }

  /**
   * Fallback match against server team data, used when the UUID lookup gives nothing. A slot needs
   * the same normalised species. When both the active Pokémon and the slot have a form, the forms
   * must also match, and the score rises from 1 to 3. The best unrevealed slot is preferred, then
   * the best slot in any state, and ties keep the lower index.
   */
  private static Integer findTeamSlotByActiveSpecies(UUID actorUuid, Object battlePokemon) {
    String activeSpecies = extractNormalizedSpeciesId(battlePokemon);
    if (activeSpecies == null || activeSpecies.isBlank()) {
      return null;
    }

    String activeForm = extractNormalizedFormId(battlePokemon);
    Integer bestUnrevealed = null;
    int bestUnrevealedScore = Integer.MIN_VALUE;
    Integer bestAny = null;
    int bestAnyScore = Integer.MIN_VALUE;

    for (int i = 0; i < 6; i++) {
      String slotSpecies = TeamBallClientData.getSpeciesName(actorUuid, i);
      if (slotSpecies == null || slotSpecies.isBlank()) {
        continue;
      }
      if (!activeSpecies.equals(extractNormalizedSpeciesId(slotSpecies))) {
        continue;
      }

      int score = 1;
      if (activeForm != null && !activeForm.isBlank()) {
        String slotForm = extractNormalizedSpeciesId(TeamBallClientData.getFormName(actorUuid, i));
        if (slotForm != null && !slotForm.isBlank()) {
          if (!activeForm.equals(slotForm)) {
            continue;
          }
          score += 2;
        }
      }

      // Two slots with the same species and no forms, where slot 1 is already revealed and slot 4
      // is not, return 4. A second copy on the field therefore marks a new ball instead of the
      // same one again.
      if (!TeamBallClientData.isRevealed(actorUuid, i) && score > bestUnrevealedScore) {
        bestUnrevealed = i;
        bestUnrevealedScore = score;
      }
      if (score > bestAnyScore) {
        bestAny = i;
        bestAnyScore = score;
      }
    }

    return bestUnrevealed != null ? bestUnrevealed : bestAny;
  }

  /**
   * Reads getSpecies reflectively and normalises, in order of preference, its showdownId, its
   * getName result or its string form. A failure in one attempt moves on to the next, and a null
   * species or an outer failure gives null.
   */
  private static String extractNormalizedSpeciesId(Object battlePokemon) {
    if (battlePokemon == null) {
      return null;
    }

    try {
      Object speciesObj = invokeNoArg(battlePokemon, "getSpecies");
      if (speciesObj == null) {
        return null;
      }

      try {
        Object idObj = invokeNoArg(speciesObj, "showdownId");
        if (idObj != null) {
          return extractNormalizedSpeciesId(idObj.toString());
        }
      } catch (Exception ignored) {
      }

      try {
        Object nameObj = invokeNoArg(speciesObj, "getName");
        if (nameObj != null) {
          return extractNormalizedSpeciesId(nameObj.toString());
        }
      } catch (Exception ignored) {
      }

      return extractNormalizedSpeciesId(speciesObj.toString());
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Uses the same fallback chain as the species reader, applied to getForm, with the same string
   * normalisation.
   */
  private static String extractNormalizedFormId(Object battlePokemon) {
    if (battlePokemon == null) {
      return null;
    }

    try {
      Object formObj = invokeNoArg(battlePokemon, "getForm");
      if (formObj == null) {
        return null;
      }

      try {
        Object idObj = invokeNoArg(formObj, "showdownId");
        if (idObj != null) {
          return extractNormalizedSpeciesId(idObj.toString());
        }
      } catch (Exception ignored) {
      }

      try {
        Object nameObj = invokeNoArg(formObj, "getName");
        if (nameObj != null) {
          return extractNormalizedSpeciesId(nameObj.toString());
        }
      } catch (Exception ignored) {
      }

      return extractNormalizedSpeciesId(formObj.toString());
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Trims and lower-cases a raw id, drops everything through the first colon and then through the
   * last slash, and removes every character that is not a letter or digit. " cobblemon:Mr. Mime "
   * becomes mrmime. A result left empty becomes null.
   */
  private static String extractNormalizedSpeciesId(String rawSpecies) {
    if (rawSpecies == null) {
      return null;
    }

    String cleaned = rawSpecies.trim().toLowerCase();
    if (cleaned.isBlank()) {
      return null;
    }

    int colon = cleaned.indexOf(':');
    if (colon >= 0 && colon + 1 < cleaned.length()) {
      cleaned = cleaned.substring(colon + 1);
    }

    int slash = cleaned.lastIndexOf('/');
    if (slash >= 0 && slash + 1 < cleaned.length()) {
      cleaned = cleaned.substring(slash + 1);
    }

    cleaned = cleaned.replaceAll("[^a-z0-9]", "");
    return cleaned.isBlank() ? null : cleaned;
  }

  /**
   * Reflective getUuid that returns null instead of throwing, and also returns null when the
   * result is not a UUID.
   */
  private static UUID getPokemonUuid(Object pokemon) {
    if (pokemon == null) {
      return null;
    }

    try {
      Object uuidObj = invokeNoArg(pokemon, "getUuid");
      if (!(uuidObj instanceof UUID uuid)) {
        return null;
      }
      return uuid;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Resolves a class by name once. Hits and misses are both remembered, so a class absent at
   * runtime costs a single failed load.
   */
  private static Class<?> findClassCached(String className) {
    Class<?> cached = CLASS_CACHE.get(className);
    if (cached != null) {
      return cached;
    }
    if (CLASS_CACHE_MISS.contains(className)) {
      return null;
    }
    try {
      Class<?> clazz = Class.forName(className);
      CLASS_CACHE.put(className, clazz);
      return clazz;
    } catch (ClassNotFoundException e) {
      CLASS_CACHE_MISS.add(className);
      return null;
    }
  }

  /**
   * Looks up a public method on the given class with getMethod, so inherited public methods also
   * count, and caches it by class name, method name and parameter types. Misses go into
   * METHOD_CACHE_MISS, and a null owner returns null without caching.
   */
  private static Method findMethodCached(Class<?> owner, String methodName, Class<?>... parameterTypes) {
    if (owner == null) {
      return null;
    }
    String key = buildMethodKey(owner, methodName, parameterTypes);
    Method cached = METHOD_CACHE.get(key);
    if (cached != null) {
      return cached;
    }
    if (METHOD_CACHE_MISS.contains(key)) {
      return null;
    }
    try {
      Method method = owner.getMethod(methodName, parameterTypes);
      METHOD_CACHE.put(key, method);
      return method;
    } catch (NoSuchMethodException e) {
      METHOD_CACHE_MISS.add(key);
      return null;
    }
  }

  /**
   * The key is the owner class name, then #, then the method name, then the comma-separated
   * parameter type names in parentheses, for example java.util.ArrayList#iterator().
   */
  private static String buildMethodKey(Class<?> owner, String methodName, Class<?>... parameterTypes) {
    StringBuilder key = new StringBuilder(owner.getName()).append('#').append(methodName).append('(');
    for (int i = 0; i < parameterTypes.length; i++) {
      if (i > 0) {
        key.append(',');
      }
      key.append(parameterTypes[i].getName());
    }
    return key.append(')').toString();
  }

  /**
   * Calls a public no-argument method by name. A null target returns null so callers can chain
   * calls. A missing method throws NoSuchMethodException, and failures inside the call surface as
   * InvocationTargetException; the callers in this class catch both.
   */
  private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
    if (target == null) {
      return null;
    }
    Method method = findMethodCached(target.getClass(), methodName);
    if (method == null) {
      throw new NoSuchMethodException(target.getClass().getName() + "#" + methodName + "()");
    }
    return method.invoke(target);
  }

  /**
   * Static counterpart of invokeNoArg, invoking with a null receiver.
   */
  private static Object invokeStaticNoArg(Class<?> owner, String methodName) throws ReflectiveOperationException {
    if (owner == null) {
      return null;
    }
    Method method = findMethodCached(owner, methodName);
    if (method == null) {
      throw new NoSuchMethodException(owner.getName() + "#" + methodName + "()");
    }
    return method.invoke(null);
  }

  /**
   * One-argument variant. The lookup uses the declared parameterType rather than the argument's
   * runtime class, so getParty is found by its Player parameter.
   */
  private static Object invokeOneArg(
      Object target,
      String methodName,
      Class<?> parameterType,
      Object argument)
      throws ReflectiveOperationException {
    if (target == null) {
      return null;
    }
    Method method = findMethodCached(target.getClass(), methodName, parameterType);
    if (method == null) {
      throw new NoSuchMethodException(
          target.getClass().getName() + "#" + methodName + "(" + parameterType.getName() + ")");
    }
    return method.invoke(target, argument);
  }

}
