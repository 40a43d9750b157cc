package name.modid.client;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders battle info overlays on Pokemon entities during battle.
 */
public class BattleEntityOverlayRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleEntityOverlayRenderer");

    // Battle info plate textures (from Cobblemon)
    private static final ResourceLocation BATTLE_INFO_BASE = ResourceLocation.parse(
            "cobblemon:textures/gui/battle/battle_info_base.png");
    private static final ResourceLocation BATTLE_INFO_BASE_FLIPPED = ResourceLocation.parse(
            "cobblemon:textures/gui/battle/battle_info_base_flipped.png");
    private static final ResourceLocation ALTERNATIVE_BATTLE_INFO_BASE = ResourceLocation.parse(
            "cobblemon-battle-extras:textures/gui/battle_info_base_alternative.png");
    private static final ResourceLocation ALTERNATIVE_BATTLE_INFO_BASE_FLIPPED = ResourceLocation.parse(
            "cobblemon-battle-extras:textures/gui/battle_info_base_alternative_flipped.png");
    private static final ResourceLocation SIMPLIFIED_BATTLE_INFO_BASE = ResourceLocation.parse(
            "cobblemon-battle-extras:textures/gui/battle_info_healthbar.png");
    private static final ResourceLocation SIMPLIFIED_BATTLE_INFO_BASE_FLIPPED = ResourceLocation.parse(
            "cobblemon-battle-extras:textures/gui/battle_info_healthbar_flipped.png");

    // Type sprite sheet (from Cobblemon)
    private static final ResourceLocation TYPE_SPRITE_SHEET = ResourceLocation.parse(
            "cobblemon:textures/gui/types.png");
    private static final String MEGA_SHOWDOWN_TERA_PATH = "mega_showdown:textures/gui/summary/tera_types/";
    private static final int TERA_ICON_SIZE = 32;

    /**
     * This is decided once at class load. Tera icons stay off for the session if the mod is absent
     * then.
     */
    private static final boolean MEGA_SHOWDOWN_LOADED = Services.PLATFORM.isModLoaded("mega_showdown");

    // Mega icon texture
    private static final ResourceLocation MEGA_ICON = ResourceLocation.parse(
            "cobblemon-battle-extras:textures/gui/mega_icon.png");
    private static final int MEGA_ICON_SIZE = 64;
    private static final int MEGA_ICON_DISPLAY_SIZE = 6;
    
    // Mega icon position offsets (adjust these to move the icon horizontally/vertically)
    // Double-type Pokemon Mega icon offsets (2 types displayed)
    private static float MEGA_ICON_OFFSET_X_PLAYER_OVERLAY = -27.0f;    // Mirrors opponent: flipped layout uses negative offset
    private static float MEGA_ICON_OFFSET_Y_PLAYER_OVERLAY = -16.0f;    // Pixels (negative = up, positive = down) - relative to base Y
    private static float MEGA_ICON_OFFSET_X_OPPONENT_OVERLAY = 27.0f;    // Pixels (negative = left, positive = right) - flipped layout needs positive offset
    private static float MEGA_ICON_OFFSET_Y_OPPONENT_OVERLAY = -16.0f;   // Pixels (negative = up, positive = down) - relative to base Y
    
    // Single-type Pokemon Mega icon offsets (1 type displayed)
    private static float MEGA_ICON_OFFSET_X_PLAYER_OVERLAY_SINGLE = -12.0f;  // X offset for single-type Pokemon
    private static float MEGA_ICON_OFFSET_Y_PLAYER_OVERLAY_SINGLE = -17.0f;   // Y offset for single-type Pokemon (different from double-type)
    private static float MEGA_ICON_OFFSET_X_OPPONENT_OVERLAY_SINGLE = 98.0f;   // X offset for single-type Pokemon
    private static float MEGA_ICON_OFFSET_Y_OPPONENT_OVERLAY_SINGLE = -17.0f;   // Y offset for single-type Pokemon (different from double-type)
    
    // Alternative style positioning (relative to base position, which is already adjusted)
    private static float MEGA_ICON_OFFSET_X_PLAYER_ALT = -32.0f;    // Double-type offset for player
    private static float MEGA_ICON_OFFSET_Y_PLAYER_ALT = -21.0f;  // Double-type offset for player
    private static float MEGA_ICON_OFFSET_X_OPPONENT_ALT = -100.0f;  // Double-type offset for opponent
    private static float MEGA_ICON_OFFSET_Y_OPPONENT_ALT = -21.0f; // Double-type offset for opponent
    
    // Single-type Pokemon offsets (different from double-type)
    private static float MEGA_ICON_OFFSET_X_OPPONENT_ALT_SINGLE = -114.0f; // Single-type offset for opponent
    private static float MEGA_ICON_OFFSET_Y_OPPONENT_ALT_SINGLE = -21.0f;  // Single-type offset for opponent

    // Battle info plate dimensions (from Cobblemon)
    private static final int TEXTURE_WIDTH = 140;
    /**
     * All plate layout is measured from the centre of this 140 by 40 pixel plate.
     */
    private static final int TEXTURE_HEIGHT = 40;

    // Type icon dimensions (from Cobblemon)
    private static final int TYPE_ICON_SIZE = 36; // Icon size in sprite sheet
    private static final int TYPE_SHEET_WIDTH = 648;
    private static final int TYPE_DISPLAY_SIZE = 12; // Size to display on HUD

    // Position and scale - calculated dynamically based on entity size

    private static final float SCALE = 0.012f;
    // Base height above entity
    private static final float HEIGHT_ABOVE_BASE = 0.5f;
    // Multiplier to scale height offset based on entity bounding box height
    private static final float HEIGHT_SCALE_MULTIPLIER = 0.15f;

    // Full brightness lighting
    private static final int LIGHT = 0x00F000F0;

    // Render-time live query caches (avoid per-frame mutable lookups for heavy fields)
    private static final long OVERLAY_BATTLE_CACHE_TTL_MS = 120L;
    /**
     * Base speed is kept longer than the other caches, because it only changes with form, and a
     * form change refreshes it anyway.
     */
    private static final long BASE_SPEED_CACHE_TTL_MS = 5000L;
    private static final long DISPLAY_TYPES_CACHE_TTL_MS = 120L;

    /**
     * Each render cache maps a battle-and-Pokemon key to data with an expiry time, so heavy
     * lookups do not run every frame.
     */
    private static final Map<String, OverlayBattleCacheData> overlayBattleCache = new ConcurrentHashMap<>();
    private static final Map<String, BaseSpeedCacheData> baseSpeedCache = new ConcurrentHashMap<>();
    private static final Map<String, ResourceLocation> teraIconCache = new ConcurrentHashMap<>();
    private static final Map<String, DisplayTypesCacheData> displayTypesCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> battlePokemonGenderMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> battlePokemonStatusMethodCache = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> statusShowdownNameMethodCache = new ConcurrentHashMap<>();
    private static final Map<String, Method> zeroArgMethodCache = new ConcurrentHashMap<>();
    private static final Set<String> missingZeroArgMethods = ConcurrentHashMap.newKeySet();

    // HP bar layout, default style
    private static final float HP_BAR_X_START_PLAYER = 38.0f;
    private static final float HP_BAR_X_START_OPPONENT = 3.0f;
    private static final float HP_BAR_MAX_WIDTH_PLAYER = 99.0f;
    private static final float HP_BAR_MAX_WIDTH_OPPONENT = 99.0f;
    private static final float HP_BAR_Y = 24.0f;
    private static final float HP_BAR_HEIGHT = 4.0f;

    // HP bar layout, alternative style
    private static final float ALT_HP_BAR_X_START_PLAYER = 2.0f;
    private static final float ALT_HP_BAR_X_START_OPPONENT = 6.0f;
    private static final float ALT_HP_BAR_MAX_WIDTH_PLAYER = 132.0f;
    private static final float ALT_HP_BAR_MAX_WIDTH_OPPONENT = 132.0f;

    // HP bar layout, simplified style
    private static final float SIMPLIFIED_HP_BAR_X_START_PLAYER = 2.0f;
    private static final float SIMPLIFIED_HP_BAR_X_START_OPPONENT = 6.0f;
    private static final float SIMPLIFIED_HP_BAR_MAX_WIDTH_PLAYER = 132.0f;
    private static final float SIMPLIFIED_HP_BAR_MAX_WIDTH_OPPONENT = 132.0f;
    private static final float SIMPLIFIED_HP_BAR_Y = 24.0f;
    private static final float SIMPLIFIED_HP_BAR_HEIGHT = 4.0f;

    // Portrait layout
    private static final float PORTRAIT_X = 3.0f;
    private static final float PORTRAIT_Y = 3.0f;
    private static final float PORTRAIT_SIZE = 32.0f;

    // Alternative style text and icon layout
    private static final float ALT_NAME_X_PLAYER = 6.0f;
    private static final float ALT_NAME_X_OPPONENT = 10.0f;
    private static final float ALT_NAME_Y = 12.0f;
    private static final float ALT_LEVEL_RIGHT_PADDING_PLAYER = 10.0f;
    private static final float ALT_LEVEL_RIGHT_PADDING_OPPONENT = 6.0f;
    private static final float ALT_GENDER_SPACING = 2.0f;
    private static final float ALT_TYPE_ICON_PADDING_X = 3.0f;
    private static final float ALT_TYPE_ICON_Y = -10.0f;

    /**
     * This is a snapshot of battle state for one Pokemon, valid until expiresAt. A null gender or
     * status means nothing extra is drawn.
     */
    private static final class OverlayBattleCacheData {
        private final long expiresAt;
        private final boolean playerPokemon;
        private final float healthPercent;
        private final String gender;
        private final String status;
        private final boolean megaEvolved;

        private OverlayBattleCacheData(long expiresAt, boolean playerPokemon, float healthPercent,
                                       String gender, String status, boolean megaEvolved) {
            this.expiresAt = expiresAt;
            this.playerPokemon = playerPokemon;
            this.healthPercent = healthPercent;
            this.gender = gender;
            this.status = status;
            this.megaEvolved = megaEvolved;
        }
    }

    private static final class BaseSpeedCacheData {
        private final long expiresAt;
        private final String formNameLower;
        private final int baseSpeed;

        private BaseSpeedCacheData(long expiresAt, String formNameLower, int baseSpeed) {
            this.expiresAt = expiresAt;
            this.formNameLower = formNameLower;
            this.baseSpeed = baseSpeed;
        }
    }

    /**
     * The types list is immutable and shared by every frame that reads the entry before it
     * expires.
     */
    private static final class DisplayTypesCacheData {
        private final long expiresAt;
        private final List<ElementalType> types;
        private final boolean terastallized;

        private DisplayTypesCacheData(long expiresAt, List<ElementalType> types, boolean terastallized) {
            this.expiresAt = expiresAt;
            this.types = types;
            this.terastallized = terastallized;
        }
    }

    /**
     * These are the active battle slot and battle Pokemon matched to an entity, plus which side
     * they were found on.
     */
    private static final class MatchedBattlePokemon {
        private final ClientBattlePokemon battlePokemon;
        private final ActiveClientBattlePokemon activePokemon;
        private final boolean playerSide;

        private MatchedBattlePokemon(ClientBattlePokemon battlePokemon,
                                     ActiveClientBattlePokemon activePokemon,
                                     boolean playerSide) {
            this.battlePokemon = battlePokemon;
            this.activePokemon = activePokemon;
            this.playerSide = playerSide;
        }
    }
    
    /**
     * Renders battle overlay for Pokemon entities during battle.
     * Hooks into the render pipeline where nametags are rendered.
     */
    public static void renderBattleOverlay(
            Entity entity,
            PoseStack poseStack,
            MultiBufferSource buffers,
            Camera camera,
            float partialTicks,
            double x,
            double y,
            double z) {

        // Check if this is a Pokemon entity using class name (no direct import to avoid crashes)
        if (entity == null || !entity.getClass().getName().contains("PokemonEntity")) {
            return;
        }

        // Check if battle nameplates are enabled in config
        if (!BattleExtrasConfig.isBattleNameplatesEnabled()) {
            return; // Feature disabled, don't render anything
        }

        // Check if we're in a battle
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return; // Not in battle
        }

        // The battle id is kept outside the try so it can key the caches below.
        UUID battleId;
        try {
            // Check if this Pokemon is part of the current battle by comparing battle IDs
            // Using reflection to avoid loading PokemonEntity class directly
            Method getBattleIdMethod = getZeroArgMethodCached(entity.getClass(), "getBattleId");
            if (getBattleIdMethod == null) {
                return;
            }
            UUID pokemonBattleId = (UUID) getBattleIdMethod.invoke(entity);

            battleId = battle.getBattleId();
            // A null id on either side is treated as not in this battle, so nothing is drawn.
            if (battleId == null || pokemonBattleId == null || !battleId.equals(pokemonBattleId)) {
                return; // Not part of our current battle
            }

        } catch (Exception e) {
            return;
        }

        // Get camera for distance check
        Entity cameraEntity = camera.getEntity();
        // With no camera entity, distance cannot be measured, so nothing is drawn.
        if (cameraEntity == null) return;

        // Distance culling
        double dx = entity.getX() - cameraEntity.getX();
        double dy = entity.getY() - cameraEntity.getY();
        double dz = entity.getZ() - cameraEntity.getZ();
        double distSq = dx * dx + dy * dy + dz * dz;

        // Squared distances are compared to skip a square root. The limit is 64*64 = 4096, which
        // is 64 blocks.
        if (distSq > 64 * 64) return; // 64 blocks max

        try {
            // Get Pokemon instance using reflection to avoid loading PokemonEntity class directly
            // PokemonEntity has getPokemon() method that returns the Pokemon
            Method getPokemonMethod = getZeroArgMethodCached(entity.getClass(), "getPokemon");
            if (getPokemonMethod == null) {
                return;
            }
            Object pokemonData = getPokemonMethod.invoke(entity);

            if (pokemonData == null) return;

            // Get species name using reflection
            Method getSpeciesMethod = getZeroArgMethodCached(pokemonData.getClass(), "getSpecies");
            if (getSpeciesMethod == null) {
                return;
            }
            Object species = getSpeciesMethod.invoke(pokemonData);
            if (species == null) {
                return;
            }

            Method getNameMethod = getZeroArgMethodCached(species.getClass(), "getName");
            if (getNameMethod == null) {
                return;
            }
            // This raw species name, not the translated one, is what cache keys and battle
            // matching use.
            String pokemonName = (String) getNameMethod.invoke(species);

            // Try to get translated name for display
            String displayName = pokemonName;
            try {
                Method getTranslatedNameMethod = getZeroArgMethodCached(species.getClass(), "getTranslatedName");
                Object nameComponent = getTranslatedNameMethod != null ? getTranslatedNameMethod.invoke(species) : null;
                if (nameComponent != null) {
                    Method getStringMethod = getZeroArgMethodCached(nameComponent.getClass(), "getString");
                    if (getStringMethod != null) {
                        displayName = getStringMethod.invoke(nameComponent).toString();
                    }
                }
            } catch (Exception e) {
                // Use species name if translated name fails
            }

            // Get level
            Method getLevelMethod = getZeroArgMethodCached(pokemonData.getClass(), "getLevel");
            if (getLevelMethod == null) {
                return;
            }
            // The cast unboxes whatever getLevel returns. A non-Integer result throws and is
            // absorbed by the catch below.
            int level = (int) getLevelMethod.invoke(pokemonData);

            Minecraft mc = Minecraft.getInstance();

            // Find the battle Pokemon to get current health
            // First try to match by Pokemon UUID, then fall back to name matching
            UUID pokemonUUID = null;
            try {
                Method getUuidMethod = getZeroArgMethodCached(pokemonData.getClass(), "getUuid");
                if (getUuidMethod != null) {
                    pokemonUUID = (UUID) getUuidMethod.invoke(pokemonData);
                }
            } catch (Exception e) {
                // UUID extraction failed, we'll fall back to name matching
            }

            // The match here is redone every frame, because speed resolution needs the live battle
            // objects. The overlay cache does its own match only when its entry has expired.
            MatchedBattlePokemon matchedBattlePokemon = findMatchedBattlePokemon(battle, pokemonUUID, pokemonName);
            String currentFormNameLower = getCurrentFormNameLower(pokemonData);
            OverlayBattleCacheData overlayData = getOverlayBattleDataCached(
                    battle,
                    battleId,
                    pokemonUUID,
                    pokemonName,
                    currentFormNameLower
            );

            // The side comes from the cached overlay data, not from the fresh match above. Both
            // come from the same matching rules.
            boolean isPlayerPokemon = overlayData.playerPokemon;

            // Get types (display types with tera override)
            String side = isPlayerPokemon ? "player" : "opponent";
            DisplayTypesCacheData displayTypeData = getDisplayTypesCached(
                    battleId,
                    pokemonUUID,
                    pokemonName,
                    side,
                    pokemonData,
                    species
            );
            List<ElementalType> types = displayTypeData.types;
            boolean isTerastallized = displayTypeData.terastallized;

            float healthPercent = overlayData.healthPercent;

            // Get gender from battle Pokemon
            String gender = overlayData.gender;

            // Get status from battle Pokemon (e.g., "slp", "psn", "brn", "par", "frz", "tox")
            String status = overlayData.status;

            // Mega flag from the battle message tracker or the current form name
            boolean isMegaEvolved = overlayData.megaEvolved;

            int baseSpeed = getBaseSpeedCached(pokemonData, pokemonUUID, pokemonName, currentFormNameLower);
            // Exact speed is only tried for the player's own Pokemon. Opponents always get the
            // estimated range.
            Integer exactPlayerSpeed = isPlayerPokemon
                ? resolveExactPlayerSpeed(pokemonData, matchedBattlePokemon, pokemonUUID)
                : null;

            // The plate is lifted by the entity height plus 0.5 plus 15% of that height. For an
            // entity 2.0 tall the offset is 0.5 + 0.3 = 0.8, so the plate centre sits 2.8 blocks
            // above the entity's position.
            poseStack.pushPose();

            // Calculate entity height for dynamic positioning
            float entityHeight = (float) entity.getBoundingBox().getYsize();
            // Calculate height offset that scales with entity size
            float heightOffset = HEIGHT_ABOVE_BASE + (entityHeight * HEIGHT_SCALE_MULTIPLIER);

            // Position above Pokemon based on its height
            poseStack.translate(x, y + entityHeight + heightOffset, z);

            // Billboard rotation (always face camera)
            poseStack.mulPose(camera.rotation());
            // After this flip, the negative X and Y scale below mirrors both axes, so plate
            // coordinates run with y downward like GUI pixels. At 0.012 blocks per pixel, the
            // 140-pixel plate is 1.68 blocks wide.
            poseStack.mulPose(Axis.YP.rotationDegrees(180)); // Flip to face correctly

            // Scale - keep the 180-degree Y rotation as it makes nametags readable
            // The battle info plate texture has icons on the right, but with the flip
            // they display correctly for the player
            poseStack.scale(-SCALE, -SCALE, SCALE);

            // Render battle info plate background
            renderBattleInfoPlate(poseStack, isPlayerPokemon);

            // Nameplate style: 0 = default, 1 = alternative, 2 = simplified
            int nameplateStyle = BattleExtrasConfig.getNameplateStyle();
            // Styles 1 and 2 share the same icon and mega offsets. Only textures and HP bar values
            // differ between them.
            boolean useAltPositioning = (nameplateStyle != 0); // Alternative and simplified use same positioning
            
            // Render portrait (default style only)
            if (nameplateStyle == 0) {
                renderPortrait(poseStack, buffers, entity, isPlayerPokemon, partialTicks, camera);
            }
            
            // Render HP bar
            renderHPBar(poseStack, healthPercent, isPlayerPokemon, nameplateStyle);

            // Render name and level (with gender and status)
            // Use a shared buffer source so all text elements can be rendered together
            MultiBufferSource.BufferSource textBuffer = mc.renderBuffers().bufferSource();
            // Text is only queued here. It is drawn when the shared buffer is flushed, after the
            // HP bar and status boxes have already been drawn directly.
            renderNameAndLevel(poseStack, mc.font, displayName, level, isPlayerPokemon, gender, nameplateStyle, textBuffer);

            renderSpeedRange(poseStack, mc.font, baseSpeed, level, isPlayerPokemon, pokemonName, displayName, exactPlayerSpeed, matchedBattlePokemon, nameplateStyle, textBuffer);

            if (status != null) {
                renderStatus(poseStack, mc.font, status, isPlayerPokemon, nameplateStyle, textBuffer);
            }

            // Finish rendering all text elements at once
            textBuffer.endBatch();

            // Render type icons
            renderTypeIcons(poseStack, types, isPlayerPokemon, isTerastallized, nameplateStyle);

            // Render mega icon if mega evolved
            if (isMegaEvolved && types != null && !types.isEmpty()) {
                // The mega icon is placed relative to the type icons, so it is skipped when there
                // are none.
                renderMegaIcon(poseStack, isPlayerPokemon, types.size(), useAltPositioning);
            }

            // The matching push is at the start of the try. Every draw above uses this single
            // pushed pose.
            poseStack.popPose();

        } catch (Exception e) {
            // Silently fail for this entity
        }
    }

    /**
     * Renders the battle info plate background (blue for player, red for opponent).
     * Based on Cobblemon's battle_info_base.png texture.
     */
    private static void renderBattleInfoPlate(PoseStack poseStack, boolean isPlayer) {
        // Enable depth test so overlay is hidden behind walls
        RenderSystem.enableDepthTest();
        // The separate alpha factors keep the plate's alpha from multiplying destination alpha
        // twice.
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
        );

        // Apply configured opacity and brightness
        float alpha = BattleExtrasConfig.getBattleNameplateOpacity();
        float brightness = BattleExtrasConfig.getBattleNameplateBrightness();
        // Brightness tints all colour channels equally, and opacity only sets alpha. The shader
        // colour is global state, so it is reset at the end.
        RenderSystem.setShaderColor(brightness, brightness, brightness, alpha);

        // Select texture based on style and player/opponent
        int nameplateStyle = BattleExtrasConfig.getNameplateStyle();
        
        // The player side uses the unflipped texture and the opponent side the flipped one, for
        // every style.
        ResourceLocation plateTexture;
        if (nameplateStyle == 2) { // Simplified style
            plateTexture = isPlayer ? SIMPLIFIED_BATTLE_INFO_BASE : SIMPLIFIED_BATTLE_INFO_BASE_FLIPPED;
        } else if (nameplateStyle == 1) { // Alternative style
            plateTexture = isPlayer ? ALTERNATIVE_BATTLE_INFO_BASE : ALTERNATIVE_BATTLE_INFO_BASE_FLIPPED;
        } else { // Default Cobblemon style
            plateTexture = isPlayer ? BATTLE_INFO_BASE : BATTLE_INFO_BASE_FLIPPED;
        }
        RenderSystem.setShaderTexture(0, plateTexture);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        // The quad is centred on the origin and spans -70..70 by -20..20 pixels. All other layout
        // values are measured from these edges.
        Matrix4f matrix = poseStack.last().pose();

        // Center the texture
        float halfWidth = TEXTURE_WIDTH / 2.0f;
        float halfHeight = TEXTURE_HEIGHT / 2.0f;

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

        // UVs cover the whole texture, so each plate image must be exactly the plate with no atlas
        // padding.
        buffer.addVertex(matrix, -halfWidth, -halfHeight, 0.0f)
                .setUv(0, 0);
        buffer.addVertex(matrix, -halfWidth, halfHeight, 0.0f)
                .setUv(0, 1);
        buffer.addVertex(matrix, halfWidth, halfHeight, 0.0f)
                .setUv(1, 1);
        buffer.addVertex(matrix, halfWidth, -halfHeight, 0.0f)
                .setUv(1, 0);

        BufferUploader.drawWithShader(buffer.buildOrThrow());

        // Reset color
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Blend stays enabled here. The HP bar sets its own blend state next.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Renders the Pokemon portrait on the info plate, scaled to fit the plate.
     */
    private static void renderPortrait(PoseStack poseStack, MultiBufferSource buffers, Entity entity, 
                                      boolean isPlayer, float partialTicks, Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        
        // Portrait center on the plate
        float portCenterX = isPlayer ? -51.0f : 51.0f;
        // The portrait is centred 51 pixels left on the player plate and 51 right on the opponent
        // plate.
        float portCenterY = -1.0f;
        
        float entityHeight = (float) entity.getBoundingBox().getYsize();
        float entityWidth = (float) entity.getBoundingBox().getXsize();
        // The larger of height and width is fitted to 16.8 pixels, so wide Pokemon shrink as well
        // as tall ones. An entity 1.4 tall and 0.8 wide gets a scale of 12.
        float maxDimension = Math.max(entityHeight, entityWidth);

        // Fit the largest dimension of the entity into the portrait area
        float scale = (16.8f) / maxDimension;

        // Save entity rotation to restore later
        float savedYRot = entity.getYRot();
        // Every rotation and its previous-tick value is saved. The same entity is drawn normally
        // in the world, and its real facing must be restored afterwards.
        float savedYRotO = entity.yRotO;
        float savedXRot = entity.getXRot();
        float savedXRotO = entity.xRotO;
        float savedYHeadRot = 0.0f;
        float savedYHeadRotO = 0.0f;
        float savedYBodyRot = 0.0f;
        float savedYBodyRotO = 0.0f;
        
        if (entity instanceof LivingEntity livingEntity) {
            savedYHeadRot = livingEntity.yHeadRot;
            savedYHeadRotO = livingEntity.yHeadRotO;
            savedYBodyRot = livingEntity.yBodyRot;
            savedYBodyRotO = livingEntity.yBodyRotO;
        }
        
        // Reset entity rotation to face forward
        entity.setYRot(0f);
        // Previous-tick values are zeroed too, because the renderer interpolates between them and
        // the current values.
        entity.yRotO = 0f;
        entity.setXRot(0f);
        entity.xRotO = 0f;
        
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.yHeadRot = 0f;
            livingEntity.yHeadRotO = 0f;
            livingEntity.yBodyRot = 0f;
            livingEntity.yBodyRotO = 0f;
        }

        poseStack.pushPose();
        // Lower the portrait so it sits centered vertically inside the info plate
        poseStack.translate(portCenterX, portCenterY + 9.6f, 0.01f);
        // This undoes the Y mirror from the plate's scale, so the model is not drawn upside down.
        poseStack.mulPose(Axis.XP.rotationDegrees(180f));
        poseStack.scale(scale, scale, scale);

        try {
            EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
            // Shadows are switched off only for the portrait draw and turned back on right after
            // it.
            dispatcher.setRenderShadow(false);
            
            // render(entity, x, y, z, rotationYaw, partialTicks, poseStack, buffers, light)
            dispatcher.render(entity, 0, 0, 0, 180f, 0f, poseStack, buffers, 0xF000F0);
            dispatcher.setRenderShadow(true); // Restore shadows for world entities
        } catch (Exception ignored) {
        }
        poseStack.popPose();
        
        // Restore entity rotation
        entity.setYRot(savedYRot);
        // Restoring after the pose pop leaves the entity as it was before this method, whatever
        // the render call did.
        entity.yRotO = savedYRotO;
        entity.setXRot(savedXRot);
        entity.xRotO = savedXRotO;
        
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.yHeadRot = savedYHeadRot;
            livingEntity.yHeadRotO = savedYHeadRotO;
            livingEntity.yBodyRot = savedYBodyRot;
            livingEntity.yBodyRotO = savedYBodyRotO;
        }
    }

    /**
     * Renders the HP bar with appropriate color and fill percentage.
     */
    private static void renderHPBar(PoseStack poseStack, float healthPercent, boolean isPlayer, int nameplateStyle) {
        // Health is clamped to 0..1, so stale or overshooting values never draw outside the bar
        // slot.
        healthPercent = Math.max(0f, Math.min(1f, healthPercent));

        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();

        float hpBarY;
        float hpBarHeight = HP_BAR_HEIGHT;

        // Set position values based on nameplate style
        float hpBarX;
        float hpBarMaxWidth;
        if (nameplateStyle == 2) { // Simplified style
            hpBarX = isPlayer ? SIMPLIFIED_HP_BAR_X_START_PLAYER : SIMPLIFIED_HP_BAR_X_START_OPPONENT;
            hpBarMaxWidth = isPlayer ? SIMPLIFIED_HP_BAR_MAX_WIDTH_PLAYER : SIMPLIFIED_HP_BAR_MAX_WIDTH_OPPONENT;
            hpBarY = SIMPLIFIED_HP_BAR_Y;
            hpBarHeight = SIMPLIFIED_HP_BAR_HEIGHT;
        } else if (nameplateStyle == 1) { // Alternative style
            hpBarX = isPlayer ? ALT_HP_BAR_X_START_PLAYER : ALT_HP_BAR_X_START_OPPONENT;
            hpBarMaxWidth = isPlayer ? ALT_HP_BAR_MAX_WIDTH_PLAYER : ALT_HP_BAR_MAX_WIDTH_OPPONENT;
            hpBarY = 24.0f;
        } else { // Default Cobblemon style
            hpBarX = isPlayer ? HP_BAR_X_START_PLAYER : HP_BAR_X_START_OPPONENT;
            hpBarMaxWidth = isPlayer ? HP_BAR_MAX_WIDTH_PLAYER : HP_BAR_MAX_WIDTH_OPPONENT;
            hpBarY = HP_BAR_Y;
        }
        // For the default player plate, the bar starts at -70 + 38 = -32 and is 99 wide at full
        // health.
        float maxWidth = hpBarMaxWidth; // Use the appropriate max width for this style

        float hpX;
        float hpWidth;

        // Player bars shrink toward the left edge, opponent bars toward the right.
        if (isPlayer) {
            // Player side: start from left and grow right
            hpX = -TEXTURE_WIDTH / 2.0f + hpBarX;
            hpWidth = maxWidth * healthPercent;
        } else {
            // Opponent side: start from right and grow left
            float hpLeft = -TEXTURE_WIDTH / 2.0f + hpBarX;
            float hpRight = hpLeft + maxWidth;
            hpWidth = maxWidth * healthPercent;
            // For the default opponent plate at 50%, the right edge is -67 + 99 = 32. The bar then
            // starts at 32 - 49.5 = -17.5.
            hpX = hpRight - hpWidth; // Start from right, work left
        }

        // The bar's top edge ends up at -20 + 24 - 2 = 2 for every style.
        float hpY = -TEXTURE_HEIGHT / 2.0f + hpBarY - 2.0f;

        // HP color based on percentage
        int r, g, b;
        // Exactly 50% is already yellow, and exactly 20% is already red.
        if (healthPercent > 0.5f) {
            // Green
            r = 100;
            g = 220;
            b = 100;
        } else if (healthPercent > 0.2f) {
            // Yellow/Orange
            r = 255;
            g = 200;
            b = 50;
        } else {
            // Red
            r = 230;
            g = 70;
            b = 70;
        }

        // Apply brightness to HP bar color
        float brightness = BattleExtrasConfig.getBattleNameplateBrightness();
        // Brightness above 1 is capped at 255 per channel.
        r = (int) Math.min(255, r * brightness);
        g = (int) Math.min(255, g * brightness);
        b = (int) Math.min(255, b * brightness);

        // The shader colour is reset, because the plate may have left it tinted by brightness and
        // opacity.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Disable depth test so HP bar renders on top of text elements
        RenderSystem.disableDepthTest();

        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        buffer.addVertex(matrix, hpX, hpY, 0.01f).setColor(r, g, b, 255);
        buffer.addVertex(matrix, hpX, hpY + hpBarHeight, 0.01f).setColor(r, g, b, 255);
        buffer.addVertex(matrix, hpX + hpWidth, hpY + hpBarHeight, 0.01f).setColor(r, g, b, 255);
        buffer.addVertex(matrix, hpX + hpWidth, hpY, 0.01f).setColor(r, g, b, 255);

        // This draws immediately, not batched, so the bar is on screen before the queued text is
        // flushed.
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        
        // Re-enable depth test after HP bar
        RenderSystem.enableDepthTest();
        // Disable blend after HP bar so it doesn't affect text
        RenderSystem.disableBlend();
    }

    /**
     * Renders the Pokemon name and level text.
     */
    private static void renderNameAndLevel(
            PoseStack poseStack,
            net.minecraft.client.gui.Font font,
            String name,
            int level,
            boolean isPlayer,
            String gender,
            int nameplateStyle,
            MultiBufferSource.BufferSource textBuffer
    ) {
        // Default style:
        // Player nameplate: name x=-30, y=-8 (scaled 0.8); level x=60, y=-8 (scaled 0.7, right-aligned)
        // Opponent nameplate: name x=-60, y=-8 (scaled 0.8); level x=25, y=-8 (scaled 0.7, right-aligned)
        
        float textZOffset = 0.1f; // Slight offset to ensure text renders on top
        
        float nameY;
        float nameX, levelX, genderX;

        // Set position values based on nameplate style
        if (nameplateStyle == 2 || nameplateStyle == 1) { // Simplified or Alternative style
            // Styles 1 and 2 share one layout. Only the player's name position (-64 against -30)
            // and the opponent's level anchor (64 against 25) differ from the default style.
            nameY = -8.0f; // Same Y as default
            if (isPlayer) {
                // Player: name x=-64, level x=60 (right-aligned), gender after name
                nameX = -64.0f;
                int nameWidth = font.width(name);
                // The name is drawn at 0.8 scale, so its width is scaled the same way. The gender
                // symbol then sits 2 pixels past the visible end of the name.
                genderX = nameX + (nameWidth * 0.8f) + 2.0f;
                String levelText = "Lv." + level;
                int levelWidth = font.width(levelText);
                // The level is right-aligned at its anchor by its 0.7-scaled width. A text 25
                // units wide would start at 60 - 17.5 = 42.5.
                levelX = 60.0f - (levelWidth * 0.7f);
            } else {
                // Opponent: name x=-60, level x=64 (right-aligned), gender after name
                nameX = -60.0f;
                int nameWidth = font.width(name);
                genderX = nameX + (nameWidth * 0.8f) + 2.0f;
                String levelText = "Lv." + level;
                int levelWidth = font.width(levelText);
                levelX = 64.0f - (levelWidth * 0.7f);
            }
        } else { // Default Cobblemon style
            nameY = -8.0f;
            if (isPlayer) {
                // Player nameplate: name at x=-30, level at x=60 (right-aligned)
                nameX = -30.0f;
                int nameWidth = font.width(name);
                genderX = nameX + (nameWidth * 0.8f) + 2.0f;
                String levelText = "Lv." + level;
                int levelWidth = font.width(levelText);
                levelX = 60.0f - (levelWidth * 0.7f);
            } else {
                // Opponent nameplate: name at x=-60, level at x=25 (right-aligned)
                nameX = -60.0f;
                int nameWidth = font.width(name);
                genderX = nameX + (nameWidth * 0.8f) + 2.0f;
                String levelText = "Lv." + level;
                int levelWidth = font.width(levelText);
                levelX = 25.0f - (levelWidth * 0.7f);
            }
        }
        
        // Render Pokemon name at calculated X position
        // Name scale: 0.8, white, no shadow
        poseStack.pushPose();
        poseStack.translate(nameX, nameY, textZOffset);
        poseStack.scale(0.8f, 0.8f, 0.8f);
        font.drawInBatch(name, 0, 0, 0xFFFFFFFF, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
        poseStack.popPose();
        
        // Draw gender symbol if available (right after name)
        if (gender != null && !gender.isEmpty()) {
            String genderSymbol = null;
            int genderColor = 0;
            
            // Only the strings MALE and FEMALE, in any case, draw a symbol. Any other gender value
            // draws nothing.
            if (gender.equalsIgnoreCase("MALE")) {
                genderSymbol = "\u2642";
                genderColor = 0xFF6890F0; // Blue
            } else if (gender.equalsIgnoreCase("FEMALE")) {
                genderSymbol = "\u2640";
                genderColor = 0xFFEE99AC; // Pink
            }
            
            if (genderSymbol != null) {
                // Position gender symbol right after the name (pixel-based)
                poseStack.pushPose();
                poseStack.translate(genderX, nameY, textZOffset);
                // Use same scale as name (0.8) so it matches text size
                poseStack.scale(0.8f, 0.8f, 0.8f);
                font.drawInBatch(genderSymbol, 0, 0, genderColor, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
                poseStack.popPose();
            }
        }
        
        // Render "Lv." text at calculated X position
        // Level scale: 0.7, green, no shadow
        String levelText = "Lv." + level;
        // Name and level share a baseline, so both are drawn at the same Y.
        float levelY = nameY; // Same Y as name
        
        poseStack.pushPose();
        poseStack.translate(levelX, levelY, textZOffset);
        poseStack.scale(0.7f, 0.7f, 0.7f);
        font.drawInBatch(levelText, 0, 0, 0xFF55FF55, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
        poseStack.popPose();
    }

    /**
     * Renders type icons using Cobblemon's type sprite sheet, or Mega Showdown's
     * tera icons when terastallized.
     */
    private static void renderTypeIcons(PoseStack poseStack, List<ElementalType> types, boolean isPlayer, boolean isTerastallized, int nameplateStyle) {
        // No types means no icons and no tint change, so shader state is left untouched.
        if (types == null || types.isEmpty()) return;

        // Ensure depth test is enabled so type icons are hidden behind walls
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        
        // Apply brightness to type icons
        float brightness = BattleExtrasConfig.getBattleNameplateBrightness();
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0f);

        // Two icons take 12 + 2 + 12 = 26 pixels. On the opponent side they start at 70 - 3 - 26 =
        // 41, so they end 3 pixels inside the right edge.
        Matrix4f matrix = poseStack.last().pose();

        // Calculate total width for alignment
        float totalWidth = types.size() * TYPE_DISPLAY_SIZE + (types.size() - 1) * 2;
        
        // Set position values based on nameplate style
        float typeIconPaddingX;
        float typeIconY;
        // Styles 1 and 2 put the icons 13 pixels higher than the default style (10 against 23).
        if (nameplateStyle == 2 || nameplateStyle == 1) { // Simplified or Alternative style - same positioning
            typeIconPaddingX = ALT_TYPE_ICON_PADDING_X;
            typeIconY = 10.0f;
        } else { // Default Cobblemon style
            typeIconPaddingX = 3.0f;
            typeIconY = 23.0f;
        }
        
        float startX;

        if (isPlayer) {
            // Player: start from left padding for alignment with texture
            float x1 = -TEXTURE_WIDTH / 2.0f + typeIconPaddingX;
            startX = x1;
        } else {
            // Opponent: start from right side
            float x1 = TEXTURE_WIDTH / 2.0f - typeIconPaddingX - totalWidth;
            startX = x1;
        }

        // Tera icons are drawn only when Mega Showdown is loaded. Otherwise a terastallized
        // Pokemon falls back to the regular sheet.
        if (isTerastallized && MEGA_SHOWDOWN_LOADED) {
            // Render tera icons for each type
            float offsetX = 0;
            for (ElementalType type : types) {
                float iconX = startX + offsetX;
                
                // Each tera type is a separate texture, so each icon is bound and drawn on its
                // own.
                ResourceLocation teraIcon = getTeraIcon(type.getName());
                RenderSystem.setShaderTexture(0, teraIcon);
                
                BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.POSITION_TEX);

                buffer.addVertex(matrix, iconX, typeIconY, 0.001f)
                        .setUv(0, 0);
                buffer.addVertex(matrix, iconX, typeIconY + TYPE_DISPLAY_SIZE, 0.001f)
                        .setUv(0, 1);
                buffer.addVertex(matrix, iconX + TYPE_DISPLAY_SIZE, typeIconY + TYPE_DISPLAY_SIZE, 0.001f)
                        .setUv(1, 1);
                buffer.addVertex(matrix, iconX + TYPE_DISPLAY_SIZE, typeIconY, 0.001f)
                        .setUv(1, 0);

                BufferUploader.drawWithShader(buffer.buildOrThrow());
                // The 2-pixel gap has to match the width sum above, or opponent icons will no
                // longer end at the right padding.
                offsetX += TYPE_DISPLAY_SIZE + 2;
            }
        } else {
            // Render regular icons from sprite sheet
            RenderSystem.setShaderTexture(0, TYPE_SPRITE_SHEET);

            // Draw each type icon
            BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);

            float offsetX = 0;
            // All regular icons come from one sheet, so they share a single buffer and one draw
            // call.
            for (ElementalType type : types) {
                float iconX = startX + offsetX;

                // Sprite sheet has 18 icons wide
                // texture_x_multiplier selects the column; the full sheet height is used
                int textureX = type.getTextureXMultiplier() * TYPE_ICON_SIZE;

                // Calculate UV coordinates for sprite sheet
                float u0 = (float) textureX / TYPE_SHEET_WIDTH;
                // Each column is 36/648 of the sheet width. A multiplier of 3 covers u from
                // 108/648 to 144/648.
                float u1 = (float) (textureX + TYPE_ICON_SIZE) / TYPE_SHEET_WIDTH;

                buffer.addVertex(matrix, iconX, typeIconY, 0.001f)
                        .setUv(u0, 0);
                buffer.addVertex(matrix, iconX, typeIconY + TYPE_DISPLAY_SIZE, 0.001f)
                        .setUv(u0, 1);
                buffer.addVertex(matrix, iconX + TYPE_DISPLAY_SIZE, typeIconY + TYPE_DISPLAY_SIZE, 0.001f)
                        .setUv(u1, 1);
                buffer.addVertex(matrix, iconX + TYPE_DISPLAY_SIZE, typeIconY, 0.001f)
                        .setUv(u1, 0);

                offsetX += TYPE_DISPLAY_SIZE + 2; // Add spacing between icons
            }

            BufferUploader.drawWithShader(buffer.buildOrThrow());
        }
        
        // Reset color after type icons
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Gets types from species as fallback when battle-specific types aren't available.
     */
    private static List<ElementalType> getTypesFromSpecies(Object species) {
        List<ElementalType> types = new ArrayList<>();
        try {
            Method getTypesMethod = getZeroArgMethodCached(species.getClass(), "getTypes");
            if (getTypesMethod == null) {
                return types;
            }
            @SuppressWarnings("unchecked")
            Iterable<ElementalType> typeIterable = (Iterable<ElementalType>) getTypesMethod.invoke(species);
            // A null result from getTypes makes the loop throw. Any types gathered before that are
            // still returned.
            for (ElementalType type : typeIterable) {
                types.add(type);
            }
        } catch (Exception e) {
            // Fallback failed
        }
        return types;
    }
    
    /**
     * Gets types from Pokemon's current form as fallback when display types aren't available.
     */
    @SuppressWarnings("unchecked")
    private static List<ElementalType> getTypesFromPokemon(Object pokemonData) {
        List<ElementalType> types = new ArrayList<>();
        try {
            Method getFormMethod = getZeroArgMethodCached(pokemonData.getClass(), "getForm");
            if (getFormMethod == null) {
                return types;
            }
            Object form = getFormMethod.invoke(pokemonData);
            if (form == null) {
                return types;
            }
            
            // Try to get form's types directly
            Method getTypesMethod = getZeroArgMethodCached(form.getClass(), "getTypes");
            if (getTypesMethod != null) {
                Object typesObj = getTypesMethod.invoke(form);
                // Non-ElementalType entries are skipped, so the list only ever holds real types.
                if (typesObj instanceof Iterable) {
                    for (Object type : (Iterable<?>) typesObj) {
                        if (type instanceof ElementalType) {
                            types.add((ElementalType) type);
                        }
                    }
                }
                
                if (!types.isEmpty()) {
                    CobblemonBattleInfoClient.debug("[BattleEntityOverlayRenderer] Got {} types from Pokemon.getForm().getTypes()", types.size());
                }
            }
            
            return types;
        } catch (Exception e) {
            // Failed to get form types, return empty list
            CobblemonBattleInfoClient.debug("[BattleEntityOverlayRenderer] Failed to get form types from Pokemon: {}", e.getMessage());
            return types;
        }
    }

    /**
     * Display types are also keyed by side. The same species on both sides, matched by name, keeps
     * separate type entries.
     */
    private static String buildDisplayTypesCacheKey(UUID battleId, UUID pokemonUUID, String pokemonName, String side) {
        String base = buildOverlayCacheKey(battleId, pokemonUUID, pokemonName);
        return base + "|side:" + side;
    }

    private static DisplayTypesCacheData getDisplayTypesCached(UUID battleId,
                                                               UUID pokemonUUID,
                                                               String pokemonName,
                                                               String side,
                                                               Object pokemonData,
                                                               Object species) {
        String cacheKey = buildDisplayTypesCacheKey(battleId, pokemonUUID, pokemonName, side);
        long now = System.currentTimeMillis();
        DisplayTypesCacheData cached = displayTypesCache.get(cacheKey);
        if (cached != null && now <= cached.expiresAt) {
            return cached;
        }

        // The tera flag is looked up by species name and cached together with the types. It can
        // lag the battle by up to the 120 ms lifetime.
        boolean terastallized = BattleMessageSubscriber.isTerastallized(pokemonName);
        List<ElementalType> types = TypeIconRenderer.getDisplayTypes(
                pokemonData,
                pokemonName,
                side,
                pokemonUUID != null ? pokemonUUID.toString() : null
        );

        // Fallback order is battle display types, then the current form's types, then the species'
        // types. Each step runs only if the previous one gave nothing.
        if (types == null || types.isEmpty()) {
            types = getTypesFromPokemon(pokemonData);
        }
        if (types == null || types.isEmpty()) {
            types = getTypesFromSpecies(species);
        }

        // List.copyOf gives an immutable list shared by everyone who reads this entry within its
        // lifetime. It throws on null elements, which the caller's catch turns into no overlay for
        // that frame.
        List<ElementalType> safeTypes = types == null ? List.of() : List.copyOf(types);
        DisplayTypesCacheData data = new DisplayTypesCacheData(now + DISPLAY_TYPES_CACHE_TTL_MS, safeTypes, terastallized);
        displayTypesCache.put(cacheKey, data);

        // Pruning only starts once the cache passes 256 entries, and then only expired entries go.
        // If more than 384 are still live, the whole map is dropped and rebuilt on later misses.
        if (displayTypesCache.size() > 256) {
            displayTypesCache.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
            if (displayTypesCache.size() > 384) {
                displayTypesCache.clear();
            }
        }

        return data;
    }

    /**
     * Results are cached per class name plus method name, including misses. A method not found
     * once is never looked up again, and every later call returns null. getMethod only sees public
     * methods, inherited ones included.
     */
    private static Method getZeroArgMethodCached(Class<?> clazz, String methodName) {
        String key = clazz.getName() + "#" + methodName;
        Method method = zeroArgMethodCache.get(key);
        if (method != null) {
            return method;
        }
        // This miss check sits after the hit check so that a found method is never shadowed by a
        // stale miss.
        if (missingZeroArgMethods.contains(key)) {
            return null;
        }

        try {
            Method discovered = clazz.getMethod(methodName);
            zeroArgMethodCache.put(key, discovered);
            return discovered;
        } catch (Exception ignored) {
            missingZeroArgMethods.add(key);
            return null;
        }
    }

    private static String buildOverlayCacheKey(UUID battleId, UUID pokemonUUID, String pokemonName) {
        // A null battle id still yields a key, so lookups outside a known battle do not throw.
        String battleKey = battleId != null ? battleId.toString() : "no-battle";
        if (pokemonUUID != null) {
            return battleKey + "|uuid:" + pokemonUUID;
        }
        // Without a UUID the key falls back to the lowercased species name. Two same-species
        // Pokemon then share one entry in the same battle.
        return battleKey + "|name:" + (pokemonName != null ? pokemonName.toLowerCase() : "unknown");
    }

    private static OverlayBattleCacheData getOverlayBattleDataCached(ClientBattle battle,
                                                                     UUID battleId,
                                                                     UUID pokemonUUID,
                                                                     String pokemonName,
                                                                     String currentFormNameLower) {
        String cacheKey = buildOverlayCacheKey(battleId, pokemonUUID, pokemonName);
        long now = System.currentTimeMillis();

        OverlayBattleCacheData cached = overlayBattleCache.get(cacheKey);
        if (cached != null && now <= cached.expiresAt) {
            return cached;
        }

        MatchedBattlePokemon matched = findMatchedBattlePokemon(battle, pokemonUUID, pokemonName);
        boolean isPlayerPokemon;
        float healthPercent = 1.0f;
        String gender = null;
        String status = null;

        // With no matched battle Pokemon, HP defaults to full, and gender and status stay null so
        // nothing extra is drawn. The side is decided by species name alone.
        if (matched != null && matched.battlePokemon != null) {
            isPlayerPokemon = matched.playerSide;
            healthPercent = computeHealthPercent(matched.battlePokemon, matched.playerSide);
            gender = getGenderFromBattlePokemon(matched.battlePokemon);
            status = getStatusFromBattlePokemon(matched.battlePokemon);
        } else {
            isPlayerPokemon = isPlayerSidePokemon(battle, pokemonName);
        }

        String lowerPokemonName = pokemonName != null ? pokemonName.toLowerCase() : null;
        boolean megaEvolved = BattleMessageSubscriber.isMegaEvolved(lowerPokemonName);
        // The message tracker is checked first. The form name is only a fallback, and any form
        // containing "mega" counts.
        if (!megaEvolved && currentFormNameLower != null) {
            megaEvolved = currentFormNameLower.contains("mega");
        }

        OverlayBattleCacheData data = new OverlayBattleCacheData(
                now + OVERLAY_BATTLE_CACHE_TTL_MS,
                isPlayerPokemon,
                healthPercent,
                gender,
                status,
                megaEvolved
        );
        overlayBattleCache.put(cacheKey, data);

        if (overlayBattleCache.size() > 256) {
            overlayBattleCache.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
            if (overlayBattleCache.size() > 384) {
                overlayBattleCache.clear();
            }
        }

        return data;
    }

    /**
     * There are two passes. UUIDs are matched across both sides first, and species names only
     * after no UUID matched. Only active Pokemon are searched, so benched team members are never
     * matched.
     */
    private static MatchedBattlePokemon findMatchedBattlePokemon(ClientBattle battle, UUID pokemonUUID, String pokemonName) {
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);
        String loweredName = pokemonName != null ? pokemonName.toLowerCase() : null;

        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp == null) {
                    continue;
                }
                UUID battlePokemonUUID = bp.getUuid();
                if (pokemonUUID != null && battlePokemonUUID != null && battlePokemonUUID.equals(pokemonUUID)) {
                    return new MatchedBattlePokemon(bp, active, true);
                }
            }
        }

        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp == null) {
                    continue;
                }
                UUID battlePokemonUUID = bp.getUuid();
                if (pokemonUUID != null && battlePokemonUUID != null && battlePokemonUUID.equals(pokemonUUID)) {
                    return new MatchedBattlePokemon(bp, active, false);
                }
            }
        }

        // The name pass compares against species names, not nicknames, and ignores case.
        if (loweredName == null) {
            return null;
        }

        // With the same species active on both sides, the player side is searched first and wins.
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp == null || !bp.getSpecies().getName().equalsIgnoreCase(loweredName)) {
                    continue;
                }
                return new MatchedBattlePokemon(bp, active, true);
            }
        }

        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp == null || !bp.getSpecies().getName().equalsIgnoreCase(loweredName)) {
                    continue;
                }
                return new MatchedBattlePokemon(bp, active, false);
            }
        }

        return null;
    }

    private static float computeHealthPercent(ClientBattlePokemon bp, boolean isPlayerPokemon) {
        float hpValue = bp.getHpValue();
        float maxHp = bp.getMaxHp();
        // Opponent HP can arrive already as a 0–1 fraction. When it is at most 1 and max HP is
        // above 1, it is returned as is: 0.45 with max 120 gives 0.45. Player HP is always a
        // ratio, so 60/120 gives 0.5.
        if (!isPlayerPokemon && hpValue <= 1.0f && maxHp > 1.0f) {
            return hpValue;
        }
        // A max HP of zero or less is shown as a full bar rather than dividing by zero.
        return maxHp > 0 ? (hpValue / maxHp) : 1.0f;
    }

    private static String getGenderFromBattlePokemon(ClientBattlePokemon bp) {
        if (bp == null) {
            return null;
        }
        try {
            // ConcurrentHashMap.computeIfAbsent stores nothing when the function returns null. A
            // class without getGender is therefore looked up again on every call.
            Method method = battlePokemonGenderMethodCache.computeIfAbsent(bp.getClass(), clazz -> {
                try {
                    return clazz.getMethod("getGender");
                } catch (Exception e) {
                    return null;
                }
            });
            if (method == null) {
                return null;
            }
            Object genderObj = method.invoke(bp);
            return genderObj != null ? genderObj.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String getStatusFromBattlePokemon(ClientBattlePokemon bp) {
        if (bp == null) {
            return null;
        }
        try {
            Method getStatus = battlePokemonStatusMethodCache.computeIfAbsent(bp.getClass(), clazz -> {
                try {
                    return clazz.getMethod("getStatus");
                } catch (Exception e) {
                    return null;
                }
            });
            if (getStatus == null) {
                return null;
            }

            Object statusObj = getStatus.invoke(bp);
            if (statusObj == null) {
                return null;
            }

            // The status method is cached per status object class, separately from the battle
            // Pokemon class. Both lookups are needed to reach the Showdown name.
            Method getShowdownName = statusShowdownNameMethodCache.computeIfAbsent(statusObj.getClass(), clazz -> {
                try {
                    return clazz.getMethod("getShowdownName");
                } catch (Exception e) {
                    return null;
                }
            });
            if (getShowdownName == null) {
                return null;
            }

            Object showdownName = getShowdownName.invoke(statusObj);
            return showdownName != null ? showdownName.toString() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String getCurrentFormNameLower(Object pokemonData) {
        if (pokemonData == null) {
            return null;
        }
        try {
            // Any failure along the form path reads as null, and callers treat null as no form.
            Method getFormMethod = getZeroArgMethodCached(pokemonData.getClass(), "getForm");
            if (getFormMethod == null) {
                return null;
            }
            Object form = getFormMethod.invoke(pokemonData);
            if (form == null) {
                return null;
            }

            Method formNameMethod = getZeroArgMethodCached(form.getClass(), "getName");
            if (formNameMethod == null) {
                return null;
            }

            Object formName = formNameMethod.invoke(form);
            return formName != null ? formName.toString().toLowerCase() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static int getBaseSpeedCached(Object pokemonData,
                                          UUID pokemonUUID,
                                          String pokemonName,
                                          String formNameLower) {
        if (pokemonData == null) {
            return 0;
        }

        // Unlike the other caches, this key carries no battle id. An entry can be reused across
        // battles for up to 5 seconds when the form is unchanged.
        String key = pokemonUUID != null
            ? ("uuid:" + pokemonUUID)
            : ("name:" + (pokemonName != null ? pokemonName.toLowerCase() : "unknown"));
        long now = System.currentTimeMillis();

        BaseSpeedCacheData cached = baseSpeedCache.get(key);
        if (cached != null && now <= cached.expiresAt) {
            // Form names are compared null-safely. A form change, such as into a mega form,
            // refetches the base speed even within the lifetime.
            boolean sameForm = (cached.formNameLower == null && formNameLower == null)
                || (cached.formNameLower != null && cached.formNameLower.equals(formNameLower));
            if (sameForm) {
                return cached.baseSpeed;
            }
        }

        int baseSpeed = extractBaseSpeedFromPokemonData(pokemonData);
        baseSpeedCache.put(key, new BaseSpeedCacheData(now + BASE_SPEED_CACHE_TTL_MS, formNameLower, baseSpeed));

        if (baseSpeedCache.size() > 256) {
            baseSpeedCache.entrySet().removeIf(entry -> now > entry.getValue().expiresAt);
            if (baseSpeedCache.size() > 384) {
                baseSpeedCache.clear();
            }
        }

        return baseSpeed;
    }

    private static int extractBaseSpeedFromPokemonData(Object pokemonData) {
        int baseSpeed = 0;
        try {
            Method getFormMethod = getZeroArgMethodCached(pokemonData.getClass(), "getForm");
            if (getFormMethod != null) {
                Object form = getFormMethod.invoke(pokemonData);
                if (form != null) {
                    Method getBaseStats = getZeroArgMethodCached(form.getClass(), "getBaseStats");
                    if (getBaseStats != null) {
                        baseSpeed = extractBaseSpeedFromStats(getBaseStats.invoke(form));
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // A base speed of 0 from the form counts as missing, and the species' base stats are tried
        // instead.
        if (baseSpeed > 0) {
            return baseSpeed;
        }

        try {
            Method getSpeciesMethod = getZeroArgMethodCached(pokemonData.getClass(), "getSpecies");
            if (getSpeciesMethod == null) {
                return 0;
            }
            Object species = getSpeciesMethod.invoke(pokemonData);
            if (species == null) {
                return 0;
            }

            Method getBaseStats = getZeroArgMethodCached(species.getClass(), "getBaseStats");
            if (getBaseStats == null) {
                return 0;
            }
            return extractBaseSpeedFromStats(getBaseStats.invoke(species));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static int extractBaseSpeedFromStats(Object statsObj) {
        // Anything that is not a Map, null included, reads as base speed 0. Callers then hide the
        // range.
        if (!(statsObj instanceof Map<?, ?> statsMap)) {
            return 0;
        }
        for (Map.Entry<?, ?> entry : statsMap.entrySet()) {
            if (!(entry.getValue() instanceof Number speedValue)) {
                continue;
            }
            String statName = String.valueOf(entry.getKey()).toLowerCase();
            // The stat key is matched on its text, either containing "speed" or equal to "spe".
            // The first numeric match in the map's iteration order is returned, and non-numeric
            // values are skipped.
            if (statName.contains("speed") || statName.equals("spe")) {
                return speedValue.intValue();
            }
        }
        return 0;
    }

    private static ResourceLocation getTeraIcon(String typeName) {
        // A null type name falls back to the normal tera icon. Names are lowercased to match the
        // texture file names, and each location is built once per name.
        String key = typeName == null ? "normal" : typeName.toLowerCase();
        return teraIconCache.computeIfAbsent(
                key,
                k -> ResourceLocation.parse(MEGA_SHOWDOWN_TERA_PATH + k + ".png")
        );
    }


    /**
     * Gets health percentage from battle state (fallback when Pokemon instance not available).
     */
    private static float getHealthPercentFromBattle(ClientBattle battle, String pokemonName, boolean isPlayerPokemon) {
        // This uses the same fraction rule as computeHealthPercent, but matches on one side by
        // species name only.
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

        ClientBattleSide side = isPlayerPokemon ? playerSide : opponentSide;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null && bp.getSpecies().getName().equalsIgnoreCase(pokemonName)) {
                    // ClientBattlePokemon has hpValue (current HP) and maxHp
                    // However, opponent Pokemon might report hpValue as a percentage instead
                    float hpValue = bp.getHpValue();
                    float maxHp = bp.getMaxHp();
                    
                    // If hpValue is suspiciously small (like <= 1.0) for an opponent Pokemon,
                    // it might be a percentage already (0-1 range instead of actual HP points)
                    if (!isPlayerPokemon && hpValue <= 1.0f && maxHp > 1.0f) {
                        // hpValue is already a percentage (0-1), use it directly
                        return hpValue;
                    }
                    
                    // Normal case: compute percentage from current/max HP
                    return maxHp > 0 ? (hpValue / maxHp) : 1.0f;
                }
            }
        }

        return 1.0f; // Default to full HP if not found
    }

    /**
     * Gets gender from battle Pokemon state.
     */
    private static String getGenderFromBattle(ClientBattle battle, String pokemonName, boolean isPlayerPokemon) {
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

        ClientBattleSide side = isPlayerPokemon ? playerSide : opponentSide;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null && bp.getSpecies().getName().equalsIgnoreCase(pokemonName)) {
                    // ClientBattlePokemon has getGender() method - return the Gender enum as string
                    try {
                        Method getGenderMethod = bp.getClass().getMethod("getGender");
                        Object genderObj = getGenderMethod.invoke(bp);
                        if (genderObj != null) {
                            return genderObj.toString();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null; // Gender not found
    }

    /**
     * Gets status from battle Pokemon state.
     */
    private static String getStatusFromBattle(ClientBattle battle, String pokemonName, boolean isPlayerPokemon) {
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

        ClientBattleSide side = isPlayerPokemon ? playerSide : opponentSide;
        for (ClientBattleActor actor : side.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null && bp.getSpecies().getName().equalsIgnoreCase(pokemonName)) {
                    // ClientBattlePokemon has getStatus() method that returns PersistentStatus
                    // PersistentStatus has a getShowdownName() method
                    try {
                        Method getStatusMethod = bp.getClass().getMethod("getStatus");
                        Object statusObj = getStatusMethod.invoke(bp);
                        if (statusObj != null) {
                            Method getShowdownNameMethod = statusObj.getClass().getMethod("getShowdownName");
                            Object showdownName = getShowdownNameMethod.invoke(statusObj);
                            if (showdownName != null) {
                                return showdownName.toString();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null; // Status not found
    }

    /**
     * Determines if a Pokemon entity belongs to the player side by matching Pokemon UUID.
     * This is more accurate than name matching.
     */
    private static boolean isPlayerPokemonByPokemonUUID(ClientBattle battle, UUID pokemonUUID, String pokemonName) {
        // Without a UUID, or with one not found among active Pokemon, the side is decided by
        // species name.
        if (pokemonUUID == null) {
            return isPlayerSidePokemon(battle, pokemonName); // Fallback to name matching
        }

        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

        // Check player side by UUID
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null) {
                    UUID battlePokemonUUID = bp.getUuid();
                    if (battlePokemonUUID != null && battlePokemonUUID.equals(pokemonUUID)) {
                        return true;
                    }
                }
            }
        }

        // Check opponent side by UUID
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null) {
                    UUID battlePokemonUUID = bp.getUuid();
                    if (battlePokemonUUID != null && battlePokemonUUID.equals(pokemonUUID)) {
                        return false;
                    }
                }
            }
        }

        // Fallback: if not found in battle state, use name matching
        return isPlayerSidePokemon(battle, pokemonName);
    }

    /**
     * Determines if a Pokemon entity belongs to the player side (fallback method using name).
     * Anything not found on the player side is treated as an opponent.
     */
    private static boolean isPlayerSidePokemon(ClientBattle battle, String pokemonName) {
        // Only the player side is searched. A null name, or one not found there, counts as an
        // opponent.
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);

        // Check player side
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon bp = active.getBattlePokemon();
                if (bp != null && bp.getSpecies().getName().equalsIgnoreCase(pokemonName)) {
                    CobblemonBattleInfoClient.debug("[BattleEntityOverlay] {} found on PLAYER side", pokemonName);
                    return true;
                }
            }
        }

        CobblemonBattleInfoClient.debug("[BattleEntityOverlay] {} NOT found on player side -> must be OPPONENT", pokemonName);
        return false;
    }

    /**
     * Renders the mega evolution icon next to the type icon.
     * For player side: placed right of the type icons.
     * For opponent side: placed left of the type icons.
     */
    private static void renderMegaIcon(PoseStack poseStack, boolean isPlayer, int typeCount, boolean useAlternativeStyle) {
        // Enable depth test so mega icon is hidden behind walls
        RenderSystem.enableDepthTest();
        RenderSystem.setShaderTexture(0, MEGA_ICON);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableBlend();
        
        // Apply brightness to mega icons
        float brightness = BattleExtrasConfig.getBattleNameplateBrightness();
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0f);
        
        Matrix4f matrix = poseStack.last().pose();
        
        // Calculate type icon position and width (same logic as renderTypeIcons)
        float typeIconsWidth = typeCount * TYPE_DISPLAY_SIZE + (typeCount - 1) * 2;
        
        float typeIconPaddingX = useAlternativeStyle ? ALT_TYPE_ICON_PADDING_X : 3.0f;
        // This matches the type icon top in renderTypeIcons: 20 + 3 = 23 for the default style and
        // 20 - 10 = 10 otherwise.
        float baseY = 20.0f + (useAlternativeStyle ? ALT_TYPE_ICON_Y : 3.0f);
        float typeIconTopY = baseY; // Top of Pokemon type icons
        
        // Type icon is 12px tall, mega icon is 6px tall
        float megaIconY = typeIconTopY + 3.0f;
        
        // Position mega icon next to type icon
        float megaIconX;
        // Without offsets, the 6-pixel icon sits 3 pixels down, centred on the 12-pixel type
        // icons, 2 pixels outside them. The per-count offsets then move it from there.
        if (isPlayer) {
            // Player: start from left padding, then position mega icon after type icons
            float typeIconStartX = -TEXTURE_WIDTH / 2.0f + typeIconPaddingX;
            megaIconX = typeIconStartX + typeIconsWidth + 2.0f; // 2.0f padding
        } else {
            // Opponent: position mega icon in front of (left of) type icons
            float typeIconEndX = TEXTURE_WIDTH / 2.0f - typeIconPaddingX;
            float typeIconStartX = typeIconEndX - typeIconsWidth;
            // With more than two types, no offset applies and this unshifted position is used.
            megaIconX = typeIconStartX - MEGA_ICON_DISPLAY_SIZE - 2.0f; // 2.0f padding
        }
        
        // Apply offsets based on side, type count, and style
        if (typeCount == 1) {
            // Single-type Pokemon - use different offsets
            if (useAlternativeStyle) {
                // Alternative style offsets for single-type
                if (isPlayer) {
                    // The alternative single-type player position uses these literal offsets
                    // rather than a field.
                    megaIconX += -18.0f;
                    megaIconY += -21.0f;
                } else {
                    megaIconX += MEGA_ICON_OFFSET_X_OPPONENT_ALT_SINGLE;
                    megaIconY += MEGA_ICON_OFFSET_Y_OPPONENT_ALT_SINGLE;
                }
            } else {
                // Normal style offsets for single-type
                megaIconX += isPlayer ? MEGA_ICON_OFFSET_X_PLAYER_OVERLAY_SINGLE : MEGA_ICON_OFFSET_X_OPPONENT_OVERLAY_SINGLE;
                megaIconY += isPlayer ? MEGA_ICON_OFFSET_Y_PLAYER_OVERLAY_SINGLE : MEGA_ICON_OFFSET_Y_OPPONENT_OVERLAY_SINGLE;
            }
        } else if (typeCount == 2) {
            // Double-type Pokemon
            if (useAlternativeStyle) {
                // Alternative style offsets for double-type
                megaIconX += isPlayer ? MEGA_ICON_OFFSET_X_PLAYER_ALT : MEGA_ICON_OFFSET_X_OPPONENT_ALT;
                megaIconY += isPlayer ? MEGA_ICON_OFFSET_Y_PLAYER_ALT : MEGA_ICON_OFFSET_Y_OPPONENT_ALT;
            } else {
                // Normal style offsets for double-type
                megaIconX += isPlayer ? MEGA_ICON_OFFSET_X_PLAYER_OVERLAY : MEGA_ICON_OFFSET_X_OPPONENT_OVERLAY;
                megaIconY += isPlayer ? MEGA_ICON_OFFSET_Y_PLAYER_OVERLAY : MEGA_ICON_OFFSET_Y_OPPONENT_OVERLAY;
            }
        }
        
        // Slightly forward Z to ensure it renders on top (but still respects depth test for walls)
        float megaZOffset = -0.1f;
        
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX);
        
        buffer.addVertex(matrix, megaIconX, megaIconY, megaZOffset)
                .setUv(0, 0);
        buffer.addVertex(matrix, megaIconX, megaIconY + MEGA_ICON_DISPLAY_SIZE, megaZOffset)
                .setUv(0, 1);
        buffer.addVertex(matrix, megaIconX + MEGA_ICON_DISPLAY_SIZE, megaIconY + MEGA_ICON_DISPLAY_SIZE, megaZOffset)
                .setUv(1, 1);
        buffer.addVertex(matrix, megaIconX + MEGA_ICON_DISPLAY_SIZE, megaIconY, megaZOffset)
                .setUv(1, 0);
        
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        
        // Reset color after mega icon
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Renders only the current-values part of the speed display:
     * "Spd: X" when the stat is exact, or "Spd: X-Y" when it must be estimated.
     */
    private static void renderSpeedRange(
        PoseStack poseStack,
        net.minecraft.client.gui.Font font,
        int baseSpeed,
        int level,
        boolean isPlayer,
        String pokemonName,
        String displayName,
        Integer exactPlayerSpeed,
        MatchedBattlePokemon matchedBattlePokemon,
        int nameplateStyle,
        MultiBufferSource.BufferSource textBuffer
    ) {
        // Check if speed range tooltip is enabled in config
        if (!BattleExtrasConfig.isSpeedRangeEnabled()) {
            // Both config switches must be on for any speed text to appear.
            return;
        }

        // Only show when Hide Battle Tiles toggle is enabled
        if (!BattleExtrasConfig.isHideBattleTilesEnabled()) {
            return;
        }

        try {
            String side = isPlayer ? "player" : "opponent";

            // Stage lookups try the entity's species name, its translated name, and the battle
            // Pokemon's display and species names, in that order.
            int speedStage = resolveTrackedStatStage(
                side,
                "speed",
                pokemonName,
                displayName,
                getBattlePokemonDisplayName(matchedBattlePokemon != null ? matchedBattlePokemon.battlePokemon : null),
                getBattlePokemonSpeciesName(matchedBattlePokemon != null ? matchedBattlePokemon.battlePokemon : null)
            );
            // Any remaining Tailwind turn on this side doubles the speed, after stat stages.
            boolean hasTailwind = BattleMessageSubscriber.getTailwindTurns(side) > 0;
            
            // Exact speed when known, otherwise an estimated range from the base stat
            int minSpeed;
            int maxSpeed;
            
            if (exactPlayerSpeed != null && exactPlayerSpeed.intValue() > 0) {
                // The exact speed goes through the same stage and Tailwind steps as the range, so
                // both forms compare alike.
                int displayedSpeed = applySpeedStageModifier(exactPlayerSpeed.intValue(), speedStage);
                if (hasTailwind) {
                    displayedSpeed *= 2;
                }
                String speedText = "Spd: " + displayedSpeed;
                
                int color = 0xFFAADDFF; // Default color
                
                // Change color based on stat stages
                if (speedStage > 0) {
                    // Boosted: green
                    color = 0xFF55FF55;
                } else if (speedStage < 0) {
                    // Lowered: red
                    color = 0xFFFF5555;
                }
                
                // Position exact speed like estimated speed
                float textZOffset = 0.1f;
                float speedY = 14.0f;
                float textScale = 0.85f;
                int textWidth = font.width(speedText);
                float speedX;
                if (isPlayer) {
                    float baseRightPosition = 75.0f;
                    // The text is shifted left by 40% of its unscaled width. A 40-unit text on the
                    // player side lands at -16 + 75 - 40 = 19.
                    speedX = -textWidth * 0.4f + baseRightPosition + -40.0f;
                } else {
                    float baseLeftPosition = -75.0f;
                    speedX = -textWidth * 0.4f + baseLeftPosition + 35.0f;
                }
                
                poseStack.pushPose();
                poseStack.translate(speedX, speedY, textZOffset);
                poseStack.scale(textScale, textScale, textScale);
                font.drawInBatch(speedText, 0, 0, color, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
                poseStack.popPose();
                // The exact branch draws and returns on its own, so the range code below only runs
                // for estimates.
                return;
            } else if (baseSpeed > 0) {
                // Min speed: hindering nature, 0 IVs, 0 EVs
                minSpeed = (int) Math.floor((((2 * baseSpeed + 0 + 0) * level) / 100 + 5) * 0.9);
                // Max speed: beneficial nature, 31 IVs, max EV contribution (252 / 4 = 63)
                maxSpeed = (int) Math.floor((((2 * baseSpeed + 31 + 63) * level) / 100 + 5) * 1.1);
                // Worked bounds for base 100 at level 50. Min is (200*50/100 + 5) * 0.9 = 94.5,
                // floored to 94. Max is ((200+31+63)*50/100 + 5) * 1.1 = 167.2, floored to 167.
                // The division inside is integer division. The stage is applied to each bound
                // separately, and Tailwind then doubles both.
                minSpeed = applySpeedStageModifier(minSpeed, speedStage);
                maxSpeed = applySpeedStageModifier(maxSpeed, speedStage);
                if (hasTailwind) {
                    minSpeed *= 2;
                    maxSpeed *= 2;
                }
            } else {
                // An unknown base speed of 0 shows no speed text at all, rather than a range of 5.
                return;
            }
            
            // Determine color based on stat stages
            // Light blue for unmodified, green for boosted, red for lowered
            int color = 0xFFAADDFF; // Default light blue color
            
            // Change color based on stat stages
            if (speedStage > 0) {
                // Boosted: green
                color = 0xFF55FF55;
            } else if (speedStage < 0) {
                // Lowered: red
                color = 0xFFFF5555;
            }
            
            // Format the speed text - always show range
            String speedText = "Spd: " + minSpeed + "-" + maxSpeed;
            
            // The range uses the same Y, scale and anchors as the exact value, so switching
            // between them does not move the text.
            float textZOffset = 0.1f; // Ensure it renders in front but still depth-tests against walls
            float speedY = 14.0f;
            float textScale = 0.85f;
            
            // Calculate text width for positioning
            int textWidth = font.width(speedText);
            
            // Position X based on player/opponent side
            // Player: anchor at +75, shifted left by 40
            // Opponent: anchor at -75, shifted right by 35
            float speedX;
            if (isPlayer) {
                float baseRightPosition = 75.0f;
                float centeringOffset = -textWidth * 0.4f;
                float playerRightOffset = -40.0f;
                speedX = centeringOffset + baseRightPosition + playerRightOffset;
            } else {
                float baseLeftPosition = -75.0f;
                float centeringOffset = -textWidth * 0.4f;
                float opponentRightOffset = 35.0f;
                speedX = centeringOffset + baseLeftPosition + opponentRightOffset;
            }
            
            poseStack.pushPose();
            poseStack.translate(speedX, speedY, textZOffset);
            poseStack.scale(textScale, textScale, textScale);
            font.drawInBatch(speedText, 0, 0, color, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
            poseStack.popPose();
        } catch (Throwable t) {
            // Silently fail to avoid disrupting rendering
        }
    }

    private static int applySpeedStageModifier(int speed, int speedStage) {
        if (speedStage > 0) {
            // Positive stages scale by (2+stage)/2, so +1 gives ×1.5 and +6 gives ×4. The product
            // is taken in int before dividing, then truncated: 101 at +1 is 303/2.0 = 151.
            return (int) (speed * (2 + speedStage) / 2.0);
        }
        if (speedStage < 0) {
            // Negative stages scale by 2/(2-stage), so -1 gives ×2/3 and -6 gives ×1/4. For
            // example, 100 at -1 is 200/3 = 66.67, truncated to 66.
            return (int) (speed * 2.0 / (2 - speedStage));
        }
        return speed;
    }

    private static Integer resolveExactPlayerSpeed(Object pokemonData,
                                                   MatchedBattlePokemon matchedBattlePokemon,
                                                   UUID pokemonUUID) {
        // When the battle runs this Pokemon at a level other than its party level, the exact value
        // is not trusted. Returning null makes the overlay fall back to the estimated range.
        if (shouldUseRangeForForcedLevelClone(matchedBattlePokemon)) {
            return null;
        }

        // Sources are tried from most battle-specific to least. The first positive value wins, and
        // zero or negative values count as unknown.
        Integer battleStateSpeed = getBattleStatePlayerSpeed(matchedBattlePokemon);
        if (battleStateSpeed != null && battleStateSpeed > 0) {
            return battleStateSpeed;
        }

        Integer battleLevelPartySpeed = getBattleLevelSpeedFromLocalParty(matchedBattlePokemon);
        if (battleLevelPartySpeed != null && battleLevelPartySpeed > 0) {
            return battleLevelPartySpeed;
        }

        // Once we have an actual in-battle player-side Pokemon, we should never fall back
        // to the side-wide party scan because it can pick up team-mates with the same
        // species name and turn an exact speed into a bad range estimate.
        if (matchedBattlePokemon != null && matchedBattlePokemon.battlePokemon != null) {
            return null;
        }

        // This is only reached when no battle Pokemon was matched. The level passed is therefore
        // 0, and the Pokemon's own level is used.
        Integer directSpeed = getExactSpeedFromPokemonData(
            pokemonData,
            matchedBattlePokemon != null && matchedBattlePokemon.battlePokemon != null
                ? matchedBattlePokemon.battlePokemon.getLevel()
                : 0
        );
        if (directSpeed != null && directSpeed > 0) {
            return directSpeed;
        }

        // Still within a live battle flow, so only trust an exact match we can anchor to
        // this specific Pokemon entity instead of the player's broader party.
        if (matchedBattlePokemon != null && matchedBattlePokemon.battlePokemon != null) {
            return null;
        }

        // The party lookup needs the entity's Pokemon UUID. Without it, null is returned and the
        // range is shown.
        return getActualPlayerSpeedFromParty(pokemonUUID);
    }

    private static boolean shouldUseRangeForForcedLevelClone(MatchedBattlePokemon matchedBattlePokemon) {
        if (matchedBattlePokemon == null || matchedBattlePokemon.battlePokemon == null) {
            return false;
        }

        try {
            Pokemon localPartyPokemon = LocalBattlePartyTracker.findLocalPartyPokemon(matchedBattlePokemon.battlePokemon);
            if (localPartyPokemon == null) {
                return false;
            }

            int battleLevel = matchedBattlePokemon.battlePokemon.getLevel();
            int truePartyLevel = localPartyPokemon.getLevel();
            // Both levels must be known and positive before a mismatch counts. An unknown level
            // never forces the range.
            return battleLevel > 0 && truePartyLevel > 0 && battleLevel != truePartyLevel;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Integer getBattleStatePlayerSpeed(MatchedBattlePokemon matchedBattlePokemon) {
        if (matchedBattlePokemon == null || matchedBattlePokemon.battlePokemon == null) {
            return null;
        }

        int battleLevel = 0;
        try {
            battleLevel = matchedBattlePokemon.battlePokemon.getLevel();
        } catch (Throwable ignored) {
        }

        // Order within the battle state: the actor's own team entry, then a Pokemon built from
        // battle properties, then reflective getters on the battle Pokemon.
        Integer actorPokemonSpeed = getExactSpeedFromActorPokemon(matchedBattlePokemon);
        if (actorPokemonSpeed != null && actorPokemonSpeed > 0) {
            return actorPokemonSpeed;
        }

        Object createdBattlePokemon = createPokemonFromBattleProperties(matchedBattlePokemon.battlePokemon);
        Integer createdSpeed = getExactSpeedFromPokemonData(createdBattlePokemon, battleLevel);
        if (createdSpeed != null && createdSpeed > 0) {
            return createdSpeed;
        }

        // Each name is tried in turn. A missing method, a throw or a non-positive result just
        // moves on to the next.
        String[] battleMethodNames = {
                "getEffectedPokemon",
                "effectedPokemon",
                "getPokemon",
                "pokemon",
                "getOriginalPokemon"
        };

        for (String methodName : battleMethodNames) {
            try {
                Method method = matchedBattlePokemon.battlePokemon.getClass().getMethod(methodName);
                Object battleBackedPokemon = method.invoke(matchedBattlePokemon.battlePokemon);
                Integer speed = getExactSpeedFromPokemonData(battleBackedPokemon, battleLevel);
                if (speed != null && speed > 0) {
                    return speed;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    private static Integer getBattleLevelSpeedFromLocalParty(MatchedBattlePokemon matchedBattlePokemon) {
        if (matchedBattlePokemon == null || matchedBattlePokemon.battlePokemon == null) {
            return null;
        }

        try {
            Pokemon localPartyPokemon = LocalBattlePartyTracker.findLocalPartyPokemon(matchedBattlePokemon.battlePokemon);
            if (localPartyPokemon == null) {
                return null;
            }

            int battleLevel = matchedBattlePokemon.battlePokemon.getLevel();
            if (battleLevel <= 0) {
                return null;
            }

            // The party Pokemon's real IVs, EVs and nature are used at the level the battle runs
            // it at.
            return computeStatAtLevel(localPartyPokemon, Stats.SPEED, battleLevel);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer getExactSpeedFromActorPokemon(MatchedBattlePokemon matchedBattlePokemon) {
        if (matchedBattlePokemon == null || matchedBattlePokemon.activePokemon == null) {
            return null;
        }

        try {
            ClientBattleActor actor = matchedBattlePokemon.activePokemon.getActor();
            if (actor == null || actor.getPokemon() == null || actor.getPokemon().isEmpty()) {
                return null;
            }

            UUID battlePokemonUuid = matchedBattlePokemon.battlePokemon != null
                    ? matchedBattlePokemon.battlePokemon.getUuid()
                    : null;

            // A UUID match is preferred. The species fallback below returns the first team member
            // of that species.
            if (battlePokemonUuid != null) {
                for (Pokemon actorPokemon : actor.getPokemon()) {
                    if (actorPokemon == null || !battlePokemonUuid.equals(actorPokemon.getUuid())) {
                        continue;
                    }
                    // This returns the stored stat, not one recomputed at the battle level.
                    return actorPokemon.getStat(Stats.SPEED);
                }
            }

            String battleSpeciesName = getBattlePokemonSpeciesName(matchedBattlePokemon.battlePokemon);
            if (battleSpeciesName == null || battleSpeciesName.isBlank()) {
                return null;
            }

            for (Pokemon actorPokemon : actor.getPokemon()) {
                if (actorPokemon == null || actorPokemon.getSpecies() == null) {
                    continue;
                }
                if (!battleSpeciesName.equalsIgnoreCase(actorPokemon.getSpecies().getName())) {
                    continue;
                }
                return actorPokemon.getStat(Stats.SPEED);
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static Object createPokemonFromBattleProperties(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        try {
            Method getPropertiesMethod = battlePokemon.getClass().getMethod("getProperties");
            Object properties = getPropertiesMethod.invoke(battlePokemon);
            if (properties == null) {
                return null;
            }

            // Calling create on the properties object builds a separate Pokemon only to read its
            // stats from.
            Method createMethod = properties.getClass().getMethod("create");
            return createMethod.invoke(properties);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer getExactSpeedFromPokemonData(Object pokemonData, int battleLevel) {
        if (pokemonData == null) {
            return null;
        }

        // A Pokemon is computed at the battle level when one is given, else at its own level. A
        // level of 0 or less falls through to the reflective getStat.
        if (pokemonData instanceof Pokemon pokemon) {
            int level = battleLevel > 0 ? battleLevel : pokemon.getLevel();
            if (level > 0) {
                return computeStatAtLevel(pokemon, Stats.SPEED, level);
            }
        }

        try {
            Method getStatMethod = pokemonData.getClass().getMethod("getStat", Stat.class);
            Object statValue = getStatMethod.invoke(pokemonData, Stats.SPEED);
            // Zero or negative values count as unknown.
            if (statValue instanceof Number number && number.intValue() > 0) {
                return number.intValue();
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static int computeStatAtLevel(Pokemon pokemon, Stats stat, int level) {
        try {
            Integer baseVal = pokemon.getForm().getBaseStats().get(stat);
            // A form with no entry for this stat is computed as base 1, not skipped.
            int base = baseVal != null ? baseVal : 1;
            int iv = pokemon.getIvs().getOrDefault(stat);
            int ev = pokemon.getEvs().getOrDefault(stat);
            // Same shape as the range estimate, but with this Pokemon's real IVs and EVs. EVs go
            // through integer /4, so 255 EVs count as 63. For base 100, 31 IVs, 252 EVs at level
            // 50: 294*50/100 + 5 = 152, and the nature then adjusts that.
            int innerValue = (2 * base + iv + (ev / 4)) * level / 100 + 5;
            return pokemon.getEffectiveNature().modifyStat(stat, innerValue);
        } catch (Throwable ignored) {
            // If any part of the manual formula throws, the stored stat is used. If that also
            // throws, 1 is returned, so callers always get a positive number.
            try {
                return pokemon.getStat(stat);
            } catch (Throwable ignoredToo) {
                return 1;
            }
        }
    }

    private static Integer getActualPlayerSpeedFromParty(UUID pokemonUUID) {
        if (pokemonUUID == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;

        try {
            // Read the cached client party from CobblemonClient's storage via reflection
            Object storage = CobblemonClient.INSTANCE.getStorage();
            // The private party field is read with setAccessible. Any failure here just moves on
            // to the second lookup.
            Field partyField = storage.getClass().getDeclaredField("party");
            partyField.setAccessible(true);
            Object clientParty = partyField.get(storage);
            Object cachedPartyPokemon = clientParty.getClass().getMethod("findByUUID", UUID.class).invoke(clientParty, pokemonUUID);
            if (cachedPartyPokemon != null) {
                return ((Pokemon) cachedPartyPokemon).getStat(Stats.SPEED);
            }
        } catch (Throwable ignored) {}

        // The second lookup needs a loaded level for its registry access.
        if (mc.level == null) return null;
        try {
            Iterable<Pokemon> party = Cobblemon.INSTANCE.getStorage().getParty(mc.player.getUUID(), mc.level.registryAccess());
            for (Pokemon partyPokemon : party) {
                if (partyPokemon == null) {
                    continue;
                }
                if (!pokemonUUID.equals(partyPokemon.getUuid())) {
                    continue;
                }
                return partyPokemon.getStat(Stats.SPEED);
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    private static int resolveTrackedStatStage(String side, String stat, String... candidateNames) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (candidateNames != null) {
            for (String candidateName : candidateNames) {
                if (candidateName != null && !candidateName.isBlank()) {
                    candidates.add(candidateName);
                }
            }
        }

        // Candidates are deduplicated in their given order, and blank ones are skipped. The first
        // name with any tracked stages decides the result, even when it has none for this stat.
        for (String candidate : candidates) {
            Map<String, Integer> stages = BattleMessageSubscriber.getStatStagesForPokemon(side, candidate);
            if (!stages.isEmpty()) {
                return BattleMessageSubscriber.getStatStage(side, candidate, stat);
            }
        }

        // No tracked stages under any name counts as stage 0, an unmodified speed.
        return 0;
    }

    private static String getBattlePokemonDisplayName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        try {
            // A missing display name, or one that throws, gives null so it drops out of the
            // candidate list.
            return battlePokemon.getDisplayName() != null ? battlePokemon.getDisplayName().getString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String getBattlePokemonSpeciesName(ClientBattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return null;
        }

        try {
            return battlePokemon.getSpecies() != null ? battlePokemon.getSpecies().getName() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Renders status text over a colored background box.
     * 
     * @param status Status string like "slp", "psn", "brn", "par", "frz", "tox"
     */
    private static void renderStatus(PoseStack poseStack, net.minecraft.client.gui.Font font, String status, boolean isPlayer, int nameplateStyle, MultiBufferSource.BufferSource textBuffer) {
        // A status string that is present but empty draws nothing, the same as a missing one.
        if (status == null || status.isEmpty()) {
            return;
        }

        // Status abbreviations
        String statusText = status.toUpperCase();
        int bgColor; // Background color
        int textColor = 0xFFFFFFFF; // White text
        
        // Set color and abbreviation based on status
        if (status.equalsIgnoreCase("psn") || status.equalsIgnoreCase("tox")) {
            bgColor = 0xFFA040A0; // Purple
            if (status.equalsIgnoreCase("tox")) {
                statusText = "TOX";
            }
        } else {
            switch (status.toLowerCase()) {
                case "slp" -> bgColor = 0xFF9090A0; // Gray-blue
                case "brn" -> bgColor = 0xFFE07030; // Red-orange
                case "par" -> bgColor = 0xFFD0B020; // Yellow
                case "frz" -> bgColor = 0xFF70C8D0; // Light blue
                default -> bgColor = 0xFF808080; // Gray for unknown
            }
        }
        
        float textZOffset = 0.1f; // Slight offset to ensure text renders on top
        
        // The box and text sit 3 pixels below the speed text's Y and share the row with the type
        // icons.
        float statusY = 11.0f;
        float statusX;
        
        // Calculate text width to size the background box
        int textWidth = font.width(statusText);
        float bgPadding = 2.0f; // Small padding around text
        // The box is sized from the 0.7-scaled text width plus 2 pixels on each side. A text 15
        // units wide gives 10.5 + 4 = 14.5.
        float bgWidth = textWidth * 0.7f + bgPadding * 2; // Width based on actual text width
        float bgHeight = 8.0f; // Height of background box
        
        // Position status next to the type icons with some spacing
        float typeIconsWidth = 26.0f; // Approximate width of type icons (2 types max)
        
        // Both sides assume a two-icon width of 26. The player box starts at -67 + 26 + 10 = -31,
        // and the opponent box ends 10 pixels left of 67 - 26.
        if (isPlayer) {
            // Player side: position to the right of type icons
            statusX = -67.0f + typeIconsWidth + 10.0f;
        } else {
            // Opponent side: position to the left of type icons, leaving room for the background
            statusX = 67.0f - typeIconsWidth - bgWidth - 10.0f;
        }
        
        // Render colored background box first
        poseStack.pushPose();
        // The box is drawn immediately and the text only at the batch flush, so the text ends up
        // over the box.
        poseStack.translate(statusX, statusY, textZOffset - 0.01f); // Slightly behind text
        
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = poseStack.last().pose();
        
        // Render colored rectangle background (behind text)
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        
        // Extract RGBA from ARGB int
        float r = ((bgColor >> 16) & 0xFF) / 255.0f;
        // The colours are ARGB ints. Every listed colour has alpha 0xFF, so boxes are opaque.
        float g = ((bgColor >> 8) & 0xFF) / 255.0f;
        float b = (bgColor & 0xFF) / 255.0f;
        float a = ((bgColor >> 24) & 0xFF) / 255.0f;
        
        buffer.addVertex(matrix, 0, 0, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, 0, bgHeight, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, bgWidth, bgHeight, 0).setColor(r, g, b, a);
        buffer.addVertex(matrix, bgWidth, 0, 0).setColor(r, g, b, a);
        
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        
        poseStack.popPose();
        
        // Render status text on top of background using shared buffer source
        poseStack.pushPose();
        // The text is inset by the padding on X and by 1 pixel on Y inside the 8-pixel box.
        poseStack.translate(statusX + bgPadding, statusY + 1, textZOffset);
        poseStack.scale(0.7f, 0.7f, 0.7f); // Smaller text
        font.drawInBatch(statusText, 0, 0, textColor, false, poseStack.last().pose(), textBuffer, Font.DisplayMode.SEE_THROUGH, 0, LIGHT);
        poseStack.popPose();
        
    }
    
}
