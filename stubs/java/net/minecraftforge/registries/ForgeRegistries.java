// Stand-in for Forge's ForgeRegistries (host not available): only the item registry the mod uses.
package net.minecraftforge.registries;

import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>();

    static {
        // The vanilla items register themselves here in Items' static init; loading it now means
        // a lookup through this class always sees them.
        try {
            Class.forName("net.minecraft.world.item.Items", true, ForgeRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ForgeRegistries() {}
}
