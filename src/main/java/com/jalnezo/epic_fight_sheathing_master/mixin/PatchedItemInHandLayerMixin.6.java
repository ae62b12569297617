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
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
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

    /**
     * The keys look up TuneableOffset entries. The two items are the sheaths drawn on the back and
     * at the waist.
     */
    private record DetachedSheathSpec(String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey,
            RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem) {}

    // 腰差しの打刀鞘の、胴ボーン基準の相対行列（キャッシュ）
    private static OpenMatrix4f katanaSheathRelativeOffset = null;

    private static void renderDetachedSheathAtMode(ItemStack stack, CapabilityItem.WeaponCategories cat, DetachedSheathSpec spec,
            RenderItemBase baseRenderer, LivingEntityPatch entitypatch, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma, ItemRenderer itemRenderer, boolean waistMode) {

        // An item's own sheath takes priority over the per-category spec, and no detached sheath
        // is drawn in that case.
        Item ownSheath = ownSheathItem(stack, waistMode);
        if (ownSheath != null) {
            renderOwnSheath(ownSheath, stack, cat, spec, baseRenderer, entitypatch, poseStack,
                bufferSource, light, currentPose, hma, itemRenderer, waistMode);
            return;
        }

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
            OpenMatrix4f baseJointMatrix = new OpenMatrix4f(currentPose[jId]);
            // The manual translation is applied in torso joint space, before the X, Y and Z
            // rotations. Swapping these steps moves the sheath along rotated axes.
            baseJointMatrix.translate(dTx, dTy, dTz);
            
            // This outer level holds the torso pose, the manual offset and the nudge. The inner
            // level below adds only the cached correction. The two m_85849_ calls below close them
            // in reverse order.
            poseStack.m_85836_();
            MathUtils.mulStack(poseStack, baseJointMatrix);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(drX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(drY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(drZ));

            applyCommonNudge(poseStack, stack);
            poseStack.m_85836_();

            MathUtils.mulStack(poseStack, correctionMatrix);
            
            // The collision check sees the final pose just before drawing. It uses the "tachi"
            // hitbox for every category routed here.
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "tachi", poseStack);
            
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_(); // relative matrix
            poseStack.m_85849_(); // base matrix (jointMatrix)
        } else {
            // ＜固定鞘モード＞
            Joint originalParentJoint = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
            // The off hand is parented to the chest only long enough to get a correction matrix
            // placed on the back. The original joint is put back at once so later hand rendering
            // is unchanged.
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
            // Here the offset is applied after the chest correction matrix, so it moves the sheath
            // in its own local space.
            poseStack.m_252880_(sTx, sTy, sTz);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(sRotX));
            poseStack.m_252781_(Axis.f_252436_.m_252977_(sRotY));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(sRotZ));
            
            SheathCollisionSystem.checkAndPlaySound(entitypatch.getOriginal(), "tachi", poseStack);
            itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.f_118083_, poseStack, bufferSource, null, 0);
            poseStack.m_85849_();
        }
    }

    private static void renderHeldDetachedSheath(LivingEntityPatch entitypatch, Player player, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma, ItemRenderer itemRenderer) {
        ItemStack main = player.m_21205_();
        if (isBackOnlyItem(main)) return;
        if (!SheathAllowlist.isSheathAllowed(main)) return;

        EpicFightCapabilities.getItemStackCapability(main);
        WeaponCategory wc = weaponCategoryOf(main);
        // Only categories from the built-in enum that have an entry in DETACHED_SHEATH_SPECS get a
        // detached sheath.
        if (!(wc instanceof CapabilityItem.WeaponCategories cat)) return;
        DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(cat);
        if (spec == null) return;

        ItemStack idleShown = findIdleStack(player, cat);
        // The idle copy of the held weapon already draws a sheath in this spot. A second one is
        // drawn only when an unsheathed weapon has taken that spot.
        if (idleShown == main) {
            if (!sheathSpotTakenByUnsheathed(player, cat, main)) return;
        }

        RenderItemBase baseRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(main);
        if (baseRenderer == null) return;

        boolean mainBlocksSlot0 = hasCompetingHeldDetachedSheathWeapon(player);
        boolean waistConfig = useWaistConfig(main, cat);
        
        // 競合する武器がある時は設定と逆の位置に出す
        boolean mainIsWaist = mainBlocksSlot0 ? !waistConfig : waistConfig;
        
        renderDetachedSheathAtMode(main, cat, spec, baseRenderer, entitypatch, poseStack, bufferSource, light, currentPose, hma, itemRenderer, mainIsWaist);
    }

    private static void renderHeldKatanaDualWieldSheath(LivingEntityPatch entitypatch, Player player,
            PoseStack poseStack, MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose,
            HumanoidArmature hma, ItemRenderer itemRenderer) {
        // A drawn sheath needs both hands to hold uchigatana, both allowed, and the chest free.
        if (!(player.m_21205_().m_41720_() instanceof UchigatanaItem)) return;
        if (!(player.m_21206_().m_41720_() instanceof UchigatanaItem)) return;
        if (!SheathAllowlist.isSheathAllowed(player.m_21205_()) || !SheathAllowlist.isSheathAllowed(player.m_21206_())) return;
        if (isChestAlreadyOccupied(entitypatch, hma)) return;

        RenderItemBase katanaRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(player.m_21205_());
        if (katanaRenderer == null) return;

        ItemStack uchigatanaSheath = new ItemStack(EpicFightItems.UCHIGATANA_SHEATH.get());

        if (Config.sheatheUchigatanaAtWaist) {
            ensureKatanaSheathOffsetCached(katanaRenderer, entitypatch, hma, currentPose);
            // If the cache could not be filled, nothing is drawn rather than drawing without the
            // relative offset.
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
            // The same temporary reparenting as the fixed sheath mode: the off hand is put under
            // the chest to get the matrix, then the old joint is restored.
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

    private static void renderSlot0Weapon(LivingEntityPatch entitypatch, Player player, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma,
            int chestId, OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
        // Sheaths for held weapons are drawn before the idle weapons on the body.
        renderDetachedSheath(entitypatch, player, poseStack, bufferSource, light, currentPose, hma, itemRenderer);
        renderDaggerSheaths(player, poseStack, bufferSource, light, currentPose, hma, itemRenderer);
        renderSwordSheaths(player, entitypatch, hma, currentPose, poseStack, bufferSource, light, itemRenderer);
        renderLongswordSheaths(player, entitypatch, hma, currentPose, poseStack, bufferSource, light, itemRenderer);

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
                    // The rank is counted before the selected slot is skipped, so a drawn-out
                    // weapon still uses up its place. With idle slots holding two swords of one
                    // category, the second gets rank 1 and goes left even when the first is the
                    // one in hand. A third gets rank 2 and is back on the right.
                    int rank = idleRank.merge(cat, 1, Integer::sum) - 1;
                    // The selected slot counts toward the rank but is not drawn, because it is in
                    // the hand.
                    if (idleSlot == selectedSlot) continue;
                    // 2本目は左側に描く
                    boolean leftSide = canShowSecondIdle(cat, idleStack) && rank % 2 == 1;
                    renderIdleWeaponBody(entitypatch, player, idleStack, cat, leftSide, poseStack, bufferSource,
                            light, currentPose, hma, chestId, originalChestPose, itemRenderer);
                    continue;
                }
                // Idle items outside the enum categories go to the mesh renderer first. They reach
                // the custom body renderer only when that renderer returns false.
                if (idleSlot != selectedSlot && !MeshWeaponIdleRenderer.tryRender(idleStack, player, poseStack, bufferSource,
                        light, currentPose, hma, originalChestPose,
                        () -> computeEfCarryCorrection(hma), false, false)) {
                    renderCustomCategoryBody(entitypatch, idleStack, poseStack, bufferSource, light, currentPose,
                            hma, chestId, originalChestPose, itemRenderer);
                }
            }
        } finally {
            // This is reset to 0 in finally, so the slot index from the last idle weapon never
            // leaks into collision checks made outside this loop, even when a render throws.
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
            int tierEnd = path.indexOf('_', 2);
            if (tierEnd > 0 && tierEnd + 1 < path.length()) {
                return "cdmoveset.s_" + path.substring(tierEnd + 1);
            }
        }
        return id.m_135827_() + "." + id.m_135815_();
    }

    // mirror 時は X 移動と Y/Z 回転を反転する
    private static void applyOffset(PoseStack poseStack, TuneableOffset off, boolean mirror) {
        // A missing offset leaves the stack untouched. Scale is applied last and only when it
        // differs from 1.
        if (off == null) return;
        float sign = mirror ? -1.0F : 1.0F;
        poseStack.m_252880_(sign * off.tx, off.ty, off.tz);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(sign * off.rotY));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(sign * off.rotZ));
        if (off.scale != 1.0F) {
            poseStack.m_85841_(off.scale, off.scale, off.scale);
        }
    }

    /**
     * An exact item id wins. Any "wom:*_staff" then shares the "wom.staff" profile if one is
     * registered. A null fallback tells callers to skip the collision sound.
     */
    private static String itemHitboxTag(ItemStack stack, String fallback) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return fallback;
        String tag = id.m_135827_() + "." + id.m_135815_();
        if (SheathHitboxProfile.REGISTRY.containsKey(tag)) return tag;
        if ("wom".equals(id.m_135827_()) && id.m_135815_().endsWith("_staff")
                && SheathHitboxProfile.REGISTRY.containsKey("wom.staff")) {
            return "wom.staff";
        }
        return fallback;
    }

    private static final Set<String> CUSTOM_BACK_NAMESPACES = Set.of("wom");
    private static final Set<String> THIGH_ITEMS = Set.of("wom:ender_blaster");

    private static boolean isThighItem(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // This compares the full "namespace:path" form, matching the entries in THIGH_ITEMS.
        return id != null && THIGH_ITEMS.contains(id.toString());
    }

    private static void renderCustomCategoryBody(LivingEntityPatch entitypatch, ItemStack stack, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, OpenMatrix4f[] currentPose, HumanoidArmature hma,
            int chestId, OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only namespaces in CUSTOM_BACK_NAMESPACES are drawn here. Everything else in this path
        // stays in hand only.
        if (id == null || !CUSTOM_BACK_NAMESPACES.contains(id.m_135827_())) return;

        // Thigh items are drawn at the right thigh instead of the back, and only for a player
        // owner.
        if (THIGH_ITEMS.contains(id.toString()) && entitypatch.getOriginal() instanceof Player thighOwner) {
            renderDaggerAtWaist("wom.ender_blaster_thigh", stack, thighOwner, poseStack, bufferSource, light, currentPose,
                    hma.thighR);
            return;
        }

        RenderItemBase baseRenderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        // Items whose renderer keeps them always in hand get no back copy.
        if (baseRenderer == null || ((RenderItemBaseAccessor) baseRenderer).getAlwaysInHand()) return;

        // The chest shift and the parent joint swap are undone in finally, so a throw from
        // getCorrectionMatrix cannot leave the hand or currentPose altered for the layers drawn
        // after this one.
        Joint originalMainParentJoint = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
        OpenMatrix4f matrixMain;
        try {
            // 胸が使用済みなら横へずらす
            if (isChestAlreadyOccupied(entitypatch, hma)) {
                OpenMatrix4f shifted = new OpenMatrix4f(originalChestPose);
                // The offset is -0.2 on X and 0.1 on Z from the chest pose. It applies only while
                // the correction matrix is computed.
                shifted.translate(-0.2F, 0.0F, 0.1F);
                currentPose[chestId] = shifted;
            }
            entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, hma.chest);
            matrixMain = new OpenMatrix4f(baseRenderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, currentPose));
        } finally {
            entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, originalMainParentJoint);
            // This expects originalChestPose to be the chest entry as the caller passed it. It is
            // written back whether or not the shift above ran.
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
        renderMoonlessHandle(poseStack, bufferSource, light, currentPose, hma, itemRenderer);

        // 浮遊量を加えた目標姿勢へ滑らかに追従させる
        OpenMatrix4f lift = new OpenMatrix4f();
        lift.translate(0.0F, moonlessFloat(), 0.0F);
        OpenMatrix4f target = new OpenMatrix4f(matrixMain);
        // The float lift goes in front of the hand matrix. The shared "tachi_back" offset is
        // followed by the item's own one.
        target.mulFront(lift);
        target.mulBack(buildOffsetMatrix("tachi_back"));
        target.mulBack(buildOffsetMatrix("wom.moonless_back"));
        // The glide state is kept per player UUID, so several players each follow their own
        // target.
        OpenMatrix4f pose = moonlessGlide(player.m_20148_(), target);

        poseStack.m_85836_();
        MathUtils.mulStack(poseStack, pose);
        TuneableOffset own = TuneableOffset.REGISTRY.get("wom.moonless_back");
        // Only the own entry's scale is applied here, after the glided pose, so it does not affect
        // the smoothing.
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
     * These three maps are keyed by player UUID and hold the glide pose, last time and state for
     * each player.
     */
    private static final Map<UUID, OpenMatrix4f> MOONLESS_POSE = new HashMap<>();
    private static final Map<UUID, Long> MOONLESS_NANOS = new HashMap<>();
    private static final Map<UUID, Integer> MOONLESS_STATE = new HashMap<>();
}
