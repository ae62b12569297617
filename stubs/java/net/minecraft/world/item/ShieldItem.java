// Stand-in for the host game's ShieldItem: an item kind this mod tells apart by its class.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
