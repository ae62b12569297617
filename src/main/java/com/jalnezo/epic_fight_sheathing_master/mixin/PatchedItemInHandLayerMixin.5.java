package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.Epic_fight_sheathing_master;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.SheathHitboxProfile;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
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
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/**
 * Priority 500 is below the Mixin default of 1000, so on conflicts in this class, mixins left at
 * the default priority take precedence over this one.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

    /** 武器カテゴリごとの独立鞘の描画設定（オフセットキーと背・腰用の鞘アイテム）。 */
    private record DetachedSheathSpec(String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey,
            RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem) {}

    private static void renderDaggerSheathAtThigh(String offsetKey, Joint thighJoint,
                                                  OpenMatrix4f[] poses, PoseStack postStack, MultiBufferSource buffer,
                                                  int packedLight, ItemRenderer itemRenderer) {

        // If no offset is registered under the key, all translations and rotations are zero and
        // the sheath sits exactly on the thigh joint.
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
        // The translation is applied to a new matrix built from the pose, not to the poses entry
        // itself. It is applied in the thigh joint's space, before the extra rotations.
        thighMatrix.translate(tx, ty, tz);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, thighMatrix);

        // 現在の向きから指定軸にそれぞれ追加回転を加える
        postStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(rotX)); // ピッチ
        // The rotations are in degrees and are applied in X, Y, Z order. Reordering them changes
        // the result whenever more than one angle is non-zero.
        postStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(rotY)); // ヨー
        postStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(rotZ)); // ロール

        net.minecraft.world.item.ItemStack sheathStack = new net.minecraft.world.item.ItemStack(Epic_fight_sheathing_master.DAGGER_SHEATH.get());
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

    private static OpenMatrix4f resolveChestCorrectionViaMainHand(RenderItemBase renderer, LivingEntityPatch entitypatch,
                                                                  HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        Joint saved = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
        // The hand's parent joint is pointed at the chest only for this one call, so the
        // correction matrix is computed from the chest instead of the hand. The saved joint must
        // be put back afterwards, or later hand items in the same frame would be drawn from the
        // chest.
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, humanoidArmature.chest);
        // The result is copied into a new matrix before the joint is restored.
        OpenMatrix4f matrix = new OpenMatrix4f(renderer.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));
        entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, saved);
        return matrix;
    }

    private static OpenMatrix4f resolveChestCorrectionViaOffHand(RenderItemBase renderer, LivingEntityPatch entitypatch,
                                                                 HumanoidArmature humanoidArmature, OpenMatrix4f[] poses) {
        Joint saved = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
        // This is the off-hand twin of the main-hand version. It swaps the off-hand joint to the
        // chest for one call and then restores it.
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
        if (useWaist) {
            // In waist mode isLeftSide is ignored, and both sides share the torso pose.
            return new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
        }
        return isLeftSide
                ? resolveChestCorrectionViaOffHand(renderer, entitypatch, humanoidArmature, poses)
                : resolveChestCorrectionViaMainHand(renderer, entitypatch, humanoidArmature, poses);
    }

    /** 剣系アイテムの本体1本を1回描画する共通処理。 */
    private static void renderSwordBody(String offsetKey, net.minecraft.world.item.ItemStack stack, OpenMatrix4f baseMatrix,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer) {
        // 衝突検知を使わない描画用のオーバーロード。
        renderSwordBody(offsetKey, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, null, null);
    }

    private static void renderSwordBody(String offsetKey, net.minecraft.world.item.ItemStack stack, OpenMatrix4f baseMatrix,
                                        PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer,
                                        net.minecraft.world.entity.Entity collisionEntity, String collisionTag) {
        // 描画するスタックは stack そのもの。
        renderSwordBody(offsetKey, stack, stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, collisionEntity, collisionTag);
    }

    /**
     * drawStack: 実際に描くスタック。stack はアイテム単位の微調整の算出元。
     * 両者が同一オブジェクト（==）のときだけ大剣用のモデル補正をかける。
     * collisionTag が null でなければ衝突検知を行う。
     */
    private static void renderSwordBody(String offsetKey, net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.ItemStack drawStack,
                                        OpenMatrix4f baseMatrix, PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                        ItemRenderer itemRenderer,
                                        net.minecraft.world.entity.Entity collisionEntity, String collisionTag) {
        TuneableOffset off = TuneableOffset.REGISTRY.get(offsetKey);
        float tx = off != null ? off.tx : 0f;
        float ty = off != null ? off.ty : 0f;
        float tz = off != null ? off.tz : 0f;
        float rotX = off != null ? off.rotX : 0f;
        float rotY = off != null ? off.rotY : 0f;
        float rotZ = off != null ? off.rotZ : 0f;

        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.translate(tx, ty, tz);
        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        postStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(rotX));
        postStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(rotY));
        postStack.m_252781_(com.mojang.math.Axis.f_252403_.m_252977_(rotZ));
        // アイテム単位の位置・向き微調整は、カテゴリのオフセットの後に乗せる。
        applyItemModeNudge(postStack, stack, offsetKey);
        // The collision check runs after the category offset and the item nudge but before the
        // greatsword model fix. Hit detection therefore follows the placed pose and ignores the
        // model fix.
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
    private static void applyItemModeNudge(PoseStack postStack, net.minecraft.world.item.ItemStack stack, String categoryKey) {
        String itemKey = itemNudgeKey(stack);
        // Items with no nudge key keep the category offset unchanged.
        if (itemKey == null) return;
        // Only a "_back" suffix on the category key selects the back nudge, and every other key
        // falls back to "_waist". For item key K and category key "sword_offhand_back",
        // "K_back_off" is tried first and then "K_back".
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
        // The relative offset is inverse(sword_offhand) composed with sword_sheath. Composing it
        // onto any body offset puts the sheath where it would sit relative to that body, matching
        // how the sheath sits relative to the offhand sword. If both offsets were pure
        // translations, offhand (0, 0.2, 0) and sheath (0, 0.5, 0) would give (0, 0.3, 0).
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
        // The body offset for this side comes first and the sheath-relative offset is applied
        // after it. Swapping that order would measure the relative offset in the wrong frame.
        OpenMatrix4f local = buildOffsetMatrix(bodyOffsetKey);
        local.mulBack(computeSwordSheathRelativeOffset());

        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.mulBack(local);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        SheathCollisionSystem.checkAndPlaySound(entity, "sword", postStack);
        net.minecraft.world.item.ItemStack sheathStack = new net.minecraft.world.item.ItemStack(Epic_fight_sheathing_master.SWORD_SHEATH.get());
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
        net.minecraft.world.item.ItemStack slot0 = findIdleStack(player, CapabilityItem.WeaponCategories.SWORD);
        boolean slot0IsSword = !slot0.m_41619_() && !sheathSpotTakenByUnsheathed(player, CapabilityItem.WeaponCategories.SWORD, slot0);
        boolean offhandIsSword = SheathAllowlist.isSheathAllowed(player.m_21206_()) && weaponCategoryOf(player.m_21206_()) == CapabilityItem.WeaponCategories.SWORD;
        boolean mainHandIsSword = SheathAllowlist.isSheathAllowed(player.m_21205_()) && weaponCategoryOf(player.m_21205_()) == CapabilityItem.WeaponCategories.SWORD;
        // メインハンドの剣と競合する待機剣があるとき、メインハンドの剣の鞘は左側へ回す。
        boolean evacuatingHeldSword = !offhandIsSword && mainHandIsSword && hasCompetingIdleWeapon(player, CapabilityItem.WeaponCategories.SWORD);
        net.minecraft.world.item.ItemStack secondIdleSword = findSecondIdleStack(player, CapabilityItem.WeaponCategories.SWORD);
        // The right side is shown for a usable idle sword, or for a main-hand sword that is not
        // being moved to the left.
        boolean showRight = slot0IsSword || (mainHandIsSword && !evacuatingHeldSword);
        boolean showLeft = offhandIsSword || evacuatingHeldSword
                || !secondIdleSword.m_41619_();
        if (!showRight && !showLeft) return;

        // For swords one global setting decides waist or back for both sides. Longswords decide
        // this per item.
        boolean useWaist = Config.sheatheSwordAtWaist;

        // 右側
        if (showRight) {
            OpenMatrix4f rightBase;
            if (useWaist) {
                // In waist mode the torso pose is used directly, with no chest correction.
                rightBase = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            } else {
                net.minecraft.world.item.ItemStack rightSword = slot0IsSword ? slot0 : player.m_21205_();
                RenderItemBase renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(rightSword);
                // Without an Epic Fight item renderer there is no chest correction, so the sheath
                // on this side is skipped silently.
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
            // The left side picks its sword in this order: the off-hand sword, then the second
            // idle sword, then the main-hand sword. The last choice is reached only in the
            // evacuation case.
            net.minecraft.world.item.ItemStack offSword = offhandIsSword ? player.m_21206_()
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
    private static void renderLongswordSheathFollowing(Entity entity, net.minecraft.world.item.ItemStack longsword, OpenMatrix4f baseMatrix,
                                                       String bodyOffsetKey, PoseStack postStack, MultiBufferSource buffer,
                                                       int packedLight, ItemRenderer itemRenderer) {
        OpenMatrix4f local = buildOffsetMatrix(bodyOffsetKey);
        local.mulBack(computeLongswordSheathRelativeOffset());

        OpenMatrix4f matrix = new OpenMatrix4f(baseMatrix);
        matrix.mulBack(local);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, matrix);
        SheathCollisionSystem.checkAndPlaySound(entity, "longsword", postStack);

        // cdmoveset の s_*_longsword には専用の S_LONGSWORD_SHEATH を使う。
        ResourceLocation longswordId = ForgeRegistries.ITEMS.getKey(longsword.m_41720_());
        // A longsword gets the dedicated sheath only when its namespace is "cdmoveset" and its
        // path both starts with "s_" and ends with "_longsword". Any unregistered item falls back
        // to the common sheath.
        boolean resurrectionLongsword = longswordId != null && "cdmoveset".equals(longswordId.m_135827_())
                && longswordId.m_135815_().startsWith("s_") && longswordId.m_135815_().endsWith("_longsword");
        net.minecraft.world.item.ItemStack sheathStack = new net.minecraft.world.item.ItemStack(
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
        net.minecraft.world.item.ItemStack slot0 = findIdleStack(player, CapabilityItem.WeaponCategories.LONGSWORD);
        boolean slot0IsLongsword = !slot0.m_41619_() && !sheathSpotTakenByUnsheathed(player, CapabilityItem.WeaponCategories.LONGSWORD, slot0);
        boolean offhandIsLongsword = SheathAllowlist.isSheathAllowed(player.m_21206_()) && weaponCategoryOf(player.m_21206_()) == CapabilityItem.WeaponCategories.LONGSWORD;
        boolean mainHandIsLongsword = SheathAllowlist.isSheathAllowed(player.m_21205_()) && weaponCategoryOf(player.m_21205_()) == CapabilityItem.WeaponCategories.LONGSWORD;
        // メインハンドの長剣と競合する待機長剣があるとき、メインハンドの長剣の鞘は左側へ回す。
        boolean evacuatingHeldLongsword = !offhandIsLongsword && mainHandIsLongsword && hasCompetingIdleWeapon(player, CapabilityItem.WeaponCategories.LONGSWORD);
        net.minecraft.world.item.ItemStack secondIdleLongsword = findSecondIdleStack(player, CapabilityItem.WeaponCategories.LONGSWORD);
        boolean showRight = slot0IsLongsword || (mainHandIsLongsword && !evacuatingHeldLongsword);
        boolean showLeft = offhandIsLongsword || evacuatingHeldLongsword
                || !secondIdleLongsword.m_41619_();
        if (!showRight && !showLeft) return;

        // 配置先（腰か背）は、長剣ごとに longswordAtWaist で決める。
        if (showRight) {
            net.minecraft.world.item.ItemStack rightLongsword = slot0IsLongsword ? slot0 : player.m_21205_();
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
            net.minecraft.world.item.ItemStack offLongsword = offhandIsLongsword ? player.m_21206_()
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
    private static void renderLongswordSheathOf(Player player, net.minecraft.world.item.ItemStack longsword,
                                                OpenMatrix4f baseMatrix, String bodyOffsetKey, boolean useWaist,
                                                PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                                ItemRenderer itemRenderer) {
        // A dedicated sheath item replaces the shared sheath path. It is positioned with the body
        // offset key and the item's own nudge, not with the sheath-relative offset.
        Item own = ownSheathItem(longsword, useWaist);
        // 専用の鞘がなければ共通の長剣鞘を描く。
        if (own == null) {
            renderLongswordSheathFollowing(player, longsword, baseMatrix, bodyOffsetKey, postStack, buffer, packedLight, itemRenderer);
            return;
        }
        // 専用の鞘にヒットボックス設定があれば、それを衝突タグに使う。
        String tag = null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(longsword.m_41720_());
        // The collision tag is "namespace.path_sheath" and is used only if a hitbox profile exists
        // under that exact key. Otherwise the tag stays null and no collision check is made for
        // this sheath.
        if (id != null && SheathHitboxProfile.REGISTRY
                .containsKey(id.m_135827_() + "." + id.m_135815_() + "_sheath")) {
            tag = id.m_135827_() + "." + id.m_135815_() + "_sheath";
        }
        renderSwordBody(bodyOffsetKey, longsword, new net.minecraft.world.item.ItemStack(own),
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
            int selectedSlot = player.m_150109_().f_35977_;
            try {
            for (Map.Entry<CapabilityItem.WeaponCategories, DetachedSheathSpec> entry : DETACHED_SHEATH_SPECS.entrySet()) {
                CapabilityItem.WeaponCategories category = entry.getKey();
                DetachedSheathSpec spec = entry.getValue();
                Set<String> drawn = new HashSet<>();
                // "First" means the first idle slot that passes the allowlist, back-only and
                // category filters. It is used up even if that slot is skipped further down, for
                // example because it has no renderer or its spot is taken.
                boolean first = true;
                for (int idleSlot : Config.getIdleSlots()) {
                    net.minecraft.world.item.ItemStack idleStack = player.m_150109_().m_8020_(idleSlot);
                    if (!SheathAllowlist.isSheathAllowed(idleStack)) continue;
                    if (isBackOnlyItem(idleStack)) continue;
                    if (weaponCategoryOf(idleStack) != category) continue;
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
                    // Items without a dedicated sheath all share the empty id. For each category,
                    // only one generic sheath is drawn per placement.
                    String backOnlyId = own == null ? "" : String.valueOf(ForgeRegistries.ITEMS.getKey(own));
                    // 配置 + 鞘の種類 が同じものは重複して描かない。
                    if (!drawn.add((waist ? "waist" : "arm") + ":" + backOnlyId)) continue;
                    // The slot must be set before rendering so that collision checks made during
                    // this draw are attributed to this idle slot.
                    SheathCollisionSystem.instanceSlot = idleSlot;
                    renderDetachedSheathAtMode(idleStack, category, spec, renderer, entitypatch, postStack, buffer,
                            packedLight, poses, humanoidArmature, itemRenderer, waist);
                }
            }
            } finally {
                // The slot is reset to 0 even if rendering throws, so a stale slot never leaks
                // into later collision checks.
                SheathCollisionSystem.instanceSlot = 0;
            }
        }
    }
}
