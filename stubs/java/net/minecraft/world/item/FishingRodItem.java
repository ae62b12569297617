// Stand-in for the host game's FishingRodItem: an item kind this mod tells apart by its class.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
