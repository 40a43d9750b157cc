// Stand-in for Minecraft's GameRenderer (no renderer here): the shaders the mod names, by name.
package net.minecraft.client.renderer;

public class GameRenderer {
    public static String getPositionTexShader() {
        return "position_tex";
    }

    public static String getPositionColorShader() {
        return "position_color";
    }
}
