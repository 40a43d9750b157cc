// Stand-in for Minecraft's LocalPlayer (the game is not served): name, UUID and the action-bar/chat
// messages shown to the player (kept for the host to print).
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Component name;
    private final UUID uuid;
    public final List<Component> shownMessages = new ArrayList<>();

    public LocalPlayer(String name, UUID uuid) {
        this.name = Component.literal(name);
        this.uuid = uuid;
    }

    public Component getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }
}
