package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.Epic_fight_sheathing_master;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.SheathHitboxProfile;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;

/*
 * Sheath rendering additions to Epic Fight's held-item layer.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500) 
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

/**
 * Set.of throws at class initialisation on a duplicate or null element, so each category may
 * appear only once.
 */
private static final java.util.Set<CapabilityItem.WeaponCategories> SKIP_CATEGORIES = java.util.Set.of(
            CapabilityItem.WeaponCategories.NOT_WEAPON,
            CapabilityItem.WeaponCategories.FIST,
            CapabilityItem.WeaponCategories.SHIELD,
            CapabilityItem.WeaponCategories.BOW,
            CapabilityItem.WeaponCategories.CROSSBOW
    );

    /**
     * Tool categories that are always forced into a sheath.
     */
    private static final java.util.Set<CapabilityItem.WeaponCategories> FORCE_SHEATH_CATEGORIES = java.util.Set.of(
            CapabilityItem.WeaponCategories.PICKAXE,
            CapabilityItem.WeaponCategories.HOE,
            CapabilityItem.WeaponCategories.SHOVEL
    );

    private static final java.util.Set<CapabilityItem.WeaponCategories> NATIVE_SHEATH_CATEGORIES = java.util.Set.of(
            CapabilityItem.WeaponCategories.UCHIGATANA
    );

    /**
	 * Per-category sheath spec: the offset keys used to place it and the sheath items
	 * rendered on the back ({@code backSheathItem}) and at the waist ({@code waistSheathItem}).
	 * Currently Tachi only.
	 */
	private record DetachedSheathSpec(
			String waistOffsetKey,
			String sheathOffsetKey,
			String sheathWaistOffsetKey,
			RegistryObject<Item> backSheathItem,
            RegistryObject<Item> waistSheathItem
	) {}

    /**
     * Map.of rejects duplicate keys and null values at class initialisation. A category is a
     * detached-sheath category only if it has an entry here.
     */
    private static final java.util.Map<CapabilityItem.WeaponCategories, DetachedSheathSpec> DETACHED_SHEATH_SPECS = java.util.Map.of(
            CapabilityItem.WeaponCategories.TACHI,
            new DetachedSheathSpec(
                    "tachi",
                    "tachi_sheath",
                    "tachi_sheath_waist",
                    Epic_fight_sheathing_master.TACHI_SHEATH,
                    Epic_fight_sheathing_master.TACHI_SHEATH_WITH_STRING
            )
    );


    private static final java.util.Map<CapabilityItem.WeaponCategories, OpenMatrix4f> detachedSheathRelativeOffsets = new java.util.HashMap<>();
    private static final float ROD_ROT_X = 130.0f;
    private static final float ROD_OFFSET_X = -0.1f;
    private static final float ROD_OFFSET_Y = 0.6f;
    private static final float ROD_OFFSET_Z = -0.2f;

    private static final float OVERLAP_TX = -0.2f;
    private static final float OVERLAP_TY = 0.0f;
    private static final float OVERLAP_TZ = 0.1f;
    private static OpenMatrix4f katanaSheathRelativeOffset = null;


    // Items that are never treated as detached-sheath or idle-slot sheath candidates.
    private static final java.util.Set<String> BACK_ONLY_ITEMS = java.util.Set.of(
         "wom:nova",
         "wom:moonless"
    );


    /* ------------------------------------------------------------------
     * Effective weapon category.
     *
     * Weapon categories pinned by item id; these are checked before the
     * item-stack capability's own category.
     * ------------------------------------------------------------------ */
    private static final java.util.Map<String, CapabilityItem.WeaponCategories> OFFICIAL_CATEGORIES = java.util.Map.ofEntries(
            java.util.Map.entry("wom:evil_tachi", CapabilityItem.WeaponCategories.TACHI),
            java.util.Map.entry("wom:nova", CapabilityItem.WeaponCategories.TACHI),
            java.util.Map.entry("wom:moonless", CapabilityItem.WeaponCategories.TACHI),
            java.util.Map.entry("wom:hollow_longsword", CapabilityItem.WeaponCategories.LONGSWORD),
            java.util.Map.entry("wom:ruine", CapabilityItem.WeaponCategories.LONGSWORD),
            java.util.Map.entry("wom:herrscher", CapabilityItem.WeaponCategories.SWORD),
            java.util.Map.entry("wom:satsujin", CapabilityItem.WeaponCategories.UCHIGATANA),
            java.util.Map.entry("wom:agony", CapabilityItem.WeaponCategories.SPEAR),
            java.util.Map.entry("wom:blackstar", CapabilityItem.WeaponCategories.SPEAR),
            java.util.Map.entry("cdmoveset:katana", CapabilityItem.WeaponCategories.UCHIGATANA),
            java.util.Map.entry("cdmoveset:phantom_katana", CapabilityItem.WeaponCategories.UCHIGATANA),
            java.util.Map.entry("cdmoveset:yamato", CapabilityItem.WeaponCategories.UCHIGATANA),
            java.util.Map.entry("cdmoveset:great_tachi", CapabilityItem.WeaponCategories.TACHI),
            java.util.Map.entry("wom:iron_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            java.util.Map.entry("wom:golden_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            java.util.Map.entry("wom:diamond_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            java.util.Map.entry("wom:netherite_greataxe", CapabilityItem.WeaponCategories.GREATSWORD)
    );

    /**
     * Order: pinned id table, then the cdmoveset s_* suffix, then the item capability. Example:
     * "cdmoveset:s_iron_spear" gives SPEAR without consulting the capability.
     */
    private static WeaponCategory weaponCategoryOf(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            CapabilityItem.WeaponCategories official = OFFICIAL_CATEGORIES.get(id.toString());
            if (official != null) return (WeaponCategory) (Object) official;
            // cdmoveset s_* weapons: derive the category from the suffix of the id path.
            if ("cdmoveset".equals(id.m_135827_()) && id.m_135815_().startsWith("s_")) {
                // An s_* path with no known suffix returns null and falls through to the
                // capability category.
                CapabilityItem.WeaponCategories byType = resurrectionVanillaCategory(id.m_135815_());
                if (byType != null) return (WeaponCategory) (Object) byType;
            }
        }
        // This may return a category that is not one of the built-in enum constants. That is why
        // callers test instanceof before using the enum sets.
        return EpicFightCapabilities.getItemStackCapability(stack).getWeaponCategory();
    }

    /**
     * True for cdmoveset {@code s_*_greatsword} items.
     */
    private static boolean isResurrectionGreatsword(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Example: "cdmoveset:s_iron_greatsword" is true; "cdmoveset:iron_greatsword" is false.
        return id != null && "cdmoveset".equals(id.m_135827_()) && id.m_135815_().startsWith("s_") && id.m_135815_().endsWith("_greatsword");
    }


    /**
     * Re-orients the cdmoveset greatsword model: applies the rotation between the two
     * orientations below and translates so the pivot point (0, 0.625, 0.125) ends up
     * at (0, 0.46875, -0.125).
     */
    private static void applyResurrectionGreatswordModelFix(PoseStack postStack) {
        // Both orientations share Y -90 and differ only in Z (55 vs 40), so r = slot * fix⁻¹ is a
        // net 15° turn about the axis that Y -90 maps Z onto; the two inputs are left unchanged.
        Quaternionf slot = new Quaternionf().rotationXYZ(0f, (float) Math.toRadians(-90), (float) Math.toRadians(55));
        Quaternionf fix = new Quaternionf().rotationXYZ(0f, (float) Math.toRadians(-90), (float) Math.toRadians(40));
        Quaternionf r = slot.mul(fix.invert(new Quaternionf()), new Quaternionf());


        Vector3f ts = new Vector3f(0.0f, 0.625f, 0.125f).rotate(r);
        // The pivot is rotated first and subtracted from the target, so after the rotation below
        // the point (0, 0.625, 0.125) lands exactly on (0, 0.46875, -0.125). The translate must be
        // pushed before the rotate for this to hold.
        postStack.m_252880_(0f - ts.x, 0.46875f - ts.y, -0.125f - ts.z);
        postStack.m_252781_(r);
    }

    /**
     * Map a cdmoveset {@code s_*} id path to the weapon category given by its suffix,
     * or null if no suffix matches.
     */
    private static CapabilityItem.WeaponCategories resurrectionVanillaCategory(String path) {
        if (path.endsWith("_longsword")) return CapabilityItem.WeaponCategories.LONGSWORD;
        if (path.endsWith("_greatsword")) return CapabilityItem.WeaponCategories.GREATSWORD;
        if (path.endsWith("_sword")) return CapabilityItem.WeaponCategories.SWORD;
        if (path.endsWith("_spear")) return CapabilityItem.WeaponCategories.SPEAR;
        if (path.endsWith("_tachi")) return CapabilityItem.WeaponCategories.TACHI;
        if (path.endsWith("_dagger")) return CapabilityItem.WeaponCategories.DAGGER;
        return null;
    }



  /**
     * Returns true if the stack's item id is listed in {@link #BACK_ONLY_ITEMS}.
     */
    private static boolean isBackOnlyItem(ItemStack stack) {

  // An empty stack is answered before the registry lookup.
  if (stack.m_41619_()) return false;


  net.minecraft.resources.ResourceLocation id =
  net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    return id != null && BACK_ONLY_ITEMS.contains(id.toString());
    }
    /* ------------------------------------------------------------------
     * Own-sheath overrides — the sheath item rendered for specific weapons,
     * or null when the weapon has none.
     * ------------------------------------------------------------------ */
    private static Item ownSheathItem(ItemStack stack, boolean waist) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The evil tachi has distinct waist and back sheaths. The hollow longsword uses the banded
        // sheath for both, ignoring the waist flag.
        if (id != null && "wom:evil_tachi".equals(id.toString()))
            return waist
                ? Epic_fight_sheathing_master.EVIL_TACHI_SHEATH_WITH_BAND.get()
                : Epic_fight_sheathing_master.EVIL_TACHI_SHEATH.get();

        if (id != null && "wom:hollow_longsword".equals(id.toString()))
            return Epic_fight_sheathing_master.HOLLOW_LONGSWORD_SHEATH_WITH_BAND.get();

        return null;
    }

    /**
     * Emits smoke at a fixed local point of the given pose, at most once every 4 game ticks
     * per player and then only with a 60% chance.
     */
    private static final java.util.Map<UUID, Long> SMOKE_LAST = new java.util.HashMap<>();

    private static void leakSmokeFromMouth(Player owner, PoseStack postStack) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        Long last = SMOKE_LAST.get(owner.m_20148_());
        // The timestamp is stored before the random roll, so a failed 60% roll still uses up the
        // 4-tick window for that player.
        if (last != null && now - last < 4) return;
        SMOKE_LAST.put(owner.m_20148_(), now);
        // Skips when the float is above 0.6, so roughly 60% of eligible calls emit.
        if (level.f_46441_.m_188501_() > 0.6f) return;
        net.minecraft.world.phys.Vec3 p = SheathCollisionSystem.worldPosOf(postStack, -0.031f, 0.4f, -0.0125f);
        // Position jitter is ±0.015 per axis; vertical speed is between 0 and -0.02, with no
        // horizontal drift.
        level.m_7106_(ParticleTypes.f_123762_,
                p.f_82479_ + (level.f_46441_.m_188501_() - 0.5f) * 0.03,
                p.f_82480_ + (level.f_46441_.m_188501_() - 0.5f) * 0.03,
                p.f_82481_ + (level.f_46441_.m_188501_() - 0.5f) * 0.03,
                0, -0.02 * level.f_46441_.m_188501_(), 0);
    }

    /**
     * Render the own item-sheath in place of the blade. Root selection:
     * <ul>
     *   <li>waist mode → torso joint + resolved waist offset</li>
     *   <li>otherwise → main-hand correction matrix with the chest as parent joint,
     *       {@code tachi_back} offset and the per-item back nudge</li>
     * </ul>
     */
    private static void renderOwnSheath(Item sheathItem, ItemStack bladeStack, CapabilityItem.WeaponCategories category,
                                        DetachedSheathSpec spec, RenderItemBase renderer, LivingEntityPatch entitypatch,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses,
                                        HumanoidArmature humanoidArmature, net.minecraft.client.renderer.entity.ItemRenderer itemRenderer,
                                        boolean useWaistMode) {
        ItemStack sheathStack = new ItemStack(sheathItem);
        // This push is matched by the single pop at the end. Nothing in between may return early,
        // or the pose stack stays unbalanced.
        postStack.m_85836_();


        if (useWaistMode) {
            TuneableOffset off = TuneableOffset.REGISTRY.get(resolveWaistOffsetKey(bladeStack, category, spec, entitypatch, humanoidArmature));
            // The torso pose is copied so the translate below leaves the shared poses array
            // untouched. The offset is applied in torso space before multiplying, and its
            // rotations are applied afterwards in X, Y, Z order. With no registered offset, the
            // bare torso pose is used.
            OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            if (off != null) torsoMatrix.translate(off.tx, off.ty, off.tz);
            MathUtils.mulStack(postStack, torsoMatrix);
            if (off != null) {
                postStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(off.rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(off.rotZ));
            }
        } else {

    // The main hand is re-parented to the chest only long enough to compute its correction matrix.
    // The finally block restores the saved joint even if the computation throws, so later
    // rendering of the hand is unaffected.
    Joint savedMainJoint = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
    OpenMatrix4f matrixMain;
  try {
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);

    matrixMain = new OpenMatrix4f(
        renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses)
            );
            } finally {
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, savedMainJoint);
    }
            MathUtils.mulStack(postStack, matrixMain);
            applyOffset(postStack, TuneableOffset.REGISTRY.get("tachi_back"), false);
            applyItemBackNudge(postStack, bladeStack);
        }


        // Smoke is only for players, and only when the blade is not the exact main-hand stack
        // object or the main hand already sits on the chest.
        if (entitypatch.getOriginal() instanceof Player owner
         && (owner.m_21205_() != bladeStack || isChestAlreadyOccupied(entitypatch, humanoidArmature))) {
        leakSmokeFromMouth(owner, postStack);
        }

        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(bladeStack.m_41720_());
        if (id != null) {
            // Example: "wom:evil_tachi" gives the tag "wom.evil_tachi_sheath". The collision sound
            // runs only when a hitbox profile is registered under that tag.
            String tag = id.m_135827_() + "." + id.m_135815_() + "_sheath";

            if (SheathHitboxProfile.REGISTRY.containsKey(tag))
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), tag, postStack);
        }

        // The sheath is drawn with the right-hand third-person display context regardless of which
        // hand holds the blade.
        itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
    }


 /**
     * True if the main hand's parent joint is currently the chest. For a TACHI in waist mode
     * this switches to a ladder waist offset.
     */
    private static boolean isChestAlreadyOccupied(LivingEntityPatch<?> entitypatch, HumanoidArmature humanoidArmature) {
        // Joints are compared by identity, not by name or id.
        return entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND) == humanoidArmature.chest;
    }


    /**
     * Back-only items are rejected before the category lookup. Categories outside the enum are
     * never detached. Today only TACHI has a spec.
     */
    private static boolean isDetachedSheathCategory(ItemStack stack) {
        if (isBackOnlyItem(stack)) return false;
        WeaponCategory rawCategory = weaponCategoryOf(stack);
        if (!(rawCategory instanceof CapabilityItem.WeaponCategories category)) return false;
        return DETACHED_SHEATH_SPECS.containsKey(category);
    }


  /**
     * Per-weapon waist-offset key resolution. Picks a per-item override first if one is registered,
     * otherwise falls back to the category default (and swaps to tachi_ladder when the MAIN_HAND
     * chest slot is already taken).
     */
    private static String resolveWaistOffsetKey(ItemStack stack, CapabilityItem.WeaponCategories category, DetachedSheathSpec spec,
                                                LivingEntityPatch<?> entitypatch, HumanoidArmature humanoidArmature) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // A tachi with the chest already taken always uses a ladder key, either "ns.path_ladder"
        // if registered or "tachi_ladder". Its own "_waist" key is then never used.
        if (category == CapabilityItem.WeaponCategories.TACHI && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            if (id != null) {
                String ownLadder = id.m_135827_() + "." + id.m_135815_() + "_ladder";
                if (TuneableOffset.REGISTRY.containsKey(ownLadder)) return ownLadder;
            }
            return "tachi_ladder";
        }
        // Example: "wom:evil_tachi" checks "wom.evil_tachi_waist" before falling back to the
        // spec's key.
        if (id != null) {
            String own = id.m_135827_() + "." + id.m_135815_() + "_waist";
            if (TuneableOffset.REGISTRY.containsKey(own)) return own;
        }
        return spec.waistOffsetKey();
    }


    /**
     * Precedence: the evil tachi's own flag, then the per-item checks for longsword and sword,
     * then the per-category switch. Any other tachi reaches the switch.
     */
    private static boolean useWaistConfig(ItemStack stack, CapabilityItem.WeaponCategories category) {
        if (category == CapabilityItem.WeaponCategories.TACHI) {
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null && "wom:evil_tachi".equals(id.toString())) return Config.womEvilTachiAtWaist;
        }
        if (category == CapabilityItem.WeaponCategories.LONGSWORD) return longswordAtWaist(stack);
        if (category == CapabilityItem.WeaponCategories.SWORD) return swordAtWaist(stack);
        return useWaistConfig(category);
    }


    private static boolean swordAtWaist(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && "wom:herrscher".equals(id.toString())) return Config.womHerrscherAtWaist;
        return Config.sheatheSwordAtWaist;
    }


    private static boolean longswordAtWaist(ItemStack stack) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && "wom:hollow_longsword".equals(id.toString())) return Config.womHollowLongswordAtWaist;
        return Config.sheatheLongswordAtWaist;
    }


    private static boolean useWaistConfig(CapabilityItem.WeaponCategories category) {
        switch (category) {
            case TACHI:
                return Config.sheatheTachiAtWaist;
            case UCHIGATANA:
                return Config.sheatheUchigatanaAtWaist;
            case SWORD:
                return Config.sheatheSwordAtWaist;
            case LONGSWORD:
                return Config.sheatheLongswordAtWaist;
            // Categories without their own flag default to waist placement.
            default:
                return true;
        }
    }

/**
 * Unlike findIdleStack, this uses isAllowed rather than isSheathAllowed and skips the selected
 * hotbar slot.
 */
private static boolean hasCompetingIdleWeapon(Player player, CapabilityItem.WeaponCategories heldCategory) {
        int selected = player.m_150109_().f_35977_;
        for (int slot : Config.getIdleSlots()) {
            if (slot == selected) continue;
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!SheathAllowlist.isAllowed(stack)) continue;
            if (isBackOnlyItem(stack)) continue;
            if (weaponCategoryOf(stack) != heldCategory) continue;
            return true;
        }
        return false;
    }


    /**
     * Only daggers, swords and longswords have a second idle display spot.
     */
    private static boolean hasOffhandDisplayPosition(CapabilityItem.WeaponCategories category) {
        return category == CapabilityItem.WeaponCategories.DAGGER
            || category == CapabilityItem.WeaponCategories.SWORD
            || category == CapabilityItem.WeaponCategories.LONGSWORD;
    }


    private static boolean canShowSecondIdle(CapabilityItem.WeaponCategories category, ItemStack stack) {
        return hasOffhandDisplayPosition(category)
            && EpicFightCapabilities.getItemStackCapability(stack).canBePlacedOffhand();
    }



/**
         * First sheath-allowed, non-back-only stack of the given category in the configured idle slots,
         * or EMPTY if there is none.
         */
        private static ItemStack findIdleStack(Player player, CapabilityItem.WeaponCategories category) {
        // The selected slot is not skipped here, so the held stack itself can be returned.
        for (int slot : Config.getIdleSlots()) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!SheathAllowlist.isSheathAllowed(stack)) continue;
            if (isBackOnlyItem(stack)) continue;
            if (weaponCategoryOf(stack) != category) continue;
            return stack;
        }
        return ItemStack.f_41583_;
    }


    /**
         * Second matching stack in the configured idle slots, returned only if its category and item
         * can show a second idle weapon; otherwise EMPTY.
         */
    private static ItemStack findSecondIdleStack(Player player, CapabilityItem.WeaponCategories category) {
        boolean seenFirst = false;

    for (int slot : Config.getIdleSlots()) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (!SheathAllowlist.isSheathAllowed(stack)) continue;
        if (isBackOnlyItem(stack)) continue;
        if (weaponCategoryOf(stack) != category) continue;

    // Only the second match is examined. If it cannot show as a second idle weapon, EMPTY is
    // returned even when a later slot could.
    if (!seenFirst) { seenFirst = true; continue; }

    return canShowSecondIdle(category, stack) ? stack : ItemStack.f_41583_;
            }
            return ItemStack.f_41583_;
    }

    /**
         * True if {@code owner} is the held stack and the idle slots of the same category that would
         * take its sheath spot hold only allowed weapons that are not sheath-allowed.
         *
         * <p>
         * Allowed stacks of the category are ranked in slot order; the held slot is skipped, and
         * odd-ranked stacks that can show as a second idle weapon use the other spot. The first
         * remaining sheath-allowed stack frees the spot.
         */
        private static boolean sheathSpotTakenByUnsheathed(Player player, CapabilityItem.WeaponCategories category, ItemStack owner) {
        // Identity compare: a copy of the main-hand stack, even with equal contents, gives false.
        if (owner.m_41619_() || owner != player.m_21205_()) return false;
        int selected = player.m_150109_().f_35977_;
        int rank = 0;
        boolean takenByUnsheathed = false;

    for (int slot : Config.getIdleSlots()) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (!SheathAllowlist.isAllowed(stack)) continue;
        if (weaponCategoryOf(stack) != category) continue;
        // The rank is taken before the held slot is skipped, so the held stack still uses up a
        // rank. Example: held stack in the first matching slot is rank 0; the next match is rank 1
        // and moves to the other spot if it can show second; the third match (rank 2) decides.
        int r = rank++;
        if (slot == selected) continue;

    // Only odd-ranked stacks whose category and item both allow a second idle weapon leave this
    // spot; even-ranked ones always compete for it.
    boolean left = canShowSecondIdle(category, stack) && (r % 2 == 1);
    if (left) continue;

    // The first competing stack that is sheath-allowed decides at once. The result is true only if
    // at least one allowed but non-sheath-allowed stack came before any sheath-allowed one.
    if (SheathAllowlist.isSheathAllowed(stack)) return false; // sheath-allowed weapon holds the spot
            takenByUnsheathed = true;
            }
            return takenByUnsheathed;
    }

    /**
     * A true result requires a detached-sheath category in hand and another allowed, non-back-only
     * idle weapon of that same category.
     */
    private static boolean hasCompetingHeldDetachedSheathWeapon(Player player) {
        ItemStack heldStack = player.m_21205_();
        if (isBackOnlyItem(heldStack)) return false;
        WeaponCategory rawHeldCategory = weaponCategoryOf(heldStack);
        if (!(rawHeldCategory instanceof CapabilityItem.WeaponCategories heldCategory)) return false;
        if (!DETACHED_SHEATH_SPECS.containsKey(heldCategory)) return false;
        return hasCompetingIdleWeapon(player, heldCategory);
    }
}
