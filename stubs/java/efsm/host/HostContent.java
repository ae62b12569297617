// Host stand-in: what the game, Epic Fight and other mods register beside this mod: the weapon
// category of each item, and the items a start option adds for another mod.
package efsm.host;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.CapabilityItem.WeaponCategories;

final class HostContent {
    private HostContent() {}

    static void registerItems() {
        for (Item sword : new Item[] {Items.WOODEN_SWORD, Items.STONE_SWORD, Items.IRON_SWORD, Items.GOLDEN_SWORD,
                Items.DIAMOND_SWORD, Items.NETHERITE_SWORD}) {
            weapon(sword, WeaponCategories.SWORD, true);
        }
        weapon(Items.IRON_AXE, WeaponCategories.AXE, true);
        weapon(Items.IRON_PICKAXE, WeaponCategories.PICKAXE, false);
        weapon(Items.IRON_SHOVEL, WeaponCategories.SHOVEL, false);
        weapon(Items.IRON_HOE, WeaponCategories.HOE, false);
        weapon(Items.BOW, WeaponCategories.BOW, false);
        weapon(Items.CROSSBOW, WeaponCategories.CROSSBOW, false);
        weapon(Items.SHIELD, WeaponCategories.SHIELD, true);
        for (String extra : Launch.EXTRA_ITEMS) {
            String[] parts = extra.split("=", 2);
            if (parts.length != 2) throw new IllegalArgumentException("--item takes ns:path=CATEGORY, not " + extra);
            Item item = new Item(new Item.Properties());
            ForgeRegistries.ITEMS.register(new ResourceLocation(parts[0]), item);
            weapon(item, WeaponCategories.valueOf(parts[1].toUpperCase(java.util.Locale.ROOT)), false);
        }
    }

    static void weapon(Item item, WeaponCategories category, boolean offhand) {
        EpicFightCapabilities.setItemCapability(item, new CapabilityItem(category, null, null, offhand));
    }
}
