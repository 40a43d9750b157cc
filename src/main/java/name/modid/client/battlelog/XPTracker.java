package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import name.modid.client.BattleExtrasConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Queues XP gains made during a battle and shows them one at a time in the action bar, one every
 * DISPLAY_DURATION_MS. Gains arriving within BATCH_WINDOW_MS of each other form one batch, which
 * moves into the display queue as a group.
 */
public class XPTracker {
    private static boolean inBattle = false;
    private static final List<XPGainEntry> xpGainQueue = new CopyOnWriteArrayList<>();
    private static long lastDisplayTime = 0L;
    private static final long DISPLAY_DURATION_MS = 2000L;
    private static int currentDisplayIndex = 0;

    // Buffer for collecting XP gains that arrive close together
    private static final List<XPGainEntry> pendingGains = new ArrayList<>();
    private static long lastGainTime = 0L;
    private static final long BATCH_WINDOW_MS = 500L; // Time window to consider gains as one batch

    /**
     * One immutable XP gain. A level-up is shown only when newLevel is greater than oldLevel.
     */
    private static class XPGainEntry {
        final Component pokemonName;
        final int xpGained;
        final int oldLevel;
        final int newLevel;

        XPGainEntry(Component pokemonName, int xpGained, int oldLevel, int newLevel) {
            this.pokemonName = pokemonName;
            this.xpGained = xpGained;
            this.oldLevel = oldLevel;
            this.newLevel = newLevel;
        }
    }

    /**
     * Called when a battle starts - initializes the XP tracker
     */
    public static void onBattleStart() {
        inBattle = true;
        xpGainQueue.clear();
        pendingGains.clear();
        currentDisplayIndex = 0;
        lastDisplayTime = 0L;
        lastGainTime = 0L;
    }

    /**
     * Called when a battle ends - processes accumulated XP gains
     */
    public static void onBattleEnd() {
        // Process any remaining gains
        processPendingGains();
        inBattle = false;
    }

    /**
     * Called when XP is gained during battle
     * Accumulates gains and groups them together
     */
    public static void onXPGained(Component pokemonName, int xpGained, int oldLevel, int newLevel) {
        // Only process if in battle
        if (!inBattle) {
            return;
        }

        // Ignore 0 XP gains to avoid spam
        if (xpGained <= 0) {
            return;
        }

        // Check if XP gained display is enabled
        if (!BattleExtrasConfig.isXPGainedDisplayEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();

        // If enough time has passed since last gain, consider previous batch complete
        if (!pendingGains.isEmpty() && now - lastGainTime > BATCH_WINDOW_MS) {
            processPendingGains();
        }

        // Add to pending buffer
        pendingGains.add(new XPGainEntry(pokemonName, xpGained, oldLevel, newLevel));
        lastGainTime = now;
    }

    /**
     * Process pending XP gains - moves the current batch into the display queue
     */
    private static void processPendingGains() {
        if (pendingGains.isEmpty()) {
            return;
        }

        // Add all pending gains to the queue
        int addedCount = pendingGains.size();
        xpGainQueue.addAll(pendingGains);
        pendingGains.clear();

        // If nothing was shown yet or everything was shown, continue from the newly added gains
        if (currentDisplayIndex == 0 || currentDisplayIndex >= xpGainQueue.size()) {
            currentDisplayIndex = xpGainQueue.size() - addedCount;
            if (currentDisplayIndex < 0) {
                currentDisplayIndex = 0;
            }
        }
    }

    /**
     * Called each client tick to handle display timing
     */
    public static void tick() {
        // Check if XP gained display is enabled
        if (!BattleExtrasConfig.isXPGainedDisplayEnabled()) {
            return;
        }

        // Get the minecraft instance
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        long now = System.currentTimeMillis();

        // Process pending gains if batch window has passed
        if (!pendingGains.isEmpty() && now - lastGainTime > BATCH_WINDOW_MS) {
            processPendingGains();
        }

        // If no gains in queue, nothing to display
        if (xpGainQueue.isEmpty()) {
            return;
        }

        // If enough time has passed since last display, show the next item
        if (now - lastDisplayTime >= DISPLAY_DURATION_MS && currentDisplayIndex < xpGainQueue.size()) {
            displayXPGain(xpGainQueue.get(currentDisplayIndex), currentDisplayIndex + 1, xpGainQueue.size());
            currentDisplayIndex++;
            lastDisplayTime = now;
        }
    }

    /**
     * Display XP gain in action bar
     * @param entry The XP gain entry to display
     * @param current Current gain number (1-indexed)
     * @param total Total number of gains
     */
    private static void displayXPGain(XPGainEntry entry, int current, int total) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        MutableComponent message;
        // The counter appears only for more than one entry, for example "(2/5) ".
        String prefix = (total > 1) ? "(" + current + "/" + total + ") " : "";

        // Build the message based on whether there was a level up
        if (entry.newLevel > entry.oldLevel) {
            // Format with level up: ★ Pokémon +XP XP → Lv.X!
            message = Component.literal(prefix + "★ ").withStyle(ChatFormatting.GOLD)
                    .append(entry.pokemonName.copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" +").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(formatNumber(entry.xpGained) + " XP").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" → Lv." + entry.newLevel + "!").withStyle(ChatFormatting.GREEN));
        } else {
            // Format without level up: ★ Pokémon +XP XP
            message = Component.literal(prefix + "★ ").withStyle(ChatFormatting.GOLD)
                    .append(entry.pokemonName.copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" +").withStyle(ChatFormatting.GREEN))
                    .append(Component.literal(formatNumber(entry.xpGained) + " XP").withStyle(ChatFormatting.YELLOW));
        }

        // Display as action bar message (overlay = true)
        mc.player.displayClientMessage(message, true);
    }

    /**
     * Check if currently in battle
     */
    public static boolean isInBattle() {
        return inBattle;
    }

    /**
     * Clear all data
     */
    public static void clear() {
        xpGainQueue.clear();
        pendingGains.clear();
        currentDisplayIndex = 0;
        lastDisplayTime = 0L;
        lastGainTime = 0L;
    }

    /**
     * Format number with proper thousands separator
     */
    private static String formatNumber(int number) {
        // Groups digits using the default locale. 12345 becomes "12,345" under an English locale.
        return String.format("%,d", number);
    }
}
