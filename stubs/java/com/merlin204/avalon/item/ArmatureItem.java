// Stand-in for an Avalon weapon item with its own armature (optional mod, not available): only what the mod reaches.
package com.merlin204.avalon.item;

import net.minecraft.world.item.Item;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/** A weapon whose mesh is skinned to its own armature (blade, sheath, claws) instead of the player's. */
public class ArmatureItem extends Item {
    private final AssetAccessor<Armature> armature;

    public ArmatureItem(Properties properties, AssetAccessor<Armature> armature) {
        super(properties);
        this.armature = armature;
    }

    public AssetAccessor<Armature> getArmature() {
        return armature;
    }
}
