// Stand-in for the host game's Items: air, the vanilla items the mod and the host's tests use, registered
// under "minecraft" in ForgeRegistries.ITEMS.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    private Items() {
    }

    /**
     * A plain Item here, whereas the game's air item is an AirItem.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /** AIR */
    public static final Item f_41852_ = AIR;
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(new Item.Properties()));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties()));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(new Item.Properties()));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(new Item.Properties()));
    /**
     * A plain Item here, whereas the game makes the iron axe, pickaxe, shovel and hoe an AxeItem,
     * PickaxeItem, ShovelItem and HoeItem, so class checks on these tools differ.
     */
    public static final Item IRON_AXE = register("iron_axe", new Item(new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties()));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(new Item.Properties()));
    public static final Item IRON_HOE = register("iron_hoe", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties()));
    public static final Item SHIELD = register("shield", new ShieldItem(new Item.Properties()));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
