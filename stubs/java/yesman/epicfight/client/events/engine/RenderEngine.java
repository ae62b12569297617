// Stand-in for Epic Fight's RenderEngine (host not available): only what the mod calls.
package yesman.epicfight.client.events.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.client.renderer.patched.item.RenderItemBase;

/** Item renderers by item; items without their own renderer share the default one. */
public class RenderEngine {
    private final Map<Item, RenderItemBase> itemRenderers = new ConcurrentHashMap<>();
    private RenderItemBase defaultRenderer;

    /** Host side: gives an item its renderer. */
    public void registerItemRenderer(Item item, RenderItemBase renderer) {
        itemRenderers.put(item, renderer);
    }

    public RenderItemBase getItemRenderer(ItemStack stack) {
        Item item = stack.m_41720_();
        RenderItemBase renderer = item == null ? null : itemRenderers.get(item);
        if (renderer != null) return renderer;
        if (defaultRenderer == null) defaultRenderer = new RenderItemBase();
        return defaultRenderer;
    }
}
