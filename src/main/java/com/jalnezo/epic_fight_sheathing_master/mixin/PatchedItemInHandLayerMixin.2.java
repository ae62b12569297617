package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.SheathHitboxProfile;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;
import yesman.epicfight.world.item.UchigatanaItem;

/**
 * Mixin that targets EpicFight's PatchedItemInHandLayer at TAIL priority 500.
 *
 * Renders handheld weapons, sheathed vanilla items, back-sheathed weapons, shield, and off-hand.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

    /** Offset keys and sheath items used for a detached-sheath weapon category. */
    private record DetachedSheathSpec(String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey,
            RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem) {}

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
        // Both original parent joints are read before either is changed, so the restore below puts
        // back exactly what callers had, not a chest joint set a moment earlier.
        Joint savedOff  = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);

        // Main-hand correction with the chest as parent
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
        OpenMatrix4f matMain = new OpenMatrix4f(
            renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));

        // Sheath (off-hand) correction with the chest as parent
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
        OpenMatrix4f matOff = new OpenMatrix4f(
            renderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));

        // Restore
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, savedMain);
        // The joints must be restored before returning; other code, including EpicFight's own hand
        // rendering, reads these parent joints, and a chest-parented hand left behind would draw
        // the held item at the chest.
        entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOff);

        // Apply optional TuneableOffset nudges so they persist with the cached relative transform
        if (sheathOffsetKey != null) {
            TuneableOffset sheathOff = TuneableOffset.REGISTRY.get(sheathOffsetKey);
            // A missing registry entry leaves every nudge at zero, so the sheath sits exactly at
            // the plain off-hand correction.
            float sTx = sheathOff != null ? sheathOff.tx : 0.0F;
            float sTy = sheathOff != null ? sheathOff.ty : 0.0F;
            float sTz = sheathOff != null ? sheathOff.tz : 0.0F;
            float sRotX = sheathOff != null ? sheathOff.rotX : 0.0F;
            float sRotY = sheathOff != null ? sheathOff.rotY : 0.0F;
            float sRotZ = sheathOff != null ? sheathOff.rotZ : 0.0F;
            // The nudge goes onto matOff before the relative transform is built, so it is baked
            // into the cached matrix. Changing the registry entry afterwards has no effect until
            // the cache entry is computed again.
            matOff.translate(sTx, sTy, sTz);
            // The rotations go X, then Y, then Z after the translation. Reordering them changes
            // the result whenever more than one angle is non-zero.
            matOff.rotateDeg(sRotX, Vec3f.X_AXIS);
            matOff.rotateDeg(sRotY, Vec3f.Y_AXIS);
            matOff.rotateDeg(sRotZ, Vec3f.Z_AXIS);
        }

        // Relative transform: inverse(main) * off
        OpenMatrix4f relative = new OpenMatrix4f(matMain);
        // Inverting main and multiplying by off gives a matrix R with main · R = off. Applying R
        // to a later frame's main-hand transform therefore lands on the sheath without recomputing
        // the off-hand correction.
        relative.invert();
        relative.mulBack(matOff);

        return relative;
    }

    /** Caches the katana sheath relative offset once. */
    private static void ensureKatanaSheathOffsetCached(RenderItemBase renderer,
            LivingEntityPatch entitypatch, HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        // The cache is filled once and nothing here resets it. The first katana seen sets the
        // offset for every later katana and every player.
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
        OpenMatrix4f cached = detachedSheathRelativeOffsets.get(category);
        if (cached == null) {
            // The detached cache uses the spec's sheathWaistOffsetKey; sheathOffsetKey and
            // waistOffsetKey play no part in this matrix.
            cached = computeSheathRelativeOffset(renderer, entitypatch, humanoidArmature, poses, spec.sheathWaistOffsetKey());
            // A category is cached only after a non-null renderer produced an offset. Until then,
            // the hotbar scan below tries it again every frame.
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
        // Only players with a humanoid armature are handled; the chest, torso and thighL joints
        // used below come from that armature.
        if (!(entityliving instanceof Player player)) return;
        if (!(entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature)) return;

        // --- Resolve and cache katana sheath offset from the first katana in the hotbar ---
        if (katanaSheathRelativeOffset == null) {
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!(stack.m_41720_() instanceof UchigatanaItem)) continue;
                RenderItemBase katanaRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
                if (katanaRenderer != null) {
                    ensureKatanaSheathOffsetCached(katanaRenderer, entitypatch, humanoidArmature, poses);
                }
                // Only the first katana in the hotbar is tried. If it has no renderer, the loop
                // stops anyway, so the cache stays empty and the scan repeats next frame.
                break;
            }
        }

        // --- Resolve and cache per-category offsets for detached sheath weapons from the hotbar ---
        for (Map.Entry<CapabilityItem.WeaponCategories, DetachedSheathSpec> entry : DETACHED_SHEATH_SPECS.entrySet()) {
            CapabilityItem.WeaponCategories detachedCategory = entry.getKey();
            // Categories that already have an offset are skipped, so the hotbar is scanned only
            // for ones still missing.
            if (detachedSheathRelativeOffsets.containsKey(detachedCategory)) continue;
            for (int i = 0; i < 9; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                WeaponCategory rawSlotCategory = weaponCategoryOf(stack);
                if (rawSlotCategory != detachedCategory) continue;
                RenderItemBase detachedRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
                if (detachedRenderer != null) {
                    ensureDetachedSheathOffsetCached(detachedCategory, entry.getValue(), detachedRenderer, entitypatch, humanoidArmature, poses);
                }
                // As with the katana, only the first hotbar stack of the category is tried per
                // frame.
                break;
            }
        }

        // --- Render handheld weapon + sheathed/back-sheathed variants ---
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();

        // --- Base transforms for slot-0 weapon, relative to the chest pose ---
        int chestId = humanoidArmature.chest.getId();
        // This is the array element itself, shared with the rod and mesh-weapon paths below; those
        // paths read it and do not change it.
        OpenMatrix4f originalChestPose = poses[chestId];

        renderSlot0Weapon(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, chestId, originalChestPose, itemRenderer);

        // --- Worn gloves ---
        if (Config.fistGlovesWorn) {
            renderWornGloves(entitypatch, player, postStack, buffer, packedLight, poses, partialTicks);
        }

        // --- Detached sheaths for held weapons ---
        renderHeldDetachedSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        // The off-hand detached sheath is drawn after the held one and before the katana
        // dual-wield sheath; all three run every frame no matter what the others drew.
        renderOffhandDetachedSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        renderHeldKatanaDualWieldSheath(entitypatch, player, postStack, buffer, packedLight, poses,
                humanoidArmature, itemRenderer);

        // If a fishing rod is NOT in main hand, render the first allowed hotbar rod relative to the chest
        if (!(player.m_21205_().m_41720_() instanceof FishingRodItem)) {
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
                    // A per-item entry for the chest joint wins over the global map's entry for
                    // the same name.
                    OpenMatrix4f correction = perItemMap.getOrDefault(chestName, globalMap.get(chestName));

                    OpenMatrix4f rodMatrix = new OpenMatrix4f(correction);
                    // The chest pose is combined in front of the chest correction, giving the
                    // rod's base transform in model space for this frame.
                    rodMatrix.mulFront(originalChestPose);

                    // ps is another name for postStack, not a copy, so each call on 248 must be
                    // matched by the one on 255 before the stack is used again.
                    PoseStack ps = postStack;
                    ps.m_85836_();
                    MathUtils.mulStack(ps, rodMatrix);
                    // A fixed offset and a 130-degree turn place the rod on the body; unlike the
                    // bow, these are not tuneable.
                    ps.m_252880_(-0.1F, 0.6F, -0.2F);
                    ps.m_252781_(Axis.f_252529_.m_252977_(130.0F));
                    RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                            player, rodStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                            false, ps, buffer, packedLight);
                    ps.m_85849_();
                }
            }
        }

        // --- Sheath bows and crossbows from the non-selected hotbar slots ---
        int selectedSlot = player.m_150109_().f_35977_;
        for (int i = 0; i < 9; i++) {
            // The selected slot is the held item, which is drawn by the hand path, so it is never
            // drawn again here.
            if (i == selectedSlot) continue;
            ItemStack bStack = player.m_150109_().m_8020_(i);
            boolean isBow = bStack.m_41720_() instanceof BowItem;
            boolean isCrossbow = bStack.m_41720_() instanceof CrossbowItem;
            if (!isBow && !isCrossbow) continue;
            if (!SheathAllowlist.isAllowed(bStack)) continue;

            // --- Bow sheathes on the torso when enabled ---
            // Other ranged weapons continue through the OFF_HAND rendering path below.
            if (isBow && Config.sheatheBowAtWaist) {
                // A missing "bow" entry gives a zero offset, which leaves the bow at the bare
                // torso pose.
                TuneableOffset off = TuneableOffset.REGISTRY.get("bow");
                float tx = off != null ? off.tx : 0.0F;
                float ty = off != null ? off.ty : 0.0F;
                float tz = off != null ? off.tz : 0.0F;
                float rotX = off != null ? off.rotX : 0.0F;
                float rotY = off != null ? off.rotY : 0.0F;
                float rotZ = off != null ? off.rotZ : 0.0F;
                OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
                torsoMatrix.translate(tx, ty, tz);
                PoseStack ps = postStack;
                ps.m_85836_();
                MathUtils.mulStack(ps, torsoMatrix);
                ps.m_252781_(Axis.f_252529_.m_252977_(rotX));
                ps.m_252781_(Axis.f_252436_.m_252977_(rotY));
                ps.m_252781_(Axis.f_252403_.m_252977_(rotZ));
                RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                        player, bStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false, ps, buffer, packedLight);
                ps.m_85849_();
                // The continue keeps a waist-drawn bow from being drawn a second time through the
                // OFF_HAND path below.
                continue;
            }

            // Bow-at-waist disabled, or any non-bow ranged weapon: use the chest-parented OFF_HAND correction.
            RenderItemBase rangedRenderer = ClientEngine.getInstance().renderEngine
                    .getItemRenderer(bStack);
            if (rangedRenderer != null) {
                Joint savedOffJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
                // The off-hand joint is set to the chest only for the length of one
                // getCorrectionMatrix call and restored at once, as in
                // computeSheathRelativeOffset.
                entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
                OpenMatrix4f rangedMatrix = new OpenMatrix4f(
                        rangedRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
                entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOffJoint);
                PoseStack ps = postStack;
                ps.m_85836_();
                MathUtils.mulStack(ps, rangedMatrix);
                RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                        player, bStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        false, ps, buffer, packedLight);
                ps.m_85849_();
            }
        }

        // --- Render vanilla shields from the non-selected hotbar slots, unless a shield is in the off hand ---
        boolean shieldInOffHand = player.m_21206_().m_41720_() instanceof ShieldItem;
        for (int i = 0; i < 9; i++) {
            if (i == selectedSlot) continue;
            // A shield in the off hand turns off every hotbar shield. Otherwise each allowed
            // shield in a non-selected slot is drawn.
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

            PoseStack ps = postStack;
            ps.m_85836_();
            MathUtils.mulStack(ps, shieldMatrix);
            applyItemBackNudge(ps, shieldStack);

            BakedModel shieldModel = itemRenderer.m_115103_().m_109406_(shieldStack);
            // Shields use the left-hand display context with the left-hand flag set, which matches
            // the off-hand correction used for their matrix.
            itemRenderer.m_115143_(shieldStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    true, ps, buffer, packedLight, OverlayTexture.f_118083_, shieldModel);
            ps.m_85849_();
            // The wrist handle is drawn after the item's own transform has been undone, so it
            // starts from the layer's base pose.
            renderShieldHandleAtWrist(shieldStack, shieldRenderer, poses, humanoidArmature,
                    postStack, buffer, packedLight, itemRenderer);
        }

        // --- Off-hand item ---
        if (!shieldInOffHand) {
            // Every return in this block leaves the whole method. Any rendering added after the
            // off-hand block would be skipped whenever one of these returns is taken.
            ItemStack offhandStack = player.m_21206_();
            if (!offhandStack.m_41619_() && SheathAllowlist.isAllowed(offhandStack)) {
                EpicFightCapabilities.getItemStackCapability(offhandStack);
                WeaponCategory offRawCat = weaponCategoryOf(offhandStack);
                if (offRawCat instanceof CapabilityItem.WeaponCategories offCat && !SKIP_CATEGORIES.contains(offCat)) {
                    // Skip if the off-hand item is already drawn in the hand
                    if (entitypatch.isOffhandItemValid()) return;
                    // Skip if the mesh-weapon idle path rendered this item
                    if (MeshWeaponIdleRenderer.tryRender(offhandStack, player, postStack, buffer,
                            packedLight, poses, humanoidArmature, originalChestPose,
                            () -> computeEfCarryCorrection(humanoidArmature), true, false)) {
                        // A true result means the mesh-weapon idle renderer has drawn the item,
                        // and nothing further is drawn for it.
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
                        boolean useWaist = swordAtWaist(offhandStack);
                        OpenMatrix4f baseMatrix;
                        if (useWaist) {
                            // The waist case starts from the torso pose. The back case below
                            // depends on a renderer, and a null renderer draws nothing.
                            baseMatrix = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
                        } else {
                            RenderItemBase offSwordRenderer = ClientEngine.getInstance().renderEngine
                                    .getItemRenderer(offhandStack);
                            if (offSwordRenderer == null) return;
                            baseMatrix = resolveChestCorrectionViaOffHand(offSwordRenderer,
                                    entitypatch, humanoidArmature, poses);
                        }
                        // A null base matrix from the chest lookup means the sword is not drawn.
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
                        // All three checks must pass. A tachi that fails any of them falls through
                        // to the generic back path below.
                        renderOffhandTachiBody(entitypatch, offhandStack, postStack, buffer,
                                packedLight, poses, humanoidArmature, itemRenderer);
                        return;
                    }
                    RenderItemBase offRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(offhandStack);
                    if (offRenderer == null) return;
                    // Items marked always-in-hand are never drawn sheathed.
                    if (((RenderItemBaseAccessor) offRenderer).getAlwaysInHand()) return;

                    Joint savedOffJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
                    entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, humanoidArmature.chest);
                    OpenMatrix4f offMatrix = new OpenMatrix4f(
                            offRenderer.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
                    entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, savedOffJoint);

                    PoseStack ps = postStack;
                    ps.m_85836_();
                    // The offsets below are applied after the chest correction, so they act in the
                    // item's corrected local space.
                    MathUtils.mulStack(ps, offMatrix);

                    // Back-only items get the tachi back offset (tachis only) and then the item's own
                    // "<namespace>.<path>_back_off" offset, or the mirrored "<namespace>.<path>_back" one.
                    if (isBackOnlyItem(offhandStack)) {
                        if (offCat == CapabilityItem.WeaponCategories.TACHI) {
                            // Tachis get the shared "tachi_back" offset first, and then the
                            // per-item offset on top of it.
                            applyOffset(ps, TuneableOffset.REGISTRY.get("tachi_back"), true);
                        }
                        ResourceLocation offId = ForgeRegistries.ITEMS.getKey(offhandStack.m_41720_());
                        if (offId != null) {
                            // For an item id example:blade this builds "example.blade_back", and
                            // the per-item lookup below tries "example.blade_back_off" first.
                            String base = offId.m_135827_() + "." + offId.m_135815_() + "_back";
                            TuneableOffset own = TuneableOffset.REGISTRY.get(base + "_off");
                            if (own != null) {
                                // The item's own off-hand entry is applied with the flag false.
                                // Only when no such entry exists is the shared "_back" entry
                                // applied with the flag true.
                                applyOffset(ps, own, false);
                            } else {
                                applyOffset(ps, TuneableOffset.REGISTRY.get(base), true);
                            }
                        }
                    }

                    // Sound-only collision for the off-hand back-sheath slot. Picks the
                    // off-hand-specific profile entry ("<tag>_off") when present.
                    String offHitboxTag = itemHitboxTag(offhandStack, null);
                    if (offHitboxTag != null) {
                        String offOwn = offHitboxTag + "_off";
                        // For tag "blade" the profile "blade_off" is used when registered,
                        // otherwise "blade".
                        String effectiveOffTag = SheathHitboxProfile.REGISTRY.containsKey(offOwn)
                                ? offOwn
                                : offHitboxTag;
                        // The check runs before the item is drawn, while postStack still carries
                        // the off-hand transform and back offsets, and it only plays a sound.
                        SheathCollisionSystem.checkAndPlaySound(player, effectiveOffTag, postStack);
                    }

                    RenderItemBaseAccessor.getItemInHandRenderer().m_269530_(
                            player, offhandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                            true, ps, buffer, packedLight);
                    ps.m_85849_();
                } else if (isThighItem(offhandStack) && !entitypatch.isOffhandItemValid()) {
                    // Thigh items render at the left thigh
                    renderDaggerAtWaist("wom.ender_blaster_thigh_off", offhandStack, player, postStack,
                            buffer, packedLight, poses, humanoidArmature.thighL);
                }
            }
        }
    }
}
