// Stand-in for the host game's GameRenderer (host not available): only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {

    private final Camera mainCamera = new Camera();

    public Camera m_109153_() {
        return this.mainCamera;
    }
}
