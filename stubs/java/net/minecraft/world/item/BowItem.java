// Stand-in for the host game's BowItem: an item kind this mod tells apart by its class.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
