// Stand-in for the host game's ItemColors (host not available): only the members this mod calls.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Tint colours of items; an item without a registered tint gives -1. */
public class ItemColors {

    private final Map<Item, Integer> tints = new HashMap<>();

    /** Host side: gives the item a tint colour (for every tint index). */
    public void register(Item item, int color) {
        this.tints.put(item, color);
    }

    public int m_92676_(ItemStack stack, int tintIndex) {
        return this.tints.getOrDefault(stack.m_41720_(), -1);
    }
}
