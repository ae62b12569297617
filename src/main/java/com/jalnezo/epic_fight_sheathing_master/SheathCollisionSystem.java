/*
 * Turns a sheath's hitbox profile into a row of world-space boxes, using the current pose matrix,
 * the stored inverse camera rotation and the camera position. It checks whether any box collides
 * with blocks in the client level, and plays sounds only when a per-entity key goes from not
 * colliding to colliding, no more than once per cooldown. captureCameraRotation must run before
 * checkAndPlaySound or worldPosOf in a frame; until its first call the inverse is the identity
 * matrix. Collision state and sound timing live in static maps keyed by entity UUID, tag and
 * instanceSlot. Debug boxes pile up until the renderer drains them.
 */
package com.jalnezo.epic_fight_sheathing_master;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;

import yesman.epicfight.gameasset.EpicFightSounds;

public class SheathCollisionSystem {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Far in the past, so the first time check always passes: at tick 0, 0 - (-1,000,000) =
     * 1,000,000, which is at least 10 or 20.
     */
    private static final long NEVER = -1_000_000L;
    private static long lastLogTick = NEVER;
    private static long lastEntryLogTick = NEVER; // 入口側ロガー用。lastLogTick とは独立管理
    private static final AtomicLong callCount = new AtomicLong(0);

    /**
     * Minimum game ticks between sounds for one key.
     */
    private static final long COOLDOWN_TICKS = 20;

    // デバッグフラグは既定 OFF。toggleDebug() で切り替える。
    private static volatile boolean debugEnabled = false;

    // key = "<entity_uuid>:<sheath_tag>:<instanceSlot>" — エンティティごとに衝突状態を分離する。
    private static final Map<String, Boolean> wasColliding = new HashMap<>();
    private static final Map<String, Long> lastSoundTick = new HashMap<>();

    /** Collision boxes collected for the debug renderer; emptied by drainDebugBoxes(). */
    private static final List<AABB> debugBoxesThisFrame = new ArrayList<>();

    /**
     * captureCameraRotation() で保持したカメラ回転の逆行列。
     * localPointToWorldPos() で PoseStack の行列に含まれる回転を打ち消す用途。
     */
    private static Matrix4f cameraRotationInverse = new Matrix4f();


    /**
     * 渡された PoseStack の現在の行列をインバートして保持する。
     */
    public static void captureCameraRotation(PoseStack levelPoseStack) {
        // The matrix is copied first because JOML's invert() changes its receiver in place;
        // inverting directly would corrupt the PoseStack's own matrix.
        cameraRotationInverse = new Matrix4f(levelPoseStack.m_85850_().m_252922_()).invert();
    }

    public static void toggleDebug() {
        debugEnabled = !debugEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * デバッグ用ボックスのコピーを返し、リストをクリアする。
     */
	public static synchronized List<AABB> drainDebugBoxes() {
		// Copies and clears under the class monitor, the same lock the collection step below uses,
		// so no boxes are lost or read half-added.
		List<AABB> copy = new ArrayList<>(debugBoxesThisFrame);
        debugBoxesThisFrame.clear();
        return copy;
    }

    /** 衝突状態キーに含めるインスタンス番号。 */
    public static int instanceSlot = 0;

	public static void checkAndPlaySound(
            Entity entity,
            String sheathTag,
            PoseStack poseStack) {

        // Logs the first call and every 300th call after it.
        long calls = callCount.incrementAndGet();
        if (calls == 1 || calls % 300 == 0) {
            LOGGER.debug("[SheathDebug] checkAndPlaySound call #{} tag={} debugEnabled={}", calls, sheathTag, debugEnabled);
        }

        // 入口ログは 10 tick に 1 回まで（lastLogTick とは独立した lastEntryLogTick を使う）
        if(debugEnabled){
            long nowTickEntry = entity.m_9236_().m_46467_();
            // This throttle has its own timestamp, so entry logging does not use up the 10-tick
            // window of the per-result log further down.
            if(nowTickEntry - lastEntryLogTick >= 10) {
                lastEntryLogTick = nowTickEntry;
                LOGGER.info("[SheathDebug] checkAndPlaySound ENTERED, tag={}", sheathTag);
            }
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        SheathHitboxProfile profile = SheathHitboxProfile.REGISTRY.get(sheathTag);
        // Unknown tags return before any state changes, so this key's previous collision state
        // stays as it was.
        if (profile == null) return;

        int count = profile.count;
        List<AABB> boxes = new ArrayList<>(count);
        Vec3 firstWorldPos = null;
        Vec3 collidingPos  = null;
        boolean colliding = false;

        try {
            // 行列とカメラ位置はループ内で不変なので一度だけ取得する。
            Matrix4f mat = new Matrix4f(poseStack.m_85850_().m_252922_());
            Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
			for (int i = 0; i < count; i++) {
                // Box i is centred at offset + step * i; for example, offsetY 0.1, stepY 0.2 and
                // count 3 give local y values 0.1, 0.3 and 0.5.
                Vec3 worldPos = localPointToWorldPos(mat, camPos,
                        profile.offsetX + profile.stepX * i,
                        profile.offsetY + profile.stepY * i,
                        profile.offsetZ + profile.stepZ * i);
				if (i == 0) {
                    firstWorldPos = worldPos;
                }

				AABB box = new AABB(
                        worldPos.f_82479_ - profile.halfSizeX,
                        worldPos.f_82480_ - profile.halfSizeY,
                        worldPos.f_82481_ - profile.halfSizeZ,
                        worldPos.f_82479_ + profile.halfSizeX,
                        worldPos.f_82480_ + profile.halfSizeY,
                        worldPos.f_82481_ + profile.halfSizeZ);
                boxes.add(box);
                // A box counts as colliding when the level's check on it returns false; only the
                // first such box's centre is kept for logging and sound placement.
                if (!level.m_45772_(box)) {
                    colliding = true;
                    if (collidingPos == null) {
                        collidingPos = worldPos;
                    }
                }
            }
        } catch (Exception e) {
            if (debugEnabled) LOGGER.error("[SheathDebug] localPointToWorldPos threw for tag={}", sheathTag, e);
            // Returns before wasColliding is updated, so a failed frame neither starts nor ends a
            // collision.
            return;
        }

        if (debugEnabled) {
			// Locks the same monitor as drainDebugBoxes, which is a static synchronized method.
			synchronized (SheathCollisionSystem.class) {
                debugBoxesThisFrame.addAll(boxes);
            }
        }

		// instanceSlot is read at call time, so callers must set it beforehand; two sheaths with
		// the same tag on one entity then keep separate states.
		String key = entity.m_20148_() + ":" + sheathTag + ":" + instanceSlot;
        // A missing key counts as not colliding, so the first colliding frame for a new key counts
        // as a collision start.
        boolean prevColliding = wasColliding.getOrDefault(key, false);
        wasColliding.put(key, colliding);

        if(debugEnabled) {
            long nowTick = level.m_46467_();
            if(nowTick - lastLogTick >= 10) {
                lastLogTick = nowTick;
				Vec3 entityPos = entity.m_20182_();
				Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();

                LOGGER.info("[SheathDebug] tag={} entityPos=({}, {}, {}) computedWorldPos=({}, {}, {}) delta=({}, {}, {}) camPos=({}, {}, {}) colliding={}",
                        sheathTag,
                        String.format("%.3f", entityPos.f_82479_), String.format("%.3f", entityPos.f_82480_), String.format("%.3f", entityPos.f_82481_),
                        String.format("%.3f", firstWorldPos.f_82479_), String.format("%.3f", firstWorldPos.f_82480_), String.format("%.3f", firstWorldPos.f_82481_),
                        String.format("%.3f", firstWorldPos.f_82479_ - entityPos.f_82479_),
                        String.format("%.3f", firstWorldPos.f_82480_ - entityPos.f_82480_),
                        String.format("%.3f", firstWorldPos.f_82481_ - entityPos.f_82481_),
                        String.format("%.3f", camera.m_90583_().f_82479_), String.format("%.3f", camera.m_90583_().f_82480_), String.format("%.3f", camera.m_90583_().f_82481_),
                        colliding);
            }
        }

        // Acts only on the frame contact begins; while the boxes stay in contact, nothing more
        // plays.
        if (colliding && !prevColliding) {
            if (debugEnabled) {
				Vec3 entityPos = entity.m_20182_();
				BlockPos hitBlockPos = BlockPos.m_274446_(collidingPos);
                LOGGER.info("[SheathDebug] COLLISION START tag={} hitPos=({}, {}, {}) block={} onGround={} entityPos=({}, {}, {}) delta=({}, {}, {})",
                        sheathTag,
                        String.format("%.3f", collidingPos.f_82479_), String.format("%.3f", collidingPos.f_82480_), String.format("%.3f", collidingPos.f_82481_),
                        level.m_8055_(hitBlockPos).m_60734_(),
                        entity.m_20096_(),
                        String.format("%.3f", entityPos.f_82479_), String.format("%.3f", entityPos.f_82480_), String.format("%.3f", entityPos.f_82481_),
                        String.format("%.3f", collidingPos.f_82479_ - entityPos.f_82479_),
                        String.format("%.3f", collidingPos.f_82480_ - entityPos.f_82480_),
                        String.format("%.3f", collidingPos.f_82481_ - entityPos.f_82481_));
            }

            long now = level.m_46467_();
            long last = lastSoundTick.getOrDefault(key, NEVER);


			// Example: a sound at tick 100 and a new contact at tick 115 give 15 < 20, so it stays
			// silent and lastSoundTick is not updated. Because wasColliding already holds true,
			// that start is not retried while contact lasts.
			if (Config.collisionSoundEnabled && now - last >= COOLDOWN_TICKS) {
                lastSoundTick.put(key, now);
                // Plays a local client sound at the first colliding box's centre, at volume 0.5
                // and pitch 1.0.
                level.m_7785_(
                        collidingPos.f_82479_, collidingPos.f_82480_, collidingPos.f_82481_,
                        SoundEvents.f_12638_, SoundSource.PLAYERS,
                        0.5F, 1.0F, false);
                // Epic Fight の CLASH 音を小音量で重ねる。
				level.m_7785_(
						collidingPos.f_82479_, collidingPos.f_82480_, collidingPos.f_82481_,
						EpicFightSounds.CLASH.get(), SoundSource.PLAYERS,
						0.005F, 1.0F, false);
			}
		}
	}

    /**
     * PoseStack 上のローカル座標をワールド座標に変換する。
     */
    public static Vec3 worldPosOf(PoseStack postStack, float lx, float ly, float lz) {
		// Uses the same conversion as the hitbox loop, on a copy of the pose's current matrix.
		Vec3 camPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		return localPointToWorldPos(new Matrix4f(postStack.m_85850_().m_252922_()), camPos, lx, ly, lz);
    }

    /**
     * ローカル座標をワールド座標に変換。
     *
     * mat で変換した点からカメラ回転 (cameraRotationInverse) を打ち消し、
     * カメラ相対の結果に camPos を加算する。
     */
    private static Vec3 localPointToWorldPos(Matrix4f mat, Vec3 camPos, float lx, float ly, float lz) {
        // w = 1 so the matrix's translation is applied to the point.
        Vector4f pos = new Vector4f(lx, ly, lz, 1.0f);
        mat.transform(pos);
        Vector4f rotated = new Vector4f(pos);
        // Removing the camera rotation leaves an offset relative to the camera in world axes.
        // Adding camPos then gives world coordinates; for example, an offset of (0.5, -1, 0) with
        // camPos (10, 64, 3) gives (10.5, 63, 3).
        cameraRotationInverse.transform(rotated);
        return new Vec3(camPos.f_82479_ + rotated.x(), camPos.f_82480_ + rotated.y(), camPos.f_82481_ + rotated.z());
    }

}
