/*
 * Draws certain mesh-based weapons stowed on an entity's waist or back by reusing the skinned mesh
 * of the item's own renderer and feeding it pose matrices built here. An item is handled only when
 * its registry id maps to a tuning prefix. That prefix then selects the carry style (scabbard fit,
 * default waist or back placement, fixed torso-relative matrix, EF-style carry, dual blades, worn
 * on the hands, or driven by the item's own armature), each adjustable through TuneableOffset
 * entries keyed by the prefix plus a suffix. Mesh, texture and glow are read from the renderer by
 * reflection once and cached per renderer, and a shared FAILED marker stops later attempts. After
 * drawing, the same frame is multiplied onto the pose stack so SheathCollisionSystem can test
 * hitboxes, and optional box sheaths are rendered as ordinary items.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import yesman.epicfight.api.animation.AnimationClip;
import yesman.epicfight.api.animation.AnimationManager;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.MathUtils;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.api.utils.math.Vec3f;
import yesman.epicfight.client.ClientEngine;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;
import yesman.epicfight.model.armature.HumanoidArmature;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public final class MeshWeaponIdleRenderer {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Renderers are recognised by exact runtime class name, so subclasses of these classes do not
    * match; isAvalonMeshRenderer and readRenderer decide how each one is read.
    */
   private static final String AVALON_MESH_RENDERER = "com.merlin204.avalon.entity.client.renderer.patch.item.RenderMeshItem";
   private static final String EFN_FALCHION_RENDERER = "com.hm.efn.client.renderer.RenderFalchion";
   private static final String EFN_YAMATO_RENDERER = "com.hm.efn.client.renderer.RenderYamato_DMC";
   private static final String EFN_MURASAMA_RENDERER = "com.hm.efn.client.renderer.RenderMurasama";
   private static final String EFN_MORTALBLADE_RENDERER = "com.hm.efn.client.renderer.RenderMortalBlade";
   private static final String AVALON_ANIMATION_RENDERER = "com.merlin204.avalon.entity.client.renderer.patch.item.RenderAnimationItem";
   /**
    * Maps an item's registry id string to the prefix used for every tuning, placement and hitbox
    * lookup below. Several ids may share a prefix: efn:fire_exsiliumgladius and
    * efn:exsiliumgladius both resolve to efn.exsiliumgladius, so they are placed and tuned alike.
    * Ids not listed are never drawn by this class.
    */
   private static final Map<String, String> TUNING_KEYS = Map.ofEntries(Map.entry("efn:air_tachi", "efn.air_tachi"), Map.entry("efn:co_tachi", "efn.co_tachi"), Map.entry("efn:sword_of_pioneer", "efn.sword_of_pioneer"), Map.entry("efn:ruinsgreatsword", "efn.ruinsgreatsword"), Map.entry("efn:nf_shortsword", "efn.nf_shortsword"), Map.entry("efn:nf_shortsword_2", "efn.nf_shortsword_2"), Map.entry("efn:meen_spear", "efn.meen_spear"), Map.entry("efn:crescent_moon", "efn.crescent_moon"), Map.entry("efn:thornwheel", "efn.thornwheel"), Map.entry("efn:crimson_moon", "efn.crimson_moon"), Map.entry("efn:exsiliumgladius", "efn.exsiliumgladius"), Map.entry("efn:fire_exsiliumgladius", "efn.exsiliumgladius"), Map.entry("efn:nf_dual_sword", "efn.nf_dual_sword"), Map.entry("efn:broadblade", "efn.broadblade"), Map.entry("efn:hf_murasama", "efn.hf_murasama"), Map.entry("efn:hf_blade", "efn.hf_blade"), Map.entry("efn:kusabimaru", "efn.kusabimaru"), Map.entry("efn:nf_claw", "efn.nf_claw"), Map.entry("efn:yamato_dmc_in_sheath", "efn.yamato_dmc_in_sheath"), Map.entry("efn:yamato_dmc4_in_sheath", "efn.yamato_dmc4_in_sheath"));
   /**
    * Per-prefix scabbard fit used by placement: after pitching by pitchDeg and turning 180
    * degrees, the weapon point jx, jy, jz is moved onto the target tx, ty, tz. Items listed here
    * also get a torso pose for their scabbard and the held scabbard hitbox check.
    */
   private static final Map<String, ScabbardFit> SCABBARD_FIT = Map.of("efn.co_tachi", new ScabbardFit(0.39F, 0.92F, -0.6F, -0.25F, 0.97F, -0.58F, 28.7F), "efn.sword_of_pioneer", new ScabbardFit(0.38F, 0.88F, -0.2F, -0.29F, 1.02F, -0.45F, 32.5F));
   /**
    * Default waist target in the torso frame; right-hip items flip the X sign, so -0.34 becomes
    * 0.34.
    */
   private static final float WAIST_TARGET_X = -0.34F;
   private static final float WAIST_TARGET_Y = 0.86F;
   private static final float WAIST_TARGET_Z = -0.04F;
   private static final float WAIST_PITCH_DEG = 25.0F;
   /**
    * Default back target in the chest frame; leftBack negates the X offset, the Z tilt and the 90
    * degree yaw.
    */
   private static final float BACK_TARGET_X = 0.15F;
   private static final float BACK_TARGET_Y = 1.65F;
   private static final float BACK_TARGET_Z = 0.22F;
   private static final float BACK_TILT_DEG = 70.0F;
   /**
    * Prefixes placed on the right hip instead of the left when no role rule applies.
    */
   private static final Set<String> RIGHT_HIP = Set.of("efn.nf_shortsword", "efn.nf_shortsword_2");
   /**
    * For these prefixes the side comes from the leftSide argument: the off-hand copy uses the _off
    * tuning keys and goes left, while the main-hand copy goes to the right hip.
    */
   private static final Set<String> SIDE_BY_ROLE = Set.of("efn.exsiliumgladius");
   /**
    * Prefixes positioned by a carry matrix on chestPose instead of by placement; the matrix comes
    * from ANIM_CARRY or, failing that, from the efCarry supplier.
    */
   private static final Set<String> EF_STYLE = Set.of("efn.meen_spear", "efn.crescent_moon", "efn.thornwheel", "efn.crimson_moon");
   /**
    * Drawn on the back whatever the waist config or WAIST_ONLY says.
    */
   private static final Set<String> BACK_ONLY = Set.of("efn.meen_spear", "efn.crescent_moon", "efn.thornwheel", "efn.crimson_moon");
   /**
    * Fixed row-major carry matrix per prefix, used in preference to the efCarry supplier.
    */
   private static final Map<String, float[]> ANIM_CARRY = Map.of("efn.crimson_moon", new float[]{0.00843F, 0.92119F, -0.38904F, 0.14448F, 0.06831F, 0.38761F, 0.91929F, -0.09397F, 0.99763F, -0.03432F, -0.05965F, 0.38729F, 0.0F, 0.0F, 0.0F, 1.0F});

   // Builds a matrix from 16 values given row by row.
   private static OpenMatrix4f fromRowMajor(float[] v) {
      // The fields are named column first, so row 0, column 1 (v[1]) lands in m10.
      OpenMatrix4f r = new OpenMatrix4f().setIdentity();
      r.m00 = v[0];  r.m10 = v[1];  r.m20 = v[2];  r.m30 = v[3];
      r.m01 = v[4];  r.m11 = v[5];  r.m21 = v[6];  r.m31 = v[7];
      r.m02 = v[8];  r.m12 = v[9];  r.m22 = v[10]; r.m32 = v[11];
      r.m03 = v[12]; r.m13 = v[13]; r.m23 = v[14]; r.m33 = v[15];
      return r;
   }

   /**
    * These per-prefix tables are assigned in the static block further down.
    */
   private static final Map<String, String> EXTRA_HITBOX;
   private static final Set<String> WAIST_ONLY;
   private static final Map<String, String> WORN_ITEMS;
   private static final Map<String, String> ARMATURE_CARRY;
   private static final float[] K_MURASAMA;
   private static final float[] K_YAMATO;
   private static final Map<String, float[]> LEFT_SHEATHED;
   private static final Set<String> DUAL_BLADE;
   private static final Set<String> SWAY_FAILED;
   private static final Map<String, String> SWAY_CLIP;

   /**
    * Builds pose matrices for an item armature worn on the hands. Item joints whose names end in
    * _R or _L follow the live armature's Hand_R or Hand_L, tuned by the prefix key and the
    * prefix_l key, with optional sway from clipKey. Returns null if either hand joint is missing
    * or its id falls outside poses; tryRender then draws nothing for that frame.
    */
   private static OpenMatrix4f[] wornPoses(Armature item, Armature live, OpenMatrix4f[] poses, String prefix, String clipKey) {
      Joint handR = live.searchJointByName("Hand_R");
      Joint handL = live.searchJointByName("Hand_L");
      if (handR != null && handL != null && handR.getId() < poses.length && handL.getId() < poses.length) {
         OpenMatrix4f sR = handSkin(poses, handR, TuneableOffset.REGISTRY.get(prefix));
         OpenMatrix4f sL = handSkin(poses, handL, TuneableOffset.REGISTRY.get(prefix + "_l"));
         // Sway is sampled relative to the item's own hand joints, so each joint keeps its
         // animated offset from the hand it follows.
         OpenMatrix4f[] relR = clipKey == null ? null : swayRelative(item, clipKey, "Hand_R");
         OpenMatrix4f[] relL = clipKey == null ? null : swayRelative(item, clipKey, "Hand_L");
         int n = item.getJointNumber();
         OpenMatrix4f[] out = new OpenMatrix4f[n];

         for (int j = 0; j < n; j++) {
            Joint jt = item.searchJointById(j);
            if (jt == null) {
               // A gap in the joint ids gets identity, so the output array has no null entries.
               out[j] = new OpenMatrix4f().setIdentity();
            } else {
               String name = jt.getName();
               // The inverted toOrigin of this item joint is composed last onto every result
               // below.
               OpenMatrix4f bw = new OpenMatrix4f(jt.getToOrigin());
               bw.invert();
               // The optional group allows a dotted suffix: Blade_R and Blade_R.001 count as
               // right, Blade_Rx does not.
               boolean right = name.matches(".*_R(\\..*)?");
               boolean left = name.matches(".*_L(\\..*)?");
               if (!right && !left) {
                  // Joints with neither suffix get no hand or sway transform, only their inverted
                  // bind.
                  out[j] = bw;
               } else {
                  OpenMatrix4f pj = new OpenMatrix4f(right ? sR : sL);
                  OpenMatrix4f[] rel = right ? relR : relL;
                  // rel has null entries for joints swayRelative could not pose; those joints stay
                  // rigid to the hand.
                  if (rel != null && j < rel.length && rel[j] != null) {
                     pj.mulBack(rel[j]);
                  }

                  pj.mulBack(bw);
                  out[j] = pj;
               }
            }
         }

         return out;
      } else {
         return null;
      }
   }

   /**
    * Returns the hand's pose times its toOrigin, then applies the tuning offset as a translation,
    * X, Y and Z rotations in that order, and a uniform scale that is skipped at 1. With no offset,
    * the bare hand frame is returned.
    */
   private static OpenMatrix4f handSkin(OpenMatrix4f[] poses, Joint hand, TuneableOffset off) {
      OpenMatrix4f s = new OpenMatrix4f(poses[hand.getId()]);
      s.mulBack(hand.getToOrigin());
      if (off != null) {
         s.translate(off.tx, off.ty, off.tz);
         s.rotateDeg(off.rotX, Vec3f.X_AXIS);
         s.rotateDeg(off.rotY, Vec3f.Y_AXIS);
         s.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
         if (off.scale != 1.0F) {
            s.scale(off.scale, off.scale, off.scale);
         }
      }

      return s;
   }

   /**
    * Renderers that drive the mesh with the item's own armature instead of the humanoid one. For
    * these, tryRender builds poses for that armature, and climbingStowed treats them as stowed
    * while climbing.
    */
   private static boolean usesItemArmature(RenderItemBase renderer) {
      String name = renderer.getClass().getName();
      return name.equals(AVALON_ANIMATION_RENDERER) || name.equals(EFN_MORTALBLADE_RENDERER);
   }

   /**
    * Only the mortal blade renderer has a second form. Its public shouldUseMesh2 is called by
    * reflection with the entity's patch; a missing patch, any result other than TRUE, or any
    * exception counts as the first form.
    */
   private static boolean usesSecondForm(RenderItemBase renderer, Entity entity) {
      try {
         if (!renderer.getClass().getName().equals(EFN_MORTALBLADE_RENDERER)) {
            return false;
         } else {
            LivingEntityPatch<?> patch = EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class);
            if (patch == null) {
               return false;
            } else {
               Object r = renderer.getClass().getMethod("shouldUseMesh2", LivingEntityPatch.class).invoke(renderer, patch);
               return Boolean.TRUE.equals(r);
            }
         }
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Debug trace of ladder handling for the local player only. It builds a one-line state string
    * and logs it only when it differs from the last one stored for the same where key, so a steady
    * state logs once. Any exception is ignored.
    */
   public static void logLadderState(String where, LivingEntityPatch<?> patch, ItemStack stack, boolean result) {
      try {
         if (!(patch.getOriginal() instanceof LocalPlayer)) {
            return;
         }

         var main = patch.getParentJointOfHand(InteractionHand.MAIN_HAND);
         var off = patch.getParentJointOfHand(InteractionHand.OFF_HAND);
         String state = where + " item=" + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " mainJoint=" + (main == null ? "null" : main.getName()) + " offJoint=" + (off == null ? "null" : off.getName()) + " climbable=" + patch.getOriginal().m_6147_() + " motion=" + String.valueOf(patch.getCurrentLivingMotion()) + " result=" + result;
         String prev = LAST_LADDER_STATE.put(where, state);
         if (!state.equals(prev)) {
            LOGGER.debug("[efsm][ladder] {}", state);
         }
      } catch (Throwable ignored) {
      }
   }

   /**
    * Looks up the tuning prefix for an item and caches it. Unmapped items and items with no
    * registry key are cached as the empty string, so the registry is consulted only once per item;
    * that marker is turned back into null for callers.
    */
   private static String tuningPrefix(Item item) {
      String cached = ID_PREFIX.get(item);
      if (cached == null) {
         ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
         String prefix = id == null ? null : TUNING_KEYS.get(id.toString());
         cached = prefix == null ? "" : prefix;
         ID_PREFIX.put(item, cached);
      }

      return cached.isEmpty() ? null : cached;
   }

   /**
    * Warns once per key while the class is loaded; later calls with the same key are dropped even
    * if the message differs, so only an item's first failure reason is logged under its id key.
    */
   private static void logOnce(String key, String message, Throwable t) {
      if (LOGGED.add(key)) {
         if (t != null) {
            LOGGER.warn("[efsm] mesh weapon idle display: {} ({})", message, t.toString());
         } else {
            LOGGER.warn("[efsm] mesh weapon idle display: {}", message);
         }
      }

   }

   /**
    * Draws the stowed mesh for stack and reports whether it was handled. Returns false only when
    * the item has no tuning prefix, or is a worn item not configured for the waist. Every other
    * path, including lookup failures and caught exceptions, ends at the final return true, whether
    * or not anything was drawn.
    */
   public static boolean tryRender(ItemStack stack, Entity entity, PoseStack postStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, HumanoidArmature armature, OpenMatrix4f chestPose, Supplier<OpenMatrix4f> efCarry, boolean leftSide, boolean climbing) {
      String prefix = tuningPrefix(stack.m_41720_());
      if (prefix == null) {
         return false;
      } else {
         // Example: prefix efn.exsiliumgladius with leftSide true gives left true, role _off and
         // back key efn.exsiliumgladius_back_off; any other prefix ignores leftSide.
         boolean byRole = SIDE_BY_ROLE.contains(prefix);
         boolean left = byRole && leftSide;
         String role = left ? "_off" : "";
         ScabbardFit scabbard = SCABBARD_FIT.get(prefix);
         // BACK_ONLY wins over both WAIST_ONLY and the per-prefix config.
         boolean waist = !BACK_ONLY.contains(prefix) && (WAIST_ONLY.contains(prefix) || Config.isMeshWeaponAtWaist(prefix));
// Every break out of this block skips the rest of the drawing and falls through to return true.
draw: {
            RenderItemBase renderer;
            try {
               renderer = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
            } catch (Throwable t) {
               logOnce("renderer-lookup", "renderer lookup failed; nothing drawn", t);
               break draw;
            }

            if (!isAvalonMeshRenderer(renderer)) {
               String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
               logOnce(id, "item is not rendered by Avalon's mesh_item (renderer=" + (renderer == null ? "null" : renderer.getClass().getName()) + "); nothing drawn", null);
               break draw;
            }

            // DATA holds MeshData, the FAILED marker, or nothing yet; FAILED renderers are skipped
            // without logging again.
            Object data = DATA.get(renderer);
            if (data == FAILED) {
               break draw;
            }

            String itemKey = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));

            try {
               // A renderer's fields are read on first use only, and the result, MeshData or
               // FAILED, is cached for later frames.
               if (data == null) {
                  data = readRenderer(renderer, itemKey);
                  DATA.put(renderer, data);
                  if (data == FAILED) {
                     break draw;
                  }
               }

               MeshData md = (MeshData)data;
               // The second form needs both mesh2 and texture2, and only the mortal blade path of
               // readRenderer fills them.
               boolean altForm = md.mesh2() != null && md.texture2() != null && usesSecondForm(renderer, entity);
               Object meshObj = (altForm ? md.mesh2() : md.mesh()).get();
               ResourceLocation drawTexture = altForm ? md.texture2() : md.texture();
               ResourceLocation drawGlow = altForm ? md.glow2() : md.glow();
               // A mesh that resolves to anything else marks the renderer FAILED, so this check is
               // not repeated each frame.
               if (!(meshObj instanceof SkinnedMesh)) {
                  logOnce(itemKey, itemKey + ": mesh_main did not resolve to a SkinnedMesh; nothing drawn", null);
                  DATA.put(renderer, FAILED);
                  break draw;
               }

               SkinnedMesh mesh = (SkinnedMesh)meshObj;
               // Example: prefix efn.co_tachi uses key efn.co_tachi at the waist and
               // efn.co_tachi_back on the back. While climbing at the waist, a registered
               // efn.co_tachi_ladder entry replaces the key and drops the role suffix.
               String offKey = waist ? prefix + role : prefix + "_back" + role;
               if (waist && climbing && TuneableOffset.REGISTRY.containsKey(prefix + "_ladder")) {
                  offKey = prefix + "_ladder";
               }

               TuneableOffset off = TuneableOffset.REGISTRY.get(offKey);
               // Waist items hang from the torso entry in poses; back items hang from the
               // chestPose argument, not from the chest entry in poses.
               Joint base = waist ? armature.torso : armature.chest;
               OpenMatrix4f basePose = waist ? poses[base.getId()] : chestPose;
               // bind is the inverted toolR toOrigin and grip is its translation; placement
               // subtracts grip before composing bind.
               OpenMatrix4f bind = new OpenMatrix4f(armature.toolR.getToOrigin());
               bind.invert();
               Vec3f grip = bind.toTranslationVector();
               // m starts as the base joint's pose times its toOrigin; each branch below either
               // extends it or rebuilds it.
               OpenMatrix4f m = new OpenMatrix4f(basePose);
               m.mulBack(base.getToOrigin());
               OpenMatrix4f all = null;
               // The _all offset moves both the weapon and, further down, the scabbard torso pose
               // together. It applies only to scabbard-fit items at the waist.
               if (scabbard != null && waist) {
                  TuneableOffset allOff = TuneableOffset.REGISTRY.get(prefix + "_all");
                  if (allOff != null) {
                     all = new OpenMatrix4f().setIdentity();
                     all.translate(allOff.tx, allOff.ty, allOff.tz);
                     all.rotateDeg(allOff.rotX, Vec3f.X_AXIS);
                     all.rotateDeg(allOff.rotY, Vec3f.Y_AXIS);
                     all.rotateDeg(allOff.rotZ, Vec3f.Z_AXIS);
                     m.mulBack(all);
                  }
               }

               OpenMatrix4f mLeft = null;
               float[] kLeft = LEFT_SHEATHED.get(prefix);
               String wornClip = WORN_ITEMS.get(prefix);
               boolean worn = wornClip != null;
               // A worn item not configured for the waist returns false here, before anything is
               // drawn.
               if (worn && !Config.isMeshWeaponAtWaist(prefix)) {
                  return false;
               }

               String carryClip = ARMATURE_CARRY.get(prefix);
               boolean carryDirect = carryClip != null;
               OpenMatrix4f efStyle = null;
               // Branch order matters: armature carry first, then the EF-style matrix, then the
               // fixed left-sheathed matrix, then dual blades, then plain placement.
               if (EF_STYLE.contains(prefix)) {
                  float[] animCarry = ANIM_CARRY.get(prefix);
                  // ANIM_CARRY takes precedence; if efCarry is null or yields null, efStyle stays
                  // null and the later branches are tried.
                  efStyle = animCarry != null ? fromRowMajor(animCarry) : (efCarry != null ? efCarry.get() : null);
               }

               if (carryDirect) {
                  // Armature carry discards the base frame built above. It starts again from the
                  // torso pose and applies the whole offset (translation, rotations, scale)
                  // directly.
                  m = new OpenMatrix4f(poses[armature.torso.getId()]);
                  m.mulBack(armature.torso.getToOrigin());
                  if (off != null) {
                     m.translate(off.tx, off.ty, off.tz);
                     m.rotateDeg(off.rotX, Vec3f.X_AXIS);
                     m.rotateDeg(off.rotY, Vec3f.Y_AXIS);
                     m.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
                     if (off.scale != 1.0F) {
                        m.scale(off.scale, off.scale, off.scale);
                     }
                  }
               } else if (efStyle != null) {
                  // EF-style carry starts from chestPose without the chest toOrigin. The offset
                  // translation goes before the carry matrix and the rotations and scale go after
                  // it, so translation moves in chest space while rotation turns about the carried
                  // weapon.
                  m = new OpenMatrix4f(chestPose);
                  if (off != null) {
                     m.translate(off.tx, off.ty, off.tz);
                  }

                  m.mulBack(efStyle);
                  if (off != null) {
                     m.rotateDeg(off.rotX, Vec3f.X_AXIS);
                     m.rotateDeg(off.rotY, Vec3f.Y_AXIS);
                     m.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
                     if (off.scale != 1.0F) {
                        m.scale(off.scale, off.scale, off.scale);
                     }
                  }
               } else if (kLeft != null) {
                  // Same split as the EF-style branch, but on the raw torso pose with the fixed
                  // left-sheathed matrix. This is also the case that later writes m into toolL
                  // instead of toolR.
                  m = new OpenMatrix4f(poses[armature.torso.getId()]);
                  if (off != null) {
                     m.translate(off.tx, off.ty, off.tz);
                  }

                  m.mulBack(fromRowMajor(kLeft));
                  if (off != null) {
                     m.rotateDeg(off.rotX, Vec3f.X_AXIS);
                     m.rotateDeg(off.rotY, Vec3f.Y_AXIS);
                     m.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
                     if (off.scale != 1.0F) {
                        m.scale(off.scale, off.scale, off.scale);
                     }
                  }
               } else if (DUAL_BLADE.contains(prefix)) {
                  // The left blade starts from the same base frame and is placed through toolL's
                  // bind and grip, using the _l key at the waist or the _back_l key on the back.
                  mLeft = new OpenMatrix4f(m);
                  OpenMatrix4f bindL = new OpenMatrix4f(armature.toolL.getToOrigin());
                  bindL.invert();
                  Vec3f gripL = bindL.toTranslationVector();
                  if (waist) {
                     m.mulBack(placement(null, true, true, false, off, bind, grip));
                     mLeft.mulBack(placement(null, true, false, false, TuneableOffset.REGISTRY.get(prefix + "_l"), bindL, gripL));
                  } else {
                     m.mulBack(rearCrossPlacement(false, off, bind, grip));
                     mLeft.mulBack(rearCrossPlacement(true, TuneableOffset.REGISTRY.get(prefix + "_back_l"), bindL, gripL));
                  }
               } else {
                  // Role items pick the hip from their side and other items from RIGHT_HIP. The
                  // scabbard fit is used only at the waist, so scabbard items on the back go
                  // through the default back placement.
                  m.mulBack(placement(waist ? scabbard : null, waist, byRole ? !left : RIGHT_HIP.contains(prefix), left, off, bind, grip));
               }

               Armature drawArmature = armature;
               // For item-armature renderers the item's own armature is read each frame; if it
               // cannot be read, the renderer is marked FAILED.
               if (usesItemArmature(renderer)) {
                  drawArmature = itemArmature(stack.m_41720_());
                  if (drawArmature == null) {
                     logOnce(itemKey, itemKey + ": the item's own armature could not be read; nothing drawn", null);
                     DATA.put(renderer, FAILED);
                     break draw;
                  }
               }

               // poses is cloned so the caller's array keeps its entries when the held joint and,
               // below, the torso entry are replaced.
               OpenMatrix4f[] drawPoses = poses.clone();
               Joint held = kLeft != null ? armature.toolL : armature.toolR;
               drawPoses[held.getId()] = m;
               if (mLeft != null) {
                  drawPoses[armature.toolL.getId()] = mLeft;
               }

               // meshPoses is the same array as drawPoses unless it is replaced below, so later
               // writes to drawPoses also reach the humanoid draw.
               OpenMatrix4f[] meshPoses = drawPoses;
               // Item-armature meshes share one frame f for all joints: m times the toolR toOrigin
               // (the inverse of bind), except in armature carry, where m was built from the torso
               // and is used as is. Each joint then adds its sway offset and its inverted bind.
               if (drawArmature != armature && !worn) {
                  OpenMatrix4f f = new OpenMatrix4f(m);
                  OpenMatrix4f bindInv = new OpenMatrix4f(bind);
                  bindInv.invert();
                  if (!carryDirect) {
                     f.mulBack(bindInv);
                  }

                  int n = drawArmature.getJointNumber();
                  meshPoses = new OpenMatrix4f[n];
                  String swayKey = carryDirect ? carryClip : SWAY_CLIP.get(prefix);
                  // Armature carry sways relative to Torso using its idle clip; other prefixes use
                  // SWAY_CLIP relative to Tool_R. Without a clip the item is drawn rigid.
                  OpenMatrix4f[] sway = swayKey == null ? null : swayRelative(drawArmature, swayKey, carryDirect ? "Torso" : "Tool_R");

                  for (int j = 0; j < n; j++) {
                     Joint jt = drawArmature.searchJointById(j);
                     if (jt == null) {
                        // Joints missing from the armature get f alone, with no sway or bind.
                        meshPoses[j] = new OpenMatrix4f(f);
                     } else {
                        OpenMatrix4f bw = new OpenMatrix4f(jt.getToOrigin());
                        bw.invert();
                        OpenMatrix4f pj = new OpenMatrix4f(f);
                        if (sway != null && sway[j] != null) {
                           pj.mulBack(sway[j]);
                        }

                        pj.mulBack(bw);
                        meshPoses[j] = pj;
                     }
                  }
               }

               // Worn items replace meshPoses entirely with hand-following poses; if wornPoses
               // returns null, nothing is drawn.
               if (worn && drawArmature != armature) {
                  OpenMatrix4f[] wp = wornPoses(drawArmature, armature, poses, prefix, wornClip);
                  if (wp == null) {
                     break draw;
                  }

                  meshPoses = wp;
               }

               OpenMatrix4f torsoBind;
               OpenMatrix4f scabbardPose;
               // Replaces the humanoid torso entry so a torso-bound scabbard follows the same
               // frame as the weapon: base pose, base toOrigin, _all, then the inverted torso
               // toOrigin.
               if (all != null) {
                  torsoBind = new OpenMatrix4f(armature.torso.getToOrigin());
                  torsoBind.invert();
                  scabbardPose = new OpenMatrix4f(basePose);
                  scabbardPose.mulBack(base.getToOrigin());
                  scabbardPose.mulBack(all);
                  scabbardPose.mulBack(torsoBind);
                  drawPoses[armature.torso.getId()] = scabbardPose;
               }

               // On the back the scabbard travels with the weapon: m times the inverse of the
               // weapon's waist scabbard placement keeps the torso-bound scabbard in the same pose
               // relative to the blade as it has at the waist.
               if (scabbard != null && !waist) {
                  OpenMatrix4f pwInv = placement(scabbard, true, false, false, TuneableOffset.REGISTRY.get(prefix), bind, grip);
                  pwInv.invert();
                  torsoBind = new OpenMatrix4f(armature.torso.getToOrigin());
                  torsoBind.invert();
                  scabbardPose = new OpenMatrix4f(m);
                  scabbardPose.mulBack(pwInv);
                  scabbardPose.mulBack(torsoBind);
                  drawPoses[armature.torso.getId()] = scabbardPose;
               }

               // The pop sits in finally so the pose stack stays balanced even if drawing throws.
               postStack.m_85836_();

               try {
                  mesh.draw(postStack, buffer, RenderType.m_110458_(drawTexture), packedLight, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.f_118083_, drawArmature, meshPoses);
                  // The glow pass reuses the same poses, with its own render type and alpha 0.9.
                  if (drawGlow != null) {
                     mesh.draw(postStack, buffer, RenderType.m_234338_(drawGlow), packedLight, 1.0F, 1.0F, 1.0F, 0.9F, OverlayTexture.f_118083_, drawArmature, meshPoses);
                  }
               } finally {
                  postStack.m_85849_();
               }

               // Hitbox checks need an entity and are skipped for worn items.
               if (entity != null && !worn) {
                  try {
                     postStack.m_85836_();

                     try {
                        SheathFit boxSheath = SHEATH_FIT.get(prefix);
                        // The hitbox frame follows what is drawn. It uses the box sheath frame if
                        // there is one; otherwise, in armature carry, the item armature's Sheath1
                        // joint pose (or m if that joint is missing). For scabbard items it uses
                        // the torso entry of drawPoses, moved above where that applies, and m in
                        // all other cases.
                        if (boxSheath != null) {
                           applySheathFrame(postStack, boxSheath, prefix, m);
                        } else if (carryDirect) {
                           Joint sheathJoint = drawArmature.searchJointByName("Sheath1");
                           OpenMatrix4f z = sheathJoint == null ? null : meshPoses[sheathJoint.getId()];
                           MathUtils.mulStack(postStack, z != null ? z : m);
                        } else {
                           MathUtils.mulStack(postStack, scabbard != null ? drawPoses[armature.torso.getId()] : m);
                        }

                        SheathCollisionSystem.checkAndPlaySound(entity, prefix + role, postStack);
                        String extra = EXTRA_HITBOX.get(prefix);
                        if (extra != null) {
                           SheathCollisionSystem.checkAndPlaySound(entity, extra, postStack);
                        }

                        // The left blade's hitbox is tested from a fresh copy of the saved state:
                        // the pop and push drop the right-side transform before mLeft is applied,
                        // and the outer finally pops this copy.
                        if (mLeft != null) {
                           postStack.m_85849_();
                           postStack.m_85836_();
                           MathUtils.mulStack(postStack, mLeft);
                           SheathCollisionSystem.checkAndPlaySound(entity, prefix + "_l", postStack);
                        }
                     } finally {
                        postStack.m_85849_();
                     }
                  } catch (Throwable t) {
                     logOnce(itemKey + "#collision", itemKey + ": collision check failed", t);
                  }
               }

               // The box sheath is drawn only for stacks that pass SheathAllowlist. A failure
               // there is logged on its own key and does not mark the renderer FAILED.
               SheathFit sheathFit = SHEATH_FIT.get(prefix);
               if (sheathFit != null && SheathAllowlist.isOwnSheathAllowed(stack)) {
                  try {
                     drawBoxSheath(sheathFit, prefix, m, postStack, buffer, packedLight);
                  } catch (Throwable t) {
                     logOnce(itemKey + "#sheath", itemKey + ": drawing the sheath failed", t);
                  }
               }

               return true;
            } catch (Throwable t) {
               DATA.put(renderer, FAILED);
               logOnce(itemKey, itemKey + ": drawing failed; nothing drawn from now on", t);
            }
         }

         return true;
      }
   }

   /**
    * Multiplies the sheath frame onto the top of postStack: m, then the fit's centre plus any
    * _sheath offset, then the fit's tilt plus rotX, then the offset's other rotations and a scale
    * on the third axis only. With no _sheath offset, only centre and tilt are applied. It neither
    * pushes nor pops; callers wrap it.
    */
   private static void applySheathFrame(PoseStack postStack, SheathFit fit, String prefix, OpenMatrix4f m) {
      TuneableOffset t = TuneableOffset.REGISTRY.get(prefix + "_sheath");
      MathUtils.mulStack(postStack, m);
      postStack.m_252880_(fit.cx() + (t != null ? t.tx : 0.0F), fit.cy() + (t != null ? t.ty : 0.0F), fit.cz() + (t != null ? t.tz : 0.0F));
      postStack.m_252781_(Axis.f_252529_.m_252977_(fit.tiltDeg() + (t != null ? t.rotX : 0.0F)));
      if (t != null) {
         postStack.m_252781_(Axis.f_252436_.m_252977_(t.rotY));
         postStack.m_252781_(Axis.f_252403_.m_252977_(t.rotZ));
         if (t.scale != 1.0F) {
            postStack.m_85841_(1.0F, 1.0F, t.scale);
         }
      }

   }

   /**
    * Draws the box sheath in its stowed place while the weapon itself is out, then tests its
    * hitbox under the bare prefix. Unlike tryRender, it reads the chest from poses rather than
    * from a separate chest pose, ignores BACK_ONLY and side roles, and never uses a scabbard fit.
    * Errors are logged once per prefix.
    */
   public static void drawHeldSheath(ItemStack stack, Entity entity, PoseStack postStack, MultiBufferSource buffer, int packedLight, OpenMatrix4f[] poses, HumanoidArmature armature) {
      String prefix = tuningPrefix(stack.m_41720_());
      SheathFit fit = prefix == null ? null : SHEATH_FIT.get(prefix);
      if (fit != null && SheathAllowlist.isOwnSheathAllowed(stack)) {
         try {
            boolean waist = WAIST_ONLY.contains(prefix) || Config.isMeshWeaponAtWaist(prefix);
            TuneableOffset off = TuneableOffset.REGISTRY.get(waist ? prefix : prefix + "_back");
            Joint base = waist ? armature.torso : armature.chest;
            OpenMatrix4f bind = new OpenMatrix4f(armature.toolR.getToOrigin());
            bind.invert();
            Vec3f grip = bind.toTranslationVector();
            OpenMatrix4f m = new OpenMatrix4f(poses[base.getId()]);
            m.mulBack(base.getToOrigin());
            m.mulBack(placement(null, waist, RIGHT_HIP.contains(prefix), false, off, bind, grip));
            drawBoxSheath(fit, prefix, m, postStack, buffer, packedLight);
            if (entity != null) {
               postStack.m_85836_();

               try {
                  applySheathFrame(postStack, fit, prefix, m);
                  SheathCollisionSystem.checkAndPlaySound(entity, prefix, postStack);
               } finally {
                  postStack.m_85849_();
               }
            }
         } catch (Throwable t) {
            logOnce(prefix + "#held-sheath", prefix + ": drawing the held-weapon sheath failed", t);
         }
      }

   }

   /**
    * Renders the sheath as an ordinary item in the sheath frame; a new stack is made from the
    * fit's supplier on each call.
    */
   private static void drawBoxSheath(SheathFit fit, String prefix, OpenMatrix4f m, PoseStack postStack, MultiBufferSource buffer, int packedLight) {
      ItemStack sheath = new ItemStack(fit.item().get());
      postStack.m_85836_();

      try {
         applySheathFrame(postStack, fit, prefix, m);
         Minecraft.m_91087_().m_91291_().m_269128_(sheath, ItemDisplayContext.NONE, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
      } finally {
         postStack.m_85849_();
      }

   }

   /**
    * Hitbox check for scabbard-fit items while held; the frame is the torso entry of poses, with
    * no toOrigin or offset.
    */
   public static void checkHeldScabbardCollision(ItemStack stack, Entity entity, PoseStack postStack, OpenMatrix4f[] poses, HumanoidArmature armature) {
      if (entity != null) {
         String prefix = tuningPrefix(stack.m_41720_());
         if (prefix != null && SCABBARD_FIT.containsKey(prefix)) {
            try {
               postStack.m_85836_();

               try {
                  MathUtils.mulStack(postStack, poses[armature.torso.getId()]);
                  SheathCollisionSystem.checkAndPlaySound(entity, prefix, postStack);
               } finally {
                  postStack.m_85849_();
               }
            } catch (Throwable t) {
               logOnce(prefix + "#held-collision", prefix + ": held scabbard collision check failed", t);
            }

         }
      }
   }

   /**
    * Builds the local transform from the base joint frame to the weapon. The optional offset
    * translation comes first, so it moves in base space. Next comes either the scabbard fit or the
    * default waist or back target, then bind, then the offset's rotations and scale, which turn
    * the weapon about its bind frame.
    */
   private static OpenMatrix4f placement(ScabbardFit scabbard, boolean waist, boolean rightHip, boolean leftBack, TuneableOffset off, OpenMatrix4f bind, Vec3f grip) {
      OpenMatrix4f p = new OpenMatrix4f().setIdentity();
      if (off != null) {
         p.translate(off.tx, off.ty, off.tz);
      }

      // Scabbard fit: move to the target, pitch, turn 180 degrees, then shift by minus the joint
      // point so that point lands on the target; grip is not subtracted in this case.
      if (scabbard != null) {
         p.translate(scabbard.tx(), scabbard.ty(), scabbard.tz());
         p.rotateDeg(scabbard.pitchDeg(), Vec3f.X_AXIS);
         p.rotateDeg(180.0F, Vec3f.Y_AXIS);
         p.translate(-scabbard.jx(), -scabbard.jy(), -scabbard.jz());
      } else {
         if (waist) {
            // Example: the left hip gives a translation of (-0.34, 0.86, -0.04), a pitch of 25 and
            // a 180 degree yaw; the right hip differs only in X, which becomes 0.34.
            p.translate(rightHip ? -WAIST_TARGET_X : WAIST_TARGET_X, WAIST_TARGET_Y, WAIST_TARGET_Z);
            p.rotateDeg(WAIST_PITCH_DEG, Vec3f.X_AXIS);
            p.rotateDeg(180.0F, Vec3f.Y_AXIS);
         } else {
            // Example: the right back gives (0.15, 1.65, 0.22), a Z tilt of 70 and a yaw of 90;
            // the left back negates X, the tilt and the yaw.
            p.translate(leftBack ? -BACK_TARGET_X : BACK_TARGET_X, BACK_TARGET_Y, BACK_TARGET_Z);
            p.rotateDeg(leftBack ? -BACK_TILT_DEG : BACK_TILT_DEG, Vec3f.Z_AXIS);
            p.rotateDeg(leftBack ? -90.0F : 90.0F, Vec3f.Y_AXIS);
         }

         // Subtracting grip before bind puts the grip point, not the tool origin, on the target.
         p.translate(-grip.x, -grip.y, -grip.z);
      }

      p.mulBack(bind);
      if (off != null) {
         p.rotateDeg(off.rotX, Vec3f.X_AXIS);
         p.rotateDeg(off.rotY, Vec3f.Y_AXIS);
         p.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
         if (off.scale != 1.0F) {
            p.scale(off.scale, off.scale, off.scale);
         }
      }

      return p;
   }

   /**
    * Back placement for dual blades, mirrored by sign. Example: the right blade sits at (0.14,
    * 1.5, 0.2) with a Z tilt of 60 and a yaw of 90; the left blade sits at (-0.14, 1.5, 0.26) with
    * a tilt of -60 and a yaw of -90, 0.06 further along Z than the right.
    */
   private static OpenMatrix4f rearCrossPlacement(boolean leftBlade, TuneableOffset off, OpenMatrix4f bind, Vec3f grip) {
      float sign = leftBlade ? -1.0F : 1.0F;
      OpenMatrix4f p = new OpenMatrix4f().setIdentity();
      if (off != null) {
         p.translate(off.tx, off.ty, off.tz);
      }

      p.translate(sign * REAR_X, REAR_Y, REAR_Z + (leftBlade ? 0.06F : 0.0F));
      p.rotateDeg(sign * REAR_TILT_DEG, Vec3f.Z_AXIS);
      p.rotateDeg(sign * 90.0F, Vec3f.Y_AXIS);
      p.translate(-grip.x, -grip.y, -grip.z);
      p.mulBack(bind);
      if (off != null) {
         p.rotateDeg(off.rotX, Vec3f.X_AXIS);
         p.rotateDeg(off.rotY, Vec3f.Y_AXIS);
         p.rotateDeg(off.rotZ, Vec3f.Z_AXIS);
         if (off.scale != 1.0F) {
            p.scale(off.scale, off.scale, off.scale);
         }
      }

      return p;
   }

   /**
    * Reads mesh, texture and glow fields from a recognised renderer by reflection and returns
    * MeshData, or returns FAILED after logging once. Mesh and texture are required. Glow, and for
    * the mortal blade the whole second form, may be absent and become null.
    */
   private static Object readRenderer(RenderItemBase renderer, String itemKey) {
      try {
         String cn = renderer.getClass().getName();
         if (cn.equals(EFN_MORTALBLADE_RENDERER)) {
            // The mortal blade is read from its sheathed meshes, mesh1_sheath and mesh2_sheath,
            // each with a texture field and an L glow field.
            Object m1 = readField(renderer, "mesh1_sheath");
            Object t1 = readField(renderer, "mesh1SheathTexture");
            Object g1 = readField(renderer, "mesh1SheathTextureL");
            Object m2 = readField(renderer, "mesh2_sheath");
            Object t2 = readField(renderer, "mesh2SheathTexture");
            Object g2 = readField(renderer, "mesh2SheathTextureL");
            if (m1 instanceof AssetAccessor<?> && t1 instanceof ResourceLocation) {
               return new MeshData((AssetAccessor)m1, (ResourceLocation)t1, g1 instanceof ResourceLocation ? (ResourceLocation)g1 : null, m2 instanceof AssetAccessor<?> ? (AssetAccessor)m2 : null, t2 instanceof ResourceLocation ? (ResourceLocation)t2 : null, g2 instanceof ResourceLocation ? (ResourceLocation)g2 : null);
            } else {
               logOnce(itemKey, itemKey + ": the sheathed mesh or its texture is missing; nothing drawn", null);
               return FAILED;
            }
         } else {
            // Example field names: the murasama renderer reads mesh2_main, mesh2Texture and
            // mesh2TextureL; falchion and yamato read the mesh1 set; the animation renderer reads
            // mesh, texture and texture_l; the plain mesh renderer reads mesh_main, texture and
            // texture_l.
            boolean numbered = cn.equals(EFN_FALCHION_RENDERER) || cn.equals(EFN_YAMATO_RENDERER) || cn.equals(EFN_MURASAMA_RENDERER);
            String n = cn.equals(EFN_MURASAMA_RENDERER) ? "2" : "1";
            boolean anim = cn.equals(AVALON_ANIMATION_RENDERER);
            Object mesh = readField(renderer, numbered ? "mesh" + n + "_main" : (anim ? "mesh" : "mesh_main"));
            Object texture = readField(renderer, numbered ? "mesh" + n + "Texture" : "texture");
            Object glow = readField(renderer, numbered ? "mesh" + n + "TextureL" : "texture_l");
            if (!(mesh instanceof AssetAccessor<?>)) {
               logOnce(itemKey, itemKey + ": Avalon's mesh_main is missing or has an unexpected type; nothing drawn", null);
               return FAILED;
            } else if (texture instanceof ResourceLocation) {
               return new MeshData((AssetAccessor)mesh, (ResourceLocation)texture, glow instanceof ResourceLocation ? (ResourceLocation)glow : null, null, null, null);
            } else {
               logOnce(itemKey, itemKey + ": Avalon's texture is missing; nothing drawn", null);
               return FAILED;
            }
         }
      } catch (Throwable t) {
         logOnce(itemKey, itemKey + ": could not read Avalon's renderer fields by reflection; nothing drawn", t);
         return FAILED;
      }
   }

   // Samples the clip at the current time and returns each joint's pose relative to the reference joint.
   private static OpenMatrix4f[] swayRelative(Armature arm, String clipKey, String refJoint) {
      // Returns null without sampling when the clip failed before, the animation is missing, the
      // clip length is not positive, or pose data or the reference joint is missing; out entries
      // stay null for joints that cannot be posed.
      if (SWAY_FAILED.contains(clipKey)) {
         return null;
      } else {
         try {
            AnimationManager.AnimationAccessor accessor = AnimationManager.byKey(new ResourceLocation(clipKey));
            StaticAnimation anim = accessor == null ? null : (StaticAnimation)accessor.get();
            if (anim == null) {
               return null;
            } else {
               AnimationClip clip = anim.getAnimationClip();
               if (clip != null && clip.getClipTime() > 0.0F) {
                  // The phase comes from the wall clock, so calls made at the same instant sample
                  // the same frame. Example: a 2.0 s clip at 7.5 s of nanoTime samples t = 1.5.
                  float t = (float)(System.nanoTime() / 1000000000.0D % clip.getClipTime());
                  Pose pose = clip.getPoseInTime(t);
                  // This sets the pose on the armature passed in, changing that armature's pose
                  // state before its matrices are read.
                  arm.setPose(pose);
                  OpenMatrix4f[] pm = arm.getPoseMatrices();
                  Joint tool = arm.searchJointByName(refJoint);
                  if (pm != null && tool != null) {
                     // aRInv is the inverse of the reference joint's posed transform; each joint's
                     // result is aRInv times its own posed transform, which is its pose as seen
                     // from the reference joint.
                     OpenMatrix4f aRInv = new OpenMatrix4f(pm[tool.getId()]);
                     aRInv.mulBack(tool.getToOrigin());
                     aRInv.invert();
                     int n = arm.getJointNumber();
                     OpenMatrix4f[] out = new OpenMatrix4f[n];

                     for (int j = 0; j < n; j++) {
                        Joint jt = arm.searchJointById(j);
                        if (jt != null && j < pm.length && pm[j] != null) {
                           OpenMatrix4f aj = new OpenMatrix4f(pm[j]);
                           aj.mulBack(jt.getToOrigin());
                           OpenMatrix4f s = new OpenMatrix4f(aRInv);
                           s.mulBack(aj);
                           out[j] = s;
                        }
                     }

                     return out;
                  } else {
                     return null;
                  }
               } else {
                  return null;
               }
            }
         } catch (Throwable e) {
            // A clip that throws once is remembered and never sampled again; callers then draw
            // without sway.
            SWAY_FAILED.add(clipKey);
            logOnce("sway-" + clipKey, "sampling the sway animation " + clipKey + " failed; drawn rigid", e);
            return null;
         }
      }
   }

   /**
    * Calls the item's public getArmature by reflection and accepts the result only if it is an
    * AssetAccessor whose value is an Armature. Any other result gives null, and exceptions are
    * logged once under one shared key.
    */
   private static Armature itemArmature(Item item) {
      try {
         Object accessor = item.getClass().getMethod("getArmature").invoke(item);
         if (accessor instanceof AssetAccessor<?> asset) {
            if (asset.get() instanceof Armature arm) {
               return arm;
            }
         }

         return null;
      } catch (Throwable t) {
         logOnce("item-armature", "reading the item's own armature failed", t);
         return null;
      }
   }

   /**
    * getDeclaredField searches only the runtime class, so a field inherited from a superclass is
    * not found and the NoSuchFieldException reaches the caller.
    */
   private static Object readField(Object target, String name) throws ReflectiveOperationException {
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(target);
   }

   static {
      // Extra hitbox key tested alongside the prefix's own.
      EXTRA_HITBOX = Map.of("efn.crimson_moon", "efn.crimson_moon_blade");
      // Always drawn at the waist regardless of config, unless the prefix is also in BACK_ONLY.
      WAIST_ONLY = Set.of("efn.nf_shortsword", "efn.nf_shortsword_2", "efn.hf_murasama", "efn.hf_blade", "efn.yamato_dmc_in_sheath", "efn.yamato_dmc4_in_sheath", "efn.kusabimaru", "efn.nf_claw");
      // Worn items map to the idle clip that sways their hand-bound joints.
      WORN_ITEMS = Map.of("efn.nf_claw", "efn:biped/nf_claw/nf_claw_idle");
      // Armature-carry items map to the idle clip, which is sampled relative to Torso.
      ARMATURE_CARRY = Map.of("efn.kusabimaru", "efn:biped/sekiro/kusabimaru/kusabimaru_idle");
      // Fixed row-major carry matrices applied on the torso pose; prefixes in LEFT_SHEATHED use
      // them and are written to toolL.
      K_MURASAMA = new float[]{0.95895F, 0.14941F, 0.24104F, -0.32322F, -0.12884F, 0.9867F, -0.09907F, -0.03517F, -0.25264F, 0.06395F, 0.96544F, -0.02198F, 0.0F, 0.0F, 0.0F, 1.0F};
      K_YAMATO = new float[]{0.89805F, -0.03411F, -0.43856F, -0.4288F, -0.199F, -0.92063F, -0.33591F, -0.01076F, -0.3923F, 0.38894F, -0.83356F, 0.12053F, 0.0F, 0.0F, 0.0F, 1.0F};
      LEFT_SHEATHED = Map.of("efn.hf_murasama", K_MURASAMA, "efn.hf_blade", K_MURASAMA, "efn.yamato_dmc_in_sheath", K_YAMATO, "efn.yamato_dmc4_in_sheath", K_YAMATO);
      DUAL_BLADE = Set.of("efn.nf_dual_sword");
      // Clips whose sampling threw; a concurrent set lets adds and lookups happen without extra
      // locking.
      SWAY_FAILED = ConcurrentHashMap.newKeySet();
      // Clips sampled relative to Tool_R for item-armature meshes that do not use armature carry.
      SWAY_CLIP = Map.of("efn.broadblade", "efn:biped/broadblade/broadblade_idle");
   }

   /**
    * jx, jy, jz is the weapon point to align; tx, ty, tz is its target in base space; pitchDeg is
    * the X pitch applied before the 180 degree turn.
    */
   private record ScabbardFit(float jx, float jy, float jz, float tx, float ty, float tz, float pitchDeg) {
   }

   /**
    * Box sheath frame: a centre and a tilt applied on top of m, and the supplier of the sheath
    * item to render.
    */
   private record SheathFit(float cx, float cy, float cz, float tiltDeg, Supplier<Item> item) {
   }

   /**
    * Meshes and textures read from a renderer; the fields ending in 2 hold the mortal blade's
    * second form and are null otherwise, and the glow fields may be null.
    */
   private record MeshData(AssetAccessor<?> mesh, ResourceLocation texture, ResourceLocation glow, AssetAccessor<?> mesh2, ResourceLocation texture2, ResourceLocation glow2) {
   }
   /**
    * Marker compared by identity and stored in DATA for renderers that cannot be drawn.
    */
   private static final Object FAILED = new Object();
   /**
    * Weak keys let cached entries go away with their renderer; the wrapper synchronizes each
    * access.
    */
   private static final Map<RenderItemBase, Object> DATA = Collections.synchronizedMap(new WeakHashMap<>());
   /**
    * Values are the prefix, or an empty string for items without one.
    */
   private static final Map<Item, String> ID_PREFIX = new ConcurrentHashMap<>();
   /**
    * Keys already logged by logOnce.
    */
   private static final Set<String> LOGGED = Collections.synchronizedSet(new HashSet<>());
   /**
    * Rear cross target for dual blades; X and tilt are mirrored per blade.
    */
   private static final float REAR_X = 0.14F;
   private static final float REAR_Y = 1.5F;
   private static final float REAR_Z = 0.2F;
   private static final float REAR_TILT_DEG = 60.0F;
   /**
    * Box sheaths drawn as separate items, each with the frame it uses on top of the weapon's m.
    */
   private static final Map<String, SheathFit> SHEATH_FIT = Map.of("efn.nf_shortsword", new SheathFit(0.0065F, 0.164F, -0.85F, 10.8F, () -> Epic_fight_sheathing_master.NF_SHORTSWORD_SHEATH.get()),
         "efn.nf_shortsword_2", new SheathFit(0.0045F, 0.17F, -0.85F, 10.3F, () -> Epic_fight_sheathing_master.NF_SHORTSWORD_2_SHEATH.get()));

   private MeshWeaponIdleRenderer() {
   }

   /**
    * True for any of the six recognised renderer classes, matched by exact class name; null gives
    * false.
    */
   public static boolean isAvalonMeshRenderer(RenderItemBase renderer) {
      if (renderer == null) {
         return false;
      } else {
         String name = renderer.getClass().getName();
         return name.equals(AVALON_MESH_RENDERER) || name.equals(EFN_FALCHION_RENDERER) || name.equals(AVALON_ANIMATION_RENDERER) || name.equals(EFN_YAMATO_RENDERER) || name.equals(EFN_MURASAMA_RENDERER) || name.equals(EFN_MORTALBLADE_RENDERER);
      }
   }

   /**
    * Decides whether the entity's stack is drawn stowed while climbing. Stacks without a tuning
    * prefix, worn items and stacks rejected by SheathAllowlist give false; otherwise
    * climbingStowed decides, where toolsOnBack means the main-hand parent joint is the humanoid
    * chest. Each such decision is passed to logLadderState, and any exception gives false.
    */
   public static boolean drawsStowedForClimb(LivingEntityPatch<?> entitypatch) {
      try {
         LivingEntity living = entitypatch.getOriginal();
         if (living == null) {
            return false;
         } else {
            ItemStack stack = living.m_21205_();
            if (!stack.m_41619_() && tuningPrefix(stack.m_41720_()) != null) {
               if (WORN_ITEMS.containsKey(tuningPrefix(stack.m_41720_()))) {
                  return false;
               } else if (!SheathAllowlist.isAllowed(stack)) {
                  return false;
               } else {
                  boolean toolsOnBack = entitypatch.getArmature() instanceof HumanoidArmature humanoid && entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND) == humanoid.chest;
                  boolean result = climbingStowed(entitypatch, stack, toolsOnBack);
                  logLadderState("avalon-draw", entitypatch, stack, result);
                  return result;
               }
            } else {
               return false;
            }
         }
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * True when tools are already on the back, or when the entity is in the CLIMB motion and its
    * renderer drives the item armature. Worn items are never stowed, and exceptions give false.
    */
   public static boolean climbingStowed(LivingEntityPatch<?> patch, ItemStack stack, boolean toolsOnBack) {
      String wp = tuningPrefix(stack.m_41720_());
      if (wp != null && WORN_ITEMS.containsKey(wp)) {
         return false;
      } else if (toolsOnBack) {
         return true;
      } else {
         try {
            if (patch.getCurrentLivingMotion() != LivingMotions.CLIMB) {
               return false;
            } else {
               RenderItemBase r = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
               return r != null && usesItemArmature(r);
            }
         } catch (Throwable t) {
            return false;
         }
      }
   }

   /**
    * Last ladder state per where key, so logLadderState logs only changes.
    */
   private static final Map<String, String> LAST_LADDER_STATE = new ConcurrentHashMap<>();
}
