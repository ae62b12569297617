// Stand-in for the host game's Camera (host not available): only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The viewpoint of the frame; the host moves it by setting {@link #position}. */
public class Camera {

    public Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

    public Vec3 m_90583_() {
        return this.position;
    }
}
