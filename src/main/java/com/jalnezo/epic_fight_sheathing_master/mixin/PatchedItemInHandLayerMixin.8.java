package com.jalnezo.epic_fight_sheathing_master.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.jalnezo.epic_fight_sheathing_master.Config;
import com.jalnezo.epic_fight_sheathing_master.MainHandHooks;
import com.jalnezo.epic_fight_sheathing_master.MeshWeaponIdleRenderer;
import com.jalnezo.epic_fight_sheathing_master.SheathAllowlist;
import com.jalnezo.epic_fight_sheathing_master.SheathCollisionSystem;
import com.jalnezo.epic_fight_sheathing_master.TuneableOffset;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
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
import yesman.epicfight.world.capabilities.item.CapabilityItem.WeaponCategories;
import yesman.epicfight.world.item.EpicFightItems;
import yesman.epicfight.world.item.UchigatanaItem;

/**
 * Mixin into PatchedItemInHandLayer that draws idle weapons on the body. It also supplies the
 * MainHandHooks methods.
 */
@Mixin(value = PatchedItemInHandLayer.class, priority = 500)
public abstract class PatchedItemInHandLayerMixin implements MainHandHooks {

	/**
	 * Categories in this set are drawn on the body even when their item renderer is flagged
	 * always-in-hand.
	 */
	private static final Set<WeaponCategories> FORCE_SHEATH_CATEGORIES = Set.of(
			WeaponCategories.PICKAXE, WeaponCategories.HOE, WeaponCategories.SHOVEL);
	/**
	 * Categories in this set also get an uchigatana sheath drawn beside the blade, but only when
	 * SheathAllowlist allows the stack.
	 */
	private static final Set<WeaponCategories> NATIVE_SHEATH_CATEGORIES = Set.of(WeaponCategories.UCHIGATANA);

	private record DetachedSheathSpec(String waistOffsetKey, String sheathOffsetKey, String sheathWaistOffsetKey,
									  RegistryObject<Item> backSheathItem, RegistryObject<Item> waistSheathItem) {
	}

	/**
	 * This stays null until ensureKatanaSheathOffsetCached fills it. The waist branch reads it
	 * only after that call, under the same hasNativeSheath guard.
	 */
	private static OpenMatrix4f katanaSheathRelativeOffset = null;

	/**
	 * Draws the off-hand tachi on the body. The category is fixed to TACHI, so its spec and offset
	 * keys come from the TACHI entry.
	 */
	private static void renderOffhandTachiBody(LivingEntityPatch entitypatch, ItemStack stack,
											   PoseStack postStack, MultiBufferSource buffer, int packedLight,
											   OpenMatrix4f[] poses, HumanoidArmature ha, ItemRenderer itemRenderer) {
		WeaponCategories category = WeaponCategories.TACHI;
		DetachedSheathSpec spec = DETACHED_SHEATH_SPECS.get(category);
		RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
		// This return comes before the push, so there is nothing to pop.
		if (spec == null || ib == null) return;
		boolean wo = !useWaistConfig(stack, category);
		// Every path below ends at the single pop after the render call.
		postStack.m_85836_();
		if (wo) {
			TuneableOffset off = TuneableOffset.REGISTRY.get(resolveWaistOffsetKey(stack, category, spec, entitypatch, ha));
			OpenMatrix4f torso = new OpenMatrix4f(poses[ha.torso.getId()]);
			// A missing offset leaves the bare torso pose with no translation or rotation.
			if (off != null) torso.translate(off.tx, off.ty, off.tz);
			MathUtils.mulStack(postStack, torso);
			if (off != null) {
				postStack.m_252781_(Axis.f_252529_.m_252977_(off.rotX));
				postStack.m_252781_(Axis.f_252436_.m_252977_(off.rotY));
				postStack.m_252781_(Axis.f_252403_.m_252977_(off.rotZ));
			}
			applyCommonNudge(postStack, stack);
		} else {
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

	/**
	 * Only the exact id "wom:satsujin" matches, and an empty stack never does.
	 */
	private static boolean isSatsujin(ItemStack stack) {
		if (stack.m_41619_()) return false;
		ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		return id != null && "wom:satsujin".equals(id.toString());
	}

	private static void renderSatsujin(LivingEntityPatch entitypatch, Player player, ItemStack satsujinBlade,
									   PoseStack postStack, MultiBufferSource buffer, int packedLight,
									   OpenMatrix4f[] poses, HumanoidArmature ha, ItemRenderer itemRenderer) {
		boolean suWaist = Config.womSatsujinAtWaist;
		postStack.m_85836_();
		if (suWaist) {
			// The waist pose uses the uchigatana offset as its base. The satsujin-specific waist
			// offset is applied on top of it.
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
			// This pops before returning so the push above stays balanced.
			if (ib == null) { postStack.m_85849_(); return; }
			OpenMatrix4f matrixBack = resolveChestCorrectionViaMainHand(ib, entitypatch, ha, poses);
			MathUtils.mulStack(postStack, matrixBack);
			applyItemBackNudge(postStack, satsujinBlade);
		}
		itemRenderer.m_269128_(satsujinBlade, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
				packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
		Item sheathItem = SheathAllowlist.isSheathAllowed(satsujinBlade)
				? (Item) ForgeRegistries.ITEMS.getValue(
				ResourceLocation.m_135820_("wom:satsujin_sheath")) : null;
		// A missing sheath id can resolve to the registry's default item, and this comparison
		// filters that out as well as null.
		if (sheathItem != null && sheathItem != Items.f_41852_) {
			postStack.m_85836_();
			TuneableOffset sOff = TuneableOffset.REGISTRY.get("wom.satsujin_sheath");
			applyOffset(postStack, sOff, false);
			// This fixed shift and the 180 degree Z turn are applied after the tunable offset, so
			// they cannot be tuned away.
			postStack.m_252880_(-0.015F, 0.1F, 0.0F);
			postStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
			SheathCollisionSystem.checkAndPlaySound(player, "wom.satsujin_sheath", postStack);
			itemRenderer.m_269128_(new ItemStack(sheathItem), ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
					packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			postStack.m_85849_();
		}
		// This closes the push made at the top of the method. The sheath push and pop are nested
		// inside it.
		postStack.m_85849_();
	}

	private static void renderIdleWeaponBody(LivingEntityPatch entitypatch, Player player, ItemStack stack,
											 WeaponCategories category, boolean isOffhand,
											 PoseStack postStack, MultiBufferSource buffer, int packedLight,
											 OpenMatrix4f[] poses, HumanoidArmature ha, int chestId,
											 OpenMatrix4f originalChestPose, ItemRenderer itemRenderer) {
		// Skipped categories draw nothing, except FIST, which still tries the mesh renderer as
		// main hand.
		if (SKIP_CATEGORIES.contains(category)) {
			if (category == WeaponCategories.FIST) {
				MeshWeaponIdleRenderer.tryRender(stack, player, postStack, buffer, packedLight,
						poses, ha, originalChestPose, () -> computeEfCarryCorrection(ha), false, false);
			}
			return;
		}

		// A mesh weapon that renders takes priority over every category rule below.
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
		// These item checks come before the SWORD, LONGSWORD and GREATSWORD branches, so they win
		// regardless of category.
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
			// Hand and placement pick the offset key. For example, an off-hand sword on the back
			// uses "sword_offhand_back".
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
			// With waist placement off, a greatsword falls through to the chest path below and
			// takes the "greatsword" offset there.
			if (Config.sheatheGreatswordAtWaist) {
				OpenMatrix4f baseMatrix = new OpenMatrix4f(poses[ha.torso.getId()]);
				renderSwordBody("greatsword_waist", stack, baseMatrix, postStack, buffer, packedLight, itemRenderer, player, "greatsword");
				return;
			}
		}

		RenderItemBase ib = ClientEngine.getInstance().renderEngine.getItemRenderer(stack);
		if (ib == null) return;
		boolean forceOverride = FORCE_SHEATH_CATEGORIES.contains(category);
		// Always-in-hand items are left in the hand unless their category forces a sheath.
		if (((RenderItemBaseAccessor) ib).getAlwaysInHand() && !forceOverride) return;
		Item item = stack.m_41720_();
		boolean isUchi = item instanceof UchigatanaItem;
		boolean isTachi = category == WeaponCategories.TACHI;
		// A tachi counts as sheathed unless isBackOnlyItem excludes it.
		boolean isSheathedSword = isUchi || (isTachi && !isBackOnlyItem(stack));
		boolean hasNativeSheath = NATIVE_SHEATH_CATEGORIES.contains(category) && SheathAllowlist.isSheathAllowed(stack);

		// Uchigatana follows its own config flag. Other sheathed swords follow useWaistConfig.
		if (isSheathedSword && (isUchi ? Config.sheatheUchigatanaAtWaist : useWaistConfig(stack, category))) {
			if (hasNativeSheath) ensureKatanaSheathOffsetCached(ib, entitypatch, ha, poses);
			String soKey = isUchi ? "uchigatana" : resolveWaistOffsetKey(stack, category, DETACHED_SHEATH_SPECS.get(category), entitypatch, ha);
			TuneableOffset off = TuneableOffset.REGISTRY.get(soKey);
			// Each missing offset field defaults to 0, leaving the blade at the raw torso pose.
			float otx = off != null ? off.tx : 0.0F, oty = off != null ? off.ty : 0.0F, otz = off != null ? off.tz : 0.0F;
			float orx = off != null ? off.rotX : 0.0F, ory = off != null ? off.rotY : 0.0F, orz = off != null ? off.rotZ : 0.0F;
			int tid = ha.torso.getId();
			OpenMatrix4f torsoMat = new OpenMatrix4f(poses[tid]);
			torsoMat.translate(otx, oty, otz);
			postStack.m_85836_();
			MathUtils.mulStack(postStack, torsoMat);
			// Rotations go X, then Y, then Z, after the translation. Reordering them changes the
			// final angle.
			postStack.m_252781_(Axis.f_252529_.m_252977_(orx));
			postStack.m_252781_(Axis.f_252436_.m_252977_(ory));
			postStack.m_252781_(Axis.f_252403_.m_252977_(orz));
			applyCommonNudge(postStack, stack);
			applyBodyModelNudge(postStack, stack);
			itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			if (hasNativeSheath) {
				ItemStack sheathStack = new ItemStack((ItemLike) EpicFightItems.UCHIGATANA_SHEATH.get());
				postStack.m_85836_();
				MathUtils.mulStack(postStack, katanaSheathRelativeOffset);
				SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", postStack);
				itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
				postStack.m_85849_();
			}
			postStack.m_85849_();
			return;
		}

		// The chest pose is shifted by (-0.2, 0, 0.1) so this weapon clears whatever already
		// occupies the chest. The poses array is shared, so it is restored below.
		if (isChestAlreadyOccupied(entitypatch, ha) && !DETACHED_SHEATH_SPECS.containsKey(category) && !isUchi) {
			OpenMatrix4f m = new OpenMatrix4f(originalChestPose);
			m.translate(-0.2F, 0.0F, 0.1F);
			poses[chestId] = m;
		}
		OpenMatrix4f matrixMain, matrixOff = null;
		if (forceOverride) {
			RenderItemBaseAccessor accessor = (RenderItemBaseAccessor) ib;
			String chestName = ha.chest.getName();
			Map<String, OpenMatrix4f> pi = accessor.getMainhandCorrectionTransforms();
			Map<String, OpenMatrix4f> gl = RenderItemBaseAccessor.getGlobalMainhandItemTransforms();
			// The item's own chest correction is used when present, otherwise the global mainhand
			// transform.
			OpenMatrix4f rot = pi.getOrDefault(chestName, gl.get(chestName));
			matrixMain = new OpenMatrix4f(rot);
			matrixMain.mulFront(poses[chestId]);
		} else {
			// The hand is reparented to the chest only long enough to compute the correction. The
			// saved joint is put back so the entity's hand state is unchanged afterwards.
			Joint saved = entitypatch.getParentJointOfHand(InteractionHand.MAIN_HAND);
			entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, ha.chest);
			matrixMain = new OpenMatrix4f(ib.getCorrectionMatrix(entitypatch, InteractionHand.MAIN_HAND, poses));
			entitypatch.setParentJointOfHand(InteractionHand.MAIN_HAND, saved);
		}
		if (hasNativeSheath) {
			Joint saved = entitypatch.getParentJointOfHand(InteractionHand.OFF_HAND);
			entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, ha.chest);
			matrixOff = new OpenMatrix4f(ib.getCorrectionMatrix(entitypatch, InteractionHand.OFF_HAND, poses));
			entitypatch.setParentJointOfHand(InteractionHand.OFF_HAND, saved);
		}
		// The chest pose is restored before the moonless early return, so that path also leaves
		// poses intact.
		poses[chestId] = originalChestPose;
		matrixMain = withCommonBoneNudge(matrixMain, originalChestPose, stack);
		// Moonless is drawn by its own renderer from matrixMain, so nothing is pushed here.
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
		// Greatsword and spear fall back to their category tag. Other items play a sound only if
		// they have their own tag.
		if (category == WeaponCategories.GREATSWORD)
			SheathCollisionSystem.checkAndPlaySound(player, itemHitboxTag(stack, "greatsword"), postStack);
		else if (category == WeaponCategories.SPEAR)
			SheathCollisionSystem.checkAndPlaySound(player, itemHitboxTag(stack, "spear"), postStack);
		else {
			String ownTag = itemHitboxTag(stack, null);
			if (ownTag != null) SheathCollisionSystem.checkAndPlaySound(player, ownTag, postStack);
		}
		// The resurrection greatsword fix runs before the model nudge, so the nudge applies in the
		// fixed frame.
		if (isResurrectionGreatsword(stack)) applyResurrectionGreatswordModelFix(postStack);
		applyBodyModelNudge(postStack, stack);
		itemRenderer.m_269128_(stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
		postStack.m_85849_();
		// The sheath is drawn after the blade's pose is popped. It uses matrixOff, which is
		// computed from the off hand reparented to the chest.
		if (hasNativeSheath) {
			ItemStack sheathStack = new ItemStack((ItemLike) EpicFightItems.UCHIGATANA_SHEATH.get());
			postStack.m_85836_();
			MathUtils.mulStack(postStack, matrixOff);
			SheathCollisionSystem.checkAndPlaySound(player, "uchigatana", postStack);
			itemRenderer.m_269128_(sheathStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, packedLight, OverlayTexture.f_118083_, postStack, buffer, null, 0);
			postStack.m_85849_();
		}
	}
}
