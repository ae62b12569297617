/*
 * Exposes private RenderItemBase fields through a Mixin accessor interface: two instance getters
 * read one render item's state, and two static getters read fields shared by every render item.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import java.util.Map;

import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;

@Mixin(RenderItemBase.class)
public interface RenderItemBaseAccessor {

    @Accessor("alwaysInHand")
    boolean getAlwaysInHand();

    @Accessor("mainhandCorrectionTransforms")
    Map<String, OpenMatrix4f> getMainhandCorrectionTransforms();

    @Accessor("GLOBAL_MAINHAND_ITEM_TRANSFORMS")
    static Map<String, OpenMatrix4f> getGlobalMainhandItemTransforms() {
        // Mixin replaces this body when the accessor is applied, so reaching the throw means the
        // mixin failed to load.
        throw new AssertionError("Mixin not applied");
    }

    @Accessor("itemInHandRenderer")
    static ItemInHandRenderer getItemInHandRenderer() {
        throw new AssertionError("Mixin not applied");
    }
}
