// Stand-in for the host game's CrossbowItem: an item kind this mod tells apart by its class.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) {
        super(properties);
    }
}
