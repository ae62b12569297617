// Stand-in for the host game's ItemModelShaper (host not available): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/** Looks up the model of an item stack. */
public class ItemModelShaper {

    private static final BakedModel ITEM_MODEL = new BakedModel() { };

    public BakedModel m_109406_(ItemStack stack) {
        return ITEM_MODEL;
    }
}
