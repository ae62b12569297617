// Stand-in for the host game's Camera (host not available): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The viewpoint of the frame; the host moves it by setting {@link #position} and turns it by {@link #rotation}. */
public class Camera {

    public Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    /** Host side: the view rotation the level pose stack starts with (identity: looking as the player faces). */
    public Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return this.position;
    }
}
