package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Epic_fight_sheathing_master;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;
import yesman.epicfight.world.item.EpicFightItems;

/**
 * Priority 500 is below the Mixin default of 1000.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {
    /**
     * While this is null, the katana body is drawn without its sheath.
     */
    private static OpenMatrix4f katanaSheathRelativeOffset = null;

    // True for items outside the allowlist and for items drawn by an Avalon mesh
    // renderer; these skip the custom off-hand placement.
    private static boolean bypassClimbHandling(RenderItemBase renderer, ItemStack stack) {
        return !SheathAllowlist.isAllowed(stack) || MeshWeaponIdleRenderer.isAvalonMeshRenderer(renderer);
    }

    // Chest correction relative to the right tool joint, taken from the default item
    // renderer's main-hand transforms; null when either transform is missing or on error.
    private static OpenMatrix4f computeEfCarryCorrection(HumanoidArmature armature) {
        try {
            RenderItemBase def = ClientEngine.getInstance().renderEngine.getItemRenderer(new ItemStack(Items.f_41852_));
            Map<String, OpenMatrix4f> perItem = ((RenderItemBaseAccessor) def).getMainhandCorrectionTransforms();
            Map<String, OpenMatrix4f> global = RenderItemBaseAccessor.getGlobalMainhandItemTransforms();
            // The per-item entry wins, and the global entry for the same joint name is the
            // fallback. If both are absent, the value is null.
            OpenMatrix4f chest = perItem.getOrDefault(armature.chest.getName(), global.get(armature.chest.getName()));
            OpenMatrix4f tool = perItem.getOrDefault(armature.toolR.getName(), global.get(armature.toolR.getName()));
            if (chest == null || tool == null) return null;
            // The result is chest times the inverse of tool. If both transforms are equal, the
            // correction is the identity. invert is called on a new matrix, not on the instance
            // held in the map.
            OpenMatrix4f result = new OpenMatrix4f(chest);
            OpenMatrix4f toolInv = new OpenMatrix4f(tool);
            toolInv.invert();
            result.mulBack(toolInv);
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Both flags are static, so they are shared by every layer instance and every entity rendered.
     */
    private static boolean mainHandHook = false;
    private static boolean mainHandPassedThrough = false;

    // Forwards to the renderer's own draw. While the main-hand hook is active, a
    // main-hand draw is skipped and only recorded in mainHandPassedThrough.
    private static void passThroughDraw(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                        InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                        PoseStack postStack, int packedLight, float partialTicks) {
        // Off-hand draws are never suppressed, and outside the hook every draw is forwarded.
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
            // Ladder state is logged only for the main-hand call.
            if (hand == InteractionHand.MAIN_HAND)
                MeshWeaponIdleRenderer.logLadderState("bypassed", entitypatch, stack,
                        entitypatch.getArmature() instanceof HumanoidArmature h && isChestAlreadyOccupied(entitypatch, h));
            // The && chain short-circuits, so tryRender runs only after climbingStowed agrees. The
            // chest also counts as taken when the off hand is parented to it. Only a true result
            // from tryRender skips the normal draw.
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
            // With the main-hand hook active this draw is swallowed, but the held scabbard below
            // is still checked and drawn.
            passThroughDraw(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            if (hand == InteractionHand.MAIN_HAND && SheathAllowlist.isAllowed(stack)
                    && entitypatch.getArmature() instanceof HumanoidArmature humanoidArmature1) {
                // The collision check runs on the same pose stack just before the sheath is drawn.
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
        // A missing registry entry leaves the body at the torso pose with no offset or rotation.
        float tx = bodyOff != null ? bodyOff.tx : 0f, ty = bodyOff != null ? bodyOff.ty : 0f, tz = bodyOff != null ? bodyOff.tz : 0f;
        float rotX = bodyOff != null ? bodyOff.rotX : 0f, rotY = bodyOff != null ? bodyOff.rotY : 0f, rotZ = bodyOff != null ? bodyOff.rotZ : 0f;

        // The translation goes on a new matrix rather than on the shared pose entry.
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
            // This push comes after the body rotations, so the sheath inherits them. Retuning
            // "uchigatana_offhand" moves body and sheath together.
            postStack.m_85836_();
            MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
            SheathCollisionSystem.checkAndPlaySound(entity, "uchigatana", postStack);
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_,
                    postStack, buffer, null, 0);
            postStack.m_85849_();
        }

        // This pop matches the push at the start. The sheath's own push and pop stay nested inside
        // it.
        postStack.m_85849_();
    }

    // Daggers are drawn directly with their own held offsets and scale on top of the
    // renderer's correction matrix; every other item goes through passThroughDraw.
    private static void renderNativeItemInHand(RenderItemBase renderer, ItemStack stack, LivingEntityPatch<?> entitypatch,
                                               InteractionHand hand, OpenMatrix4f[] poses, MultiBufferSource buffer,
                                               PoseStack postStack, int packedLight, float partialTicks) {
        boolean isDagger = weaponCategoryOf(stack) == CapabilityItem.WeaponCategories.DAGGER;
        if (isDagger) {
            boolean isMainHand = (hand == InteractionHand.MAIN_HAND);
            String knifeKey = isMainHand ? "dagger" : "dagger_offhand";
            // Scale and position come from separate registry keys. A missing scale entry means
            // 1.0, and a missing held entry means no offset or rotation.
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
            // Order is correction matrix, held translation, X, Y, Z rotation, then scale. Every
            // push here has a matching pop.
            postStack.m_85836_();
            MathUtils.mulStack(postStack, matrix);
            postStack.m_252880_(heldTx, heldTy, heldTz);
            postStack.m_252781_(Axis.f_252529_.m_252977_(heldRotX));
            postStack.m_252781_(Axis.f_252436_.m_252977_(heldRotY));
            postStack.m_252781_(Axis.f_252403_.m_252977_(heldRotZ));
            // Scaling comes after translation and rotation, so the tuned offset is not itself
            // scaled.
            postStack.m_85841_(scale, scale, scale);
            RenderItemBaseAccessor.getItemInHandRenderer()
                    .m_269530_(entitypatch.getOriginal(), stack, ctx, leftHand, postStack, buffer, packedLight);
            postStack.m_85849_();
        } else {
            // Non-dagger items still respect the main-hand hook in passThroughDraw.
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
        // This check must come first, so allowlist-excluded and Avalon mesh items never reach the
        // chest-occupied branches below.
        if (bypassClimbHandling(renderer, stack)) {
            renderBypassed(renderer, stack, entitypatch, hand, poses, buffer, postStack, packedLight, partialTicks);
            return;
        }
        // The first matching branch wins. Every special branch also requires an occupied chest;
        // otherwise the item falls through to renderNativeItemInHand. Moonless is kept out of the
        // back-only branch.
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
            // useWaist picks the key pair: a waist sword uses "sword_offhand", any other uses
            // "sword_offhand_back".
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

    private static void renderDaggerAtWaist(String registryKey, ItemStack stack, Player player,
                                            PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                            OpenMatrix4f[] poses, Joint thighJoint) {
        TuneableOffset off = TuneableOffset.REGISTRY.get(registryKey);
        // A missing entry gives no offset, no rotation and scale 1.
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
        // The dagger is always drawn with the right-hand context and a false left-hand flag; its
        // placement comes entirely from the thigh pose and offset.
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
        // The first idle dagger counts only if no unsheathed weapon already holds its sheath spot.
        boolean slot0IsDagger = !firstIdleDagger.m_41619_()
                && !sheathSpotTakenByUnsheathed(player, dagCat, firstIdleDagger);
        boolean offhandDagger = SheathAllowlist.isSheathAllowed(player.m_21206_())
                && weaponCategoryOf(player.m_21206_()) == dagCat;
        boolean mainHandDagger = SheathAllowlist.isSheathAllowed(player.m_21205_())
                && weaponCategoryOf(player.m_21205_()) == dagCat;
        // A held main-hand dagger moves its sheath to the left thigh when the off hand
        // holds no dagger and another idle weapon competes for its spot.
        boolean evacuatedHeld = !offhandDagger && mainHandDagger
                && hasCompetingIdleWeapon(player, dagCat);
        // Both sheaths can be drawn in one call. For example, an idle dagger plus an off-hand
        // dagger gives right and left sheaths.
        if (slot0IsDagger || (mainHandDagger && !evacuatedHeld)) {
            renderDaggerSheathAtThigh("dagger_sheath_right", humanoidArmature.thighR,
                    poses, postStack, buffer, packedLight, itemRenderer);
        }
        boolean hasSecondIdleDagger = !findSecondIdleStack(player, dagCat).m_41619_();
        // The left thigh takes the off-hand dagger, an evacuated held dagger or a second idle
        // dagger; any one of them is enough.
        if (offhandDagger || evacuatedHeld || hasSecondIdleDagger) {
            renderDaggerSheathLeftFollowing(humanoidArmature.thighL,
                    poses, postStack, buffer, packedLight, itemRenderer);
        }
    }

    private static OpenMatrix4f buildOffsetMatrix(String key) {
        TuneableOffset off = TuneableOffset.REGISTRY.get(key);
        float tx = off != null ? off.tx : 0f, ty = off != null ? off.ty : 0f, tz = off != null ? off.tz : 0f;
        float rotX = off != null ? off.rotX : 0f, rotY = off != null ? off.rotY : 0f, rotZ = off != null ? off.rotZ : 0f;
        // With a missing key, the default-constructed matrix is returned unchanged apart from zero
        // offsets. Translation is applied before the X, Y, Z rotations.
        OpenMatrix4f m = new OpenMatrix4f();
        m.translate(tx, ty, tz);
        m.rotateDeg(rotX, Vec3f.X_AXIS);
        m.rotateDeg(rotY, Vec3f.Y_AXIS);
        m.rotateDeg(rotZ, Vec3f.Z_AXIS);
        return m;
    }

    private static OpenMatrix4f daggerSheathRelativeOffset;

    // Caches the transform from the held dagger offset to the right thigh sheath offset.
    private static void ensureDaggerSheathOffsetCached() {
        // This is built only while the field is null, so later changes to the "dagger" or
        // "dagger_sheath_right" entries do not reach it here.
        if (daggerSheathRelativeOffset == null) {
            // Inverting "dagger" and multiplying by "dagger_sheath_right" gives the offset that
            // carries the held dagger pose onto the right sheath, so "dagger" followed by this
            // matrix lands on "dagger_sheath_right". With pure translations, (0, 0.1, 0) and (0,
            // 0.3, 0) give a relative translation of (0, 0.2, 0).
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

        // The left sheath is the off-hand dagger offset plus the same relative offset, so it sits
        // against the off-hand dagger the way the right sheath sits against the main-hand one.
        OpenMatrix4f localMatrix = buildOffsetMatrix("dagger_offhand");
        localMatrix.mulBack(daggerSheathRelativeOffset);

        int thighId = thighJoint.getId();
        // The thigh pose is multiplied by the local offset on a new matrix; poses[thighId] is left
        // as it is.
        OpenMatrix4f thighMatrix = new OpenMatrix4f(poses[thighId]);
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

}
