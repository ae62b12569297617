/*
 * Responds to two level render stages on the client: after the sky it passes the stage's pose
 * stack to SheathCollisionSystem, and after entities, if debugging is on, it takes the pending
 * boxes from that system and outlines each one in yellow.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Captures the camera rotation each frame and, when debugging is enabled,
 * draws the collected sheath hitboxes as world-space wireframe boxes.
 */
@Mod.EventBusSubscriber(modid = "epic_fight_sheathing_master", value = Dist.CLIENT)
public class SheathCollisionDebugRenderer {

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The early return keeps the rotation capture from reaching the drawing code; any stage
        // other than these two is ignored.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Capture this frame's camera rotation for the collision checks.
            SheathCollisionSystem.captureCameraRotation(event.getPoseStack());
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (!SheathCollisionSystem.isDebugEnabled()) return;

        List<AABB> boxes = SheathCollisionSystem.drainDebugBoxes();
        // With no boxes, no buffer is fetched and the pose stack is left untouched.
        if (boxes.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        Vec3 camPos = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer lines = buffer.m_6299_(RenderType.m_110504_());

        poseStack.m_85836_();
        // Offsets by the negated camera position, so a box at x = 100 seen from x = 98 is drawn 2
        // units along x.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        for (AABB box : boxes) {
            LevelRenderer.m_109646_(poseStack, lines, box, 1.0F, 1.0F, 0.0F, 1.0F); // yellow, opaque
        }

        poseStack.m_85849_();
        // Uses the same render type that supplied the line consumer above.
        buffer.m_109912_(RenderType.m_110504_());
    }
}
