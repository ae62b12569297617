package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.HeldWeaponSmoke;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.SheathHitboxProfile;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.spongepowered.asm.mixin.Mixin;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.capabilities.item.WeaponCategory;
import yesman.epicfight.world.item.EpicFightItems;
import yesman.epicfight.world.item.UchigatanaItem;

@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {
    private static RenderItemBase gloveRenderer(ItemStack stack) {
        // A null result means the stack is not a worn glove. It must be allowed, a fist weapon,
        // have a renderer that is not an Avalon mesh renderer, and have alwaysInHand set.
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
        // A hand counts as taken only by a glove. A non-glove item in the main hand still leaves
        // rightFree true, so an idle glove can be drawn in that hand.
        boolean rightFree = mainR == null;
        boolean leftFree = offR == null;
        // The held off-hand glove is drawn here only when the patch reports the off-hand item as
        // not valid.
        if (offR != null && !entitypatch.isOffhandItemValid())
            offR.renderItemInHand(off, entitypatch, InteractionHand.OFF_HAND, poses,
                    buffer, postStack, packedLight, partialTicks);
        int selected = player.m_150109_().f_35977_;
        // The loop stops once both hands are filled. The first idle glove found goes to the main
        // hand, and the next one to the off hand.
        for (int i = 0; i < 9 && (rightFree || leftFree); i++) {
            // The selected slot is skipped because it holds the main-hand item already checked
            // above.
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

    @Override
    public void efsm$mainHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch entitypatch,
                              InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                              PoseStack postStack, int packedLight, float partialTicks) {
        // This entry always redirects and does not report a pass-through; efsm$mainHandDeferred is
        // the one that does.
        redirectMainHandRenderItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack,
                packedLight, partialTicks);
    }

    @Override
    public boolean efsm$mainHandDeferred(ItemStack stack, LivingEntityPatch entitypatch,
                                         InteractionHand hand, OpenMatrix4f[] poses,
                                         MultiBufferSource buffer, PoseStack postStack,
                                         int packedLight, float partialTicks) {
        RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        // Returning true hands the draw back to the native path, the same as a redirect that
        // passed through.
        if (renderer == null) return true; // no renderer: leave the draw to the native path
        // Both flags are set before the redirect, and the finally block clears the hook even if
        // the redirect throws. mainHandPassedThrough is reset first, so a true left over from an
        // earlier call is never reported.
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
        // When moonlessHeld returns false, control falls through to the checks below rather than
        // ending here.
        if (isMoonless(stack) && entitypatch.getOriginal() instanceof Player mlPlayer) {
            if (moonlessHeld(stack, entitypatch, mlPlayer, poses, buffer, postStack, packedLight)) return;
        }
        if (bypassClimbHandling(renderer, stack)) {
            renderBypassed(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            return;
        }
        boolean stackIsKatana = stack.m_41720_() instanceof UchigatanaItem;
        // Branch order matters because the first match wins. Every special branch also requires an
        // occupied chest joint; without one, the item reaches the native draw at the end.
        if (stackIsKatana
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            boolean hasCompeting = entitypatch.getOriginal() instanceof Player p
                    && hasCompetingIdleWeapon(p, CapabilityItem.WeaponCategories.UCHIGATANA);
            if (hasCompeting) {
                // Competing idle katana: draw this one on the left belt.
                ensureKatanaSheathOffsetCached(renderer, entitypatch, humanoidArmature, poses);
                renderKatanaLeftBeltEvacuation(stack, entitypatch.getOriginal(), humanoidArmature, poses, postStack, buffer, packedLight);
            } else if (Config.sheatheUchigatanaAtWaist) {
                // Not competing: draw the katana and its sheath at the waist.
                ensureKatanaSheathOffsetCached(renderer, entitypatch, humanoidArmature, poses);
                TuneableOffset off = TuneableOffset.REGISTRY.get("uchigatana");
                // A missing "uchigatana" entry gives all-zero offsets, so the katana sits exactly
                // on the torso pose.
                float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
                float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
                int torsoId = humanoidArmature.torso.getId();
                // The pose is copied so the translate does not alter the shared poses array that
                // other joints and draws read.
                OpenMatrix4f torsoMatrix = new OpenMatrix4f(poses[torsoId]);
                torsoMatrix.translate(tx, ty, tz);
                var itemRenderer = Minecraft.m_91087_().m_91291_();
                postStack.m_85836_();
                MathUtils.mulStack(postStack, torsoMatrix);
                // Rotations apply in X, Y, Z order after the torso transform, so reordering them
                // changes the final pose.
                postStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
                applyCommonNudge(postStack, stack);
                applyBodyModelNudge(postStack, stack);
                itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                // The sheath is skipped until the relative offset has been cached. It is drawn in
                // a nested pair inside the katana's transform, so it follows the katana.
                if (katanaSheathRelativeOffset != null) {
                    ItemStack sheathStack = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());
                    postStack.m_85836_();
                    MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
                    // The collision check runs on the sheath's own pose, before the sheath is
                    // drawn.
                    SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "uchigatana", postStack);
                    itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
                    postStack.m_85849_();
                }
                postStack.m_85849_();
            } else {
                passThroughDraw(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            }
        } else if (isDetachedSheathCategory(stack)
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)) {
            WeaponCategory rawHeldCategory = weaponCategoryOf(stack);
            // For categories outside the built-in enum, or with no spec entry, this method returns
            // without drawing anything.
            if (!(rawHeldCategory instanceof CapabilityItem.WeaponCategories)) return;
            CapabilityItem.WeaponCategories heldCategory =
                    (CapabilityItem.WeaponCategories) rawHeldCategory;
            DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(heldCategory);
            if (spec == null) return;
            ResourceLocation heldId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Only this one registry id marks the player for held-weapon smoke. It is marked
            // whether the weapon then goes to the waist or the back.
            if (heldId != null && "wom:evil_tachi".equals(heldId.toString())
                    && entitypatch.getOriginal() instanceof Player p)
                HeldWeaponSmoke.mark(p);
            boolean hasCompeting = entitypatch.getOriginal() instanceof Player p
                    && hasCompetingHeldDetachedSheathWeapon(p);
            // A competing held weapon flips the configured waist/back placement.
            boolean configuredWaist = useWaistConfig(stack, heldCategory);
            // A competing held weapon inverts the configured placement. For example, a config of
            // waist plus a competitor gives back, and a config of back plus a competitor gives
            // waist.
            boolean useWaistMode = hasCompeting ? !configuredWaist : configuredWaist;
            if (useWaistMode) {
                // The waist key can depend on the weapon, its category spec and the current pose,
                // so it is resolved for each draw.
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
                // The main hand is parented to the chest only while the correction matrix is
                // taken. It is restored on the next statement so later draws see the hand's own
                // joint.
                entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
                // This is copied into a new matrix so the nudge below works on a separate
                // instance.
                OpenMatrix4f matrixMain = new OpenMatrix4f(renderer.getCorrectionMatrix(entitypatch,
                        InteractionHand.MAIN_HAND, poses));
                entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, savedMainJoint);
                // The nudge is applied against the chest joint's pose.
                matrixMain = withCommonBoneNudge(matrixMain, poses[humanoidArmature.chest.getId()], stack);
                var itemRenderer = Minecraft.m_91087_().m_91291_();
                postStack.m_85836_();
                MathUtils.mulStack(postStack, matrixMain);
                if (heldCategory == CapabilityItem.WeaponCategories.TACHI) {
                    TuneableOffset backOff = TuneableOffset.REGISTRY.get("tachi_back");
                    if (backOff != null) {
                        // The tachi back offset applies after the chest correction, and only when
                        // a "tachi_back" entry exists.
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
            // The resurrection blade and Satsujin branches each need a Player and use their own
            // drawing routines.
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
                && entitypatch.getOriginal() instanceof Player bop) {
            renderHeldBackOnlyItem(renderer, stack, entitypatch, humanoidArmature, bop, poses, postStack,
                    buffer, packedLight, false);
        } else if (weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.SWORD
                && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature
                && isChestAlreadyOccupied(entitypatch, humanoidArmature)
                && entitypatch.getOriginal() instanceof Player swordPlayer) {
            // Swords move to the left side when another idle sword competes and the off hand holds none.
            boolean offhandIsSword = weaponCategoryOf(swordPlayer.m_21206_()) == CapabilityItem.WeaponCategories.SWORD;
            // The sword moves to the left only when the off hand holds no sword and another idle
            // sword is on the hotbar.
            boolean evacuateToLeft = !offhandIsSword
                    && hasCompetingIdleWeapon(swordPlayer, CapabilityItem.WeaponCategories.SWORD);
            boolean useWaist = swordAtWaist(stack);
            OpenMatrix4f baseMatrix = resolveSwordBaseMatrix(
                    renderer, entitypatch, humanoidArmature, poses, useWaist, evacuateToLeft);
            // The four keys cover left or right crossed with waist or back. For example, a
            // left-side sword at the back uses "sword_offhand_back".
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
            // The same competition rule as swords applies, with thighL used for the left side and
            // thighR for the right.
            boolean evacuateToLeftThigh = !offhandIsDagger
                    && hasCompetingIdleWeapon(dPlayer, CapabilityItem.WeaponCategories.DAGGER);
            if (evacuateToLeftThigh) {
                renderDaggerAtWaist("dagger_offhand", stack, dPlayer, postStack, buffer, packedLight, poses, humanoidArmature.thighL);
            } else {
                renderDaggerAtWaist("dagger", stack, dPlayer, postStack, buffer, packedLight, poses, humanoidArmature.thighR);
            }
        } else {
            renderNativeItemInHand(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
        }
    }

    // Draws a back-only item on the chest, via the main- or off-hand correction matrix.
    private static void renderHeldBackOnlyItem(RenderItemBase renderer, ItemStack stack, LivingEntityPatch entitypatch,
            HumanoidArmature humanoidArmature, Player player, OpenMatrix4f[] poses, PoseStack postStack,
            MultiBufferSource buffer, int packedLight, boolean offHand) {
        boolean tachi = weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.TACHI;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The key is built from the item's registry id with "_back" appended. It is null when the
        // item has no id, which skips the per-item offsets below.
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
                    // The selected hotbar slot tags this collision check. The finally block resets
                    // the tag to 0 so later checks do not inherit it.
                    SheathCollisionSystem.instanceSlot = player.m_150109_().f_35977_;
                    SheathCollisionSystem.checkAndPlaySound(player, hitboxTag, postStack);
                }
                Minecraft.m_91087_().m_91291_()
                        .m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                                packedLight, OverlayTexture.f_118083_,
                                postStack, buffer, null, 0);
            } else {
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
                    // A hitbox profile under the "_off" tag is used when one is registered;
                    // otherwise the main tag is used.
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
            // The finally block keeps the pose stack balanced and the slot tag reset even when a
            // draw throws.
            SheathCollisionSystem.instanceSlot = 0;
            postStack.m_85849_();
        }
    }

    // Per-category offset keys and sheath items for weapons whose sheath is drawn apart from the blade.
    private record DetachedSheathSpec(String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey, RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem) {
    }

    // Sheath pose relative to the katana; filled in by ensureKatanaSheathOffsetCached.
    private static OpenMatrix4f katanaSheathRelativeOffset = null;

    /**
     * These static flags are shared by every instance of the layer. They are only meaningful
     * during a call to efsm$mainHandDeferred.
     */
    private static boolean mainHandHook = false;
    private static boolean mainHandPassedThrough = false;

}
