// Stand-in for Minecraft's MultiBufferSource (no renderer here): where world text and quads go. Its
// BufferSource records what a frame draws in the world, so the host example can print it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource {

    class BufferSource implements MultiBufferSource {
        private final List<String> drawn = new ArrayList<>();

        /** What this frame drew in the world: one line per text or quad batch. */
        public List<String> drawn() {
            return drawn;
        }

        /** Draws what was batched; each line is recorded as it is drawn. */
        public void endBatch() {
        }
    }
}
