// Stand-in for Minecraft's HoverEvent (the game is not served): an action and its value.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT here; Minecraft also has item and entity actions.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
}
