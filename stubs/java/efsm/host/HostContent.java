// Host stand-in: what the game, Epic Fight and other mods register beside this mod: the weapon
// category of each item, and the items a start option adds for another mod.
package efsm.host;

import com.hm.efn.client.EfnAssets;
import com.hm.efn.client.renderer.RenderFalchion;
import com.hm.efn.client.renderer.RenderMortalBlade;
import com.hm.efn.client.renderer.RenderMurasama;
import com.hm.efn.client.renderer.RenderYamato_DMC;
import com.merlin204.avalon.entity.client.renderer.patch.item.RenderAnimationItem;
import com.merlin204.avalon.entity.client.renderer.patch.item.RenderMeshItem;
import com.merlin204.avalon.item.ArmatureItem;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

import reascer.wom.skill.weaponpassive.EvilTachiPassive;

import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.skill.Skill;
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
        // Gloves are worn: a fist weapon whose renderer is flagged alwaysInHand (what the mod looks for).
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
            // The evil tachi's passive ticks on the client (its particles).
            MinecraftForge.EVENT_BUS.addListener(TickEvent.ClientTickEvent.class, EvilTachiPassive::onClientTick);
        }
        if (Launch.MODS.containsKey("efn")) efnItems();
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
        Item item = item(namespace, path, new Item(new Item.Properties()));
        if (category != null) weapon(item, category, category == WeaponCategories.SWORD || category == WeaponCategories.DAGGER);
    }

    /**
     * The EFN weapons the mod draws as meshes (every id of its tuning keys), each with its Epic Fight category and
     * its renderer: one of EFN's own mesh renderers or of Avalon's (the mod reads both kinds). Broadblade, kusabimaru
     * and the claws have their own armature and idle clip.
     */
    private static void efnItems() {
        AssetAccessor<Armature> broadblade = EfnAssets.swordArmature(), kusabimaru = EfnAssets.swordArmature();
        AssetAccessor<Armature> claws = EfnAssets.clawArmature();
        EfnAssets.registerAnimations(kusabimaru.get());
        for (String id : new String[] {"air_tachi", "co_tachi"}) efnWeapon(id, WeaponCategories.TACHI, meshItem(id, false), null);
        for (String id : new String[] {"ruinsgreatsword", "thornwheel"}) efnWeapon(id, WeaponCategories.GREATSWORD, meshItem(id, false), null);
        for (String id : new String[] {"nf_shortsword", "nf_shortsword_2"}) efnWeapon(id, WeaponCategories.SWORD, meshItem(id, false), null);
        efnWeapon("nf_dual_sword", WeaponCategories.SWORD, new RenderMeshItem(EfnAssets.mesh("nf_dual_sword", "Tool_R", "Tool_L"),
                EfnAssets.texture("nf_dual_sword"), null), null);
        for (String id : new String[] {"meen_spear", "crescent_moon"}) efnWeapon(id, WeaponCategories.SPEAR, meshItem(id, false), null);
        efnWeapon("crimson_moon", WeaponCategories.SPEAR, meshItem("crimson_moon", true), null);
        for (String id : new String[] {"sword_of_pioneer", "exsiliumgladius", "fire_exsiliumgladius"}) {
            efnWeapon(id, WeaponCategories.SWORD, new RenderFalchion(EfnAssets.mesh(id, "Tool_R"), EfnAssets.texture(id), null), null);
        }
        // The sheathed katanas are held in the left hand (Tool_L).
        for (String id : new String[] {"yamato_dmc_in_sheath", "yamato_dmc4_in_sheath"}) {
            efnWeapon(id, WeaponCategories.UCHIGATANA, new RenderYamato_DMC(EfnAssets.mesh(id, "Tool_L"), EfnAssets.texture(id), null), null);
        }
        // Their weapon passives: EFN's Murasama and HF blade passives.
        efnWeapon("hf_murasama", WeaponCategories.UCHIGATANA, murasama("hf_murasama"), com.hm.efn.gameasset.EFNSkills.MURASAMA_PASSIVE);
        efnWeapon("hf_blade", WeaponCategories.UCHIGATANA, murasama("hf_blade"), com.hm.efn.gameasset.EFNSkills.HF_BLADE_PASSIVE);
        efnWeapon("broadblade", new ArmatureItem(new Item.Properties(), broadblade), WeaponCategories.GREATSWORD,
                new RenderAnimationItem(EfnAssets.mesh("broadblade", "Tool_R"), EfnAssets.texture("broadblade"), null), null);
        efnWeapon("nf_claw", new ArmatureItem(new Item.Properties(), claws), WeaponCategories.FIST,
                new RenderAnimationItem(EfnAssets.mesh("nf_claw", "Claw_R", "Claw_L"), EfnAssets.texture("nf_claw"), null), null);
        efnWeapon("kusabimaru", new ArmatureItem(new Item.Properties(), kusabimaru), WeaponCategories.UCHIGATANA,
                new RenderMortalBlade(EfnAssets.mesh("kusabimaru", "Tool_R"), EfnAssets.texture("kusabimaru"), null,
                        EfnAssets.mesh("kusabimaru_2", "Tool_R"), EfnAssets.texture("kusabimaru_2"), null), null);
    }

    private static RenderMeshItem meshItem(String id, boolean glow) {
        return new RenderMeshItem(EfnAssets.mesh(id, "Tool_R"), EfnAssets.texture(id), glow ? EfnAssets.texture(id + "_glow") : null);
    }

    private static RenderMurasama murasama(String id) {
        return new RenderMurasama(EfnAssets.mesh(id, "Tool_L"), EfnAssets.texture(id), EfnAssets.texture(id + "_glow"));
    }

    private static void efnWeapon(String path, WeaponCategory category, RenderItemBase renderer, Skill passive) {
        efnWeapon(path, new Item(new Item.Properties()), category, renderer, passive);
    }

    /**
     * Registers an EFN item (unless another part did) with its category, renderer and weapon passive (null: none);
     * swords go in the off hand too.
     */
    private static void efnWeapon(String path, Item fresh, WeaponCategory category, RenderItemBase renderer, Skill passive) {
        Item item = item("efn", path, fresh);
        EpicFightCapabilities.setItemCapability(item, new CapabilityItem(category, null, passive, category == WeaponCategories.SWORD));
        ClientEngine.getInstance().renderEngine.registerItemRenderer(item, renderer);
    }

    /** The item registered under namespace:path; {@code fresh} is registered there first unless another part did. */
    private static Item item(String namespace, String path, Item fresh) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        if (!ForgeRegistries.ITEMS.containsKey(id)) ForgeRegistries.ITEMS.register(id, fresh);
        return ForgeRegistries.ITEMS.getValue(id);
    }

    static void weapon(Item item, WeaponCategory category, boolean offhand) {
        EpicFightCapabilities.setItemCapability(item, new CapabilityItem(category, null, null, offhand));
    }
}
