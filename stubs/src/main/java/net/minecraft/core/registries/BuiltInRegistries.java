// Stand-in for Minecraft's BuiltInRegistries (the game is not served): the item registry, keyed by item id.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final ItemRegistry ITEM = new ItemRegistry();

    private BuiltInRegistries() {
    }

    public static final class ItemRegistry {
        public ResourceLocation getKey(Item item) {
            return ResourceLocation.parse(item.toString());
        }
    }
}
