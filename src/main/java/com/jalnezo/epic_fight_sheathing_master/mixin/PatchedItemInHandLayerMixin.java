/*
 * Extends Epic Fight's patched held-item layer for players with a humanoid armature. After the
 * layer finishes, it draws a body placement for several kinds of item: weapons kept in the
 * configured idle hotbar slots and their sheaths, worn gloves, stowed fishing rods, bows,
 * crossbows and shields, and the off-hand item. Two entry points reroute held-item draws, so that
 * a weapon whose main hand is parented to the chest is drawn on the body instead. Positions are
 * built in a fixed order from a bone pose or a chest-parented correction matrix, then named
 * TuneableOffset entries, then per-item nudges; left-side variants are mirrored or use their own
 * keys. Many helpers briefly re-parent a hand to the chest to borrow the renderer's correction
 * matrix, then restore the saved joint. Static caches hold sheath transforms that are computed
 * once, per-player smoke and Moonless glide state, and the flags that let the deferred main-hand
 * hook learn whether a draw was handed back.
 */
package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.Epic_fight_sheathing_master;
import com.jalnezo.epic_fight_sheathing_master.HeldWeaponSmoke;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.SheathHitboxProfile;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.model.armature.types.ToolHolderArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem.WeaponCategories;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;
import yesman.epicfight.world.item.EpicFightItems;
import yesman.epicfight.world.item.UchigatanaItem;

/*
 * Sheath rendering additions to Epic Fight's held-item layer.
 */
/**
 * Mixin that targets EpicFight's PatchedItemInHandLayer at TAIL priority 500.
 *
 * Renders handheld weapons, sheathed vanilla items, back-sheathed weapons, shield, and off-hand.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

/**
 * Categories that renderIdleWeaponBody never draws as a body (FIST may still reach the mesh-weapon
 * renderer) and that the off-hand pass in onRenderLayerTail does not place. The off hand's
 * thigh-item fallback runs only when the category is in this set or is not an enum value.
 */
private static final Set<CapabilityItem.WeaponCategories> SKIP_CATEGORIES = Set.of(
            CapabilityItem.WeaponCategories.NOT_WEAPON,
            CapabilityItem.WeaponCategories.FIST,
            CapabilityItem.WeaponCategories.SHIELD,
            CapabilityItem.WeaponCategories.BOW,
            CapabilityItem.WeaponCategories.CROSSBOW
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
     * Holds a single TACHI entry, so every loop over this map runs once per call. A category
     * missing here is never treated as a detached-sheath weapon by isDetachedSheathCategory,
     * hasCompetingHeldDetachedSheathWeapon or renderHeldDetachedSheath. The three keys supply the
     * default waist body offset, the back-mode sheath offset and the waist-sheath offset that is
     * baked into the cached relative transform.
     */
    private static final Map<CapabilityItem.WeaponCategories, DetachedSheathSpec> DETACHED_SHEATH_SPECS = Map.of(
            CapabilityItem.WeaponCategories.TACHI,
            new DetachedSheathSpec(
                    "tachi",
                    "tachi_sheath",
                    "tachi_sheath_waist",
                    Epic_fight_sheathing_master.TACHI_SHEATH,
                    Epic_fight_sheathing_master.TACHI_SHEATH_WITH_STRING
            )
    );


    /**
     * Local placement of a hotbar fishing rod on top of the chest-based matrix. The three offsets
     * are translated first and the X rotation comes last, so the rod turns about its already
     * shifted origin.
     */
    private static final float ROD_ROT_X = 130.0f;
    private static final float ROD_OFFSET_X = -0.1f;
    private static final float ROD_OFFSET_Y = 0.6f;
    private static final float ROD_OFFSET_Z = -0.2f;

    /**
     * Shift for a copy of the chest pose, applied while the main hand is parented to the chest. It
     * moves chest-based custom and non-detached idle bodies by (-0.2, 0, 0.1) through translate on
     * that copy. The real pose is put back as soon as the correction matrix has been read.
     */
    private static final float OVERLAP_TX = -0.2f;
    private static final float OVERLAP_TY = 0.0f;
    private static final float OVERLAP_TZ = 0.1f;


    // Items that are never treated as detached-sheath or idle-slot sheath candidates.
    private static final Set<String> BACK_ONLY_ITEMS = Set.of(
         "wom:nova",
         "wom:moonless"
    );


    /* ------------------------------------------------------------------
     * Effective weapon category.
     *
     * Weapon categories pinned by item id; these are checked before the
     * item-stack capability's own category.
     * ------------------------------------------------------------------ */
    private static final Map<String, CapabilityItem.WeaponCategories> OFFICIAL_CATEGORIES = Map.ofEntries(
            Map.entry("wom:evil_tachi", CapabilityItem.WeaponCategories.TACHI),
            Map.entry("wom:nova", CapabilityItem.WeaponCategories.TACHI),
            Map.entry("wom:moonless", CapabilityItem.WeaponCategories.TACHI),
            Map.entry("wom:hollow_longsword", CapabilityItem.WeaponCategories.LONGSWORD),
            Map.entry("wom:ruine", CapabilityItem.WeaponCategories.LONGSWORD),
            Map.entry("wom:herrscher", CapabilityItem.WeaponCategories.SWORD),
            Map.entry("wom:satsujin", CapabilityItem.WeaponCategories.UCHIGATANA),
            Map.entry("wom:agony", CapabilityItem.WeaponCategories.SPEAR),
            Map.entry("wom:blackstar", CapabilityItem.WeaponCategories.SPEAR),
            Map.entry("cdmoveset:katana", CapabilityItem.WeaponCategories.UCHIGATANA),
            Map.entry("cdmoveset:phantom_katana", CapabilityItem.WeaponCategories.UCHIGATANA),
            Map.entry("cdmoveset:yamato", CapabilityItem.WeaponCategories.UCHIGATANA),
            Map.entry("cdmoveset:great_tachi", CapabilityItem.WeaponCategories.TACHI),
            Map.entry("wom:iron_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            Map.entry("wom:golden_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            Map.entry("wom:diamond_greataxe", CapabilityItem.WeaponCategories.GREATSWORD),
            Map.entry("wom:netherite_greataxe", CapabilityItem.WeaponCategories.GREATSWORD)
    );

    /**
     * Resolution order: the pinned OFFICIAL_CATEGORIES entry, then the suffix rule for cdmoveset
     * s_* ids, then the stack's Epic Fight capability. The return type is WeaponCategory rather
     * than the enum because the capability may report a category outside
     * CapabilityItem.WeaponCategories, so callers test with instanceof or compare by reference
     * before use.
     */
    private static WeaponCategory weaponCategoryOf(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null) {
            CapabilityItem.WeaponCategories official = OFFICIAL_CATEGORIES.get(id.toString());
            if (official != null) return official;
            // cdmoveset s_* weapons: derive the category from the suffix of the id path.
            if ("cdmoveset".equals(id.m_135827_()) && id.m_135815_().startsWith("s_")) {
                // Example: cdmoveset:s_x_spear ends with _spear, so SPEAR is returned. An s_* path
                // with no known suffix falls through to the capability lookup.
                CapabilityItem.WeaponCategories byType = resurrectionVanillaCategory(id.m_135815_());
                if (byType != null) return byType;
            }
        }
        return EpicFightCapabilities.getItemStackCapability(stack).getWeaponCategory();
    }

    /**
     * True for cdmoveset {@code s_*_greatsword} items.
     */
    private static boolean isResurrectionGreatsword(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Prefix and suffix must both match. cdmoveset:s_x_greatsword qualifies, while
        // cdmoveset:great_tachi and any id from another namespace do not.
        return id != null && "cdmoveset".equals(id.m_135827_()) && id.m_135815_().startsWith("s_") && id.m_135815_().endsWith("_greatsword");
    }


    /**
     * Re-orients the cdmoveset greatsword model: applies the rotation between the two
     * orientations below and translates so the pivot point (0, 0.625, 0.125) ends up
     * at (0, 0.46875, -0.125).
     */
    private static void applyResurrectionGreatswordModelFix(PoseStack postStack) {
        Quaternionf slot = new Quaternionf().rotationXYZ(0f, (float) Math.toRadians(-90), (float) Math.toRadians(55));
        Quaternionf fix = new Quaternionf().rotationXYZ(0f, (float) Math.toRadians(-90), (float) Math.toRadians(40));
        // r = slot * inverse(fix): the net rotation that turns an item posed in the 40-degree
        // orientation into the 55-degree one.
        Quaternionf r = slot.mul(fix.invert(new Quaternionf()), new Quaternionf());


        // The pivot is rotated by r first so that the translation below can cancel it. Translating
        // by (target - r*pivot) and then rotating by r sends the pivot to the target whatever r
        // is, so (0, 0.625, 0.125) lands exactly on (0, 0.46875, -0.125).
        Vector3f ts = new Vector3f(0.0f, 0.625f, 0.125f).rotate(r);
        postStack.m_252880_(0f - ts.x, 0.46875f - ts.y, -0.125f - ts.z);
        // The rotation has to follow the translation on the pose stack; in the reverse order the
        // translation would itself be rotated and the pivot would miss its target.
        postStack.m_252781_(r);
    }

    /**
     * Map a cdmoveset {@code s_*} id path to the weapon category given by its suffix,
     * or null if no suffix matches.
     */
    private static CapabilityItem.WeaponCategories resurrectionVanillaCategory(String path) {
        // No suffix here is the tail of another (x_longsword ends in gsword, not _sword), so the
        // checks can run in any order. A path matching none of them returns null.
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

  // An empty stack is rejected before the registry lookup, so an empty hand is never back-only.
  if (stack.m_41619_()) return false;


  ResourceLocation id =
  ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    // Matches the full namespace:path string against the two listed ids.
    return id != null && BACK_ONLY_ITEMS.contains(id.toString());
    }
    /* ------------------------------------------------------------------
     * Own-sheath overrides — the sheath item rendered for specific weapons,
     * or null when the weapon has none.
     * ------------------------------------------------------------------ */
    private static Item ownSheathItem(ItemStack stack, boolean waist) {
        // Only two weapons have their own sheath. wom:evil_tachi takes the banded variant at the
        // waist and the plain one elsewhere, while wom:hollow_longsword gets its banded sheath
        // whatever the waist flag says. Every other id returns null, so callers fall back to the
        // category sheath.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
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
    private static final Map<UUID, Long> SMOKE_LAST = new HashMap<>();

    /**
     * Needs a loaded client level; with none, nothing is emitted and no timestamp is written. The
     * throttle is per player UUID, and SMOKE_LAST keeps an entry for every player that has reached
     * this point.
     */
    private static void leakSmokeFromMouth(Player owner, PoseStack postStack) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        Long last = SMOKE_LAST.get(owner.m_20148_());
        if (last != null && now - last < 4) return;
        // The timestamp is stored before the chance roll, so a failed roll still uses up the
        // 4-tick window. The result is at most one attempt per window, and an attempt emits only
        // when its draw is 0.6 or less.
        SMOKE_LAST.put(owner.m_20148_(), now);
        if (level.f_46441_.m_188501_() > 0.6f) return;
        // The emit point is a fixed local offset taken through the current pose, so it follows
        // whatever sheath transform the caller pushed. Each coordinate gets up to ±0.015 of jitter
        // ((r - 0.5) * 0.03), and the particle moves with a Y speed between 0 and -0.02.
        Vec3 p = SheathCollisionSystem.worldPosOf(postStack, -0.031f, 0.4f, -0.0125f);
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
                                        HumanoidArmature humanoidArmature, ItemRenderer itemRenderer,
                                        boolean useWaistMode) {
        // The sheath is drawn as a fresh stack of the sheath item, separate from the blade stack
        // that supplies the offsets.
        ItemStack sheathStack = new ItemStack(sheathItem);
        postStack.m_85836_();


        if (useWaistMode) {
            // Waist mode takes its key from resolveWaistOffsetKey, folds the offset's translation
            // into a copy of the torso pose before it is multiplied onto the stack, and then
            // applies the X, Y and Z rotations. A missing entry leaves the bare torso pose.
            TuneableOffset off = TuneableOffset.REGISTRY.get(resolveWaistOffsetKey(bladeStack, category, spec, entitypatch, humanoidArmature));
            OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            if (off != null) torsoMatrix.translate(off.tx, off.ty, off.tz);
            MathUtils.mulStack(postStack, torsoMatrix);
            if (off != null) {
                postStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(off.rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(off.rotZ));
            }
        } else {

    // The main-hand parent joint is switched to the chest only long enough to read the correction
    // matrix. The finally block restores the saved joint even if the renderer throws, because
    // isChestAlreadyOccupied and every later placement read that joint.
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
            // In back mode tachi_back is applied unmirrored to every own-sheath weapon, followed
            // by the item's own _back nudge.
            applyOffset(postStack, TuneableOffset.REGISTRY.get("tachi_back"), false);
            applyItemBackNudge(postStack, bladeStack);
        }


        // Smoke comes only from the sheath of a blade the owner is not holding in the main hand,
        // or from any blade while the main hand is parented to the chest. The comparison is by
        // reference, so an equal copy of the blade counts as a different stack.
        if (entitypatch.getOriginal() instanceof Player owner
         && (owner.m_21205_() != bladeStack || isChestAlreadyOccupied(entitypatch, humanoidArmature))) {
        leakSmokeFromMouth(owner, postStack);
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(bladeStack.m_41720_());
        if (id != null) {
            // The collision sound uses <namespace>.<path>_sheath, for example
            // wom.evil_tachi_sheath, and plays only when SheathHitboxProfile has that tag.
            String tag = id.m_135827_() + "." + id.m_135815_() + "_sheath";

            if (SheathHitboxProfile.REGISTRY.containsKey(tag))
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), tag, postStack);
        }

        itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
    }


 /**
     * True if the main hand's parent joint is currently the chest. For a TACHI in waist mode
     * this switches to a ladder waist offset.
     */
    private static boolean isChestAlreadyOccupied(LivingEntityPatch<?> entitypatch, HumanoidArmature humanoidArmature) {
        // Compares by reference with the armature's chest joint. Many placement choices in this
        // class depend on this test, which is why every helper that swaps a hand's joint restores
        // the saved one before returning.
        return entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND) == humanoidArmature.chest;
    }


    /**
     * Back-only items are excluded first, so wom:nova and wom:moonless never take the
     * detached-sheath path even though both are pinned to TACHI. A category outside the enum also
     * returns false.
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
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Example for wom:evil_tachi. With the main hand parented to the chest, the key is
        // wom.evil_tachi_ladder if it is registered, otherwise tachi_ladder. Without that, the key
        // is wom.evil_tachi_waist if it is registered, otherwise the spec's tachi key. Only TACHI
        // has the ladder branch.
        if (category == CapabilityItem.WeaponCategories.TACHI && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            if (id != null) {
                String ownLadder = id.m_135827_() + "." + id.m_135815_() + "_ladder";
                if (TuneableOffset.REGISTRY.containsKey(ownLadder)) return ownLadder;
            }
            return "tachi_ladder";
        }
        if (id != null) {
            String own = id.m_135827_() + "." + id.m_135815_() + "_waist";
            if (TuneableOffset.REGISTRY.containsKey(own)) return own;
        }
        return spec.waistOffsetKey();
    }


    /**
     * Per-item settings beat the category flag: wom:evil_tachi has its own flag, and the sword and
     * longsword helpers check their own per-id overrides. Categories without any flag default to
     * the waist.
     */
    private static boolean useWaistConfig(ItemStack stack, CapabilityItem.WeaponCategories category) {
        if (category == CapabilityItem.WeaponCategories.TACHI) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (id != null && "wom:evil_tachi".equals(id.toString())) return Config.womEvilTachiAtWaist;
        }
        if (category == CapabilityItem.WeaponCategories.LONGSWORD) return longswordAtWaist(stack);
        if (category == CapabilityItem.WeaponCategories.SWORD) return swordAtWaist(stack);
        return useWaistConfig(category);
    }


    /**
     * wom:herrscher reads its own flag; every other sword follows the global sword flag.
     */
    private static boolean swordAtWaist(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && "wom:herrscher".equals(id.toString())) return Config.womHerrscherAtWaist;
        return Config.sheatheSwordAtWaist;
    }


    /**
     * wom:hollow_longsword reads its own flag; every other longsword follows the global longsword
     * flag.
     */
    private static boolean longswordAtWaist(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id != null && "wom:hollow_longsword".equals(id.toString())) return Config.womHollowLongswordAtWaist;
        return Config.sheatheLongswordAtWaist;
    }


    /**
     * Categories with no flag here, such as GREATSWORD or SPEAR, count as waist placement.
     */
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
            default:
                return true;
        }
    }

/**
 * Scans the configured idle slots, skipping the selected one, for an allowed, non-back-only stack
 * of the same category. Skipping the selected slot keeps the held weapon from competing with
 * itself. A true result moves the held weapon or its sheath to the secondary spot in the callers.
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
     * Only these three categories have a left-side idle position. canShowSecondIdle additionally
     * requires that the item can be placed in the off hand.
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
        // The selected slot is not skipped, so the first match may be the held stack itself.
        // Callers handle that case through sheathSpotTakenByUnsheathed or a reference check
        // against the main-hand stack.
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

    // The first match is consumed without any check. Only the second match is ever examined, so a
    // third matching stack is never returned, even when the second one cannot show.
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
        // Only the held stack can lose its spot. An empty owner, or any stack other than the
        // main-hand one, returns false at once.
        if (owner.m_41619_() || owner != player.m_21205_()) return false;
        int selected = player.m_150109_().f_35977_;
        int rank = 0;
        boolean takenByUnsheathed = false;

    for (int slot : Config.getIdleSlots()) {
        ItemStack stack = player.m_150109_().m_8020_(slot);
        if (!SheathAllowlist.isAllowed(stack)) continue;
        if (weaponCategoryOf(stack) != category) continue;
        // The rank counts every allowed stack of the category, the selected slot included, so the
        // held weapon still takes up a rank. The post-increment gives rank 0 to the first match.
        int r = rank++;
        if (slot == selected) continue;

    // Example: idle slots 1, 2 and 3 all hold allowed, off-hand-capable swords, and slot 1 is
    // selected. Slot 1 takes rank 0 and is skipped, slot 2 has rank 1 and sits on the left, and
    // slot 3 has rank 2 and decides the result. Ranks follow the order of Config.getIdleSlots().
    boolean left = canShowSecondIdle(category, stack) && (r % 2 == 1);
    if (left) continue;

    // Any sheath-allowed competitor frees the spot immediately. If only allowed but not
    // sheath-allowed competitors were seen, the spot counts as taken; with no competitor at all
    // the result is false.
    if (SheathAllowlist.isSheathAllowed(stack)) return false; // sheath-allowed weapon holds the spot
            takenByUnsheathed = true;
            }
            return takenByUnsheathed;
    }

    /**
     * True only when the held stack has a detached-sheath category (back-only items excluded) and
     * another idle slot holds an allowed stack of that same category.
     */
    private static boolean hasCompetingHeldDetachedSheathWeapon(Player player) {
        ItemStack heldStack = player.m_21205_();
        if (isBackOnlyItem(heldStack)) return false;
        WeaponCategory rawHeldCategory = weaponCategoryOf(heldStack);
        if (!(rawHeldCategory instanceof CapabilityItem.WeaponCategories heldCategory)) return false;
        if (!DETACHED_SHEATH_SPECS.containsKey(heldCategory)) return false;
        return hasCompetingIdleWeapon(player, heldCategory);
    }

    /**
     * Cached relative transform from the chest-parented main-hand correction to the
     * chest-parented off-hand (sheath) correction of a katana.
     *
     * To render later: multiply the current frame's main-hand transform by this
     * relative transform to get the sheath position.
     */
    private static OpenMatrix4f katanaSheathRelativeOffset = null;

    /**
     * Computes the relative offset between the main-hand correction and the off-hand (sheath)
     * correction, both computed with the chest as parent joint.
     *
     * @param sheathOffsetKey optional key into TuneableOffset registry for additional
     *                         translation/rotation applied to the sheath position.
     * @return the relative offset from main hand correction to sheath position
     */
    private static OpenMatrix4f computeSheathRelativeOffset(
            RenderItemBase renderer,
            LivingEntityPatch entitypatch,
            HumanoidArmature humanoidArmature,
            OpenMatrix4f[] poses,
            String sheathOffsetKey) {

        // Save current parent joints
        Joint savedMain = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
        Joint savedOff  = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);

        // Main-hand correction with the chest as parent
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
        // Both corrections are read while their hand is parented to the chest, so the two matrices
        // share the chest as their base and the relative transform between them is expressed in
        // that frame.
        OpenMatrix4f matMain = new OpenMatrix4f(
            renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));

        // Sheath (off-hand) correction with the chest as parent
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
        OpenMatrix4f matOff = new OpenMatrix4f(
            renderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));

        // Restore
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, savedMain);
        // Both hands get their saved joints back before the matrices are combined, leaving the
        // patch as it was on entry.
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOff);

        // Apply optional TuneableOffset nudges so they persist with the cached relative transform
        if (sheathOffsetKey != null) {
            TuneableOffset sheathOff = TuneableOffset.REGISTRY.get(sheathOffsetKey);
            float sTx = sheathOff != null ? sheathOff.tx : 0.0F;
            float sTy = sheathOff != null ? sheathOff.ty : 0.0F;
            float sTz = sheathOff != null ? sheathOff.tz : 0.0F;
            float sRotX = sheathOff != null ? sheathOff.rotX : 0.0F;
            float sRotY = sheathOff != null ? sheathOff.rotY : 0.0F;
            float sRotZ = sheathOff != null ? sheathOff.rotZ : 0.0F;
            // The nudge is baked into matOff before the relative transform is formed, so it
            // becomes part of the cached value. A null key skips this step, and an unregistered
            // key adds zero translation and rotation.
            matOff.translate(sTx, sTy, sTz);
            matOff.rotateDeg(sRotX, Vec3f.X_AXIS);
            matOff.rotateDeg(sRotY, Vec3f.Y_AXIS);
            matOff.rotateDeg(sRotZ, Vec3f.Z_AXIS);
        }

        // Relative transform: inverse(main) * off
        OpenMatrix4f relative = new OpenMatrix4f(matMain);
        // The result satisfies main * relative = off, so multiplying any later frame's main-hand
        // transform by it gives the off-hand sheath transform.
        relative.invert();
        relative.mulBack(matOff);

        return relative;
    }

    /** Caches the katana sheath relative offset once. */
    private static void ensureKatanaSheathOffsetCached(RenderItemBase renderer,
            LivingEntityPatch entitypatch, HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        // Computed only while the field is null. The first call's renderer and poses fix the value
        // for all later frames and players, and nothing in this class clears it.
        if (katanaSheathRelativeOffset == null) {
            katanaSheathRelativeOffset = computeSheathRelativeOffset(renderer, entitypatch, humanoidArmature, poses,
                    null);
        }
    }

    /** Per-category cache for the detached-sheath relative offsets. */
    private static final Map<CapabilityItem.WeaponCategories, OpenMatrix4f> detachedSheathRelativeOffsets = new HashMap<>();

    /** Returns the detached-sheath relative offset for the given category, computing and caching it if absent. */
    private static OpenMatrix4f ensureDetachedSheathOffsetCached(
            CapabilityItem.WeaponCategories category, DetachedSheathSpec spec,
            RenderItemBase renderer, LivingEntityPatch entitypatch, HumanoidArmature humanoidArmature,
            OpenMatrix4f[] poses) {
        // Same compute-once caching, keyed by category, with the spec's waist-sheath key baked in.
        // The first renderer seen for the category decides the value.
        OpenMatrix4f cached = detachedSheathRelativeOffsets.get(category);
        if (cached == null) {
            cached = computeSheathRelativeOffset(renderer, entitypatch, humanoidArmature, poses, spec.sheathWaistOffsetKey());
            detachedSheathRelativeOffsets.put(category, cached);
        }
        return cached;
    }

    /**
     * Renders the handheld weapon, sheathed/back-sheathed weapons, shield, fishing rod, and off-hand
     * item after EpicFight's own PatchedItemInHandLayer.
     */
    @Inject(method = "renderLayer", at = @At("TAIL"), remap = false)
    private void onRenderLayerTail(LivingEntityPatch entitypatch, LivingEntity entityliving,
                                   RenderLayer vanillaLayer, PoseStack postStack, MultiBufferSource buffer,
                                   int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot,
                                   float partialTicks, CallbackInfo ci) {
        // Only players with a humanoid armature get any of the extra drawing; other entities keep
        // Epic Fight's layer output unchanged.
        if (!(entityliving instanceof Player player)) return;
        if (!(entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature)) return;

        // --- Resolve and cache katana sheath offset from the first katana in the hotbar ---
        if (katanaSheathRelativeOffset == null) {
            // Scans hotbar slots 0-8 for the first UchigatanaItem. The loop breaks after that slot
            // even when it has no renderer, leaving the cache empty so the scan repeats next
            // frame.
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!(stack.m_41720_() instanceof UchigatanaItem)) continue;
                RenderItemBase katanaRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
                if (katanaRenderer != null) {
                    ensureKatanaSheathOffsetCached(katanaRenderer, entitypatch, humanoidArmature, poses);
                }
                break;
            }
        }

        // --- Resolve and cache per-category offsets for detached sheath weapons from the hotbar ---
        for (Map.Entry<CapabilityItem.WeaponCategories, DetachedSheathSpec> entry : DETACHED_SHEATH_SPECS.entrySet()) {
            CapabilityItem.WeaponCategories detachedCategory = entry.getKey();
            // Categories already cached are skipped. Otherwise the first hotbar stack whose
            // category matches seeds the cache, with the same break-on-first-match rule as the
            // katana scan.
            if (detachedSheathRelativeOffsets.containsKey(detachedCategory)) continue;
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                WeaponCategory rawSlotCategory = weaponCategoryOf(stack);
                if (rawSlotCategory != detachedCategory) continue;
                RenderItemBase detachedRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
                if (detachedRenderer != null) {
                    ensureDetachedSheathOffsetCached(detachedCategory, entry.getValue(), detachedRenderer, entitypatch, humanoidArmature, poses);
                }
                break;
            }
        }

        // --- Render handheld weapon + sheathed/back-sheathed variants ---
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();

        // --- Base transforms for the idle weapons, relative to the chest pose ---
        int chestId = humanoidArmature.chest.getId();
        // The chest pose is kept by reference. renderIdleWeaponBody and renderCustomCategoryBody
        // may put a shifted copy into poses[chestId] for a moment and then restore this value.
        OpenMatrix4f originalChestPose = poses[chestId];

        // Drawing order: idle sheaths and bodies, worn gloves, held and off-hand detached sheaths,
        // the dual-wield katana sheath, the hotbar rod, bows and crossbows, shields, and finally
        // the off-hand item.
        renderIdleWeapons(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, chestId, originalChestPose, itemRenderer);

        // --- Worn gloves ---
        if (Config.fistGlovesWorn) {
            renderWornGloves(entitypatch, player, postStack, buffer, packedLight, poses, partialTicks);
        }

        // --- Detached sheaths for held weapons ---
        renderHeldDetachedSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        // A sheath-allowed cdmoveset tachi in the off hand gets its own detached sheath here,
        // independent of the main hand.
        renderOffhandDetachedSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        // Needs an uchigatana in both hands, both sheath-allowed, and a main hand not parented to
        // the chest.
        renderHeldKatanaDualWieldSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        // If a fishing rod is NOT in main hand, render the first allowed hotbar rod relative to the chest
        if (!(player.m_21205_().m_41720_() instanceof FishingRodItem)) {
            // Only the first allowed FishingRodItem in slots 0-8 is drawn, and nothing is drawn
            // while the main hand holds a rod.
            ItemStack rodStack = null;
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41720_() instanceof FishingRodItem
                        && SheathAllowlist.isAllowed(stack)) {
                    rodStack = stack;
                    break;
                }
            }
            if (rodStack != null) {
                RenderItemBase rodRenderer = ClientEngine.getInstance().renderEngine
                        .getItemRenderer(rodStack);
                if (rodRenderer != null) {
                    RenderItemBaseAccessor rodAccessor = (RenderItemBaseAccessor) rodRenderer;
                    String chestName = humanoidArmature.chest.getName();
                    Map<String, OpenMatrix4f> perItemMap = rodAccessor.getMainhandCorrectionTransforms();
                    Map<String, OpenMatrix4f> globalMap = RenderItemBaseAccessor.getGlobalMainhandItemTransforms();
                    // The per-item chest correction wins, with the global table under the chest
                    // joint name as the fallback.
                    OpenMatrix4f correction = perItemMap.getOrDefault(chestName, globalMap.get(chestName));

                    OpenMatrix4f rodMatrix = new OpenMatrix4f(correction);
                    // The correction is combined with the unshifted chest pose captured before the
                    // idle pass, so the rod needs no joint swap.
                    rodMatrix.mulFront(originalChestPose);

                    postStack.m_85836_();
                    MathUtils.mulStack(postStack, rodMatrix);
                    postStack.m_252880_(ROD_OFFSET_X, ROD_OFFSET_Y, ROD_OFFSET_Z);
                    postStack.m_252781_(Axis.f_252529_.m_252977_(ROD_ROT_X));
                    RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                            player, rodStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            false, postStack, buffer, packedLight);
                    postStack.m_85849_();
                }
            }
        }

        // --- Sheath bows and crossbows from the non-selected hotbar slots ---
        int selectedSlot = player.m_150109_().f_35977_;
        // Bows and crossbows are taken from every non-selected hotbar slot, not just the
        // configured idle slots, and each allowed one is drawn, so several can overlap at the same
        // spot.
        for (int i = 0; i < 9; i++) {
            if (i == selectedSlot) continue;
            ItemStack bStack = player.m_150109_().m_8020_(i);
            boolean isBow = bStack.m_41720_() instanceof BowItem;
            boolean isCrossbow = bStack.m_41720_() instanceof CrossbowItem;
            if (!isBow && !isCrossbow) continue;
            if (!SheathAllowlist.isAllowed(bStack)) continue;

            // --- Bow sheathes on the torso when enabled ---
            // Other ranged weapons continue through the OFF_HAND rendering path below.
            if (isBow && Config.sheatheBowAtWaist) {
                // Bow at the torso: the bow entry's translation is folded into a copy of the torso
                // pose, followed by its X, Y and Z rotations. A missing entry places the bow at
                // the bare torso.
                TuneableOffset off = TuneableOffset.REGISTRY.get("bow");
                float tx = off != null ? off.tx : 0.0F;
                float ty = off != null ? off.ty : 0.0F;
                float tz = off != null ? off.tz : 0.0F;
                float rotX = off != null ? off.rotX : 0.0F;
                float rotY = off != null ? off.rotY : 0.0F;
                float rotZ = off != null ? off.rotZ : 0.0F;
                OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
                torsoMatrix.translate(tx, ty, tz);
                postStack.m_85836_();
                MathUtils.mulStack(postStack, torsoMatrix);
                postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
                RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                        player, bStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false, postStack, buffer, packedLight);
                postStack.m_85849_();
                continue;
            }

            // Bow-at-waist disabled, or any non-bow ranged weapon: use the chest-parented OFF_HAND correction.
            RenderItemBase rangedRenderer = ClientEngine.getInstance().renderEngine
                    .getItemRenderer(bStack);
            if (rangedRenderer != null) {
                // The off-hand parent joint is set to the chest for a single correction read and
                // restored before anything is pushed.
                Joint savedOffJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
                entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
                OpenMatrix4f rangedMatrix = new OpenMatrix4f(
                        rangedRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
                entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOffJoint);
                postStack.m_85836_();
                MathUtils.mulStack(postStack, rangedMatrix);
                RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                        player, bStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false, postStack, buffer, packedLight);
                postStack.m_85849_();
            }
        }

        // --- Render vanilla shields from the non-selected hotbar slots, unless a shield is in the off hand ---
        boolean shieldInOffHand = player.m_21206_().m_41720_() instanceof ShieldItem;
        // Shields also come from any non-selected hotbar slot. The whole loop is skipped as soon
        // as the off hand holds a ShieldItem.
        for (int i = 0; i < 9; i++) {
            if (i == selectedSlot) continue;
            if (shieldInOffHand) break;

            ItemStack shieldStack = player.m_150109_().m_8020_(i);
            if (!(shieldStack.m_41720_() instanceof ShieldItem)) continue;
            if (!SheathAllowlist.isAllowed(shieldStack)) continue;

            RenderItemBase shieldRenderer = ClientEngine.getInstance().renderEngine
                    .getItemRenderer(shieldStack);
            if (shieldRenderer == null) continue;

            Joint savedOffJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
            OpenMatrix4f shieldMatrix = new OpenMatrix4f(
                    shieldRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOffJoint);

            postStack.m_85836_();
            MathUtils.mulStack(postStack, shieldMatrix);
            // The per-item _back nudge is applied on top of the chest-based off-hand correction.
            applyItemBackNudge(postStack, shieldStack);

            // Drawn in the left-hand display context with the left-hand flag set, using the baked
            // model fetched for this stack.
            BakedModel shieldModel = itemRenderer.m_115103_().m_109406_(shieldStack);
            itemRenderer.m_115143_(shieldStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    true, postStack, buffer, packedLight, OverlayTexture.f_118083_, shieldModel);
            postStack.m_85849_();
            // Called after the shield's pose has been popped, because the handle is placed from
            // the left hand bone rather than from the shield's chest matrix.
            renderShieldHandleAtWrist(shieldStack, shieldRenderer, poses, humanoidArmature,
                    postStack, buffer, packedLight, itemRenderer);
        }

        // --- Off-hand item ---
        if (!shieldInOffHand) {
            // Every branch of this off-hand section may return, which ends onRenderLayerTail, so
            // any drawing added after this point would be skipped in those cases.
            ItemStack offhandStack = player.m_21206_();
            if (!offhandStack.m_41619_() && SheathAllowlist.isAllowed(offhandStack)) {
                EpicFightCapabilities.getItemStackCapability(offhandStack);
                WeaponCategory offRawCat = weaponCategoryOf(offhandStack);
                // Enum categories outside SKIP_CATEGORIES take the placement branches below.
                // Anything else can only reach the thigh-item fallback at the end.
                if (offRawCat instanceof CapabilityItem.WeaponCategories offCat && !SKIP_CATEGORIES.contains(offCat)) {
                    // Skip if the off-hand item is already drawn in the hand
                    if (entitypatch.isOffhandItemValid()) return;
                    // Skip if the mesh-weapon idle path rendered this item
                    if (MeshWeaponIdleRenderer.tryRender(offhandStack, player, postStack, buffer,
                            packedLight, poses, humanoidArmature, originalChestPose,
                            () -> computeEfCarryCorrection(humanoidArmature), true, false)) {
                        return;
                    }
                    // Daggers go to waist (thighL bone).
                    if (offCat == CapabilityItem.WeaponCategories.DAGGER) {
                        renderDaggerAtWaist("dagger_offhand", offhandStack, player, postStack,
                                buffer, packedLight, poses, humanoidArmature.thighL);
                        return;
                    }
                    // Swords sit at the waist (torso) or on the back, as swordAtWaist decides.
                    if (offCat == CapabilityItem.WeaponCategories.SWORD) {
                        // Off-hand sword: the torso pose at the waist, otherwise the chest
                        // correction read through the off hand. Either way the body uses the
                        // sword_offhand keys.
                        boolean useWaist = swordAtWaist(offhandStack);
                        OpenMatrix4f baseMatrix;
                        if (useWaist) {
                            baseMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
                        } else {
                            RenderItemBase offSwordRenderer = ClientEngine.getInstance().renderEngine
                                    .getItemRenderer(offhandStack);
                            // Without a renderer no chest correction can be read, so a back-placed
                            // off-hand sword is not drawn.
                            if (offSwordRenderer == null) return;
                            baseMatrix = resolveChestCorrectionViaOffHand(offSwordRenderer,
                                    entitypatch, humanoidArmature, poses);
                        }
                        if (baseMatrix != null) {
                            renderSwordBody(useWaist ? "sword_offhand" : "sword_offhand_back",
                                    offhandStack, baseMatrix, postStack, buffer, packedLight, itemRenderer);
                        }
                        return;
                    }
                    if (offCat == CapabilityItem.WeaponCategories.LONGSWORD) {
                        boolean useWaist = longswordAtWaist(offhandStack);
                        OpenMatrix4f baseMatrix;
                        if (useWaist) {
                            baseMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
                        } else {
                            RenderItemBase offLongswordRenderer = ClientEngine.getInstance().renderEngine
                                    .getItemRenderer(offhandStack);
                            if (offLongswordRenderer == null) return;
                            baseMatrix = resolveChestCorrectionViaOffHand(offLongswordRenderer,
                                    entitypatch, humanoidArmature, poses);
                        }
                        if (baseMatrix != null) {
                            renderSwordBody(useWaist ? "longsword_offhand" : "longsword_offhand_back",
                                    offhandStack, baseMatrix, postStack, buffer, packedLight, itemRenderer);
                        }
                        return;
                    }
                    // Off-hand tachi mirrored from the main-hand tachi rendering; otherwise falls
                    // through to the generic off-hand branch below.
                    if (isOffhandMirrorTachi(offhandStack)
                            && offCat == CapabilityItem.WeaponCategories.TACHI
                            && SheathAllowlist.isSheathAllowed(offhandStack)) {
                        renderOffhandTachiBody(entitypatch, offhandStack, postStack, buffer,
                                packedLight, poses, humanoidArmature, itemRenderer);
                        return;
                    }
                    // Generic branch: an item whose renderer is flagged alwaysInHand stays with
                    // the in-hand draw and is not shown on the body.
                    RenderItemBase offRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(offhandStack);
                    if (offRenderer == null) return;
                    if (((RenderItemBaseAccessor) offRenderer).getAlwaysInHand()) return;

                    // Chest-parented off-hand correction, read with the joint swap and restored
                    // before drawing.
                    Joint savedOffJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
                    entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
                    OpenMatrix4f offMatrix = new OpenMatrix4f(
                            offRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
                    entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOffJoint);

                    postStack.m_85836_();
                    MathUtils.mulStack(postStack, offMatrix);

                    // Back-only items get the tachi back offset (tachis only) and then the item's own
                    // "<namespace>.<path>_back_off" offset, or the mirrored "<namespace>.<path>_back" one.
                    if (isBackOnlyItem(offhandStack)) {
                        if (offCat == CapabilityItem.WeaponCategories.TACHI) {
                            applyOffset(postStack, TuneableOffset.REGISTRY.get("tachi_back"), true);
                        }
                        ResourceLocation offId = ForgeRegistries.ITEMS.getKey(offhandStack.m_41720_());
                        if (offId != null) {
                            String base = offId.m_135827_() + "." + offId.m_135815_() + "_back";
                            TuneableOffset own = TuneableOffset.REGISTRY.get(base + "_off");
                            if (own != null) {
                                applyOffset(postStack, own, false);
                            } else {
                                applyOffset(postStack, TuneableOffset.REGISTRY.get(base), true);
                            }
                        }
                    }

                    // Sound-only collision for the off-hand back-sheath slot. Picks the
                    // off-hand-specific profile entry ("<tag>_off") when present.
                    String offHitboxTag = itemHitboxTag(offhandStack, null);
                    // Example: if a profile named wom.nova_off is registered it is used, otherwise
                    // wom.nova. An item with no hitbox tag makes no sound.
                    if (offHitboxTag != null) {
                        String offOwn = offHitboxTag + "_off";
                        String effectiveOffTag = SheathHitboxProfile.REGISTRY.containsKey(offOwn)
                                ? offOwn
                                : offHitboxTag;
                        SheathCollisionSystem.checkAndPlaySound(player, effectiveOffTag, postStack);
                    }

                    // Drawn in the left-hand display context with the left-hand flag set.
                    RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                            player, offhandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                            true, postStack, buffer, packedLight);
                    postStack.m_85849_();
                } else if (isThighItem(offhandStack) && !entitypatch.isOffhandItemValid()) {
                    // Thigh items render at the left thigh
                    renderDaggerAtWaist("wom.ender_blaster_thigh_off", offhandStack, player, postStack,
                            buffer, packedLight, poses, humanoidArmature.thighL);
                }
            }
        }
    }

    /**
     * Returns a renderer only for a non-empty, allowed FIST stack whose renderer is flagged
     * alwaysInHand and is not matched by isAvalonMeshRenderer; anything else gives null. The
     * category comes from the capability, not from weaponCategoryOf.
     */
    private static RenderItemBase gloveRenderer(ItemStack stack) {
        if (stack.m_41619_() || !SheathAllowlist.isAllowed(stack)) return null;
        CapabilityItem cap = EpicFightCapabilities.getItemStackCapability(stack);
        if (cap.isEmpty() || cap.getWeaponCategory() != CapabilityItem.WeaponCategories.FIST) return null;
        RenderItemBase r = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        if (r == null || MeshWeaponIdleRenderer.isAvalonMeshRenderer(r)) return null;
        // Only fist weapons whose renderer is flagged alwaysInHand count as worn gloves.
        if (!((RenderItemBaseAccessor) r).getAlwaysInHand()) return null;
        return r;
    }

    /** Renders the off-hand glove when the off hand is not otherwise in use, then fills the
     *  hands that hold no glove with gloves from idle hotbar slots, main hand first. */
    private static void renderWornGloves(LivingEntityPatch entitypatch, Player player,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        OpenMatrix4f[] poses, float partialTicks) {
        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        RenderItemBase mainR = gloveRenderer(main);
        RenderItemBase offR = gloveRenderer(off);
        // A hand counts as taken when its held stack is itself a glove. This method draws only the
        // off-hand held glove, and only while the patch reports no valid off-hand item.
        boolean rightFree = mainR == null;
        boolean leftFree = offR == null;
        if (offR != null && !entitypatch.isOffhandItemValid())
            offR.renderItemInHand(off, entitypatch, InteractionHand.OFF_HAND, poses,
                    buffer, postStack, packedLight, partialTicks);
        int selected = player.m_150109_().f_35977_;
        // Idle slots fill the right hand first, then the left, and the scan stops once both are
        // taken; the selected slot and non-idle slots are skipped. Example: empty main hand, glove
        // in the off hand, gloves in idle slots 3 and 5: slot 3 goes to the main hand and slot 5
        // is not drawn.
        for (int i = 0; i < 9 && (rightFree || leftFree); i++) {
            if (i == selected || !Config.isIdleSlot(i)) continue;
            ItemStack s = player.m_150109_().m_8020_(i);
            RenderItemBase r = gloveRenderer(s);
            if (r == null) continue;
            if (rightFree) {
                r.renderItemInHand(s, entitypatch, InteractionHand.MAIN_HAND, poses,
                        buffer, postStack, packedLight, partialTicks);
                rightFree = false;
            } else {
                r.renderItemInHand(s, entitypatch, InteractionHand.OFF_HAND, poses,
                        buffer, postStack, packedLight, partialTicks);
                leftFree = false;
            }
        }
    }

    /**
     * Both hook entry points lead into redirectMainHandRenderItemInHand. This one does not set the
     * hook flag, so unless a deferred call is already in progress a pass-through draws straight
     * away.
     */
    @Override
    public void efsm$mainHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch entitypatch,
                              InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                              PoseStack postStack, int packedLight, float partialTicks) {
        redirectMainHandRenderItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack,
                packedLight, partialTicks);
    }

    @Override
    public boolean efsm$mainHandDeferred(ItemStack stack, LivingEntityPatch entitypatch,
                                         InteractionHand hand, OpenMatrix4f[] poses,
                                         MultiBufferSource buffer, PoseStack postStack,
                                         int packedLight, float partialTicks) {
        // Without a renderer nothing here can draw, so returning true hands the draw back.
        RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        if (renderer == null) return true; // no renderer: leave the draw to the native path
        // The static hook flag makes passThroughDraw record a main-hand pass-through instead of
        // drawing it, and the finally block clears the flag even if drawing throws.
        // mainHandPassedThrough is reset first so a value left by an earlier call cannot leak into
        // this result.
        mainHandHook = true;
        mainHandPassedThrough = false;
        try {
            redirectMainHandRenderItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack,
                    packedLight, partialTicks);
        } finally {
            mainHandHook = false;
        }
        // Reports whether the redirect handed the draw back to the native path.
        return mainHandPassedThrough;
    }

    // Chooses where a held weapon is drawn when the chest joint is already taken by a sheathed one.
    private void redirectMainHandRenderItemInHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch entitypatch, InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack postStack, int packedLight, float partialTicks) {
        // Moonless is checked first. While it glides from the back to the hand, moonlessHeld draws
        // it and returns true; once it has arrived, or when gliding is disabled, the normal chain
        // below runs.
        if (isMoonless(stack) && entitypatch.getOriginal() instanceof Player mlPlayer) {
            if (moonlessHeld(stack, entitypatch, mlPlayer, poses, buffer, postStack, packedLight)) return;
        }
        // Items outside the allowlist, or drawn by a renderer matched by isAvalonMeshRenderer,
        // skip every chest-occupied branch below.
        if (bypassClimbHandling(renderer, stack)) {
            renderBypassed(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            return;
        }
        // Branch order matters because a stack claimed by an earlier test never reaches a later
        // one. A back-only TACHI fails isDetachedSheathCategory and lands in the back-only branch;
        // wom:moonless is excluded there too and, being TACHI, reaches renderNativeItemInHand.
        boolean stackIsKatana = stack.m_41720_() instanceof UchigatanaItem;
        if (stackIsKatana
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            // Competing means another idle slot holds an allowed, non-back-only stack of the
            // uchigatana category.
            boolean hasCompeting = entitypatch.getOriginal() instanceof Player p
                    && hasCompetingIdleWeapon(p, CapabilityItem.WeaponCategories.UCHIGATANA);
            if (hasCompeting) {
                // Competing idle katana: draw this one on the left belt.
                ensureKatanaSheathOffsetCached(renderer, entitypatch, humanoidArmature, poses);
                renderKatanaLeftBeltEvacuation(stack, entitypatch.getOriginal(), humanoidArmature, poses, postStack, buffer, packedLight);
            } else if (Config.sheatheUchigatanaAtWaist) {
                // Not competing: draw the katana and its sheath at the waist.
                ensureKatanaSheathOffsetCached(renderer, entitypatch, humanoidArmature, poses);
                // Waist katana body: the uchigatana entry's translation goes into a copy of the
                // torso pose and its rotations follow, then the item's _all and _model nudges
                // before the draw.
                TuneableOffset off = TuneableOffset.REGISTRY.get("uchigatana");
                float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
                float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
                int torsoId = humanoidArmature.torso.getId();
                OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[torsoId]);
                torsoMatrix.translate(tx, ty, tz);
                var itemRenderer = Minecraft.m_91087_().m_91291_();
                postStack.m_85836_();
                MathUtils.mulStack(postStack, torsoMatrix);
                postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
                applyCommonNudge(postStack, stack);
                applyBodyModelNudge(postStack, stack);
                itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                // The sheath is pushed on top of the body's pose and multiplied by the cached
                // main-to-off-hand transform, so it keeps the off-hand offset relative to wherever
                // the body landed. It is skipped while the cache is empty.
                if (katanaSheathRelativeOffset != null) {
                    ItemStack sheathStack = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());
                    postStack.m_85836_();
                    MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
                    SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "uchigatana", postStack);
                    itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                    postStack.m_85849_();
                }
                postStack.m_85849_();
            } else {
                // A katana with no competitor and back placement configured is handed to the
                // native draw, or only recorded while the deferred hook is active.
                passThroughDraw(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            }
        } else if (isDetachedSheathCategory(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            WeaponCategory rawHeldCategory = weaponCategoryOf(stack);
            // These checks repeat the guard in isDetachedSheathCategory; if either fails, the
            // method returns without drawing.
            if (!(rawHeldCategory instanceof CapabilityItem.WeaponCategories)) return;
            CapabilityItem.WeaponCategories heldCategory =
                    (CapabilityItem.WeaponCategories) rawHeldCategory;
            DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(heldCategory);
            if (spec == null) return;
            ResourceLocation heldId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // A held wom:evil_tachi is marked with HeldWeaponSmoke every time this branch runs.
            if (heldId != null && "wom:evil_tachi".equals(heldId.toString())
                    && entitypatch.getOriginal() instanceof Player p)
                HeldWeaponSmoke.mark(p);
            boolean hasCompeting = entitypatch.getOriginal() instanceof Player p
                    && hasCompetingHeldDetachedSheathWeapon(p);
            // A competing held weapon flips the configured waist/back placement.
            boolean configuredWaist = useWaistConfig(stack, heldCategory);
            // Example: with Config.sheatheTachiAtWaist true and another allowed tachi in an idle
            // slot, the held tachi goes on the back. Without a competitor the configured placement
            // is used as is.
            boolean useWaistMode = hasCompeting ? !configuredWaist : configuredWaist;
            if (useWaistMode) {
                // resolveWaistOffsetKey always yields a ladder key here, because this branch runs
                // only while the main hand is parented to the chest and the only detached category
                // is TACHI.
                String waistKey = resolveWaistOffsetKey(stack, heldCategory, spec, entitypatch, humanoidArmature);
                TuneableOffset off = TuneableOffset.REGISTRY.get(waistKey);
                float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
                float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
                int torsoId = humanoidArmature.torso.getId();
                OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[torsoId]);
                torsoMatrix.translate(tx, ty, tz);
                var itemRenderer = Minecraft.m_91087_().m_91291_();
                postStack.m_85836_();
                MathUtils.mulStack(postStack, torsoMatrix);
                postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
                applyCommonNudge(postStack, stack);
                applyBodyModelNudge(postStack, stack);
                itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                postStack.m_85849_();
            } else {
                // Back placement: take the main-hand correction matrix with the hand parented to the chest.
                Joint savedMainJoint = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
                entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
                OpenMatrix4f matrixMain = new OpenMatrix4f(renderer.getCorrectionMatrix(entitypatch,
                        InteractionHand.MAIN_HAND, poses));
                entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, savedMainJoint);
                // The item's _all nudge is applied in the chest bone's frame rather than in model
                // space; see withCommonBoneNudge.
                matrixMain = withCommonBoneNudge(matrixMain, poses[humanoidArmature.chest.getId()], stack);
                var itemRenderer = Minecraft.m_91087_().m_91291_();
                postStack.m_85836_();
                MathUtils.mulStack(postStack, matrixMain);
                // Only tachis get tachi_back, applied unmirrored; the per-item _back and _model
                // nudges follow for every detached category.
                if (heldCategory == CapabilityItem.WeaponCategories.TACHI) {
                    TuneableOffset backOff = TuneableOffset.REGISTRY.get("tachi_back");
                    if (backOff != null) {
                        postStack.m_252880_(backOff.tx, backOff.ty, backOff.tz);
                        postStack.m_252781_(Axis.f_252529_.m_252977_(backOff.rotX));
                        postStack.m_252781_(Axis.f_252436_.m_252977_(backOff.rotY));
                        postStack.m_252781_(Axis.f_252403_.m_252977_(backOff.rotZ));
                    }
                }
                applyItemBackNudge(postStack, stack);
                applyBodyModelNudge(postStack, stack);
                itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                postStack.m_85849_();
            }
        } else if (isResurrectionBlade(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player rbPlayer) {
            renderResurrectionBlade(entitypatch, rbPlayer, stack, postStack, buffer, packedLight, poses, humanoidArmature,
                    Minecraft.m_91087_().m_91291_());
        } else if (isSatsujin(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player sjPlayer) {
            renderSatsujin(entitypatch, sjPlayer, stack, postStack, buffer, packedLight, poses, humanoidArmature,
                    Minecraft.m_91087_().m_91291_());
        } else if (isBackOnlyItem(stack) && !isMoonless(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player backOnlyPlayer) {
            // false selects the main-hand variant of renderHeldBackOnlyItem.
            renderHeldBackOnlyItem(renderer, stack, entitypatch, humanoidArmature, backOnlyPlayer, poses, postStack,
                    buffer, packedLight, false);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.SWORD
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player swordPlayer) {
            // Swords move to the left side when another idle sword competes and the off hand holds none.
            boolean offhandIsSword = weaponCategoryOf(swordPlayer.m_21206_()) == CapabilityItem.WeaponCategories.SWORD;
            // Example: a held sword, no sword in the off hand, and another allowed sword in an
            // idle slot: the held sword moves to the left spot and uses the sword_offhand keys.
            // With a sword in the off hand, the held one stays on the right.
            boolean evacuateToLeft = !offhandIsSword
                    && hasCompetingIdleWeapon(swordPlayer, CapabilityItem.WeaponCategories.SWORD);
            boolean useWaist = swordAtWaist(stack);
            OpenMatrix4f baseMatrix = resolveSwordBaseMatrix(
                    renderer, entitypatch, humanoidArmature, poses, useWaist, evacuateToLeft);
            // Key table: the right side uses sword or sword_back, the left side sword_offhand or
            // sword_offhand_back, with waist or back decided per item by swordAtWaist.
            String offsetKey = evacuateToLeft
                    ? (useWaist ? "sword_offhand" : "sword_offhand_back")
                    : (useWaist ? "sword" : "sword_back");
            var itemRenderer = Minecraft.m_91087_().m_91291_();
            renderSwordBody(offsetKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.LONGSWORD
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player lsPlayer) {
            // Longswords: same as the sword branch but with their own offset keys.
            boolean offhandIsLongsword = weaponCategoryOf(lsPlayer.m_21206_()) == CapabilityItem.WeaponCategories.LONGSWORD;
            boolean evacuateToLeft = !offhandIsLongsword
                    && hasCompetingIdleWeapon(lsPlayer, CapabilityItem.WeaponCategories.LONGSWORD);
            boolean useWaist = longswordAtWaist(stack);
            OpenMatrix4f baseMatrix = resolveSwordBaseMatrix(
                    renderer, entitypatch, humanoidArmature, poses, useWaist, evacuateToLeft);
            // Same key table for longswords, with waist or back decided per item by
            // longswordAtWaist.
            String offsetKey = evacuateToLeft
                    ? (useWaist ? "longsword_offhand" : "longsword_offhand_back")
                    : (useWaist ? "longsword" : "longsword_back");
            var itemRenderer = Minecraft.m_91087_().m_91291_();
            renderSwordBody(offsetKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.DAGGER
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player dPlayer) {
            // Daggers sit at the right thigh, or the left thigh when another idle dagger competes.
            boolean offhandIsDagger = weaponCategoryOf(dPlayer.m_21206_()) == CapabilityItem.WeaponCategories.DAGGER;
            // Same evacuation rule for daggers: the left thigh with dagger_offhand when another
            // idle dagger competes and the off hand holds none, otherwise the right thigh with
            // dagger.
            boolean evacuateToLeftThigh = !offhandIsDagger
                    && hasCompetingIdleWeapon(dPlayer, CapabilityItem.WeaponCategories.DAGGER);
            if (evacuateToLeftThigh) {
                renderDaggerAtWaist("dagger_offhand", stack, dPlayer, postStack, buffer, packedLight, poses, humanoidArmature.thighL);
            } else {
                renderDaggerAtWaist("dagger", stack, dPlayer, postStack, buffer, packedLight, poses, humanoidArmature.thighR);
            }
        } else {
            // A held stack whose main hand is not parented to the chest always ends here, as does
            // any stack that no branch claims.
            renderNativeItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
        }
    }

    // Draws a back-only item on the chest, via the main- or off-hand correction matrix.
    private static void renderHeldBackOnlyItem(RenderItemBase renderer, ItemStack stack, LivingEntityPatch entitypatch,
            HumanoidArmature humanoidArmature, Player player, OpenMatrix4f[] poses, PoseStack postStack,
            MultiBufferSource buffer, int packedLight, boolean offHand) {
        // Tachis add the shared tachi_back offset, mirrored on the off-hand side. The
        // <ns>.<path>_back key drives the off-hand nudge lookup.
        boolean tachi = weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.TACHI;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String base = id != null ? id.m_135827_() + "." + id.m_135815_() + "_back" : null;
        String hitboxTag = itemHitboxTag(stack, null);
        postStack.m_85836_();
        try {
            if (!offHand) {
                MathUtils.mulStack(postStack,
                        resolveChestCorrectionViaMainHand(renderer, entitypatch, humanoidArmature, poses));
                if (tachi)
                    applyOffset(postStack, TuneableOffset.REGISTRY.get("tachi_back"), false);
                applyItemBackNudge(postStack, stack);
                if (hitboxTag != null) {
                    // instanceSlot tags the collision check with the hotbar slot currently
                    // selected. The finally block resets it to 0 and pops the pose even if drawing
                    // throws.
                    SheathCollisionSystem.instanceSlot = player.m_150109_().f_35977_;
                    SheathCollisionSystem.checkAndPlaySound(player, hitboxTag, postStack);
                }
                Minecraft.m_91087_().m_91291_()
                        .m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                                packedLight, OverlayTexture.f_118083_,
                                postStack, buffer, null, 0);
            } else {
                // Off-hand variant: the chest correction is read through the off hand, and the
                // item is drawn in the left-hand context with the left-hand flag set.
                MathUtils.mulStack(postStack,
                        resolveChestCorrectionViaOffHand(renderer, entitypatch, humanoidArmature, poses));
                if (tachi)
                    applyOffset(postStack, TuneableOffset.REGISTRY.get("tachi_back"), true);
                if (base != null) {
                    // An item's own off-hand offset wins over its mirrored back offset.
                    TuneableOffset own = TuneableOffset.REGISTRY.get(base + "_off");
                    if (own != null) {
                        applyOffset(postStack, own, false);
                    } else {
                        applyOffset(postStack, TuneableOffset.REGISTRY.get(base), true);
                    }
                }
                if (hitboxTag != null) {
                    String offOwn = hitboxTag + "_off";
                    // 40 is the off-hand slot index
                    SheathCollisionSystem.instanceSlot = 40;
                    SheathCollisionSystem.checkAndPlaySound(player,
                            SheathHitboxProfile.REGISTRY.containsKey(offOwn) ? offOwn : hitboxTag, postStack);
                }
                RenderItemBaseAccessor.getItemInHandRenderer()
                        .m_269530_(player, stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, true, postStack, buffer,
                                packedLight);
            }
        } finally {
            // Reset together with the pose pop, so a later check is never tagged with this item's
            // slot.
            SheathCollisionSystem.instanceSlot = 0;
            postStack.m_85849_();
        }
    }


    /**
     * Static flags shared by every layer instance. mainHandHook is true only inside
     * efsm$mainHandDeferred, and mainHandPassedThrough records whether passThroughDraw was asked
     * to draw the main hand during that call.
     */
    private static boolean mainHandHook = false;
    private static boolean mainHandPassedThrough = false;

    // True for items outside the allowlist and for items drawn by an Avalon mesh
    // renderer; these skip the custom off-hand placement.
    private static boolean bypassClimbHandling(RenderItemBase renderer, ItemStack stack) {
        return !SheathAllowlist.isAllowed(stack) || MeshWeaponIdleRenderer.isAvalonMeshRenderer(renderer);
    }

    // Chest correction relative to the right tool joint, taken from the default item
    // renderer's main-hand transforms; null when either transform is missing or on error.
    private static OpenMatrix4f computeEfCarryCorrection(HumanoidArmature armature) {
        try {
            // Corrections come from the renderer returned for a stack of a fixed vanilla item,
            // with the global main-hand table as the fallback for each joint name.
            RenderItemBase def = ClientEngine.getInstance().renderEngine.getItemRenderer(new ItemStack(Items.f_41852_));
            Map<String, OpenMatrix4f> perItem = ((RenderItemBaseAccessor) def).getMainhandCorrectionTransforms();
            Map<String, OpenMatrix4f> global = RenderItemBaseAccessor.getGlobalMainhandItemTransforms();
            OpenMatrix4f chest = perItem.getOrDefault(armature.chest.getName(), global.get(armature.chest.getName()));
            OpenMatrix4f tool = perItem.getOrDefault(armature.toolR.getName(), global.get(armature.toolR.getName()));
            if (chest == null || tool == null) return null;
            OpenMatrix4f result = new OpenMatrix4f(chest);
            OpenMatrix4f toolInv = new OpenMatrix4f(tool);
            toolInv.invert();
            // Result = chest * inverse(toolR), using the same right multiplication by mulBack as
            // the relative sheath transforms.
            result.mulBack(toolInv);
            return result;
        } catch (Throwable t) {
            return null;
        }
    }


    // Forwards to the renderer's own draw. While the main-hand hook is active, a
    // main-hand draw is skipped and only recorded in mainHandPassedThrough.
    private static void passThroughDraw(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                        InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                        PoseStack postStack, int packedLight, float partialTicks) {
        // Only main-hand draws are deferred; an off-hand draw always reaches the renderer, even
        // while the hook is active.
        if (mainHandHook && hand == InteractionHand.MAIN_HAND) {
            mainHandPassedThrough = true;
            return;
        }
        renderer.renderItemInHand(stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
    }

    // Render path for bypassed items. Avalon mesh weapons first try the stowed mesh
    // render at the chest; otherwise they are drawn normally, and in the main hand
    // get the held scabbard. All other bypassed items go through renderNativeItemInHand.
    private static void renderBypassed(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                       InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                       PoseStack postStack, int packedLight, float partialTicks) {
        if (MeshWeaponIdleRenderer.isAvalonMeshRenderer(renderer)) {
            if (hand == InteractionHand.MAIN_HAND)
                MeshWeaponIdleRenderer.logLadderState("bypassed", entitypatch, stack,
                        entitypatch.getArmature() instanceof HumanoidArmature h && isChestAlreadyOccupied(entitypatch, h));
            // The stowed mesh path is tried only for an allowed item on a humanoid armature. The
            // occupancy flag given to climbingStowed is true when either hand is parented to the
            // chest, and a successful tryRender replaces the in-hand draw entirely.
            if (SheathAllowlist.isAllowed(stack)
                    && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                    && MeshWeaponIdleRenderer.climbingStowed(entitypatch, stack,
                    isChestAlreadyOccupied(entitypatch, humanoidArmature)
                            || entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND) == humanoidArmature.chest)
                    && MeshWeaponIdleRenderer.tryRender(stack, entitypatch.getOriginal(), postStack, buffer,
                    packedLight, poses, humanoidArmature, poses[humanoidArmature.chest.getId()],
                    () -> computeEfCarryCorrection(humanoidArmature), hand == InteractionHand.OFF_HAND, true)) {
                return;
            }
            // Fallback: the normal draw, or a recorded pass-through under the hook, followed for
            // an allowed main-hand item by the held scabbard's collision check and its visible
            // scabbard.
            passThroughDraw(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            if (hand == InteractionHand.MAIN_HAND && SheathAllowlist.isAllowed(stack)
                    && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature1) {
                MeshWeaponIdleRenderer.checkHeldScabbardCollision(stack, entitypatch.getOriginal(), postStack, poses, humanoidArmature1);
                // Visible scabbard on the held mesh weapon.
                MeshWeaponIdleRenderer.drawHeldSheath(stack, entitypatch.getOriginal(), postStack, buffer,
                        packedLight, poses, humanoidArmature1);
            }
        } else {
            renderNativeItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
        }
    }

    // Renders the uchigatana body at the torso using the 'uchigatana_offhand' offset,
    // then its sheath at the cached relative offset on top of the body's pose.
    private static void renderKatanaLeftBeltEvacuation(ItemStack stack, Entity entity,
                                                        HumanoidArmature humanoidArmature, OpenMatrix4f[] poses,
                                                        PoseStack postStack, MultiBufferSource buffer, int packedLight) {
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        int torsoId = humanoidArmature.torso.getId();

        TuneableOffset bodyOff = TuneableOffset.REGISTRY.get("uchigatana_offhand");
        float tx = bodyOff != null ? bodyOff.tx : 0f, ty = bodyOff != null ? bodyOff.ty : 0f, tz = bodyOff != null ? bodyOff.tz : 0f;
        float rotX = bodyOff != null ? bodyOff.rotX : 0f, rotY = bodyOff != null ? bodyOff.rotY : 0f, rotZ = bodyOff != null ? bodyOff.rotZ : 0f;

        // The body starts from the torso pose with the uchigatana_offhand entry; this left-belt
        // placement never uses a chest correction.
        OpenMatrix4f bodyMatrix = new OpenMatrix4f(poses[torsoId]);
        bodyMatrix.translate(tx, ty, tz);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, bodyMatrix);
        postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
        postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
        postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight, OverlayTexture.f_118083_,
                postStack, buffer, null, 0);

        // Sheath rendered from the same matrix state as the body.
        if (katanaSheathRelativeOffset != null) {
            ItemStack sheathStack = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());
            postStack.m_85836_();
            MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
            SheathCollisionSystem.checkAndPlaySound(entity, "uchigatana", postStack);
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_,
                    postStack, buffer, null, 0);
            postStack.m_85849_();
        }

        postStack.m_85849_();
    }

    // Daggers are drawn directly with their own held offsets and scale on top of the
    // renderer's correction matrix; every other item goes through passThroughDraw.
    private static void renderNativeItemInHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                               InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                               PoseStack postStack, int packedLight, float partialTicks) {
        // Daggers are drawn here directly even when held normally, so they always get the *_held
        // offset and the scale from the dagger or dagger_offhand entry. This path never records a
        // pass-through, so under the hook it counts as handled.
        boolean isDagger = weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.DAGGER;
        if (isDagger) {
            boolean isMainHand = (hand == InteractionHand.MAIN_HAND);
            String knifeKey = isMainHand ? "dagger" : "dagger_offhand";
            TuneableOffset scaleOff = TuneableOffset.REGISTRY.get(knifeKey);
            float scale = scaleOff != null ? scaleOff.scale : 1.0f;

            String heldKey = isMainHand ? "dagger_held" : "dagger_offhand_held";
            TuneableOffset heldOff = TuneableOffset.REGISTRY.get(heldKey);
            float heldTx = heldOff != null ? heldOff.tx : 0f, heldTy = heldOff != null ? heldOff.ty : 0f, heldTz = heldOff != null ? heldOff.tz : 0f;
            float heldRotX = heldOff != null ? heldOff.rotX : 0f, heldRotY = heldOff != null ? heldOff.rotY : 0f, heldRotZ = heldOff != null ? heldOff.rotZ : 0f;

            OpenMatrix4f matrix = renderer.getCorrectionMatrix(entitypatch, hand, poses);
            ItemDisplayContext ctx = isMainHand
                    ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                    : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

            boolean leftHand = !isMainHand;
            postStack.m_85836_();
            MathUtils.mulStack(postStack, matrix);
            postStack.m_252880_(heldTx, heldTy, heldTz);
            postStack.m_252781_(Axis.f_252529_.m_252977_(heldRotX));
            postStack.m_252781_(Axis.f_252436_.m_252977_(heldRotY));
            postStack.m_252781_(Axis.f_252403_.m_252977_(heldRotZ));
            // The scale comes last so it does not scale the held translation; a missing entry
            // gives scale 1.
            postStack.m_85841_(scale, scale, scale);
            RenderItemBaseAccessor.getItemInHandRenderer()
                    .m_269530_(entitypatch.getOriginal(), stack, ctx, leftHand, postStack, buffer, packedLight);
            postStack.m_85849_();
        } else {
            passThroughDraw(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
        }
    }

    // Off-hand renderItemInHand call of renderLayer. Bypassed items take renderBypassed;
    // while the chest is occupied, off-hand tachis, daggers, back-only items, swords and
    // longswords get their own placement; everything else uses renderNativeItemInHand.
    @Redirect(
            method = "renderLayer",
            at = @At(
                    value = "INVOKE",
                    target = "Lyesman/epicfight/client/renderer/patched/item/RenderItemBase;renderItemInHand(Lnet/minecraft/world/item/ItemStack;Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lnet/minecraft/world/InteractionHand;[Lyesman/epicfight/api/utils/math/OpenMatrix4f;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V",
                    ordinal = 1
            ),
            remap = false
    )
    private void redirectOffHandRenderItemInHand(RenderItemBase renderer, ItemStack stack,
                                                 LivingEntityPatch<?> entitypatch, InteractionHand hand,
                                                 OpenMatrix4f[] poses, MultiBufferSource buffer,
                                                 PoseStack postStack, int packedLight, float partialTicks) {
        if (bypassClimbHandling(renderer, stack)) {
            renderBypassed(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            return;
        }
        // A sheath-allowed cdmoveset great_tachi or s_*_tachi in the off hand, with the main hand
        // parented to the chest, is drawn by renderOffhandTachiBody instead of in the hand.
        if (isOffhandMirrorTachi(stack)
                && weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.TACHI
                && SheathAllowlist.isSheathAllowed(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature greatTachiArmature
                && isChestAlreadyOccupied(entitypatch, greatTachiArmature)) {
            renderOffhandTachiBody(entitypatch, stack, postStack, buffer, packedLight, poses, greatTachiArmature,
                    Minecraft.m_91087_().m_91291_());
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.DAGGER
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player daggerPlayer) {
            // Off-hand daggers render at the left thigh while the chest is occupied.
            renderDaggerAtWaist("dagger_offhand", stack, daggerPlayer, postStack,
                    buffer, packedLight, poses, humanoidArmature.thighL);
        } else if (isBackOnlyItem(stack) && !isMoonless(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature backOnlyArmature
                && isChestAlreadyOccupied(entitypatch, backOnlyArmature)
                && entitypatch.getOriginal() instanceof Player backOnlyPlayer) {
            // Off-hand back-only item while the chest is occupied.
            renderHeldBackOnlyItem(renderer, stack, entitypatch, backOnlyArmature, backOnlyPlayer,
                    poses, postStack, buffer, packedLight, true);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.SWORD
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            // Off-hand swords go to the waist or the back slot depending on the weapon.
            boolean useWaist = swordAtWaist(stack);
            // true forces the left side, so a back-placed off-hand sword reads its chest
            // correction through the off hand.
            OpenMatrix4f baseMtx = resolveSwordBaseMatrix(renderer, entitypatch, humanoidArmature, poses, useWaist, true);
            ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
            renderSwordBody(useWaist ? "sword_offhand" : "sword_offhand_back", stack, baseMtx, postStack, buffer, packedLight, itemRenderer);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.LONGSWORD
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            // Off-hand longswords go to the waist or the back slot depending on the weapon.
            boolean useWaist = longswordAtWaist(stack);
            OpenMatrix4f baseMtx = resolveSwordBaseMatrix(renderer, entitypatch, humanoidArmature, poses, useWaist, true);
            ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
            renderSwordBody(useWaist ? "longsword_offhand" : "longsword_offhand_back",
                    stack, baseMtx, postStack, buffer, packedLight, itemRenderer);
        } else {
            renderNativeItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
        }
    }

    /**
     * Shared by daggers and thigh items. The key supplies a translation folded into a copy of the
     * thigh pose, X/Y/Z rotations and a uniform scale, which default to identity and scale 1 when
     * the key is absent.
     */
    private static void renderDaggerAtWaist(String registryKey, ItemStack stack, Player player,
                                            PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                            OpenMatrix4f[] poses, Joint thighJoint) {
        TuneableOffset off = TuneableOffset.REGISTRY.get(registryKey);
        float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
        float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
        float scale = off != null ? off.scale : 1f;

        int thighId = thighJoint.getId();
        OpenMatrix4f thighMatrix = new OpenMatrix4f(poses[thighId]);
        thighMatrix.translate(tx, ty, tz);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, thighMatrix);
        postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
        postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
        postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        postStack.m_85841_(scale, scale, scale);
        RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(player, stack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, postStack, buffer, packedLight);
        postStack.m_85849_();
    }

    // Right thigh sheath for an idle dagger or a held main-hand dagger that stays;
    // left thigh sheath for an off-hand dagger, an evacuated held dagger or a second
    // idle dagger.
    private static void renderDaggerSheaths(Player player,
                                            PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                            OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                            ItemRenderer itemRenderer) {
        var dagCat = CapabilityItem.WeaponCategories.DAGGER;
        ItemStack firstIdleDagger = findIdleStack(player, dagCat);
        // The first idle dagger gets the right sheath unless it is the held stack and its spot is
        // taken by unsheathed competitors.
        boolean firstIdleIsDagger = !firstIdleDagger.m_41619_()
                && !sheathSpotTakenByUnsheathed(player, dagCat, firstIdleDagger);
        boolean offhandDagger = SheathAllowlist.isSheathAllowed(player.m_21206_())
                && weaponCategoryOf(player.m_21206_()) == dagCat;
        boolean mainHandDagger = SheathAllowlist.isSheathAllowed(player.m_21205_())
                && weaponCategoryOf(player.m_21205_()) == dagCat;
        // A held main-hand dagger moves its sheath to the left thigh when the off hand
        // holds no dagger and another idle weapon competes for its spot.
        boolean evacuatedHeld = !offhandDagger && mainHandDagger
                && hasCompetingIdleWeapon(player, dagCat);
        // Right-thigh sheath: an idle dagger holds the spot, or the held main-hand dagger when it
        // has not moved left.
        if (firstIdleIsDagger || (mainHandDagger && !evacuatedHeld)) {
            renderDaggerSheathAtThigh("dagger_sheath_right", humanoidArmature.thighR,
                    poses, postStack, buffer, packedLight, itemRenderer);
        }
        boolean hasSecondIdleDagger = !findSecondIdleStack(player, dagCat).m_41619_();
        // Left-thigh sheath when the off hand holds a dagger, the held one moved left, or a second
        // idle dagger exists. Both sheaths can be drawn in the same frame.
        if (offhandDagger || evacuatedHeld || hasSecondIdleDagger) {
            renderDaggerSheathLeftFollowing(humanoidArmature.thighL,
                    poses, postStack, buffer, packedLight, itemRenderer);
        }
    }

    /**
     * Builds translate-then-rotate(X, Y, Z) from an entry, in the same order the pose-stack paths
     * use. The entry's scale is ignored, and a missing key gives the identity.
     */
    private static OpenMatrix4f buildOffsetMatrix(String key) {
        TuneableOffset off = TuneableOffset.REGISTRY.get(key);
        float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
        float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
        OpenMatrix4f m = new OpenMatrix4f();
        m.translate(tx, ty, tz);
        m.rotateDeg(rotX, Vec3f.X_AXIS);
        m.rotateDeg(rotY, Vec3f.Y_AXIS);
        m.rotateDeg(rotZ, Vec3f.Z_AXIS);
        return m;
    }

    /**
     * Built lazily as inverse(M(dagger)) * M(dagger_sheath_right); once set, later changes to
     * those two entries do not reach it.
     */
    private static OpenMatrix4f daggerSheathRelativeOffset;

    // Caches the transform from the held dagger offset to the right thigh sheath offset.
    private static void ensureDaggerSheathOffsetCached() {
        if (daggerSheathRelativeOffset == null) {
            OpenMatrix4f relative = buildOffsetMatrix("dagger");
            relative.invert();
            relative.mulBack(buildOffsetMatrix("dagger_sheath_right"));
            daggerSheathRelativeOffset = relative;
        }
    }

    private static void renderDaggerSheathLeftFollowing(Joint thighJoint,
                                                        OpenMatrix4f[] poses, PoseStack postStack,
                                                        MultiBufferSource buffer, int packedLight,
                                                        ItemRenderer itemRenderer) {
        ensureDaggerSheathOffsetCached();

        // local = M(dagger_offhand) * relative, so the left sheath sits relative to the left
        // dagger exactly as the right sheath sits relative to the right one.
        OpenMatrix4f localMatrix = buildOffsetMatrix("dagger_offhand");
        localMatrix.mulBack(daggerSheathRelativeOffset);

        int thighId = thighJoint.getId();
        OpenMatrix4f thighMatrix = new OpenMatrix4f(poses[thighId]);
        // Applied to the given thigh pose with no further rotation steps, since the rotations are
        // already inside localMatrix.
        thighMatrix.mulBack(localMatrix);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, thighMatrix);
        ItemStack sheathStack = new ItemStack(Epic_fight_sheathing_master.DAGGER_SHEATH.get());
        itemRenderer.m_269128_(sheathStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight, OverlayTexture.f_118083_,
                postStack, buffer, null, 0);
        postStack.m_85849_();
    }

    /**
     * The right-thigh sheath is placed straight from its own entry, while the left one is derived
     * in renderDaggerSheathLeftFollowing.
     */
    private static void renderDaggerSheathAtThigh(String offsetKey, Joint thighJoint,
                                                  OpenMatrix4f[] poses, PoseStack postStack, MultiBufferSource buffer,
                                                  int packedLight, ItemRenderer itemRenderer) {

        TuneableOffset off = TuneableOffset.REGISTRY.get(offsetKey);
        float tx = off != null ? off.tx : 0f;
        float ty = off != null ? off.ty : 0f;
        float tz = off != null ? off.tz : 0f;

        // 追加するローカル回転量（度数法）
        float rotX = off != null ? off.rotX : 0f;
        float rotY = off != null ? off.rotY : 0f;
        float rotZ = off != null ? off.rotZ : 0f;

        int thighId = thighJoint.getId();
        OpenMatrix4f thighMatrix = new OpenMatrix4f(poses[thighId]);
        thighMatrix.translate(tx, ty, tz);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, thighMatrix);

        // 現在の向きから指定軸にそれぞれ追加回転を加える
        postStack.m_252781_(Axis.f_252529_.m_252977_(rotX)); // ピッチ
        postStack.m_252781_(Axis.f_252436_.m_252977_(rotY)); // ヨー
        postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ)); // ロール

        ItemStack sheathStack = new ItemStack(Epic_fight_sheathing_master.DAGGER_SHEATH.get());
        itemRenderer.m_269128_(
                sheathStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight,
                OverlayTexture.f_118083_,
                postStack,
                buffer,
                null,
                0
        );

        postStack.m_85849_();
    }

    /**
     * Reads the renderer's main-hand correction as if the hand were parented to the chest, and
     * puts the saved joint back before returning.
     */
    private static OpenMatrix4f resolveChestCorrectionViaMainHand(RenderItemBase renderer, LivingEntityPatch entitypatch,
                                                                  HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        Joint saved = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
        OpenMatrix4f matrix = new OpenMatrix4f(renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, saved);
        return matrix;
    }

    /**
     * Off-hand twin of resolveChestCorrectionViaMainHand; the left-side back placements build on
     * its result.
     */
    private static OpenMatrix4f resolveChestCorrectionViaOffHand(RenderItemBase renderer, LivingEntityPatch entitypatch,
                                                                 HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        Joint saved = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
        OpenMatrix4f matrix = new OpenMatrix4f(renderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, saved);
        return matrix;
    }

    /**
     * 剣系アイテムの本体描画に使う「基準行列」を組み立てる。
     * useWaist = true なら胴骨の姿勢、
     * useWaist = false なら isLeftSide に応じて胸骨補正込みの基準行列を取得する。
     */
    private static OpenMatrix4f resolveSwordBaseMatrix(RenderItemBase renderer, LivingEntityPatch entitypatch,
                                                       HumanoidArmature humanoidArmature, OpenMatrix4f[] poses,
                                                       boolean useWaist, boolean isLeftSide) {
        // Waist placement ignores the renderer and the side, so left and right then differ only
        // through the offset key.
        if (useWaist) {
            return new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
        }
        return isLeftSide
                ? resolveChestCorrectionViaOffHand(renderer, entitypatch, humanoidArmature, poses)
                : resolveChestCorrectionViaMainHand(renderer, entitypatch, humanoidArmature, poses);
    }

    /** 剣系アイテムの本体1本を1回描画する共通処理。 */
    private static void renderSwordBody(String offsetKey, ItemStack stack, OpenMatrix4f baseMatrix,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer) {
        // 衝突検知を使わない描画用のオーバーロード。
        renderSwordBody(offsetKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, null, null);
    }

    private static void renderSwordBody(String offsetKey, ItemStack stack, OpenMatrix4f baseMatrix,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer,
                                        Entity collisionEntity, String collisionTag) {
        // 描画するスタックは stack そのもの。
        renderSwordBody(offsetKey, stack, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, collisionEntity, collisionTag);
    }

    /**
     * drawStack: 実際に描くスタック。stack はアイテム単位の微調整の算出元。
     * 両者が同一オブジェクト（==）のときだけ大剣用のモデル補正をかける。
     * collisionTag が null でなければ衝突検知を行う。
     */
    private static void renderSwordBody(String offsetKey, ItemStack stack, ItemStack drawStack,
                                        OpenMatrix4f baseMatrix, PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer,
                                        Entity collisionEntity, String collisionTag) {
        // Order: the category translation is folded into the base matrix, then the X, Y, Z
        // rotations, the per-item mode nudge, the optional collision check at that final pose, the
        // optional greatsword fix, and the draw.
        TuneableOffset off = TuneableOffset.REGISTRY.get(offsetKey);
        float tx = off != null ? off.tx : 0f;
        float ty = off != null ? off.ty : 0f;
        float tz = off != null ? off.tz : 0f;
        float rotX = off != null ? off.rotX : 0f;
        float rotY = off != null ? off.rotY : 0f;
        float rotZ = off != null ? off.rotZ : 0f;

        // The base matrix is copied before translate, so a caller's matrix is reused unchanged for
        // later bodies.
        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.translate(tx, ty, tz);
        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
        postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
        postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        // アイテム単位の位置・向き微調整は、カテゴリのオフセットの後に乗せる。
        applyItemModeNudge(postStack, stack, offsetKey);
        if (collisionTag != null) {
            SheathCollisionSystem.checkAndPlaySound(collisionEntity, collisionTag, postStack);
        }
        // Resurrection Greatsword 本体を描くときのみモデル補正を適用する。
        if (drawStack == stack && isResurrectionGreatsword(stack)) {
            applyResurrectionGreatswordModelFix(postStack);
        }
        itemRenderer.m_269128_(
                drawStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight,
                OverlayTexture.f_118083_,
                postStack,
                buffer,
                null,
                0
        );
        postStack.m_85849_();
    }

    /**
     * アイテム単位の微調整オフセットを適用する。
     * キーは itemNudgeKey + (_back または _waist)。offhand 用のキーでは、あれば _off 付きを優先する。
     */
    private static void applyItemModeNudge(PoseStack postStack, ItemStack stack, String categoryKey) {
        String itemKey = itemNudgeKey(stack);
        if (itemKey == null) return;
        // Example: wom:herrscher with key sword_offhand_back looks up wom.herrscher_back_off, then
        // wom.herrscher_back; with key sword it uses wom.herrscher_waist. Any key not ending in
        // _back is treated as waist.
        String base = itemKey + (categoryKey.endsWith("_back") ? "_back" : "_waist");
        TuneableOffset off = null;
        if (categoryKey.contains("offhand")) {
            // offhand 用キーでは item 固有の _off を優先する
            off = TuneableOffset.REGISTRY.get(base + "_off");
        }
        if (off == null) {
            off = TuneableOffset.REGISTRY.get(base);
        }
        applyOffset(postStack, off, false);
    }

    /**
     * sword_offhand から sword_sheath への相対オフセット行列。
     */
    private static OpenMatrix4f computeSwordSheathRelativeOffset() {
        // Recomputed on every call, so changes to sword_offhand or sword_sheath show at once,
        // unlike the cached dagger transform.
        OpenMatrix4f relative = buildOffsetMatrix("sword_offhand");
        relative.invert();
        relative.mulBack(buildOffsetMatrix("sword_sheath"));
        return relative;
    }

    /**
     * 剣本体の位置に追従する剣鞘1本を、1回描画する共通処理。
     */
    private static void renderSwordSheathFollowing(Entity entity, OpenMatrix4f baseMatrix, String bodyOffsetKey,
                                                   PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                                   ItemRenderer itemRenderer) {
        // local = M(body key) * inverse(M(sword_offhand)) * M(sword_sheath): whichever body key is
        // given, the sheath keeps the offset that sword_sheath has from sword_offhand.
        OpenMatrix4f local = buildOffsetMatrix(bodyOffsetKey);
        local.mulBack(computeSwordSheathRelativeOffset());

        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.mulBack(local);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        SheathCollisionSystem.checkAndPlaySound(entity, "sword", postStack);
        ItemStack sheathStack = new ItemStack(Epic_fight_sheathing_master.SWORD_SHEATH.get());
        itemRenderer.m_269128_(
                sheathStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight,
                OverlayTexture.f_118083_,
                postStack,
                buffer,
                null,
                0
        );
        postStack.m_85849_();
    }

    /**
     * 剣鞘を右・左それぞれ独立に描画する。
     */
    private static void renderSwordSheaths(Player player, LivingEntityPatch entitypatch, HumanoidArmature humanoidArmature,
                                           OpenMatrix4f[] poses, PoseStack postStack, MultiBufferSource buffer,
                                           int packedLight, ItemRenderer itemRenderer) {
        ItemStack firstIdleSword = findIdleStack(player, CapabilityItem.WeaponCategories.SWORD);
        // Same right/left selection rules as renderDaggerSheaths, applied to swords.
        boolean firstIdleIsSword = !firstIdleSword.m_41619_() && !sheathSpotTakenByUnsheathed(player, CapabilityItem.WeaponCategories.SWORD, firstIdleSword);
        boolean offhandIsSword = SheathAllowlist.isSheathAllowed(player.m_21206_()) && weaponCategoryOf(player.m_21206_()) == CapabilityItem.WeaponCategories.SWORD;
        boolean mainHandIsSword = SheathAllowlist.isSheathAllowed(player.m_21205_()) && weaponCategoryOf(player.m_21205_()) == CapabilityItem.WeaponCategories.SWORD;
        // メインハンドの剣と競合する待機剣があるとき、メインハンドの剣の鞘は左側へ回す。
        boolean evacuatingHeldSword = !offhandIsSword && mainHandIsSword && hasCompetingIdleWeapon(player, CapabilityItem.WeaponCategories.SWORD);
        ItemStack secondIdleSword = findSecondIdleStack(player, CapabilityItem.WeaponCategories.SWORD);
        boolean showRight = firstIdleIsSword || (mainHandIsSword && !evacuatingHeldSword);
        boolean showLeft = offhandIsSword || evacuatingHeldSword
                || !secondIdleSword.m_41619_();
        if (!showRight && !showLeft) return;

        // Both sides follow the global sword flag here; per-item overrides such as the one in
        // swordAtWaist are not read, whereas renderLongswordSheaths decides per stack.
        boolean useWaist = Config.sheatheSwordAtWaist;

        // 右側
        if (showRight) {
            OpenMatrix4f rightBase;
            if (useWaist) {
                rightBase = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            } else {
                // On the back, the right sheath borrows the renderer of the idle sword, or of the
                // held sword when no idle one holds the spot; with no renderer no sheath is drawn.
                ItemStack rightSword = firstIdleIsSword ? firstIdleSword : player.m_21205_();
                RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(rightSword);
                rightBase = renderer != null
                        ? resolveChestCorrectionViaMainHand(renderer, entitypatch, humanoidArmature, poses) : null;
            }
            if (rightBase != null) {
                renderSwordSheathFollowing(player, rightBase, useWaist ? "sword" : "sword_back",
                        postStack, buffer, packedLight, itemRenderer);
            }
        }

        // 左側
        if (showLeft) {
            // Left source: the off-hand sword first, then a second idle sword, otherwise the held
            // sword that moved left.
            ItemStack offSword = offhandIsSword ? player.m_21206_()
                    : (!secondIdleSword.m_41619_() ? secondIdleSword : player.m_21205_());
            OpenMatrix4f leftBase;
            if (useWaist) {
                leftBase = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            } else {
                RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(offSword);
                leftBase = renderer != null
                        ? resolveChestCorrectionViaOffHand(renderer, entitypatch, humanoidArmature, poses) : null;
            }
            if (leftBase != null) {
                renderSwordSheathFollowing(player, leftBase, useWaist ? "sword_offhand" : "sword_offhand_back",
                        postStack, buffer, packedLight, itemRenderer);
            }
        }
    }

    private static OpenMatrix4f computeLongswordSheathRelativeOffset() {
        OpenMatrix4f relative = buildOffsetMatrix("longsword_offhand");
        relative.invert();
        relative.mulBack(buildOffsetMatrix("longsword_sheath"));
        return relative;
    }

    /**
     * 長剣本体の位置に追従する長剣鞘1本を、1回描画する共通処理。
     */
    private static void renderLongswordSheathFollowing(Entity entity, ItemStack longsword, OpenMatrix4f baseMatrix,
                                                       String bodyOffsetKey, PoseStack postStack, MultiBufferSource buffer,
                                                       int packedLight, ItemRenderer itemRenderer) {
        // Same relative construction as the sword sheath, built from the longsword_offhand and
        // longsword_sheath entries.
        OpenMatrix4f local = buildOffsetMatrix(bodyOffsetKey);
        local.mulBack(computeLongswordSheathRelativeOffset());

        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.mulBack(local);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        SheathCollisionSystem.checkAndPlaySound(entity, "longsword", postStack);

        // cdmoveset の s_*_longsword には専用の S_LONGSWORD_SHEATH を使う。
        ResourceLocation longswordId = ForgeRegistries.ITEMS.getKey(longsword.m_41720_());
        // cdmoveset s_*_longsword ids take S_LONGSWORD_SHEATH; every other longsword takes
        // LONGSWORD_SHEATH.
        boolean resurrectionLongsword = longswordId != null && "cdmoveset".equals(longswordId.m_135827_())
                && longswordId.m_135815_().startsWith("s_") && longswordId.m_135815_().endsWith("_longsword");
        ItemStack sheathStack = new ItemStack(
                resurrectionLongsword
                        ? Epic_fight_sheathing_master.S_LONGSWORD_SHEATH.get()
                        : Epic_fight_sheathing_master.LONGSWORD_SHEATH.get());
        itemRenderer.m_269128_(
                sheathStack,
                ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight,
                OverlayTexture.f_118083_,
                postStack,
                buffer,
                null,
                0
        );
        postStack.m_85849_();
    }

    /**
     * 長剣の鞘を右・左それぞれ独立に描画する。
     */
    private static void renderLongswordSheaths(Player player, LivingEntityPatch entitypatch, HumanoidArmature humanoidArmature,
                                               OpenMatrix4f[] poses, PoseStack postStack, MultiBufferSource buffer,
                                               int packedLight, ItemRenderer itemRenderer) {
        ItemStack firstIdleLongsword = findIdleStack(player, CapabilityItem.WeaponCategories.LONGSWORD);
        boolean firstIdleIsLongsword = !firstIdleLongsword.m_41619_() && !sheathSpotTakenByUnsheathed(player, CapabilityItem.WeaponCategories.LONGSWORD, firstIdleLongsword);
        boolean offhandIsLongsword = SheathAllowlist.isSheathAllowed(player.m_21206_()) && weaponCategoryOf(player.m_21206_()) == CapabilityItem.WeaponCategories.LONGSWORD;
        boolean mainHandIsLongsword = SheathAllowlist.isSheathAllowed(player.m_21205_()) && weaponCategoryOf(player.m_21205_()) == CapabilityItem.WeaponCategories.LONGSWORD;
        // メインハンドの長剣と競合する待機長剣があるとき、メインハンドの長剣の鞘は左側へ回す。
        boolean evacuatingHeldLongsword = !offhandIsLongsword && mainHandIsLongsword && hasCompetingIdleWeapon(player, CapabilityItem.WeaponCategories.LONGSWORD);
        ItemStack secondIdleLongsword = findSecondIdleStack(player, CapabilityItem.WeaponCategories.LONGSWORD);
        boolean showRight = firstIdleIsLongsword || (mainHandIsLongsword && !evacuatingHeldLongsword);
        boolean showLeft = offhandIsLongsword || evacuatingHeldLongsword
                || !secondIdleLongsword.m_41619_();
        if (!showRight && !showLeft) return;

        // 配置先（腰か背）は、長剣ごとに longswordAtWaist で決める。
        if (showRight) {
            ItemStack rightLongsword = firstIdleIsLongsword ? firstIdleLongsword : player.m_21205_();
            // Waist or back is decided per stack, so the right and left longsword sheaths can sit
            // at different placements.
            boolean useWaist = longswordAtWaist(rightLongsword);
            OpenMatrix4f rightBase;
            if (useWaist) {
                rightBase = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            } else {
                RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(rightLongsword);
                rightBase = renderer != null
                        ? resolveChestCorrectionViaMainHand(renderer, entitypatch, humanoidArmature, poses) : null;
            }
            if (rightBase != null) {
                renderLongswordSheathOf(player, rightLongsword, rightBase,
                        useWaist ? "longsword" : "longsword_back", useWaist,
                        postStack, buffer, packedLight, itemRenderer);
            }
        }

        if (showLeft) {
            // Left source follows the same priority as swords: the off hand, then a second idle
            // longsword, then the held one.
            ItemStack offLongsword = offhandIsLongsword ? player.m_21206_()
                    : (!secondIdleLongsword.m_41619_() ? secondIdleLongsword : player.m_21205_());
            boolean useWaist = longswordAtWaist(offLongsword);
            OpenMatrix4f leftBase;
            if (useWaist) {
                leftBase = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            } else {
                RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(offLongsword);
                leftBase = renderer != null
                        ? resolveChestCorrectionViaOffHand(renderer, entitypatch, humanoidArmature, poses) : null;
            }
            if (leftBase != null) {
                renderLongswordSheathOf(player, offLongsword, leftBase,
                        useWaist ? "longsword_offhand" : "longsword_offhand_back", useWaist,
                        postStack, buffer, packedLight, itemRenderer);
            }
        }
    }

    /**
     * 1本の長剣の鞘を描く。
     */
    private static void renderLongswordSheathOf(Player player, ItemStack longsword,
                                                OpenMatrix4f baseMatrix, String bodyOffsetKey, boolean useWaist,
                                                PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                                ItemRenderer itemRenderer) {
        // The waist flag is passed on, although the only longsword with its own sheath returns the
        // same item either way.
        Item own = ownSheathItem(longsword, useWaist);
        // 専用の鞘がなければ共通の長剣鞘を描く。
        if (own == null) {
            renderLongswordSheathFollowing(player, longsword, baseMatrix, bodyOffsetKey, postStack, buffer, packedLight, itemRenderer);
            return;
        }
        // 専用の鞘にヒットボックス設定があれば、それを衝突タグに使う。
        String tag = null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(longsword.m_41720_());
        if (id != null && SheathHitboxProfile.REGISTRY
                .containsKey(id.m_135827_() + "." + id.m_135815_() + "_sheath")) {
            tag = id.m_135827_() + "." + id.m_135815_() + "_sheath";
        }
        // The own sheath is drawn through renderSwordBody with the longsword as nudge source and
        // the sheath as the drawn stack. Because the two differ, the greatsword fix never applies,
        // and the collision tag stays null unless <ns>.<path>_sheath is registered.
        renderSwordBody(bodyOffsetKey, longsword, new ItemStack(own),
                baseMatrix, postStack, buffer, packedLight, itemRenderer, player, tag);
    }

    /**
     * 武器カテゴリごとに、待機スロットにある武器の鞘を独立して描く。
     * 同じ配置（腰/背）と同じ鞘の組み合わせは1回だけ描く。
     */
    private static void renderDetachedSheath(LivingEntityPatch entitypatch, Player player, PoseStack postStack,
                                             MultiBufferSource buffer, int packedLight,
                                             OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                             ItemRenderer itemRenderer) {
        {
            // The try/finally puts instanceSlot back to 0 even if a draw throws partway through
            // the idle slots.
            int selectedSlot = player.m_150109_().f_35977_;
            try {
            for (Map.Entry<CapabilityItem.WeaponCategories, DetachedSheathSpec> entry : DETACHED_SHEATH_SPECS.entrySet()) {
                CapabilityItem.WeaponCategories category = entry.getKey();
                DetachedSheathSpec spec = entry.getValue();
                // Placements already drawn for this category in this frame, rebuilt for each
                // category.
                Set<String> drawn = new HashSet<>();
                boolean first = true;
                for (int idleSlot : Config.getIdleSlots()) {
                    ItemStack idleStack = player.m_150109_().m_8020_(idleSlot);
                    if (!SheathAllowlist.isSheathAllowed(idleStack)) continue;
                    if (isBackOnlyItem(idleStack)) continue;
                    if (weaponCategoryOf(idleStack) != category) continue;
                    // first is cleared by the first matching stack whether or not it is drawn, so
                    // the selected-slot skip and the spot-taken veto each cover one rank only.
                    // Example: slots 0 and 2 hold tachis and slot 0 is selected: slot 0 is drawn
                    // unless its spot is taken, and slot 2 is drawn if its key differs.
                    boolean isFirst = first;
                    first = false;
                    // 2本目以降は選択中スロットの武器を除く。
                    if (!isFirst && idleSlot == selectedSlot) continue;
                    // 1本目は鞘の位置が抜刀中の武器に使われていれば描かない。
                    if (isFirst && sheathSpotTakenByUnsheathed(player, category, idleStack)) continue;
                    RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(idleStack);
                    if (renderer == null) continue;
                    boolean waist = useWaistConfig(idleStack, category);
                    Item own = ownSheathItem(idleStack, waist);
                    // Dedup example: two plain tachis at the waist share waist plus a blank id, so
                    // only the first is drawn; a wom:evil_tachi at the waist has its own sheath id
                    // and is drawn beside it.
                    String ownSheathId = own == null ? "" : String.valueOf(ForgeRegistries.ITEMS.getKey(own));
                    // 配置 + 鞘の種類 が同じものは重複して描かない。
                    if (!drawn.add((waist ? "waist" : "arm") + ":" + ownSheathId)) continue;
                    // Each drawn sheath's collision check is tagged with the slot it came from.
                    SheathCollisionSystem.instanceSlot = idleSlot;
                    renderDetachedSheathAtMode(idleStack, category, spec, renderer, entitypatch, postStack, buffer,
                            packedLight, poses, humanoidArmature, itemRenderer, waist);
                }
            }
            } finally {
                SheathCollisionSystem.instanceSlot = 0;
            }
        }
    }

    /**
     * Draws one detached sheath for a blade in the waist or back mode the caller has already
     * resolved.
     */
    private static void renderDetachedSheathAtMode(ItemStack stack, CapabilityItem.WeaponCategories cat, DetachedSheathSpec spec,
            RenderItemBase baseRenderer, LivingEntityPatch entitypatch, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma, ItemRenderer itemRenderer, boolean waistMode) {

        // Weapons with their own sheath skip the cached relative transform and go through
        // renderOwnSheath.
        Item ownSheath = ownSheathItem(stack, waistMode);
        if (ownSheath != null) {
            renderOwnSheath(ownSheath, stack, cat, spec, baseRenderer, entitypatch, poseStack,
                bufferSource, light, currentPose, hma, itemRenderer, waistMode);
            return;
        }

        // Category sheath: the spec's back or waist item, with cdmoveset:great_tachi swapped for
        // its own pair.
        ItemStack sheathStack = new ItemStack(detachedSheathItem(stack, spec, waistMode));

        if (waistMode) {
            // 腰鞘モード
            OpenMatrix4f correctionMatrix = ensureDetachedSheathOffsetCached(cat, spec, baseRenderer, entitypatch, hma, currentPose);
            // 手動オフセット（腰鞘共通）
            TuneableOffset prof = TuneableOffset.REGISTRY.get(resolveWaistOffsetKey(stack, cat, spec, entitypatch, hma));
            float dTx = (prof != null ? prof.tx : 0.0F);
            float dTy = (prof != null ? prof.ty : 0.0F);
            float dTz = (prof != null ? prof.tz : 0.0F);
            float drX = (prof != null ? prof.rotX : 0.0F);
            float drY = (prof != null ? prof.rotY : 0.0F);
            float drZ = (prof != null ? prof.rotZ : 0.0F);
            
            int jId = hma.torso.getId();
            // Waist sheath: the torso pose plus the resolved waist offset, the item's _all nudge,
            // then the cached relative transform that carries the body placement over to the
            // sheath.
            OpenMatrix4f baseJointMatrix = new OpenMatrix4f(currentPose[jId]);
            baseJointMatrix.translate(dTx, dTy, dTz);
            
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, baseJointMatrix);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(drX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(drY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(drZ));

            applyCommonNudge(poseStack, stack);
            // A second level is pushed for the relative transform; the two pops below must match
            // these two pushes.
            poseStack.m_85836_();

            MathUtils.mulStack(poseStack, correctionMatrix);
            
            // The collision tag is the fixed tachi entry for every sheath drawn by this method's
            // category path.
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "tachi", poseStack);
            
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_(); // relative matrix
            poseStack.m_85849_(); // base matrix (jointMatrix)
        } else {
            // ＜固定鞘モード＞
            Joint originalParentJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
            // Back mode: the off-hand correction read through the chest, the item's _all nudge in
            // chest-bone space, then the spec's sheath offset.
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, hma.chest);
            OpenMatrix4f matrixOff = new OpenMatrix4f(baseRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, currentPose));
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, originalParentJoint);
            matrixOff = withCommonBoneNudge(matrixOff, currentPose[hma.chest.getId()], stack);

            TuneableOffset sheathOff = TuneableOffset.REGISTRY.get(spec.sheathOffsetKey());
            float sTx = (sheathOff != null ? sheathOff.tx : 0.0F);
            float sTy = (sheathOff != null ? sheathOff.ty : 0.0F);
            float sTz = (sheathOff != null ? sheathOff.tz : 0.0F);
            float sRotX = (sheathOff != null ? sheathOff.rotX : 0.0F);
            float sRotY = (sheathOff != null ? sheathOff.rotY : 0.0F);
            float sRotZ = (sheathOff != null ? sheathOff.rotZ : 0.0F);
            
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, matrixOff);
            poseStack.m_252880_(sTx, sTy, sTz);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(sRotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(sRotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(sRotZ));
            
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "tachi", poseStack);
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_();
        }
    }

    /**
     * Draws the held weapon's detached sheath when the idle pass has not already drawn it.
     */
    private static void renderHeldDetachedSheath(LivingEntityPatch entitypatch, Player player, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma, ItemRenderer itemRenderer) {
        ItemStack main = player.m_21205_();
        if (isBackOnlyItem(main)) return;
        if (!SheathAllowlist.isSheathAllowed(main)) return;

        EpicFightCapabilities.getItemStackCapability(main);
        WeaponCategory wc = weaponCategoryOf(main);
        if (!(wc instanceof CapabilityItem.WeaponCategories cat)) return;
        DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(cat);
        if (spec == null) return;

        // If the first idle stack is the held one, renderDetachedSheath has already drawn its
        // sheath unless the spot was taken, so here it is drawn only in that case. Otherwise, the
        // held sheath is always drawn here in addition to any idle ones.
        ItemStack idleShown = findIdleStack(player, cat);
        if (idleShown == main) {
            if (!sheathSpotTakenByUnsheathed(player, cat, main)) return;
        }

        RenderItemBase baseRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(main);
        if (baseRenderer == null) return;

        // A competitor flips the configured placement, matching the body flip in
        // redirectMainHandRenderItemInHand.
        boolean hasCompeting = hasCompetingHeldDetachedSheathWeapon(player);
        boolean waistConfig = useWaistConfig(main, cat);
        
        // 競合する武器がある時は設定と逆の位置に出す
        boolean mainIsWaist = hasCompeting ? !waistConfig : waistConfig;
        
        renderDetachedSheathAtMode(main, cat, spec, baseRenderer, entitypatch, poseStack, bufferSource, light, currentPose, hma, itemRenderer, mainIsWaist);
    }

    private static void renderHeldKatanaDualWieldSheath(LivingEntityPatch entitypatch, Player player,
            PoseStack poseStack, MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose,
            HumanoidArmature hma, ItemRenderer itemRenderer) {
        if (!(player.m_21205_().m_41720_() instanceof UchigatanaItem)) return;
        if (!(player.m_21206_().m_41720_() instanceof UchigatanaItem)) return;
        if (!SheathAllowlist.isSheathAllowed(player.m_21205_()) || !SheathAllowlist.isSheathAllowed(player.m_21206_())) return;
        // Skipped while the main hand is parented to the chest.
        if (isChestAlreadyOccupied(entitypatch, hma)) return;

        RenderItemBase katanaRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(player.m_21205_());
        if (katanaRenderer == null) return;

        ItemStack uchigatanaSheath = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());

        if (Config.sheatheUchigatanaAtWaist) {
            ensureKatanaSheathOffsetCached(katanaRenderer, entitypatch, hma, currentPose);
            // Returns when the cache is still empty after the attempt, so the sheath is never
            // multiplied by a missing transform.
            if (katanaSheathRelativeOffset == null) return;
            // 胴ジョイントの姿勢＋手動オフセットから行列を組み立てる
            TuneableOffset prof = TuneableOffset.REGISTRY.get("uchigatana");
            float dTx = prof != null ? prof.tx : 0.0F;
            float dTy = prof != null ? prof.ty : 0.0F;
            float dTz = prof != null ? prof.tz : 0.0F;
            float drX = prof != null ? prof.rotX : 0.0F;
            float drY = prof != null ? prof.rotY : 0.0F;
            float drZ = prof != null ? prof.rotZ : 0.0F;
            int jId = hma.torso.getId();
            OpenMatrix4f baseJointMatrix = new OpenMatrix4f(currentPose[jId]);
            baseJointMatrix.translate(dTx, dTy, dTz);
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, baseJointMatrix);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(drX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(drY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(drZ));
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, katanaSheathRelativeOffset);
            SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", poseStack);
            itemRenderer.m_269128_(uchigatanaSheath, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_();
            poseStack.m_85849_();
        } else {
            // 背面（胸ジョイント）基準でオフハンドの補正行列を計算する
            Joint originalOffParentJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
            // Back mode uses the main katana's renderer for the off-hand chest correction, with no
            // relative transform.
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, hma.chest);
            OpenMatrix4f matrixOff = new OpenMatrix4f(katanaRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, currentPose));
            entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, originalOffParentJoint);

            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, matrixOff);
            SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", poseStack);
            itemRenderer.m_269128_(uchigatanaSheath, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_();
        }
    }

    private static void renderIdleWeapons(LivingEntityPatch entitypatch, Player player, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma,
            int chestId, OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
        // Sheaths are drawn before bodies, and each of the four passes picks its own slots
        // independently of the body loop below.
        renderDetachedSheath(entitypatch, player, poseStack, bufferSource, light, currentPose, hma, itemRenderer);
        renderDaggerSheaths(player, poseStack, bufferSource, light, currentPose, hma, itemRenderer);
        renderSwordSheaths(player, entitypatch, hma, currentPose, poseStack, bufferSource, light, itemRenderer);
        renderLongswordSheaths(player, entitypatch, hma, currentPose, poseStack, bufferSource, light, itemRenderer);

        // Per-category ranks count the selected slot before skipping it, so the held weapon still
        // pushes the next idle one to the left. Example: idle slots 0, 1 and 2 hold swords and
        // slot 0 is selected: slot 1 has rank 1 and goes left if canShowSecondIdle, and slot 2 has
        // rank 2 and goes right.
        int selectedSlot = player.m_150109_().f_35977_;
        // カテゴリごとに何本目の待機武器かを数える
        Map<CapabilityItem.WeaponCategories, Integer> idleRank = new HashMap<>();
        try {
            for (int idleSlot : Config.getIdleSlots()) {
                ItemStack idleStack = player.m_150109_().m_8020_(idleSlot);
                if (!SheathAllowlist.isAllowed(idleStack)) continue;
                SheathCollisionSystem.instanceSlot = idleSlot;
                WeaponCategory wc = weaponCategoryOf(idleStack);
                if (wc instanceof CapabilityItem.WeaponCategories cat) {
                    // merge returns the new count, so subtracting one gives a zero-based rank.
                    int rank = idleRank.merge(cat, 1, Integer::sum) - 1;
                    if (idleSlot == selectedSlot) continue;
                    // 2本目は左側に描く
                    boolean leftSide = canShowSecondIdle(cat, idleStack) && rank % 2 == 1;
                    renderIdleWeaponBody(entitypatch, player, idleStack, cat, leftSide, poseStack, bufferSource,
                            light, currentPose, hma, chestId, originalChestPose, itemRenderer);
                    continue;
                }
                // Non-enum categories: the mesh-weapon renderer gets the first try, and
                // renderCustomCategoryBody draws only when it declines.
                if (idleSlot != selectedSlot && !MeshWeaponIdleRenderer.tryRender(idleStack, player, poseStack, bufferSource,
                        light, currentPose, hma, originalChestPose,
                        () -> computeEfCarryCorrection(hma), false, false)) {
                    renderCustomCategoryBody(entitypatch, idleStack, poseStack, bufferSource, light, currentPose,
                            hma, chestId, originalChestPose, itemRenderer);
                }
            }
        } finally {
            SheathCollisionSystem.instanceSlot = 0;
        }
    }

    private static void applyItemBackNudge(PoseStack poseStack, ItemStack stack) {
        String base = itemNudgeKey(stack);
        if (base == null) return;
        applyOffset(poseStack, TuneableOffset.REGISTRY.get(base + "_back"), false);
    }

    // "namespace.path" 形式のキー。cdmoveset の "s_<tier>_<name>" は tier を除いて共通化する。
    private static String itemNudgeKey(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        if ("cdmoveset".equals(id.m_135827_()) && id.m_135815_().startsWith("s_")) {
            String path = id.m_135815_();
            // Example: cdmoveset:s_iron_longsword has its first underscore past index 2 at index
            // 6, so the key becomes cdmoveset.s_longsword and all tiers share one nudge set. A
            // path with no further underscore, or one ending in it, keeps its full id.
            int tierEnd = path.indexOf('_', 2);
            if (tierEnd > 0 && tierEnd + 1 < path.length()) {
                return "cdmoveset.s_" + path.substring(tierEnd + 1);
            }
        }
        return id.m_135827_() + "." + id.m_135815_();
    }

    // mirror 時は X 移動と Y/Z 回転を反転する
    private static void applyOffset(PoseStack poseStack, TuneableOffset off, boolean mirror) {
        if (off == null) return;
        // Mirroring negates the X translation and the Y and Z rotations, reflecting the offset
        // across the YZ plane: tx 0.1 and rotY 30 become -0.1 and -30, while ty, tz and rotX stay.
        float sign = mirror ? -1.0F : 1.0F;
        poseStack.m_252880_(sign * off.tx, off.ty, off.tz);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * off.rotY));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sign * off.rotZ));
        // The scale is applied last and only when it is not 1, so a plain offset never adds a
        // scale step.
        if (off.scale != 1.0F) {
            poseStack.m_85841_(off.scale, off.scale, off.scale);
        }
    }

    private static String itemHitboxTag(ItemStack stack, String fallback) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return fallback;
        String tag = id.m_135827_() + "." + id.m_135815_();
        if (SheathHitboxProfile.REGISTRY.containsKey(tag)) return tag;
        // A wom id ending in _staff falls back to the shared wom.staff profile when it has no tag
        // of its own.
        if ("wom".equals(id.m_135827_()) && id.m_135815_().endsWith("_staff")
                && SheathHitboxProfile.REGISTRY.containsKey("wom.staff")) {
            return "wom.staff";
        }
        return fallback;
    }

    /**
     * Only ids in these namespaces get a chest-based body from renderCustomCategoryBody, and only
     * the listed ids go to a thigh.
     */
    private static final Set<String> CUSTOM_BACK_NAMESPACES = Set.of("wom");
    private static final Set<String> THIGH_ITEMS = Set.of("wom:ender_blaster");

    private static boolean isThighItem(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && THIGH_ITEMS.contains(id.toString());
    }

    private static void renderCustomCategoryBody(LivingEntityPatch entitypatch, ItemStack stack, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma,
            int chestId, OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Ids outside CUSTOM_BACK_NAMESPACES get no body on this path.
        if (id == null || !CUSTOM_BACK_NAMESPACES.contains(id.m_135827_())) return;

        // wom:ender_blaster goes to the right thigh through its own thigh entry.
        if (THIGH_ITEMS.contains(id.toString()) && entitypatch.getOriginal() instanceof Player thighOwner) {
            renderDaggerAtWaist("wom.ender_blaster_thigh", stack, thighOwner, poseStack, bufferSource, light, currentPose,
                    hma.thighR);
            return;
        }

        RenderItemBase baseRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        // Renderers flagged alwaysInHand are left to the in-hand draw.
        if (baseRenderer == null || ((RenderItemBaseAccessor) baseRenderer).getAlwaysInHand()) return;

        Joint originalMainParentJoint = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
        OpenMatrix4f matrixMain;
        try {
            // 胸が使用済みなら横へずらす
            if (isChestAlreadyOccupied(entitypatch, hma)) {
                // While the main hand is parented to the chest, the shared array's chest slot
                // holds a shifted copy during the correction read. The finally block restores both
                // that slot and the parent joint.
                OpenMatrix4f shifted = new OpenMatrix4f(originalChestPose);
                shifted.translate(OVERLAP_TX, OVERLAP_TY, OVERLAP_TZ);
                currentPose[chestId] = shifted;
            }
            entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, hma.chest);
            matrixMain = new OpenMatrix4f(baseRenderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, currentPose));
        } finally {
            entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, originalMainParentJoint);
            currentPose[chestId] = originalChestPose;
        }

        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, matrixMain);
        applyItemBackNudge(poseStack, stack);
        String hitboxTag = itemHitboxTag(stack, null);
        if (hitboxTag != null) {
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), hitboxTag, poseStack);
        }
        itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
        poseStack.m_85849_();
    }

    private static boolean isMoonless(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && "wom:moonless".equals(id.toString());
    }

    private static void renderMoonless(Player player, ItemStack blade, OpenMatrix4f matrixMain, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma,
            ItemRenderer itemRenderer) {
        // The handle is always drawn at the torso, independent of the gliding blade.
        renderMoonlessHandle(poseStack, bufferSource, light, currentPose, hma, itemRenderer);

        // 浮遊量を加えた目標姿勢へ滑らかに追従させる
        OpenMatrix4f lift = new OpenMatrix4f();
        // target = lift * matrixMain * tachi_back * wom.moonless_back. The vertical float acts in
        // the parent frame of the chest matrix, while the two offsets act in the blade's local
        // frame.
        lift.translate(0.0F, moonlessFloat(), 0.0F);
        OpenMatrix4f target = new OpenMatrix4f(matrixMain);
        target.mulFront(lift);
        target.mulBack(buildOffsetMatrix("tachi_back"));
        target.mulBack(buildOffsetMatrix("wom.moonless_back"));
        // The glide eases toward the target each frame, so both the float and any change of the
        // chest pose reach the drawn blade with a lag.
        OpenMatrix4f pose = moonlessGlide(player.m_20148_(), target);

        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, pose);
        TuneableOffset own = TuneableOffset.REGISTRY.get("wom.moonless_back");
        // The scale is applied here because buildOffsetMatrix drops it.
        if (own != null && own.scale != 1.0F) {
            poseStack.m_85841_(own.scale, own.scale, own.scale);
        }
        String hitboxTag = itemHitboxTag(blade, null);
        if (hitboxTag != null) {
            SheathCollisionSystem.checkAndPlaySound(player, hitboxTag, poseStack);
        }
        itemRenderer.m_269128_(blade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_,
                poseStack, bufferSource, null, 0);
        poseStack.m_85849_();
    }

    /**
     * Per-player Moonless state keyed by UUID: the last drawn pose, its System.nanoTime stamp, the
     * phase, and when the current draw began.
     */
    private static final Map<UUID, OpenMatrix4f> MOONLESS_POSE = new HashMap<>();
    private static final Map<UUID, Long> MOONLESS_NANOS = new HashMap<>();
    private static final Map<UUID, Integer> MOONLESS_STATE = new HashMap<>();
    private static final Map<UUID, Long> MOONLESS_DRAW_START = new HashMap<>();

    /**
     * Phases: IDLE while the blade glides on the back, DRAWING while it travels to the hand, HELD
     * once it has arrived and the normal hand draw takes over.
     */
    private static final int MOONLESS_IDLE = 0;
    private static final int MOONLESS_DRAWING = 1;
    private static final int MOONLESS_HELD = 2;

    /**
     * A stamp older than 1.5 s is stale, so the pose snaps to its target instead of easing from an
     * old value.
     */
    private static final long MOONLESS_STALE_NANOS = 1_500_000_000L;

    /**
     * A draw still under way 1.5 s after it began is treated as arrived.
     */
    private static final long MOONLESS_DRAW_TIMEOUT_NANOS = 1_500_000_000L;
    /**
     * Length of one float cycle, used by moonlessFloat.
     */
    private static final float MOONLESS_FLOAT_PERIOD_SECONDS = 2.5f;

    /**
     * Every write refreshes pose, time and phase together, so the three maps stay in step for each
     * player.
     */
    private static void setMoonlessPose(UUID id, OpenMatrix4f pose, int state) {
        MOONLESS_POSE.put(id, new OpenMatrix4f(pose));
        MOONLESS_NANOS.put(id, System.nanoTime());
        MOONLESS_STATE.put(id, state);
    }

    /**
     * The glide time constant comes from the tx field of the wom.moonless_bob entry; zero or a
     * missing entry disables gliding.
     */
    private static float moonlessGlideSeconds() {
        TuneableOffset cfg = TuneableOffset.REGISTRY.get("wom.moonless_bob");
        return cfg != null ? cfg.tx : 0.0f;
    }

    // Exponential smoothing toward the target pose; null when the jump is too large to glide.
    private static OpenMatrix4f moonlessGlideStep(OpenMatrix4f current, OpenMatrix4f target, float dt, float tau) {
        Vec3f cp = current.toTranslationVector();
        Vec3f tp = target.toTranslationVector();
        float dx = tp.x - cp.x, dy = tp.y - cp.y, dz = tp.z - cp.z;
        // A squared jump above 16, meaning a distance over 4 units, returns null so that callers
        // snap to the target.
        if (dx * dx + dy * dy + dz * dz > 16.0f) return null;

        // alpha = 1 - e^(-dt/tau) keeps the easing independent of frame rate. Example: dt 0.05 s
        // and tau 0.25 s give alpha ≈ 0.18, moving 18% of the way this frame. A negative dt is
        // clamped to 0, giving alpha 0.
        float alpha = 1.0f - (float) Math.exp(-Math.max(0.0f, dt) / tau);

        // Rotation is slerped on scale-free copies and scale is interpolated separately, then both
        // are rebuilt under the interpolated translation.
        Quaternionf qc = OpenMatrix4f.toQuaternion(new OpenMatrix4f(current).removeScale());
        Quaternionf qt = OpenMatrix4f.toQuaternion(new OpenMatrix4f(target).removeScale());
        Quaternionf q = qc.slerp(qt, alpha, new Quaternionf());
        Vec3f s0 = current.toScaleVector(), s1 = target.toScaleVector();
        OpenMatrix4f rs = OpenMatrix4f.fromQuaternion(q);
        rs.scale(s0.x + (s1.x - s0.x) * alpha,
                s0.y + (s1.y - s0.y) * alpha,
                s0.z + (s1.z - s0.z) * alpha);
        OpenMatrix4f t = OpenMatrix4f.createTranslation(cp.x + dx * alpha, cp.y + dy * alpha, cp.z + dz * alpha);
        t.mulBack(rs);
        return t;
    }

    /**
     * Advances the back glide for one player, stores the returned pose with phase IDLE, and
     * returns it.
     */
    private static OpenMatrix4f moonlessGlide(UUID id, OpenMatrix4f target) {
        float tau = moonlessGlideSeconds();
        long now = System.nanoTime();
        OpenMatrix4f current = MOONLESS_POSE.get(id);
        Long last = MOONLESS_NANOS.get(id);
        // Snaps and stores the target when there is no previous pose, gliding is off, or the last
        // frame is stale.
        if (current == null || last == null || tau <= 0.0f || now - last > MOONLESS_STALE_NANOS) {
            setMoonlessPose(id, target, MOONLESS_IDLE);
            return target;
        }
        OpenMatrix4f next = moonlessGlideStep(current, target, (now - last) / 1.0E9f, tau);
        // A jump too large to glide is replaced by the target itself.
        if (next == null) next = target;
        setMoonlessPose(id, next, MOONLESS_IDLE);
        return next;
    }

    private static OpenMatrix4f moonlessHandBlade(LivingEntityPatch entitypatch, ItemStack blade, OpenMatrix4f[] poses) {
        if (!(entitypatch.getArmature() instanceof ToolHolderArmature th)) return null;
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(blade);
        if (ri == null) return null;
        // Only the per-item Tool_R correction is used, with no global fallback; any missing piece
        // returns null, and moonlessHeld then leaves the draw to the normal path.
        OpenMatrix4f corr = ((RenderItemBaseAccessor) ri).getMainhandCorrectionTransforms().get("Tool_R");
        Joint tool = th.rightToolJoint();
        if (corr == null || tool == null) return null;
        OpenMatrix4f held = new OpenMatrix4f(corr);
        held.mulFront(poses[tool.getId()]);
        return held;
    }

    /**
     * Returns true only when it drew the blade itself partway through the glide to the hand.
     */
    private static boolean moonlessHeld(ItemStack stack, LivingEntityPatch entitypatch, Player player,
                                        OpenMatrix4f[] poses, MultiBufferSource buffer, PoseStack postStack,
                                        int packedLight) {
        OpenMatrix4f held = moonlessHandBlade(entitypatch, stack, poses);
        if (held == null) return false;

        UUID id = player.m_20148_();
        float tau = moonlessGlideSeconds();
        long now = System.nanoTime();
        Integer state = MOONLESS_STATE.get(id);
        OpenMatrix4f current = MOONLESS_POSE.get(id);
        Long last = MOONLESS_NANOS.get(id);

        // No glide when it is disabled, when there is no previous state, when the blade has
        // already arrived, or when the state is stale. The phase becomes HELD and false lets the
        // caller draw normally.
        if (tau <= 0.0f || state == null || state == MOONLESS_HELD
                || current == null || last == null || now - last > MOONLESS_STALE_NANOS) {
            setMoonlessPose(id, held, MOONLESS_HELD);
            return false;
        }

        // Leaving IDLE starts the draw timer; later DRAWING frames keep the original start.
        if (state == MOONLESS_IDLE) MOONLESS_DRAW_START.put(id, now);
        OpenMatrix4f next = moonlessGlideStep(current, held, (now - last) / 1.0E9f, tau);
        Long drawStart = MOONLESS_DRAW_START.get(id);
        // A jump too large to ease, or a draw past its timeout, counts as arrived immediately.
        boolean arrived = next == null
                || (drawStart != null && now - drawStart > MOONLESS_DRAW_TIMEOUT_NANOS);
        if (!arrived) {
            Vec3f np = next.toTranslationVector(), hp = held.toTranslationVector();
            float dx = hp.x - np.x, dy = hp.y - np.y, dz = hp.z - np.z;
            Quaternionf qn = OpenMatrix4f.toQuaternion(new OpenMatrix4f(next).removeScale());
            Quaternionf qh = OpenMatrix4f.toQuaternion(new OpenMatrix4f(held).removeScale());
            // Arrival thresholds: a squared distance under 0.0004 (0.02 units) and |dot| above
            // 0.9998, which means rotations within about 2.3 degrees. The absolute value covers
            // both signs of the same quaternion.
            arrived = dx * dx + dy * dy + dz * dz < 0.0004f && Math.abs(qn.dot(qh)) > 0.9998f;
        }
        if (arrived) {
            setMoonlessPose(id, held, MOONLESS_HELD);
            return false;
        }

        // Still travelling: the blade is drawn at the eased pose, and true tells the caller the
        // draw is done.
        setMoonlessPose(id, next, MOONLESS_DRAWING);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        postStack.m_85836_();
        MathUtils.mulStack(postStack, next);
        itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight,
                OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
        // While the blade is in flight, the handle item is drawn at the right hand, but only when
        // wom:moonless_handle is registered.
        Item handle = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("wom:moonless_handle"));
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        if (handle != null && handle != Items.f_41852_ && ri != null
                && entitypatch.getArmature() instanceof HumanoidArmature ha) {
            OpenMatrix4f hCorr = ((RenderItemBaseAccessor) ri).getMainhandCorrectionTransforms().get("Tool_R");
            if (hCorr != null) {
                OpenMatrix4f hh = new OpenMatrix4f(hCorr);
                hh.mulFront(poses[ha.handR.getId()]);
                // Same fixed local nudge as the shield handle in renderShieldHandleAtWrist.
                hh.translate(-0.001f, -0.02f, -0.08f);
                postStack.m_85836_();
                MathUtils.mulStack(postStack, hh);
                itemRenderer.m_269128_(new ItemStack(handle), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                postStack.m_85849_();
            }
        }
        return true;
    }

    private static float moonlessFloat() {
        TuneableOffset bob = TuneableOffset.REGISTRY.get("wom.moonless_bob");
        float amp = bob != null ? bob.ty : 0.0f;
        // A zero amplitude or a missing entry gives no float and skips the level lookup.
        if (amp == 0.0f) return 0.0f;
        ClientLevel cl = Minecraft.m_91087_().f_91073_;
        if (cl == null) return 0.0f;
        // Time is the sum of the two Minecraft time values divided by 20. Example: amplitude 0.1
        // at 1.25 s gives 0.1 * cos(π) = -0.1, the bottom of the 2.5 s cycle.
        double seconds = (cl.m_46467_() + Minecraft.m_91087_().m_91296_()) / 20.0;
        return (float) (amp * Math.cos(2.0 * Math.PI * seconds / MOONLESS_FLOAT_PERIOD_SECONDS));
    }

    private static void renderShieldHandleAtWrist(ItemStack shieldStack, RenderItemBase shieldRenderer,
                                                  OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                                  PoseStack postStack, MultiBufferSource buffer,
                                                  int packedLight, ItemRenderer itemRenderer) {
        ResourceLocation shieldId = ForgeRegistries.ITEMS.getKey(shieldStack.m_41720_());
        if (shieldId == null || !"wom".equals(shieldId.m_135827_())) return;
        Item handle = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(shieldId.m_135827_(), shieldId.m_135815_() + "_handle"));
        // Only wom shields with a registered <path>_handle item get a handle.
        if (handle == null || handle == Items.f_41852_) return;

        OpenMatrix4f hCorr = ((RenderItemBaseAccessor) shieldRenderer).getMainhandCorrectionTransforms().get("Tool_R");
        if (hCorr == null) return;
        OpenMatrix4f m = new OpenMatrix4f(hCorr);
        // The Tool_R correction is combined with the left hand pose, then the fixed nudge and the
        // per-shield <ns>.<path>_handle offset are applied.
        m.mulFront(poses[humanoidArmature.handL.getId()]);
        m.translate(-0.001f, -0.02f, -0.08f);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, m);
        applyOffset(postStack, TuneableOffset.REGISTRY.get(
                shieldId.m_135827_() + "." + shieldId.m_135815_() + "_handle"), false);
        itemRenderer.m_269128_(new ItemStack(handle), ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
    }

    private static void renderMoonlessHandle(PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                             OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                             ItemRenderer itemRenderer) {
        Item handle = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("wom:moonless_handle"));
        if (handle == null || handle == Items.f_41852_) return;

        TuneableOffset ho = TuneableOffset.REGISTRY.get("wom.moonless_handle");
        float tx = ho != null ? ho.tx : 0.0f, ty = ho != null ? ho.ty : 0.0f, tz = ho != null ? ho.tz : 0.0f;
        float rotX = ho != null ? ho.rotX : 0.0f, rotY = ho != null ? ho.rotY : 0.0f, rotZ = ho != null ? ho.rotZ : 0.0f;

        // The handle entry's translation is folded into the torso pose, and its rotations follow.
        OpenMatrix4f haftPose = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
        haftPose.translate(tx, ty, tz);
        postStack.m_85836_();
        MathUtils.mulStack(postStack, haftPose);
        postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
        postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
        postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
        itemRenderer.m_269128_(new ItemStack(handle), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
    }

    private static boolean isResurrectionBlade(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Exactly three cdmoveset paths count: katana, phantom_katana and yamato.
        return rl != null && "cdmoveset".equals(rl.m_135827_())
                && (rl.m_135815_().equals("katana") || rl.m_135815_().equals("phantom_katana")
                    || rl.m_135815_().equals("yamato"));
    }

    private static void renderResurrectionBlade(LivingEntityPatch entitypatch, Player player, ItemStack blade,
                                                PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                                OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                                ItemRenderer itemRenderer) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(blade.m_41720_());
        if (rl == null) return;
        String type = rl.m_135815_();
        String offsetKey = "cdmoveset." + type;
        // yamato always sits at the waist and is turned 180 degrees about the vertical axis; the
        // other two follow the uchigatana waist flag.
        boolean atWaist = type.equals("yamato") || Config.sheatheUchigatanaAtWaist;
        boolean yawTurn = type.equals("yamato");

        postStack.m_85836_();

        if (atWaist) {
            TuneableOffset base = TuneableOffset.REGISTRY.get("uchigatana");
            OpenMatrix4f torso = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            if (base != null) torso.translate(base.tx, base.ty, base.tz);
            if (yawTurn) torso = turnAboutVertical(torso);
            MathUtils.mulStack(postStack, torso);
            if (base != null) {
                postStack.m_252781_(Axis.f_252529_.m_252977_(base.rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(base.rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(base.rotZ));
            }
            // The cdmoveset.<type>_waist or _back nudge matches the chosen placement.
            applyOffset(postStack, TuneableOffset.REGISTRY.get(offsetKey + "_waist"), false);
        } else {
            RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(blade);
            if (ri == null) { postStack.m_85849_(); return; }
            OpenMatrix4f chest = resolveChestCorrectionViaMainHand(ri, entitypatch, humanoidArmature, poses);
            if (yawTurn) chest = turnAboutVertical(chest);
            MathUtils.mulStack(postStack, chest);
            applyOffset(postStack, TuneableOffset.REGISTRY.get(offsetKey + "_back"), false);
        }

        // yamato is drawn as a fresh stack of its item with no separate sheath. The other two draw
        // the blade stack and then the cdmoveset:<type>_sheath item, when that item is
        // sheath-allowed and registered.
        if (type.equals("yamato")) {
            SheathCollisionSystem.checkAndPlaySound(player, offsetKey, postStack);
            itemRenderer.m_269128_(new ItemStack(blade.m_41720_()), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        } else {
            itemRenderer.m_269128_(blade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);

            Item sheath = SheathAllowlist.isSheathAllowed(blade)
                    ? ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("cdmoveset:" + type + "_sheath"))
                    : null;
            if (sheath != null && sheath != Items.f_41852_) {
                // The sheath nests on the blade's pose: its own offset, then a drop of 0.5 for
                // phantom_katana or 0.43 otherwise along local Y, then a half turn about Z.
                float sheathDrop = type.equals("phantom_katana") ? 0.5f : 0.43f;
                postStack.m_85836_();
                applyOffset(postStack, TuneableOffset.REGISTRY.get(offsetKey + "_sheath"), false);
                postStack.m_252880_(0, sheathDrop, 0);
                postStack.m_252781_(Axis.f_252403_.m_252977_(180));
                SheathCollisionSystem.checkAndPlaySound(player, offsetKey + "_sheath", postStack);
                itemRenderer.m_269128_(new ItemStack(sheath), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                postStack.m_85849_();
            }
        }
        postStack.m_85849_();
    }

    /**
     * T(p) * R_y(180) * T(-p) keeps the matrix's translation fixed and turns its orientation: the
     * point p stays at p, while p + (1, 0, 0) goes to p - (1, 0, 0).
     */
    private static OpenMatrix4f turnAboutVertical(OpenMatrix4f matrix) {
        Vec3f p = matrix.toTranslationVector();
        OpenMatrix4f turn = new OpenMatrix4f();
        turn.translate(p.x, p.y, p.z);
        turn.rotateDeg(180.0f, Vec3f.Y_AXIS);
        turn.translate(-p.x, -p.y, -p.z);
        return new OpenMatrix4f(matrix).mulFront(turn);
    }

    private static Item detachedSheathItem(ItemStack blade, DetachedSheathSpec spec, boolean atWaist) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(blade.m_41720_());
        // Only cdmoveset:great_tachi has its own sheath pair; every other blade takes the spec's
        // back or waist item.
        if (rl != null && "cdmoveset:great_tachi".equals(rl.toString())) {
            return atWaist ? Epic_fight_sheathing_master.GREAT_TACHI_SHEATH_WITH_STRING.get()
                           : Epic_fight_sheathing_master.GREAT_TACHI_SHEATH.get();
        }
        return atWaist ? spec.waistSheathItem().get() : spec.backSheathItem().get();
    }

    /**
     * True when a <key>_all entry exists for the stack's nudge key.
     */
    private static boolean hasCommonNudge(ItemStack stack) {
        String base = itemNudgeKey(stack);
        return base != null && TuneableOffset.REGISTRY.get(base + "_all") != null;
    }

    private static void applyCommonNudge(PoseStack postStack, ItemStack stack) {
        String base = itemNudgeKey(stack);
        if (base == null) return;
        applyOffset(postStack, TuneableOffset.REGISTRY.get(base + "_all"), false);
    }

    /**
     * Result = bone * nudge * inverse(bone) * matrix. The _all nudge is expressed in the bone's
     * frame and moved into model space, so it shifts the item the same way whatever correction
     * built the matrix. With no entry, the input matrix is returned as it is.
     */
    private static OpenMatrix4f withCommonBoneNudge(OpenMatrix4f matrix, OpenMatrix4f bonePose, ItemStack stack) {
        if (matrix == null || !hasCommonNudge(stack)) return matrix;
        OpenMatrix4f nudge = buildOffsetMatrix(itemNudgeKey(stack) + "_all");
        OpenMatrix4f invBone = new OpenMatrix4f(bonePose);
        invBone.invert();
        OpenMatrix4f inBone = new OpenMatrix4f(bonePose);
        inBone.mulBack(nudge);
        inBone.mulBack(invBone);
        return new OpenMatrix4f(matrix).mulFront(inBone);
    }

    private static void applyBodyModelNudge(PoseStack postStack, ItemStack stack) {
        String base = itemNudgeKey(stack);
        if (base == null) return;
        applyOffset(postStack, TuneableOffset.REGISTRY.get(base + "_model"), false);
    }

    /**
     * cdmoveset great_tachi or s_*_tachi; these take the off-hand tachi body and sheath paths.
     */
    private static boolean isOffhandMirrorTachi(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (rl == null || !"cdmoveset".equals(rl.m_135827_())) return false;
        String p = rl.m_135815_();
        return p.equals("great_tachi") || (p.startsWith("s_") && p.endsWith("_tachi"));
    }

    private static void renderOffhandDetachedSheath(LivingEntityPatch entitypatch, Player player, PoseStack postStack,
                                                    MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses,
                                                    HumanoidArmature humanoidArmature, ItemRenderer itemRenderer) {
        ItemStack off = player.m_21206_();
        // Requires a sheath-allowed cdmoveset tachi of TACHI category in the off hand.
        if (off.m_41619_() || !isOffhandMirrorTachi(off) || !SheathAllowlist.isSheathAllowed(off)) return;
        if (weaponCategoryOf(off) != CapabilityItem.WeaponCategories.TACHI) return;
        DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(CapabilityItem.WeaponCategories.TACHI);
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(off);
        if (spec == null || ri == null) return;
        boolean atWaist = useWaistConfig(off, CapabilityItem.WeaponCategories.TACHI);
        try {
            // instanceSlot is 41 for this sheath's collision check and goes back to 0 afterwards,
            // even on failure.
            SheathCollisionSystem.instanceSlot = 41;
            renderDetachedSheathAtMode(off, CapabilityItem.WeaponCategories.TACHI, spec, ri, entitypatch,
                    postStack, buffer, packedLight, poses, humanoidArmature, itemRenderer, atWaist);
        } finally {
            SheathCollisionSystem.instanceSlot = 0;
        }
    }

	/**
	 * Pickaxes, hoes and shovels are drawn on the body even when their renderer is flagged
	 * alwaysInHand, reading the chest correction straight from the tables.
	 */
	private static final Set<WeaponCategories> FORCE_SHEATH_CATEGORIES = Set.of(
			WeaponCategories.PICKAXE, WeaponCategories.HOE, WeaponCategories.SHOVEL);
	/**
	 * Categories that get Epic Fight's uchigatana sheath beside the idle body, provided the stack
	 * is sheath-allowed.
	 */
	private static final Set<WeaponCategories> NATIVE_SHEATH_CATEGORIES = Set.of(WeaponCategories.UCHIGATANA);



	private static void renderOffhandTachiBody(LivingEntityPatch entitypatch, ItemStack stack,
											   PoseStack postStack, MultiBufferSource buffer, int packedLight,
											   OpenMatrix4f[] poses, HumanoidArmature ha, ItemRenderer itemRenderer) {
		WeaponCategories category = WeaponCategories.TACHI;
		DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(category);
		RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
		if (spec == null || ib == null) return;
		// Placement follows the stack's own waist setting, with no competitor flip.
		boolean atWaist = useWaistConfig(stack, category);
		postStack.m_85836_();
		if (atWaist) {
			TuneableOffset off = TuneableOffset.REGISTRY.get(resolveWaistOffsetKey(stack, category, spec, entitypatch, ha));
			OpenMatrix4f torso = new OpenMatrix4f(poses[ha.torso.getId()]);
			if (off != null) torso.translate(off.tx, off.ty, off.tz);
			MathUtils.mulStack(postStack, torso);
			if (off != null) {
				postStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
				postStack.m_252781_(Axis.f_252436_.m_252977_(off.rotY));
				postStack.m_252781_(Axis.f_252403_.m_252977_(off.rotZ));
			}
			applyCommonNudge(postStack, stack);
		} else {
			// Back mode: the main-hand chest correction with the chest-space _all nudge, then
			// tachi_back and the item's _back nudge. The _model nudge comes last in both modes.
			OpenMatrix4f matrixMain = resolveChestCorrectionViaMainHand(ib, entitypatch, ha, poses);
			matrixMain = withCommonBoneNudge(matrixMain, poses[ha.chest.getId()], stack);
			MathUtils.mulStack(postStack, matrixMain);
			TuneableOffset backOff = TuneableOffset.REGISTRY.get("tachi_back");
			applyOffset(postStack, backOff, false);
			applyItemBackNudge(postStack, stack);
		}
		applyBodyModelNudge(postStack, stack);
		itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
		postStack.m_85849_();
	}

	private static boolean isSatsujin(ItemStack stack) {
		if (stack.m_41619_()) return false;
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && "wom:satsujin".equals(id.toString());
	}

	private static void renderSatsujin(LivingEntityPatch entitypatch, Player player, ItemStack satsujinBlade,
									   PoseStack postStack, MultiBufferSource buffer, int packedLight,
									   OpenMatrix4f[] poses, HumanoidArmature ha, ItemRenderer itemRenderer) {
		// Placement follows only Config.womSatsujinAtWaist, not the uchigatana flag.
		boolean suWaist = Config.womSatsujinAtWaist;
		postStack.m_85836_();
		if (suWaist) {
			TuneableOffset base = TuneableOffset.REGISTRY.get("uchigatana");
			OpenMatrix4f torso = new OpenMatrix4f(poses[ha.torso.getId()]);
			if (base != null) torso.translate(base.tx, base.ty, base.tz);
			MathUtils.mulStack(postStack, torso);
			if (base != null) {
				postStack.m_252781_(Axis.f_252529_.m_252977_(base.rotX));
				postStack.m_252781_(Axis.f_252436_.m_252977_(base.rotY));
				postStack.m_252781_(Axis.f_252403_.m_252977_(base.rotZ));
			}
			TuneableOffset wOff = TuneableOffset.REGISTRY.get("wom.satsujin_waist");
			applyOffset(postStack, wOff, false);
		} else {
			RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(satsujinBlade);
			if (ib == null) { postStack.m_85849_(); return; }
			OpenMatrix4f matrixBack = resolveChestCorrectionViaMainHand(ib, entitypatch, ha, poses);
			MathUtils.mulStack(postStack, matrixBack);
			applyItemBackNudge(postStack, satsujinBlade);
		}
		itemRenderer.m_269128_(satsujinBlade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
		Item sheathItem = SheathAllowlist.isSheathAllowed(satsujinBlade)
				? ForgeRegistries.ITEMS.getValue(
				ResourceLocation.m_135820_("wom:satsujin_sheath")) : null;
		if (sheathItem != null && sheathItem != Items.f_41852_) {
			postStack.m_85836_();
			TuneableOffset sOff = TuneableOffset.REGISTRY.get("wom.satsujin_sheath");
			applyOffset(postStack, sOff, false);
			// The sheath nests on the blade's pose: the wom.satsujin_sheath offset, a fixed local
			// shift, then a half turn about Z before the draw.
			postStack.m_252880_(-0.015F, 0.1F, 0.0F);
			postStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
			SheathCollisionSystem.checkAndPlaySound(player, "wom.satsujin_sheath", postStack);
			itemRenderer.m_269128_(new ItemStack(sheathItem), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
					packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			postStack.m_85849_();
		}
		postStack.m_85849_();
	}

	/**
	 * Dispatch order for one idle stack: skipped categories (FIST may still use the mesh
	 * renderer), the mesh renderer, daggers, cdmoveset blades, satsujin, swords, longswords, a
	 * waist greatsword, then the generic waist or chest path.
	 */
	private static void renderIdleWeaponBody(LivingEntityPatch entitypatch, Player player, ItemStack stack,
											 WeaponCategories category, boolean isOffhand,
											 PoseStack postStack, MultiBufferSource buffer, int packedLight,
											 OpenMatrix4f[] poses, HumanoidArmature ha, int chestId,
											 OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
		if (SKIP_CATEGORIES.contains(category)) {
			if (category == WeaponCategories.FIST) {
				MeshWeaponIdleRenderer.tryRender(stack, player, postStack, buffer, packedLight,
						poses, ha, originalChestPose, () -> computeEfCarryCorrection(ha), false, false);
			}
			return;
		}

		// isOffhand passes the left-side rank on to the mesh renderer.
		if (MeshWeaponIdleRenderer.tryRender(stack, player, postStack, buffer, packedLight,
				poses, ha, originalChestPose, () -> computeEfCarryCorrection(ha), isOffhand, false)) {
			return;
		}

		if (category == WeaponCategories.DAGGER) {
			if (isOffhand) {
				renderDaggerAtWaist("dagger_offhand", stack, player, postStack, buffer, packedLight, poses, ha.thighL);
			} else {
				renderDaggerAtWaist("dagger", stack, player, postStack, buffer, packedLight, poses, ha.thighR);
			}
			return;
		}
		if (isResurrectionBlade(stack)) {
			renderResurrectionBlade(entitypatch, player, stack, postStack, buffer, packedLight, poses, ha, itemRenderer);
			return;
		}
		if (isSatsujin(stack)) {
			renderSatsujin(entitypatch, player, stack, postStack, buffer, packedLight, poses, ha, itemRenderer);
			return;
		}
		if (category == WeaponCategories.SWORD) {
			boolean swAtWaist = swordAtWaist(stack);
			OpenMatrix4f baseMatrix;
			if (swAtWaist) {
				baseMatrix = new OpenMatrix4f(poses[ha.torso.getId()]);
			} else {
				RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
				if (ib == null) return;
				baseMatrix = isOffhand ? resolveChestCorrectionViaOffHand(ib, entitypatch, ha, poses) : resolveChestCorrectionViaMainHand(ib, entitypatch, ha, poses);
			}
			String swKey = isOffhand ? (swAtWaist ? "sword_offhand" : "sword_offhand_back") : (swAtWaist ? "sword" : "sword_back");
			renderSwordBody(swKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, player, itemHitboxTag(stack, null));
			return;
		}
		if (category == WeaponCategories.LONGSWORD) {
			boolean lsAtWaist = longswordAtWaist(stack);
			OpenMatrix4f baseMatrix;
			if (lsAtWaist) {
				baseMatrix = new OpenMatrix4f(poses[ha.torso.getId()]);
			} else {
				RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
				if (ib == null) return;
				baseMatrix = isOffhand ? resolveChestCorrectionViaOffHand(ib, entitypatch, ha, poses) : resolveChestCorrectionViaMainHand(ib, entitypatch, ha, poses);
			}
			String lsKey = isOffhand ? (lsAtWaist ? "longsword_offhand" : "longsword_offhand_back") : (lsAtWaist ? "longsword" : "longsword_back");
			renderSwordBody(lsKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, player, itemHitboxTag(stack, null));
			return;
		}
		if (category == WeaponCategories.GREATSWORD) {
			if (Config.sheatheGreatswordAtWaist) {
				OpenMatrix4f baseMatrix = new OpenMatrix4f(poses[ha.torso.getId()]);
				renderSwordBody("greatsword_waist", stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, player, "greatsword");
				return;
			}
		}

		RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
		if (ib == null) return;
		boolean forceOverride = FORCE_SHEATH_CATEGORIES.contains(category);
		// Renderers flagged alwaysInHand are skipped unless the category is one of the forced
		// ones.
		if (((RenderItemBaseAccessor) ib).getAlwaysInHand() && !forceOverride) return;
		Item item = stack.m_41720_();
		boolean isUchi = item instanceof UchigatanaItem;
		boolean isTachi = category == WeaponCategories.TACHI;
		// Uchigatanas and non-back-only tachis are the sheathed blades that may go to the waist.
		boolean isSheathedSword = isUchi || (isTachi && !isBackOnlyItem(stack));
		boolean hasNativeSheath = NATIVE_SHEATH_CATEGORIES.contains(category) && SheathAllowlist.isSheathAllowed(stack);

		// Waist path for sheathed blades: uchigatanas use their own flag and offset, while tachis
		// use useWaistConfig and resolveWaistOffsetKey. The native sheath follows through the
		// cached katana relative transform.
		if (isSheathedSword && (isUchi ? Config.sheatheUchigatanaAtWaist : useWaistConfig(stack, category))) {
			if (hasNativeSheath) ensureKatanaSheathOffsetCached(ib, entitypatch, ha, poses);
			// For a non-uchigatana, only TACHI reaches this line, and TACHI is the spec map's one
			// key, so the spec passed here is present.
			String soKey = isUchi ? "uchigatana" : resolveWaistOffsetKey(stack, category, DETACHED_SHEATH_SPECS.get(category), entitypatch, ha);
			TuneableOffset off = TuneableOffset.REGISTRY.get(soKey);
			float otx = off != null ? off.tx : 0.0F, oty = off != null ? off.ty : 0.0F, otz = off != null ? off.tz : 0.0F;
			float orx = off != null ? off.rotX : 0.0F, ory = off != null ? off.rotY : 0.0F, orz = off != null ? off.rotZ : 0.0F;
			int tid = ha.torso.getId();
			OpenMatrix4f torsoMat = new OpenMatrix4f(poses[tid]);
			torsoMat.translate(otx, oty, otz);
			postStack.m_85836_();
			MathUtils.mulStack(postStack, torsoMat);
			postStack.m_252781_(Axis.f_252529_.m_252977_(orx));
			postStack.m_252781_(Axis.f_252436_.m_252977_(ory));
			postStack.m_252781_(Axis.f_252403_.m_252977_(orz));
			applyCommonNudge(postStack, stack);
			applyBodyModelNudge(postStack, stack);
			itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			if (hasNativeSheath) {
				ItemStack sheathStack = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());
				postStack.m_85836_();
				MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
				SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", postStack);
				itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
				postStack.m_85849_();
			}
			postStack.m_85849_();
			return;
		}

		// Detached-sheath categories and uchigatanas keep the true chest pose. Other bodies read
		// their correction from the shifted chest while the main hand is parented to the chest.
		if (isChestAlreadyOccupied(entitypatch, ha) && !DETACHED_SHEATH_SPECS.containsKey(category) && !isUchi) {
			OpenMatrix4f m = new OpenMatrix4f(originalChestPose);
			m.translate(OVERLAP_TX, OVERLAP_TY, OVERLAP_TZ);
			poses[chestId] = m;
		}
		OpenMatrix4f matrixMain, matrixOff = null;
		// Forced categories read the chest correction from the per-item or global table and
		// combine it with poses[chestId], which may still be the shifted copy at this point.
		if (forceOverride) {
			RenderItemBaseAccessor accessor = (RenderItemBaseAccessor) ib;
			String chestName = ha.chest.getName();
			Map<String, OpenMatrix4f> pi = accessor.getMainhandCorrectionTransforms();
			Map<String, OpenMatrix4f> gl = RenderItemBaseAccessor.getGlobalMainhandItemTransforms();
			OpenMatrix4f rot = pi.getOrDefault(chestName, gl.get(chestName));
			matrixMain = new OpenMatrix4f(rot);
			matrixMain.mulFront(poses[chestId]);
		} else {
			Joint saved = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
			entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, ha.chest);
			matrixMain = new OpenMatrix4f(ib.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));
			entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, saved);
		}
		// The native sheath's off-hand correction is read before the chest pose is restored, so it
		// sees the same shift as the body.
		if (hasNativeSheath) {
			Joint saved = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
			entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, ha.chest);
			matrixOff = new OpenMatrix4f(ib.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
			entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, saved);
		}
		// Restored before any nudge or draw, so later code and later frames see the real chest
		// pose.
		poses[chestId] = originalChestPose;
		// The _all nudge uses the unshifted chest pose as its bone frame.
		matrixMain = withCommonBoneNudge(matrixMain, originalChestPose, stack);
		// Moonless takes its own gliding draw and skips everything below.
		if (isMoonless(stack)) {
			renderMoonless(player, stack, matrixMain, postStack, buffer, packedLight, poses, ha, itemRenderer);
			return;
		}
		postStack.m_85836_();
		MathUtils.mulStack(postStack, matrixMain);
		if (isTachi) {
			TuneableOffset backOff = TuneableOffset.REGISTRY.get("tachi_back");
			if (backOff != null) {
				postStack.m_252880_(backOff.tx, backOff.ty, backOff.tz);
				postStack.m_252781_(Axis.f_252529_.m_252977_(backOff.rotX));
				postStack.m_252781_(Axis.f_252436_.m_252977_(backOff.rotY));
				postStack.m_252781_(Axis.f_252403_.m_252977_(backOff.rotZ));
			}
		}
		if (category == WeaponCategories.GREATSWORD) {
			TuneableOffset gsOff = TuneableOffset.REGISTRY.get("greatsword");
			if (gsOff != null) {
				postStack.m_252880_(gsOff.tx, gsOff.ty, gsOff.tz);
				postStack.m_252781_(Axis.f_252529_.m_252977_(gsOff.rotX));
				postStack.m_252781_(Axis.f_252436_.m_252977_(gsOff.rotY));
				postStack.m_252781_(Axis.f_252403_.m_252977_(gsOff.rotZ));
			}
		}
		applyItemBackNudge(postStack, stack);
		// Greatswords and spears fall back to a shared hitbox tag; other categories play a sound
		// only when they have a tag of their own.
		if (category == WeaponCategories.GREATSWORD)
			SheathCollisionSystem.checkAndPlaySound(player, itemHitboxTag(stack, "greatsword"), postStack);
		else if (category == WeaponCategories.SPEAR)
			SheathCollisionSystem.checkAndPlaySound(player, itemHitboxTag(stack, "spear"), postStack);
		else {
			String ownTag = itemHitboxTag(stack, null);
			if (ownTag != null) SheathCollisionSystem.checkAndPlaySound(player, ownTag, postStack);
		}
		// The greatsword model fix comes after the collision check, so the hitbox uses the pose
		// from before the re-orientation.
		if (isResurrectionGreatsword(stack)) applyResurrectionGreatswordModelFix(postStack);
		applyBodyModelNudge(postStack, stack);
		itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
		postStack.m_85849_();
		// The native sheath is drawn after the body's pose is popped, directly from the
		// chest-parented off-hand correction.
		if (hasNativeSheath) {
			ItemStack sheathStack = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());
			postStack.m_85836_();
			MathUtils.mulStack(postStack, matrixOff);
			SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", postStack);
			itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			postStack.m_85849_();
		}
	}
}
