// Host stand-in: console lines for rendering the local player (frame, climbing). A frame draws the
// player once through Epic Fight's held-item layer; the item renderers print each draw.
package efsm.host;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import yesman.epicfight.api.animation.LivingMotions;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedItemInHandLayer;
import yesman.epicfight.model.armature.HumanoidArmature;

final class DrawActions {
    /** Full-bright packed light. */
    private static final int LIGHT = 0xF000F0;
    private static final PatchedItemInHandLayer ITEM_LAYER = new PatchedItemInHandLayer();

    private DrawActions() {}

    static void register() {
        Console.action("climb", "climb on|off                on a ladder: CLIMB motion, both hands held at the chest", args -> {
            if (args.length != 1 || !(args[0].equals("on") || args[0].equals("off"))) {
                throw new Console.UsageException("usage: climb on|off");
            }
            climb(args[0].equals("on"));
        });
        Console.action("frame", "frame                       render the local player once (prints each item draw)",
                args -> frame());
    }

    /** Climbing as the mod expects it: the CLIMB motion, with both hands' items parented to the chest joint. */
    static void climb(boolean on) {
        HumanoidArmature armature = (HumanoidArmature) Host.playerPatch.getArmature();
        Host.player.setClimbing(on);
        Host.playerPatch.setCurrentLivingMotion(on ? LivingMotions.CLIMB : LivingMotions.IDLE);
        Host.playerPatch.setParentJointOfHand(InteractionHand.MAIN_HAND, on ? armature.chest : armature.toolR);
        Host.playerPatch.setParentJointOfHand(InteractionHand.OFF_HAND, on ? armature.chest : armature.toolL);
        System.out.println("[host] motion " + Host.playerPatch.getCurrentLivingMotion() + ", hands on "
                + Host.playerPatch.getParentJointOfHand(InteractionHand.MAIN_HAND) + " / "
                + Host.playerPatch.getParentJointOfHand(InteractionHand.OFF_HAND));
    }

    /**
     * Renders the local player's held-item layer once, in the standing pose. The third-person camera
     * sits at the player, so printed positions are in blocks from the player's feet (+Y up, +Z forward,
     * +X the player's left).
     */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        mc.f_91063_.m_109153_().position = Host.player.m_20182_();
        System.out.println("[frame] main " + describe(Host.player.m_21205_()) + " (slot "
                + Host.player.m_150109_().f_35977_ + "), off hand " + describe(Host.player.m_21206_())
                + ", motion " + Host.playerPatch.getCurrentLivingMotion());
        OpenMatrix4f[] poses = Host.playerPatch.getArmature().getPoseMatrices().clone();
        // The level pose stack holds the camera rotation; the sky, then the entities, are drawn with it.
        Camera camera = mc.f_91063_.m_109153_();
        PoseStack level = new PoseStack();
        level.m_252781_(camera.rotation);
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, level, camera));
        ITEM_LAYER.renderLayer(Host.playerPatch, Host.player, null, level, new MultiBufferSource.BufferSource(),
                LIGHT, poses, 0.0F, 0.0F, 0.0F, mc.m_91296_());
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, level, camera));
        System.out.println("[frame] end");
    }

    private static String describe(ItemStack stack) {
        return stack.m_41619_() ? "empty" : String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }
}
