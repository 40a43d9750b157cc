// Stand-in for Minecraft's LocalPlayer (the game is not served): name, UUID, permission level and the
// action-bar/chat messages shown to the player (kept for the host to print).
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Component name;
    private final UUID uuid;
    public final List<Component> shownMessages = new ArrayList<>();
    private int permissionLevel;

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

    /** The permission level the server sent for this player (4 for an operator). */
    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }
}
