/*
 * Declares the client hooks that loader-specific code wires up: HUD and screen rendering, a
 * per-tick callback and mouse input on screens. Callers hand in a callback and the platform code
 * calls it with the frame or input data.
 */
package name.modid.platform.services;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public interface IEventHelper {
    void registerHudRender(HudRender callback);

    void registerScreenRender(ScreenRender callback);

    void registerClientTick(Consumer<Minecraft> callback);

    void registerScreenMouse(ScreenMouse callback);

    @FunctionalInterface
    interface HudRender {
        void render(GuiGraphics graphics, float tickDelta);
    }

    @FunctionalInterface
    interface ScreenRender {
        void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float tickDelta);
    }

    /**
     * Tells a ScreenMouse handler which kind of mouse event it is getting.
     */
    enum MouseAction { PRESS, DRAG, RELEASE, SCROLL }

    /** Mouse input on a screen before the screen gets it; true keeps it from the screen. */
    @FunctionalInterface
    interface ScreenMouse {
        boolean handle(Screen screen, MouseAction action, double mouseX, double mouseY, int button, double scrollY);
    }
}
