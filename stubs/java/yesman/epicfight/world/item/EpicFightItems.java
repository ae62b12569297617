// Stand-in for Epic Fight's EpicFightItems (host not available): only what the mod calls.
package yesman.epicfight.world.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers items under the epicfight namespace through a deferred register; only the uchigatana
 * gets its own class, so only it has a built-in capability.
 */
public final class EpicFightItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "epicfight");

    public static final RegistryObject<Item> UCHIGATANA = ITEMS.register("uchigatana", () -> new UchigatanaItem(new Item.Properties()));
    public static final RegistryObject<Item> UCHIGATANA_SHEATH = ITEMS.register("uchigatana_sheath", () -> new Item(new Item.Properties()));
    /** The weapons of the other categories; the host gives each its category. */
    public static final RegistryObject<Item> IRON_TACHI = ITEMS.register("iron_tachi", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> IRON_LONGSWORD = ITEMS.register("iron_longsword", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> IRON_GREATSWORD = ITEMS.register("iron_greatsword", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> IRON_DAGGER = ITEMS.register("iron_dagger", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> IRON_SPEAR = ITEMS.register("iron_spear", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GLOVE = ITEMS.register("glove", () -> new Item(new Item.Properties()));

    private EpicFightItems() {
    }
}
