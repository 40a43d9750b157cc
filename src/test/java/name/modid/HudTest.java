/*
 * Checks the battle HUD as a rendered frame shows it: weather and field timers, entry hazards,
 * stat stages, edge stat tabs and their drag offsets, type icons, weakness panels, the custom top
 * tiles with their team ball strip, nameplates and the standby transparency. Each test opens a
 * battle through a shared helper, sends messages and config commands, renders, and searches the
 * joined output for expected draw calls with their positions and colours. Many tests then switch
 * one config option off and check the feature disappears. Teardown ends the battle, resets the
 * mouse and server options, and deletes and reloads the config so option changes do not carry
 * over.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import name.modid.client.BattleExtrasConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The battle HUD renderers, the custom battle tiles and the nameplates, as a rendered frame shows them. */
class HudTest {
    private static final String EEVEE = "{cobblemon.battle.owned_pokemon Gary {cobblemon.species.eevee.name}}";

    /** Ash's Pikachu against Gary's Eevee, then the given lines. */
    private static void battle(String... lines) throws Exception {
        // Explicit types and base stats make the drawn stat values and weakness panels the same on
        // every run.
        TestHost.play("trainer player Ash", "pokemon pikachu 50 types=electric base=35/55/40/50/50/90", "trainer opponent Gary",
                "pokemon eevee 48 types=normal base=55/55/50/45/65/55", "battle pvp", "tick");
        TestHost.play(lines);
    }

    private static String frame(String... lines) throws Exception {
        // Copied into a mutable list because List.of is immutable and the render command must be
        // appended.
        List<String> all = new ArrayList<>(List.of(lines));
        all.add("render");
        // Joining with newlines lets one string search check many lines, and a "\n" in a search
        // marks where a drawn line ends.
        return String.join("\n", TestHost.play(all.toArray(String[]::new)));
    }

    @AfterEach
    void endBattle() throws Exception {
        // Resets the mouse and the server options that the ball-strip test changes.
        TestHost.play("end", "tick", "mouse 0 0", "serveroptions Ash false 1.0");
        Files.deleteIfExists(Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "config", "cobblemon-battle-extras.json"));
        BattleExtrasConfig.load();
    }

    @Test
    void weatherTerrainAndFieldRowsCountDownEachTurn() throws Exception {
        // Turn 1 arrives before the effects start, so each counter begins at five.
        battle("message cobblemon.battle.turn 1", "message cobblemon.battle.weather.raindance.start",
                "message cobblemon.battle.fieldstart.electricterrain {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.fieldstart.trickroom {cobblemon.species.pikachu.name}");
        String frame = frame();
        assertTrue(frame.contains("text \"Rain (5)\"") && frame.contains("text \"Electric Terrain (5)\"")
                && frame.contains("text \"Trick Room (5)\""), frame);
        // After turns 2 and 3 the test expects Rain at 4 and Trick Room at 3.
        frame = frame("message cobblemon.battle.turn 2", "message cobblemon.battle.turn 3");
        assertTrue(frame.contains("text \"Rain (4)\"") && frame.contains("text \"Trick Room (3)\""), frame);
        // Turning the option off must remove the weather row from the frame.
        assertFalse(frame("config enableWeatherTerrain false").contains("Rain"));
    }

    @Test
    void entryHazardsShowOnTheirSideWithHoverTextUntilSideend() throws Exception {
        // Four Spikes messages are sent; the hover text below expects "Spikes x3", so layers stop
        // counting at three.
        String spikes = "message cobblemon.battle.sidestart.opponent.spikes " + EEVEE;
        battle(spikes, spikes, spikes, spikes, "message cobblemon.battle.sidestart.opponent.stealthrock " + EEVEE,
                "message cobblemon.battle.sidestart.ally.toxicspikes {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.sidestart.ally.toxicspikes {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.sidestart.ally.stickyweb {cobblemon.species.pikachu.name}");
        // The mouse rests over the opponent's hazard row so its hover text is drawn.
        String frame = frame("mouse 345 75");
        // Opponent hazards draw on the right and ally hazards on the left; the opponent's Spikes
        // layers show as two icons.
        assertTrue(frame.contains("stealth_rock.png at (341,53)") && frame.contains("spikes.png at (305,71)")
                && frame.contains("spikes.png at (341,71)") && frame.contains("toxic_spikes.png at (88,53)")
                && frame.contains("stickyweb.png at (70,71)") && frame.contains("text \"Spikes x3\""), frame);
        // A single sideend message removes every Spikes layer at once.
        frame = frame("message cobblemon.battle.sideend.opponent.spikes " + EEVEE);
        assertFalse(frame.contains("/spikes.png"));
        assertFalse(frame("config enableEntryHazards false").contains("stealth_rock"));
    }

    @Test
    void statStagesSpeedScreensAndVolatileIconsForEachActivePokemon() throws Exception {
        // With the edge stat tabs and custom top tiles off, stat stages fall back to rows beside
        // the default tiles.
        battle("config enableCustomEdgeStatTabs false", "config enableCustomTopBattleTiles false",
                "message cobblemon.battle.boost.sharp {cobblemon.species.pikachu.name} {cobblemon.stat.attack}",
                "message cobblemon.battle.unboost.slight " + EEVEE + " {cobblemon.stat.speed}",
                "message cobblemon.battle.sidestart.ally.reflect {cobblemon.species.pikachu.name}",
                "message cobblemon.battle.start.leechseed " + EEVEE);
        String frame = frame("mouse 250 20");
        // Atk shows Pikachu's +2 and Spe Eevee's drop; Reflect is drawn as "Ref:5" and Leech Seed
        // as an icon with hover text.
        assertTrue(frame.contains("text \"Atk\" at (8,68)") && frame.contains("text \"Spe\" at (365,64)")
                && frame.contains("text \"110\" at (130,40)") && frame.contains("text \"34-74\" at (300,40) color #FFFF5555")
                && frame.contains("text \"Ref:5\"") && frame.contains("leech_seed.png at (246,16)")
                && frame.contains("text \"Leech Seed\""), frame);
        assertFalse(frame("config enableStatStages false").contains("\"Atk\""));
    }

    @Test
    void edgeStatTabsShowEachSidesStatStagesByDefault() throws Exception {
        battle("message cobblemon.battle.boost.sharp {cobblemon.species.pikachu.name} {cobblemon.stat.attack}",
                "message cobblemon.battle.unboost.slight " + EEVEE + " {cobblemon.stat.speed}");
        String frame = frame();
        // By default each side gets a tab at its screen edge, headed by the Pokémon's name.
        assertTrue(frame.contains("text \"Pikachu\" at (5,62)") && frame.contains("text \"Atk\" at (5,73)")
                && frame.contains("text \"Eevee\" at (376,62)") && frame.contains("text \"Spe\" at (378,73)"), frame);
        frame = frame("config enableCustomEdgeStatTabs false");
        // With the tabs off, their positions are empty and the Atk row beside the tile returns.
        assertTrue(!frame.contains("at (5,62)") && !frame.contains("at (376,62)") && frame.contains("text \"Atk\" at (8,68)"), frame);
    }

    @Test
    void hoveringAnEdgeStatTabShowsThatPokemonsWeaknessPanel() throws Exception {
        battle();
        // Pikachu is Electric: weak to Ground (×2) and resisting other types (×0.5).
        String frame = frame("mouse 20 65");
        assertTrue(frame.contains("text \"×2\"") && frame.contains("text \"×0.5\""), frame);
        frame = frame("mouse 400 65");
        // Eevee is Normal: weak to Fighting (×2), immune to Ghost (×0), with no resistances.
        assertTrue(frame.contains("text \"×2\"") && frame.contains("text \"×0\"") && !frame.contains("×0.5"), frame);
        // The middle of the screen is over no tab, so no panel shows.
        assertFalse(frame("mouse 200 120").contains("×"));
        assertFalse(frame("mouse 20 65", "config enableWeaknessTooltip false").contains("×"));
    }

    @Test
    void draggingAnEdgeStatTabMovesItsSideAndTheConfigKeepsIt() throws Exception {
        // Dragging from (20,65) to (60,95) shifts the tab 40 right and 30 down.
        battle("screen battle", "tick", "drag 20 65 60 95");
        // The Pikachu label moves from (5,62) by (40,30) to (45,92).
        assertTrue(frame().contains("text \"Pikachu\" at (45,92)"));
        String file = Files.readString(Paths.get(System.getProperty("standin.gameDir", "target/test-run"), "config", "cobblemon-battle-extras.json"));
        assertTrue(file.contains("\"playerStatTabOffsetX\": 40") && file.contains("\"playerStatTabOffsetY\": 30"), file);
        // Reloading from disk must keep the saved offset.
        BattleExtrasConfig.load();
        assertTrue(frame().contains("text \"Pikachu\" at (45,92)"));
    }

    @Test
    void typeIconsShowTheTeraTypeOnceTerastallizedWithHoverText() throws Exception {
        // The wait gives the type icon's hover tooltip time to appear.
        battle("config enableCustomTopBattleTiles false", "mouse 15 55", "wait 100");
        String frame = frame();
        // Before terastallizing the icon is 14x14 and names Pikachu's own type.
        assertTrue(frame.contains("types.png at (12,50) size 14x14") && frame.contains("text \"Electric\""), frame);
        frame = frame("message cobblemon.battle.terastallize {cobblemon.species.pikachu.name} {cobblemon.type.water}", "wait 100");
        // After terastallizing into Water the icon grows to 18x18 and its hover text names Water.
        assertTrue(frame.contains("types.png at (12,50) size 18x18") && frame.contains("text \"Water\""), frame);
    }

    @Test
    void weaknessPanelOverThePlayersTileAndTheOpponentsWithoutTheInfoPanel() throws Exception {
        battle("config enableCustomEdgeStatTabs false");
        String frame = frame("mouse 20 20");
        assertTrue(frame.contains("text \"×2\"") && frame.contains("text \"×0.5\""), frame);
        // Over the opponent's tile no weakness panel shows while the battle info panel is on.
        assertFalse(frame("mouse 300 20").contains("×"));
        // With the info panel off, the opponent's weaknesses show instead.
        frame = frame("config enableBattleInfoPanel false");
        assertTrue(frame.contains("text \"×2\"") && frame.contains("text \"×0\"") && !frame.contains("×0.5"), frame);
        assertFalse(frame("config enableWeaknessTooltip false").contains("×"));
    }

    @Test
    void customTopTilesWithTheTeamBallStrip() throws Exception {
        // Gary's team is Eevee, Snorlax in an Ultra Ball and Ditto in a Great Ball; "faint Gary 1"
        // faints Snorlax, and the wait lets the tiles catch up with the health change.
        TestHost.play("trainer player Ash", "op Ash", "pokemon pikachu 50 types=electric base=35/55/40/50/50/90", "trainer opponent Gary",
                "pokemon eevee 48", "pokemon snorlax 50 ball=ultra_ball", "pokemon ditto 30 ball=great_ball", "battle pvp", "tick",
                "config enableCustomPokemonCountUi false", "faint Gary 1", "health Gary 0 0.4", "wait 450");
        String frame = frame();
        // The fainted Snorlax's ball is tinted half-grey, and the "\n" right after the Great Ball
        // line shows that one carries no tint.
        assertTrue(frame.contains("text \"Pikachu\" at (51,13)") && frame.contains("text \"110/110\"") && frame.contains("text \"40%\"")
                && frame.contains("balls/ultra_ball.png at (287,3) size 8x8 tint 0.50,0.50,0.50,0.50")
                && frame.contains("balls/great_ball.png at (295,3) size 8x8\n") && !frame.contains("battle_info_base"), frame);
        // With the first server option set true, the strip draws plain Poké Balls in place of the
        // real ball types.
        frame = frame("serveroptions Ash true 1.0", "wait 450");
        assertTrue(frame.contains("balls/poke_ball.png at (287,3)") && !frame.contains("great_ball"), frame);
        assertFalse(frame("config enablePokemonCount false").contains("balls/"));
        frame = frame("config enableCustomTopBattleTiles false");
        // With the custom tiles off, Cobblemon's default info tile returns, with name and level in
        // one text.
        assertTrue(frame.contains("battle/battle_info_base.png at (12,10)") && frame.contains("text \"Pikachu Lv.50\""), frame);
    }

    @Test
    void nameplatesOverTheBattlingPokemon() throws Exception {
        battle();
        String frame = frame();
        assertTrue(frame.contains("world quads x1 cobblemon-battle-extras:textures/gui/battle_info_healthbar.png")
                && frame.contains("world text \"Pikachu\"") && frame.contains("world text \"Eevee\""), frame);
        // Turning nameplates off must remove every world-space draw.
        assertFalse(frame("config enableBattleNameplates false").contains("world"));
    }

    @Test
    void hudFollowsTheStandbyTransparencyWhileTheBattleIsMinimised() throws Exception {
        battle("message cobblemon.battle.weather.raindance.start", "screen battle");
        // While the battle screen is open the weather text draws at full alpha.
        assertTrue(frame().contains("text \"Rain (5)\" at (189,20) color #FF6B8FD4"));
        // Minimising with mode 1 drops the alpha byte to 00 and hides the Pikachu tile text.
        String frame = frame("minimise", "config standbyHudTransparencyMode 1");
        assertTrue(frame.contains("text \"Rain (5)\" at (189,20) color #006B8FD4") && !frame.contains("text \"Pikachu\" at"), frame);
        // Mode 2 keeps full alpha while minimised.
        assertTrue(frame("config standbyHudTransparencyMode 2").contains("color #FF6B8FD4"));
    }
}
