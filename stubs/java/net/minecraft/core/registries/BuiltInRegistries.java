// Stand-in for the host game's BuiltInRegistries: the item registry as a view of ForgeRegistries.ITEMS.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class BuiltInRegistries {
    private BuiltInRegistries() {
    }

    /** ITEM */
    public static final Registry<Item> f_257033_ = item -> ForgeRegistries.ITEMS.getKey(item);
}
