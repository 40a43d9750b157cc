package name.modid.platform.services;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public interface IEventHelper {
    void registerHudRender(HudRender callback);

    void registerScreenRender(ScreenRender callback);

    void registerClientTick(Consumer<Minecraft> callback);

    @FunctionalInterface
    interface HudRender {
        void render(GuiGraphics graphics, float tickDelta);
    }

    @FunctionalInterface
    interface ScreenRender {
        void render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float tickDelta);
    }
}
