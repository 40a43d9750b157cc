/*
 * Builds a client settings screen: a framed panel with a scrolling list of rows grouped under
 * section headers, whose buttons read and write config values through getter and setter lambdas
 * supplied in init. Local options write fields of the BattleExtrasConfig instance, which is saved
 * when the screen closes (keybind changes save at once). The two server options send an
 * UpdateServerConfigPayload carrying both server values and read their state back from
 * ServerConfigHolder. Each row creates its buttons on first render, repositions them every frame,
 * and keeps its last drawn bounds for hit tests and tooltips. Keybind capture is a static
 * handshake: a row click records the row and a start time, and the next key press, an Escape, or a
 * five-second timeout ends it.
 */
package name.modid.client;

import name.modid.net.payload.UpdateServerConfigPayload;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Scrollable config screen with sectioned options.
 */
public class BattleExtrasConfigScreen extends Screen {
    // Panel colors
    private static final int PANEL_BG = color(20, 25, 35, 250);
    /**
     * All colors are packed ARGB ints built by color(), so the alpha byte sits in the top eight
     * bits; values with alpha of 128 or more are negative ints, which is expected for this
     * packing.
     */
    private static final int HEADER_BG = color(30, 40, 60, 255);
    private static final int SECTION_BG = color(28, 35, 50, 255);
    private static final int BORDER_COLOR = color(50, 70, 110, 255);
    private static final int BORDER_HIGHLIGHT = color(100, 140, 200, 255);
    
    // Text colors
    private static final int ACCENT_COLOR = color(120, 180, 255, 255);
    private static final int ACCENT_GOLD = color(255, 200, 100, 255);
    private static final int TEXT_PRIMARY = color(255, 255, 255, 255);
    private static final int TEXT_SECONDARY = color(200, 220, 240, 255);
    private static final int TEXT_DIM = color(140, 160, 180, 255);
    private static final int COLOR_ON = color(100, 255, 150, 255);
    private static final int COLOR_OFF = color(255, 100, 120, 255);
    private static final int SECTION_HEADER = color(180, 200, 255, 255);
    
    /**
     * Packs the four channels as 0xAARRGGBB with no masking, so each argument must stay within
     * 0–255 or it bleeds into the neighbouring channel. For example, color(20, 25, 35, 250) gives
     * 0xFA141923.
     */
    private static int color(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Screen to return to from both the Done button and onClose, so closing this screen restores
     * whatever opened it.
     */
    private final Screen parent;
    /**
     * Rebuilt on every init call, so a resize discards the old rows and their lazily made buttons
     * and creates fresh ones from the current config values.
     */
    private StyledOptionsList optionsList;
    /**
     * Panel geometry computed in init and reused by render, drawPanel, drawHeader and the Done
     * button, so all of them stay aligned after a resize.
     */
    private int panelX, panelY, panelWidth, panelHeight;
    
    // Keybind capture state
    private static Object editingKeybindEntry = null;
    /**
     * Wall-clock millisecond time at which capture started; render compares against it to cancel a
     * capture after five seconds. It is static like editingKeybindEntry, so a pending capture
     * belongs to the class rather than to one screen instance.
     */
    private static long editStartTime = 0;
    
    /**
     * The title component is shown in the header by drawHeader through this.title.
     */
    public BattleExtrasConfigScreen(Screen parent) {
        super(Component.translatable("config.cobblemon-battle-extras.title"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Panel is at most 360 wide with 20 pixels of margin on each side and 20 top and bottom.
        // For example, a 480 by 270 screen gives panelWidth 360, panelHeight 230, panelX 60 and
        // panelY 20.
        panelWidth = Math.min(360, width - 40);
        panelHeight = height - 40;
        panelX = (width - panelWidth) / 2;
        panelY = 20;
        
        // The list starts below the 38-pixel header and stops 45 pixels above the panel bottom to
        // leave room for the capture hint and the Done button. With the example above, top is 58,
        // bottom 205, left 70 and width 340.
        int listTop = panelY + 38;
        int listBottom = panelY + panelHeight - 45;
        int listLeft = panelX + 10;
        int listWidth = panelWidth - 20;
        
        // Rows are 22 pixels high; every row type draws its buttons at height minus 2, leaving a
        // 2-pixel gap between rows.
        optionsList = new StyledOptionsList(minecraft, listWidth, listBottom - listTop, listTop, 22);
        optionsList.setX(listLeft);
        
        // The lambdas below capture this one instance, so every row reads and writes the same
        // object that BattleExtrasConfig.save later persists.
        BattleExtrasConfig config = BattleExtrasConfig.get();
        
        // === Display Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.display").getString());
        // Labels and tooltips are resolved to plain strings now, so a language change takes effect
        // only when init runs again.
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.type_icons").getString(),
            Component.translatable("config.cobblemon-battle-extras.type_icons.tooltip").getString(),
            () -> config.enableTypeIcons,
            val -> config.enableTypeIcons = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.stat_stages").getString(),
            Component.translatable("config.cobblemon-battle-extras.stat_stages.tooltip").getString(),
            () -> config.enableStatStages,
            val -> config.enableStatStages = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.ability_popups").getString(),
            Component.translatable("config.cobblemon-battle-extras.ability_popups.tooltip").getString(),
            () -> config.enableAbilityPopups,
            val -> config.enableAbilityPopups = val
        );
        // Minus and plus move the value by 0.5 between 1.0 and 15.0; the "s" suffix is appended to
        // a one-decimal value, so 7.5 shows as "7.5s".
        optionsList.addSlider(
            Component.translatable("config.cobblemon-battle-extras.popup_duration").getString(),
            Component.translatable("config.cobblemon-battle-extras.popup_duration.tooltip").getString(),
            () -> config.abilityPopupDuration,
            val -> config.abilityPopupDuration = val,
            1.0f, 15.0f, 0.5f, "s"
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.popup_centered").getString(),
            Component.translatable("config.cobblemon-battle-extras.popup_centered.tooltip").getString(),
            () -> config.abilityPopupCentered,
            val -> config.abilityPopupCentered = val
        );
        // The cycle writes 0, 1, 2 and wraps back to 0; the array order must match those indices,
        // since index 0 is labelled with the default entry.
        optionsList.addCycle(
            Component.translatable("config.cobblemon-battle-extras.standby_hud_transparency").getString(),
            Component.translatable("config.cobblemon-battle-extras.standby_hud_transparency.tooltip").getString(),
            () -> config.standbyHudTransparencyMode,
            val -> config.standbyHudTransparencyMode = val,
            3,
            new String[]{
                Component.translatable("config.cobblemon-battle-extras.standby_hud_transparency.default").getString(),
                Component.translatable("config.cobblemon-battle-extras.standby_hud_transparency.invisible").getString(),
                Component.translatable("config.cobblemon-battle-extras.standby_hud_transparency.opaque").getString()
            }
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.field_effects").getString(),
            Component.translatable("config.cobblemon-battle-extras.field_effects.tooltip").getString(),
            () -> config.enableWeatherTerrain,
            val -> config.enableWeatherTerrain = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.entry_hazards").getString(),
            Component.translatable("config.cobblemon-battle-extras.entry_hazards.tooltip").getString(),
            () -> config.enableEntryHazards,
            val -> config.enableEntryHazards = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.screens_display").getString(),
            Component.translatable("config.cobblemon-battle-extras.screens_display.tooltip").getString(),
            () -> config.enableScreensDisplay,
            val -> config.enableScreensDisplay = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.buff_debuff_icons").getString(),
            Component.translatable("config.cobblemon-battle-extras.buff_debuff_icons.tooltip").getString(),
            () -> config.enableVolatileStatusIcons,
            val -> config.enableVolatileStatusIcons = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.turn_counter").getString(),
            Component.translatable("config.cobblemon-battle-extras.turn_counter.tooltip").getString(),
            () -> config.enableTurnCounter,
            val -> config.enableTurnCounter = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.pokemon_count").getString(),
            Component.translatable("config.cobblemon-battle-extras.pokemon_count.tooltip").getString(),
            () -> config.enablePokemonCount,
            val -> config.enablePokemonCount = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.xp_gained").getString(),
            Component.translatable("config.cobblemon-battle-extras.xp_gained.tooltip").getString(),
            () -> config.enableXPGainedDisplay,
            val -> config.enableXPGainedDisplay = val
        );
        
        // === Nameplate Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.nameplates").getString());
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.battle_nameplates").getString(),
            Component.translatable("config.cobblemon-battle-extras.battle_nameplates.tooltip").getString(),
            () -> config.enableBattleNameplates,
            val -> config.enableBattleNameplates = val
        );
        // The three names map to stored values 0, 1 and 2 in array order, and clicking past 2
        // wraps back to 0.
        optionsList.addCycle(
            Component.translatable("config.cobblemon-battle-extras.nameplate_style").getString(),
            Component.translatable("config.cobblemon-battle-extras.nameplate_style.tooltip").getString(),
            () -> config.nameplateStyle,
            val -> config.nameplateStyle = val,
            3,
            new String[]{
                Component.translatable("config.cobblemon-battle-extras.nameplate_style.full").getString(),
                Component.translatable("config.cobblemon-battle-extras.nameplate_style.alternative").getString(),
                Component.translatable("config.cobblemon-battle-extras.nameplate_style.simplified").getString()
            }
        );
        // The "%" suffix makes the slider show the 0.0–1.0 value times 100, rounded, so 0.7
        // displays as "70%" while the stored value stays a fraction.
        optionsList.addSlider(
            Component.translatable("config.cobblemon-battle-extras.nameplate_brightness").getString(),
            Component.translatable("config.cobblemon-battle-extras.nameplate_brightness.tooltip").getString(),
            () -> config.battleNameplateBrightness,
            val -> config.battleNameplateBrightness = val,
            0.0f, 1.0f, 0.1f, "%"
        );
        
        // === Tooltip Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.tooltips").getString());
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.move_tooltips").getString(),
            Component.translatable("config.cobblemon-battle-extras.move_tooltips.tooltip").getString(),
            () -> config.enableMoveTooltips,
            val -> config.enableMoveTooltips = val
        );
        // Ranges from half to double size in steps of 0.1, shown with one decimal and an "x", for
        // example "1.2x".
        optionsList.addSlider(
            Component.translatable("config.cobblemon-battle-extras.move_tooltip_scale").getString(),
            Component.translatable("config.cobblemon-battle-extras.move_tooltip_scale.tooltip").getString(),
            () -> config.moveTooltipScale,
            val -> config.moveTooltipScale = val,
            0.5f, 2.0f, 0.1f, "x"
        );
        // Only two modes, so the cycle alternates between 0 and 1.
        optionsList.addCycle(
            Component.translatable("config.cobblemon-battle-extras.move_tooltip_anchor").getString(),
            Component.translatable("config.cobblemon-battle-extras.move_tooltip_anchor.tooltip").getString(),
            () -> config.moveTooltipAnchorMode,
            val -> config.moveTooltipAnchorMode = val,
            2,
            new String[]{
                Component.translatable("config.cobblemon-battle-extras.move_tooltip_anchor.right").getString(),
                Component.translatable("config.cobblemon-battle-extras.move_tooltip_anchor.above").getString()
            }
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.move_damage_range").getString(),
            Component.translatable("config.cobblemon-battle-extras.move_damage_range.tooltip").getString(),
            () -> config.enableMoveDamageRange,
            val -> config.enableMoveDamageRange = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.switch_tooltips").getString(),
            Component.translatable("config.cobblemon-battle-extras.switch_tooltips.tooltip").getString(),
            () -> config.enableSwitchTooltips,
            val -> config.enableSwitchTooltips = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.switch_matchup_border").getString(),
            Component.translatable("config.cobblemon-battle-extras.switch_matchup_border.tooltip").getString(),
            () -> config.enableSwitchMatchupBorder,
            val -> config.enableSwitchMatchupBorder = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.weakness_tooltip").getString(),
            Component.translatable("config.cobblemon-battle-extras.weakness_tooltip.tooltip").getString(),
            () -> config.enableWeaknessTooltip,
            val -> config.enableWeaknessTooltip = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.speed_range").getString(),
            Component.translatable("config.cobblemon-battle-extras.speed_range.tooltip").getString(),
            () -> config.enableSpeedRange,
            val -> config.enableSpeedRange = val
        );
        
        // === Controls Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.controls").getString());
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.controller_nav").getString(),
            Component.translatable("config.cobblemon-battle-extras.controller_nav.tooltip").getString(),
            () -> config.enableControllerNavigation,
            val -> config.enableControllerNavigation = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.b_button_reenter").getString(),
            Component.translatable("config.cobblemon-battle-extras.b_button_reenter.tooltip").getString(),
            () -> config.enableBButtonReenterBattle,
            val -> config.enableBButtonReenterBattle = val
        );
        // The stored value is a GLFW key code, or -1 when unbound; clicking the row starts capture
        // and right-clicking it clears the binding.
        optionsList.addKeybind(
            Component.translatable("config.cobblemon-battle-extras.battle_back_key").getString(),
            Component.translatable("config.cobblemon-battle-extras.battle_back_key.tooltip").getString(),
            () -> config.battleBackKey,
            val -> config.battleBackKey = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.instant_npc_forfeit").getString(),
            Component.translatable("config.cobblemon-battle-extras.instant_npc_forfeit.tooltip").getString(),
            () -> config.enableInstantNPCForfeit,
            val -> config.enableInstantNPCForfeit = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.instant_wild_run").getString(),
            Component.translatable("config.cobblemon-battle-extras.instant_wild_run.tooltip").getString(),
            () -> config.enableInstantWildRun,
            val -> config.enableInstantWildRun = val
        );
        
        // === Battle Log Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.battle_log").getString());
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.auto_expand_log").getString(),
            Component.translatable("config.cobblemon-battle-extras.auto_expand_log.tooltip").getString(),
            () -> config.enableAutoExpandLog,
            val -> config.enableAutoExpandLog = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.log_to_chat").getString(),
            Component.translatable("config.cobblemon-battle-extras.log_to_chat.tooltip").getString(),
            () -> config.enableBattleLogChatMessages,
            val -> config.enableBattleLogChatMessages = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.log_coloring").getString(),
            Component.translatable("config.cobblemon-battle-extras.log_coloring.tooltip").getString(),
            () -> config.enableBattleLogColoring,
            val -> config.enableBattleLogColoring = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.log_recording").getString(),
            Component.translatable("config.cobblemon-battle-extras.log_recording.tooltip").getString(),
            () -> config.enableBattleLogRecording,
            val -> config.enableBattleLogRecording = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.enhanced_battle_log").getString(),
            Component.translatable("config.cobblemon-battle-extras.enhanced_battle_log.tooltip").getString(),
            () -> config.useEnhancedBattleLogStyle,
            val -> config.useEnhancedBattleLogStyle = val
        );
        
        // === Visual Style Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.visual").getString());
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_top_tiles").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_top_tiles.tooltip").getString(),
            () -> config.enableCustomTopBattleTiles,
            val -> config.enableCustomTopBattleTiles = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_edge_tabs").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_edge_tabs.tooltip").getString(),
            () -> config.enableCustomEdgeStatTabs,
            val -> config.enableCustomEdgeStatTabs = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_action_buttons").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_action_buttons.tooltip").getString(),
            () -> config.enableCustomActionButtons,
            val -> config.enableCustomActionButtons = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_move_tiles").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_move_tiles.tooltip").getString(),
            () -> config.enableCustomMoveTiles,
            val -> config.enableCustomMoveTiles = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_turn_counter").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_turn_counter.tooltip").getString(),
            () -> config.enableCustomTurnCounterUi,
            val -> config.enableCustomTurnCounterUi = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.custom_team_balls").getString(),
            Component.translatable("config.cobblemon-battle-extras.custom_team_balls.tooltip").getString(),
            () -> config.enableCustomPokemonCountUi,
            val -> config.enableCustomPokemonCountUi = val
        );
        optionsList.addToggle(
            Component.translatable("config.cobblemon-battle-extras.hide_battle_tiles").getString(),
            Component.translatable("config.cobblemon-battle-extras.hide_battle_tiles.tooltip").getString(),
            () -> config.hideBattleTiles,
            val -> config.hideBattleTiles = val
        );
        
        // === Server Settings Section ===
        optionsList.addSectionHeader(Component.translatable("config.cobblemon-battle-extras.section.server").getString());
        // The setter does not write locally: it sends both server values in one payload and keeps
        // the current battle speed from ServerConfigHolder, so changing this toggle leaves the
        // speed unchanged. canEdit is checked every render to enable or disable the button.
        optionsList.addServerToggle(
            Component.translatable("config.cobblemon-battle-extras.hide_opponent_balls").getString(),
            Component.translatable("config.cobblemon-battle-extras.hide_opponent_balls.tooltip").getString(),
            () -> ServerConfigHolder.hideOpponentPokeballTypes(),
            val -> Services.NETWORK.sendToServer(new UpdateServerConfigPayload(val, ServerConfigHolder.getBattleSpeedMultiplier())),
            () -> ServerConfigHolder.canEditServerConfig()
        );
        optionsList.addServerCycle(
            Component.translatable("config.cobblemon-battle-extras.battle_speed").getString(),
            Component.translatable("config.cobblemon-battle-extras.battle_speed.tooltip").getString(),
            () -> {
                // Buckets the stored multiplier into the nearest of the four options, with x.5
                // boundaries rounding up. For example, 2.0 gives 1 ("2x"), 1.2 gives 0, and
                // anything of 3.5 or more gives 3 ("4x").
                float speed = ServerConfigHolder.getBattleSpeedMultiplier();
                if (speed < 1.5f) return 0;
                if (speed < 2.5f) return 1;
                if (speed < 3.5f) return 2;
                return 3;
            },
            val -> {
                // Turns the cycle index back into a multiplier, 0 to 1.0 through 3 to 4.0. The
                // current hide-balls value is read from ServerConfigHolder so the payload leaves
                // it unchanged. Cycling from 3 yields (3 + 1) % 4 = 0, which sends 1.0.
                float newSpeed = val == 0 ? 1.0f : val == 1 ? 2.0f : val == 2 ? 3.0f : 4.0f;
                Services.NETWORK.sendToServer(new UpdateServerConfigPayload(ServerConfigHolder.hideOpponentPokeballTypes(), newSpeed));
            },
            4,
            new String[]{"1x", "2x", "3x", "4x"},
            () -> ServerConfigHolder.canEditServerConfig()
        );
        
        // Registers the list as an input child of the screen without adding it to the renderables;
        // render draws it explicitly so it can be layered between the panel and the Done button.
        addWidget(optionsList);
        
        // Done button
        int buttonWidth = 100;
        // Centered in the panel's bottom strip. With the example layout the button sits at x 60 +
        // (360 - 100) / 2 = 190 and y 20 + 230 - 32 = 218. Saving before switching screens ensures
        // the edits are written whichever screen comes next.
        addRenderableWidget(new CobblemonStyledButton(
            panelX + (panelWidth - buttonWidth) / 2, panelY + panelHeight - 32, buttonWidth, 18,
            Component.translatable("config.cobblemon-battle-extras.done"), btn -> {
                BattleExtrasConfig.save();
                minecraft.setScreen(parent);
            }
        ));
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters here: dim backdrop, panel frame, header, list rows, then super.render
        // for the Done button, then tooltips so they sit above every widget, and last the capture
        // hint.
        graphics.fill(0, 0, width, height, color(0, 0, 0, 180));
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        drawHeader(graphics, panelX, panelY, panelWidth);
        
        optionsList.render(graphics, mouseX, mouseY, partialTick);
        super.render(graphics, mouseX, mouseY, partialTick);
        optionsList.renderTooltips(graphics, font, mouseX, mouseY);
        
        // Show "Press any key" overlay when capturing
        if (editingKeybindEntry != null) {
            // The hint is drawn 55 pixels above the panel bottom, in the strip between the list's
            // lower edge and the Done button.
            graphics.drawCenteredString(font, Component.translatable("config.cobblemon-battle-extras.press_key").getString(), width / 2, panelY + panelHeight - 55, ACCENT_GOLD);
            
            // Auto-cancel after 5 seconds
            if (System.currentTimeMillis() - editStartTime > 5000) {
                editingKeybindEntry = null;
            }
        }
    }
    
    /**
     * Draws a beveled frame: a faint one-pixel outer shadow, the panel fill, a 2-pixel border that
     * is lighter on the top and left and darker on the bottom and right, then one-pixel inner
     * highlight and shade lines that give a raised look.
     */
    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, color(0, 0, 0, 100));
        graphics.fill(x, y, x + width, y + height, PANEL_BG);
        graphics.fill(x, y, x + width, y + 2, BORDER_COLOR);
        graphics.fill(x, y + height - 2, x + width, y + height, color(30, 40, 60, 255));
        graphics.fill(x, y, x + 2, y + height, BORDER_COLOR);
        graphics.fill(x + width - 2, y, x + width, y + height, color(30, 40, 60, 255));
        // The inner highlight starts 2 pixels in so it sits just inside the outer border instead
        // of on top of it.
        graphics.fill(x + 2, y + 2, x + width - 2, y + 3, BORDER_HIGHLIGHT);
        graphics.fill(x + 2, y + 2, x + 3, y + height - 2, color(80, 110, 160, 255));
        graphics.fill(x + 3, y + height - 3, x + width - 2, y + height - 2, color(15, 20, 30, 255));
        graphics.fill(x + width - 3, y + 3, x + width - 2, y + height - 2, color(15, 20, 30, 255));
    }
    
    /**
     * Fills the top 36 pixels of the panel inside its border, darkens the last 4 of them as a
     * lower band, draws a vertical accent bar with softer one-pixel edges, two lines of text, and
     * a two-tone rule at y + 36 that matches the list's top at panelY + 38.
     */
    private void drawHeader(GuiGraphics graphics, int x, int y, int width) {
        graphics.fill(x + 2, y + 2, x + width - 2, y + 36, HEADER_BG);
        graphics.fill(x + 2, y + 32, x + width - 2, y + 36, color(25, 35, 50, 255));
        graphics.fill(x + 7, y + 8, x + 8, y + 30, color(80, 140, 220, 150));
        graphics.fill(x + 8, y + 8, x + 11, y + 30, ACCENT_COLOR);
        graphics.fill(x + 11, y + 8, x + 12, y + 30, color(80, 140, 220, 150));
        // Title and subtitle start at x + 18, clear of the accent bar that ends at x + 12; the
        // title is drawn with a shadow and the subtitle without one.
        graphics.drawString(font, this.title.getString(), x + 18, y + 11, TEXT_PRIMARY, true);
        graphics.drawString(font, Component.translatable("config.cobblemon-battle-extras.subtitle").getString(), x + 18, y + 23, TEXT_DIM, false);
        graphics.fill(x + 8, y + 36, x + width - 8, y + 37, BORDER_COLOR);
        graphics.fill(x + 8, y + 37, x + width - 8, y + 38, color(15, 20, 30, 255));
    }
    
    /**
     * Overridden to draw nothing, so the base Screen does not draw its own background; the
     * translucent black fill at the start of render stands in for it.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Empty
    }
    
    /**
     * While a capture is pending, every key is consumed here and never reaches the base Screen.
     * That includes Escape, which otherwise closes the screen through the base handler, so Escape
     * only cancels the capture.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle key capture for keybinds
        if (editingKeybindEntry != null) {
            // 256 is GLFW_KEY_ESCAPE. Cancelling clears the capture without touching the stored
            // binding.
            if (keyCode == 256) { // Escape - cancel
                editingKeybindEntry = null;
                return true;
            }
            
            // Set the key on any entry that's being edited
            if (editingKeybindEntry instanceof KeybindSetter) {
                ((KeybindSetter) editingKeybindEntry).setKey(keyCode);
            }
            // Clearing after assignment means the next key press goes back to normal handling, and
            // the row's label shows the new key on its next render.
            editingKeybindEntry = null;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Called from a keybind row's button. It replaces any capture already in progress, so only one
     * row can be waiting for a key at a time, and it restarts the five-second timeout.
     */
    static void startEditingKeybind(Object entry) {
        editingKeybindEntry = entry;
        editStartTime = System.currentTimeMillis();
    }
    
    /**
     * Compares by reference, so only the exact row instance that started capture shows the "Press
     * Key" label.
     */
    static boolean isEditingKeybind(Object entry) {
        return editingKeybindEntry == entry;
    }
    
    /**
     * The list gets the click first so its right-click unbind can claim it; only unhandled clicks
     * fall through to the base screen's children, such as the Done button.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (optionsList.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Forwarded in the same list-first order as clicks so a press and release on the list stay
        // paired.
        if (optionsList.mouseReleased(mouseX, mouseY, button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Dragging goes to the list first, which keeps scrollbar drags working while the pointer
        // leaves the list area.
        if (optionsList.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scroll events go to the list first, so the wheel scrolls the rows whenever the list
        // accepts them.
        if (optionsList.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    /**
     * Reached by Escape through the base Screen's key handling when no capture is pending; it
     * saves and returns to the parent exactly like the Done button.
     */
    @Override
    public void onClose() {
        BattleExtrasConfig.save();
        minecraft.setScreen(parent);
    }
    
    /**
     * Lets keyPressed hand a key code to the pending entry, which is stored only as an Object.
     */
    interface KeybindSetter {
        void setKey(int keyCode);
    }
    
    /**
     * Inner class, so it shares the screen's font, color constants and keybind capture helpers.
     * Each add method builds one row type, records it in entries, and registers it with the base
     * list so it is laid out, scrolled and drawn.
     */
    private class StyledOptionsList extends ContainerObjectSelectionList<StyledOptionsList.Entry> {
        /**
         * A second, typed record of the rows in insertion order, used by renderTooltips and the
         * right-click unbind to walk every row. It must stay in step with the base list, which is
         * why every add method writes to both.
         */
        private final java.util.List<Entry> entries = new java.util.ArrayList<>();
        
        public StyledOptionsList(Minecraft mc, int width, int height, int top, int itemHeight) {
            super(mc, width, height, top, itemHeight);
        }
        
        public void addSectionHeader(String title) {
            SectionHeaderEntry entry = new SectionHeaderEntry(title);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addToggle(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter) {
            ToggleEntry entry = new ToggleEntry(name, tooltip, getter, setter);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addSlider(String name, String tooltip, FloatSupplier getter, FloatConsumer setter, 
                              float min, float max, float step, String suffix) {
            SliderEntry entry = new SliderEntry(name, tooltip, getter, setter, min, max, step, suffix);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addCycle(String name, String tooltip, IntSupplier getter, IntConsumer setter, 
                             int maxValues, String[] valueNames) {
            CycleEntry entry = new CycleEntry(name, tooltip, getter, setter, maxValues, valueNames);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addKeybind(String name, String tooltip, IntSupplier getter, IntConsumer setter) {
            KeybindEntry entry = new KeybindEntry(name, tooltip, getter, setter);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addServerToggle(String name, String tooltip, BooleanSupplier getter, 
                                    BooleanConsumer setter, BooleanSupplier canEdit) {
            ServerToggleEntry entry = new ServerToggleEntry(name, tooltip, getter, setter, canEdit);
            entries.add(entry);
            addEntry(entry);
        }
        
        public void addServerCycle(String name, String tooltip, IntSupplier getter, IntConsumer setter,
                                   int maxValues, String[] valueNames, BooleanSupplier canEdit) {
            ServerCycleEntry entry = new ServerCycleEntry(name, tooltip, getter, setter, maxValues, valueNames, canEdit);
            entries.add(entry);
            addEntry(entry);
        }
        
        /**
         * Rows are 14 pixels narrower than the list, leaving room for the scrollbar drawn 8 pixels
         * from the right edge. With a 340-wide list, rows are 326 wide and the scrollbar sits at x
         * + 332.
         */
        @Override
        public int getRowWidth() {
            return this.width - 14;
        }
        
        @Override
        public int getRowLeft() {
            // Rows start flush with the list's left edge instead of being centered as the base
            // list would place them.
            return getX();
        }
        
        /**
         * Shows at most one tooltip: the first row that is both the row the base list reports
         * under the cursor and whose last drawn bounds contain it. Section headers have empty
         * tooltips, so hovering them shows nothing.
         */
        public void renderTooltips(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
            for (Entry entry : entries) {
                if (entry == getEntryAtPosition(mouseX, mouseY) && entry.isMouseOver(mouseX, mouseY) && !entry.tooltip.isEmpty()) {
                    graphics.renderTooltip(font, Component.literal(entry.tooltip), mouseX, mouseY);
                    break;
                }
            }
        }
        
        @Override
        protected int getScrollbarPosition() {
            // Places the scrollbar inside the list's own width, in the gap left by getRowWidth.
            return getX() + this.width - 8;
        }
        
        @Override
        protected void renderListBackground(GuiGraphics graphics) {
            // Empty
        }
        
        protected void renderListSeparators(GuiGraphics graphics) {
            // Empty
        }
        
        /**
         * Right-click (button 1) on a keybind row clears its binding here, before the base list
         * routes the click to any row. Every other click, or a right-click elsewhere, goes to the
         * base list as usual.
         */
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Check if right-click on keybind entry to unbind
            if (button == 1) { // Right-click
                for (Entry entry : entries) {
                    // Both checks are needed: getEntryAtPosition picks the row under the cursor,
                    // and isMouseOver uses the bounds stored at the last render to confirm the
                    // pointer is on the drawn row rather than in its padding.
                    if (entry instanceof KeybindEntry && entry == getEntryAtPosition(mouseX, mouseY) && entry.isMouseOver((int)mouseX, (int)mouseY)) {
                        KeybindEntry keybindEntry = (KeybindEntry) entry;
                        // Unbind by setting to -1 (NONE)
                        keybindEntry.setter.accept(-1);
                        // Unbinding saves at once, like a captured key, instead of waiting for the
                        // screen to close.
                        BattleExtrasConfig.save();
                        // Update button text immediately
                        if (keybindEntry.button != null) {
                            keybindEntry.button.setMessage(keybindEntry.getButtonText());
                        }
                        return true;
                    }
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        
        /**
         * Base for every row type. It holds the label and tooltip text and the bounds last passed
         * to render, which the list's tooltip and right-click code use for hit tests.
         */
        private abstract class Entry extends ContainerObjectSelectionList.Entry<Entry> {
            protected final String name;
            protected final String tooltip;
            /**
             * Remain zero until the row is first rendered, and a row scrolled out of view keeps
             * its last drawn position; callers therefore pair isMouseOver with getEntryAtPosition.
             */
            protected int lastTop, lastLeft, lastWidth, lastHeight;
            
            public Entry(String name, String tooltip) {
                this.name = name;
                this.tooltip = tooltip;
            }
            
            protected void updateBounds(int top, int left, int width, int height) {
                this.lastTop = top;
                this.lastLeft = left;
                this.lastWidth = width;
                this.lastHeight = height;
            }
            
            /**
             * Inclusive on every edge, so a row drawn 326 wide at left 70 matches x from 70 to
             * 396.
             */
            public boolean isMouseOver(int mouseX, int mouseY) {
                return mouseX >= lastLeft && mouseX <= lastLeft + lastWidth && 
                       mouseY >= lastTop && mouseY <= lastTop + lastHeight;
            }
        }
        
        private class SectionHeaderEntry extends Entry {
            public SectionHeaderEntry(String title) {
                super(title, "");
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                // The tinted band is inset 3 pixels top and bottom and widened 2 pixels on each
                // side; a 4-pixel accent strip marks its left edge.
                graphics.fill(left - 2, top + 3, left + width + 2, top + height - 3, color(30, 40, 55, 200));
                graphics.fill(left - 2, top + 3, left + 2, top + height - 3, ACCENT_COLOR);
                // Vertically centers 8-pixel text in the row; with a 22-pixel row the text starts
                // 7 pixels below the row top.
                graphics.drawString(font, "▸ " + name, left + 6, top + (height - 8) / 2, SECTION_HEADER, true);
            }
            
            /**
             * Headers have no widgets, so they take no input and add nothing to narration.
             */
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return java.util.List.of();
            }
        }
        
        /**
         * A single full-width button showing "name: ON" or "OFF" that flips a boolean in the local
         * config through its setter.
         */
        private class ToggleEntry extends Entry {
            private final BooleanSupplier getter;
            private final BooleanConsumer setter;
            private Button button;
            
            public ToggleEntry(String name, String tooltip, BooleanSupplier getter, BooleanConsumer setter) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
            }
            
            /**
             * Reads the getter each time, so the label always follows the stored value even if
             * something else changes it.
             */
            private Component getButtonText() {
                boolean enabled = getter.get();
                return Component.literal(name + ": ")
                    .append(Component.literal(enabled ? "ON" : "OFF")
                        .withStyle(style -> style.withColor(enabled ? COLOR_ON : COLOR_OFF)));
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                // Bounds are recorded before drawing so tooltip and click checks use where the row
                // was actually last drawn.
                updateBounds(top, left, width, height);
                if (button == null) {
                    // The button is created on first render because the row's position is known
                    // only then. Until that happens children and narratables return empty lists.
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        // Writes the inverse of the current stored value, then updates the label
                        // at once so the click shows without waiting for the next frame.
                        setter.accept(!getter.get());
                        btn.setMessage(getButtonText());
                    });
                } else {
                    button.setX(left);
                    button.setY(top);
                    button.setWidth(width);
                    // Position, width and label are refreshed every frame because scrolling or a
                    // resize moves the row; the height stays fixed at row height minus 2.
                    button.setMessage(getButtonText());
                }
                button.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                // Exposes the button to the base list's focus and narration once it exists.
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            /**
             * Forwards a click only when it lands on the button; returning false lets the base
             * list treat the click as missed.
             */
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    return button.mouseClicked(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }

        /**
         * A stepped numeric editor: minus and plus buttons around a central label that shows the
         * value colored from red through yellow to green by where it sits in its range.
         */
        private class SliderEntry extends Entry {
            private final FloatSupplier getter;
            private final FloatConsumer setter;
            private final float min, max, step;
            private final String suffix;
            private Button minusButton, plusButton, valueButton;
            
            public SliderEntry(String name, String tooltip, FloatSupplier getter, FloatConsumer setter,
                              float min, float max, float step, String suffix) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
                this.min = min;
                this.max = max;
                this.step = step;
                this.suffix = suffix;
            }
            
            /**
             * A "%" suffix shows the value times 100 rounded, so 0.7 gives "70%"; any other suffix
             * appends it to a one-decimal value, so 7.5 with "s" gives "7.5s". String.format uses
             * the default locale, so the decimal separator follows it.
             */
            private Component getValueText() {
                float value = getter.get();
                String formatted = suffix.equals("%") 
                    ? String.valueOf(Math.round(value * 100)) + "%"
                    : String.format("%.1f", value) + suffix;
                // Position within the range, 0 at min and 1 at max for values inside it. For
                // example, 7.5 with min 1 and max 15 gives 6.5 / 14, about 0.46.
                float percent = (value - min) / (max - min);
                int valueColor = getGradientColor(percent);
                return Component.literal(name + ": ")
                    .append(Component.literal(formatted).withStyle(style -> style.withColor(valueColor)));
            }
            
            /**
             * Below the midpoint, red stays at 255 while green rises from 0; above it, green stays
             * at 255 while red falls. The 0.46 example gives green (int)(0.46 * 2 * 255) = 236,
             * which is yellow-orange; 0.75 gives red 127 on full green.
             */
            private int getGradientColor(float percent) {
                if (percent < 0.5f) {
                    int r = 255;
                    int g = (int)(percent * 2 * 255);
                    return color(r, g, 80, 255);
                } else {
                    int r = (int)((1.0f - (percent - 0.5f) * 2) * 255);
                    int g = 255;
                    return color(r, g, 100, 255);
                }
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                // Splits the row into two 20-pixel buttons and a center label with 2-pixel gaps. A
                // 326-wide row gives a 282-wide label, with the plus button starting 306 pixels
                // from the left and ending at 326.
                int btnWidth = 20;
                int valueWidth = width - btnWidth * 2 - 4;
                
                if (minusButton == null) {
                    // Clamps to min after the step, then refreshes the center label. valueButton
                    // is assigned just below; the lambda reads it only on click, by which time it
                    // is set.
                    minusButton = new CobblemonStyledButton(left, top, btnWidth, height - 2, Component.literal("-"), btn -> {
                        setter.accept(Math.max(min, getter.get() - step));
                        valueButton.setMessage(getValueText());
                    });
                    // Display only: its press action does nothing, and mouseClicked forwards only
                    // to the minus and plus buttons.
                    valueButton = new CobblemonStyledButton(left + btnWidth + 2, top, valueWidth, height - 2, getValueText(), btn -> {});
                    plusButton = new CobblemonStyledButton(left + btnWidth + valueWidth + 4, top, btnWidth, height - 2, Component.literal("+"), btn -> {
                        setter.accept(Math.min(max, getter.get() + step));
                        valueButton.setMessage(getValueText());
                    });
                } else {
                    minusButton.setX(left);
                    minusButton.setY(top);
                    valueButton.setX(left + btnWidth + 2);
                    valueButton.setY(top);
                    valueButton.setWidth(valueWidth);
                    // Only the center label is resized and relabelled each frame; the two side
                    // buttons keep their fixed width and only move.
                    valueButton.setMessage(getValueText());
                    plusButton.setX(left + btnWidth + valueWidth + 4);
                    plusButton.setY(top);
                }
                
                minusButton.render(graphics, mouseX, mouseY, partialTick);
                valueButton.render(graphics, mouseX, mouseY, partialTick);
                plusButton.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                // All three buttons are created together, so checking minusButton alone tells
                // whether the row has rendered yet.
                if (minusButton != null) return java.util.List.of(minusButton, valueButton, plusButton);
                return java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                if (minusButton != null) return java.util.List.of(minusButton, valueButton, plusButton);
                return java.util.List.of();
            }
            
            /**
             * Clicks outside the two step buttons return false, so clicking the value label does
             * nothing.
             */
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (minusButton != null && minusButton.isMouseOver(mouseX, mouseY)) return minusButton.mouseClicked(mouseX, mouseY, mouseButton);
                if (plusButton != null && plusButton.isMouseOver(mouseX, mouseY)) return plusButton.mouseClicked(mouseX, mouseY, mouseButton);
                return false;
            }
        }
        
        /**
         * A single button that steps an int through 0 to maxValues - 1 and wraps, labelling each
         * value from valueNames.
         */
        private class CycleEntry extends Entry {
            private final IntSupplier getter;
            private final IntConsumer setter;
            private final int maxValues;
            private final String[] valueNames;
            private Button button;
            
            public CycleEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter, 
                             int maxValues, String[] valueNames) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
                this.maxValues = maxValues;
                this.valueNames = valueNames;
            }
            
            private Component getButtonText() {
                int value = getter.get();
                // Values outside the names array display as "Unknown" instead of throwing, so a
                // stored value beyond the array is still shown.
                String valueName = value >= 0 && value < valueNames.length ? valueNames[value] : "Unknown";
                int valueColor = getCycleColor(value);
                return Component.literal(name + ": ")
                    .append(Component.literal(valueName).withStyle(style -> style.withColor(valueColor)));
            }
            
            /**
             * Picks from five fixed colors by index, so index 5 wraps back to the first color.
             * Colors repeat per index across all cycle rows, not per option meaning.
             */
            private int getCycleColor(int index) {
                int[] colors = {
                    color(100, 220, 255, 255), color(255, 180, 100, 255),
                    color(180, 255, 150, 255), color(255, 150, 220, 255),
                    color(200, 180, 255, 255),
                };
                return colors[index % colors.length];
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                if (button == null) {
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        // Advances and wraps by maxValues, not by the names array length; with 3
                        // values, 2 goes to 0.
                        setter.accept((getter.get() + 1) % maxValues);
                        btn.setMessage(getButtonText());
                    });
                } else {
                    button.setX(left);
                    button.setY(top);
                    button.setWidth(width);
                    button.setMessage(getButtonText());
                }
                button.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    return button.mouseClicked(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * Captures a key by handing itself to startEditingKeybind, and receives the key back
         * through setKey. Its fields are package-visible so the list's right-click handler can
         * clear the binding and relabel the button.
         */
        private class KeybindEntry extends Entry implements KeybindSetter {
            final IntSupplier getter;
            final IntConsumer setter;
            Button button;
            
            public KeybindEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
            }
            
            @Override
            public void setKey(int keyCode) {
                setter.accept(keyCode);
                BattleExtrasConfig.save();
                if (button != null) {
                    button.setMessage(getButtonText());
                }
            }
            
            /**
             * Shows the prompt while this exact row is capturing and the key name otherwise, both
             * in gold. The label switches back once capture ends on the next render.
             */
            Component getButtonText() {
                if (isEditingKeybind(this)) {
                    return Component.literal(name + ": ")
                        .append(Component.literal("> Press Key <").withStyle(style -> style.withColor(ACCENT_GOLD)));
                }
                
                int keyCode = getter.get();
                String keyName = getKeyName(keyCode);
                return Component.literal(name + ": ")
                    .append(Component.literal(keyName).withStyle(style -> style.withColor(ACCENT_GOLD)));
            }
            
            /**
             * Turns a GLFW key code into a label: "-" for unbound, fixed names for a few
             * non-printing keys, the layout's printable name in upper case when GLFW provides one,
             * and "Key " followed by the code as a last resort.
             */
            private String getKeyName(int keyCode) {
                // -1 is the unbound value written by right-click, and GLFW_KEY_UNKNOWN is also
                // treated as unbound.
                if (keyCode == -1 || keyCode == GLFW.GLFW_KEY_UNKNOWN) return "-";
                
                // Check for common special keys first
                switch (keyCode) {
                    case GLFW.GLFW_KEY_ESCAPE: return "Escape";
                    case GLFW.GLFW_KEY_ENTER: return "Enter";
                    case GLFW.GLFW_KEY_TAB: return "Tab";
                    case GLFW.GLFW_KEY_BACKSPACE: return "Backspace";
                    case GLFW.GLFW_KEY_LEFT_SHIFT: return "L-Shift";
                    case GLFW.GLFW_KEY_RIGHT_SHIFT: return "R-Shift";
                    case GLFW.GLFW_KEY_LEFT_CONTROL: return "L-Ctrl";
                    case GLFW.GLFW_KEY_RIGHT_CONTROL: return "R-Ctrl";
                    case GLFW.GLFW_KEY_SPACE: return "Space";
                }
                
                // Try to get the key name using GLFW
                String glfwName = GLFW.glfwGetKeyName(keyCode, 0);
                // GLFW returns null for keys with no printable name, such as function keys, which
                // then fall through to the numeric label.
                if (glfwName != null && !glfwName.isEmpty()) {
                    return glfwName.toUpperCase();
                }
                // Still readable and unique, so different unnamed keys stay distinguishable.
                return "Key " + keyCode;
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                if (button == null) {
                    // Clicking only starts capture; the actual key arrives later through
                    // keyPressed and setKey.
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        // Start editing on click
                        startEditingKeybind(this);
                    });
                } else {
                    button.setX(left);
                    button.setY(top);
                    button.setWidth(width);
                    button.setMessage(getButtonText());
                }
                button.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            /**
             * Right-click on the button clears the binding and saves, matching the list-level
             * unbind; any other button goes to the button's normal handling, which starts capture.
             */
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    // Right-click = unbind
                    if (mouseButton == 1) {
                        // -1 is the value getKeyName displays as "-".
                        setter.accept(-1);
                        BattleExtrasConfig.save();
                        button.setMessage(getButtonText());
                        return true;
                    }
                    return button.mouseClicked(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * A boolean toggle for a server-side setting. Its value comes from a getter, the setter
         * sends the change away instead of writing locally, and canEdit decides whether the button
         * is usable and whether " (Server)" is appended.
         */
        private class ServerToggleEntry extends Entry {
            private final BooleanSupplier getter;
            private final BooleanConsumer setter;
            private final BooleanSupplier canEdit;
            private Button button;
            
            public ServerToggleEntry(String name, String tooltip, BooleanSupplier getter, 
                                     BooleanConsumer setter, BooleanSupplier canEdit) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
                this.canEdit = canEdit;
            }
            
            /**
             * Reads both the value and the edit permission each call, so the suffix appears or
             * disappears as permission changes.
             */
            private Component getButtonText() {
                boolean enabled = getter.get();
                boolean editable = canEdit.get();
                Component status = Component.literal(enabled ? "ON" : "OFF")
                    .withStyle(style -> style.withColor(enabled ? COLOR_ON : COLOR_OFF));
                
                if (!editable) {
                    return Component.literal(name + ": ").append(status)
                        .append(Component.literal(" (Server)").withStyle(style -> style.withColor(TEXT_DIM)));
                }
                return Component.literal(name + ": ").append(status);
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                // Permission is read once per frame and applied after the button exists, so a
                // newly created button is disabled on its very first frame too.
                boolean editable = canEdit.get();
                
                if (button == null) {
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        // Checked again at press time in case permission changed after the last
                        // render. Unlike ToggleEntry, the label is not updated here: it follows
                        // the getter on the next render, so it changes only when the value
                        // returned by ServerConfigHolder changes.
                        if (canEdit.get()) {
                            setter.accept(!getter.get());
                        }
                    });
                } else {
                    button.setX(left);
                    button.setY(top);
                    button.setWidth(width);
                    button.setMessage(getButtonText());
                }
                // An inactive button is drawn disabled and ignores presses, so players without
                // permission see the value but cannot change it.
                button.active = editable;
                button.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    return button.mouseClicked(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
        
        /**
         * The server counterpart of CycleEntry: it steps through maxValues options and sends the
         * new index through its setter, gated by canEdit like ServerToggleEntry.
         */
        private class ServerCycleEntry extends Entry {
            private final IntSupplier getter;
            private final IntConsumer setter;
            private final BooleanSupplier canEdit;
            private final int maxValues;
            private final String[] valueNames;
            private Button button;
            
            public ServerCycleEntry(String name, String tooltip, IntSupplier getter, IntConsumer setter,
                                    int maxValues, String[] valueNames, BooleanSupplier canEdit) {
                super(name, tooltip);
                this.getter = getter;
                this.setter = setter;
                this.maxValues = maxValues;
                this.valueNames = valueNames;
                this.canEdit = canEdit;
            }
            
            private Component getButtonText() {
                int value = getter.get();
                String valueName = value >= 0 && value < valueNames.length ? valueNames[value] : "Unknown";
                boolean editable = canEdit.get();
                // Always gold, unlike CycleEntry's per-index colors, and marked " (Server)" when
                // the player cannot edit it.
                Component valueComp = Component.literal(valueName).withStyle(style -> style.withColor(ACCENT_GOLD));
                
                if (!editable) {
                    return Component.literal(name + ": ").append(valueComp)
                        .append(Component.literal(" (Server)").withStyle(style -> style.withColor(TEXT_DIM)));
                }
                return Component.literal(name + ": ").append(valueComp);
            }
            
            @Override
            public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                              int mouseX, int mouseY, boolean hovering, float partialTick) {
                updateBounds(top, left, width, height);
                boolean editable = canEdit.get();
                
                if (button == null) {
                    button = new CobblemonStyledButton(left, top, width, height - 2, getButtonText(), btn -> {
                        if (canEdit.get()) {
                            // Wraps by maxValues as CycleEntry does; the label is refreshed only
                            // by the next render from the getter.
                            setter.accept((getter.get() + 1) % maxValues);
                        }
                    });
                } else {
                    button.setX(left);
                    button.setY(top);
                    button.setWidth(width);
                    button.setMessage(getButtonText());
                }
                // Set every frame so the enabled state follows canEdit without rebuilding the row.
                button.active = editable;
                button.render(graphics, mouseX, mouseY, partialTick);
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.components.events.GuiEventListener> children() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public java.util.List<? extends net.minecraft.client.gui.narration.NarratableEntry> narratables() {
                return button != null ? java.util.List.of(button) : java.util.List.of();
            }
            
            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
                if (button != null && button.isMouseOver(mouseX, mouseY)) {
                    return button.mouseClicked(mouseX, mouseY, mouseButton);
                }
                return false;
            }
        }
    }
    
    /**
     * Declared inside the class, these names take precedence over same-named java.util.function
     * types within it. Each gives a primitive-typed lambda target, so row getters and setters read
     * and write config fields without boxing.
     */
    @FunctionalInterface
    interface BooleanSupplier { boolean get(); }
    @FunctionalInterface
    interface BooleanConsumer { void accept(boolean value); }
    @FunctionalInterface
    interface IntSupplier { int get(); }
    @FunctionalInterface
    interface IntConsumer { void accept(int value); }
    @FunctionalInterface
    interface FloatSupplier { float get(); }
    @FunctionalInterface
    interface FloatConsumer { void accept(float value); }
}
