// Stand-in for Minecraft's ServerPlayer (the game is not served): name, UUID and permission level
// (4 for an operator, set by the host's "op" line).
package net.minecraft.server.level;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final Component name;
    private final UUID uuid;
    private int permissionLevel;

    public ServerPlayer(String name, UUID uuid) {
        this.name = Component.literal(name);
        this.uuid = uuid;
    }

    public Component getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }
}
