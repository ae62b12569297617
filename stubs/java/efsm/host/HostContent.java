// Host stand-in: what the game, Epic Fight and other mods register beside this mod: the weapon
// category of each item, and the items a start option adds for another mod.
package efsm.host;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.CapabilityItem.WeaponCategories;
import yesman.epicfight.world.capabilities.item.WeaponCategory;
import yesman.epicfight.world.item.EpicFightItems;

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
        weapon(EpicFightItems.IRON_TACHI.get(), WeaponCategories.TACHI, false);
        weapon(EpicFightItems.IRON_LONGSWORD.get(), WeaponCategories.LONGSWORD, false);
        weapon(EpicFightItems.IRON_GREATSWORD.get(), WeaponCategories.GREATSWORD, false);
        weapon(EpicFightItems.IRON_DAGGER.get(), WeaponCategories.DAGGER, true);
        weapon(EpicFightItems.IRON_SPEAR.get(), WeaponCategories.SPEAR, false);
        weapon(EpicFightItems.GLOVE.get(), WeaponCategories.FIST, true);
        // Gloves are worn: Epic Fight keeps them in the hand (alwaysInHand).
        ClientEngine.getInstance().renderEngine.registerItemRenderer(EpicFightItems.GLOVE.get(),
                new RenderItemBase(true, java.util.Map.of()));
        if (Launch.MODS.containsKey("wom")) {
            for (String id : new String[] {"evil_tachi", "nova", "moonless"}) modItem("wom", id, WeaponCategories.TACHI);
            for (String id : new String[] {"hollow_longsword", "ruine"}) modItem("wom", id, WeaponCategories.LONGSWORD);
            for (String id : new String[] {"agony", "blackstar"}) modItem("wom", id, WeaponCategories.SPEAR);
            for (String tier : new String[] {"iron", "golden", "diamond", "netherite"}) {
                modItem("wom", tier + "_greataxe", WeaponCategories.GREATSWORD);
            }
            modItem("wom", "herrscher", WeaponCategories.SWORD);
            modItem("wom", "satsujin", WeaponCategories.UCHIGATANA);
            modItem("wom", "ender_blaster", WomCategories.ENDER_BLASTER);
            for (String id : new String[] {"satsujin_sheath", "moonless_handle"}) modItem("wom", id, null);
        }
        if (Launch.MODS.containsKey("cdmoveset")) {
            for (String id : new String[] {"katana", "phantom_katana", "yamato"}) modItem("cdmoveset", id, WeaponCategories.UCHIGATANA);
            modItem("cdmoveset", "great_tachi", WeaponCategories.TACHI);
            for (String id : new String[] {"katana_sheath", "phantom_katana_sheath"}) modItem("cdmoveset", id, null);
            for (String tier : new String[] {"wooden", "stone", "iron", "golden", "diamond", "netherite"}) {
                for (String type : new String[] {"sword", "longsword", "greatsword", "spear", "tachi", "dagger"}) {
                    modItem("cdmoveset", "s_" + tier + "_" + type,
                            WeaponCategories.valueOf(type.toUpperCase(java.util.Locale.ROOT)));
                }
            }
        }
        for (String extra : Launch.EXTRA_ITEMS) {
            // ns:path[=CATEGORY[,tinted]]: without a category Epic Fight does not know the item; "tinted"
            // gives it a tint colour, as a mod's item colour handler would.
            String[] parts = extra.split("[=,]", 3);
            if (parts.length == 3 && !parts[2].equals("tinted")) {
                throw new IllegalArgumentException("--item takes ns:path[=CATEGORY[,tinted]], not " + extra);
            }
            Item item = new Item(new Item.Properties());
            ForgeRegistries.ITEMS.register(new ResourceLocation(parts[0]), item);
            if (parts.length > 1) weapon(item, WeaponCategories.valueOf(parts[1].toUpperCase(java.util.Locale.ROOT)), false);
            if (parts.length == 3) Minecraft.getInstance().getItemColors().register(item, 0xFF4040);
        }
    }

    /** A weapon kind of Weapons of Miracles outside Epic Fight's built-in ones. */
    enum WomCategories implements WeaponCategory { ENDER_BLASTER }

    /** Registers an item of a loaded optional mod (unless another part did), with its category; null: a plain item. */
    private static void modItem(String namespace, String path, WeaponCategory category) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            item = new Item(new Item.Properties());
            ForgeRegistries.ITEMS.register(id, item);
        }
        if (category != null) weapon(item, category, category == WeaponCategories.SWORD || category == WeaponCategories.DAGGER);
    }

    static void weapon(Item item, WeaponCategory category, boolean offhand) {
        EpicFightCapabilities.setItemCapability(item, new CapabilityItem(category, null, null, offhand));
    }
}
