// Stand-in for the host game's SwordItem: an item kind this mod tells apart by its class.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
