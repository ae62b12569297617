package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.Epic_fight_sheathing_master;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.model.armature.types.ToolHolderArmature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

    private record DetachedSheathSpec(
            String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey,
            RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem
    ) {}
    /**
     * Per-player glide data, keyed by UUID and shared across all renders. The four maps are read
     * together and should be written together.
     */
    private static final Map<UUID, OpenMatrix4f> MOONLESS_POSE = new HashMap<>();
    private static final Map<UUID, Long> MOONLESS_NANOS = new HashMap<>();
    private static final Map<UUID, Integer> MOONLESS_STATE = new HashMap<>();
    private static final Map<UUID, Long> MOONLESS_DRAW_START = new HashMap<>();

    /**
     * Values stored in MOONLESS_STATE.
     */
    private static final int MOONLESS_IDLE = 0;
    private static final int MOONLESS_DRAWING = 1;
    private static final int MOONLESS_HELD = 2;

    /**
     * 1.5 s, expressed in System.nanoTime units.
     */
    private static final long MOONLESS_STALE_NANOS = 1_500_000_000L;

    private static final long MOONLESS_DRAW_TIMEOUT_NANOS = 1_500_000_000L;
    private static final float MOONLESS_FLOAT_PERIOD_SECONDS = 2.5f;

    private static void setMoonlessPose(UUID id, OpenMatrix4f pose, int state) {
        // Stores a copy, so later changes to the caller's matrix do not alter the remembered pose.
        MOONLESS_POSE.put(id, new OpenMatrix4f(pose));
        MOONLESS_NANOS.put(id, System.nanoTime());
        MOONLESS_STATE.put(id, state);
    }

    private static float moonlessGlideSeconds() {
        // The tx field of the "wom.moonless_bob" offset is reused as the glide time constant in
        // seconds. If the entry is missing, the result is 0, which disables gliding.
        TuneableOffset cfg = TuneableOffset.REGISTRY.get("wom.moonless_bob");
        return cfg != null ? cfg.tx : 0.0f;
    }

    // Exponential smoothing toward the target pose; null when the jump is too large to glide.
    private static OpenMatrix4f moonlessGlideStep(OpenMatrix4f current, OpenMatrix4f target, float dt, float tau) {
        Vec3f cp = current.toTranslationVector();
        Vec3f tp = target.toTranslationVector();
        float dx = tp.x - cp.x, dy = tp.y - cp.y, dz = tp.z - cp.z;
        // A translation jump of more than 4 units (squared distance 16) gives null. Callers then
        // snap to the target instead of sweeping the blade across the scene.
        if (dx * dx + dy * dy + dz * dz > 16.0f) return null;

        // Frame-rate independent smoothing factor. For example, dt 0.05 s with tau 0.1 s gives
        // alpha ≈ 1 - e^-0.5 ≈ 0.39. A negative dt is clamped, which gives alpha 0 and no
        // movement. Callers must pass tau > 0.
        float alpha = 1.0f - (float) Math.exp(-Math.max(0.0f, dt) / tau);

        // Scale is stripped before converting to quaternions so it cannot distort the rotation.
        // Scale is interpolated linearly on its own below.
        Quaternionf qc = OpenMatrix4f.toQuaternion(new OpenMatrix4f(current).removeScale());
        Quaternionf qt = OpenMatrix4f.toQuaternion(new OpenMatrix4f(target).removeScale());
        Quaternionf q = qc.slerp(qt, alpha, new Quaternionf());
        Vec3f s0 = current.toScaleVector(), s1 = target.toScaleVector();
        OpenMatrix4f rs = OpenMatrix4f.fromQuaternion(q);
        rs.scale(s0.x + (s1.x - s0.x) * alpha,
                s0.y + (s1.y - s0.y) * alpha,
                s0.z + (s1.z - s0.z) * alpha);
        OpenMatrix4f t = OpenMatrix4f.createTranslation(cp.x + dx * alpha, cp.y + dy * alpha, cp.z + dz * alpha);
        // Recomposes the pose as translation times rotation-scale. Reversing the multiply would
        // move the translation into the rotated frame.
        t.mulBack(rs);
        return t;
    }

    private static OpenMatrix4f moonlessGlide(UUID id, OpenMatrix4f target) {
        float tau = moonlessGlideSeconds();
        long now = System.nanoTime();
        OpenMatrix4f current = MOONLESS_POSE.get(id);
        Long last = MOONLESS_NANOS.get(id);
        // Snaps to the target if there is no previous pose, gliding is disabled (tau <= 0), or the
        // last update is older than 1.5 s. A player who reappears after a gap therefore never
        // glides in from an old pose.
        if (current == null || last == null || tau <= 0.0f || now - last > MOONLESS_STALE_NANOS) {
            setMoonlessPose(id, target, MOONLESS_IDLE);
            return target;
        }
        OpenMatrix4f next = moonlessGlideStep(current, target, (now - last) / 1.0E9f, tau);
        if (next == null) next = target;
        setMoonlessPose(id, next, MOONLESS_IDLE);
        return next;
    }

    /**
     * Returns null if the armature is not a ToolHolderArmature, the item has no Epic Fight
     * renderer, there is no "Tool_R" correction, or there is no right tool joint.
     */
    private static OpenMatrix4f moonlessHandBlade(LivingEntityPatch entitypatch, ItemStack blade, OpenMatrix4f[] poses) {
        if (!(entitypatch.getArmature() instanceof ToolHolderArmature th)) return null;
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(blade);
        if (ri == null) return null;
        OpenMatrix4f corr = ((RenderItemBaseAccessor) ri).getMainhandCorrectionTransforms().get("Tool_R");
        Joint tool = th.rightToolJoint();
        if (corr == null || tool == null) return null;
        OpenMatrix4f held = new OpenMatrix4f(corr);
        held.mulFront(poses[tool.getId()]);
        return held;
    }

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

        // Returns false, meaning the caller draws the blade normally. This happens when gliding is
        // off, there is no history, the blade was already held, or the history is stale. The held
        // pose is recorded so a later draw starts from it.
        if (tau <= 0.0f || state == null || state == MOONLESS_HELD
                || current == null || last == null || now - last > MOONLESS_STALE_NANOS) {
            setMoonlessPose(id, held, MOONLESS_HELD);
            return false;
        }

        // The draw start is stamped only on the idle-to-drawing transition. The timeout therefore
        // counts from the beginning of the draw, not from each frame.
        if (state == MOONLESS_IDLE) MOONLESS_DRAW_START.put(id, now);
        OpenMatrix4f next = moonlessGlideStep(current, held, (now - last) / 1.0E9f, tau);
        Long drawStart = MOONLESS_DRAW_START.get(id);
        // The draw counts as finished if the jump is too large to glide or the draw has run past
        // 1.5 s, even if the pose never converges.
        boolean arrived = next == null
                || (drawStart != null && now - drawStart > MOONLESS_DRAW_TIMEOUT_NANOS);
        if (!arrived) {
            Vec3f np = next.toTranslationVector(), hp = held.toTranslationVector();
            float dx = hp.x - np.x, dy = hp.y - np.y, dz = hp.z - np.z;
            Quaternionf qn = OpenMatrix4f.toQuaternion(new OpenMatrix4f(next).removeScale());
            Quaternionf qh = OpenMatrix4f.toQuaternion(new OpenMatrix4f(held).removeScale());
            // The position must be within 0.02 units (0.02² = 0.0004). The absolute dot product is
            // used because q and -q are the same rotation.
            arrived = dx * dx + dy * dy + dz * dz < 0.0004f && Math.abs(qn.dot(qh)) > 0.9998f;
        }
        if (arrived) {
            setMoonlessPose(id, held, MOONLESS_HELD);
            return false;
        }

        // Returns true only in this branch, after this method has drawn the gliding blade and the
        // handle itself.
        setMoonlessPose(id, next, MOONLESS_DRAWING);
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        postStack.m_85836_();
        MathUtils.mulStack(postStack, next);
        itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight,
                OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
        Item handle = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("wom:moonless_handle"));
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
        if (handle != null && handle != Items.f_41852_ && ri != null
                && entitypatch.getArmature() instanceof HumanoidArmature ha) {
            OpenMatrix4f hCorr = ((RenderItemBaseAccessor) ri).getMainhandCorrectionTransforms().get("Tool_R");
            if (hCorr != null) {
                OpenMatrix4f hh = new OpenMatrix4f(hCorr);
                hh.mulFront(poses[ha.handR.getId()]);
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
        // The ty field of the same offset entry is the bob amplitude. A zero amplitude skips the
        // level lookup entirely.
        float amp = bob != null ? bob.ty : 0.0f;
        if (amp == 0.0f) return 0.0f;
        ClientLevel cl = Minecraft.m_91087_().f_91073_;
        if (cl == null) return 0.0f;
        // Converts game ticks plus the partial tick into seconds, at 20 ticks per second.
        double seconds = (cl.m_46467_() + Minecraft.m_91087_().m_91296_()) / 20.0;
        // A cosine with a 2.5 s period. At 1.25 s it gives cos(π) = -1, the lowest point.
        return (float) (amp * Math.cos(2.0 * Math.PI * seconds / MOONLESS_FLOAT_PERIOD_SECONDS));
    }

    private static void renderShieldHandleAtWrist(ItemStack shieldStack, RenderItemBase shieldRenderer,
                                                  OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                                  PoseStack postStack, MultiBufferSource buffer,
                                                  int packedLight, ItemRenderer itemRenderer) {
        ResourceLocation dk = ForgeRegistries.ITEMS.getKey(shieldStack.m_41720_());
        // Only items in the "wom" namespace get a wrist handle. For a shield "wom:foo", the handle
        // item is "wom:foo_handle" and the offset key is "wom.foo_handle".
        if (dk == null || !"wom".equals(dk.m_135827_())) return;
        Item sh = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(dk.m_135827_(), dk.m_135815_() + "_handle"));
        // Both null and Items.f_41852_ are rejected, so an unregistered handle id renders nothing.
        if (sh == null || sh == Items.f_41852_) return;

        OpenMatrix4f hhp = ((RenderItemBaseAccessor) shieldRenderer).getMainhandCorrectionTransforms().get("Tool_R");
        if (hhp == null) return;
        OpenMatrix4f m = new OpenMatrix4f(hhp);
        m.mulFront(poses[humanoidArmature.handL.getId()]);
        // The same fixed handle offset as the moonless handle in moonlessHeld, applied here to the
        // left hand.
        m.translate(-0.001f, -0.02f, -0.08f);

        postStack.m_85836_();
        MathUtils.mulStack(postStack, m);
        applyOffset(postStack, TuneableOffset.REGISTRY.get(
                dk.m_135827_() + "." + dk.m_135815_() + "_handle"), false);
        itemRenderer.m_269128_(new ItemStack(sh), ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        postStack.m_85849_();
    }

    private static void renderMoonlessHandle(PoseStack postStack, MultiBufferSource buffer, int packedLight,
                                             OpenMatrix4f[] poses, HumanoidArmature humanoidArmature,
                                             ItemRenderer itemRenderer) {
        Item handle = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("wom:moonless_handle"));
        if (handle == null || handle == Items.f_41852_) return;

        TuneableOffset ho = TuneableOffset.REGISTRY.get("wom.moonless_handle");
        // If the offset is missing, all values are zero and the handle sits at the torso bone's
        // origin.
        float tx = ho != null ? ho.tx : 0.0f, ty = ho != null ? ho.ty : 0.0f, tz = ho != null ? ho.tz : 0.0f;
        float rotX = ho != null ? ho.rotX : 0.0f, rotY = ho != null ? ho.rotY : 0.0f, rotZ = ho != null ? ho.rotZ : 0.0f;

        OpenMatrix4f haftPose = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
        haftPose.translate(tx, ty, tz);
        postStack.m_85836_();
        MathUtils.mulStack(postStack, haftPose);
        // The rotations apply in X, Y, Z order. Reordering them changes the final orientation.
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
        // The yamato is always worn at the waist. The other two blades follow
        // Config.sheatheUchigatanaAtWaist.
        boolean atWaist = type.equals("yamato") || Config.sheatheUchigatanaAtWaist;
        boolean yawTurn = type.equals("yamato");

        postStack.m_85836_();

        if (atWaist) {
            TuneableOffset base = TuneableOffset.REGISTRY.get("uchigatana");
            OpenMatrix4f torso = new OpenMatrix4f(poses[humanoidArmature.torso.getId()]);
            if (base != null) torso.translate(base.tx, base.ty, base.tz);
            // The half-turn is applied after the base translation, so it pivots about the
            // translated position.
            if (yawTurn) torso = turnAboutVertical(torso);
            MathUtils.mulStack(postStack, torso);
            if (base != null) {
                postStack.m_252781_(Axis.f_252529_.m_252977_(base.rotX));
                postStack.m_252781_(Axis.f_252436_.m_252977_(base.rotY));
                postStack.m_252781_(Axis.f_252403_.m_252977_(base.rotZ));
            }
            applyOffset(postStack, TuneableOffset.REGISTRY.get(offsetKey + "_waist"), false);
        } else {
            RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(blade);
            // This early return balances the m_85836_ call made above.
            if (ri == null) { postStack.m_85849_(); return; }
            OpenMatrix4f chest = resolveChestCorrectionViaMainHand(ri, entitypatch, humanoidArmature, poses);
            if (yawTurn) chest = turnAboutVertical(chest);
            MathUtils.mulStack(postStack, chest);
            applyOffset(postStack, TuneableOffset.REGISTRY.get(offsetKey + "_back"), false);
        }

        if (type.equals("yamato")) {
            SheathCollisionSystem.checkAndPlaySound(player, offsetKey, postStack);
            // Renders a fresh single stack of the item, so data on the held stack does not affect
            // this render.
            itemRenderer.m_269128_(new ItemStack(blade.m_41720_()), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
        } else {
            itemRenderer.m_269128_(blade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);

            Item sheath = SheathAllowlist.isSheathAllowed(blade)
                    ? ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("cdmoveset:" + type + "_sheath"))
                    : null;
            if (sheath != null && sheath != Items.f_41852_) {
                // Extra drop along the local Y axis, applied after the tuned sheath offset. The
                // 180° rotation that follows turns the sheath model around.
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
     * Rotates 180° about the vertical axis through the matrix's own translation. Position is kept
     * while facing is reversed, because the turn is translate(p), then rotate, then translate(-p),
     * applied in front.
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
        // The great tachi ignores the spec's items: the waist mode uses the variant with a string,
        // the back mode the plain sheath.
        if (rl != null && "cdmoveset:great_tachi".equals(rl.toString())) {
            return atWaist ? Epic_fight_sheathing_master.GREAT_TACHI_SHEATH_WITH_STRING.get()
                           : Epic_fight_sheathing_master.GREAT_TACHI_SHEATH.get();
        }
        return atWaist ? spec.waistSheathItem().get() : spec.backSheathItem().get();
    }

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
     * Conjugates the nudge by the bone pose (bone × nudge × bone⁻¹). A nudge authored in the
     * bone's local axes can then be applied in front of a model-space matrix. A null matrix, or
     * one with no "_all" entry, is returned unchanged.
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

    private static boolean isOffhandMirrorTachi(ItemStack stack) {
        ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (rl == null || !"cdmoveset".equals(rl.m_135827_())) return false;
        String p = rl.m_135815_();
        // Matches "great_tachi" and any path of the form "s_…_tachi".
        return p.equals("great_tachi") || (p.startsWith("s_") && p.endsWith("_tachi"));
    }

    private static void renderOffhandDetachedSheath(LivingEntityPatch entitypatch, Player player, PoseStack postStack,
                                                    MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses,
                                                    HumanoidArmature humanoidArmature, ItemRenderer itemRenderer) {
        ItemStack off = player.m_21206_();
        if (off.m_41619_() || !isOffhandMirrorTachi(off) || !SheathAllowlist.isSheathAllowed(off)) return;
        if (weaponCategoryOf(off) != CapabilityItem.WeaponCategories.TACHI) return;
        DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(CapabilityItem.WeaponCategories.TACHI);
        RenderItemBase ri = ClientEngine.getInstance().renderEngine.getItemRenderer(off);
        if (spec == null || ri == null) return;
        boolean atWaist = !useWaistConfig(off, CapabilityItem.WeaponCategories.TACHI);
        try {
            // instanceSlot is set only for this render and restored to 0 in finally, even if
            // rendering throws.
            SheathCollisionSystem.instanceSlot = 41;
            renderDetachedSheathAtMode(off, CapabilityItem.WeaponCategories.TACHI, spec, ri, entitypatch,
                    postStack, buffer, packedLight, poses, humanoidArmature, itemRenderer, atWaist);
        } finally {
            SheathCollisionSystem.instanceSlot = 0;
        }
    }
}
