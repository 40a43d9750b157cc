// Stand-in for Minecraft's DeltaTracker (the game is not served): the partial tick of a frame.
package net.minecraft.client;

public record DeltaTracker(float partialTick) {
    /**
     * Ignores the flag, unlike Minecraft, where it matters while the game is frozen.
     */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        return partialTick;
    }
}
