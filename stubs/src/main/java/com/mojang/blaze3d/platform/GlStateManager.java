// Stand-in for Mojang's GlStateManager (no renderer here): the blend factors the mod names.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Mojang's factor enums hold many more values.
     */
    public enum SourceFactor { ONE, SRC_ALPHA }

    public enum DestFactor { ONE_MINUS_SRC_ALPHA }
}
