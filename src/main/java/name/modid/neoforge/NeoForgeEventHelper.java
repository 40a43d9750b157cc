/*
 * Implements the platform event service with NeoForge game-bus listeners. Each register method
 * adds one listener, or four for mouse input, that unpacks the event and forwards its values to
 * the given callback. HUD and screen callbacks run on Post events, after the normal drawing. Mouse
 * callbacks run on Pre events, before the screen handles the input, and a true return cancels the
 * event.
 */
package name.modid.neoforge;

import java.util.function.Consumer;
import name.modid.platform.services.IEventHelper;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class NeoForgeEventHelper implements IEventHelper {
    @Override
    public void registerHudRender(HudRender callback) {
        // The Post event fires after the in-game GUI has drawn, so whatever the callback draws
        // lands on top of it.
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
                callback.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false)));
    }

    @Override
    public void registerScreenRender(ScreenRender callback) {
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) ->
                callback.render(event.getScreen(), event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), event.getPartialTick()));
    }

    @Override
    public void registerClientTick(Consumer<Minecraft> callback) {
        // The tick event carries no client, so the Minecraft singleton is passed on each client
        // tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> callback.accept(Minecraft.getInstance()));
    }

    @Override
    public void registerScreenMouse(ScreenMouse callback) {
        // Press, drag and release pass their button and 0 for scroll; scroll has no button, so it
        // passes -1 and its vertical delta.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonPressed.Pre event) -> handle(event, callback, MouseAction.PRESS, event.getButton(), 0));
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseDragged.Pre event) -> handle(event, callback, MouseAction.DRAG, event.getMouseButton(), 0));
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseButtonReleased.Pre event) -> handle(event, callback, MouseAction.RELEASE, event.getButton(), 0));
        NeoForge.EVENT_BUS.addListener((ScreenEvent.MouseScrolled.Pre event) -> handle(event, callback, MouseAction.SCROLL, -1, event.getScrollDeltaY()));
    }

    /**
     * The intersection bound accepts any screen mouse event that is also cancellable, so one
     * helper serves all four listeners; a true result cancels the event, so the screen does not
     * act on the same input.
     */
    private static <E extends ScreenEvent.MouseInput & ICancellableEvent> void handle(E event, ScreenMouse callback, MouseAction action, int button, double scrollY) {
        if (callback.handle(event.getScreen(), action, event.getMouseX(), event.getMouseY(), button, scrollY)) {
            event.setCanceled(true);
        }
    }
}
