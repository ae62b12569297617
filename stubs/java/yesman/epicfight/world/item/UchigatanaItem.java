// Stand-in for Epic Fight's UchigatanaItem (host not available): only what the mod calls.
package yesman.epicfight.world.item;

import net.minecraft.world.item.Item;

/** The uchigatana (katana) weapon item. */
public class UchigatanaItem extends Item {
    public UchigatanaItem(Item.Properties properties) {
        super(properties);
    }
}
