package name.modid.client;

/**
 * Colour themes shared by the battle log and the custom battle HUD.
 * Index 0 is the dark theme; 1..N are the built-in colour themes.
 * Themes are shared constants, so callers may cache by identity.
 */
public final class BattleUiThemePalette {

    /** ARGB colours of one theme. */
    public record Theme(
        int panelBg,
        int panelBgGradient,
        int panelBgBottom,
        int headerBg,
        int headerBgLight,
        int headerAccent,
        int headerText,
        int headerTextShadow,
        int borderColor,
        int borderHighlight,
        int dimText
    ) {
    }

    private static final Theme[] BATTLE_LOG_THEMES = {
        // Dark (matches the config screen palette)
        new Theme(0xFA141923, 0xFA181E2A, 0xFA0E121A, 0xFF1E283C, 0xFF2A3650, 0xFF78B4FF,
            0xFFFFFFFF, 0xFF101010, 0xFF32466E, 0xFF648CC8, 0xFF8CA0B4),
        // Crimson
        new Theme(0xFA1E1216, 0xFA26161B, 0xFA140C0F, 0xFF3C1A22, 0xFF52242F, 0xFFFF7A8C,
            0xFFFFFFFF, 0xFF140808, 0xFF6E2E3A, 0xFFC85A6C, 0xFFB49098),
        // Emerald
        new Theme(0xFA111C17, 0xFA15241D, 0xFA0B1410, 0xFF1A3A2A, 0xFF245038, 0xFF78FFB0,
            0xFFFFFFFF, 0xFF081208, 0xFF2E6E4C, 0xFF5AC88C, 0xFF90B4A0),
        // Violet
        new Theme(0xFA18121F, 0xFA1E1628, 0xFA100C16, 0xFF2C1E44, 0xFF3C2A5C, 0xFFC49CFF,
            0xFFFFFFFF, 0xFF0E0814, 0xFF52387E, 0xFF9A78D6, 0xFFA898B8)
    };

    private BattleUiThemePalette() {
    }

    public static int getBattleLogThemeCount() {
        return BATTLE_LOG_THEMES.length;
    }

    /** The theme picked in the config ({@code enhancedBattleLogTheme}); never null. */
    public static Theme getActiveBattleLogTheme() {
        return BATTLE_LOG_THEMES[BattleExtrasConfig.getEnhancedBattleLogTheme()];
    }
}
