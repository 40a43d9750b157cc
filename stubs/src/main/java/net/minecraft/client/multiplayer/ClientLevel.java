// Stand-in for Minecraft's ClientLevel (the game is not served): the entities in view.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;

public class ClientLevel {
    private final List<Entity> entities = new ArrayList<>();
    private final RegistryAccess registryAccess = new RegistryAccess();

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
